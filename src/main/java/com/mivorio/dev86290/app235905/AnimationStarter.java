/*
 * Runnable that starts an animation on a view when run, holding the view weakly so a pending run
 * does not keep it alive.
 */
package com.mivorio.dev86290.app235905;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference viewRef;

    private final Animation animation;

    public AnimationStarter(View view, Animation anim) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = anim;
    }

    @Override
    public final void run() {
        final View targetView = (View) this.viewRef.get();
        final Animation anim = this.animation;
        if (targetView == null || anim == null) {
            return;
        }
        // Only GONE views are skipped; an INVISIBLE view still gets the animation.
        if (targetView.getVisibility() == View.GONE) {
            return;
        }
        targetView.startAnimation(anim);
    }
}
