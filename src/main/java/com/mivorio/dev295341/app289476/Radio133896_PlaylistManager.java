package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev295341.app289476.Playlist.PlaylistBuilder;
import com.mivorio.dev295341.app289476.Playlist.PlaylistLoader;
import com.mivorio.dev295341.app289476.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} used to load, save, expand and cancel {@link Playlist}s.<br>
 * The last loaded or expanded {@link Playlist} is cached in memory, and the current status
 * is kept in a Shared Preferences file.<br>
 * <br>
 * A {@link Playlist} is only loaded while it is "fresh": by default its file may be at most
 * 24 hours old. Errors are broadcast together with the current status.
 */
public class Radio133896_PlaylistManager extends IntentService {
	// Intent Actions
	protected static final String ACTION_EXPAND = "com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.action.EXPAND";
	protected static final String ACTION_LOAD = "com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.action.LOAD";
	protected static final String ACTION_SAVE = "com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.action.CANCEL";

	// Broadcast Actions
	public static final String BCAST_ERROR = "com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.ERROR";
	public static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Extras
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = "com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Status is stored in this private preferences file so the static helpers below can read it
	 * from any Context without a running service.
	 */
	protected static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev295341.app289476.Radio133896.PlaylistManager";

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistBuilder playlistExpander;
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistStatus status;
	// Define a field to track cancellation.
	private volatile boolean cancelled;
	// Cached version of the currently loaded Playlist
	private static Playlist currentPlaylist;
	
