/*
 * Runs as an Android service that wraps a cache store and hands loading, saving and downloading to
 * separate worker services started by intent. onStartCommand turns incoming actions into calls to
 * startSaving, startLoading, download or delete, and the CacheStore methods pass straight through
 * to the wrapped map. Three receivers, registered in onCreate, take the workers' reply broadcasts,
 * ignore replies for a file or key not currently in flight, update the shared fields and cache
 * status, then rebroadcast AudioCache events to the app. switchCache chains the workers: the
 * current file is saved first, and the saver receiver starts loading pendingFile once that save
 * ends in any way.
 */
package com.mivorio.dev86290.app235905;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding to the cache field, so callers can use the service itself as
 * the store; after onDestroy the forwarding methods return neutral defaults instead of touching a
 * null map.
 */
public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Starts as an empty AudioCacheMap and is replaced by the map a loader sends back; startSaving
	 * casts it to AudioCacheMap to put it in the saver intent, so anything assigned here must be
	 * that type.
	 */
	CacheStore cache;
	
	/**
	 * Set when a load or save worker is started and cleared by the matching receiver outcome or by
	 * onDestroy.
	 */
	boolean loading;
	boolean saving;
	/**
	 * Name of the file whose map is currently in cache; it is set only when the loader reports
	 * LOADED for loadingFile, and an empty value makes switchCache load directly instead of saving
	 * first.
	 */
	String loadedFile = "";
	/**
	 * File to load once the running save finishes; empty means no switch is waiting.
	 */
	String pendingFile = "";
	/**
	 * File names handed to the running load and save workers; replies naming any other file are
	 * dropped, and a second request for the same name is ignored while one is running.
	 */
	String loadingFile;
	String savingFile;

	/**
	 * Set by addListener on the service itself; the wrapped map keeps its own listeners.
	 */
	CacheListener listener;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private final Handler handler = new Handler();
		
	public AudioCacheService() {
		// onCreate replaces this map again if it is null or the shared EMPTY_CACHE.
		cache = new AudioCacheMap();
	}
	
	/**
	 * The default file to load/save the cache from.
	 */
	private final static String CACHE_FILE = "com.mivorio.dev86290.app235905_cache.dat";

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new ServiceBinder around this same instance.
		return new ServiceBinder(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing, so sending them only creates the service, running
		// onCreate and registering the receivers.
		String action = intent.getAction();
		
		if (action.equals("com.mivorio.dev86290.app235905.AudioCache.action.START")) {
			//Do nothing
		} else if (action.equals("com.mivorio.dev86290.app235905.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME extra falls back to CACHE_FILE, for example a SAVE_CACHE
			// with no extra saves to that default file.
			String fileName = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
			//If we have no file, use the default one
			if (fileName == null || fileName.length() == 0)
				fileName = CACHE_FILE;
			
			startSaving(fileName);
		} else if (action.equals("com.mivorio.dev86290.app235905.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
			//If we have no file, use the default one
			if (fileName == null || fileName.length() == 0)
				fileName = CACHE_FILE;
			
			startLoading(fileName);
		} else if (action.equals("com.mivorio.dev86290.app235905.AudioCache.action.SET_ITEM")) {
			//Do nothing
		} else if (action.equals("com.mivorio.dev86290.app235905.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev86290.app235905.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", false);
			// The download key is read from FROM_URI, and both flags default to false when absent.
			download(url, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev86290.app235905.AudioCache.action.DELETE")) {
			// DELETE also takes its key from the FROM_URI extra.
			String key = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			delete(key);
		}
		
    	// START_NOT_STICKY means the system does not recreate the service after killing it unless
    	// start intents are still pending.
    	return START_NOT_STICKY;
	}
	
	@Override
	public void onCreate() {
		// Set before any command reaches download or delete, both of which consult
		// Connectivity.isConnected.
		Connectivity.context = getApplicationContext();
		// The constructor has already built a map, so this only replaces a null cache or the
		// shared EMPTY_CACHE.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
			cache = new AudioCacheMap(); 

		// This listener is attached to the current map only; a map installed later by the loader
		// receiver gets a LoadCallback instead.
		cache.addListener(new ServiceCacheListener(this));

		IntentFilter filter;
		// Each receiver is created and registered only while its field is null, and onDestroy
		// nulls the fields after unregistering, so registration and unregistration stay paired.
		if (downloaderReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev86290.app235905.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev86290.app235905.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev86290.app235905.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev86290.app235905.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev86290.app235905.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev86290.app235905.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev86290.app235905.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// A newly registered saver receiver starts with no save in flight, so no earlier
				// savingFile can block or match a reply.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev86290.app235905.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev86290.app235905.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev86290.app235905.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * From Android 13 the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts from this app;
	 * older versions have no flag and use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		// The receivers are removed before the final save, so the SAVED reply for that save is not
		// handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// savingFile was just reset to "", so the duplicate check cannot block this save; it must
		// run before cache is set to null, because startSaving returns early on a null cache, and
		// it does nothing when no file was ever loaded.
		startSaving(loadedFile);

		if (cache != null)
			cache.addListener(null);
		cache = null;
	}

	@Override
	public void addListener(CacheListener listener) {
		// Replaces any earlier listener; only one is kept.
		this.listener = listener;
	}
	
	@Override
	public boolean hasKey(String key) {
		// Each forwarding method uses the same guard: with no cache it returns false, "", -1,
		// CacheStatus.NONE or CacheItem.empty(), and setters do nothing.
		return cache != null && cache.hasKey(key);
	}
	
	@Override
	public String getFolder() {
		return cache != null ? cache.getFolder() : "";
	}
	
	@Override
	public String getUrl(String key) {
		return cache != null ? cache.getUrl(key) : "";
	}
	
	@Override
	public String getPath(String key) {
		return cache != null ? cache.getPath(key) : "";
	}
	
	@Override
	public boolean isCached(String key) {
		return cache != null && cache.isCached(key);
	}

	@Override
	public void setStatus(String key, CacheStatus value) {
		if (cache != null)
			cache.setStatus(key, value);
	}

	@Override
	public CacheItem getItem(String key) {
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public CacheStatus getStatus(String key) {
		return cache != null ? cache.getStatus(key) : CacheStatus.NONE; 
	}

	@Override
	public void setCached(String key, boolean value) {
		if (cache != null)
		cache.setCached(key, value);
	}

	@Override
	public int getPosition(String key) {
		return cache != null ? cache.getPosition(key) : -1; 
	}

	@Override
	public void setPosition(String key, int value) {
		if (cache != null)
			cache.setPosition(key, value);
	}

	@Override
	public String getStringValue(String key) {
		return cache != null ? cache.getStringValue(key) : ""; 
	}

	@Override
	public void putString(String key, String value) {
		if (cache != null)
			cache.putString(key, value);
	}
	
	@Override
	public void putTimed(String key, int position, CacheStatus value) {
		if (cache != null)
			cache.putTimed(key, position, value);
	}
		
	/**
	 * Requires a non-empty name and a live cache; the duplicate check matches only the same name,
	 * so saving a different file while one is running starts a second worker and replies for the
	 * first are then ignored.
	 */
	void startSaving(final String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null) 
			return;
		
		// Don't start the service again if we're already working on this
		if (fileName.equals(savingFile))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FILENAME", fileName);
		
		// The flags are set before startService so that the worker's reply finds savingFile
		// matching.
		saving = true;
		savingFile = fileName;
				
		startService(intent);
	}
	
	/**
	 * Same rules as startSaving, and a load of the pending file also clears pendingFile so the
	 * saver receiver will not start it a second time.
	 */
	void startLoading(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null) 
			return;
		
		// Don't start the service again if we're already working on this
		if (fileName.equals(loadingFile))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FILENAME", fileName);
		
		loading = true;
		loadingFile = fileName;
		startService(intent);
		
		// If this is the cache we are waiting for, clear the pending flag.
		if (fileName.equals(pendingFile))
			pendingFile = "";
	}

	/**
	 * Switches to the given cache file. The current cache is saved first
	 * and the new one is loaded once saving has finished.
	 * 
	 * @param fileName The cache file to switch to.
	 */
	public void switchCache(String fileName) {
		//If we have no file, do nothing
		if (fileName == null || fileName.length() <= 0) 
			return;
		
		//If we have no current loaded file, load this one
		if (loadedFile == null || loadedFile.length() == 0) {
			// Example: loadedFile is "a.dat" and switchCache("b.dat") is called, so pendingFile
			// becomes "b.dat" and "a.dat" is saved; the SAVED, CANCELLED or ERROR reply for
			// "a.dat" starts loading "b.dat", and its LOADED reply sets loadedFile to "b.dat".
			startLoading(fileName);
		} else if (!fileName.equals(loadedFile)) {
			// If "a.dat" is already being saved, startSaving returns early but pendingFile stays
			// set, so the reply from that running save still triggers the load.
			pendingFile = fileName;
			startSaving(loadedFile);
		} else {
			// Asking for the file that is already loaded cancels any switch still waiting.
			pendingFile = "";
		}
	}

	/**
	 * Downloads the requested file to the cache.
	 * 
	 * @param key The file to get from the cache.
	 * 
	 * @return True if the file is already cached or the download was started.
	 */
	public boolean download(String key, boolean overwrite, boolean autoplay) {
		//If there is nothing to call, then we're done. 
		if (cache == null || key == null || key.length() <= 0) 
			return false;
		
		//Unless overwriting, don't re-download a file that is already there.
		if (!overwrite && cache.isCached(key)) {
			// The map may report a key as cached after its file is gone; in that case the check
			// fails and the code goes on to download the file again.
			String path = cache.getPath(key);
			if (new File(path).exists()) {
				// Example: a cached key whose file exists is set to READY, and ALREADY_IN_CACHE
				// carries the key, the path and the caller's autoplay flag, so playback can start
				// without a download.
				cache.setStatus(key, CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev86290.app235905.extra.TO_PATH", path);
				intent.putExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);				
				return true;
			}
		}

		// When offline it returns false and leaves the item's status unchanged.
		if (!Connectivity.isConnected())
			return false;

		//We need to start the download, so put it into the cache and unleash the service.
		cache.setStatus(key, CacheStatus.QUEUED);
		
		//Make sure the target folder exists
		new File(cache.getFolder()).mkdirs();
		
		// Records getUrl's value for the key with putString before the worker starts, after the
		// status has been set to QUEUED and the folder created.
		String url = cache.getUrl(key);		
		cache.putString(key, url);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.TO_PATH", cache.getPath(key));
		intent.putExtra("com.mivorio.dev86290.app235905.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.OVERWRITE", false);
		ArrayList<String> invalidMimes = new ArrayList<String>();
		invalidMimes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev86290.app235905.extra.UNACCEPTABLE_MIME_TYPES", invalidMimes);
		// A true result only means the worker was started; progress, completion, cancellation and
		// errors come back through FileDownloaderReceiver.
		startService(intent);
		return true;
	}
	
	public void cancelDownload(String key) {
		//If there is nothing to call, then we're done. 
		if (cache == null || key == null || key.length() <= 0) 
			return;
		
		// Only the status decides what happens here: QUEUED and every other status except
		// DOWNLOADING return without sending anything.
		CacheStatus status = cache.getStatus(key);
		if (status == CacheStatus.QUEUED) {
			//Queued downloads are not cancelled
			return;
		}
		
		if (status == CacheStatus.DOWNLOADING) {
			//Send the intent to cancel the running download
			Intent intent = new Intent("com.mivorio.dev86290.app235905.FileDownloader.action.CANCEL").setPackage(getPackageName());
			intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", key);
			startService(intent);
		}
	}

	/**
	 * Deletes a file specified by key
	 * 
	 * @param key the key to delete from the cache
	 * @return True if request is sent to object to delete
	 */
	public boolean delete(String key) {
    	//If there is nothing to call, then we're done. 
		if (cache == null || key == null || key.length() <= 0 || !Connectivity.isConnected()) 
			return false;

		//Only items the cache reports as cached are deleted here
		if (!cache.isCached(key))
			return false;

		//First delete the cached file
		String path = cache.getPath(key);
		// Once the item is cached this returns true, even when there is no path and nothing
		// changes.
		if (path != null && path.length() > 0) {
			// An existing file is removed by DeleteTask with a DeleteCallback that holds the key
			// and path; a file already missing is marked uncached and READY immediately, with no
			// task started.
			if (new File(path).exists()) {
				DeleteCallback callback = new DeleteCallback(this, key, path);
				DeleteTask task = new DeleteTask(callback);
				task.execute(path);
			} else {
		        cache.setCached(key, false);
		        cache.setStatus(key, CacheStatus.READY);
			}
		}
		
		// Returns false only on no cache, an empty key, no connection or an uncached key; a cached
		// key with an empty path also returns true.
		return true;
    }
	
	/**
	 * Every broadcast helper sends an implicit intent with CATEGORY_DEFAULT, so app receivers must
	 * include that category in their filters.
	 */
	void broadcastDownloading(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	void broadcastDownloaded(String url, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	void broadcastStatusChange(String key, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers need CacheStatus.valueOf to turn it
		// back into a value.
		intent.putExtra("com.mivorio.dev86290.app235905.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FILE", key);
		sendBroadcast(intent);
	}

	void broadcastErrorMessage(String key, String error) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FILE", key);
		sendBroadcast(intent);
	}

	/**
	 * Has no message and an empty FILE, and is used for load and save errors as well as for
	 * download errors that arrive without a message.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * Puts a file path rather than a cache key into FILE.
	 */
	void broadcastFileError(String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FILE", path);
		sendBroadcast(intent);
	}

	void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * Used for both cancelled loads and cancelled saves, so listeners can tell them apart only by
	 * the file name.
	 */
	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app235905.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * Handles the loader's replies; every outcome clears loading and loadingFile, but only LOADED
	 * changes loadedFile or the cache.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		private void doLoadCache(Intent intent) {
			String loadedFile = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
			// A null name or a reply for any file other than loadingFile is dropped without
			// changing state.
			if (loadedFile == null || !loadedFile.equals(service.loadingFile))
				return;

			service.loadedFile = loadedFile;
			// The map from the reply replaces the current cache outright; the listener added in
			// onCreate stays on the old map.
			service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev86290.app235905.extra.AUDIO_CACHE");

			// Don't clear the pending flag unless this is the file we are pending.
			if (loadedFile.equals(service.pendingFile))
				service.pendingFile = "";

			//Listen for changes on the loaded cache
			service.cache.addListener(new LoadCallback(this));
			// loadedFile and cache are already updated when LOADED goes out, so listeners that
			// query the service see the new map.
			service.broadcastLoaded(loadedFile);
			service.loading = false;
			service.loadingFile = "";
		}

		private void doLoadError(Intent intent) {
			String loadingFile = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
			if (loadingFile == null || !loadingFile.equals(service.loadingFile))
				return;

			// On error the previous cache and loadedFile stay in use, and the error broadcast
			// carries an empty FILE.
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
			// Actions other than the three registered ones are ignored.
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

	/**
	 * Handles the saver's replies; saved, cancelled and failed saves all clear the save state and
	 * then start any pending load, so a switch goes ahead even when saving the old file fails.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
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
				// startLoading already clears pendingFile when it loads it; clearing it again also
				// covers the case where startLoading returns early, for example when the cache is
				// null.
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

			// The broadcast goes out before saving is cleared and the pending load starts, so
			// SAVED always comes before that load's broadcasts.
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

	/**
	 * Turns downloader replies into cache status changes; each handler ignores an empty key or one
	 * the current cache does not contain, for example a key from a cache that has since been
	 * replaced by a load.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		private void doDownloading(Intent intent) {
			//Get the key we're downloading
			String key = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			if (key == null || key.length() <= 0 || !service.cache.hasKey(key))
				return;

			// Mark the item as downloading and let the main app know.
			String path = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.TO_PATH");
			// Moves the item from QUEUED to DOWNLOADING, the status cancelDownload requires before
			// it sends a cancel.
			service.cache.setStatus(key, CacheStatus.DOWNLOADING);
			service.broadcastDownloading(key, path);
		}

		private void doDownloadFinished(Intent intent) {
			//Get the key we just downloaded, store it into the main app cache.
			String key = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			if (key == null || key.length() <= 0 || !service.cache.hasKey(key))
				return;

			String path = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.TO_PATH");
		    // The item is marked cached before its status becomes DOWNLOADED, so a later download
		    // call without overwrite returns early through the file-exists check.
		    service.cache.setCached(key, true);
	    	service.cache.setStatus(key, CacheStatus.DOWNLOADED);

			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", false);
			service.broadcastDownloaded(key, path, autoplay);
		}

		private void doCancelDownload(Intent intent) {
			//Get the key of the cancelled download
			String key = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			if (key == null || key.length() <= 0 || !service.cache.hasKey(key))
				return;

			// A cancelled download only changes status; the status-change broadcast, if any,
			// depends on the map's listener.
			service.cache.setStatus(key, CacheStatus.CANCELLED);
		}

		private void doDownloadError(Intent intent) {
			//Get the key of the failed download
			String key = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI");
			if (key == null || key.length() <= 0 || !service.cache.hasKey(key))
				return;

			// The status is set to ERROR whether or not a message came with the reply; with a
			// message the error broadcast names the key, otherwise it is the generic one with an
			// empty FILE.
			service.cache.setStatus(key, CacheStatus.ERROR);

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

			// This check stands apart from the chain below, but the four actions differ, so at
			// most one handler runs for any broadcast.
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
}
