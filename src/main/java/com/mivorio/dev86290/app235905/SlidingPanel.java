package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A view-group that animates from hidden to visible when {@link #setOpen(boolean, boolean)} is called.
 * The contents of this layout should match the parent width and wrap content.
 */
public class SlidingPanel extends LinearLayout{

	private int animationDuration = 300;
	private boolean open = false;
    private Animation fadeAnimation = null;


	/** Constructor for SlidingPanel
	 * @param context the parent activity
	 * @param attrs the attributes
     */
	public SlidingPanel(Context context, AttributeSet attrs){
		super(context, attrs);

		// The duration stays at 300 ms when the layout does not set it.
		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);

		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		// The TypedArray is shared, so it is recycled right after the single read and must not be
		// used again.
		a.recycle();

        // load the animation
        fadeAnimation = AnimationUtils.loadAnimation(
                context,
                R.anim.fade);

	}

	// AnimationListener for the close animation
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {

			// Checks the flag when the animation ends, not when it starts, so a setOpen(true) made
			// during the close animation keeps the panel visible.
			if(!open){
				SlidingPanel.this.setVisibility(View.GONE);
			}

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Animates the View in/out.
     */
	public final void setOpen(boolean bVisible, boolean bAnimate) {

		// bail out if requested visibility == current visibility
		if (bVisible == open) return;

		// get the currently visible status
		Rect rect = new Rect();
		// Returns false when no part of the panel is on screen, which lets a close skip the
		// slide-out animation.
		boolean bCurrent = this.getLocalVisibleRect(rect);
		
		// set open to visible
		open = bVisible;


        // make the animation set
        AnimationSet set = new AnimationSet(true);

		// handle the animation
		TranslateAnimation anim = null;

		// visible
		if(open){

			// handle this panel
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// RelativeLayout params are set, so the parent must be a RelativeLayout; the panel is
			// pinned to its bottom edge.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			this.setLayoutParams(lp);
			this.setVisibility(View.VISIBLE);
			
			// Slides up from its own height below to its resting place, e.g. a 120 px panel starts
			// 120 px lower; a panel never laid out has height 0 and does not move.
			if(bAnimate){
				// make the animation
				anim = new TranslateAnimation(
					0, 0,
					getHeight(), 0);
			}
		}
		// not visible
		else{

            // only do anim if it's currently visible
			if(bAnimate && bCurrent){

				// make the animation
				anim = new TranslateAnimation(
					0, 0,
					0, getHeight());
			
					// Only the close animation hides the view, and only once the slide and fade
					// finish.
					anim.setAnimationListener(animationListener);
                    set.addAnimation(fadeAnimation);
			}
			else{
				// When there is no animation, or the panel is already off screen, it is hidden at
				// once.
				this.setVisibility(View.GONE);
			}
		}

		// animate
		if(bAnimate && anim != null){
            set.addAnimation(anim);
			// Setting the duration on the set applies it to the slide and the fade alike.
			set.setDuration(animationDuration);
			set.setInterpolator(new AccelerateInterpolator(1.0f));
			startAnimation(set);
        }
	}

	// The open state is kept across save/restore in a SavedState (value 1 when open).
	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.value = open ? 1 : 0;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		setOpen(saved.value == 1, false);
	}

	/**
	 *  Custom BaseSavedState class for saving the 'value' of the widget.
	 *  Activities shouldn't hold strong references to Views.  This
	 *  lets Android handle the saved state of the widget.
	 */
	static class SavedState extends View.BaseSavedState{

		int value;

		/** Constructor to use when reading the value from a Parcel */
		SavedState(Parcel source) {
			super(source);
			// The read order must match writeToParcel: superclass state first, then the int.
			value = source.readInt();
		}

		/** Constructor used by SlidingPanel when it saves its state */
		SavedState(Parcelable superState) {
			super(superState);
		}

		/** Writes the widget's state data into a Parcel */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest,  flags);
			dest.writeInt(value);
		}

		@SuppressWarnings("unused")
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	}
}
