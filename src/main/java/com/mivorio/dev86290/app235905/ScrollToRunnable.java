/*
 * Scrolls the given view to the podcast's saved vertical offset trackInfoScrollY, with horizontal
 * offset 0.
 */
package com.mivorio.dev86290.app235905;

import android.widget.ScrollView;

final class ScrollToRunnable
  implements Runnable
{
  final Podcast3564 podcast;
  final ScrollView scrollView;
  
  ScrollToRunnable(Podcast3564 podcast, ScrollView scrollView)
  {
    this.podcast = podcast;
    this.scrollView = scrollView;
  }
  
  @Override
  public void run()
  {
    this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
  }
}
