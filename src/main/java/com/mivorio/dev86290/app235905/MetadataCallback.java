/*
 * Runs once an item's metadata has been read. It removes the progress dialog and clears the task
 * handle, then copies the item's title and description plus artist, album and year into the
 * podcast's track info fields. Finally it marks the dialog as showing, opens it and logs a page
 * view.
 */
package com.mivorio.dev86290.app235905;

/**
 * Fills track info from media metadata and shows the track info dialog; the Shoutcast text is
 * always empty here.
 */
final class MetadataCallback
  implements MetadataListener
{
  final Podcast3564 podcast;
  final AudioItem item;
  
  MetadataCallback(Podcast3564 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public void onMetadataLoaded(Metadata metadata)
  {
    this.podcast.removeDialog(Podcast3564.GETTING_TRACK_INFO_DIALOG);
    this.podcast.clearTrackInfoTask();
    this.podcast.trackInfoTitle = this.item.getTitle();
    // A null result still opens the dialog, with artist, album and year blank.
    if (metadata != null)
    {
      this.podcast.trackInfoArtist = metadata.getArtist();
      this.podcast.trackInfoAlbum = metadata.getAlbum();
      this.podcast.trackInfoYear = metadata.getYear();
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.getDescription();
    // ScrollToRunnable scrolls the dialog to trackInfoScrollY, so the scroll state is reset before
    // a new item is shown.
    this.podcast.resetTrackInfoScroll();
    this.podcast.showingTrackInfo = true;
    this.podcast.clearPendingTrackInfoItem();
    this.podcast.showDialog(Podcast3564.TRACK_INFO_DIALOG);
    Analytics.logPageView("Podcast", "Show Track Info", "MediaMetadata");
  }
}
