package com.mivorio.dev86290.app235905;

import android.widget.Toast;

/**
 * Dismisses the getting-track-info dialog and shows a long toast saying the track info failed.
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
    this.podcast.removeDialog(Podcast3564.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(this.podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
  }
}
