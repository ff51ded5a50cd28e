/*
 * Listens to the file downloader's broadcasts and turns them into the download progress bar,
 * status text and download menu on one Podcast3564_Episode screen. Each broadcast is matched by
 * its FROM_URI extra against episode.getCurrentUri(). PROGRESS updates the text and the bar,
 * converting byte counts to kilobytes for the bar. CANCELLED and ERROR set the status and hide the
 * bar.
 */
package com.mivorio.dev86290.app235905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress and the end of a download for the shown track. Broadcasts for other URIs
 * are ignored.
 */
public class EpisodeFileDownloaderReceiver
		extends BroadcastReceiver
{
	final Podcast3564_Episode episode;

	public EpisodeFileDownloaderReceiver(Podcast3564_Episode episode) {
		super();

        this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev86290.app235905.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String trackUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			// Empty or missing URIs are dropped before comparing, just as in
			// EpisodeAudioCacheServiceReceiver.
			if ((trackUri != null) && (trackUri.length() > 0))
			{
				if (trackUri.equals(episode.getCurrentUri()))
				{
					// Both counts default to 0, so a broadcast without TOTAL_BYTES goes down the
					// unknown-total branch.
					long progressBytes = intent.getLongExtra("com.mivorio.dev86290.app235905.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev86290.app235905.extra.TOTAL_BYTES", 0);
					// With an unknown total, 0 or less, only the byte count is shown and the bar
					// is left alone.
					if (totalBytes > 0)
					{
						episode.setStatusText("Downloading " + TimeFormat.formatProgress(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string)));
						
						// Converted because the progress bar takes int values while the byte
						// counts are long.
						int progressKb = TimeFormat.toKilobytes(progressBytes);
						int totalKb = TimeFormat.toKilobytes(totalBytes);
						// The bar is looked up once and kept in the episode's field, so later
						// broadcasts reuse it; if the layout has no such view, the lookup repeats
						// and the bar is skipped.
						if (episode.downloadProgress == null)
						{
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null)
						{
							// Max is set before progress, so the progress value is checked against
							// the new total rather than the old one.
							episode.downloadProgress.setMax(totalKb);
							episode.downloadProgress.setProgress(progressKb);
							// Hidden once progress reaches the total.
							if (progressKb < totalKb)
							{
								episode.downloadProgress.setVisibility(View.VISIBLE);
							} else {
								episode.downloadProgress.setVisibility(View.GONE);
							}
						}
					} else {
						// A total of 0 or less means the server gave no size, so only the bytes
						// received so far are formatted.
						episode.setStatusText("Downloading " + TimeFormat.formatSize(progressBytes, "%.1f %s"));
					}
					// The menu is refreshed on every progress broadcast, whichever branch above
					// ran.
					episode.updateDownloadMenu();
				}
			}
		} else if ("com.mivorio.dev86290.app235905.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String trackUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			if ((trackUri != null) && (trackUri.length() > 0))
			{
				if (trackUri.equals(episode.getCurrentUri()))
				{
					// The status is set before the bar is hidden and the menu refreshed, the same
					// order as in the ERROR branch.
					episode.updateStatus(CacheStatus.CANCELLED);
					episode.hideDownloadProgress();
					episode.updateDownloadMenu();
				}
			}
		} else if ("com.mivorio.dev86290.app235905.FileDownloader.broadcast.ERROR".equals(action)) {
			String trackUri = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			if ((trackUri != null) && (trackUri.length() > 0))
			{
				if (trackUri.equals(episode.getCurrentUri()))
				{
					String msg = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.ERROR_MESSAGE");
					if ((msg != null) && (msg.length() > 0))
					{
						// A non-empty message replaces the status text directly; otherwise the
						// ERROR label is shown.
						episode.setStatusText("Error: " + msg);
					} else {
						episode.updateStatus(CacheStatus.ERROR);
					}
					episode.hideDownloadProgress();
					episode.updateDownloadMenu();
				}
			}
		}
	}
}
