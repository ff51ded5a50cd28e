/*
 * On click, plays the episode with the screen's playerType and logs a play event to analytics.
 */
package com.mivorio.dev86290.app235905;

import android.view.View;

final class PlayEpisodeClickListener
  implements View.OnClickListener
{
  final Podcast3564_Episode episode;
  
  PlayEpisodeClickListener(Podcast3564_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onClick(View view)
  {
    this.episode.playTrack(this.episode.playerType);
    Analytics.logEvent("Podcast Episode", "Play", "Podcast3564");
  }
}
