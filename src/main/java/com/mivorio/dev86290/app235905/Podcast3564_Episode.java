/*
 * Shows one episode from a playlist and controls its playback and download through two bound
 * services, an audio player and an audio cache. The playlist and start position arrive as the
 * PLAYLIST and TRACK_INDEX intent extras. onStart loads the track into the views, reads the
 * playback-source preference, binds both services and registers three broadcast receivers, each
 * built with this activity. onStop undoes all of this after asking the cache to save its state.
 * Play requests go through playTrack, which either sends a PLAY intent to the audio service or
 * queues a download with autoplay. The shown state is rebuilt from the services' reports: status
 * text, seek bar, play/pause buttons, option and context menus. Binding finishes asynchronously,
 * so most methods allow either service reference to be null.
 */
package com.mivorio.dev86290.app235905;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

/**
 * Built on ActionBarSherlock's activity, so the action bar and menu inflater come from
 * getSupportActionBar and getSupportMenuInflater rather than the platform calls.
 */
public class Podcast3564_Episode extends SherlockActivity
{
	/**
	 * File the cache service saves its state to in onStop. EpisodeAudioCacheServiceReceiver
	 * compares the LOADED broadcast's filename against this same constant.
	 */
	static final String AUDIO_CACHE_FILENAME = "Podcast3564_cache.dat";
	
	/**
	 * Ids for the context menu items built in onCreateContextMenu and handled in
	 * onContextItemSelected. They are all distinct, which lets addMenuItem detect an id already
	 * present.
	 */
	private static final int MENU_PLAY_STREAM = 14;
	private static final int MENU_PLAY_DOWNLOAD = 15;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Position of this screen in the activity_classes array. onCreate sets it, and it stays -1
	 * when no entry matches, in which case the app name is used as the action bar title.
	 */
	int activityIndex = -1;
	/**
	 * Playlist index of the episode on screen, or -1 when none is loaded. loadTrack sets it only
	 * when the playlist has an item at the requested position, and onCreate restores it from the
	 * saved "Track" key.
	 */
	int trackIndex = -1;
	/**
	 * Comes from the PLAYLIST intent extra. onNewIntent replaces it only when the new intent
	 * carries a playlist.
	 */
	Playlist playlist;
	boolean showTimeOnBlink;
	/**
	 * The bound flags say a connection is live. The binding flags are set before bindService is
	 * called so that onStart does not start a second bind while the first is still pending. onStop
	 * clears both pairs together.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding, audioCacheBinding;
	boolean audioCacheBound;
	/**
	 * Views looked up lazily. onStop sets seekBar back to null so the next use finds it again in
	 * the current layout.
	 */
	SeekBar seekBar;
	TextView timeCurrent;
	ProgressBar downloadProgress;

	/**
	 * Null until the service connection delivers the service, and null again after onStop. Callers
	 * check it, or go through helpers such as isCurrentTrackPlaying that return false when it is
	 * null.
	 */
	AudioService audioService;
    AudioCacheService audioCacheService;

	private boolean showShareAction = false;

	/**
	 * Reloaded from preferences in every onStart. In playTrack it decides whether a remote track
	 * the cache does not report as cached is streamed or downloaded first.
	 */
	PlaybackSource playerType = PlaybackSource.STREAM;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	final Handler handler = new Handler();

	/**
	 * Captured in onCreateOptionsMenu and null before that. Until then the visibility updates in
	 * updateMenuItems and updateDownloadMenu skip them.
	 */
	private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
	private TextView timeTotal;
	private TextView statusText;
	private ImageView coverImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * The listeners and service connections are created once per activity instance and reused
	 * across every bind/unbind cycle of onStart and onStop.
	 */
	private PlayEpisodeClickListener playClickListener = new PlayEpisodeClickListener(this);
	private EpisodeClickListener pauseClickListener = new EpisodeClickListener(this);
    private ServiceConnection audioServiceConnection = new EpisodeAudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new EpisodeCacheServiceConnection(this);
	private EpisodeAudioServiceReceiver audioServiceReceiver;
	private EpisodeFileDownloaderReceiver fileDownloaderReceiver;
	private EpisodeAudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * startProgressTimer and stopProgressTimer drive this through its public handler, repeater,
	 * delayMillis and running fields, rather than through methods of its own.
	 */
	private DelayedRepeater progressTimer = new DelayedRepeater(new EpisodeBlinkRunnable(this));
	/**
	 * updateSeekBar posts this one second later whenever the current track is playing.
	 */
	Runnable seekUpdater = new EpisodeProgressRunnable(this);

	/**
	 * Stores the found view in the seekBar field. Callers therefore use the field directly once
	 * this returns non-null.
	 */
	final SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Returns the cache state of the track, or the given state if the cache knows nothing about it
	final CacheStatus getTrackState(String trackUri, CacheStatus defaultStatus)
	{
		CacheStatus status;
		// An unbound cache counts as NONE, so the caller's default is used. For example,
		// getTrackState(uri, PLAYING) while the cache reports DOWNLOADED returns DOWNLOADED, and
		// while unbound it returns PLAYING.
		if (audioCacheService != null)
		{
			status = audioCacheService.getStatus(trackUri);
		} else {
			status = CacheStatus.NONE;
		}
		return status == CacheStatus.NONE ? defaultStatus : status;
	}

