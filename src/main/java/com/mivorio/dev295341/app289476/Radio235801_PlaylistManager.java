/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * file if it is recent enough, EXPAND rebuilds the shared current playlist from four string-array
 * resources and may save it, and SAVE writes the current playlist. Each step records a status both
 * in a volatile field and in private shared preferences, so the static query helpers can read it
 * from other components without the service instance. Results go out as broadcasts carrying
 * filename, status or playlist-id extras. A CANCEL intent is caught in onStartCommand on the main
 * thread, which marks the running loader or builder as cancelled; onDestroy does the same except
 * while saving.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio235801_PlaylistManager extends IntentService {

	/**
	 * Replaced for each load or save; volatile because onStartCommand and onDestroy read it on the
	 * main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader fileManager;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance; LOAD and EXPAND replace it and SAVE writes it
	 * out.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loaded and is no older than maxAgeInMillis; zero or less skips
	 * the age check. On a cancelled load the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		fileManager = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (fileManager != null) {
			try {
				// Taken before the load so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				fileManager.load(this, filename);
				// A cancelled load that did not fail leaves the status at LOADING; onHandleIntent
				// detects the cancel afterwards.
				if (fileManager.isCancelled() || fileManager.hasFailed()) {
					// maybe the task was cancelled by onDestroy()
					if (fileManager.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with the default one-day limit of 86,400,000 ms, a file written 25
					// hours ago is 90,000,000 ms old, so it is reported STALE and null is
					// returned.
					long fileAgeInMillis = now - fileManager.timestamp;
					// the file age can be < 0 if the system clock was
					// changed meanwhile, consider if in doubt
					if (maxAgeInMillis > 0 && (fileAgeInMillis < 0 || fileAgeInMillis > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileManager.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// NOT_FOUND is kept apart from ERROR_LOADING so that the STATUS extra of the
				// not-loaded broadcast tells a missing file from a read failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets other components replace the shared playlist, for example before sending a SAVE intent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// ok becomes true only after save returns without an exception, so a null playlist, a null
		// or empty filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast.
		boolean ok = false;
		try {
			if (playlist != null && filename != null && !"".equals(filename)) {
				// Set before writing so that onDestroy leaves this loader alone and
				// isSavingOrExpanding reports true.
				setStatus(PlaylistStatus.SAVING);
				fileManager = new Playlist.PlaylistLoader(playlist);
				if (fileManager != null) {
					fileManager.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					ok = true;
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so callers set the status first; filename and id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without the service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A missing key gives UNKNOWN; a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Radio235801_PlaylistManager() {
		super("Radio235801_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancelling only sets the loader state; while SAVING the loader is skipped so the file write
	 * can finish, but the builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel loading but don't interrupt saving
		if (status != PlaylistStatus.SAVING) {
			if (fileManager != null && (
					fileManager.isPending() || 
					fileManager.isRunning()
					)
				) fileManager.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (
				expander.isPending() ||
				expander.isRunning()
				)
			) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.action.LOAD".equals(action)) {
				
				// Set first so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
				// Default is 1000*60*60*24 = 86,400,000 ms, one day; it fits in an int before
				// being widened to long.
				long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				// load playlist if file exists and it's fresh enough
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMillis);
					// The loader does not throw on cancel, so cancellation is checked after
					// loadPlaylist returns.
					if (cancelled
							|| (fileManager != null && fileManager.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						//could be cancelled by onDestroy()
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra says
				// which.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = null;
				String oldPlaylistID = null;
				// expand the current playlist
				oldPlaylist = currentPlaylist;
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; otherwise it
				// ends with ERROR_EXPANDING.
				if (oldPlaylist != null) {
					oldPlaylistID = oldPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// get filenames, titles, and types from resources and build playlist
				int filenamesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", 0);
				// All four array ids must be supplied, since each is passed to getStringArray and
				// the default is 0.
				int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filenameAfter = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
				// A missing filename passes this test and then ends in savePlaylist's error path.
				boolean saveAfter = !"".equals(filenameAfter) && 
						intent.getBooleanExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				// Checked before building so a CANCEL that arrived earlier skips the work.
				if (cancelled) {
					// the cancelled flag is set by onStartCommand()
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// build the expanded playlist with a new builder
						expander = new Playlist.PlaylistBuilder(
								oldPlaylist.id, 
								oldPlaylist.title);
						if (expander != null) {
							String[] filenames = res.getStringArray(filenamesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							// The builder gets the old id, title and metadata, so the expanded
							// playlist keeps the same id and receivers can match it.
							expander.description = oldPlaylist.description;
							expander.image = oldPlaylist.image;
							expander.author = oldPlaylist.author;
							expander.info = oldPlaylist.info;
							playlist = expander
									.addTracks(filenames, titles, descriptions, types)
									.build();
						}
					}
				}
				// Checked before the result, so a cancelled build is discarded even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					// the task was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so its SAVING, SAVED or
						// ERROR_SAVING status replaces EXPANDED, and save failures are reported
						// separately.
						if (saveAfter) {
							savePlaylist(playlist, filenameAfter);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistID);
						return;
					}
				}
			} else if ("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the job already
		// running; stopSelf leads to onDestroy, which cancels again.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileManager != null) fileManager.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
