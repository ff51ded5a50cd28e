/*
 * A base for a banner whose subclasses supply a layout id, a stub id, a canShow gate and an
 * onViewInflated hook. showInStub inflates the layout into a ViewStub in the activity, gives it a
 * 50 dp minimum height, and hides the stub unless the banner is shown. showAnimated instead adds
 * the view to a given parent and, for UP or DOWN, schedules a 500 ms slide by the view's full
 * height 20 seconds later.
 */
package com.mivorio.dev86290.app235905;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideInBanner {
    AdViewHandler host = null;

    boolean visible = false;

    public View inflateView(final LayoutInflater inflater) {
        View view = null;
        final int layoutId = this.getLayoutId();
        // No view is inflated when canShow is false or the inflater is null; onViewInflated's
        // result is ignored here, unlike in showInStub.
        if (this.canShow() && inflater != null) {
            view = inflater.inflate(layoutId, null);
            if (view != null) {
                this.onViewInflated(view);
            }
        }
        return view;
    }

    protected abstract boolean canShow();

    public boolean showInStub(final Activity context) {
        boolean shown = false;
        if (this.canShow() && context != null) {
            final ViewStub stub = (ViewStub)context.findViewById(this.getStubId());
            if (stub != null) {
                // An ineligible activity gets nothing inflated, and the stub is hidden below.
                if (ActivityChecks.isEligible(context)) {
                    final int dipHeight = 50;
                    final float scale = context.getResources().getDisplayMetrics().density;
                    // Converts dp to pixels with rounding: at density 1.5, 50*1.5+0.5 = 75.5
                    // becomes 75, and at density 2.0 it becomes 100.
                    final int pixelHeight = (int)(dipHeight * scale + 0.5f);
                    stub.setLayoutResource(this.getLayoutId());
                    // The inflated root keeps its own layout id.
                    stub.setInflatedId(View.NO_ID);
                    final View view = stub.inflate();
                    if (view != null) {
                        if (pixelHeight > 0) {
                            view.setMinimumHeight(pixelHeight);
                        }
                        // The subclass decides whether the banner counts as shown; returning false
                        // hides it.
                        shown = this.onViewInflated(view);
                    }
                }
                if (!shown) {
                    // After inflation a ViewStub passes visibility on to the inflated view, so a
                    // declined banner is hidden as well.
                    stub.setVisibility(View.GONE);
                }
            }
        }
        return shown;
    }

    public boolean showAnimated(final Activity context, final ViewGroup parent, final SlideDirection direction) {
        boolean shown = false;
        if (context != null && parent != null) {
            final View view = this.inflateView(context.getLayoutInflater());
            if (view != null) {
                // The view is added before any animation, and shown becomes true whatever the
                // direction or animation support.
                parent.addView(view);
                switch (direction) {
                    case DOWN: {
                        // Without animation support, the view stays in place and no slide is
                        // scheduled.
                        if (!ScreenSupport.canAnimate(context)) {
                            break;
                        }
                        final Handler handler = new Handler();
                        final TranslateAnimation animate = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                        animate.setDuration(500L);
                        animate.setInterpolator(new AccelerateInterpolator(1.0f));
                        animate.setAnimationListener(new ViewAnimationListener(view));
                        final AnimationStarter starter = new AnimationStarter(view, animate);
                        // The starter runs 20 seconds after the view is added, queued on the
                        // calling thread's Looper.
                        handler.postDelayed(starter, 20000L);
                        break;
                    }
                    case UP: {
                        if (!ScreenSupport.canAnimate(context)) {
                            break;
                        }
                        final Handler handler = new Handler();
                        final TranslateAnimation animate = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                        animate.setDuration(500L);
                        animate.setInterpolator(new AccelerateInterpolator(1.0f));
                        animate.setAnimationListener(new ViewAnimationListener(view));
                        final AnimationStarter starter = new AnimationStarter(view, animate);
                        handler.postDelayed(starter, 20000L);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                shown = true;
            }
        }
        return shown;
    }

    protected abstract boolean onViewInflated(final View view);

    protected abstract int getLayoutId();

    protected abstract int getStubId();
}
