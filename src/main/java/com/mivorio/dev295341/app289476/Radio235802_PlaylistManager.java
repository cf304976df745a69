/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, chosen by the
 * intent action, and reports each outcome as a broadcast carrying the filename, playlist id or
 * status in extras. The playlist produced by a successful load or expand is kept in the static
 * currentPlaylist. EXPAND and SAVE take currentPlaylist as their input, so they need one set
 * earlier by LOAD, EXPAND or setCurrentPlaylist. Every status change is stored both in a field and
 * in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read
 * it from any context. A CANCEL intent is acted on in onStartCommand on the main thread, where it
 * sets volatile flags that the worker checks between steps.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio235802_PlaylistManager extends IntentService
{
    /**
     * In-memory copy of the last status set on this instance; broadcastError and the
     * PLAYLIST_NOT_LOADED extra read it.
     */
    private volatile PlaylistStatus status;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread; loader is replaced for every load and every
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set to true only by a CANCEL intent and never cleared here, so later LOAD and EXPAND
     * requests handled by this instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it changes only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio235802_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio235802_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null on any failure, with status set to STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled read returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try
            {
                // now is read before the file is loaded, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read leaves the status at LOADING; onHandleIntent then sees
                // loader.isCancelled() and switches it to CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // A stored playlist older than maxAgeMillis (or dated in the future) is stale
                long age = now - loader.timestamp;
                // With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms before now
                // gives an age of 90,000,000, which is stale; a maxAgeMillis of 0 or less skips
                // the check and accepts any age.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The Playlist is built only after the age check passes, so a stale file is never
                // turned into a playlist.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        else
            return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Ends in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an ERROR broadcast;
     * whatever status the caller set beforehand is overwritten either way.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename fails before any write; when filename is
        // null the error broadcast has no FILENAME extra.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader with a wrapper around this playlist makes a later CANCEL or onDestroy
        // act on this save's loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached only when save threw IOException; the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the enum name is written under STATUS; commit() writes
     * synchronously, so the static getStatus readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // Persist the status so it survives service restarts
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name()).commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so callers set the error status before
     * calling; a null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expand runs.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus storedStatus = getStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus storedStatus = getStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads preferences rather than the field, so it works without a running instance; returns
     * UNKNOWN if nothing was stored, and a stored string that names no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = context.getSharedPreferences("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            storedStatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // An active loader is marked cancelled unless the status is SAVING; an active expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Handles one intent at a time on the worker thread; a null intent does nothing.
        if (intent != null)
        {
            String action = intent.getAction();
            Playlist playlist;
            Resources resources;
            if ("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day, DateUtils.DAY_IN_MILLIS, which is
                // 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                playlist = null;
                // Null and empty filenames both fail before loadPlaylist; the error broadcast
                // omits FILENAME for null but carries the empty string.
                if (filename == null)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                if ("".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a CANCEL during the read
                    // reports CANCELLED_LOADING even if a playlist came back; expander may still
                    // hold the builder from an earlier EXPAND on this instance, and its cancel
                    // state counts here too.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast so that receivers
                            // calling getCurrentPlaylist get the new playlist; the status stays
                            // FRESH, as set by loadPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries the status loadPlaylist() left behind. That is NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else
            if ("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.action.EXPAND".equals(action))
            {
                // The source is whatever currentPlaylist holds; without one the branch ends in
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = getCurrentPlaylist();
                int filesResId = 0;
                int titlesResId = 0;
                String playlistId = null;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                playlist = null;
                if (source != null)
                {
                    playlistId = source.id;
                    // Each extra is a string-array resource id defaulting to 0; the four arrays
                    // are read below and passed together to addTracks.
                    filesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    else
                        saveAfterExpanding = false;
                    // A CANCEL that arrived before this point ends the expand without building
                    // anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else
                    if (source != null)
                    {
                        resources = getResources();
                        if (resources != null)
                        {
                            // Id and title go through the constructor, and description, image,
                            // author and info are copied from the source; the tracks come from the
                            // four resource arrays.
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.image = source.image;
                                expander.author = source.author;
                                expander.info = source.info;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                playlist = null;
                            }
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                    // Checked after build, so a cancel that arrives mid-build discards the result
                    // even when build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces currentPlaylist before the
                                // broadcast, as in LOAD.
                                currentPlaylist = playlist;
                                expandedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(expandedIntent);
                            }
                            // Saving follows the EXPANDED broadcast, so the status then moves on
                            // to SAVING and ends in SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME"));
            } else
            if ("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before IntentService queues it, so a
     * CANCEL takes effect while a LOAD or EXPAND is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // The CANCEL intent is still passed to super below, and onHandleIntent takes no action
            // for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
