package com.mivorio.dev86290.app235905;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists, one request at a time. Results go
 * out as broadcasts in CATEGORY_DEFAULT. The latest status is kept in shared preferences for the
 * static queries.
 */
public class Podcast3564_PlaylistManager extends IntentService {

  /**
   * The default maximum age of a saved Playlist.
   */
  private static final long   DEFAULT_MAX_AGE          = 1000 * 60 * 60 * 24; // 24hrs in msec
  /**
   * Intent action to trigger the asynchronous loading of a Playlist.
   */
  static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.action.LOAD";
  /**
   * Intent action used to cancel a running Intent Service.
   */
  static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.action.CANCEL";
  /**
   * Intent action to trigger the expansion of a Playlist.
   */
  static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.action.EXPAND";
  /**
   * Shared Preferences file name to store status.
   */
  private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager";
  /**
   * Shared Preferences status key.
   */
  private static final String PLAYLIST_MANAGER_STATUS              = "STATUS";
  /**
   * Intent extra and file name used to load and save a Playlist externally.
   */
  static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev86290.app235905.PlaylistManager.extra.FILENAME";
  /**
   * Intent extra used to set the maximum age of a loaded playlist externally.
   */
  static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev86290.app235905.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Intent extra used when a Playlist is passed as a parcelable.
   */
  static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST         = "com.mivorio.dev86290.app235905.PlaylistManager.extra.PLAYLIST";
  /**
   * Intent extra used to identify the playlist for errors not associated with a filename
   */
  static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID      = "com.mivorio.dev86290.app235905.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Intent extra used to identify the status of an error
   */
  static final String PLAYLIST_MANAGER_EXTRA_STATUS           = "com.mivorio.dev86290.app235905.PlaylistManager.extra.STATUS";
  /**
   * Intent action used to broadcast that a playlist has been successfully loaded.
   */
  private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * Intent action used to broadcast that a playlist could not be loaded.
   */
  private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Intent action used to broadcast that loading, expanding or saving a playlist has failed or
   * been cancelled.
   */
  private static final String PLAYLIST_MANAGER_BROADCAST_ERROR           = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.ERROR";
  /**
   * Intent action used to broadcast that a playlist has been successfully expanded.
   */
  private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   * Intent action used to broadcast that a playlist has been successfully saved.
   */
  private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Intent action to trigger the saving of a Playlist.
   */
  private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.action.SAVE";
  /**
   * Intent extra which can be used to specify that the playlist is to be saved after it has been
   * expanded.
   */
  static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev86290.app235905.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Intent extra which defines the resource id associated with the string array storing
   * playlist
   * filenames.
   */
  static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev86290.app235905.PlaylistManager.extra.FILES_RES_ID";
  /**
   * Intent extra which defines the resource id associated with the string array storing playlist
   * titles.
   */
  static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev86290.app235905.PlaylistManager.extra.TITLES_RES_ID";
  /**
   * Intent extra which defines the resource id associated with the string array storing playlist
   * descriptions.
   */
  static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev86290.app235905.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /**
   * Intent extra which defines the resource id associated with the string array storing playlist
   * track types.
   */
  static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev86290.app235905.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
   * onHandleIntent, so these are volatile. Once set, cancelled stays true for this service
   * instance, so every later load or expand it handles reports as cancelled.
   */
  private volatile boolean      cancelled    = false;
  private volatile PlaylistFile playlistFile = null;
  private volatile PlaylistBuilder expander     = null;
  private volatile ItemState    status       = ItemState.UNKNOWN;

  public Podcast3564_PlaylistManager() {
    super("Podcast3564_PlaylistManager");
  }

