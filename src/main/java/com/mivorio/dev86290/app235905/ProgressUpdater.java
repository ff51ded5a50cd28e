/*
 * Moves the podcast screen's progress bar and time label to the service position, and reposts
 * positionRunnable every 1000 ms while playing.
 */
package com.mivorio.dev86290.app235905;

final class ProgressUpdater
  implements Runnable
{
  final Podcast3564 podcast;
  
  ProgressUpdater(Podcast3564 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public void run()
  {
    if (this.podcast.audioService == null) {
      return;
    }
    if (this.podcast.progressBar == null)
    {
      return;
    }
    int pos = this.podcast.audioService.getCurrentPosition();
    // A position of -1 is still passed to setProgress, but the label reads 0:00.
    if (pos != -1)
    {
      this.podcast.progressBar.setProgress(pos);
      this.podcast.setTimeCurrent(TimeFormat.formatMillis(pos));
    }
    else
    {
      this.podcast.progressBar.setProgress(pos);
      this.podcast.setTimeCurrent("0:00");
    }
    if (this.podcast.audioService.isPlaying()) {
      this.podcast.progressBar.postDelayed(this.podcast.positionRunnable, 1000L);
    }
  }
}
