/*
 * Runs playlist work on the IntentService worker thread, one request at a time. LOAD reads a
 * playlist file and keeps it only if its timestamp is within a maximum age. EXPAND rebuilds the
 * held playlist from four string-array resources and can then save it, and SAVE writes the held
 * playlist to a file, so EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist. The held
 * playlist lives in a static field, and each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, which the static query methods read. Results go out as
 * default-category broadcasts, and CANCEL is acted on in onStartCommand so it can interrupt a
 * running request.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Manages background playlist loading, expanding and saving.
 */
public class Radio133910_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and by callers through setLoadedPlaylist and getLoadedPlaylist;
	 * replaced on a successful LOAD or EXPAND, read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; error broadcasts report its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared here, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader from the latest load or save, so a cancel or onDestroy can reach it while
	 * it runs.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistBuilder expander;
	
	public Radio133910_PlaylistManager() {
		super("Radio133910_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a CANCEL is seen at once rather than queued
		// behind the running request; the intent still goes to super and is queued, where
		// onHandleIntent ignores it.
		String action = intent != null ? intent.getAction() : null;
		if (intent != null && "com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader created for saving is left alone, so a save in progress is not cut short by
		// destruction.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename,maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled  || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = p;
							i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the held playlist; with none, the outer else reports ERROR_EXPANDING
				// with no id.
				Playlist p = loadedPlaylist;
				if (p != null) {
					// Kept in a local so the id can still be reported after the expansion fails or
					// is cancelled.
					String pid = p.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
					// Needs both the flag and a non-empty name; a null filename passes this test,
					// but savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expanded = null;
					// A CANCEL already seen stops here, before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p == null) {
						expanded = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expanded = null;
						} else {
							// Stored in the field so a CANCEL arriving during the build can call
							// cancel on it; id and title come from the held playlist and the other
							// metadata is copied below.
							expander = new Playlist.PlaylistBuilder(p.id, p.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.author = p.author;
								builder.image = p.image;
								builder.info = p.info;
								builder.description = p.description;
								expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expanded = null;
							}
						}
					}
					// A cancel during the build takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The held playlist is replaced before the broadcast, so receivers
							// calling getLoadedPlaylist get the expanded one.
							loadedPlaylist = expanded;
							i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so receivers see
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever playlist is held; with none held or a null or empty filename,
				// this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Each identifier is added only when non-null; the status is read from the field, so callers
	 * set it first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
	 * filename or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy, seeing status SAVING, leaves this save running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
		        i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
		        sendBroadcast(i);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or is not found. Status becomes
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING, and is left unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// The time is taken before loading, so the load's own duration is not added to the
				// file's age.
				long curTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without touching the status, which stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					p = null;
				} else {
					// We were able to load a Playlist using the specified Filename. Now check whether the file was not too old ... first, compare the file date
					// with the current time
					long age = curTimeMillis - loader.timestamp; 
					// A maxAgeMillis of 0 or less turns the check off. A future timestamp (age < 0)
					// counts as stale. With the default 86,400,000, a file 90,000,000 ms old is
					// STALE.
					if (maxAgeMillis > 0 && (age < 0 ||  age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
						// this Playlist is not too old, so read it now and return immediately with it
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} else {
				p = null;
			}
		} catch (FileNotFoundException e) {
			// Caught before its parent IOException, so a missing file is reported as NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
	
	/**
	 * Uses commit, which writes synchronously, so a getStatus from another component right
	 * afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences p = getSharedPreferences("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager",Context.MODE_PRIVATE);
        if (p != null) {
        	SharedPreferences.Editor e = p.edit();
        	if (e != null) {
        		e.putString("STATUS", status.name());
        		e.commit();
        	}
        }
	}
	
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any context and outlives
	 * the service instance; UNKNOWN when nothing is stored.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager",Context.MODE_PRIVATE);
        if (p != null) {
        	if (p.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
	}
}
