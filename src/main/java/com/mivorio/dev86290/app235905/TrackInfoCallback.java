/*
 * Runs with stream statistics for an item. With no info, the title is the item title and the stats
 * text is empty. Otherwise the genre follows the title after a blank line, and a multi-line status
 * block is built. Artist, album and year are always blank, and the description comes from the
 * item.
 */
package com.mivorio.dev86290.app235905;

/**
 * Fills the track info fields from stream statistics, then shows the track info dialog.
 */
final class TrackInfoCallback
  implements PlaybackListener
{
  final Podcast3564 podcast;
  final AudioItem item;
  
  TrackInfoCallback(Podcast3564 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public void onStreamInfo(StreamInfo streamInfo)
  {
    this.podcast.removeDialog(Podcast3564.GETTING_TRACK_INFO_DIALOG);
    this.podcast.clearTrackInfoTask();
    // == compares references, so only the shared StreamInfo.empty() instance counts as empty.
    if ((streamInfo == null) || (streamInfo == StreamInfo.empty()))
    {
      this.podcast.trackInfoTitle = this.item.getTitle();
      this.podcast.trackInfoShoutcast = "";
    }
    else
    {
      // Two separators in a row leave a blank line between the title and the genre.
      String separator = System.getProperty("line.separator");
      if (streamInfo.getGenre().length() > 0) {
        this.podcast.trackInfoTitle = (this.item.getTitle() + separator + separator + streamInfo.getGenre());
      } else {
        this.podcast.trackInfoTitle = this.item.getTitle();
      }
      StringBuilder sb = new StringBuilder();
      // Any non-zero status reads as online.
      if (streamInfo.getStatus() != 0) {
        sb.append("Status: online");
      } else {
        sb.append("Status: offline");
      }
      sb.append(separator);
      // Example: 12 current, 8 unique, 30 peak, 100 max and bitrate 128 give Current Listeners: 12
      // (8 unique), Peak Listeners: 30, Max Listeners: 100, Bitrate: 128 on separate lines.
      sb.append("Current Listeners: ");
      sb.append(streamInfo.getCurrentListeners());
      sb.append(" (");
      sb.append(streamInfo.getUniqueListeners());
      sb.append(" unique)");
      sb.append(separator);
      sb.append("Peak Listeners: ");
      sb.append(streamInfo.getPeakListeners());
      sb.append(separator);
      sb.append("Max Listeners: ");
      sb.append(streamInfo.getMaxListeners());
      sb.append(separator);
      sb.append("Bitrate: ");
      sb.append(streamInfo.getBitrate());
      this.podcast.trackInfoShoutcast = sb.toString();
    }
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoDescription = this.item.getDescription();
    this.podcast.resetTrackInfoScroll();
    this.podcast.showingTrackInfo = true;
    this.podcast.clearPendingTrackInfoItem();
    this.podcast.showDialog(Podcast3564.TRACK_INFO_DIALOG);
    Analytics.logPageView("Podcast", "Show Track Info", "7.html");
  }
}
