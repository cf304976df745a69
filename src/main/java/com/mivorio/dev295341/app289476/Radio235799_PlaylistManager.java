/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the resulting playlist in a static field shared across the process and reports each
 * outcome through broadcasts. Every step writes a PlaylistStatus both into a volatile field and
 * into a private preferences file, so the static queries can read progress from any context
 * without a service instance. EXPAND and SAVE work on the playlist left by an earlier successful
 * load or expand, or one installed through setCurrentPlaylist; without one they end in an error
 * status. A cancel intent is acted on in onStartCommand before it reaches the queue: it marks the
 * in-flight loader and builder cancelled and stops the service.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev295341.app289476.Playlist.PlaylistBuilder;
import com.mivorio.dev295341.app289476.Playlist.PlaylistLoader;
import com.mivorio.dev295341.app289476.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * PlaylistManager operations on a worker thread. Calls to
 * {@link #startService(android.content.Intent)} will be queued until the current
 * task is completed. Cancellation requests are handled when the service is started
 * with the cancel action.
 */
public class Radio235799_PlaylistManager extends IntentService {

	/**
	 * Actions routed in onHandleIntent; ACTION_CANCEL does its work in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys shared by request intents and result broadcasts; FILENAME, PLAYLIST_ID and STATUS
	 * appear in both directions.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS";

	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT; BROADCAST_ERROR and
	 * BROADCAST_PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Preferences file and key holding the last status name, written by setStatus and read back by
	 * getStatus.
	 */
	public static final String PREFERENCE_FILE_PLAYLIST_MANAGER = "com.mivorio.dev295341.app289476.Radio235799.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives a service instance: an IntentService stops itself once its
	 * queue is empty, so a later EXPAND or SAVE may run in a new instance and still needs it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns these on the worker thread.
	 */
	private volatile PlaylistBuilder builder;
	private volatile PlaylistLoader loader;
	/**
	 * Set by a cancel request and never reset in this class, so it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio235799_PlaylistManager() {
		super("Radio235799_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets code outside the service install the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio235799_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns true if the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if either loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the two checks above, this reads the persisted status, so it reflects the last value
	 * any instance wrote, not whether a service is running now.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets status from preferences.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when the key was never written; setStatus stores name(), which
		// valueOf turns back into the same constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Playlist saving cannot be cancelled.
		if (status != PlaylistStatus.SAVING) {
			// The loader is flagged only when no save is in progress, while the builder is
			// cancelled whatever the status.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; a value of 0 or less turns off the
				// age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				final Playlist playlist;
				// A missing or empty filename ends in ERROR_LOADING; a null one is left out of the
				// error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation wins over a returned playlist: the result is discarded and
				// currentPlaylist keeps its previous value.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					// The playlist is stored before broadcasting, so receivers can fetch it
					// through getCurrentPlaylist; the status is whatever loadPlaylist set.
					Intent broadcast = new Intent();
					if (playlist != null) {
						broadcast.setAction(Radio235799_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio235799_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell an outdated file from a missing one.
					Intent broadcast = new Intent();
					broadcast.setAction(Radio235799_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist;
				final String playlistId;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// A missing resource id defaults to 0, which getStringArray cannot resolve, so
					// all four ids must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saving off; a null one still passes, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips building altogether.
					if (!cancelled) {
						playlist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					// A cancel during the build discards its result, and currentPlaylist stays the
					// unexpanded source.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// The expanded playlist replaces currentPlaylist and keeps the source id,
						// because the builder is seeded with it.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Radio235799_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio235799_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs inside the same request, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before validation; an invalid playlist or filename then overrides
				// it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Ignore
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as startService is called, so a cancel takes effect while the
		// worker is busy instead of waiting behind the current task; the intent is still queued
		// afterwards and does nothing in onHandleIntent.
		if (intent != null && Radio235799_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = LoaderState.CANCELLED;
			if (builder != null)
				builder.cancel();
			// Stopping leads to onDestroy, which again cancels whatever loader or builder is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING, with the filename
		// extra added only when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a later cancel or onDestroy targets the save;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so receivers that read the preferences see
				// it.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(Radio235799_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the status in preferences.
	 */
	private void setStatus(PlaylistStatus value) {
		// The field is updated first because broadcastError reads it; every caller sets the status
		// before broadcasting an error. commit writes synchronously, so getStatus sees the value
		// right away.
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio235799_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Each load gets a new loader, replacing any left from an earlier request in this
		// instance.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
                // Load from file.
        		long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            // A cancelled load returns null and leaves the status unchanged.
	            if (!(loader.isCancelled() || loader.hasFailed())) {
	            	// Age runs from the start of the load back to the file's timestamp. With the
	            	// default of 86,400,000 ms, a timestamp 25 hours old gives 90,000,000, which
	            	// is over the limit, so the status is STALE and null is returned; a timestamp
	            	// in the future gives a negative age and is stale too.
	            	long age = now - loader.timestamp;
	            	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                		setStatus(PlaylistStatus.STALE);
	            	}
	            	else {
		                playlist = loader.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
	            	}
    	       	}
	            else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
            }
            catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it has to be caught first
            	// for a missing file to get NOT_FOUND.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

		return playlist;
	}

	private Playlist expandPlaylist(final Playlist sourcePlaylist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		
		// Stays null when there is no source playlist or no resources, which onHandleIntent
		// reports as ERROR_EXPANDING.
		Playlist playlist = null;
		
		if (sourcePlaylist != null) {
			Resources r = getResources();
			if (r != null) {
				// Kept in a field so onStartCommand and onDestroy can cancel the build; seeded
				// with the source id and title so the result keeps the id used in broadcasts.
				builder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
				if (builder != null) {
					// Expand playlist.
					String[] files = r.getStringArray(filesResId);
					String[] titles = r.getStringArray(titlesResId);
					String[] descriptions = r.getStringArray(descriptionsResId);
					String[] trackTypes = r.getStringArray(trackTypesResId);
					// The source's metadata is copied before building, so the expanded playlist
					// carries it alongside the tracks from the four resource arrays.
					builder.description = sourcePlaylist.description;
					builder.image = sourcePlaylist.image;
					builder.author = sourcePlaylist.author;					
					builder.info = sourcePlaylist.info;
					playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		
		return playlist;
	}
}
