/*
 * Shows the podcast settings screen from its XML resource and lets other classes read the chosen
 * playback source, which falls back to STREAM.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Podcast settings. The playback source is kept under PLAYBACK_SOURCE_KEY in the default shared
 * preferences as the name of a PlaybackSource value.
 */
public class PodcastPreferences extends SherlockPreferenceActivity
{
	static final String PLAYBACK_SOURCE_KEY = "podcast_playback_source";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}

	/**
	 * STREAM when nothing is stored or the stored name is not a PlaybackSource.
	 */
	static PlaybackSource getPlaybackSource(Context context)
	{
		// A null default marks "nothing stored" without any valid name standing in for it.
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYBACK_SOURCE_KEY, null);
		if (name != null)
		{
			try
			{
				// Names match enum constants exactly and case-sensitively, e.g. "stream" is not
				// STREAM and falls through to the default.
				return PlaybackSource.valueOf(name);
			} catch (IllegalArgumentException e) {
				// Unknown names fall through to the default.
			}
		}
		return PlaybackSource.STREAM;
	}
}
