package com.mivorio.dev86290.app235905;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info failed.
 */
final class ErrorToastRunnable
  implements Runnable
{
  final Podcast3564 podcast;
  
  ErrorToastRunnable(Podcast3564 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, "Unable to get track info for that item.", 1).show();
  }
}
