/*
 * Listens to the audio cache service's broadcasts and turns them into status text, download menu
 * and progress changes on one Podcast3564_Episode screen. Most actions carry the track in an extra
 * and are checked against episode.getCurrentUri(). When a download finishes or the file is already
 * cached, it also records the new status in the audio cache service, with the player position when
 * one is available. If the AUTOPLAY extra is set, it then starts playback by binding the audio
 * service with a play intent.
 */
package com.mivorio.dev86290.app235905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Maps cache service broadcasts onto this screen. Only broadcasts whose URI equals the shown
 * track's URI change the UI; all others are ignored.
 */
public class EpisodeAudioCacheServiceReceiver
		extends BroadcastReceiver
{
	final Podcast3564_Episode episode;

	public EpisodeAudioCacheServiceReceiver(Podcast3564_Episode episode) {
		super();

        this.episode = episode;
	}

	/**
	 * Returns null for a missing or unknown name instead of throwing, so an unexpected status
	 * value is ignored.
	 */
	private static CacheStatus parseStatus(String name)
	{
		if (name == null)
		{
			return null;
		}
		try
		{
			return CacheStatus.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED is matched on the fixed cache file name rather than on the track URI.
		if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.LOADED".equals(action))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
			if (fileName != null)
			{
				if (fileName.equals(Podcast3564_Episode.AUDIO_CACHE_FILENAME))
				{
					episode.updateDownloadMenu();
				}
			}
		} else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			// A missing or empty URI is skipped before comparing, so broadcasts without a track
			// never touch the screen.
			if ((fromUri != null) && (fromUri.length() > 0))
			{
				if (fromUri.equals(episode.getCurrentUri()))
				{
					episode.updateDownloadMenu();
				}
			}
		} else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				 "com.mivorio.dev86290.app235905.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: either way the file is now
			// available locally.
			String trackUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			if ((trackUri != null) && (trackUri.length() > 0))
			{
				if (trackUri.equals(episode.getCurrentUri()))
				{
					// The progress bar is hidden before the menu refreshes, so the menu redraws
					// with the download already finished.
					episode.hideDownloadProgress();
					episode.updateDownloadMenu();
					// AUTOPLAY defaults to false, so a plain download only marks the track
					// DOWNLOADED.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						Intent playIntent = new Intent("com.mivorio.dev86290.app235905.audio.action.PLAY");
						episode.updateStatus(CacheStatus.PLAYING);
						
						// The cache record is only written when both the cache service and the
						// playlist exist; otherwise only the on-screen status changes.
						if ((episode.audioCacheService != null) && (episode.playlist != null))
						{
							// -1 stands for "no player bound"; in that case the status is stored
							// without a timed position.
							int currentPosition = -1;
							if (episode.audioService != null)
							{
								currentPosition = episode.audioService.getCurrentPosition();
							}
							// putTimed saves the resume position together with the status, so
							// replay can start where the player was; setStatus leaves any stored
							// position alone.
							if (currentPosition != -1)
							{
								episode.audioCacheService.putTimed(trackUri, currentPosition, CacheStatus.PLAYING);
							} else {
								episode.audioCacheService.setStatus(trackUri, CacheStatus.PLAYING);
							}
						}
						
						// The play intent names the shown track by its playlist index and player
						// type 2; the same player type 2 is what EpisodeAudioServiceReceiver
						// requires before applying state changes.
						playIntent.putExtra("com.mivorio.dev86290.app235905.extra.TRACK_INDEX", episode.trackIndex);
						playIntent.putExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", 2);
						episode.bindAudioService(playIntent);
					} else {
						// Without autoplay the same cache write happens, but with DOWNLOADED
						// instead of PLAYING, and playback is not started.
						episode.updateStatus(CacheStatus.DOWNLOADED);
						
						if ((episode.audioCacheService != null) && (episode.playlist != null))
						{
							int currentPosition = -1;
							if (episode.audioService != null)
							{
								currentPosition = episode.audioService.getCurrentPosition();
							}
							if (currentPosition != -1)
							{
								episode.audioCacheService.putTimed(trackUri, currentPosition, CacheStatus.DOWNLOADED);
							} else {
								episode.audioCacheService.setStatus(trackUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
		} else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.DELETED".equals(action)) {
			String trackUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			if ((trackUri != null) && (trackUri.length() > 0))
			{
				if (trackUri.equals(episode.getCurrentUri()))
				{
					// The status text changes at once; the handler delay only applies when a
					// handler exists, and the toast is shown in either case.
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null)
					{
						// The "deleted" text stays for 4.5 seconds before ReceiverStateRunnable
						// runs.
						episode.handler.postDelayed(new ReceiverStateRunnable(this), 4500);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.CANCELLED".equals(action)) {
			String trackUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			if ((trackUri != null) && (trackUri.length() > 0))
			{
				if (trackUri.equals(episode.getCurrentUri()))
				{
					// Cancelling updates only the status and the menu; the progress bar is left as
					// it is in this branch.
					episode.updateStatus(CacheStatus.CANCELLED);
					episode.updateDownloadMenu();
				}
			}
		} else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.ERROR".equals(action)) {
			// ERROR reads the track from the FILE extra, not FROM_URI.
			String trackUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILE");
			if ((trackUri != null) && (trackUri.length() > 0))
			{
				if (trackUri.equals(episode.getCurrentUri()))
				{
					String msg = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.ERROR_MESSAGE");
					// A non-empty message is shown as it arrives; otherwise the generic ERROR
					// label is used.
					if ((msg != null) && (msg.length() > 0))
					{
						episode.setStatusText("Error: " + msg);
					} else {
						episode.updateStatus(CacheStatus.ERROR);
					}
					episode.updateDownloadMenu();
				}
			}
		} else if ("com.mivorio.dev86290.app235905.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE carries the track under the FILE extra, not FROM_URI.
			String trackUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILE");
			if ((trackUri != null) && (trackUri.length() > 0))
			{
				if (trackUri.equals(episode.getCurrentUri()))
				{
					String statusValue = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.STATUS");
					// An unknown status name gives null, and the broadcast then changes nothing.
					CacheStatus status = parseStatus(statusValue);
					if (status != null)
					{
						episode.updateStatus(status);
						episode.updateDownloadMenu();
					}
				}
			}
		}
	}
}
