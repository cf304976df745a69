/*
 * An IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread,
 * and reports each outcome through a broadcast. Every step is recorded by setStatus, both in a
 * field and in SharedPreferences, so the static isLoading, isExpanding and isSaving checks can
 * read it from any context without binding to the service. The static currentPlaylist ties the
 * actions together: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so EXPAND or SAVE
 * needs a playlist already set by a LOAD or by setCurrentPlaylist. CANCEL is handled in
 * onStartCommand, which runs on the main thread, so it can flag and cancel the tasks the worker is
 * busy with.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio133906_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader in use, either for a load or for a save; kept in a field so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set to true only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND
     * branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and by the static accessors.
     */
    private static Playlist currentPlaylist;

    public Radio133906_PlaylistManager() {
        super("Radio133906_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader is cancelled or
     * failed. When cancelled the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.fileTask = new Playlist.PlaylistLoader();
        if(this.fileTask != null) {
            try {
                // The time is taken before the load, so the age is measured from just before the
                // file is read.
                long now = System.currentTimeMillis();
                this.fileTask.load(this, fileName);
                // A cancelled load returns without changing the status, so the caller's
                // cancellation check can set CANCELLED_LOADING instead.
                if(this.fileTask.isCancelled() || (this.fileTask.hasFailed())) {
                    if(!this.fileTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - (this.fileTask.timestamp);
                // A maxAgeMillis of zero or less turns the age check off, and a timestamp in the
                // future (negative age) also counts as stale. Example: with the default 86,400,000
                // and a file saved 90,000,000 ms ago, age exceeds the limit and STALE is returned.
                if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.fileTask.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
            }
            catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio133906_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name goes straight to the ERROR_SAVING path below,
     * the same as an IOException. Only a successful save returns early with a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if((playlist != null) && ((fileName != null) && (!"".equals(fileName)))) {
            this.setStatus(PlaylistStatus.SAVING);

            // While the status is SAVING, onDestroy leaves this loader alone, so a save in
            // progress can finish.
            this.fileTask = new Playlist.PlaylistLoader(playlist);
            if(this.fileTask == null) {
                return;
            }

            try {
                this.fileTask.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", fileName);
                this.sendBroadcast(intent);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);

        this.broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus call that follows sees the new value at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the error status first, and
     * every caller in this class does.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", this.status.name());
        if(fileName != null) {
            intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        boolean result = Radio133906_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING ? true : false;
        return result;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        boolean result = true;
        PlaylistStatus current = Radio133906_PlaylistManager.readStatus(wrapper);
        // Returns true for EXPANDING as well as LOADING.
        if((current != PlaylistStatus.LOADING) && (current != PlaylistStatus.EXPANDING)) {
            result = false;
        }

        return result;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        boolean result = true;
        PlaylistStatus current = Radio133906_PlaylistManager.readStatus(wrapper);
        // Returns true for EXPANDING as well as SAVING.
        if((current != PlaylistStatus.SAVING) && (current != PlaylistStatus.EXPANDING)) {
            result = false;
        }

        return result;
    }

    private static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager", MODE_PRIVATE);
        // Gives UNKNOWN when no status has been stored yet. Enum.valueOf throws
        // IllegalArgumentException if the stored string matches no constant.
        if((prefs != null) && (prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way. The builder
        // is cancelled through its own method.
        if((this.status != PlaylistStatus.SAVING) && ((this.fileTask != null) && ((this.fileTask.isPending()) || (this.fileTask.isRunning())))) {
            this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if((this.expandTask != null) && ((this.expandTask.isPending()) || (this.expandTask.isRunning()))) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one
                // day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * (60 * (60 * 1000)));
                if((fileName != null) && (!"".equals(fileName))) {
                    Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so CANCELLED_LOADING is reported
                    // even when a playlist was returned.
                    if(this.cancelled || ((this.fileTask != null) && (this.fileTask.isCancelled())) || ((this.expandTask != null) && (this.expandTask.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else if(loaded != null) {
                        if (loaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is published before the broadcast, so receivers can
                            // read it through getCurrentPlaylist.
                            Radio133906_PlaylistManager.currentPlaylist = loaded;
                            loadedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // The STATUS extra carries whatever loadPlaylist left, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // Reached when the FILENAME extra is missing or empty.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.action.EXPAND".equals(action)) {
                // Rebuilds the current playlist from four string-array resources whose ids come in
                // extras. It keeps the source playlist's id, title, author, description, info and
                // image.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist source = Radio133906_PlaylistManager.currentPlaylist;
                if(source != null) {
                    String playlistId = source.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the flag extra is true and the file name is
                    // not the empty string. A missing (null) name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(fileName)) || (!intent.getBooleanExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
                    Playlist expanded = null;
                    // A cancellation that came in before the build stops here, before any
                    // resources are read.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    }
                    else if(source != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            this.expandTask = new Playlist.PlaylistBuilder(source.id, source.title);
                            if(this.expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expandTask.author = source.author;
                                this.expandTask.description = source.description;
                                this.expandTask.info = source.info;
                                this.expandTask.image = source.image;
                                expanded = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder takes priority over any playlist it returned.
                    if((this.expandTask != null) && (this.expandTask.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null, playlistId);
                    }
                    else if(expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // As with LOAD, the new playlist is stored before PLAYLIST_EXPANDED is
                            // sent.
                            Radio133906_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else {
                if("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.action.SAVE".equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    // If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
                    this.savePlaylist(Radio133906_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME"));
                }
                else {
                    "com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.action.CANCEL".equals(action);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect even while onHandleIntent is busy with an earlier intent. The intent is still
        // passed to super below.
        if((intent != null) && ("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if(this.fileTask != null) {
                this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(this.expandTask != null) {
                this.expandTask.cancel();
            }
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
