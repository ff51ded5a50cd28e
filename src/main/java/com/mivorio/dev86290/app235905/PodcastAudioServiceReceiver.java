/*
 * Applies player broadcasts to the podcast list screen, but only while the service plays this
 * screen's playlist; broadcasts about other playlists are ignored. A state change redraws the
 * list, which moves the play and pause buttons and progress views through PlaylistAdapter, and
 * updates the progress timers. A position change moves the seek bar and time label. An error
 * message replaces the track title.
 */
package com.mivorio.dev86290.app235905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class PodcastAudioServiceReceiver
extends BroadcastReceiver {

	final Podcast3564 activity;

	public PodcastAudioServiceReceiver(Podcast3564 activity) {
		this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

        // Every action is filtered here first, so nothing below runs for another playlist.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.mivorio.dev86290.app235905.broadcast.STATE_CHANGED".equals(action)) {
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
                activity.updateProgressTimers();
            } // "state changed" action
            else {
            	if ("com.mivorio.dev86290.app235905.broadcast.POSITION_CHANGED".equals(action)) {
            		// Positions are dropped while no row has registered a seek bar with the
            		// activity.
            		if (activity.progressBar != null) {
            			// A missing extra reads as 0, moving the bar to the start.
            			int pos = intent.getIntExtra("com.mivorio.dev86290.app235905.extra.SEEK_POSITION", 0);
            			activity.progressBar.setProgress(pos);
            			// Falls back to the first time_current view in the activity's layout when
            			// the adapter has not set one.
            			if (activity.currentTimeView == null) {
            				activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
            			}
            			if (activity.currentTimeView != null) {
            				activity.currentTimeView.setText(TimeFormat.formatMillis(pos));
            			}
            		}
            	}
            	else if ("com.mivorio.dev86290.app235905.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	}
            	else if ("com.mivorio.dev86290.app235905.broadcast.TRACK_CHANGED".equals(action)) {
            	}
            	else if ("com.mivorio.dev86290.app235905.broadcast.ERROR".equals(action)) {
            		String errorMessage = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.ERROR_MESSAGE");
            		if (errorMessage != null) {
            			activity.setTrackTitle(errorMessage);
            		}
            	}
            }
        } // if active playlist is podcast3564
	}

}
