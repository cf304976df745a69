/*
 * An IntentService that handles LOAD, EXPAND, SAVE and CANCEL actions on its worker thread and
 * keeps one playlist in a static field that callers read through getCurrentPlaylist. LOAD reads a
 * file through Playlist.PlaylistLoader, rejects it if it is too old, stores it and broadcasts
 * whether it loaded. EXPAND builds a new playlist from the current one plus four string-array
 * resources through Playlist.PlaylistBuilder, makes it current, and can then save it. Each step
 * writes its status both to a volatile field and to private SharedPreferences, so the static query
 * methods can check progress from another component. CANCEL is acted on in onStartCommand on the
 * main thread, which sets flags that the worker checks after each long step.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio133866_PlaylistManager extends IntentService {

  /**
   * Set in this class only after a successful load or a successful expand, and shared by every
   * instance of the service.
   */
  private static Playlist currentPlaylist;

  /**
   * Replaced on each load and save; onDestroy and onStartCommand read it from the main thread
   * while the worker writes it, so it is volatile.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  private volatile Playlist.PlaylistBuilder playlistExpander;

  /**
   * Set only by a CANCEL in onStartCommand; nothing shown here clears it.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the last status, used for the STATUS extra in broadcasts; other components
   * read the persisted copy through getStatus instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio133866_PlaylistManager() {
    super("Radio133866_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null on cancel, loader error, stale file, missing file or IO failure. A cancel sets
   * no status here, so the status stays at whatever the caller set.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
      return playlist;
    }
    try {
      // The time is taken before loading, so time spent reading the file does not count toward the
      // playlist's age.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, fileName);
      // A cancelled load returns null without setting a status, leaving it to onHandleIntent to
      // report CANCELLED_LOADING.
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      // Example: with maxAge at one day (86,400,000 ms) and a file stamped 25 hours earlier, age
      // is 90,000,000, which is above maxAge, so the result is STALE; a timestamp in the future
      // gives a negative age and is also STALE.
      long age = now - playlistLoader.timestamp;
      // A non-positive maxAge disables the staleness check.
      if (maxAge > 0 && (age < 0 || age > maxAge)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = playlistLoader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name is reported as ERROR_SAVING with an error
   * broadcast instead of attempting the write.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }
    try {
      playlistLoader.save(this, fileName);

      // The SAVED status is set before the broadcast, so a receiver that checks
      // isSavingOrExpanding no longer sees SAVING.
      setStatus(PlaylistStatus.SAVED);
      Intent savedOnBroadcast = new Intent();
      savedOnBroadcast.setAction("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedOnBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      savedOnBroadcast.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", fileName);
      sendBroadcast(savedOnBroadcast);

    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * commit writes synchronously, so the new status can be read from the preferences as soon as
   * this method returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences pref =
        getSharedPreferences("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString("STATUS", newStatus.name());
        edit.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent errorBroadcastIntent = new Intent();
    errorBroadcastIntent.setAction("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.ERROR");
    errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The extra carries the status at send time, so every caller sets the error status before
    // calling this.
    errorBroadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      errorBroadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorBroadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorBroadcastIntent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus testStatus = getStatus(contextWrapper);
    return (testStatus == PlaylistStatus.LOADING || testStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus testStatus = getStatus(contextWrapper);
    return (testStatus == PlaylistStatus.SAVING || testStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when no status has been stored yet, for example before the service has handled
   * any intent.
   */
  private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = contextWrapper.getSharedPreferences(
        "com.mivorio.dev295341.app289476.Radio133866.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null && pref.contains("STATUS")) {
      status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is not cancelled, so a file write already under way is not
    // interrupted by the service stopping.
    if (status != PlaylistStatus.SAVING && playlistLoader != null
        && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if ("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
      // With no MAX_AGE_MILLISECS extra, a playlist older than one day is treated as stale.
      long maxAgeMillis =
          intent.getLongExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS",
              DateUtils.DAY_IN_MILLIS);
      if (fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // A cancel during loading overrides whatever status loadPlaylist set, so a cancelled load is
      // always reported as CANCELLED_LOADING.
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
          || (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }

      if (playlist != null) {
        if (playlist != null) {
          Intent playlistLoadedIntent = new Intent();
          playlistLoadedIntent.setAction("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_LOADED");
          playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(playlist);
          playlistLoadedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(playlistLoadedIntent);
        }
      } else {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason the playlist was not loaded.
        playlistNotLoadedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", status.name());
        playlistNotLoadedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(playlistNotLoadedIntent);
      }

    } else if ("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.action.EXPAND".equals(action)) {

      // EXPANDING is stored before anything else, so isExpanding and the other checks see it while
      // the new playlist is being built.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = getCurrentPlaylist();
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each missing resource id falls back to 0.
      int filesResId =
          intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId =
          intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId =
          intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              0);
      int trackTypesResId =
          intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
      // Example: a null file name passes the empty-string test, so with the flag true
      // saveAfterExpanding is true and savePlaylist then reports ERROR_SAVING.
      boolean saveAfterExpanding =
          !"".equals(fileName)
              && intent.getBooleanExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist expandedPlaylist = null;
      // A cancel that arrived before building starts is reported with the current playlist's id.
      if (cancelled) {
        // Return here so the checks below do not report a second status.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The builder takes the id and title from the current playlist; the lines below copy its
          // image, author, info and description, and the tracks come only from the four resource
          // arrays.
          playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
          if (playlistExpander != null) {
            String files[] = resources.getStringArray(filesResId);
            String titles[] = resources.getStringArray(titlesResId);
            String descriptions[] =
                resources.getStringArray(descriptionsResId);
            String trackTypes[] =
                resources.getStringArray(trackTypesResId);
            playlistExpander.image = playlist.image;
            playlistExpander.author = playlist.author;
            playlistExpander.info = playlist.info;
            playlistExpander.description = playlist.description;
            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel that arrives while the tracks are being added wins over a built result, so the
      // new playlist is thrown away and never made current.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        if (expandedPlaylist != null) {
          Intent playlistExpandedIntent = new Intent();
          playlistExpandedIntent.setAction("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the current one before the broadcast, so receivers that
          // call getCurrentPlaylist get the new one.
          setCurrentPlaylist(expandedPlaylist);
          playlistExpandedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID",
              expandedPlaylist.id);
          sendBroadcast(playlistExpandedIntent);
        }

        if (saveAfterExpanding) {
          // Saving happens after EXPANDED is broadcast, so a save failure leaves the expanded
          // playlist current and is reported separately as ERROR_SAVING.
          savePlaylist(expandedPlaylist, fileName);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if ("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String fileName = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
      // Saves whatever playlist is current when the intent is handled, which may be one expanded
      // by an earlier intent in the queue.
      savePlaylist(getCurrentPlaylist(), fileName);
    } else if ("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.action.CANCEL".equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while an earlier intent is still being handled.
    if (intent != null
        && "com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled  = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // The CANCEL intent is still passed to super below and queued, and onHandleIntent does
      // nothing with it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
