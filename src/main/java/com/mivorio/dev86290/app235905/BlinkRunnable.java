package com.mivorio.dev86290.app235905;

import android.view.View;

/**
 * Flips currentTimeView between visible and invisible on each run, using showTimeOnBlink as the
 * toggle.
 */
final class BlinkRunnable
  implements Runnable
{
  final Podcast3564 podcast;
  
  BlinkRunnable(Podcast3564 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public void run()
  {
    if (this.podcast.currentTimeView != null)
    {
      if (this.podcast.showTimeOnBlink) {
        this.podcast.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        this.podcast.currentTimeView.setVisibility(View.INVISIBLE);
      }
      this.podcast.showTimeOnBlink = (!this.podcast.showTimeOnBlink);
    }
  }
}
