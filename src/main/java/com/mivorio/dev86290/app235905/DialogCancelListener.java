/*
 * Clears showingTrackInfo on the podcast screen when the dialog this listener is attached to is
 * cancelled.
 */
package com.mivorio.dev86290.app235905;

import android.content.DialogInterface;

final class DialogCancelListener
  implements DialogInterface.OnCancelListener
{
  final Podcast3564 podcast;
  
  DialogCancelListener(Podcast3564 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public void onCancel(DialogInterface dialogInterface)
  {
    this.podcast.showingTrackInfo = false;
  }
}
