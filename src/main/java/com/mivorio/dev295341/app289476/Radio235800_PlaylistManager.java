package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports
 * the results by broadcast.
 */
public class Radio235800_PlaylistManager extends IntentService {

	/**
	 * Status is kept in this preferences file so the static isExpanding-style queries can read it
	 * from any component, even when no instance of this service is alive.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev295341.app289476.Radio235800.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static so the playlist outlives each service instance. Callers read it through
	 * getLoadedPlaylist. It is set only after a successful load or expand.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; cancelling needs the worker's current loader and expander.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	public static final String 
		ACTION_LOAD = "com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.action.CANCEL",
		EXTRA_FILENAME = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = "com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS";
	public static final String
		BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = "com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.ERROR";
	
	/** Returns the playlist that was last loaded or expanded.
     * @return the shared Playlist, or null if none has been loaded.
     */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	/** Status of the current or last request. */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Sets the status and keeps a copy of it in shared preferences.
	 * @param status A PlaylistStatus, value for the status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences write, so broadcastError, which reads this
		// field, reports the new value even if the write is skipped.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) { // never bet on it with Android!
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) { // ditto
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a status query made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/** Retrieves the PlaylistStatus from shared preferences, if it's there,
	 *  and returns PlaylistStatus.UNKNOWN otherwise.
	 * @param cw ContextWrapper used to retrieve shared preferences.
	 * @return PlaylistStatus, the stored status.
	 */
	private static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// valueOf throws if the stored name is no longer a PlaylistStatus constant, so renaming a
		// constant affects names stored by earlier runs.
		if (settings != null && settings.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	/** Constructs a Radio235800_PlaylistManager service. */
	public Radio235800_PlaylistManager() {
		super("Radio235800_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so destroying the service does not interrupt a
		// save in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}



	/**
     * This method is invoked on the worker thread with a request to process.  Only
     * one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * 
     * @param intent Intent describing the service request; null is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load the playlist...
				setStatus(PlaylistStatus.LOADING);
				
				final String FILENAME = intent
						.getStringExtra(Radio235800_PlaylistManager.EXTRA_FILENAME);
				// The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an int
				// before it widens to long.
				final long MAX_AGE = intent.getLongExtra(
						Radio235800_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000); // One day
				if (FILENAME == null || "".equals(FILENAME)) {
					// filename parameter missing
					setStatus(PlaylistStatus.ERROR_LOADING);
					// FILENAME may be null here; broadcastError then leaves out the filename
					// extra.
					broadcastError(FILENAME, null);
				} else {
					// load playlist from internal storage
					Playlist pl = loadPlaylist(FILENAME, MAX_AGE);
					// check whether the request was cancelled
					if (cancelRequested
							|| ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander
									.isCancelled()))) {
						// load or expand operation cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, null);
					} else if (pl != null) {
						// if we loaded a playlist, broadcast
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Radio235800_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can call
							// getLoadedPlaylist at once. The status stays as loadPlaylist left it
							// (FRESH).
							setLoadedPlaylist(pl);
							broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// otherwise, some kind of error occurred, broadcast it
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Radio235800_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the playlist, and then cache if required.
				setStatus(PlaylistStatus.EXPANDING);
				// This expands the shared playlist. Its id is kept separately because pl is nulled
				// on cancel or replaced by the expansion result.
				Playlist pl = loadedPlaylist;
				if (pl == null) {
					// no playlist has been loaded yet
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// get params and expand the playlist
					String id = pl.id;
					final int FILES_RES_ID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0), TITLES_RES_ID = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0), DESCRIPTIONS_RES_ID = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), TRACK_TYPES_RES_ID = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String FILENAME = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null FILENAME passes this test. savePlaylist then reports ERROR_SAVING.
					final boolean SAVE_AFTER_EXPANDING = !"".equals(FILENAME)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						pl = expandPlaylist(pl, FILES_RES_ID, TITLES_RES_ID,
								DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
					}
					// This is checked after expansion because onStartCommand can cancel the
					// expander while expand runs.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// if we expanded the playlist, broadcast it
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Radio235800_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							setLoadedPlaylist(pl);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									pl.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
						// before SAVED or ERROR.
						if (SAVE_AFTER_EXPANDING)
							// cache the expanded playlist if requested
							savePlaylist(pl, FILENAME);
					} else {
						// otherwise, broadcast the error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// cache the playlist, if there is one.
				setStatus(PlaylistStatus.SAVING);
				final String FILENAME = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null playlist or filename leads to an ERROR_SAVING broadcast instead of a
				// write.
				savePlaylist(loadedPlaylist, FILENAME);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/** Loads the playlist from internal storage, unless it is older
	 * than the given maximum age.
	 * 
	 * @param FILENAME String, filename of the playlist to read.
	 * @param MAX_AGE maximum age in milliseconds; zero or less means any age.
	 * @return loaded Playlist, or null if it couldn't be loaded or is stale.
	 */
	private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE) {
		// read the playlist, if possible
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				Playlist pl = null;
				// NOW is taken before reading, so the time spent loading does not add to the
				// file's age.
				final long NOW = System.currentTimeMillis();
				playlistLoader.load(Radio235800_PlaylistManager.this, FILENAME);
				// Cancelled loads return null and leave the status unchanged.
				if (playlistLoader.isCancelled()) {
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long AGE = NOW - playlistLoader.timestamp;
					// Example: with MAX_AGE 86,400,000 and a timestamp 90,000,000 ms old, the file
					// is stale. A negative age (timestamp in the future) is also stale.
					if (MAX_AGE > 0 && (AGE < 0 || AGE > MAX_AGE)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistLoader.getPlaylist(Radio235800_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						return pl;
					}
				}
				return pl;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/** Takes the loaded (probably unexpanded) playlist and expands it.
	 * 
	 * @param pl Playlist, the playlist to expand.
	 * @param FILES_RES_ID resource id for filenames.
	 * @param TITLES_RES_ID resource id for titles.
	 * @param DESCRIPTIONS_RES_ID resource id for descriptions.
	 * @param TRACK_TYPES_RES_ID resource id for track types.
	 * @return expanded playlist if all's well, else null.
	 */
	private Playlist expandPlaylist(Playlist pl, final int FILES_RES_ID, final int TITLES_RES_ID, final int DESCRIPTIONS_RES_ID, final int TRACK_TYPES_RES_ID) {
		Resources res = getResources();
		if (res == null)
			return null;
		// Stored in the field so onStartCommand and onDestroy can cancel it.
		playlistExpander = new Playlist.PlaylistBuilder(pl.id, pl.title);
		if (playlistExpander != null) {
			// Missing extras arrive as id 0. getStringArray throws Resources.NotFoundException for
			// an id that does not exist.
			String[] files = res.getStringArray(FILES_RES_ID);
			String[] titles = res.getStringArray(TITLES_RES_ID);
			String[] descriptions = res.getStringArray(DESCRIPTIONS_RES_ID);
			String[] trackTypes = res.getStringArray(TRACK_TYPES_RES_ID);
			Playlist.PlaylistBuilder expander = playlistExpander;
			expander.description = pl.description;
			expander.image = pl.image;
			expander.author = pl.author;
			expander.info = pl.info;
			return expander.addTracks(files, titles, descriptions, trackTypes).build();
		} else {
			return null;
		}
	}
	
	/** Saves the loaded playlist to internal storage.
	 * @param pl Playlist, the playlist to save.
	 * @param FILENAME String, name of the file to save it in
	 */
	private void savePlaylist(Playlist pl, final String FILENAME) {
		if (pl == null || FILENAME == null || "".equals(FILENAME)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(FILENAME, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets onDestroy see SAVING and skip cancelling. A cancel
			// intent still marks it CANCELLED.
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader != null) {
				// save the playlist to internal storage for next time
				try {
					playlistLoader.save(Radio235800_PlaylistManager.this,
							FILENAME);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(Radio235800_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(FILENAME, null);
				}
			}
		}
	}
	
	/** Broadcasts an error for a request of some kind.
	 * 
	 * @param FILENAME String, the file on which the action is to be applied.
	 * @param PLAYLIST_ID a playlist id on which we're looking to perform some operation.
	 */
	private void broadcastError(final String FILENAME, final String PLAYLIST_ID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio235800_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always present; it holds the status of the request that failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (FILENAME != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
		if (PLAYLIST_ID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
		sendBroadcast(broadcastIntent);
	}
	
	private volatile boolean cancelRequested = false;
	
	@Override
	public int onStartCommand(Intent intent, final int FLAGS, final int START_ID) {
		// Cancel is handled here on the main thread because onHandleIntent runs one intent at a
		// time, and a queued cancel would run only after the load it targets.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and it is a no-op in onHandleIntent.
		return super.onStartCommand(intent, FLAGS, START_ID);
	}
	
	
	/**
	 * This reads the stored status, which may be left over from an earlier run that never
	 * finished.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus STATUS = getStatus(cw);
		return STATUS == PlaylistStatus.LOADING
				|| STATUS == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus STATUS = getStatus(cw);
		return STATUS == PlaylistStatus.SAVING
				|| STATUS == PlaylistStatus.EXPANDING;
	}
	
}
