package com.mivorio.dev86290.app235905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results, ignoring any whose file is not savingFile. Saved, cancelled and
 * failed saves all end the same way: saving goes idle and any file left by switchCache is loaded.
 * A failed save therefore still completes the switch.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
		
	private void doSaveError(Intent intent) {
		String savingFile = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
		if (savingFile == null || !savingFile.equals(service.savingFile))
			return;

		service.broadcastError();
		service.saving = false;
		service.savingFile = "";

		// If we had something pending, start loading it.
		if (service.pendingFile != null && service.pendingFile.length() > 0) 
		{
			// startLoading already clears pendingFile when it matches. This reset also covers the
			// cases where startLoading returns early, such as a load of the same file already
			// running.
			service.startLoading(service.pendingFile);
			service.pendingFile = "";
		}
	}

	private void doCancelSave(Intent intent) {
		String savingFile = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
		if (savingFile == null || !savingFile.equals(service.savingFile))
			return;

		service.broadcastCancelled(savingFile);
		service.saving = false;
		service.savingFile = "";

		// If we had something pending, start loading it.
		if (service.pendingFile != null && service.pendingFile.length() > 0) 
		{
			service.startLoading(service.pendingFile);
			service.pendingFile = "";
		}
	}

	private void doSaveCache(Intent intent) {
		String savingFile = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
		if (savingFile == null || !savingFile.equals(service.savingFile))
			return;

		service.broadcastSaved(savingFile);
		service.saving = false;
		service.savingFile = "";

		// If we had something pending, start loading it.
		if (service.pendingFile != null && service.pendingFile.length() > 0) 
		{
			service.startLoading(service.pendingFile);
			service.pendingFile = "";
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
				
		if ("com.mivorio.dev86290.app235905.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			doSaveCache(intent);
		} else if ("com.mivorio.dev86290.app235905.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			doCancelSave(intent);
		} else if ("com.mivorio.dev86290.app235905.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			doSaveError(intent);
		}
	}
}
