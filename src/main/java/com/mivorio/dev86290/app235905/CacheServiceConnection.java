/*
 * Binds the podcast screen to the audio cache service. On connect it stores the service, switches
 * it to the episode cache file and re-syncs cache status when the service plays this screen's
 * playlist. It then hands the cache to the list adapter and starts the progress timers. On
 * disconnect it clears the bound flag, stops the timers and unlinks the adapter.
 */
package com.mivorio.dev86290.app235905;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
  implements ServiceConnection
{
  final Podcast3564 podcast;
  
  CacheServiceConnection(Podcast3564 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    this.podcast.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
    this.podcast.audioCacheBound = true;
    // The episode screen's cache file name is used, so both screens read the same cache.
    this.podcast.audioCacheService.switchCache(Podcast3564_Episode.AUDIO_CACHE_FILENAME);
    if ((this.podcast.audioService != null) && (this.podcast.playlist != null) && (this.podcast.playlist.matches(this.podcast.audioService.getPlaylist()))) {
      this.podcast.audioService.refreshCacheStatus(true);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
    if (adapter != null) {
      adapter.setCacheStore(this.podcast.audioCacheService);
    }
    this.podcast.updateProgressTimers();
  }
  
  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    this.podcast.audioCacheBound = false;
    this.podcast.stopProgressTimers();
    PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
    if (adapter != null) {
      adapter.setCacheStore(null);
    }
  }
}
