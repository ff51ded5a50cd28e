/*
 * Links the podcast activity to the bound AudioService. On connect it stores the service, sets
 * serviceBound and settles which playlist both sides use, then refreshes the progress timers and
 * the options menu. A service with an empty playlist takes the activity's playlist. A service
 * holding a different playlist wins, and the list switches to it.
 */
package com.mivorio.dev86290.app235905;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to AudioService and reconciles the activity's playlist with the service's
 * playlist.
 */
final class PodcastAudioServiceConnection
  implements ServiceConnection
{
  final Podcast3564 podcast;
  
  PodcastAudioServiceConnection(Podcast3564 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    // Assumes the binder is a ServiceBinder whose service is an AudioService; any other binder
    // throws ClassCastException.
    this.podcast.audioService = ((AudioService)((ServiceBinder)service).getService());
    this.podcast.serviceBound = true;
    PlaylistAdapter adapter;
    // Without an activity playlist there is nothing to reconcile, so only the menu is refreshed.
    if ((this.podcast.playlist != null) && (this.podcast.audioService != null))
    {
      Playlist pl = this.podcast.audioService.getPlaylist();
      // The service has no playlist yet, so it gets ours, reloads and starts playing.
      if ((pl == null) || (pl.size() == 0))
      {
        this.podcast.audioService.setPlaylist(this.podcast.playlist);
        this.podcast.audioService.reload();
        this.podcast.audioService.playTrack(this.podcast.getPlaybackSource());
      }
      else if (this.podcast.playlist.isDifferent(pl))
      {
        // The service already holds a different playlist, so the activity adopts it and the list
        // adapter shows what is playing.
        this.podcast.playlist = pl;
        this.podcast.audioService.reload();
        this.podcast.audioService.playTrack(this.podcast.getPlaybackSource());
        adapter = (PlaylistAdapter)this.podcast.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(pl);
        }
      }
      // Runs after reconciliation, so the timers start from the playlist now shared by both sides.
      this.podcast.updateProgressTimers();
    }
    // Runs on every bind, whether or not a playlist exists.
    this.podcast.invalidateOptionsMenu();
  }
  
  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    // Only the flag is cleared; audioService keeps its last reference.
    this.podcast.serviceBound = false;
  }
}
