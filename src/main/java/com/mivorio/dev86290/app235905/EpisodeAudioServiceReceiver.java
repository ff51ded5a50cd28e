/*
 * Listens to the audio player service's broadcasts and keeps one Podcast3564_Episode screen in
 * step with it. State changes drive the play/pause control, the progress timer, the seek bar and
 * the status text, but only while the player is playing this screen's track. Position updates move
 * the seek bar and are also written to the audio cache service as the resume point. A track change
 * reloads the screen for the new index.
 */
package com.mivorio.dev86290.app235905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps audio service broadcasts onto this screen: player state, position, track changes and
 * errors.
 */
public class EpisodeAudioServiceReceiver
		extends BroadcastReceiver
{
	final Podcast3564_Episode episode;

	public EpisodeAudioServiceReceiver(Podcast3564_Episode episode) {
		super();

        this.episode = episode;
	}

	/**
	 * Returns null for a missing or unknown name, and the broadcast is then dropped.
	 */
	private static PlayerState parseState(String name)
	{
		if (name == null)
		{
			return null;
		}
		try
		{
			return PlayerState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev86290.app235905.broadcast.STATE_CHANGED".equals(action))
		{
			String stateStr = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.STATE");
			PlayerState state = parseState(stateStr);
			if (state == null)
			{
				return;
			}
			// A missing extra gives 0, which is never 2, so such broadcasts take the reset branch
			// below.
			int playerType = intent.getIntExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.mivorio.dev86290.app235905.extra.CURRENT_ITEM");
			// State is applied only for player type 2, when the playlist's current index is the
			// shown track and the broadcast item is that same item. Any other state change resets
			// this screen to a stopped look.
			if (playerType == 2 && episode.playlist != null && item != null
					&& episode.playlist.getCurrentIndex() == episode.trackIndex
					&& item.isSameAs(episode.playlist.getCurrentItem()))
			{
				// The control follows only the Playing state; every other state hides it.
				episode.setPlayPauseVisible(state == PlayerState.Playing);
				
				if (state == PlayerState.Playing)
				{
					episode.updateSeekBar();
					episode.stopProgressTimer();
					// getTrackState shows the cache's status for the URI, falling back to PLAYING,
					// so a cached track can keep its cache label while playing.
					episode.updateStatus(episode.getTrackState(episode.getCurrentUri(), CacheStatus.PLAYING));
				} else if (state == PlayerState.Paused) {
					episode.startProgressTimer();
					episode.updateStatus(CacheStatus.PAUSED);
				} else if (state == PlayerState.Stopped) {
					episode.resetProgress();
					episode.stopProgressTimer();
					// Show the cache state, or STOPPED if the cache knows nothing about the track
					episode.updateStatus(episode.getTrackState(episode.getCurrentUri(), CacheStatus.STOPPED));
				} else if (state == PlayerState.Preparing){
					episode.stopProgressTimer();
					// The buffering text is only set for a remote item the cache does not hold;
					// local or cached items keep their current status during Preparing.
					AudioItem buffItem = episode.playlist.getItem(episode.trackIndex);
					if (buffItem != null)
					{
						if (buffItem.isRemote())
						{
							if (episode.audioCacheService == null || !episode.audioCacheService.isCached(buffItem.getUri()))
							{
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
				}
				if (state == PlayerState.Playing)
				{
					// The menu is refreshed only on Playing, after the status has been updated.
					episode.updateMenuItems();
				}
			} else {
				// The reset runs for any mismatch, including a state change from another player or
				// another track.
				episode.resetProgress();
				episode.setPlayPauseVisible(false);
				episode.stopProgressTimer();
			}
		} else if ("com.mivorio.dev86290.app235905.broadcast.POSITION_CHANGED".equals(action)) {
			String trackUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILE");
			// isCurrentTrack decides ownership here, not a plain equals against getCurrentUri as
			// in the other receivers.
			if (episode.isCurrentTrack(trackUri))
			{
				// Milliseconds, 0 when absent. The position is also saved as the track's resume
				// point in the cache.
				int position = intent.getIntExtra("com.mivorio.dev86290.app235905.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null)
				{
					// getSeekBar() is checked, but the seekBar field is what gets written.
					episode.seekBar.setProgress(position);
					episode.setTimeCurrent(TimeFormat.formatMillis(position));
				}
				if (episode.audioCacheService != null)
				{
					// Runs even if the seek bar is missing, so the resume point is saved whatever
					// the layout.
					episode.audioCacheService.setPosition(trackUri, position);
				}
			}
		} else if ("com.mivorio.dev86290.app235905.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// The now-playing text is not shown on this screen
		} else if ("com.mivorio.dev86290.app235905.broadcast.TRACK_CHANGED".equals(action)) {
			// -1 when the extra is missing; loadTrack ignores positions that have no item.
			int trackIndex = intent.getIntExtra("com.mivorio.dev86290.app235905.extra.TRACK_INDEX", -1);
			// Reloading only on a different index avoids redrawing the screen when the service
			// repeats the current track.
			if (trackIndex != episode.trackIndex)
			{
				episode.loadTrack(trackIndex);
			}
		} else if ("com.mivorio.dev86290.app235905.broadcast.ERROR".equals(action)) {
			// The error is shown only while a player service is bound.
			if (episode.audioService != null)
			{
				episode.updateStatus(CacheStatus.ERROR);
			}
		}
	}
}
