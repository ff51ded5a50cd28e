/*
 * Handles drags of the episode seek bar. It seeks the service only when the service is on this
 * screen's track. It always updates the time label and stores the position in the cache for the
 * current URI.
 */
package com.mivorio.dev86290.app235905;

import android.widget.SeekBar;

final class EpisodeSeekBarListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Podcast3564_Episode episode;
  
  EpisodeSeekBarListener(Podcast3564_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser)
  {
    // setProgress calls from the progress runnable arrive with fromuser false and are ignored, so
    // updates do not feed back into seeks.
    if ((fromuser) && (this.episode.audioService != null))
    {
      boolean onCurrentTrack = (this.episode.playlist != null) && (this.episode.playlist.matches(this.episode.audioService.getPlaylist())) && (this.episode.audioService.getTrackIndex() == this.episode.trackIndex);
      if (onCurrentTrack) {
        this.episode.audioService.seekTo(progress);
      }
      this.episode.setTimeCurrent(TimeFormat.formatMillis(progress));
      if (this.episode.audioCacheService != null) {
        this.episode.audioCacheService.setPosition(this.episode.getCurrentUri(), progress);
      }
    }
  }
  
  @Override
  public void onStartTrackingTouch(SeekBar seekbar) {}
  
  @Override
  public void onStopTrackingTouch(SeekBar seekbar) {}
}
