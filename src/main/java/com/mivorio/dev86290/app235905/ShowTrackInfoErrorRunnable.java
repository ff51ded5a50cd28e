package com.mivorio.dev86290.app235905;

/**
 * Fallback when track info cannot be read: shows the track info dialog with only the item title
 * and description, leaving every other field blank.
 */
final class ShowTrackInfoErrorRunnable
  implements Runnable
{
  final Podcast3564 podcast;
  final AudioItem item;
  
  ShowTrackInfoErrorRunnable(Podcast3564 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public void run()
  {
    this.podcast.removeDialog(Podcast3564.GETTING_TRACK_INFO_DIALOG);
    this.podcast.clearTrackInfoTask();
    this.podcast.clearPendingTrackInfoItem();
    this.podcast.trackInfoTitle = this.item.getTitle();
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.getDescription();
    this.podcast.resetTrackInfoScroll();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(Podcast3564.TRACK_INFO_DIALOG);
    Analytics.logPageView("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
