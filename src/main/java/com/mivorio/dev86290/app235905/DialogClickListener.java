/*
 * Clears showingTrackInfo on the podcast screen when any dialog button is pressed; which is
 * ignored, so every button has the same effect.
 */
package com.mivorio.dev86290.app235905;

import android.content.DialogInterface;

final class DialogClickListener
  implements DialogInterface.OnClickListener
{
  final Podcast3564 podcast;
  
  DialogClickListener(Podcast3564 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which)
  {
    this.podcast.showingTrackInfo = false;
  }
}
