/*
 * Loads the settings screen from XML and, whenever the screen is left, pushes the stored tracking
 * choice to Analytics.
 */
package com.mivorio.dev86290.app235905;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * App settings: whether anonymous usage statistics may be sent.
 */
public class MivorioPreferencesActivity extends SherlockPreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The preference framework stores each change itself; this only builds the screen.
		addPreferencesFromResource(R.xml.mivorio_preferences);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Hands the checkbox's value on to the analytics opt-out.
		Analytics.setEnabled(this, Analytics.isTrackingEnabled(this));
	}
}
