/*
 * Sets the episode's shown status from the player first, as PLAYING or PAUSED, and otherwise from
 * the cache service's status for the current URI. It then refreshes the download menu.
 */
package com.mivorio.dev86290.app235905;

final class ReceiverStateRunnable
  implements Runnable
{
  final EpisodeAudioCacheServiceReceiver receiver;
  
  ReceiverStateRunnable(EpisodeAudioCacheServiceReceiver receiver)
  {
    this.receiver = receiver;
  }
  
  @Override
  public void run()
  {
    // Player state outranks the cache record, so an item shows PLAYING or PAUSED whatever its
    // cache status.
    if (this.receiver.episode.audioService != null) {
      if (this.receiver.episode.audioService.isPlaying()) {
        this.receiver.episode.updateStatus(CacheStatus.PLAYING);
      } else if (this.receiver.episode.audioService.isPaused()) {
        this.receiver.episode.updateStatus(CacheStatus.PAUSED);
      } else if (this.receiver.episode.audioCacheService != null) {
        this.receiver.episode.updateStatus(this.receiver.episode.audioCacheService.getStatus(this.receiver.episode.getCurrentUri()));
      }
    } else if (this.receiver.episode.audioCacheService != null) {
      this.receiver.episode.updateStatus(this.receiver.episode.audioCacheService.getStatus(this.receiver.episode.getCurrentUri()));
    }
    this.receiver.episode.updateDownloadMenu();
  }
}
