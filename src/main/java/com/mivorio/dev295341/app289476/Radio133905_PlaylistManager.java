/*
 * Loads a playlist file, expands a loaded playlist with tracks from string-array resources, or
 * saves it, on the IntentService worker thread. The resulting playlist is held in a static field
 * that other code reads through getPlaylist, and each outcome is reported as a broadcast with the
 * default category. Each stage is recorded through setStatus, both in memory and in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks work from any
 * ContextWrapper. A CANCEL intent is handled on the main thread in onStartCommand; onHandleIntent
 * then sees the cancelled flag, loader or expander after its work returns and reports a CANCELLED
 * status. EXPAND needs a playlist already held, and can save the result afterwards.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio133905_PlaylistManager extends IntentService {

	public static final String ACTION_CANCEL = "com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.action.EXPAND";

	public static final String SETTINGS_NAME = "com.mivorio.dev295341.app289476.Radio133905.PlaylistManager";
	public static final String SETTING_STATUS = "STATUS";

	public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 86,400,000 ms, which is one day; the product stays under the int limit of 2,147,483,647
	 * before it is widened to long. It is used when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the result outlives this service instance and can be read after the LOADED or
	 * EXPANDED broadcast; EXPAND and SAVE both start from it.
	 */
	private static Playlist playlist;
	/**
	 * Held in fields so a cancel arriving on the main thread can reach the loader or expander in
	 * the middle of its work; loader is also replaced by the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never cleared, so it affects every later intent handled by this
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Reads the persisted status, so no service instance is needed; EXPANDING counts as loading
	 * here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getPlaylist() {
		return Radio133905_PlaylistManager.playlist;
	}

	public Radio133905_PlaylistManager() {
		super("Radio133905_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with earlier work; the CANCEL intent is still passed on and is
	 * ignored when handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The service is no longer used and is being destroyed
		// Set a flag to cancel any processing
		if (this.status != PlaylistStatus.SAVING) {
			// Reached only when status is not SAVING: a running save also uses this.loader, so the
			// loader is left alone to let the file write finish, while the expander below is
			// cancelled in any status.
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set first so that isLoading reports true as soon as the work begins.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename,
							maxAgeMillisec);
					// Cancellation is checked only after loadPlaylist returns, and a cancel
					// overrides whatever the load produced.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so that receivers calling getPlaylist see
								// the new playlist.
								Radio133905_PlaylistManager.playlist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// loadPlaylist has left the reason in status, for example STALE,
							// NOT_FOUND or ERROR_LOADING, and the broadcast passes it on.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist;
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = Radio133905_PlaylistManager.playlist;
				// Expanding needs a playlist already in the static field; without one the intent
				// ends in ERROR_EXPANDING with neither a filename nor an id.
				if (oldPlaylist != null) {
					String pId = oldPlaylist.id;
					boolean doSave = false;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A missing one leaves the choice to the
					// extra, and savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						doSave = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						playlist = null;
					} else if (oldPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Expand the playlist
							this.expander = new Playlist.PlaylistBuilder(
									oldPlaylist.id, oldPlaylist.title);
							if (this.expander != null) {
								// Get the expansion details
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources
										.getStringArray(trackTypesResId);
								// Copy the source playlist's properties
								this.expander.description = oldPlaylist.description;
								this.expander.info = oldPlaylist.info;
								this.expander.author = oldPlaylist.author;
								this.expander.image = oldPlaylist.image;
								// Expand the playlist
								playlist = this.expander
										.addTracks(files, titles, descriptions,
												trackTypeNames).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// At this point only the branch above can have set CANCELLED_EXPANDING, so
					// this test keeps that error from being broadcast twice.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding began; already reported above
					} else if (this.expander != null && this.expander.isCancelled()) { // Check
																		// we're
																		// not
																		// cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The expander was cancelled from the main thread while tracks were being
						// added or built.
						broadcastError(null, pId);
					} else {
						// Check if expanding completed successfully.
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Radio133905_PlaylistManager.playlist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								sendBroadcast(broadcast);
							}
							// Saving follows the EXPANDED broadcast and moves status on to SAVING,
							// then SAVED or ERROR_SAVING.
							if (doSave) {
								this.savePlaylist(playlist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, pId);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// playlist here is the static field, because this branch declares no local of that
				// name.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load returns null without changing status; only a failed load
				// records ERROR_LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - this.loader.timestamp;
				// With the default 86,400,000 ms, a file stamped 90,000,000 ms before now gives an
				// age over the limit, so it is STALE and null is returned. A timestamp in the
				// future (age < 0) is also STALE, and a max age of 0 or less turns the check off.
				if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so its catch must come first to yield
				// NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist oldPlaylist, String filename) {
		if (oldPlaylist != null && filename != null && !"".equals(filename)) {
			// Save the playlist
			setStatus(PlaylistStatus.SAVING);
			// This saving loader is the one onDestroy leaves running while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(oldPlaylist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast
							.setAction(Radio133905_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
							Radio133905_PlaylistManager.EXTRA_FILENAME,
							filename);
					sendBroadcast(broadcast);
					// Success returns here. Every other path falls through to ERROR_SAVING,
					// including a null playlist, a null or empty filename and an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component just afterwards sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the new status in the shared app preferences
		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SETTING_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current status, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Generate an error broadcast intent
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when no status has been written yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				SETTINGS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(Radio133905_PlaylistManager.SETTING_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					Radio133905_PlaylistManager.SETTING_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets other code install the playlist that EXPAND and SAVE work on and that getPlaylist
	 * returns.
	 */
	static void setPlaylist(Playlist playlist) {
		Radio133905_PlaylistManager.playlist = playlist;
	}
}
