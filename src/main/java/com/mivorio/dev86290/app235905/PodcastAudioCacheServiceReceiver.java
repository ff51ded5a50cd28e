/*
 * Turns the audio cache service's broadcasts into updates on the podcast list screen. A status
 * change redraws the list. A finished or already-cached download of a track in the activity's
 * playlist can start that track when the broadcast asks for autoplay. A deletion of such a track
 * shows a toast, and loading the episode cache file starts a CacheRefreshTask and redraws the
 * list.
 */
package com.mivorio.dev86290.app235905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class PodcastAudioCacheServiceReceiver
extends BroadcastReceiver {

	/**
	 * Supplies the list adapter, the playlist, the audio service and the context for intents and
	 * toasts.
	 */
	final Podcast3564 activity;

	public PodcastAudioCacheServiceReceiver(Podcast3564 activity) {
		this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// refresh list (to show current download states)
        	BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        	if (adapter != null) {
        		adapter.notifyDataSetChanged();
        	}
        }
        else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev86290.app235905.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
            	int index = -1;
            	// With no playlist the index stays -1, so the broadcast is ignored.
            	if (activity.playlist != null) {
            		index = activity.playlist.indexOfUri(fromUri);
            	}
            	if (index != -1) {
            		// Autoplay happens only when the sender sets this extra; it is off when the
            		// extra is absent.
            		boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", false);
            		if (autoPlay) {
            			// When the service is bound it gets this playlist first, so the track
            			// index in the PLAY intent refers to it. When unbound, the intent is still
            			// sent and bindPlayerService connects, after which
            			// PodcastAudioServiceConnection reconciles the playlists.
            			if (activity.audioService != null) {
                			activity.audioService.setPlaylist(activity.playlist);
	                    	activity.audioService.refresh();
	                    	activity.audioService.setUserInitiated(true);
            			}
            			// setPackage limits the intent to this app's own service.
            			Intent playIntent = new Intent("com.mivorio.dev86290.app235905.audio.action.PLAY").setPackage(activity.getPackageName());
                        playIntent.putExtra("com.mivorio.dev86290.app235905.extra.TRACK_INDEX", index);
            			playIntent.putExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", 2);
                    	activity.startService(playIntent);
                        activity.bindPlayerService();
            		}
            	}
            }
        }
        else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && activity.playlist != null && activity.playlist.indexOfUri(fromUri) != -1) {
            	Toast.makeText(
                    	activity, 
                        context.getString(R.string.downloaded_file_deleted), 
                        Toast.LENGTH_LONG
                    ).show();
            }
        }
        else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
            // Only the episode cache file triggers a refresh; other filenames are ignored.
            if (filename != null && filename.equals(Podcast3564_Episode.AUDIO_CACHE_FILENAME)) {
            	// Each matching broadcast starts a new task and replaces the activity's reference
            	// to the previous one.
            	activity.cacheTask = new CacheRefreshTask(activity);
            	if (activity.cacheTask != null) {
            		activity.cacheTask.execute();
            	}
            	BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }
        }
        else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.CANCELLED".equals(action)) {
        }
        else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.ERROR".equals(action)) {
        }

	}

}
