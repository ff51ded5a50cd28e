/*
 * Parcelable.Creator for SlidingPanel.SavedState. createFromParcel hands the parcel to the state's
 * constructor, and newArray builds typed arrays for the framework.
 */
package com.mivorio.dev86290.app235905;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a SlidingPanel.SavedState back from a Parcel.
 */
final class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {

    @Override
    public SlidingPanel.SavedState createFromParcel(Parcel source) {
        return new SlidingPanel.SavedState(source);
    }

    @Override
    public SlidingPanel.SavedState[] newArray(int size) {
        return new SlidingPanel.SavedState[size];
    }
}