	/**
	 * Fills every detail view from the playlist item, applies the duration and the cached status
	 * and position, refreshes both menus, and then mirrors the audio service's player state. It
	 * does nothing at all when there is no playlist or no item at the position, and trackIndex
	 * keeps its old value in that case.
	 */
	void loadTrack(int position)
	{
		if (playlist != null)
		{
			AudioItem playbackItem = playlist.getItem(position);
			if (playbackItem != null)
			{
				// Stored before any view update, because getCurrentUri, updateMenuItems and
				// updateDownloadMenu all read trackIndex.
				trackIndex = position;

				String title = playbackItem.getTitle();
				String desc = playbackItem.getDescription();

				// Show the publication date relative to now
				String relDate = "";
				// Dates are shown in abbreviated relative form at minute resolution. A date string
				// DateParser cannot parse is shown unchanged, and a missing or empty date leaves
				// relDate empty so the date row is hidden.
				if ((playbackItem.getDate() != null) && (playbackItem.getDate().length() > 0))
				{
					Date date = DateParser.parse(playbackItem.getDate());
					Date nowDate = new Date();
					if (date != null)
					{
						relDate = DateUtils.getRelativeTimeSpanString(
								date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						relDate = playbackItem.getDate();
					}
				}

				TextView tw = (TextView) findViewById(R.id.title_text);
				if (tw != null)
				{
					tw.setText(title);
				}
				tw = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// The label is one-based: trackIndex 0 in a 12-item playlist passes 1 and 12
					// to the x_of_y format.
					String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tw != null)
					{
						tw.setText(trackLabel);
						tw.setVisibility(View.VISIBLE);
					}
				} else {
					if (tw != null)
					{
						tw.setVisibility(View.GONE);
					}
				}

				tw = (TextView) findViewById(R.id.date_text);
				if ((relDate != null) && (relDate.length() > 0))
				{
					if (tw != null)
					{
						tw.setText(relDate);
						tw.setVisibility(View.VISIBLE);
					}
				} else {
					if (tw != null)
					{
						tw.setVisibility(View.GONE);
					}
				}

				tw = (TextView) findViewById(R.id.description_text);
				if (tw != null)
				{
					if (desc != null)
					{
						tw.setText(desc);
					} else {
						tw.setText(getString(R.string.no_description));
					}
				}

				// The artist heading, separator line and text are shown or hidden together, so a
				// heading never remains without a value under it.
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				tw = (TextView) findViewById(R.id.artist_text);
				String artists = playbackItem.getArtist();
				if ((artists != null) && (artists.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (tw != null)
					{
						tw.setText(artists);
						tw.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (tw != null)
						tw.setVisibility(View.GONE);
				}

				// Both calls do nothing while the cache service is unbound. A track loaded before
				// binding keeps its previous status text and seek position.
				updateCacheStatus(playbackItem.getUri());
				updateProgressFromCache(playbackItem.getUri());

				// The item's duration is in seconds, while the seek bar counts milliseconds to
				// match the positions from the cache and the audio service. A 95-second item gives
				// a maximum of 95000. A duration of 0 or less leaves the total time and maximum
				// unchanged.
				int duration = playbackItem.getDuration();
				if (duration > 0)
				{
					setTimeTotal(TimeFormat.formatSeconds(duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(duration * 1000);
					}
				}

				updateMenuItems();
				updateDownloadMenu();

				// Skipped entirely while the audio service is unbound. The Preparing case sets no
				// status of its own; it only shows the buffering text when that applies.
				if (audioService != null)
				{
					setPlayPauseVisible(audioService.isPlaying());
					PlayerState state = audioService.getPlayerState();
					// Same state-to-UI mapping as the STATE_CHANGED handler in
					// EpisodeAudioServiceReceiver, applied here whenever a track is loaded.
					if (state == PlayerState.Playing)
					{
						updateSeekBar();
						stopProgressTimer();
						updateStatus(getTrackState(getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						startProgressTimer();
						updateStatus(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						stopProgressTimer();
						updateStatus(getTrackState(getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing){
						stopProgressTimer();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								if (item.isRemote())
								{
									// "Buffering" is shown only for remote items, and only when
									// there is no cache service or it does not report the URI as
									// cached.
									if (audioCacheService == null || !audioCacheService.isCached(item.getUri()))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

				// The event category includes the activity title, so the same episode viewed from
				// different entries in activity_classes is reported under different categories.
				Analytics.trackEvent("Podcast (" + ActivityNavigationHelper.getActivityTitle(this, activityIndex) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * The service is started before it is bound. A started service outlives the unbind in onStop,
	 * and the intent's action reaches it this way. setPackage changes the intent in place, so the
	 * bind call also receives the package-restricted intent. When already bound, only the seek bar
	 * is refreshed; the connection callback is expected to handle the newly bound case.
	 */
	void bindAudioService(Intent intent)
	{
		startService(intent.setPackage(getPackageName()));
		if (!audioServiceBound)
		{
			audioServiceBinding = true;
			bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Adds an item only if its id is not already present, with no group and default order.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
    {
    	if (menu.findItem(itemId) == null)
    	{
    		menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    	}
    }
    
    /**
     * STOPPED and READY clear the text rather than showing a label. Every other status shows the
     * text its getLabel returns for this activity.
     */
    void updateStatus(CacheStatus status)
    {
		if (statusText == null)
		{
			statusText = (TextView) this.findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
			{
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
    }

	/**
	 * Starts the shown track. Local and asset items always play directly. Remote items play
	 * directly when the cache reports them cached or when STREAM is requested. Otherwise a download
	 * with autoplay is queued. Nothing happens for live streams, for remote items without the
	 * cache service (a toast is shown), or when the playlist rejects trackIndex as current.
	 */
	void playTrack(PlaybackSource playerType)
	{
		// setCurrentIndex must accept trackIndex before anything else happens. That is what makes
		// the shown episode the playlist's current one before the list is handed to the audio
		// service.
		if ((playlist != null) && playlist.setCurrentIndex(trackIndex))
		{
			// The service gets this playlist and is reset before the PLAY intent is sent, so the
			// TRACK_INDEX extra refers to this list. When the service is unbound, the intent still
			// reaches it through startService in bindAudioService.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if ((item.isLocalFile()) || (item.isAsset()))
				{
					Intent intent = new Intent("com.mivorio.dev86290.app235905.audio.action.PLAY");
					intent.putExtra("com.mivorio.dev86290.app235905.extra.TRACK_INDEX", trackIndex);
					// Player type 2 is the value EpisodeAudioServiceReceiver requires before it
					// applies state changes to this screen.
					intent.putExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", 2);
					// The seek bar position is in milliseconds, so a bar at 30000 asks the service
					// to start 30 seconds in. The position is also stored in the cache under the
					// item's URI.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev86290.app235905.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null)
					{
						audioCacheService.setPosition(item.getUri(), seekPosition);
					}

					updateStatus(CacheStatus.PLAYING);
					bindAudioService(intent);
				} else {
					if (!item.isLiveStream())
					{
						if (item.isRemote())
						{
							if (audioCacheService != null)
							{
								if (audioCacheService.isCached(item.getUri()))
								{
									Intent intent = new Intent("com.mivorio.dev86290.app235905.audio.action.PLAY");
									intent.putExtra("com.mivorio.dev86290.app235905.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev86290.app235905.extra.SEEK_TO", seekPosition);

									audioCacheService.setPosition(item.getUri(), seekPosition);
									
									// The file is cached, but if the service is already streaming
									// this same episode the status says STREAMING instead of
									// PLAYING. This check calls getCurrentItem on the service
									// without a null test of its result.
									if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
									{
										updateStatus(CacheStatus.STREAMING);
									} else {
										updateStatus(CacheStatus.PLAYING);
									}
									bindAudioService(intent);
								} else {
									// STREAM comes either from the stream context item or from the
									// playback-source preference read in onStart. Any other source
									// falls through to the download branch.
									if (playerType == PlaybackSource.STREAM)
									{
										Intent intent = new Intent("com.mivorio.dev86290.app235905.audio.action.PLAY");
										intent.putExtra("com.mivorio.dev86290.app235905.extra.TRACK_INDEX", trackIndex);
										intent.putExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", 2);
										int seekPosition = getSeekPosition();
										intent.putExtra("com.mivorio.dev86290.app235905.extra.SEEK_TO", seekPosition);

										audioCacheService.setPosition(item.getUri(), seekPosition);
										
										if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingDownload())
										{
											updateStatus(CacheStatus.PLAYING);
										} else {
											updateStatus(CacheStatus.STREAMING);
										}
										bindAudioService(intent);
									} else if (isDownloadable(item.getUri()))
									{
										String fromUri = item.getUri();
										if ((fromUri != null) && (fromUri.length() > 0))
										{
											if (Connectivity.isExternalStorageAvailable())
											{
												// Stores the seek bar position for the URI before
												// the download is queued.
												audioCacheService.setPosition(item.getUri(), getSeekPosition());
												
												// The third argument matches the autoplay download
												// in the context menu. EpisodeAudioCacheServiceReceiver
												// starts playback when DOWNLOADED or
												// ALREADY_IN_CACHE arrives with AUTOPLAY set.
												if (!audioCacheService.download(fromUri, false, true)) {
													Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							} else {
								Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Besides swapping the two buttons, this swaps the click listener on the surrounding buttons
	 * view. A tap anywhere on it then pauses while playing and plays otherwise.
	 */
	void setPlayPauseVisible(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			if (playing)
			{
				buttonsView.setOnClickListener(pauseClickListener);
			} else {
				buttonsView.setOnClickListener(playClickListener);
			}
		}
		
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always false while the cache service is unbound. For example, a status of NONE returns true,
	 * while DOWNLOADING or PLAYING returns false.
	 */
	private boolean isDownloadable(String trackUri)
    {
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(trackUri);
			if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING)
			{
				return true;
			}
		}
    	return false;
    }

	/**
	 * True whenever the service's playlist matches this one, whatever track it is on and whether
	 * or not it is playing. The stop and rewind actions are gated on this.
	 */
	private boolean isPlaylistPlaying()
    {
    	if (audioService != null && playlist != null)
    	{
    		if (playlist.matches(audioService.getPlaylist()))
    		{
    			return true;
    		}
    	}
    	return false;
    }

	/**
	 * False while the cache service is unbound. A track in any other status, including DOWNLOADED,
	 * returns false.
	 */
	private boolean isQueuedOrDownloading(String trackUri)
    {
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(trackUri);
			if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING))
			{
				return true;
			}
		}
		return false;
    }

	/**
	 * Keeps the looked-up bar in the field so later calls skip findViewById.
	 */
	final void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Matches both the playlist and the service's track index against trackIndex, but does not
	 * check that audio is actually playing. Callers combine it with isPlaying or isPaused.
	 */
	private boolean isCurrentTrackPlaying()
    {
    	if (audioService != null && playlist != null)
    	{
    		if (playlist.matches(audioService.getPlaylist()))
    		{
    			if (audioService.getTrackIndex() == trackIndex)
				{
    				return true;
				}
    		}
    	}
    	return false;
    }

	/**
	 * A null or empty URI never matches. The empty string getCurrentUri returns without a track
	 * therefore never counts as current.
	 */
	final boolean isCurrentTrack(String trackUri)
    {
		if ((trackUri != null) && (trackUri.length() > 0))
		{
			return trackUri.equals(getCurrentUri());
		}
    	return false;
    }

	/**
	 * Repeats the isCurrentTrackPlaying test inline. When the service is on another track or
	 * playlist, neither the cache status nor the PAUSE intent is touched. The cache is marked
	 * PAUSED before the intent goes out, so a status read between the two steps already reports
	 * the pause.
	 */
	final void pausePlayback()
    {
		boolean currentTrackPlaying = false;
		if (audioService != null && playlist != null)
    	{
    		if (playlist.matches(audioService.getPlaylist()))
    		{
    			if (audioService.getTrackIndex() == trackIndex)
				{
    				currentTrackPlaying = true;
				}
    		}
    	}

    	if (currentTrackPlaying)
    	{
    		if (audioCacheService != null)
    		{
    			audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
    		}

            Intent intent = new Intent("com.mivorio.dev86290.app235905.audio.action.PAUSE");
            startService(intent.setPackage(getPackageName()));
    	}
    }

	final void setStatusText(String text)
    {
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
        if (statusText != null)
        {
        	statusText.setText(text);
        }
    }
    
    /**
     * Milliseconds from the seek bar, or 0 when the layout has no seek bar, meaning play from the
     * start.
     */
    private int getSeekPosition()
    {
    	if (getSeekBar() != null)
    	{
    		return seekBar.getProgress();
    	} else {
    		return 0;
    	}
    }

	/**
	 * While the cache service is unbound the status text stays as it was.
	 */
	final void updateCacheStatus(String trackUri)
    {
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(trackUri);
			updateStatus(status);
		}
    }

	/**
	 * Returns an empty string when there is no playlist or no track at trackIndex.
	 */
	final String getCurrentUri()
    {
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			return item.getUri();
		}
    	return "";
    }

	/**
	 * Only positive saved positions are applied. A position of 0 leaves the bar and the time text
	 * untouched.
	 */
	final void updateProgressFromCache(String trackUri)
    {
		if (audioCacheService != null)
		{
			int pos = audioCacheService.getPosition(trackUri);
			if (pos > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(pos);
					setTimeCurrent(TimeFormat.formatMillis(pos));
				}
			}
		}
    }

	/**
	 * The go-to-current item is shown only when the audio service is bound, a track is shown, the
	 * service plays this playlist, and the playlist's current index differs from trackIndex. For
	 * example, playing track 3 while viewing track 5 shows it, and viewing track 3 hides it. The
	 * menu is invalidated only when the visibility actually changes.
	 */
	final void updateMenuItems()
    {
		if (gotoCurrentItem != null)
		{
			boolean originalVisible = gotoCurrentItem.isVisible();
			boolean visible = true;
			if ((audioService == null) || (trackIndex == -1) ||
					(!isPlaylistPlaying()) || ((playlist != null) && playlist.getCurrentIndex() == trackIndex)) 
			{
				visible = false;
			}
			
			if (originalVisible != visible)
			{
				gotoCurrentItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
    }

	private void setTimeTotal(String time)
    {
		if (timeTotal == null)
		{
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null)
		{
			timeTotal.setText(time);
		}
    }

	/**
	 * The download, cancel and delete items are offered only for remote, uncached items. Download
	 * needs isDownloadable. Cancel needs DOWNLOADING, so a QUEUED item keeps cancel hidden here.
	 * For example, a remote item with status NONE shows download and hides the other two.
	 */
	final void updateDownloadMenu()
    {
		boolean invalidate = false;
		String currentTrackUri;
		if ((audioCacheService != null) && (playlist != null))
		{
			currentTrackUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Remote items the cache does not report as cached; the download and cancel items are
			// offered only for these.
			boolean streamable = ((item != null) && (item.isRemote() && !audioCacheService.isCached(currentTrackUri)));
			if (downloadItem != null)
			{
				boolean newVisible, presentVisible;
				presentVisible = downloadItem.isVisible();
				if (streamable && isDownloadable(currentTrackUri))
				{
					newVisible = true;
				} else {
					newVisible = false;
				}
				if (presentVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean newVisible, presentVisible;
				presentVisible = cancelDownloadItem.isVisible();
				if (streamable && isQueuedOrDownloading(currentTrackUri))
				{
					if (audioCacheService != null)
					{
						CacheStatus status = audioCacheService.getStatus(currentTrackUri);
						if (status == CacheStatus.DOWNLOADING)
						{
							newVisible = true;
						} else {
							newVisible = false;
						}
					} else {
						newVisible = false;
					}
				} else {
					newVisible = false;
				}
				if (presentVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean newVisible, presentVisible;
				presentVisible = deleteItem.isVisible();
				if (streamable && audioCacheService.isCached(getCurrentUri()))
				{
					newVisible = true;
				} else {
					newVisible = false;
				}
				
				if (presentVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three items are forced hidden. Each one
			// counts as a change only if it was visible.
			if ((downloadItem != null) && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		// The three changes are collected so the menu is invalidated at most once per call.
		if (invalidate)
		{
			invalidateOptionsMenu();
		}
    }

	final void setTimeCurrent(String time)
    {
		if (timeCurrent == null)
		{
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
		{
			timeCurrent.setText(time);
		}
    }

	/**
	 * Looks the bar up itself if needed, and resets the time text even when the layout has no seek
	 * bar.
	 */
	final void resetProgress()
    {
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
    }

	/**
	 * The bar is looked up again on every call, which refreshes the field after onStop cleared it.
	 * Service figures are used only when the service is prepared and on this episode. For example,
	 * position 65000 of 180000 sets the maximum to 180000 and the progress to 65000, and shows
	 * both times formatted from milliseconds. Otherwise the cached position is shown, or 0 when
	 * there is no cache service or no item. Nothing happens at all while the audio service is
	 * unbound.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			boolean currentTrackPlaying = false;
			if ((playlist != null) && (playlist.matches(audioService.getPlaylist())))
			{
				if (audioService.getTrackIndex() == trackIndex)
				{
					currentTrackPlaying = true;
				}
			}
			if (audioService.isPrepared() && currentTrackPlaying)
			{
				seekBar.setMax(audioService.getDuration());

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setTimeCurrent(TimeFormat.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTimeTotal(TimeFormat.formatMillis(duration));
				} else {
					setTimeTotal("0:00");
				}

				// The one-second progress update is scheduled only while audio is actually
				// playing. A paused or stopped player leaves the bar where it is.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}
				if ((audioCacheService == null) || (item == null))
				{
					seekBar.setProgress(0);
				} else {
					int seekPos = audioCacheService.getPosition(item.getUri());
					if (seekPos > 0)
					{
						seekBar.setProgress(seekPos);
						setTimeCurrent(TimeFormat.formatMillis(seekPos));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
			}
			// Installs a new listener on every call, replacing the one before.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));

			if (audioService.isPlaying() && currentTrackPlaying)
				setPlayPauseVisible(true);
			else
				setPlayPauseVisible(false);
		}
	}

	/**
	 * The running flag stops a second post while one is already pending or repeating. Without it,
	 * two callbacks would be queued for each delay.
	 */
	final void startProgressTimer()
    {
    	if (progressTimer != null)
    	{
    		if (!progressTimer.running)
    		{
    			progressTimer.handler.postDelayed(progressTimer.repeater, progressTimer.delayMillis);
    			progressTimer.running = true;
    		}
    	}
    }
    
    /**
     * Does nothing while timeCurrent is still null: no callbacks are removed and running keeps its
     * value.
     */
    final void stopProgressTimer()
    {
    	if (progressTimer != null && timeCurrent != null)
    	{
    		progressTimer.handler.removeCallbacks(progressTimer.repeater);
    		progressTimer.running = false;
    		timeCurrent.setVisibility(View.VISIBLE); // Make sure it shows
    	}
    }
    
    /**
     * The ad manager is notified before the activity finishes.
     */
    @Override
    public void onBackPressed()
    {
    	AdManager.onBackPressed(this);
        finish();
    }

    /**
     * When the cache service is unbound, download and delete fall back to service intents carrying
     * FROM_URI, and AUTOPLAY for downloads. Cancel has no such fallback and does nothing then.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch (item.getItemId())
        {
            case MENU_DOWNLOAD_AND_PLAY:
            if (audioCacheService != null)
            {
                audioCacheService.download(getCurrentUri(), false, true);
            } else {
                Intent intent = new Intent("com.mivorio.dev86290.app235905.AudioCache.action.DOWNLOAD");
                intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", true);
                startService(intent.setPackage(getPackageName()));
            }
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast3564");
            return true;
            
            case MENU_DOWNLOAD:
            if (audioCacheService != null)
            {
                audioCacheService.download(getCurrentUri(), false, false);
            } else {
                Intent intent = new Intent("com.mivorio.dev86290.app235905.AudioCache.action.DOWNLOAD");
                intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", false);
                startService(intent.setPackage(getPackageName()));
            }
            return true;
            
            case MENU_CANCEL_DOWNLOAD:
            if (audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;
            
            case MENU_PLAY_STREAM:
            playTrack(PlaybackSource.STREAM);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast3564");
            return true;
            
            case MENU_PLAY_DOWNLOAD:
            playTrack(playerType);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast3564");
            return true;
            
            case MENU_PAUSE:
            if (isCurrentTrackPlaying())
            {
                pausePlayback();
            }
            return true;
            
            case MENU_STOP:
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent("com.mivorio.dev86290.app235905.audio.action.STOP");
                startService(intent.setPackage(getPackageName()));
            }
            return true;
            
            // Rewinds the service to 0 and clears the saved position of the playlist's current
            // item. The seek bar is reset only when the shown episode is the one playing, so
            // viewing another track leaves its bar unchanged.
            case MENU_REWIND:
            if (isPlaylistPlaying())
            {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem curItem = playlist.getCurrentItem();
                    if (curItem != null)
                    {
                        audioCacheService.setPosition(curItem.getUri(), 0);
                    }
                }
                if (getSeekBar() != null)
                {
                    if (isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
            }
            return true;
            
            case MENU_DELETE:
            if (audioCacheService != null)
            {
                audioCacheService.delete(getCurrentUri());
            } else {
                Intent intent = new Intent("com.mivorio.dev86290.app235905.AudioCache.action.DELETE");
                intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", getCurrentUri());
                startService(intent.setPackage(getPackageName()));
            }
            return true;
        }
    	return super.onContextItemSelected(item);
    }

    /**
     * Sets up the layout, the button listeners and context menus, the activity index and the
     * action bar title. It restores the saved track index. Service binding and receiver
     * registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast3564);

        Analytics.init(this);
	    
		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Joins the package name and each array entry, then compares the result with the
		// Podcast3564 class name. With this package, an entry "Podcast3564" matches and its index
		// is kept.
		if (activityIndex == -1)
		{
			String[] values = getResources().getStringArray(R.array.activity_classes);
			String packageName = getPackageName();
			String className = packageName + ".";
			int index = -1;
			for (int i = 0, count = values.length; i < count; ++i)
			{
				if ("com.mivorio.dev86290.app235905.Podcast3564".equals(className + values[i]))
				{
					index = i;
					break;
				}
			}
			
			activityIndex = index;
		}
	    
	    final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActivityNavigationHelper.configureActionBar(actionBar, true);
			if (activityIndex >= 0)
			{
				ActivityNavigationHelper.setActionBarTitle(actionBar,
						ActivityNavigationHelper.getActivityTitle(this, activityIndex));
			} else {
				ActivityNavigationHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}
	    
	    View frostingView = findViewById(R.id.background_frosting);
	    if (frostingView != null)
	    {
	    	// ARGB colour with alpha 0x7f, about half opaque, over dark grey 0x333333.
	    	frostingView.setBackgroundColor(0x7f333333);
	    }
	    
	    // Reads the index saved under "Track" by onSaveInstanceState. onStart loads it once a
	    // playlist is known.
	    if (savedInstanceState != null)
	    {
	    	trackIndex = savedInstanceState.getInt("Track");
	    	if (playlist != null && trackIndex != -1)
	    	{
	    		loadTrack(trackIndex);
	    	}
	    }
	    
	    if (playlist != null && trackIndex == -1)
	    {
	    	Intent intent = getIntent();
	    	if (intent != null)
	    	{
	    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    	playlist = intent.getParcelableExtra("PLAYLIST");
		    	loadTrack(trackIndex);
	    	}
	    }

		AdManager.onCreate(this);
		
		// While this screen is in front, the hardware volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * A local file, asset or cached episode gets play, pause and stop. An uncached remote episode
     * gets download, cancel, stream, pause and stop. Rewind appears when the bar is past 0, and
     * delete when the episode is cached. Without the cache service or a playlist, only the header
     * title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
        	return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (audioCacheService == null || playlist == null)
        	return;
        
        AudioItem item = playlist.getItem(trackIndex); 
        boolean hasUri = (item != null && item.isRemote());
        // True when the cache reports the episode cached. Such an episode is then offered local
        // playback even if it is remote.
        boolean fileStale= audioCacheService.isCached(getCurrentUri());
        
        if (!hasUri || fileStale)
        {
        	if (audioService != null)
        	{
        		if (!isCurrentTrackPlaying() || !audioService.isPlaying())
        			addMenuItem(menu, MENU_PLAY_DOWNLOAD, R.string.podcast_context_menu_play);
        	
	        	if (isCurrentTrackPlaying() && audioService.isPlaying())
	        	{
	                addMenuItem(menu, MENU_PAUSE, R.string.podcast_context_menu_pause);
	            }
	        	
	        	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
	            {
	                addMenuItem(menu, MENU_STOP, R.string.podcast_context_menu_stop);
	            }
        	} else {
	        	// Reached only when audioService is null. isCurrentTrackPlaying is then false, so
	        	// the condition holds without dereferencing the service.
	        	if (!isCurrentTrackPlaying() || !audioService.isPlaying())
		        {
		            addMenuItem(menu, MENU_PLAY_DOWNLOAD, R.string.podcast_context_menu_play);
		        }
        	}
        } else {
        	if (isDownloadable(getCurrentUri()))
            {
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.podcast_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD, R.string.podcast_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri()))
            {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.podcast_context_menu_cancel_download);
            }
            
            boolean streamable = false;
            
            if (audioCacheService != null)
            {
            	CacheStatus status = audioCacheService.getStatus(getCurrentUri());
            	// Streaming is offered only when the cache status is none of STREAMING,
            	// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. A QUEUED episode, for example, can
            	// still be streamed.
            	streamable = (status != CacheStatus.STREAMING)
	            	&& (status != CacheStatus.DOWNLOADING)
	            	&& (status != CacheStatus.DOWNLOADED)
	            	&& (status != CacheStatus.PLAYING)
	            	&& (status != CacheStatus.PAUSED);
            }
            
            if (streamable)
	        {
                addMenuItem(menu, MENU_PLAY_STREAM, R.string.podcast_context_menu_stream);
	        }
        	
	        // audioService is not null-checked here, but isCurrentTrackPlaying returns false when
	        // it is null, and && stops before isPlaying is called.
	        if (isCurrentTrackPlaying() && audioService.isPlaying())
	        {
	            addMenuItem(menu, MENU_PAUSE, R.string.podcast_context_menu_pause);
	        }
	        
	        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
	        {
	            addMenuItem(menu, MENU_STOP, R.string.podcast_context_menu_stop);
	        }
        }
        
        // Uses the field directly, which is null after onStop until something looks the bar up
        // again.
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItem(menu, MENU_REWIND, R.string.podcast_context_menu_rewind);
        }

        if (audioCacheService.isCached(getCurrentUri()))
        {
    		addMenuItem(menu, MENU_DELETE, R.string.podcast_context_menu_delete);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog id 0 is the about dialog. onPrepareDialog refreshes its analytics notice each
            // time it is shown.
            case 0:
            return AboutDialogHelper.create(this);
        }
        return super.onCreateDialog(id);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
    	// Stores the download, cancel, delete and go-to-current items so the other methods can
    	// change their visibility later.
    	MenuInflater sherlockMenuInflater = getSupportMenuInflater();
	    sherlockMenuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
	    
	    // Share text is built as the listening_to string, the title, an optional parenthesised
	    // "artist, album, date" with missing parts dropped, and then the URI. For example, artist
	    // A and album B with no date give "… title (A, B) uri".
	    if (showShareAction)
	    {
		    MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareActionProvider =
						(ShareActionProvider) shareItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				AudioItem playItem = null;
				String itemString = "";
				String listening = getString(R.string.listening_to);
				String podcastTitle = getTitle().toString();
				if (playlist != null)
				{
					playItem = playlist.getItem(trackIndex);
					if (playItem != null)
					{
						itemString = listening + " " + playItem.getTitle();
						
						String artists = playItem.getArtist();
						String album = playItem.getAlbum();
						String date = playItem.getDate();
						boolean hasArtists, hasAlbum, hasDate;
						
						if (artists != null && artists.length() > 0)
							hasArtists = true;
						else
							hasArtists = false;
						
						if (album != null && album.length() > 0)
							hasAlbum = true;
						else
							hasAlbum = false;
						
						if (date != null && date.length() > 0)
							hasDate = true;
						else
							hasDate = false;
						
						if (hasArtists || hasAlbum || hasDate)
						{
							itemString += " (";
							if (hasArtists)
							{
								itemString += artists;
								if (hasAlbum)
									itemString += ", " + album;
								if (hasDate)
								{
									Date itemDate = DateParser.parse(date);
									if (itemDate != null)
									{
										itemString += ", "
												+ DateUtils.formatDateTime(this, itemDate.getTime(),
														DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								itemString += album;
								if (hasDate)
								{
									Date itemDate = DateParser.parse(date);
									if (itemDate != null)
									{
										itemString += ", "
												+ DateUtils.formatDateTime(this, itemDate.getTime(),
														DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate)
							{
								Date itemDate = DateParser.parse(date);
								if (itemDate != null)
								{
									itemString += DateUtils.formatDateTime(this, itemDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemString += ")";
						}
							
						// The URI is appended even when the item has no artist, album or date.
						itemString += " " + playItem.getUri();
					}
				} else {
					// Without a playlist, the activity title stands in for the episode.
					itemString = listening + " " + podcastTitle;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, itemString);
				shareActionProvider.setShareIntent(shareIntent);
			}
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    // Navigation menus are added after the episode items.
	    ActivityNavigationHelper.inflateMenus(sherlockMenuInflater, menu);
	    
	    return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pending blink callbacks are removed so they do not run against a destroyed activity.
        progressTimer.handler.removeCallbacks(progressTimer.repeater);
        if (coverImage != null)
		{
			coverImage.setImageDrawable(null);
			coverImage.setBackgroundDrawable(null);
			coverImage = null;
		}
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras. The playlist is replaced only when present, and a track is loaded only when
			// an index is given.
			setIntent(intent);
			Playlist newList = intent.getParcelableExtra("PLAYLIST");
			if (newList != null)
			{
				playlist = newList;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
			{
				loadTrack(track);
			}
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
        {	
            case R.id.stop:
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent("com.mivorio.dev86290.app235905.audio.action.STOP");
                startService(intent.setPackage(getPackageName()));
            }
            return true;
			
			case R.id.download:
			if (audioCacheService != null)
            {
                audioCacheService.download(getCurrentUri(), false, false);
            } else {
                Intent intent = new Intent("com.mivorio.dev86290.app235905.AudioCache.action.DOWNLOAD");
                intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", false);
                startService(intent.setPackage(getPackageName()));
            }
            return true;
            
            case R.id.cancel_download:
            if (audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;
            
            // Jumps to the playlist's current index. A toast is shown when there is no playlist or
            // when the index is -1.
            case R.id.goto_current_track:
            if (playlist != null)
            {
                int currentTrack = playlist.getCurrentIndex(); 
                if (currentTrack != -1)
                {
                    loadTrack(currentTrack);
                } else {
                    Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
            
            case R.id.rewind:
            if (isPlaylistPlaying())
            {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem curItem = playlist.getCurrentItem();
                    if (curItem != null)
                    {
                        audioCacheService.setPosition(curItem.getUri(), 0);
                    }
                }
                if (getSeekBar() != null)
                {
                    if (isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
            }
            return true;
            
            case R.id.delete:
            if (audioCacheService != null)
            {
                audioCacheService.delete(getCurrentUri());
            } else {
                Intent intent = new Intent("com.mivorio.dev86290.app235905.AudioCache.action.DELETE");
                intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", getCurrentUri());
                startService(intent.setPackage(getPackageName()));
            }
            return true;
			
            case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
			
            default:
            if (!ActivityNavigationHelper.handleOptionsItem(this, item))
            {
            	return super.onOptionsItemSelected(item);
            } else {
            	return true;
            }
    	}
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        AdManager.pauseAdView();

		AdManager.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case 0:
            AboutDialogHelper.updateAnalyticsNotice(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Visibility is recomputed each time the menu is prepared. Go-to-current needs a bound
        // service playing this playlist and a current index that is valid and not the one shown.
        if (gotoCurrentItem != null)
    	{
    		if (playlist != null && audioService != null)
    		{
    			boolean nowPlaying = playlist.matches(audioService.getPlaylist());
    			int currentTrack = playlist.getCurrentIndex();
    			if (nowPlaying && currentTrack != -1 && currentTrack != trackIndex)
    			{
    				gotoCurrentItem.setVisible(true);
    			} else {
    				gotoCurrentItem.setVisible(false);
    			}
    		} else {
				gotoCurrentItem.setVisible(false);
    		}
    	}
    	
    	boolean cacheMenuVisible = false;
    	String currentTrackUri = null;
		if (audioCacheService != null && playlist != null)
		{
			currentTrackUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Unlike updateDownloadMenu, cancel is shown here for QUEUED as well as DOWNLOADING.
			boolean streamable = ((item != null) && (item.isRemote() && !audioCacheService.isCached(currentTrackUri)));
			cacheMenuVisible = streamable;
		}
        
        if (downloadItem != null)
        {
        	if (cacheMenuVisible)
        	{
        		downloadItem.setVisible(isDownloadable(currentTrackUri));
        	} else {
    			downloadItem.setVisible(false);
        	}
        }

        if (cancelDownloadItem != null)
        {
        	if (cacheMenuVisible)
        	{
        		cancelDownloadItem.setVisible(isQueuedOrDownloading(currentTrackUri));
	        } else {
	        	cancelDownloadItem.setVisible(false);
			}
        }
        
        if (deleteItem != null)
        {
        	if (cacheMenuVisible)
        	{
        		deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
        	} else {
        		deleteItem.setVisible(false);
        	}
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

		AdManager.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the track first, while the services are usually still unbound, so the
     * service-dependent parts of loadTrack are skipped. It then reads the playback-source
     * preference, binds both services, registers the three receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        AdManager.onStart();
        if (playlist == null)
        {
            playlist = getIntent().getParcelableExtra("PLAYLIST");
        }
        if (playlist != null)
        {
	        if (trackIndex != -1)
	        {
	            loadTrack(trackIndex);
	        } else {
	        	Intent intent = getIntent();
	        	if (intent != null)
	        	{
            		// This local variable shadows the field. loadTrack sets the field only when
            		// the playlist has an item at that index.
            		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            		if (trackIndex != -1)
            		{
            			loadTrack(trackIndex);
            		}
            	}
	        }
        }
        
        playerType = PodcastPreferences.getPlaybackSource(this);

        if (!audioServiceBound && !audioServiceBinding)
        {
        	audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev86290.app235905.audio.action.START");
            // Carries the same player type as the PLAY intents built in playTrack.
            intent.putExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", 2);
            bindService(intent.setPackage(getPackageName()), this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        
        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
        	Intent intent = new Intent("com.mivorio.dev86290.app235905.AudioCache.action.START");
        	bindService(intent.setPackage(getPackageName()), this.audioCacheConnection, BIND_AUTO_CREATE);
        }

        // onStop sets each receiver back to null, so they are registered again on every start.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev86290.app235905.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev86290.app235905.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev86290.app235905.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev86290.app235905.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev86290.app235905.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new EpisodeAudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        
        if (fileDownloaderReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev86290.app235905.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev86290.app235905.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev86290.app235905.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev86290.app235905.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new EpisodeFileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null)
            {
                registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }
        
        if (audioCacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev86290.app235905.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new EpisodeAudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null)
            {
                registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }
        
        // Does nothing until the audio service is bound.
        updateSeekBar();

        Analytics.activityStart(this, "Podcast Episode");
    }

    @Override
    protected void onStop()
    {
        super.onStop();        
        
        // The cache is asked to save before the unbind below clears the service reference. When
        // the service is unbound, a SAVE_CACHE intent with the same filename is sent instead.
        if (audioCacheService != null)
        {
            audioCacheService.startSaving(AUDIO_CACHE_FILENAME);
        } else {
            Intent intent = new Intent("com.mivorio.dev86290.app235905.AudioCache.action.SAVE_CACHE");
            intent.putExtra("com.mivorio.dev86290.app235905.extra.FILENAME", AUDIO_CACHE_FILENAME);
            startService(intent.setPackage(getPackageName()));
        }
        
        // Unbinding does not stop a service that was started through bindAudioService's
        // startService. The reference is dropped so no method uses it after the activity stops.
        if (audioServiceBound)
        {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }
        
        if (audioCacheBound)
        {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (fileDownloaderReceiver != null)
        {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        
        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clearing these forces fresh lookups after a restart, in updateStatus, getSeekBar and
        // updateSeekBar.
        statusText = null;
        seekBar = null;

		AdManager.onStop();

		Analytics.activityStop(this);
    }
}
