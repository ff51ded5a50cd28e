/*
 * Pauses playback through the episode screen on any click of the attached view; the view argument
 * is ignored.
 */
package com.mivorio.dev86290.app235905;

import android.view.View;

final class EpisodeClickListener
  implements View.OnClickListener
{
  final Podcast3564_Episode episode;
  
  EpisodeClickListener(Podcast3564_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onClick(View view)
  {
    this.episode.pausePlayback();
  }
}