	public Radio133896_PlaylistManager() {
		super("Radio133896_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Retrieves the cached Playlist from memory.
	 * @return	The currently cached Playlist or <code>null</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a specified Playlist
	 * @param pFilename		Filename of the Playlist
	 * @param pMaxAge		Maximum Age of a Playlist
	 * @return				<code>Playlist</code> instance or <code>null</code>
	 */
	private Playlist loadPlaylist(String pFilename, long pMaxAge) {
		Playlist lNewPlaylist = null;

        playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so the time spent loading does not count toward
				// the file's age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, pFilename);

				// A failure sets ERROR_LOADING; a cancel is reported by the caller. Null is returned.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Cancelled or failed: nothing is returned
					if (playlistFile.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return lNewPlaylist;
				}

                long lAge = currentTime - playlistFile.timestamp;
				// A max age of zero or less turns the check off. For example, with the default
				// 86,400,000 ms, a file written 25 hours ago gives 90,000,000 and is STALE. A
				// future timestamp gives a negative value and is STALE too.
				if (pMaxAge > 0 && (lAge < 0 || lAge > pMaxAge)) {
					// The file is older than the maximum age (or dated in the future)
					setStatus(PlaylistStatus.STALE);
					return lNewPlaylist;
				}

				lNewPlaylist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return lNewPlaylist;
	}
	
	/**
	 * Sets the cached version of the currently loaded Playlist
	 * @param pCurrentPlaylist
	 */
	static void setCurrentPlaylist(Playlist pCurrentPlaylist) {
		currentPlaylist = pCurrentPlaylist;
	}
	
	/**
	 * Saves a specified Playlist
	 * @param pOldPlaylist		The Playlist to be saved
	 * @param pFilename			Filename to save the Playlist to
	 */
	private void savePlaylist(Playlist pOldPlaylist, String pFilename) {
		// A null or empty name, or no Playlist, skips the write and goes straight to ERROR_SAVING
		// plus an error broadcast.
		if (pOldPlaylist != null && pFilename != null && !"".equals(pFilename)) {
			// onDestroy checks for SAVING and then does not cancel playlistFile, so a write in
			// progress is not cut short.
			setStatus(PlaylistStatus.SAVING);
			// Save the file
			playlistFile = new PlaylistLoader(pOldPlaylist);
			if (playlistFile == null) {
				return;
			}

			try {
				// Write the playlist to the file
				playlistFile.save(this, pFilename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction(BCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, pFilename);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pFilename, null);
	}
	
	/**
	 * Sets the current status and saves it to an SP file.
	 * @param pStatus	The new status
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		
		// commit() writes synchronously, so getStatus in another component sees the new value as
		// soon as this returns.
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 *  Broadcasts an error message
	 *  @param pFilename	Filename (as applicable)
	 *  @param pPlaylistId	PlaylistId (as applicable)
	 */
	private void broadcastError(String pFilename, String pPlaylistId) {
		Intent i = new Intent();
		i.setAction(BCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so setStatus must run before each call.
		i.putExtra(EXTRA_STATUS, status.name());
		if (pFilename != null)
			i.putExtra(EXTRA_FILENAME, pFilename);
		if (pPlaylistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		sendBroadcast(i);
	}

    /**
     * An utility method to access the last status of the Playlist Manager
     * @param pContext  Valid Context
     * @return          <code>true</code> if the last status of the Playlist Manager is <code>EXPANDING</code>
     */
	static boolean isExpanding(ContextWrapper pContext) {
		return getStatus(pContext) == PlaylistStatus.EXPANDING;
	}

    /**
     * An utility method to access the last status of the Playlist Manager
     * @param   pContext   Valid Context
     * @return  <code>true</code> if the last status of the Playlist Manager is <code>LOADING</code> or 
     * <code>EXPANDING</code>
     */
	static boolean isLoadingOrExpanding(ContextWrapper pContext) {
		PlaylistStatus lStatus = getStatus(pContext);
		return lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING;
	}


    /**
     * An utility method to access the last status of the Playlist Manager
     * @param	 pContext   Valid Context
     * @return  <code>true</code> if the last status of the Playlist Manager is <code>SAVING</code> or
     * 			 <code>EXPANDING</code>
     */
	static boolean isSavingOrExpanding(ContextWrapper pContext) {
		PlaylistStatus lStatus = getStatus(pContext);
		return lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * An utility method to access the last status of the Playlist Manager
	 * @param pContext	Valid Context
	 * @return  Last status
	 */
	private static PlaylistStatus getStatus(ContextWrapper pContext) {
		PlaylistStatus lStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = pContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			lStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return lStatus;
	}

    @Override
	public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// Cancel any unfinished load of the playlistFile
    	if (status != PlaylistStatus.SAVING && playlistFile != null 
					&& (playlistFile.isPending() || playlistFile.isRunning())) {
			// Skipped while SAVING, because the same playlistFile field holds the loader that is
			// writing the file.
			playlistFile.state = LoaderState.CANCELLED;
    	}

		// If still expanding a playlist, stop
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		Playlist lNewPlaylist;
		String lAction;
		int lFilesResId, lTitlesResId, lDescResId, lTrackTypesResId;
		String lFilename;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				lFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day; sending zero or a negative value accepts a file
				// of any age.
				long lMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (lFilename == null || "".equals(lFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(lFilename, null);
					return;
				}
	
				lNewPlaylist = loadPlaylist(lFilename, lMaxAge);
				
				// Checking if cancelled
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
								|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(lFilename, null);
					return;
				}

				if (lNewPlaylist == null)
					lAction = BCAST_PLAYLIST_NOT_LOADED;
				else
					lAction = BCAST_PLAYLIST_LOADED;
				
				Intent i = new Intent();
				i.setAction(lAction);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Only a successful load replaces the cache. NOT_LOADED carries the status so
				// receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
				if (lNewPlaylist != null) {
					currentPlaylist = lNewPlaylist;
					i.putExtra(EXTRA_FILENAME, lFilename);
				} else {
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, lFilename);
				}
				
				sendBroadcast(i);
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the specified CURRENT Playlist
				setStatus(PlaylistStatus.EXPANDING);

				// This takes a snapshot of the static cache; the cache changes only once expansion
				// succeeds.
				Playlist lOldPlaylist = currentPlaylist;
				
				if (lOldPlaylist != null) {
					String lOldPlaylistId = lOldPlaylist.id;
					// Each ID must name a string array resource; the default 0 is not a valid
					// resource ID.
					lFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					lTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					lDescResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					lTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean lSave;

					lFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra still allows lSave to be true; savePlaylist then
					// reports ERROR_SAVING.
					lSave = !"".equals(lFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

					lNewPlaylist = null;
					
					// Checking if canceled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lOldPlaylist.id);
						return;
					} else if (lOldPlaylist != null) {
						Resources lResources = getResources();
						if (lResources != null) {
							// The builder reuses the old id and name, so the expanded Playlist
							// keeps the same id.
							playlistExpander = new PlaylistBuilder(lOldPlaylist.id, lOldPlaylist.title);
							if (playlistExpander != null) {
								String[] lFiles, lTitles, lDescriptions, lTrackTypes;
	
								lFiles = lResources.getStringArray(lFilesResId);
								lTitles = lResources.getStringArray(lTitlesResId);
								lDescriptions = lResources.getStringArray(lDescResId);
								lTrackTypes = lResources.getStringArray(lTrackTypesResId);
								
								// Metadata is copied from the old Playlist so expansion changes
								// only the tracks.
								playlistExpander.info = lOldPlaylist.info;
								playlistExpander.author = lOldPlaylist.author;
								playlistExpander.description = lOldPlaylist.description;
								playlistExpander.image = lOldPlaylist.image;
	
								lNewPlaylist = playlistExpander.addTracks(lFiles, lTitles, lDescriptions, lTrackTypes).build();
							}
						}
					}

					// This check runs after build, so a cancel that arrives while tracks are being
					// added discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lOldPlaylistId);
						return;
					}
					
					if (lNewPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (lNewPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = lNewPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, lNewPlaylist.id);
							sendBroadcast(i);
						}

						// Save the new playlist
						if (lSave)
							savePlaylist(lNewPlaylist, lFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, lOldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current Playlist
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again before writing.
				lFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, lFilename);					
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand
			}
		}
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel/Stop action.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This is never cleared, so every later intent handled by this instance counts as
				// cancelled.
				cancelled = true;
				
				// Cancel any unfinished load of the PlaylistLoader
				if (playlistFile != null) {
					playlistFile.state = LoaderState.CANCELLED;
				}
	
				// If still expanding a playlist, stop
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the IntentService as soon as possible...
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
