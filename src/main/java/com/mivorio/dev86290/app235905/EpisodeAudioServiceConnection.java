/*
 * Connects the episode screen to the audio service and reconciles their playlists. If the screen
 * has its own playlist, an empty service playlist receives it and reloads, and a different service
 * playlist replaces the screen's. An equal one is pushed back only when the player is not
 * preparing, playing or paused. After that the menu is rebuilt, and if the service is paused on
 * this screen's track the progress timer restarts. Without a playlist of its own, the screen may
 * adopt the service's. On disconnect the reference and bound flag are cleared.
 */
package com.mivorio.dev86290.app235905;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeAudioServiceConnection
  implements ServiceConnection
{
  final Podcast3564_Episode episode;
  
  EpisodeAudioServiceConnection(Podcast3564_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    this.episode.audioService = ((AudioService)((ServiceBinder)service).getService());
    if (this.episode.audioService != null)
    {
      this.episode.audioServiceBound = true;
      this.episode.updateSeekBar();
      if (this.episode.playlist != null)
      {
        Playlist svcPlaylist = this.episode.audioService.getPlaylist();
        // An absent or empty service playlist means nothing is loaded, so the screen's playlist is
        // installed and reloaded.
        if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
        {
          this.episode.audioService.setPlaylist(this.episode.playlist);
          this.episode.audioService.reload();
        }
        else if (this.episode.playlist.isDifferent(svcPlaylist))
        {
          // When the lists differ, the service keeps its playlist and the screen follows it.
          this.episode.playlist = svcPlaylist;
        }
        else if ((svcPlaylist.getPlayerState() != PlayerState.Preparing) && (svcPlaylist.getPlayerState() != PlayerState.Playing) && (svcPlaylist.getPlayerState() != PlayerState.Paused))
        {
          this.episode.audioService.setPlaylist(this.episode.playlist);
          this.episode.audioService.reload();
        }
        this.episode.invalidateOptionsMenu();
        // The timer restarts only when the service is paused at this screen's track index and its
        // current item is the same item, so the seek bar shows the paused position.
        if ((this.episode.audioService != null) && (this.episode.playlist.getCurrentIndex() == this.episode.trackIndex) && (this.episode.audioService.state == PlayerState.Paused))
        {
          AudioItem pausedItem = this.episode.playlist.getCurrentItem();
          if ((pausedItem != null) && (pausedItem.isSameAs(this.episode.audioService.getCurrentItem()))) {
            this.episode.startProgressTimer();
          }
        }
      }
      else
      {
        Playlist svcPlaylist = this.episode.audioService.getPlaylist();
        // With no playlist of its own, the page adopts the service's playlist when the player type is 2
        // and the owner matches this class by exact name or by the name containing the owner name.
        if ((svcPlaylist != null) && (svcPlaylist.size() > 0) && (this.episode.audioService.getPlayerType() == 2))
        {
          String className = this.episode.getClass().getName();
          if ((className.equals(svcPlaylist.getOwnerClass())) || (className.contains(svcPlaylist.getOwnerName())))
          {
            this.episode.playlist = svcPlaylist;
            // The page opens on the index the service is currently at.
            this.episode.loadTrack(this.episode.playlist.getCurrentIndex());
          }
        }
      }
    }
  }
  
  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    this.episode.audioServiceBound = false;
    // Nulling audioService makes the progress runnable and the seek bar listener, which both check
    // it, stop calling the service.
    this.episode.audioService = null;
  }
}
