/*
 * On connect, stores the cache service on the episode screen and switches it to the shared cache
 * file. If the screen has a playlist, it refreshes the shown track's cache status and the download
 * menu. The saved position is read from the cache only when the audio service is absent or not on
 * this track. In those cases no live position from the player applies. Disconnect clears the
 * reference and the flag.
 */
package com.mivorio.dev86290.app235905;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection
  implements ServiceConnection
{
  final Podcast3564_Episode episode;
  
  EpisodeCacheServiceConnection(Podcast3564_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onServiceConnected(ComponentName name, IBinder serv)
  {
    this.episode.audioCacheService = ((AudioCacheService)((ServiceBinder)serv).getService());
    this.episode.audioCacheBound = true;
    if (this.episode.audioCacheService != null)
    {
      this.episode.audioCacheService.switchCache(Podcast3564_Episode.AUDIO_CACHE_FILENAME);
      if (this.episode.playlist != null)
      {
        // A null item skips the status and progress updates, but the download menu is still
        // refreshed.
        AudioItem currentItem = this.episode.playlist.getItem(this.episode.trackIndex);
        if (currentItem != null)
        {
          this.episode.updateCacheStatus(currentItem.getUri());
          boolean onCurrentTrack = false;
          if (this.episode.audioService != null)
          {
            // The track counts as current only when the service plays this same playlist at the
            // same index.
            onCurrentTrack = (this.episode.playlist.matches(this.episode.audioService.getPlaylist())) && (this.episode.audioService.getTrackIndex() == this.episode.trackIndex);
            if (!onCurrentTrack) {
              this.episode.updateProgressFromCache(currentItem.getUri());
            }
          }
          else
          {
            this.episode.updateProgressFromCache(currentItem.getUri());
          }
        }
        this.episode.updateDownloadMenu();
      }
    }
  }
  
  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    this.episode.audioCacheBound = false;
    this.episode.audioCacheService = null;
  }
}
