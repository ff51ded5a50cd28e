package com.mivorio.dev86290.app235905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Copies FileDownloader progress into the cache and re-broadcasts it under the AudioCache actions.
 * Broadcasts with no key, or a key the current cache does not report, are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
		
	private void doDownloading(Intent intent) {
		//Get the key we're downloading
		String key = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
		if (key == null || key.length() <= 0 || !service.cache.hasKey(key))
			return;
		
		// Mark the item as downloading and let the main app know.
		String path = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.TO_PATH");
		service.cache.putItem(key, CacheStatus.DOWNLOADING);
		service.broadcastDownloading(key, path);
	}

	private void doDownloadFinished(Intent intent) {
		//Get the key we just downloaded, store it into the main app cache.
		String key = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
		if (key == null || key.length() <= 0 || !service.cache.hasKey(key))
			return;
		
		String path = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.TO_PATH");
	    // This is the flag that delete clears when the file is already gone.
	    service.cache.putBoolean(key, true);
    	service.cache.putItem(key, CacheStatus.DOWNLOADED);

		boolean autoplay = intent.getBooleanExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", false);
		service.broadcastDownloaded(key, path, autoplay);
	}

	private void doCancelDownload(Intent intent) {
		//Get the key of the cancelled download
		String key = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
		if (key == null || key.length() <= 0 || !service.cache.hasKey(key))
			return;
		
		// A cancel only updates the status; no broadcast follows.
		service.cache.putItem(key, CacheStatus.CANCELLED);
	}

	private void doDownloadError(Intent intent) {
		//Get the key of the failed download
		String key = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
		if (key == null || key.length() <= 0 || !service.cache.hasKey(key))
			return;
		
		// The status is set to ERROR before the broadcast, whether or not a message came with it.
		service.cache.putItem(key, CacheStatus.ERROR);
		
		String message = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.ERROR_MESSAGE");
		if (message != null && message.length() > 0)
		{
			service.broadcastErrorMessage(key, message);
		} else {
			service.broadcastError();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
				
		// This check stands apart from the chain below. The actions are distinct, so at most one
		// handler runs per broadcast.
		if ("com.mivorio.dev86290.app235905.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			doDownloading(intent);
		}
		
		if ("com.mivorio.dev86290.app235905.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			doDownloadFinished(intent);
		} else if ("com.mivorio.dev86290.app235905.FileDownloader.broadcast.CANCELLED".equals(action)) {
			doCancelDownload(intent);
		} else if ("com.mivorio.dev86290.app235905.FileDownloader.broadcast.ERROR".equals(action)) {
			doDownloadError(intent);
		}
	}
}
