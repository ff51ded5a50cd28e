package com.mivorio.dev86290.app235905;

import android.view.View;

/**
 * Flips timeCurrent visibility on each run, using showTimeOnBlink as the toggle; does nothing
 * when the view is absent.
 */
final class EpisodeBlinkRunnable
  implements Runnable
{
  final Podcast3564_Episode episode;
  
  EpisodeBlinkRunnable(Podcast3564_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void run()
  {
    if (this.episode.timeCurrent != null)
    {
      if (this.episode.showTimeOnBlink) {
        this.episode.timeCurrent.setVisibility(View.VISIBLE);
      } else {
        this.episode.timeCurrent.setVisibility(View.INVISIBLE);
      }
      this.episode.showTimeOnBlink = (!this.episode.showTimeOnBlink);
    }
  }
}
