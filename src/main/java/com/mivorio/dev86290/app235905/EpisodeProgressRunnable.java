/*
 * Updates the episode seek bar and time label from the audio service's position. While the service
 * plays, it reposts seekUpdater on the seek bar every 1000 ms. When paused, it makes one last
 * update and does not repost.
 */
package com.mivorio.dev86290.app235905;

final class EpisodeProgressRunnable
  implements Runnable
{
  final Podcast3564_Episode episode;
  
  EpisodeProgressRunnable(Podcast3564_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void run()
  {
    if ((this.episode.seekBar != null) && (this.episode.audioService != null) && ((this.episode.audioService.isPlaying()) || (this.episode.audioService.isPaused()))) {
      // The bar moves only when the service plays this screen's playlist at this screen's track,
      // so it never shows another item's position.
      if ((this.episode.playlist != null) && (this.episode.playlist.matches(this.episode.audioService.getPlaylist())) && (this.episode.audioService.getTrackIndex() == this.episode.trackIndex))
      {
        int pos = this.episode.audioService.getCurrentPosition();
        // A position of zero or less puts the bar at 0 and the label at 0:00.
        if (pos > 0)
        {
          this.episode.seekBar.setProgress(pos);
          this.episode.setTimeCurrent(TimeFormat.formatMillis(pos));
        }
        else
        {
          this.episode.seekBar.setProgress(0);
          this.episode.setTimeCurrent("0:00");
        }
      }
      // Reposting depends only on the service playing, even when the track check above failed.
      if (this.episode.audioService.isPlaying()) {
        this.episode.seekBar.postDelayed(this.episode.seekUpdater, 1000L);
      }
    }
  }
}
