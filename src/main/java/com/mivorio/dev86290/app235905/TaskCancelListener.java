package com.mivorio.dev86290.app235905;

import android.content.DialogInterface;

/**
 * Cancelling the dialog interrupts trackInfoTask and dismisses the getting-track-info dialog; it
 * does nothing if no task exists.
 */
final class TaskCancelListener
  implements DialogInterface.OnCancelListener
{
  final Podcast3564 podcast;
  
  TaskCancelListener(Podcast3564 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public void onCancel(DialogInterface dialogInterface)
  {
    if (this.podcast.trackInfoTask != null)
    {
      this.podcast.trackInfoTask.cancel(true);
      this.podcast.clearPendingTrackInfoItem();
      this.podcast.clearTrackInfoTask();
      this.podcast.removeDialog(Podcast3564.GETTING_TRACK_INFO_DIALOG);
    }
  }
}
