/*
 * Background pass that reconciles the podcast screen's cache records with external storage and
 * with the audio service, then refreshes the list if anything changed. doInBackground walks each
 * playlist item that has a cache entry. Entries marked downloaded whose file is missing are marked
 * not cached. When a service is bound, queued downloads start while online and play statuses are
 * rewritten to match the service's current item. The Boolean it returns reaches onPostExecute,
 * which refreshes the adapter only when that value is true and the task was not cancelled. Without
 * both a playlist and a cache service, nothing is done and false is returned.
 */
package com.mivorio.dev86290.app235905;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.BaseAdapter;

final class CacheRefreshTask
  extends AsyncTask
{
  final Podcast3564 podcast;
  
  public CacheRefreshTask(Podcast3564 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  protected Object doInBackground(Object[] params)
  {
    boolean changed = false;
    if ((this.podcast.playlist != null) && (this.podcast.audioCacheService != null))
    {
      String mountState = Environment.getExternalStorageState();
      // Read-only mounts count as mounted, since below only the presence of the file is checked.
      boolean mounted = (Environment.MEDIA_MOUNTED.equals(mountState)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mountState));
      boolean connected = Connectivity.isConnected();
      if (this.podcast.audioService != null)
      {
        boolean playingPlaylist = this.podcast.playlist.matches(this.podcast.audioService.getPlaylist());
        // When the screen's playlist is not the one the service plays, current is the empty item,
        // so no row matches it and every PLAYING or STREAMING row is reset to STOPPED.
        AudioItem current = playingPlaylist ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
        int n = this.podcast.playlist.size();
        // isCancelled is checked on each pass, so a cancelled task stops early; changes already
        // made stay, but the list refresh is skipped.
        for (int i = 0; (i < n) && (!isCancelled()); i++)
        {
          AudioItem item = this.podcast.playlist.getItem(i);
          if (item != null)
          {
            String key = item.getUri();
            boolean sameAsCurrent = item.isSameAs(current);
            if (this.podcast.audioCacheService.hasKey(key))
            {
              CacheItem cItem = this.podcast.audioCacheService.getItem(key);
              if (cItem.isDownloaded())
              {
                // With storage unmounted, the file counts as missing and the downloaded flag is
                // cleared.
                boolean fileExists = (mounted) && (this.podcast.isDownloaded(key));
                if (!fileExists)
                {
                  this.podcast.audioCacheService.setCached(key, false);
                  changed = true;
                }
              }
              CacheStatus st = cItem.getStatus();
              // Queued items start downloading only while connected, and only if they are
              // cacheable and not live streams.
              if ((connected) && (st == CacheStatus.QUEUED))
              {
                if ((item.isCacheable()) && (!item.getType().isLiveStream()))
                {
                  this.podcast.audioCacheService.download(item.getUri(), false, false);
                }
              }
              else if ((st == CacheStatus.PLAYING) || (st == CacheStatus.STREAMING))
              {
                // A row still marked PLAYING or STREAMING that is not the service's current item
                // is set to STOPPED.
                if (!(playingPlaylist && (sameAsCurrent)))
                {
                  this.podcast.audioCacheService.setStatus(key, CacheStatus.STOPPED);
                  changed = true;
                }
              }
            }
            // The current item takes its status from the service: STREAMING or PLAYING while
            // playing, PAUSED while paused. This runs even when hasKey was false, and sets nothing
            // when the player is stopped.
            if ((playingPlaylist) && (sameAsCurrent))
            {
              if (this.podcast.audioService.isPlaying())
              {
                if (this.podcast.audioService.isStreaming())
                {
                  this.podcast.audioCacheService.setStatus(key, CacheStatus.STREAMING);
                  changed = true;
                }
                else
                {
                  this.podcast.audioCacheService.setStatus(key, CacheStatus.PLAYING);
                  changed = true;
                }
              }
              else if (this.podcast.audioService.isPaused())
              {
                this.podcast.audioCacheService.setStatus(key, CacheStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // With no audio service bound, only the downloaded-file check runs, and play statuses are
        // left as they are.
        int n = this.podcast.playlist.size();
        for (int i = 0; (i < n) && (!isCancelled()); i++)
        {
          AudioItem item = this.podcast.playlist.getItem(i);
          if (item != null)
          {
            String key = item.getUri();
            if (this.podcast.audioCacheService.hasKey(key))
            {
              CacheItem cItem = this.podcast.audioCacheService.getItem(key);
              if (cItem.isDownloaded())
              {
                boolean fileExists = (mounted) && (this.podcast.isDownloaded(key));
                if (!fileExists)
                {
                  this.podcast.audioCacheService.setCached(key, false);
                  changed = true;
                }
              }
            }
          }
        }
      }
    }
    // True if any setCached or setStatus call ran.
    return Boolean.valueOf(changed);
  }
  
  @Override
  protected void onCancelled() {}
  
  @Override
  protected void onPostExecute(Object result)
  {
    Boolean bool = (Boolean)result;
    // onPostExecute runs on the UI thread, so the adapter can be notified here and not from
    // doInBackground.
    if ((!isCancelled()) && (bool.booleanValue()))
    {
      BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
