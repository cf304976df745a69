/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. The static currentPlaylist ties the actions together:
 * Load sets it, Expand builds a new playlist from it and replaces it, and Save writes it out, so
 * Expand and Save need an earlier successful Load or a setCurrentPlaylist call. setStatus stores
 * each stage in a field and in SharedPreferences, so the static isLoading, isExpanding and
 * isSaving helpers can read it from any ContextWrapper, and error broadcasts carry it. A Cancel
 * intent is handled in onStartCommand on the main thread: it sets a flag, cancels the loader and
 * builder, and stops the service.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio235804_PlaylistManager extends IntentService {

    static final String Action_Load = "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.action.LOAD";
    static final String Action_Expand = "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.action.EXPAND";
    static final String Action_Save = "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.action.SAVE";
    static final String Action_Cancel = "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.action.CANCEL";

    static final String Broadcast_PlaylistLoaded = "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String Broadcast_PlaylistNotLoaded = "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String Broadcast_PlaylistExpanded = "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String Broadcast_PlaylistSaved = "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String Broadcast_Error = "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.ERROR";

    static final String Extra_Filename = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME";
    static final String Extra_MaxAgeMillisecs = "com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String Extra_Status = "com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS";
    static final String Extra_PlaylistId = "com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID";
    static final String Extra_FilesResId = "com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID";
    static final String Extra_TitlesResId = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID";
    static final String Extra_DescriptionsResId = "com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String Extra_TrackTypesResId = "com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String Extra_SaveAfterExpanding = "com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours (24 × 60 × 60 × 1000 ms); used when a Load intent carries no max-age extra.
     */
    private static final long MAX_AGE_DEFAULT_MILLISECS = 86400000L;

    private static final String PreferencesId = "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager";
    private static final String PreferenceName_Status = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is still there for a later Expand or Save
     * after the service has stopped.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that Expand and Save will use without running a Load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio235804_PlaylistManager() {
        super("Radio235804_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop the loader if it's currently executing - unless saving is in progress.
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist puts its own loader in this same field, so cancelling it while SAVING
            // would hit the save rather than a load.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Ensure the builder is cancelled.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        // A null intent is ignored and no status is written.
        if (intent != null) {
            String action = intent.getAction();
            if (Action_Load.equals(action)) {
                // Read 'LOAD' action parameters.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Extra_Filename);
                long maxAge = intent.getLongExtra(Extra_MaxAgeMillisecs, MAX_AGE_DEFAULT_MILLISECS);

                // An empty name is passed on to broadcastError and so appears in the error
                // broadcast, but a null name is left out.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Attempt to load playlist from the specified file.
                playlist = loadPlaylist(fileName, maxAge);
                // Checks the service-wide flag and each worker's own cancel state. The flag is
                // never cleared, so once a Cancel arrives, every later Load handled by this
                // instance ends here.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist == null) {
                    // Loading failed - inform any listeners.
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(Broadcast_PlaylistNotLoaded);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING),
                    // so receivers can tell the cases apart.
                    bcastIntent.putExtra(Extra_Status, status.name());
                    bcastIntent.putExtra(Extra_Filename, fileName);
                    sendBroadcast(bcastIntent);
                }
                else {
                    // Loading succeeded - inform any listeners.
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(Broadcast_PlaylistLoaded);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success; a failed load leaves the previous playlist in
                    // place.
                    currentPlaylist = playlist;
                    bcastIntent.putExtra(Extra_Filename, fileName);
                    sendBroadcast(bcastIntent);
                }
            }

            else if (Action_Expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Grab details of playlist to expand.
                Playlist previous = currentPlaylist;

                // Make sure we've got something to expand.
                if (previous == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before building so that the cancel and error broadcasts below can still
                // name the playlist.
                String playlistId = previous.id;
                // Missing extras default to 0, which is never a valid resource id, so callers must
                // supply all four array ids.
                int filesResId = intent.getIntExtra(Extra_FilesResId, 0);
                int titlesResId = intent.getIntExtra(Extra_TitlesResId, 0);
                int descriptionsResId = intent.getIntExtra(Extra_DescriptionsResId, 0);
                int trackTypesResId = intent.getIntExtra(Extra_TrackTypesResId, 0);
                String fileToSaveTo = intent.getStringExtra(Extra_Filename);
                // A null file name passes this test; savePlaylist then rejects it, sets
                // ERROR_SAVING and broadcasts an error.
                boolean saveAfterExpanding = !"".equals(fileToSaveTo) && intent.getBooleanExtra(Extra_SaveAfterExpanding, false);
                playlist = null;

                // Check that we're still wanted.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previous.id);
                    return;
                } else {
                    // Fetch the resources that specify the entries and details of those entries
                    // within the playlist to be expanded.
                    Resources r = getResources();
                    if (r != null) {
                        // Stored in the field before building so that onStartCommand and onDestroy
                        // can cancel it while addTracks or build is running.
                        playlistBuilder = new Playlist.PlaylistBuilder(previous.id, previous.title);
                        if (playlistBuilder != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // Populate the playlistBuilder's other properties from the 'previous' playlist.
                            playlistBuilder.info = previous.info;
                            playlistBuilder.image = previous.image;
                            playlistBuilder.description = previous.description;
                            playlistBuilder.author = previous.author;

                            playlist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // The builder can be cancelled from the main thread while build() runs. That case
                // is reported as a cancellation rather than as ERROR_EXPANDING.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Signal success.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Report back to any listening UI.
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(Broadcast_PlaylistExpanded);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    bcastIntent.putExtra(Extra_PlaylistId, playlist.id);
                    sendBroadcast(bcastIntent);

                    // Runs after the EXPANDED broadcast, so receivers see it first, followed by
                    // either SAVED or an ERROR_SAVING error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileToSaveTo);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (Action_Save.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(Extra_Filename);
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (Action_Cancel.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a Cancel takes effect even while the worker is still busy
        // with an earlier intent.
        if (intent != null && Action_Cancel.equals(intent.getAction())) {
            // Flag that any new processes are no longer wanted.
            cancelled = true;

            // Stop any ongoing asynchronous processes.
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Direct the service to stop itself.
            // NB. This results in this service's onDestroy method being called, which
            // also cancels the loader and builder if they are still running.
            stopSelf();
        }
        // The Cancel intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        // Kept in a field so that a Cancel or onDestroy can mark it cancelled during load().
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Take timestamp reference for age checks.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);

                // A cancelled loader yields null and leaves the status as LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Check the age of the stored playlist against the maximum allowed (0 or less means unlimited).
                long playlistAge = now - playlistLoader.timestamp;
                // A negative age means the stored timestamp is later than now, and that case is
                // also treated as stale.
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only when it is fresh enough, so a stale file is never
                    // turned into a playlist.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips the save and falls through to the error
        // report below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces whatever loader the field held, including one left from an earlier Load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // Report back to any listening UI.
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(Broadcast_PlaylistSaved);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(Extra_Filename, fileName);
                sendBroadcast(bcastIntent);

                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change also goes through this method. commit() writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Register the status in shared preferences.
        SharedPreferences prefs = getSharedPreferences(PreferencesId, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            // Persist this status.
            if (editor != null) {
                editor.putString(PreferenceName_Status, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so setStatus must be called first, as every caller
     * here does.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(Broadcast_Error);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(Extra_Status, status.name());
        if (fileName != null) {
            bcastIntent.putExtra(Extra_Filename, fileName);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(Extra_PlaylistId, playlistId);
        }
        sendBroadcast(bcastIntent);
    }

    /**
     * These static helpers read the persisted status, so they work even when no service instance
     * exists. isLoading and isSaving both also return true while EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN if no status has ever been stored; otherwise it converts the enum name
     * written by setStatus.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PreferencesId, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PreferenceName_Status)) {
            status = PlaylistStatus.valueOf(prefs.getString(PreferenceName_Status, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

}
