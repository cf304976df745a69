/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, one intent at a time. Each step records a PlaylistStatus both in a field and in a
 * private SharedPreferences file, so the static isLoading, isSaving and isExpanding checks can
 * read it from any context, even after this instance is gone. Results go out as broadcasts in the
 * default category, carrying the status name, filename or playlist id. The playlist itself travels
 * through the static currentPlaylist: loads and expansions set it, expansions and saves read it,
 * so an expand or save needs a playlist already set. A cancel intent is handled in onStartCommand
 * on the main thread, where it flags the running loader or builder and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous
 * loading, saving and expanding of playlists.
 */
public class Radio235805_PlaylistManager extends IntentService {
    // String constants used for Intent actions, extras and preferences
    private static final String PACKAGE_NAME = "com.mivorio.dev295341.app289476";
    /**
     * Besides being the prefix of every action, this is the name of the preferences file that
     * holds the persisted status under the key STATUS.
     */
    private static final String SHARED_PREF_NAME = PACKAGE_NAME+".Radio235805.PlaylistManager";
    public static final String ACTION_LOAD = SHARED_PREF_NAME+".action.LOAD";
    public static final String ACTION_SAVE = SHARED_PREF_NAME+".action.SAVE";
    public static final String ACTION_EXPAND = SHARED_PREF_NAME+".action.EXPAND";
    public static final String ACTION_CANCEL = SHARED_PREF_NAME+".action.CANCEL";
    public static final String EXTRA_FILENAME = PACKAGE_NAME+".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME+".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME+".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PACKAGE_NAME+".PlaylistManager.extra.STATUS";
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME+".Radio235805.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME+".Radio235805.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME+".Radio235805.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME+".Radio235805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME+".Radio235805.PlaylistManager.broadcast.ERROR";

    // The loader used to read/write playlist files
    private volatile Playlist.PlaylistLoader loader;
    // The builder used to transform raw lists into fully-fledged Playlists
    private volatile Playlist.PlaylistBuilder expander;
    // The most recently loaded or built Playlist
    private static Playlist currentPlaylist;
    // The current status of a loaded Playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // If true, any current processing should be cancelled
    private volatile boolean cancelled;

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public Radio235805_PlaylistManager() {
        super("Radio235805_PlaylistManager");
    }

    /**
     * @return The currently loaded playlist, if any, or null
     */
    static Playlist getCurrentPlaylist() {
        // Set by the load and expand broadcasts and by setCurrentPlaylist; null until one of those
        // runs in this process.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio235805_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    // see if there is a stored status of SAVING, EXPANDING or LOADING from a previous instance
    private static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences file is missing or has never had a STATUS written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Leaves a save in progress running; only a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An unfinished builder is cancelled whatever the status, so an expansion never outlives
        // the service.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching the status.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any work, so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            // A null or empty filename fails at once with ERROR_LOADING; no loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over any result: even a loaded playlist is dropped and
                // CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                    broadcastLoadedPlaylist(playlist, filename);
                else {
                    // No playlist and no cancel: the broadcast carries whatever status
                    // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion starts from the playlist set by an earlier load, expand or
            // setCurrentPlaylist; with none it fails as ERROR_EXPANDING.
            Playlist preExpandedPlaylist = currentPlaylist;
            if (preExpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = preExpandedPlaylist.id;
            String filename = null;
            boolean saveAfterExpanding = false;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            // All four ids must name string-array resources; the four arrays are passed to
            // addTracks together.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save needs the flag and a non-empty filename; a null filename passes this test but
            // savePlaylist then rejects it with ERROR_SAVING.
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
            // A cancel that arrived before this point skips building altogether.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else {
                Resources res = getResources();
                if (res != null) {
                    // The builder starts from the current playlist's id and title.
                    expander = new Playlist.PlaylistBuilder(preExpandedPlaylist.id, preExpandedPlaylist.title);
                    if (expander != null) {
                        // carry the remaining playlist properties over to the builder
                        expander.author = preExpandedPlaylist.author;
                        expander.image = preExpandedPlaylist.image;
                        expander.description = preExpandedPlaylist.description;
                        expander.info = preExpandedPlaylist.info;
                        // Tracks come from the four resource arrays; build() yields the expanded
                        // playlist, or null when it fails.
                        playlist = expander.addTracks(
                                res.getStringArray(filesResId),
                                res.getStringArray(titlesResId),
                                res.getStringArray(descriptionsResId),
                                res.getStringArray(trackTypesResId))
                                .build();
                    }
                }
            }
            // A cancel delivered through onStartCommand while building shows up here and discards
            // the result.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else {
                if (playlist != null) {
                    // EXPANDED is set and broadcast first, which also replaces currentPlaylist; an
                    // optional save then moves the status on to SAVING and SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    broadcastExpandedPlaylist(playlist, playlist.id);
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when it is fresh. A maxAgeMillis of 0 or less turns off the age
     * check. If the loader is cancelled, the status stays LOADING; if it has an error, the status
     * becomes ERROR_LOADING. Either way null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus newStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the time of this request, taken before the read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) // nothing to read
                    ;
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    long fileAge = now - loader.timestamp;
                    // Example: with maxAgeMillis 3,600,000 a file stamped 7,200,000 ms ago is
                    // STALE and null is returned; a timestamp in the future gives a negative age,
                    // which also counts as stale unless the check is off.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other read errors so receivers can tell
                // absence from failure.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Null playlist or null or empty filename: ERROR_SAVING is set and broadcast without
        // writing anything.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one wrapping this playlist, so a cancel request
            // reaches the saver in use.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastExpandedPlaylist(Playlist playlist, String playlistId) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending so a receiver calling getCurrentPlaylist gets
            // this playlist; the intent itself carries only the id.
            currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(resultIntent);
        }
    }

    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as for expansion: the shared playlist is set first, and the intent
            // carries only the filename.
            currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(resultIntent);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field serves broadcasts from this instance; commit writes the preference
        // synchronously, so readStatus sees the new value as soon as this returns.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled; filename and
        // playlist id are added only when known.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(resultIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, ahead of the worker queue, so a load or expansion already in
        // progress can see the flags. The cancel intent is still passed to super and queued, where
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
