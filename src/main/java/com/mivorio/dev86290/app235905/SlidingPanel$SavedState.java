package com.mivorio.dev86290.app235905;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 *  Custom BaseSavedState class for saving the 'value' of the widget.
 *  Activities shouldn't hold strong references to Views.  This
 *  lets Android handle the saved state of the widget.
 */
class SlidingPanel$SavedState extends View.BaseSavedState{

	int value;

	/** Constructor to use when reading the value from a Parcel */
	private SlidingPanel$SavedState(Parcel source) {
		super(source);
		// The read order must match writeToParcel: superclass state first, then the int.
		value = source.readInt();
	}

	/** Package-visible constructor used by the creator */
	SlidingPanel$SavedState(Parcel source, byte unused) {
		// The unused byte only makes this signature differ from the private constructor.
		this(source);
	}

	/** Constructor used by SlidingPanel when it saves its state */
	SlidingPanel$SavedState(Parcelable superState) {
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
