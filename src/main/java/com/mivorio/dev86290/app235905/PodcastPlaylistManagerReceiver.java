/*
 * Reacts to the playlist manager's broadcasts for the podcast screen. LOADED and EXPANDED both
 * adopt the playlist carried in the intent, force repeat off, apply the activity's shuffle mode,
 * sync it to the service and rebuild the list and menu. LOADED also saves it. NOT_LOADED asks the
 * activity to expand instead, and EXPANDED or an expanding error hide the refresh indicator.
 */
package com.mivorio.dev86290.app235905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PodcastPlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast3564 activity;

	public PodcastPlaylistManagerReceiver(Podcast3564 activity) {
		this.activity = activity;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// Computed before activity.playlist is replaced, so it compares the service's playlist
        	// with the old one. It is true when the service has none or the same one, which leaves
        	// a service playing a different playlist alone.
        	boolean autoPlay = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

        	RepeatMode repeatMode = RepeatMode.OFF;
        	ShuffleMode shuffleMode = activity.getShuffleMode();
        	
        	Playlist p = intent.getParcelableExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.PLAYLIST");
        	if (p != null) {
        		activity.playlist = p;

            	// Repeat is always OFF here, whatever the parcelled playlist held.
            	p.setRepeatMode(repeatMode);
            	p.setShuffleMode(shuffleMode);

                Podcast3564.syncPlaylistToService(activity, p);
                activity.updateListAdapter(activity.getListView());

                // Only the LOADED path writes the playlist back out.
                activity.savePlaylist();

                if (autoPlay) {
        			activity.audioService.setPlaylist(p);
                    activity.audioService.refresh();
                }
                activity.invalidateOptionsMenu();
        	}
        }
        else if ("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing was loaded, so the activity builds the playlist afresh; its result arrives
            // as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        }
        else if ("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	boolean autoPlay = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

        	RepeatMode repeatMode = RepeatMode.OFF;
        	ShuffleMode shuffleMode = activity.getShuffleMode();
        	
        	Playlist p = intent.getParcelableExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.PLAYLIST");
        	if (p != null) {
        		activity.playlist = p;

            	p.setRepeatMode(repeatMode);
            	p.setShuffleMode(shuffleMode);

                Podcast3564.syncPlaylistToService(activity, p);
                activity.updateListAdapter(activity.getListView());

                if (autoPlay) {
        			activity.audioService.setPlaylist(p);
                    activity.audioService.refresh();
                }
                activity.invalidateOptionsMenu();
        	}
            // Hidden even when the intent carries no playlist, so the indicator never stays on
            // after expansion ends.
            activity.hideRefreshProgress();
        }
        else if ("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if ("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.ERROR".equals(action)) {
        	String status = intent.getStringExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.STATUS");
        	if (status != null) {
        		// The status must be an exact ItemState name; any other string throws
        		// IllegalArgumentException.
        		ItemState itemState = ItemState.valueOf(status);
        		switch (itemState) {
        			case ERROR_EXPANDING:
		            	// hide refresh progress in the action bar
		            	activity.hideRefreshProgress();
		                break;
        			default:
        				break;
        		}
        	}
        }
	}

}
