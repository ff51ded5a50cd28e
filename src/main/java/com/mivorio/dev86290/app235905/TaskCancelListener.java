package com.mivorio.dev86290.app235905;

import android.content.DialogInterface;

/**
 * Cancelling the dialog interrupts refreshTask and dismisses dialog 3; it does nothing if no task
 * exists.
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
    if (this.podcast.refreshTask != null)
    {
      this.podcast.refreshTask.cancel(true);
      Podcast3564.access$4900(this.podcast);
      Podcast3564.access$4200(this.podcast);
      this.podcast.removeDialog(3);
    }
  }
}