  /**
   * Load a playlist from an application data file.
   * Checks the time at which the playlist file was created. Returns null if the playlist file is
   * older than the maxAge value. If maxAge is not positive, the playlist file is loaded
   * regardless of its age.
   *
   * @param		filename		the name of the file from which the playlist should be loaded
   * @param		maxAge			the maximum age of a loaded playlist file
   *
   * @return 	A Playlist object containing the loaded playlist or null if the playlist could
   * not be loaded successfully.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    playlistFile = new PlaylistFile();
    if (playlistFile != null) {
      try {
        // Taken before the read so time spent reading does not count toward the file's age.
        long currentTime = System.currentTimeMillis();

        playlistFile.read(this, filename);
        // A cancelled or failed read returns null without changing status, so the caller still
        // sees LOADING.
        if (!playlistFile.isCancelled() &&
                (playlistFile.state != TaskState.ERROR)) {

          long age = currentTime - playlistFile.createdTime;
          // A negative age (creation time ahead of the clock) counts as stale too. With the
          // default 86,400,000 ms, a file created 25 hours ago has age 90,000,000 and is STALE, so
          // null is returned.
          if ((maxAge > 0) &&
                  ((age < 0) ||
                          (age > maxAge))) {

            setStatus(ItemState.STALE);

          } else {
            playlist = new Playlist(playlistFile, this);
            setStatus(ItemState.FRESH);
          }
        }

      } catch (FileNotFoundException e) {
        setStatus(ItemState.NOT_FOUND);

      } catch (IOException e) {
        e.printStackTrace();
        setStatus(ItemState.ERROR_LOADING);
      }

    }

    return playlist;
  }

  /**
   * Writes the playlist to an app-private file, replacing any existing one. A null playlist or a
   * null or empty filename gives ERROR_SAVING and an error broadcast without writing.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename))) {

      setStatus(ItemState.ERROR_SAVING);
      broadcastError(filename, null);

    } else {
      setStatus(ItemState.SAVING);

      playlistFile = new PlaylistFile(playlist);
      if (playlistFile != null) {
        try {
          DataOutputStream os = null;

          try {
            playlistFile.state = TaskState.RUNNING;

            os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
                    Context.MODE_PRIVATE)));
            playlistFile.write(os);
            playlistFile.state = TaskState.DONE;

          } catch (IOException e) {
            playlistFile.state = TaskState.ERROR;
            throw e;

          } finally {
            // Flushing and closing can also throw, into the outer catch, so SAVED is broadcast
            // only when both the write and the close succeed.
            if (os != null) {
              try {
                os.flush();
              } finally {
                os.close();
              }
            }
          }

          setStatus(ItemState.SAVED);
          Intent bcastIntent = new Intent();
          bcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
          bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          bcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
          sendBroadcast(bcastIntent);

        } catch (IOException e) {
          e.printStackTrace();
          setStatus(ItemState.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Records the status and persists it in the shared preferences.
   *
   * @param 	status	the new status
   */
  private void setStatus(ItemState status) {
    this.status = status;

    // commit() writes synchronously, so the static status queries see the new value once this
    // returns. They read the preferences and need no reference to the service.
    SharedPreferences playlistPrefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES,
            Context.MODE_PRIVATE);
    if (playlistPrefs != null) {
      SharedPreferences.Editor prefsEdit = playlistPrefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString(PLAYLIST_MANAGER_STATUS, status.name());
        prefsEdit.commit();
      }
    }
  }

  static boolean isExpanding(ContextWrapper c) {
    return (readStatus(c) == ItemState.EXPANDING);
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper c) {
    ItemState status = readStatus(c);
    return ((status == ItemState.LOADING) ||
            (status == ItemState.EXPANDING));
  }

  static boolean isSaving(ContextWrapper c) {
    ItemState status = readStatus(c);
    return ((status == ItemState.SAVING) ||
            (status == ItemState.EXPANDING));
  }

  private static ItemState readStatus(ContextWrapper c) {
    // Returned when the key has never been written.
    ItemState status = ItemState.UNKNOWN;

    SharedPreferences playlistPrefs = c.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES,
            Context.MODE_PRIVATE);
    if (playlistPrefs != null) {
      if (playlistPrefs.contains(PLAYLIST_MANAGER_STATUS)) {
        String statusString = playlistPrefs.getString(PLAYLIST_MANAGER_STATUS,
                ItemState.UNKNOWN
                        .name());
        status = ItemState.valueOf(statusString);
      }
    }

    return status;
  }

  private void broadcastError(String filename, String id) {
    Intent bcastIntent = new Intent();
    bcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status current at the time of the call, so callers set the failure status first.
    bcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
    if (filename != null) {
      bcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
    }
    if (id != null) {
      bcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, id);
    }
    sendBroadcast(bcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A playlist file being saved keeps its state; only a pending or running load is marked
    // cancelled. The expander is cancelled either way.
    if (status != ItemState.SAVING) {
      if (playlistFile != null) {
        if ((playlistFile.state == TaskState.PENDING) ||
                (playlistFile.state == TaskState.RUNNING)) {

          playlistFile.state = TaskState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() ||
              expander.isRunning()) {

        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
        Playlist playlist = null;

        setStatus(ItemState.LOADING);

        final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
        // When the extra is absent the 24-hour default applies; zero or a negative value loads the
        // file regardless of age.
        final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE);

        if ((filename == null) ||
                ("".equals(filename))) {

          setStatus(ItemState.ERROR_LOADING);
          broadcastError(filename, null);

        } else {
          playlist = loadPlaylist(filename, maxAge);

          // Cancellation takes priority over a successful load; the loaded playlist is dropped and
          // an error broadcast is sent instead.
          if (cancelled ||
                  ((playlistFile != null) &&
                          playlistFile.isCancelled()) ||
                  ((expander != null) &&
                          expander.isCancelled())) {

            setStatus(ItemState.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else if (playlist != null) {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST, playlist);
            bcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
            sendBroadcast(bcastIntent);

          } else {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
            bcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
            sendBroadcast(bcastIntent);
          }
        }

      } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
        boolean saveAfterExpanding = false;
        Playlist playlist = null;

        setStatus(ItemState.EXPANDING);

        Playlist template = intent.getParcelableExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST);
        String id = null;

        if (template != null) {
          // Kept before building so error broadcasts can name the playlist even when no playlist
          // is produced.
          id = template.getId();

          // Each id must name a string array resource. The default 0 names none, and
          // getStringArray then throws Resources.NotFoundException, which is not caught here.
          final int fileNamesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
          final int trackTitlesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
          final int trackDescriptionsId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
          // A null filename also passes this check; savePlaylist then rejects it with
          // ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          if (cancelled) {
            setStatus(ItemState.CANCELLED_EXPANDING);
            broadcastError(null, template.getId());
            return;

          } else {
            final Resources res = getResources();
            if (res != null) {
              expander = new PlaylistBuilder(template.getId(), template.getTitle());
              if (expander != null) {
                final String[] filenames = res.getStringArray(fileNamesId);
                final String[] titles = res.getStringArray(trackTitlesId);
                final String[] descriptions = res.getStringArray(trackDescriptionsId);
                final String[] trackTypes = res.getStringArray(trackTypesId);

                playlist = expander
                        .setDescription(template.getDescription())
                        .setImage(template.getImage())
                        .setAuthor(template.getAuthor())
                        .setFlags(template.getFlags())
                        .addTracks(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          if ((expander != null) &&
                  expander.isCancelled()) {

            setStatus(ItemState.CANCELLED_EXPANDING);
            broadcastError(null, id);

          } else if (playlist != null) {
            setStatus(ItemState.EXPANDED);
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST, playlist);
            bcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(bcastIntent);
            // Runs after the EXPANDED broadcast, so status moves on from EXPANDED to SAVING and
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }

          } else {
            setStatus(ItemState.ERROR_EXPANDING);
            broadcastError(null, id);
          }

        } else {
          setStatus(ItemState.ERROR_EXPANDING);
          broadcastError(null, id);
        }

      } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
        setStatus(ItemState.SAVING);

        Playlist playlist = intent.getParcelableExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST);
        final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

        savePlaylist(playlist, filename);

      } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
    if (intent != null) {
      if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = TaskState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startID);
  }

}
