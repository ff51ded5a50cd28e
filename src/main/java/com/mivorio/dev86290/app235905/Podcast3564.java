/*
 * Drives a podcast episode list screen. It loads or builds a Playlist, shows it through a
 * PlaylistAdapter, and turns taps and menu picks into intents for the audio, cache, ringtone and
 * playlist-manager services. onStart binds AudioService and AudioCacheService and registers four
 * broadcast receivers, and onStop undoes each of these, so connections and receivers exist only
 * between those two calls. Context menu rows are chosen per item from its cache status and the
 * player state, and their group id selects the action in onContextItemSelected. The playlist,
 * audioService and audioCacheService fields are shared with helper callback objects and may each
 * be null at any moment, so nearly every path checks them first.
 */
package com.mivorio.dev86290.app235905;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast3564
extends SherlockListActivity implements View.OnClickListener {

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds the dialog for each id and
     * onPrepareDialog fills it before every showing; preparing GETTING_TRACK_INFO_DIALOG also
     * starts the metadata lookup.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;
    private static final int ABOUT_DIALOG = 0;

    // context menu group ids
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int PODCAST_INFO = 6;
    /**
     * Only distinctness matters for these values. They are passed as the group id to menu.add, and
     * onContextItemSelected switches on them, so a group it does not list falls through to the
     * superclass.
     */
    private static final int DOWNLOAD_AND_STREAM = 11;
    private static final int DOWNLOAD_PODCAST = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int NETWORK_STREAM = 14;
    private static final int LOCAL_STREAM = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE_DOWNLOAD = 19;
    
    /**
     * Filename given to the playlist manager service for LOAD, SAVE and EXPAND requests, so all
     * three requests refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast3564_playlist.json";
    /**
     * Key given to every PlaylistBuilder in this class, both in onCreate and in expandPlaylist, so
     * both builds name the same playlist.
     */
    private static final String PLAYLIST_KEY = "Podcast3564/podcast_playlist_235905_86290_3564";
    /**
     * Passed as the activity class name of each built playlist; it equals the package-qualified
     * name of Podcast3564_Episode, the activity that list taps open.
     */
    private static final String PLAYLIST_CLASS_TAG = "com.mivorio.dev86290.app235905.Podcast3564_Episode";
    /**
     * Array resource ids forwarded to the playlist manager by expandPlaylist, for the track files,
     * titles, descriptions and types.
     */
    private static final int FILES_RES_ID = R.array.Podcast3564_track_files;
    private static final int TITLES_RES_ID = R.array.Podcast3564_track_titles;
    private static final int DESCRIPTIONS_RES_ID = R.array.Podcast3564_track_descriptions;
    private static final int TYPES_RES_ID = R.array.Podcast3564_track_types;

   	/**
   	 * Stays -1 until onCreate resolves it through ActivityNavigationHelper. The resolved value
   	 * then selects the action bar tab and spinner entry, and it supplies the activity title used
   	 * as the fallback share text.
   	 */
   	int themeIndex = -1;

    /**
     * Cancelled with interruption and set to null in onStop.
     */
    CacheRefreshTask cacheTask;

    /**
     * Re-read from PodcastPreferences on every onStart; STREAM holds only until the first onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Created once by setRepeatMode and reused afterwards, so quick repeat-mode changes replace
     * the text of one toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Together with serviceBinding this prevents a second bindService call. bindPlayerService and
     * playTrack bind only while both flags allow it, and onStop clears both after unbinding so the
     * next onStart binds again.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate the RINGTONE, NOTIFICATION and ALARM actions in onContextItemSelected. While a flag is
     * false, that selection is still reported as handled but setAsSound is not called.
     */
    private boolean ringtoneAllowed = false;    
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls both adding the SHARE row in onCreateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring up a
     * ShareActionProvider.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Last text given to setTrackTitle. It is saved as StatusText, so onCreate can put the title
     * back after recreation.
     */
    private String statusText;
    /**
     * Added to a list position to get the playlist index, both in the context-menu handlers and in
     * onListItemClick.
     */
    private int itemOffset;
    /**
     * Set true in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * ListView state taken in onRestoreInstanceState and applied once in onResume. It is then
     * cleared, so a later resume does not jump the list back.
     */
    private Parcelable listState;

    /**
     * Its drawables are released in onDestroy along with the reference itself.
     */
    private ImageView backgroundView = null;
    
    /**
     * Cached lookup of R.id.track_title. playTrack and onStop set it to null, so the next
     * setTrackTitle looks the view up again.
     */
    private TextView trackTitleView = null;
    
    /**
     * Options-menu refresh item. It stays null until onCreateOptionsMenu runs with
     * needRefreshAction set, and showRefreshProgress depends on it being there.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before refreshMenuItem existed. onCreateOptionsMenu acts on
     * it, and it survives recreation through the StartProgressWhenActionReady key.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Cached result of Playlist.isExpandable. onStop saves the playlist only while this is true.
     */
    private boolean playlistExpandable;

    /**
     * Playlist shown in the list. It may be null until built, so every handler checks it before
     * use.
     */
    Playlist playlist;
    /**
     * Bound player service. onDestroy clears it, and handlers running before binding completes see
     * null.
     */
    AudioService audioService;
    /**
     * The same bound/binding flag pair as for the player, guarding the cache-service bindService
     * call in onStart.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only when null, then unregistered and
     * nulled in onStop, so no start/stop cycle registers one twice.
     */
    private PodcastAudioServiceReceiver audioStateReceiver;
    private PodcastAudioCacheServiceReceiver audioCacheReceiver;
    private PodcastSetRingtoneReceiver ringtoneReceiver;
    private PodcastPlaylistManagerReceiver playlistReceiver;

    /**
     * Both may be null. updateProgressTimers does nothing without progressBar, and onStop sets
     * progressBar to null.
     */
    SeekBar progressBar;
    TextView currentTimeView;

    /**
     * Main-thread handler created with the activity. onPrepareDialog posts its error runnables
     * here, so they run after dialog preparation has returned rather than inside it.
     */
    private final Handler handler = new Handler();
    /**
     * One connection object per service for the life of the activity, because unbindService must
     * receive the same object that bindService was given.
     */
    private ServiceConnection audioServiceConnection = new PodcastAudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new CacheServiceConnection(this);

    /**
     * Drives the repeated blink while playback is paused. updateProgressTimers and
     * stopProgressTimers use its handler, repeater, delayMillis and running fields directly.
     */
    private DelayedRepeater progressTracker = new DelayedRepeater(new BlinkRunnable(this));

    /**
     * Posted to progressBar while playing. stopProgressTimers removes it by this same reference,
     * so it must not be replaced while posted.
     */
    Runnable positionRunnable = new ProgressUpdater(this);

	/**
	 * Item whose info was requested from the context menu. onPrepareDialog reads it to start the
	 * lookup, and it is saved as GettingTrackInfo so a recreated activity knows a lookup was under
	 * way.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Lookup results shown by onPrepareDialog. A null or empty value hides that row's heading,
	 * divider line and text together.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Saved and restored with the instance state; onPrepareDialog fills TRACK_INFO_DIALOG only
	 * while it is true.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog and onSaveInstanceState
	 * find every track-info widget inside it.
	 */
	private View trackInfoView;
	
	/**
	 * Scroll offset of the description ScrollView. onSaveInstanceState captures it from the dialog
	 * and onCreate restores it, defaulting to 0.
	 */
	int trackInfoScrollY;

	/**
	 * The running lookup task. onDestroy cancels it, and a failed asset open clears it.
	 */
	Cancelable trackInfoTask;

	boolean showTimeOnBlink = false;

	/**
	 * Hands p to the bound service. If the service already holds a different playlist object, it
	 * continues only when that playlist matches p; it then carries the service's current track and
	 * player state over to p so the hand-over keeps the playing track. Example: the service
	 * playlist is at index 3, but the service is playing an item that p holds at 5. The index is
	 * then recomputed to 5, through indexOf or, failing that, through the item's URI.
	 */
	static void syncPlaylistToService(Podcast3564 activity, Playlist p) {
    	if (activity.audioService != null && p != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When it is the identical object there is nothing to copy; only the player state
                // and the refresh below apply.
                if (servicePlaylist != p) {
                    // the service holds another playlist: leave it untouched
                    if (!servicePlaylist.matches(p)) {
                        return;
                    }
                	int index = servicePlaylist.getCurrentIndex();
                	// The service playlist's index is trusted only if that slot holds the item the
                	// service is actually playing. Otherwise that item is searched for in p, first
                	// with indexOf and then by URI. With nothing playing, the index becomes -1.
                	if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) { 
                		AudioItem audioItem = activity.audioService.getCurrentItem();
                		if (audioItem != null) {
                    		index = p.indexOf(audioItem);
                    		if (index == -1) {
	                    		index = p.indexOfUri(audioItem.getUri());
                    		}
                		}
                		else {
                			index = -1;
                		}
                	}

                	// An index of -1 or one out of range leaves p's own current index unchanged.
                	if (p.isValidIndex(index)) {
	                	p.setCurrentIndex(index);
                	}
                }
                // Runs both for a matching copy and for the identical object, so p always reflects
                // the service's player state here.
                p.setPlayerState(activity.audioService.getPlayerState());
            }
            // When the service had no playlist, p is installed without copying any index or state.
            activity.audioService.setPlaylist(p);
            activity.audioService.refresh();
    	}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * cache path for that URI. An unbound cache therefore reads as not downloaded.
	 */
	boolean isDownloaded(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	final PlaybackSource getPlaybackSource() {
		return playbackSource;
	}

	/**
	 * Maps a RingtoneManager type to its localised label for the toasts in setAsSound. Any other
	 * value throws IllegalArgumentException, so callers pass only the three RingtoneManager
	 * constants.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String typeName = "";

		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
		        typeName = getString(R.string.ringtone);
		        break;
			case RingtoneManager.TYPE_NOTIFICATION:
		        typeName = getString(R.string.notification_sound);
		        break;
			case RingtoneManager.TYPE_ALARM:
		        typeName = getString(R.string.alarm_sound);
		        break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeName;
	}

	/**
	 * Builds share text for an item. With a title it reads "listening_to title (artist, album,
	 * date) uri", where the parentheses list only the parts present and disappear when none is.
	 * For example, title T with album A and no artist or date gives "listening_to T (A) uri".
	 * Without a title the result is "listening_to uri". With neither title nor URI it is empty,
	 * and callers replace that with the activity title.
	 */
	private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                desc = listeningTo + " " + title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = date != null && date.length() > 0;
                
                if (hasArtist || hasAlbum || hasYear) {
                	desc += " (";
                	if (hasArtist) {
                    	desc += artist;
                    	if (hasAlbum) {
	                    	desc += ", " + album;
	                    }
	                    if (hasYear) {
	                    	// The stored date string is parsed by DateParser and shown as an
	                    	// abbreviated date without a time, in the device's locale.
	                    	desc += ", " + DateUtils.formatDateTime(this, (DateParser.parse(date)).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                    }
                	}
                	else if (hasAlbum) {
                    	desc += album;
	                    if (hasYear) {
	                    	desc += ", " + DateUtils.formatDateTime(this, (DateParser.parse(date)).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                    }
                	}
                	else if (hasYear) {
                    	desc += DateUtils.formatDateTime(this, (DateParser.parse(date)).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                	}
                	desc += ")";
                }

                // desc already holds at least the listening text and title here, so a space always
                // separates it from the URI.
                if (desc.length() > 0) {
                	desc += " ";
                }
                desc += item.getUri();
            }
            else {
            	String uri = item.getUri();
            	if (uri != null && uri.length() > 0) {
            		desc = listeningTo + " " + item.getUri();
            	}
            }
        }
        
        return desc;
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist is attached, that
	 * the index is valid and that the item is not a live stream, showing a toast for the first
	 * check that fails. Only when all of them pass does it hand the item, the playlist's audio
	 * folder and the sound type to SetRingtoneService. That service's broadcasts are the actions
	 * ringtoneReceiver listens for.
	 */
	private void setAsSound(
			int playlistIndex, 
			int ringtoneType
	) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(playlistIndex)) {
			    	audioItem = playlist.getItem(playlistIndex);
				}
				if (audioItem != null) {
					// Live streams are refused with a toast naming the requested sound type, and
					// no service is started.
					if (audioItem.getType().isLiveStream()) {
				    	Toast.makeText(
				    			this, 
				    			getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), 
				    			Toast.LENGTH_LONG
				    		).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.mivorio.dev86290.app235905.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev86290.app235905.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
				        intent.putExtra("com.mivorio.dev86290.app235905.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
				    }
				}
				else {
			    	Toast.makeText(
			    			this, 
			    			R.string.error_could_not_get_selected_item, 
			    			Toast.LENGTH_LONG
			    		).show();
				}
			}
			else {
		    	Toast.makeText(
		    			this, 
		    			R.string.error_no_attached_playlist, 
		    			Toast.LENGTH_LONG
		    		).show();
			}
		}
		else {
	    	Toast.makeText(
	    			this, 
	    			getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), 
	    			Toast.LENGTH_LONG
	    		).show();
		}
	}

	/**
	 * Creates the PlaylistAdapter on the first call. Later calls swap in the current playlist and,
	 * when the cache is bound, the cache store; a null cache service leaves the adapter's previous
	 * store in place. It then restores the scroll position written by saveListPosition, which
	 * defaults to row 0 at offset 0.
	 */
	void updateListAdapter(ListView listView) {

		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, this.audioCacheService));
			}
			else {
		        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (this.audioCacheService != null) {
						adapter.setCacheStore(this.audioCacheService);
					}
				}
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
	        if (pref != null) {
	            int listIndex = pref.getInt("listIndex", 0);
	            int listTop = pref.getInt("listTop", 0);
	            getListView().setSelectionFromTop(listIndex, listTop);
	        }
		}
	}

    /**
     * Applies the mode to both the service and the local playlist so they agree. It stores the
     * enum name under REPEAT_MODE in a preferences file named after the SoundBoardActivity class,
     * then shows the message if one is given. The options-menu callers pass null and so show no
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
        	this.audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
        	playlist.setRepeatMode(repeatMode);
        }

		final String podcastKey = "com.mivorio.dev86290.app235905.SoundBoardActivity";
		SharedPreferences preferences = getSharedPreferences(podcastKey, MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
			    editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the chosen mode is on disk before the toast
				// appears.
				editor.commit();
            }
        }

        // if a message to be displayed has been specified, display it
        if (message != null && message.length() > 0) {
    		if (this.toast == null) {
    			this.toast = Toast.makeText(
                    	this, 
                        "", 
                        Toast.LENGTH_SHORT
                    );
    		}
    		if (this.toast != null) {
    			this.toast.setText(message);
    			this.toast.show();
    		}
        }

    }

    /**
     * The text is stored before the view lookup, so it survives recreation even when the title
     * view is not found.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
    		trackTitleView.setText(text);
        }
    }

    final void setTimeCurrent(String time) {
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays one track. It sets the local current index, pushes the playlist to the service, then
     * sends the play action with the track index. When the cache holds a position of 0 or more for
     * the item, it also sends SEEK_TO in milliseconds. It binds the service if not already bound.
     * The item is fetched through the list adapter, so trackIndex must also be a valid adapter
     * position.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            // before starting service (which could kick off playback) configure service
        	audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setUserInitiated(true);
            Intent playIntent = new Intent(audioService.getPlayAction()).setPackage(getPackageName());
            playIntent.putExtra("com.mivorio.dev86290.app235905.extra.TRACK_INDEX", trackIndex);
        	if (audioCacheService != null) {
        		// Only non-negative positions are forwarded; a negative one sends no SEEK_TO at
        		// all.
        		int positionInMillisecs = audioCacheService.getPosition(audioItem.getUri());
	        	if (positionInMillisecs >= 0) {
	        		playIntent.putExtra("com.mivorio.dev86290.app235905.extra.SEEK_TO", positionInMillisecs);
	        	}
        	}
        	startService(playIntent);
            
            trackTitleView = null;
            // The bind uses the play intent itself. Setting serviceBinding first stops
            // bindPlayerService from issuing another bind before the connection reports back.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }        	
        }        
    }

	/**
	 * Asks the playlist manager to expand a newly built playlist from the resource arrays and save
	 * it under PLAYLIST_FILENAME, then shows refresh progress. The progress stays until
	 * hideRefreshProgress runs, which onStop always does. If the builder returns null, it shows a
	 * toast and rebinds the list to the current playlist instead.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.action.EXPAND", null, this, Podcast3564_PlaylistManager.class);

		// The built playlist takes its shuffle mode from getShuffleMode, but its repeat mode is
		// always OFF, whatever repeat mode is currently in effect.
		Playlist playlist = new PlaylistBuilder(this)
				.setKey(PLAYLIST_KEY)
				.setExpandMode(ExpandMode.MANUAL)
				.setShuffleMode(this.getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName(PLAYLIST_CLASS_TAG)
				.build();

		if (playlist != null) {
			expandIntent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.PLAYLIST", playlist);
			expandIntent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
			expandIntent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
			expandIntent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
			expandIntent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_RES_ID);
            expandIntent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            expandIntent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent );

            showRefreshProgress();
		}
		else {
            Toast.makeText(
                    this, 
                    "Unable to expand playlist.", 
                    Toast.LENGTH_LONG
                ).show();
            
            updateListAdapter(getListView());
		}
	}

	/**
	 * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
	        if (playlist != null) {
	        	shuffleMode = playlist.getShuffleMode();
	        }
	        else if (audioService != null) {
	        	shuffleMode = audioService.getShuffleMode();
	        }
	        else {
	        	shuffleMode = ShuffleMode.SEQUENTIAL;
	        }
		}
		return shuffleMode;
	}
	
    /**
     * Records the first visible row and its pixel offset from the list top, so that
     * updateListAdapter can restore the exact scroll with setSelectionFromTop. For example, row 4
     * scrolled 30 px out of view stores listIndex 4 and listTop -30. When a playlist exists, it
     * also stores the player state name and the current track index.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();

        View view = getListView().getChildAt(0);
        // An empty list has no child view, so the offset defaults to 0.
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                        editor.putInt("listIndex", index);
                        editor.putInt("listTop", top);
                        if (playlist != null) {
		    				editor.putString("playerState", playlist.getPlayerState().name());
	    	            	editor.putInt("currentTrack", playlist.getCurrentIndex());
	                    }
	                    editor.commit();
                }
        }
    }

	/**
	 * matches, not object identity, decides this, so a separate but matching playlist instance
	 * still counts. The result is false whenever the service or the playlist is missing.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    	AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play, pause and stop go to the service whenever it is bound.
     * Previous and next go to the service only while it is playing this playlist; otherwise they
     * move the local playlist cursor and redraw the list, and without a playlist they show an
     * error toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                	// The service gets this playlist and refreshes before the play intent, so the
                	// TRACK_INDEX sent below refers to it. A null playlist sends index 0.
                	audioService.setPlaylist(playlist);

                	audioService.refresh();
                    
                    Intent playIntent = new Intent(audioService.getPlayAction()).setPackage(getPackageName());
                    playIntent.putExtra("com.mivorio.dev86290.app235905.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            		playIntent.putExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    Analytics.trackEvent("Podcast", "Play", "Podcast3564");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(
                    		new Intent(
                   				audioService.getPauseAction()
                    		).setPackage(getPackageName())
                    	);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(
                    		new Intent(
                   				audioService.getStopAction()
                    		).setPackage(getPackageName())
                    	);
                }
            }
            else if (viewId == R.id.prev) {
            	if (isPlayingThisPlaylist()) {
        			startService(
        					new Intent(
               				audioService.getPreviousAction()
        					).setPackage(getPackageName())
                    	);
            	}
            	else {
            		if (playlist != null) {
            			playlist.moveToPrevious();
            			
	                	BaseAdapter adapter = (BaseAdapter)getListAdapter();
	                    if (adapter != null) {
	                    	adapter.notifyDataSetChanged();
	                    }
            		}
            		else {
        		    	Toast.makeText(
        		    			this, 
        		    			R.string.error_no_playlist, 
        		    			Toast.LENGTH_LONG
        		    		).show();
            		}
            	}
            }
            else if (viewId == R.id.next) {
            	if (isPlayingThisPlaylist()) {
        			startService(
        					new Intent(
               				audioService.getNextAction()
        					).setPackage(getPackageName())
                    	);
            	}
            	else {
            		if (playlist != null) {
            			playlist.moveToNext(AdvanceReason.MANUAL);
	                	BaseAdapter adapter = (BaseAdapter)getListAdapter();
	                    if (adapter != null) {
	                    	adapter.notifyDataSetChanged();
	                    }
            		}
            		else {
        		    	Toast.makeText(
        		    			this, 
        		    			R.string.error_no_playlist, 
        		    			Toast.LENGTH_LONG
        		    		).show();
            		}
            	}
            }
            else if (viewId == R.id.indicator_shuffle_box) {
        		ShuffleMode shuffleMode;
        		if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        			shuffleMode = ShuffleMode.SHUFFLE;
        		}
        		else {
        			shuffleMode = ShuffleMode.SEQUENTIAL;
        		}
            }
            else if (viewId == R.id.indicator_repeat_box) {
            	// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
            	// current mode counts as OFF, so the first tap selects ONE_TRACK.
            	RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
            	switch(repeatMode) {
	              case OFF:
	                  this.setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
	                  break;
	              case ONE_TRACK:
	                  this.setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
	                  break;
	              case ALL_TRACKS:
	                  this.setRepeatMode(RepeatMode.OFF, "Repeat is off.");
	                  break;
	              default:
	                  break;
            	}
            }
        }
    }

    /**
     * The item id is the list position that onCreateContextMenu stored, so adding itemOffset
     * recovers the playlist index. An id of -1 and unknown groups go to the superclass. Every
     * known group reports the selection as handled, even when a guard such as a disabled flag or a
     * null playlist makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean isHandled = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
        	int playlistIndex = this.itemOffset + itemId;
        	switch (item.getGroupId()) {
        		case RINGTONE:
			        if (ringtoneAllowed) {
			        	setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
			        }
			        break;
        		case NOTIFICATION:
			        if (notificationAllowed) {
			        	setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
			        }
			        break;
        		case ALARM:
			        if (alarmAllowed) {
			        	setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
			        }
			        break;
        		case SHARE:
			        if (shareEnabled) {
			        	Intent shareIntent = null;
			        	if (playlist != null) {
            		    	AudioItem audioItem = playlist.getItem(playlistIndex);
            		    	if (audioItem != null) {
            		        	String msg = describeTrack(audioItem);
            		        	// An empty description falls back to listening_to plus the
            		        	// activity title, the same fallback that createShareIntent uses.
            		        	if (msg.length() == 0) {
            		        		String activityTitle = ActivityNavigationHelper.getActivityTitle(this, themeIndex); 
        		        		    msg = getString(R.string.listening_to) + " " + activityTitle;
            		         	}
            		    		shareIntent = new Intent(Intent.ACTION_SEND);
            		    		shareIntent.setType("text/plain");
            		    		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            		    	}
	            		    else {
	            		    	Toast.makeText(
	            		    			this, 
	            		    			R.string.error_could_not_get_selected_item, 
	            		    			Toast.LENGTH_LONG
	            		    		).show();
	            		    }
	            		}
	            		else {
	            	    	Toast.makeText(
	            	    			this, 
	            	    			R.string.error_no_attached_playlist, 
	            	    			Toast.LENGTH_LONG
	            	    		).show();
	            	    }
			        	if (shareIntent != null) {
			        		startActivity(shareIntent);
			        	}
			        }
            		break;
        		case PODCAST_INFO: 
        			if (playlist != null) {
        		    	AudioItem audioItem = playlist.getItem(playlistIndex);
        		    	if (audioItem != null) {
        		    	  	// The item is kept in a field because showDialog leads to
        		    	  	// onPrepareDialog, which reads the item from here to start the lookup.
        		    	  	pendingTrackInfoItem = audioItem;
        		        	showDialog(GETTING_TRACK_INFO_DIALOG);
        		    	}
        			}
            		break;
        		case DOWNLOAD_AND_STREAM:
               	    if (playlist != null) {
            		    AudioItem audioItem = playlist.getItem(playlistIndex);
            		    // Only remote items that are not live streams can be downloaded. The third
            		    // argument is true here and false for DOWNLOAD_PODCAST, which mirrors the
            		    // AUTOPLAY extra each branch sends when the cache is unbound.
            		    if (audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                	    	if (audioCacheService != null) {
	                	    	audioCacheService.download(audioItem.getUri(), false, true);
	                        }
	                	    else {
		                        Intent intent = new Intent("com.mivorio.dev86290.app235905.AudioCache.action.DOWNLOAD").setPackage(getPackageName());
		                        intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", audioItem.getUri());
		                        intent.putExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", true);
                	    		startService(intent);
	                	    }
                            Analytics.trackEvent("Podcast", "Play", "Podcast3564");
 	                    }
            		}
            		break;
        		case DOWNLOAD_PODCAST:
               	    if (playlist != null) {
            		    AudioItem audioItem = playlist.getItem(playlistIndex);
            		    if (audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                	    	if (audioCacheService != null) {
	                	    	audioCacheService.download(audioItem.getUri(), false, false);
	                        }
	                	    else {
		                        Intent intent = new Intent("com.mivorio.dev86290.app235905.AudioCache.action.DOWNLOAD").setPackage(getPackageName());
		                        intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", audioItem.getUri());
		                        intent.putExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", false);
                	    		startService(intent);
	                	    }
 	                    }
            		}
            		break;
        		case CANCEL_DOWNLOAD:
               	    if (playlist != null && audioCacheService != null) {
        		    	AudioItem audioItem = playlist.getItem(playlistIndex);
        		    	if (audioItem != null) {
                	    	audioCacheService.cancelDownload(audioItem.getUri());
        		    	}
                    }
            		break;
        		// NETWORK_STREAM and LOCAL_STREAM both call playTrack. They differ only in which
        		// menu rows offer them.
        		case NETWORK_STREAM:
                    playTrack(playlistIndex);
                    Analytics.trackEvent("Podcast", "Play", "Podcast3564");
            		break;
        		case LOCAL_STREAM:
                    playTrack(playlistIndex);
                    Analytics.trackEvent("Podcast", "Play", "Podcast3564");
            		break;
        		case PAUSE:
        			// Pause and stop act only on the row that is the current track of this
        			// playlist in the service; the same actions on any other row are ignored.
        			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
	                    audioService.refresh();
	                    audioService.setUserInitiated(true);
	                    startService(
	                    		new Intent(
	                   				audioService.getPauseAction()
	                    		).setPackage(getPackageName())
	                    	);
        			}
            		break;
        		case STOP:
        			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
	                    audioService.refresh();
	                    audioService.setUserInitiated(true);
	                    startService(
	                    		new Intent(
	                   				audioService.getStopAction()
	                    		).setPackage(getPackageName())
	                    	);
        			}
            		break;
        		// For the playing row, this seeks the player to 0 and also resets the saved cache
        		// position. For any other row, only the saved position is reset to 0, when the
        		// cache is bound. The list is redrawn only when one of these happened.
        		case REWIND:
            		boolean viewNeedsUpdating = false;
        			if (audioService != null && playlist != null) {
                		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
    	                    audioService.refresh();
    	                    audioService.setUserInitiated(true);
        					audioService.seekTo(0);
                	    	if (audioCacheService != null) {
                	    		audioCacheService.setPosition(playlist.getItemUri(playlistIndex), 0);
                	    	}
	        				viewNeedsUpdating = true;
                		}
                		else if (audioCacheService != null) {
                    		audioCacheService.setPosition(playlist.getItemUri(playlistIndex), 0);
            				viewNeedsUpdating = true;
	                    }

                		if (viewNeedsUpdating) {
        		        	BaseAdapter adapter = (BaseAdapter)getListAdapter();
        		        	if (adapter != null) {
        		        		adapter.notifyDataSetChanged();
        		        	}
                		}
        			}
        			break;
        		case DELETE_DOWNLOAD:
        			if (playlist != null) {
        		    	AudioItem audioItem = playlist.getItem(playlistIndex);
        		    	if (audioItem != null) {
	                	    if (audioCacheService != null) {
	                	    	// Deletion goes straight to the bound cache service, or is sent as
	                	    	// a DELETE intent when the cache is unbound.
	                	    	audioCacheService.delete(audioItem.getUri());
	                	    }
	                	    else {
		                        Intent intent = new Intent("com.mivorio.dev86290.app235905.AudioCache.action.DELETE").setPackage(getPackageName());
		                        intent.putExtra("com.mivorio.dev86290.app235905.extra.FROM_URI", audioItem.getUri());
                        		startService(intent);
	                	    }
        		    	}
        			}
            		break;
        		default:
        			isHandled = super.onContextItemSelected(item);
        	}
        }
        else {
        	isHandled = super.onContextItemSelected(item);
        }
        return isHandled;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        Analytics.init(this);

        // if theme wasn't passed by previous activity
        if (themeIndex == -1) {
    		this.themeIndex = ActivityNavigationHelper.getActivityIndex(this);
        }

        // set up action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
	        ActivityNavigationHelper.configureActionBar(actionBar, false);
	        ActivityNavigationHelper.setupNavigationSpinner(actionBar, this.themeIndex);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }
        
        boolean gettingTrackInfo;
        // Restores the track-info state. gettingTrackInfo is true when a lookup was pending or the
        // dialog was showing, and that forces a fresh load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
            	gettingTrackInfo = true;
            }
            else {
            	gettingTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {        
                setTrackTitle(statusText);
            }
            
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
        	gettingTrackInfo = false;
        }

        // When the manager is not already loading, an expandable playlist is loaded from
        // PLAYLIST_FILENAME by the manager service. A non-expandable one is built here and bound
        // to the list at once.
        if (!( Podcast3564_PlaylistManager.isLoading(this))) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

            	// A load accepts a stored playlist up to one day old. maxAge 0 is sent instead
            	// while track info is pending or shown.
            	long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                	maxAge = 0;
                }

            	Intent intent = new Intent("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.action.LOAD", null, this, Podcast3564_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
               	intent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
		        playlist = new PlaylistBuilder(this)
						.setKey(PLAYLIST_KEY)
						.setContext(this)
						.setExpandMode(ExpandMode.MANUAL)
						.setShuffleMode(this.getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setActivityClassName(PLAYLIST_CLASS_TAG)
						.build();
		        updateListAdapter(listView);
            }
        }
        else {
            // A load already in progress is left running. On a fresh start the expandable flags
            // are recomputed; after recreation, the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Shows progress now, or defers it through refreshProgressPending until the options
            // menu exists.
            if (Podcast3564_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }        

        // set volume rocker controls system volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	   	AdManager.attach(this, (LinearLayout)findViewById(R.id.contentLayout));

	   	AppSetup.setup(this);
    }

    /**
     * Builds a per-row menu whose item ids are the list position, read back in
     * onContextItemSelected. Items that are remote, not local files and not cached get download,
     * cancel and stream entries chosen by cache status; all other items get play and delete
     * entries. Both kinds get pause, stop and rewind depending on whether the row is the service's
     * current track. An unbound cache leaves only SHARE, and an invalid index adds nothing at all.
     */
    @Override
    public void onCreateContextMenu(
    		ContextMenu menu, 
    		View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);         

        // registerForContextMenu was called on the ListView, so menuInfo is an
        // AdapterContextMenuInfo carrying the pressed position.
        AdapterView.AdapterContextMenuInfo adapterContextmenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int clickPosition = adapterContextmenuInfo.position;
        int playlistIndex = this.itemOffset + clickPosition;

        AudioItem audioItem = null;
        if (this.playlist != null) {
        	if (this.playlist.isValidIndex(playlistIndex)) {
	        	audioItem = this.playlist.getItem(playlistIndex);
	        	if (audioItem != null) {
        	        menu.setHeaderTitle(audioItem.getTitle());
	        	}
	        	else {
        	        menu.setHeaderTitle(R.string.audio_context_menu_title);
	        	}
	        	
	            if (audioCacheService != null) {
	            	
		            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.getUri())) {
		                String uri = audioItem.getUri();

		                boolean canDownload = false;
		                CacheStatus cacheStatus = null;
	                	if (this.audioCacheService != null) {
	                		cacheStatus = audioCacheService.getStatus(uri);
	                		// Download is offered unless the item is queued, downloading,
	                		// downloaded or playing. A null status passes all four tests and so
	                		// allows it.
	                		canDownload = cacheStatus != CacheStatus.QUEUED
	                				&& cacheStatus != CacheStatus.DOWNLOADING
	                				&& cacheStatus != CacheStatus.DOWNLOADED
	                				&& cacheStatus != CacheStatus.PLAYING;
	                	}
		                if (canDownload) {
		                    // Download-and-play is withheld while the item is streaming, but plain
		                    // download is still offered.
		                    if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
		                        menu.add(
		                        		DOWNLOAD_AND_STREAM, 
		                        		adapterContextmenuInfo.position, 
		                        		0, 
		                        		R.string.podcast_context_menu_download_and_play
		                        	);
		                    }
		                    // podcast statuses allow downloading
		                    menu.add(
		                    		DOWNLOAD_PODCAST, 
		                    		adapterContextmenuInfo.position,
		                    		0, 
		                    		R.string.podcast_context_menu_download
		                    	);
		                }
		
		                boolean canCancel = false;
		                if (audioCacheService != null) {
		                	String url = audioItem.getUri();
	                		cacheStatus = audioCacheService.getStatus(url);
		                	// Cancel appears only for DOWNLOADING; a QUEUED item gets no cancel
		                	// entry.
		                	canCancel = (cacheStatus == CacheStatus.DOWNLOADING);
		                }
		
		                if (canCancel) {
		                    menu.add(
		                    		CANCEL_DOWNLOAD, 
		                    		adapterContextmenuInfo.position,
		                    		0, 
		                    		R.string.podcast_context_menu_cancel_download
		                    	);
		                }

	                    boolean canStream = false;
	                	if (this.audioCacheService != null) {
	                		cacheStatus = audioCacheService.getStatus(audioItem.getUri());
	                		// Streaming uses nearly the same test as download, except that QUEUED
	                		// permits streaming and STREAMING forbids it.
	                		canStream = cacheStatus != CacheStatus.STREAMING
	                				&& cacheStatus != CacheStatus.DOWNLOADING
	                				&& cacheStatus != CacheStatus.DOWNLOADED
	                				&& cacheStatus != CacheStatus.PLAYING;
	                	}
		                if (canStream) {
		                    menu.add(
		                            NETWORK_STREAM, 
		                            adapterContextmenuInfo.position, 
		                            0, 
		                            R.string.podcast_context_menu_stream
		                        );
		                }

		                boolean isFocused = false;
		                if (this.audioService != null) {
		                	// A row is focused when the service holds a matching playlist and this
		                	// row is that playlist's current index.
		                	isFocused = playlist.matches(this.audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
		                }
		
		                // if podcast is focused and playing audio
		                if (isFocused && this.audioService.isPlaying()) {
		                    menu.add(
		                    		PAUSE, 
		                    		adapterContextmenuInfo.position,
		                    		0, 
		                    		R.string.podcast_context_menu_pause
		                    	);
		                }
		                    
		                // if podcast is focused and playing or paused audio
		                if (isFocused && (this.audioService.isPlaying() || this.audioService.isPaused())) {
		                    menu.add(
		                    		STOP, 
		                    		adapterContextmenuInfo.position,
		                    		0, 
		                    		R.string.podcast_context_menu_stop
		                    	);
		                    // Rewind is offered once the player has moved past 0. For an unfocused
		                    // row, the saved cache position decides instead.
		                    if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
		                        menu.add(
		                        		REWIND, 
		                        		adapterContextmenuInfo.position,
		                        		0, 
		                        		R.string.podcast_context_menu_rewind
		                        	);
		                    }
		                }
		                else {
			                if (audioCacheService.getPosition(audioItem.getUri()) > 0) {
		                        menu.add(
		                        		REWIND, 
		                        		adapterContextmenuInfo.position,
		                        		0, 
		                        		R.string.podcast_context_menu_rewind
		                        	);
			                }
		                }
		            }
		            else {
		                boolean isFocused = false;
		                if (this.audioService != null) {
		                	isFocused = playlist.matches(this.audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
		                }
		                
		                PlayerState playState = playlist.getPlayerState();

		                // if tap would do something
		                if (!isFocused || playState != PlayerState.Playing) {

		                	menu.add(
					            LOCAL_STREAM, 
					            adapterContextmenuInfo.position,
					            0, 
					            R.string.podcast_context_menu_play
		                	);
		                }
		                
		                // if podcast is focused
		                if (isFocused) {
		                    // if playing or preparing audio
		                    if (playState == PlayerState.Playing || playState == PlayerState.Preparing) {
		                        menu.add(
		                        		PAUSE, 
		                        		adapterContextmenuInfo.position,
		                        		0, 
		                        		R.string.podcast_context_menu_pause
		                        	);
		                    }
		                    
		                    // if playing or paused audio
		                    if (playState != PlayerState.Stopped) {
		                        menu.add(
		                        		STOP, 
		                        		adapterContextmenuInfo.position,
		                        		0, 
		                        		R.string.podcast_context_menu_stop
		                        	);
		                    }
		                    
		                    if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
		                        menu.add(
		                        		REWIND, 
		                        		adapterContextmenuInfo.position,
		                        		0, 
		                        		R.string.podcast_context_menu_rewind
		                        	);
		                    }
		                }
		                else {
			                if (audioCacheService.getPosition(audioItem.getUri()) > 0) {
		                        menu.add(
		                        		REWIND, 
		                        		adapterContextmenuInfo.position,
		                        		0, 
		                        		R.string.podcast_context_menu_rewind
		                        	);
			                }
		                }

		                // Delete appears only for items the cache reports as cached.
		                if (audioItem != null && audioCacheService.isCached(audioItem.getUri())) {
		            	    menu.add(
		            	    		DELETE_DOWNLOAD, 
		            	    		adapterContextmenuInfo.position,
		            	    		0, 
		            	    		R.string.podcast_context_menu_delete
		            	    	);
		                }
		            }
	            }
	
		        // Share sits outside the cache checks, so it still appears when the cache service
		        // is unbound.
		        if (shareEnabled) {
			        menu.add(
			        		SHARE, 
			        		adapterContextmenuInfo.position,
			        		0, 
			        		R.string.audio_context_menu_share
			        	);
		        }
		        
        	}
        }
    }

    /**
     * Android keeps each dialog created here and calls onPrepareDialog before every showing, so
     * the per-showing content is filled in there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG:
	            LayoutInflater inflater = LayoutInflater.from(this);
	            // The inflated view is kept in trackInfoView so onPrepareDialog and
	            // onSaveInstanceState can reach its fields.
	            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	            dialog = new AlertDialog.Builder(this)
	                    .setTitle(R.string.track_info_dialog_title)
	                    .setView(trackInfoView)
	                    .setPositiveButton(R.string.ok, new DialogClickListener(this))
	                    .setOnCancelListener(new DialogCancelListener(this))
	                    .create();
	            
                break;
            case GETTING_TRACK_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new TaskCancelListener(this));
                        
                break;
            case ABOUT_DIALOG:
            	dialog = AboutDialogHelper.create(this);
            	break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Removes the share item unless shareMenuEnabled is set, adds the navigation menus, and keeps
     * the refresh item only when needRefreshAction is set. A progress request recorded while the
     * menu did not yet exist is applied now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (shareMenuEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
	            // The history file name gives the provider a record of previously chosen share
	            // targets.
	            provider.setShareHistoryFileName("share_history.xml");
	            
	            provider.setShareIntent(createShareIntent());
	        }
	    }
        else {
        	menu.removeItem(R.id.share);
        }        

        ActivityNavigationHelper.inflateMenus(menuInflater, menu);

	    // if refresh item requested
	    if (this.needRefreshAction) {
	    	this.refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (this.refreshProgressPending) {
	    		this.showRefreshProgress();
	    	}
	    }
	    else {
	    	this.refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
	    }

        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Prefers the service's now-playing text, ignored when it equals the no_track string, followed
	 * by the playing item's URI. Without an active service it describes the playlist's current
	 * item. With nothing at all it falls back to listening_to plus the activity title. Example: an
	 * active service with now-playing text X and URI u gives "listening_to X u".
	 */
	private Intent createShareIntent() {
        String msg = "";
        if (this.audioService != null && this.audioService.isActive()) {
        	String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) { 
            	msg = getString(R.string.listening_to) + " " + nowPlaying;
            }
            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null) {
                if (msg.length() > 0) {
                	msg += " ";
                }
                msg += audioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
        	// describeTrack may return an empty string here, and the fallback below then replaces
        	// it.
        	msg = describeTrack(playlist.getCurrentItem());
        }

        if (msg.length() == 0) {
        	String activityTitle = ActivityNavigationHelper.getActivityTitle(this, themeIndex);
        	msg = getString(R.string.listening_to) + " " + activityTitle;
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        return intent;
	}

    /**
     * Cancels any running track-info lookup, forgets the pending item and the service reference,
     * and drops the background drawables.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    private void showRefreshProgress() {
        // if the refresh item is available, show progress in it now; otherwise once the menu is created
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.refreshProgressPending = false;
		}
		else {
			this.refreshProgressPending = true;
		}
	}

	/**
	 * Clears the pending flag even when there is no menu item, so a later onCreateOptionsMenu does
	 * not start the spinner again.
	 */
	final void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.refreshProgressPending = false;
	}

	/**
	 * Runs positionRunnable while this playlist plays and blinks the current time while it is
	 * paused; otherwise both stay stopped.
	 */
	final void updateProgressTimers() {
		// Stopping first means repeated calls never stack duplicate callbacks on either timer.
		stopProgressTimers();
		if (progressBar != null && isPlayingThisPlaylist()) {
			if (audioService.isPlaying()) {
				progressBar.post(positionRunnable);
			}
			else if (audioService.isPaused()) {
				// The first blink waits delayMillis. running is set by hand here because the
				// tracker is driven through its fields.
				progressTracker.handler.postDelayed(progressTracker.repeater, progressTracker.delayMillis);
				progressTracker.running = true;
			}
		}
	}

	/**
	 * Removes both callbacks and leaves currentTimeView visible, whatever state the blinking left
	 * it in.
	 */
	final void stopProgressTimers() {
		if (progressBar != null) {
			progressBar.removeCallbacks(positionRunnable);
		}
		progressTracker.handler.removeCallbacks(progressTracker.repeater);
		progressTracker.running = false;
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	final void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	final void clearPendingTrackInfoItem() {
		pendingTrackInfoItem = null;
	}

	final void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Sends the current playlist to the manager to be stored under PLAYLIST_FILENAME. onStop calls
	 * this for expandable playlists unless a save is already running.
	 */
	final void savePlaylist() {
	    Intent intent = new Intent("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.action.SAVE", null, this, Podcast3564_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	    intent.putExtra("com.mivorio.dev86290.app235905.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent );
	}

    /**
     * Opens the episode screen for the tapped row, passing the playlist index and the whole
     * playlist. A negative index opens nothing. CLEAR_TOP clears any activities above an existing
     * episode screen in the task instead of stacking another one.
     */
    @Override
	protected void onListItemClick(
			ListView l, 
			View v, 
			int clickPosition, 
			long id
		) {

        int playlistIndex = this.itemOffset + clickPosition;
        if (playlistIndex >= 0) {
	        Intent intent = new Intent(this, Podcast3564_Episode.class);
	 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtra("TRACK_INDEX", playlistIndex);
            intent.putExtra("PLAYLIST", playlist);
	        startActivity(intent);
        }
        
        super.onListItemClick(l, v, clickPosition, id);
	}

    /**
     * Handles this screen's own items and otherwise asks ActivityNavigationHelper, then the
     * superclass. Shuffle items, and repeat items when there is no playlist, take that same
     * fall-through path.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
	                startService(
	                		new Intent(
	               				audioService.getStopAction()
	                		).setPackage(getPackageName())
	                	);
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateListAdapter can put the list back
                // after the playlist is replaced.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast3564");
                Analytics.logEvent("Podcast", "Refresh", null);
                break;
        	case R.id.share:
        	   	startActivity(createShareIntent());
        	   	break;
            case R.id.shuffle_mode_on:
                isHandled = false;
                break;
            case R.id.shuffle_mode_off:
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
            	if (playlist != null) {
	            	this.setRepeatMode(RepeatMode.OFF, null);
            	}
            	else {
            		isHandled = false;
            	}
                break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
	            	this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            	}
            	else {
            		isHandled = false;
            	}
                break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
	            	this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	}
            	else {
            		isHandled = false;
            	}
                break;
            
            // Opens the current episode only when the service holds this playlist and it has a
            // current index. onPrepareOptionsMenu uses the same test to decide whether to show the
            // item.
            case R.id.goto_current_track:
            	if (playlist != null && this.audioService != null) {
                	boolean isThisPlaylist = playlist.matches(this.audioService.getPlaylist());
                	int index = playlist.getCurrentIndex();
                	if (isThisPlaylist && index != -1) {
		    	        Intent intent = new Intent(this, Podcast3564_Episode.class);
	            		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    intent.putExtra("TRACK_INDEX", index);
	                    intent.putExtra("PLAYLIST", playlist);
		    	        startActivity(intent);
                	}
                	else {
                        Toast.makeText(
                            this, 
                            R.string.no_current_track_available,
                            Toast.LENGTH_LONG
                        ).show();
                	}
            	}
            	else {
                    Toast.makeText(
                        this, 
                        R.string.no_current_track_available,
                        Toast.LENGTH_LONG
                    ).show();
            	}
                break;
            
            default: 
            	isHandled = false;
            	break;
        }
    	
        return isHandled || ActivityNavigationHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the scroll position and player state on every pause, since the process may be
     * killed after onPause.
     */
    @Override
	protected void onPause() {
        super.onPause();

        saveListPosition();

        AdManager.pause();
        AdManager.suspend();

        retainingConfiguration = false;
    }

    /**
     * For TRACK_INFO_DIALOG, each info row is shown only when its value is non-empty, with
     * heading, line and text hidden together; the title falls back to no_title. For
     * GETTING_TRACK_INFO_DIALOG, a lookup starts for pendingTrackInfoItem. Live streams use the
     * remote task, assets an AssetFileDescriptor, and anything else the URI. Each task reports to
     * its callback object rather than returning a result here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
        			
        		TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (textView != null) {
	        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	        			textView.setText(trackInfoTitle);
	        		}
	        		else {
	        			textView.setText(getString(R.string.no_title));
	        		}
        		}

        		View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View viewLine = trackInfoView.findViewById(R.id.artist_line);
        		textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        		    if (viewHeading != null) {
        		        viewHeading.setVisibility(View.VISIBLE);
        		    }
        		    if (viewLine != null) {
        		        viewLine.setVisibility(View.VISIBLE);
        		    }
        		    if (textView != null) {
	            		textView.setText(trackInfoArtist);
        		        textView.setVisibility(View.VISIBLE);
        		    }
        		}
        		else {
        		    if (viewHeading != null) {
        		        viewHeading.setVisibility(View.GONE);
        		    }
        		    if (viewLine != null) {
        		        viewLine.setVisibility(View.GONE);
        		    }
        		    if (textView != null) {
	            		textView.setVisibility(View.GONE);
        		    }
        		}

        		viewHeading = trackInfoView.findViewById(R.id.album_heading);
        		viewLine = trackInfoView.findViewById(R.id.album_line);
        		textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        		    if (viewHeading != null) {
        		        viewHeading.setVisibility(View.VISIBLE);
        		    }
        		    if (viewLine != null) {
        		        viewLine.setVisibility(View.VISIBLE);
        		    }
        		    if (textView != null) {
	            		textView.setText(trackInfoAlbum);
        		        textView.setVisibility(View.VISIBLE);
        		    }
        		}
        		else {
        		    if (viewHeading != null) {
        		        viewHeading.setVisibility(View.GONE);
        		    }
        		    if (viewLine != null) {
        		        viewLine.setVisibility(View.GONE);
        		    }
        		    if (textView != null) {
	            		textView.setVisibility(View.GONE);
        		    }
        		}
		    	
        		viewHeading = trackInfoView.findViewById(R.id.year_heading);
        		viewLine = trackInfoView.findViewById(R.id.year_line);
        		textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        		    if (viewHeading != null) {
        		        viewHeading.setVisibility(View.VISIBLE);
        		    }
        		    if (viewLine != null) {
        		        viewLine.setVisibility(View.VISIBLE);
        		    }
        		    if (textView != null) {
	            		textView.setText(trackInfoYear);
        		        textView.setVisibility(View.VISIBLE);
        		    }
        		}
        		else {
        		    if (viewHeading != null) {
        		        viewHeading.setVisibility(View.GONE);
        		    }
        		    if (viewLine != null) {
        		        viewLine.setVisibility(View.GONE);
        		    }
        		    if (textView != null) {
	            		textView.setVisibility(View.GONE);
        		    }
        		}
		    	
        		viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
        		textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        		    if (viewHeading != null) {
        		        viewHeading.setVisibility(View.VISIBLE);
        		    }
        		    if (viewLine != null) {
        		        viewLine.setVisibility(View.VISIBLE);
        		    }
        		    if (textView != null) {
	            		textView.setText(trackInfoShoutcast);
        		        textView.setVisibility(View.VISIBLE);
        		    }
        		}
        		else {
        		    if (viewHeading != null) {
        		        viewHeading.setVisibility(View.GONE);
        		    }
        		    if (viewLine != null) {
        		        viewLine.setVisibility(View.GONE);
        		    }
        		    if (textView != null) {
	            		textView.setVisibility(View.GONE);
        		    }
        		}
		    	
        		viewHeading = trackInfoView.findViewById(R.id.description_heading);
        		viewLine = trackInfoView.findViewById(R.id.description_line);
        		textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        		    if (viewHeading != null) {
        		        viewHeading.setVisibility(View.VISIBLE);
        		    }
        		    if (viewLine != null) {
        		        viewLine.setVisibility(View.VISIBLE);
        		    }
        		    if (textView != null) {
	            		textView.setText(trackInfoDescription);
	            		textView.setVisibility(View.VISIBLE);

	            		// The scroll is posted so it runs after layout, once the ScrollView knows
	            		// its content height.
	            		ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	            		if (scrollView != null) {
	            			scrollView.post(new ScrollToRunnable(this, scrollView));
	            		}
        		    }
        		}
        		else {
        		    if (viewHeading != null) {
        		        viewHeading.setVisibility(View.GONE);
        		    }
        		    if (viewLine != null) {
        		        viewLine.setVisibility(View.GONE);
        		    }
        		    if (textView != null) {
	            		textView.setVisibility(View.GONE);
		    	    }
        		}

            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
        	AudioItem item = pendingTrackInfoItem;

        	if (item != null) {
                // if item is a live stream
        		if (item.getType().isLiveStream()) {
                	pendingTrackInfoItem = item;
	        		TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
        		}
	            else {
	            	pendingTrackInfoItem = item;
            		MetadataCallback callback = new MetadataCallback(this, item);
                	if (item.isAsset()) {
                		AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                		trackInfoTask = task;
        	    		try {
	        		    	String path;
		        	    	// Asset paths are relative to the playlist's audio folder when one is
		        	    	// set. For example, folder a and URI b.mp3 open a/b.mp3.
		        	    	path = item.getUri();
		                    String audioFolder = playlist.getAudioFolder();
	    	            	if (audioFolder != null && !"".equals(audioFolder)) {
	        	            	path = audioFolder + "/" + path;
	                    	}
			    			AssetFileDescriptor afd = getAssets().openFd(path);
                		    task.execute(afd);
					    }
        		    	catch (IOException e) {
        		    		e.printStackTrace();
        		    		trackInfoTask = null;
        		    		pendingTrackInfoItem = null;
            				if (handler != null) {
	            				handler.post(new ShowTrackInfoErrorRunnable(this, item));
            				}
        		    	}
                	}
                	else {
                		FileTrackInfoTask task = new FileTrackInfoTask(callback);
                		trackInfoTask = task;
                		task.execute(item.getUri());
                	}
	            }
        	}
        	else {
        		// With no pending item, no task starts; an error toast runnable is posted and an
        		// analytics event is logged instead.
        		if (handler != null) {
        			handler.post(new ErrorToastRunnable(this));
        		}

                Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
        	}
    	}
        else if (id == ABOUT_DIALOG) {
        	AboutDialogHelper.updateAnalyticsNotice(dialog);
    	}
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
	protected void onResume() {
		super.onResume();

        if (listState != null) {
        	getListView().onRestoreInstanceState(listState);
        	listState = null;
        }
        
        AdManager.resume(this);
    }

    @Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// show the current track menu item only while this playlist has a current track
    	MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    	if (menuItem != null) {
	    	if (playlist != null && this.audioService != null) {
	        	boolean isThisPlaylist = playlist.matches(this.audioService.getPlaylist());
	        	int index = playlist.getCurrentIndex();
	        	menuItem.setVisible(isThisPlaylist && index != -1);
	    	}
	    	else {
	    		menuItem.setVisible(false);
	    	}
    	}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list scroll state, the pending lookup item, the track-info dialog contents, the
     * refresh-menu flags and the status text. onCreate reads these keys back, except listState,
     * which onRestoreInstanceState takes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog only while it shows. Otherwise no
        // TrackInfoScrollY is written, and onCreate then defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
    			trackInfoScrollY = view.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
        }
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers the four receivers. Each step is guarded,
     * so a repeated start without a stop adds nothing. The playback source is re-read each time,
     * so preference changes apply on return to the screen.
     */
    @Override
    protected void onStart() {
		super.onStart();

        AdManager.start();

    	// set selected tab of action bar
        ActivityNavigationHelper.setSelectedTab(getSupportActionBar(), this.themeIndex);

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        bindPlayerService();

        // The cache service is bound with its START action, and the intent is limited to this
        // package.
        if (!audioCacheBound && !audioCacheBinding) { 
    	    audioCacheBinding = true;
            bindService(
		            new Intent("com.mivorio.dev86290.app235905.AudioCache.action.START").setPackage(getPackageName()), 
		            audioCacheConnection, 
		            BIND_AUTO_CREATE
		        );
        }
        
        // Download, status, in-cache, deletion, load, cancel and error broadcasts from the cache
        // all reach this one receiver.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev86290.app235905.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev86290.app235905.AudioCache.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new PodcastAudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
		        registerReceiver(audioCacheReceiver, filter);
		    }
        }

        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev86290.app235905.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev86290.app235905.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev86290.app235905.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev86290.app235905.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev86290.app235905.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new PodcastAudioServiceReceiver(this);
            if (audioStateReceiver != null) {
	            registerReceiver(audioStateReceiver, filter);
	        }
        }
				
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev86290.app235905.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev86290.app235905.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new PodcastSetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
	            registerReceiver(ringtoneReceiver, filter);
	        }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PodcastPlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
		        registerReceiver(playlistReceiver, filter);
            }
        }
        Analytics.startSession(this, "Podcast");
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless a save is running, cancels
     * cacheTask, unbinds both services, and detaches the cache store from the adapter before the
     * cache unbind. It then unregisters every receiver and stops the timers and the refresh
     * progress.
     */
    @Override
    protected void onStop() {
		super.onStop();

        if (playlistExpandable && !( Podcast3564_PlaylistManager.isSaving(this))) {
    	    savePlaylist();
        }
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

        if (serviceBound) {
        	unbindService(audioServiceConnection);
        	serviceBound = false;
            serviceBinding = false;
        }
		
        // release the adapter's reference to the cache store
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }
		
        // if audio cache service has been bound
        if (audioCacheBound) {
        	unbindService(audioCacheConnection);
        	audioCacheBound = false;
        	audioCacheBinding = false;
        }
		
        if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

        if (audioStateReceiver != null) {
			unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}

        if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        trackTitleView = null;
        
        stopProgressTimers();
        progressBar = null;
        
        hideRefreshProgress();
        AdManager.stop();
        Analytics.endSession(this);
    }

	/**
	 * Binds with the START action and the PLAYER_TYPE extra. The two flags keep this to a single
	 * pending bind, and onStop resets them so the next onStart binds again.
	 */
	final void bindPlayerService() {
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	Intent intent = new Intent("com.mivorio.dev86290.app235905.audio.action.START");
        	intent.putExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", 2);
        	intent.setPackage(getPackageName());
        	bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
	}

    @Override
    protected void onUserLeaveHint() {
    }

}
