/*
 * Animation listener that hides the view it was built with once the animation ends; start and
 * repeat do nothing.
 */
package com.mivorio.dev86290.app235905;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the banner once it has slid out of place, so it does not jump back.
 */
final class ViewAnimationListener implements Animation.AnimationListener {

    private final View view;

    ViewAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view also gives up its layout space.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
