/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling queued
 * requests one at a time and reporting each outcome by broadcast. A LOAD reads a file through a
 * loader, accepts it only if its timestamp is within a maximum age, and makes it the process-wide
 * current playlist. An EXPAND builds a full playlist from that current one plus four string-array
 * resources, and can then save it; a SAVE writes the current playlist to a file. Each step records
 * a status in a field and in shared preferences, so the static queries can read it from any
 * context. A CANCEL is handled in onStartCommand on the main thread, setting flags that the worker
 * checks after loading or building.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio235803_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; replaced only by a successful load or
     * expand, or through setCurrentPlaylist. EXPAND and SAVE read it, so one of those must have
     * run first.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread; setStatus also copies
     * it to preferences for the static queries.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    // We need these for testing cancellation ...
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in fields so onStartCommand and onDestroy, running on the main thread, can reach the
     * work in progress on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Radio235803_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super(Radio235803_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status is set
     * for stale, missing, failed and IO errors, but a cancelled load leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // The time is taken before reading, so age is measured from the request. With the
                // default limit of 86,400,000 ms, a file stamped 23 hours earlier gives 82,800,000
                // ms and is FRESH.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long ageInMillisecs = (now - loader.timestamp);

                    // A limit of zero or less turns the age check off. A timestamp in the future
                    // gives a negative age and counts as STALE. A file 25 hours old gives
                    // 90,000,000 ms against the 86,400,000 ms default, so null is returned.
                    if ((maxAgeInMillisecs <= 0L) || ((ageInMillisecs >= 0L) && (ageInMillisecs <= maxAgeInMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    /**
     * Lets other code provide the playlist that EXPAND and SAVE use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Bad arguments and IOException both end in ERROR_SAVING with an ERROR broadcast carrying the
     * file name. On success the status goes SAVING, then SAVED, then a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String toFileName) {
        boolean saved = false;
        if ((playlist != null) && (toFileName != null) && !"".equals(toFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so cancellation in onStartCommand now targets this save.
            // onDestroy skips the loader while the status is SAVING, so a running write is not
            // cancelled there.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, toFileName);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", toFileName);
                    sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toFileName, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value once this returns. The
     * preference file name and the STATUS key must match readStatus.
     */
    private void setStatus(PlaylistStatus state) {
        status = state;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", state.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers the cause, such as ERROR_SAVING or
     * CANCELLED_EXPANDING. The file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These read the persisted status rather than a field, so they work without a service
     * instance. The value stays until the next setStatus, so it describes the latest recorded
     * step.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager", MODE_PRIVATE);
        if ((pref != null) && pref.contains("STATUS")) {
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
        // A loader is left to finish while saving; otherwise a pending or running load is marked
        // cancelled. A pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
                // The default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, that is one day.
                long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", (24L * 60L * 60L * 1000L));
                // A missing or empty file name fails at once, without creating a loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Checked before the null test, because a cancelled load also returns null and
                    // would otherwise be reported as PLAYLIST_NOT_LOADED.
                    boolean cancelledOrInterrupted = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                    if (cancelledOrInterrupted) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH, as set in loadPlaylist; only the current
                            // playlist changes.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // The STATUS extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why
                        // nothing was loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;

                // The current playlist supplies the id, title and metadata. Without one the
                // request ends in ERROR_EXPANDING with no id.
                Playlist skeleton = Radio235803_PlaylistManager.getCurrentPlaylist();
                if (skeleton != null) {
                    playlistId = skeleton.id;

                    int filesArrayResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a file name that is not empty. A missing name
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveExpandedPlaylist = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before building is reported here. The status test
                    // further down prevents a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                        playlist = null;
                    } else if (skeleton != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a CANCEL can reach it while
                            // addTracks and build run.
                            expander = new Playlist.PlaylistBuilder(skeleton.id, skeleton.title);
                            if (expander != null) {
                                String[] fileUris = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                                // Metadata is copied from the skeleton; the tracks come from the
                                // four resource arrays passed together to addTracks.
                                expander.description = skeleton.description;
                                expander.image = skeleton.image;
                                expander.author = skeleton.author;
                                expander.info = skeleton.info;

                                playlist = expander.addTracks(fileUris, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // This catches a cancel that arrived while the playlist was being built.
                    boolean cancelledOrInterrupted = (expander != null && expander.isCancelled());
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before building.
                    } else if (cancelledOrInterrupted) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The current playlist is replaced and announced before the optional save,
                        // which then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = Radio235803_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do - set by onStartCommand, below.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);

    }

}
