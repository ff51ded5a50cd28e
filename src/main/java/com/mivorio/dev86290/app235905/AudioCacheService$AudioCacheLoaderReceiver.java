package com.mivorio.dev86290.app235905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. Only results for the file in loadingFile are
 * used, so a broadcast from a superseded or finished load is ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	private void doLoadCache(Intent intent) {
		String loadedFile = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
		if (loadedFile == null || !loadedFile.equals(service.loadingFile))
			return;

		service.loadedFile = loadedFile;
		// The loaded map replaces the current cache outright. The listener below is attached to
		// the new map; nothing is carried over from the old one.
		service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev86290.app235905.extra.AUDIO_CACHE");

		// Don't clear the pending flag unless this is the file we are pending.
		if (loadedFile.equals(service.pendingFile))
			service.pendingFile = "";
		
		//Listen for changes on the loaded cache
		service.cache.addListener(new LoadCallback(this));
		service.broadcastLoaded(loadedFile);
		service.loading = false;
		service.loadingFile = "";
	}
	
	/**
	 * Unlike a cancel, a load error is announced without the file name.
	 */
	private void doLoadError(Intent intent) {
		String loadingFile = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
		if (loadingFile == null || !loadingFile.equals(service.loadingFile))
			return;

		service.broadcastError();
		service.loading = false;
		service.loadingFile = "";
	}

	private void doLoadCancelled(Intent intent) {
		String loadingFile = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
		if (loadingFile == null || !loadingFile.equals(service.loadingFile))
			return;

		service.broadcastCancelled(loadingFile);
		service.loading = false;
		service.loadingFile = "";
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
				
		if ("com.mivorio.dev86290.app235905.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			doLoadCache(intent);
		} else if ("com.mivorio.dev86290.app235905.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			doLoadCancelled(intent);
		} else if ("com.mivorio.dev86290.app235905.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			doLoadError(intent);
		}
	}
}
