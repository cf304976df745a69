/*
 * An IntentService that loads a playlist from a file, expands the current playlist into tracks
 * built from resource string arrays, and saves a playlist, reporting each outcome by broadcast.
 * Progress is kept in a volatile status field and mirrored into SharedPreferences, so other
 * components can query it through the static is… helpers even when no instance is running. A
 * successful load or expand is published through the static currentPlaylist, not inside the
 * broadcast, so receivers fetch it with getPlaylist. Cancelling happens in onStartCommand on the
 * main thread. It sets cancelRequested, cancels the loader or builder and stops the service, and
 * onHandleIntent checks these after each step.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio133917_PlaylistManager extends IntentService {
    
	// constants
	private static final String PREFS_NAME = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager";
	/**
	 * Key under which setStatus stores the PlaylistStatus name, which readStatus turns back into
	 * an enum with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	public static final String ACTION_LOAD = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILENAME = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
	// variables
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Only ever set to true here, so once a cancel arrives it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio133917_PlaylistManager() {
		super("Radio133917_PlaylistManager");
	}

	/**
	 * The playlist is static, so every caller in the process shares it, and each successful load
	 * or expand replaces it.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The status is read from preferences rather than the field, so the answer reflects the last
	 * setStatus of any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING satisfies both this check and isSavingOrExpanding, because expanding may be
	 * followed by a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String strStatus = prefs.getString(PREF_STATUS, status.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}

	/**
	 * The field is updated first so broadcasts read the new value. commit() writes synchronously,
	 * so readStatus sees the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences.Editor prefsEditor;
		SharedPreferences prefs;
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, this.status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Puts the current status name in the error broadcast so receivers can tell which step failed.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String strFilename, String strPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (strFilename != null) {
			intent.putExtra(EXTRA_FILENAME, strFilename);
		}
		
		if (strPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
		}
		
		sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to
	 * ERROR_SAVING. The loader field is reused for saving so that onDestroy, seeing SAVING, leaves
	 * it alone.
	 */
	private void savePlaylist(Playlist playlist, String strFilename) {
		boolean success = false;
		
		if ((playlist != null) && (strFilename != null) && !"".equals(strFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, strFilename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, strFilename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
				
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFilename, null);
		}
	}
	
	/**
	 * Returns a playlist only when the status ends as FRESH. Otherwise it returns null with the
	 * status set to STALE, ERROR_LOADING or NOT_FOUND, or left unchanged if the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String strFilename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// load the playlist from file
				long now = System.currentTimeMillis();
				// The time is taken before the load, so the time the load itself takes does not
				// count toward the file's age.
				loader.load(this, strFilename);
				// A cancelled load leaves the status unchanged and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMillis = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off. With maxAge 86,400,000 and
					// a timestamp 25 hours old, the age is 90,000,000, which is more than maxAge,
					// so the result is STALE. A timestamp in the future gives a negative age and
					// is also STALE.
					if ((maxAge > 0) && ((ageInMillis < 0) || (ageInMillis > maxAge))) {
						// this playlist was saved too long ago, so don't use it
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// A loader that is saving is not cancelled, so a save already in progress can finish
		// writing its file.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) &&
				(loader.isRunning() || loader.isPending())) {
				// The loader is cancelled by setting its state directly, while the builder has its
				// own cancel().
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((builder != null) &&
			(builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);   // default to 24 hours
				boolean success = false;

				if ((strFilename != null) && !"".equals(strFilename)) {
					Playlist playlist = loadPlaylist(strFilename, maxAge);
					// Any of the three cancel signals wins over the load result and is reported as
					// CANCELLED_LOADING.
					if (!cancelRequested &&
						((loader == null) || !loader.isCancelled()) &&
						((builder == null) || !builder.isCancelled())) {
						if (playlist != null) {
							success = true;
							if (playlist != null) {
								Intent msg = new Intent();
								msg.setAction(BROADCAST_PLAYLIST_LOADED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								// we know it's loaded, so no need to send the whole playlist,
								// just put it in the active playlist to indicate it's ready
								currentPlaylist = playlist;
								msg.putExtra(EXTRA_FILENAME, strFilename);
								sendBroadcast(msg);
							}
						} else {
							// A null result that was not cancelled sends NOT_LOADED with the
							// status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING). It
							// returns early so no error broadcast follows.
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							msg.putExtra(EXTRA_STATUS, status.name());
							msg.putExtra(EXTRA_FILENAME, strFilename);
							sendBroadcast(msg);
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(strFilename, null);
						return;
					}
					
				}
				// Reached without success only when the filename extra is null or empty.
				if (!success) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFilename, null);
				}
			} 
			
			else if (ACTION_EXPAND.equals(action)) {
				// expand the files of the current playlist into individual tracks
				// and broadcast the expanded playlist
				setStatus(PlaylistStatus.EXPANDING);
				boolean success = false;
				String strFilename = null;
				Playlist playlist = null;
				// currentPlaylist is copied into a local once, so a change made by another caller
				// during the build does not affect this run.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String strPlaylistId = playlistToExpand.id;
				
				// A missing extra gives resource id 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				strFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a filename that is not "". A null
				// filename still passes here, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(strFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the id, title, info, author, image and
						// description of the source, and takes its tracks from the four parallel
						// resource arrays.
						builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
						if (builder != null) {
							String[] saFiles = res.getStringArray(filesResId);
							String[] saTitles = res.getStringArray(titlesResId);
							String[] saDescriptions = res.getStringArray(descriptionsResId);
							String[] saTrackTypes = res.getStringArray(trackTypesResId);
							builder.info = playlistToExpand.info;
							builder.author = playlistToExpand.author;
							builder.image = playlistToExpand.image;
							builder.description = playlistToExpand.description;
							playlist = builder.addTracks(saFiles, saTitles, saDescriptions, saTrackTypes).build();
						}
					}
				}

				// A cancel is checked after the build and takes priority over a playlist that was
				// built.
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, strPlaylistId);
					return;
				} else if (playlist != null) {
					success = true;
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// we know it's expanded, so no need to send the whole playlist,
						// just put it in the active playlist to indicate it's ready
						currentPlaylist = playlist;
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(msg);
					}
					
					// The save runs in the same job after the EXPANDED broadcast, so receivers may
					// see the status move on to SAVING or SAVED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, strFilename);
					}
				}
				
				if (!success) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, strPlaylistId);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// do absolutely NOTHING
				// the actual cancel occurs in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, so the cancel
			// reaches work that is already running on the worker thread instead of waiting its
			// turn in the queue.
			if (ACTION_CANCEL.equals(action)) {
				// cancel right away, even though this command is still waiting in the queue
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}
				this.stopSelf();
			}
		}
		// super still queues every intent, including ACTION_CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
