/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a play/pause/stop bar, a seek bar and a blinking time label. In onCreate the playlist is either
 * requested from Radio235801_PlaylistManager as a saved JSON file or built directly from resource
 * arrays. Manager results arrive in PlaylistManagerReceiver, which reconciles the new list with
 * the service's list through attachToServicePlaylist before setupList binds it to the adapter.
 * onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so the receivers and the service reference are only live between those two
 * calls. Per-row context actions are dispatched by menu group id, and the sound-setting actions
 * pass through write-settings and storage-permission steps that carry the request in pendingType
 * and pendingPosition.
 */
package com.mivorio.dev295341.app289476;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, which is why setupList passes this three times.
 */
public class Radio235801 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Set to true once by the static initializer when the class is loaded, and shared by every
     * instance.
     */
    private static boolean initialized;
    /**
     * Created once per class load and shared by all instances; isParentReachable asks it about
     * this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;

    /**
     * Registered in onStart for the two SetRingtoneService actions that setAsSound's request can
     * lead to, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both recognised actions are accepted without changing the screen; any other action
            // falls through the chain untouched.
            if ("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if (
                    "com.mivorio.dev295341.app289476.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }
    /**
     * Broadcast receiver for playlist loading and expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the manager's broadcast action: a loaded or expanded playlist replaces the
         * local one, a failed load starts an expansion, and an expanding error stops the refresh
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service
                // against the old local list; the service is updated only if it had no list or was
                // already playing this screen's list.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)); // to see if we need to set the player
                // The playlist was loaded.  Get it from the playlist manager.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read from the outgoing playlist (or the service, or
                // SEQUENTIAL) before the swap, so a reload keeps the user's choice, while repeat
                // is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager hands the result over through a static slot rather than the intent;
                // a null result leaves the screen, the service and the spinner unchanged in this
                // branch.
                newPlaylist = Radio235801_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before setupList so the current index and playback state copied from
                    // the service are already on the new list when the adapter draws the
                    // highlighted row.
                    attachToServicePlaylist(playlist);
                    setupList();
                    // The freshly loaded list is written straight back through a SAVE request;
                    // setCurrentPlaylist inside savePlaylistFile points the manager's slot at this
                    // same instance.
                    savePlaylistFile(); // save the new playlist
                    // When the service was playing some other playlist it is left alone, so
                    // loading this screen never interrupts unrelated playback.
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the value this screen uses in every hand-over to the
                        // service and in the PLAYER_TYPE extras it sends.
                        audioService.playerType = 3;
                    }
                    updatePlayback();

                    // Start blinking if necessary
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the playlist is rebuilt from
                // the resource arrays instead; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded.  Get it from the playlist manager.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)); // to see if we need to set the player
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                newPlaylist = Radio235801_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachToServicePlaylist(playlist);
                    setupList();
                    // No savePlaylistFile call here, because expandPlaylist already asked the
                    // manager to save after expanding.
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped even when the manager's slot is empty, so an expansion
                // that yields nothing still ends the spin.
                stopRefreshSpin();
            } else if ("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; an unknown name makes
                // valueOf throw IllegalArgumentException, and a missing extra skips the switch.
                String statusText = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Only an expanding error touches the UI; loading and saving errors end
                        // the branch with no visible effect.
                        case ERROR_EXPANDING:
                            // giving up, remove spinner
                            stopRefreshSpin();
                            break;
                    }
                }
            }

        }
    }
    /**
     * Broadcast receiver for cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * onReceive is empty, so any broadcast delivered here has no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls, seek bar, time text and title from AudioService broadcasts; registered
     * in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Respond to play state messages
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless this screen's playlist matches the service's, so
            // playback started from another list does not move these controls.
            if (!isPlaybackActive()) {
                return; // not the current player
            }

            if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
                @SuppressWarnings("unused") int playerType = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 0);
                // stateName must be the name of an AudioService.PlaybackState constant; a missing
                // extra or unknown name makes valueOf throw inside the receiver.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // The seek bar reference is cleared in onStop, so it is looked up again on
                        // the first broadcast after a restart.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayControlsVisible(false);
                        // Stopping ends the paused blink and forces the label visible, since the
                        // blinker may have left it in its invisible phase.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title, except when it already shows the no-track
                        // placeholder, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Paused:
                        // Paused shows the play button (setPlayControlsVisible(false)) and starts
                        // the blinking time label.
                        setPlayControlsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // Preparing takes the title from the service right away, before any
                            // now-playing broadcast arrives, and resets the seek bar and time to
                            // zero.
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlayback reads the service position again and, if playing,
                        // schedules progressUpdater, which keeps the seek bar moving once per
                        // second.
                        updatePlayback(); // may be resuming from pausing, so set position
                        setPlayControlsVisible(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Every state change redraws the rows so the row highlight follows the service
                // state; recycler is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; without a seek bar only the time
                // label is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // Only the time text
                    int position = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text is shown as the no-track placeholder.
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else {
                    // If the service is already stopped, keep the status set when the state
                    // changed instead of the new text
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newStatusText = "";
                        }
                    }
                }
                // setTitleText also stores the text in statusText, which is saved with the
                // instance state and compared against in the Stopped branch.
                setTitleText(newStatusText);
            } else if ("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {
                // For our purposes there's nothing to do here
            } else if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; setTitleText still writes the field, so
                // an error message becomes the saved status text.
                String statusText = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTitleText(statusText);
                }
            }
        }
    }
    /**
     * Sync task for connecting cached songs to the current playlist
     */
    final class CacheSyncTask extends AsyncTask {
        /** Parent activity */
        Radio235801 activity;

        /**
         * Cancellation needs no cleanup; onPostExecute checks isCancelled itself.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Executed in the background.  Does the actual sync.
         *
         * @param unused Unused parameter
         */
        @Override
        protected final Object doInBackground(Object[] unused) {
            // Walks the activity's playlist and corrects cache entries against the files on disk
            // and the service's state, returning Boolean true when any entry changed so
            // onPostExecute redraws the list.
            boolean updatedPlaylist = false;
            Playlist realPlaylist = activity.playlist;
            // The activity field must be assigned before execute; its playlist and services are
            // read from the background thread while the task runs.
            if (realPlaylist == null || activity.cacheService == null) {
                // No playlist or no service, nothing to do
                updatedPlaylist = false;
            } else {
                // The two network flags gate different rules: a downloaded mark survives only
                // while the first is true and the file still exists, and queued downloads are
                // started only while the second is true.
                boolean isWifi = NetworkUtils.isConnected();
                boolean isMobile = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the playlists differ, each row is compared against AudioItem.empty()
                    // instead of the service's current item, and the current-track marking further
                    // down is skipped because it also requires the match.
                    boolean isPlaylistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each row, so a cancel from onStop ends the
                    // loop within one item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String url = playlistItem.uri;
                        boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // Example: an entry marked downloaded whose file has been removed, or
                            // any marked entry while the first network flag is false, is set to
                            // not downloaded and the list is flagged for redraw.
                            if (cacheItem.downloaded) {
                                boolean stillDownloaded = isWifi && activity.isCached(url);
                                if (!stillDownloaded) {
                                    activity.cacheService.setDownloaded(url, false);
                                    updatedPlaylist = true; // changed something, so we need to update the list
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry is started only when downloads are allowed and the
                            // item is downloadable and not a live stream; the download is started
                            // without autoplay.
                            if (isMobile && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.cacheService.download(playlistItem.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a row that is no longer the
                                // service's current track is reset to STOPPED.
                                if (!isPlaylistMatch || !isCurrentTrack) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updatedPlaylist = true; // changed something, so we need to update the list
                                }
                            }
                        }
                        // The service's current track takes its mark from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused; a stopped service leaves
                        // the mark unchanged.
                        if (isPlaylistMatch && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updatedPlaylist = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                updatedPlaylist = true;
                            }
                        }
                    }
                } else {
                    // Just build the list from the loaded playlist
                    int count = activity.playlist.size();
                    // Without a service only the downloaded marks are checked; no playback marks
                    // are written.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String url = playlistItem.uri;
                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean stillDownloaded = isWifi && activity.isCached(url);
                                if (!stillDownloaded) {
                                    activity.cacheService.setDownloaded(url, false);
                                    updatedPlaylist = true; // changed something, so we need to update the list
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return Boolean.valueOf(updatedPlaylist);
        }

        /**
         * Called in the foreground after doInBackground.  Refreshes the list if anything changed
         *
         * @param result True if the playlist should be refreshed, false otherwise
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread after doInBackground; a cancelled task and an unchanged result
            // both skip the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed.booleanValue() && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The cache service
     */
    private AudioCacheService cacheService;

    /** Whether we're connected to the cache service or not */
    private boolean cacheBound;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Assigned in onCreate; most callers use recycler.getAdapter() without a null check, so
     * receivers and clicks rely on it being set.
     */
    protected RecyclerView recycler;
    /**
     * Used by savePreferences to read the first fully visible row and by setupList to scroll back
     * to it through the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    // Whether auto play is pending
    private boolean autoPlayPending;

    /**
     * Sync task for syncing cache to playlist
     */
    private CacheSyncTask cacheSyncTask;

    // UI elements
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; the blinker toggles its visibility and progressUpdater posts
     * through it when there is no seek bar.
     */
    private TextView timeCurrentView;
    /**
     * Cleared in onStop and playTrack; updatePlayback treats null as the signal to fetch the title
     * from the service again.
     */
    private TextView trackTitleView;

    /**
     * The loaded playlist.  This may not be the same
     * as the audioService's playlist, in which case when
     * the user pressed play, the audioService's playlist
     * will get reset using the loaded playlist
     */
    private Playlist playlist;

    /** Cache loader */
    private CacheLoader loader;

    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied with a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScroll;
    /**
     * The track-info fields are filled by showTrackInfo, saved and restored with the instance
     * state, and each non-empty one becomes a visible section in dialog 2; showTrackInfo sets
     * artist, album and year to empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The audio item we're getting track info for
     */
    AudioItem pendingItem;
    /**
     * Asynctask that's running to get track info
     */
    TrackInfoTask infoTask;
    // The last invalid 7.html provided by the server
    volatile String lastBadHtml;
    /**
     * Whether the track info dialog is shown
     */
    boolean showingTrackInfo;
    /**
     * Null until onCreateOptionsMenu runs, and also whenever the refresh item was removed;
     * startRefreshSpin defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Whether the playlist is expandable
     */
    private boolean playlistExpandable;
    // Whether to start the progress spinner when the refresh item is ready
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate makes it true when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Each control button is looked up once and reused; setPlayControlsVisible also looks them up
     * if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it; it supplies the app name used in share text when a track
     * gives none.
     */
    int appNameId;
    /**
     * Last toolbar colour received from onToolbarSwatchReady, applied to the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Kind of sound waiting to be set: 1 ringtone, 2 notification, 3 alarm, the same numbers as
     * the context menu groups and the permission request codes.
     */
    private int pendingType;
    /**
     * Playlist row the pending sound request applies to; cleared to -1 together with pendingType.
     */
    private int pendingPosition;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    /**
     * Current status text
     */
    private String statusText;

    /**
     * A single Toast reused by showToast so that quick repeated messages replace each other.
     */
    private Toast toast;
    /**
     * Text colour for the control icons and labels; applyColors recomputes it in onCreate and
     * whenever a toolbar swatch arrives.
     */
    private int textColor;
    /**
     * Contrast colour derived from textColor by applyColors.
     */
    private int altColor;

    /**
     * Audio service
     */
    private AudioService audioService;

    /**
     * Audio service broadcast receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Playlist manager broadcast receiver
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set ringtone broadcast receiver
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Whether we're bound to the audio service
    private boolean serviceBound;

    // Whether we've requested binding, so onStart doesn't bind twice before the service binds
    private boolean bindRequested;

    // if true, can set ringtone
    private boolean ringtoneAllowed;

    // if true, can set notification
    private boolean notificationAllowed;

    // if true, can set alarm
    private boolean alarmAllowed;

    // if true, can share
    private boolean shareAllowed;

    // if true, share icon is visible
    private boolean shareVisible;

    // Whether we're in the blinked part of the blinking time text
    private boolean blinkOn;

    /**
     * Cache connection
     */
    private ServiceConnection cacheConnection;

    /**
     * Blinks the time text while playback is paused
     */
    private Blinker blinker;

    /**
     * Updates the progress during playback
     */
    private Runnable progressUpdater;

    /**
     * Handler for all runnable posts
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation;

    /**
     * Service connection.  Handles connection callbacks
     */
    private ServiceConnection serviceConnection;

    static {
        initialized = true;
        // One checker for all instances of the class.
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * The -1 values are "not set" markers. appNameId is resolved in onCreate. pendingType and
     * pendingPosition mean no ringtone, notification or alarm request is waiting. rotation is read
     * in onCreate.
     */
    public Radio235801() {
        appNameId = -1;
        pendingType = -1;
        pendingPosition = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        textColor = 0xdfffffff;
        altColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareVisible = true;
        blinkOn = false;
        // Created in the constructor, so it is tied to the thread that constructs the activity,
        // which for an activity is the main thread; posted runnables therefore run there.
        handler = new Handler();
        rotation = -1;
        // Receives the AudioService from its binder, refreshes the controls and either hands this
        // screen's playlist to the service or adopts the service's matching list.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through serviceRef; the rest of the callback
                // checks for a null result before using it.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updatePlayback();
                // If the service is paused on this screen's playlist, the time label resumes
                // blinking right after binding.
                if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service without tracks takes this screen's playlist, with autoplay turned
                    // off so it does not start on its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the lists match, the local field switches to the service's instance
                        // so the index, modes and playback state are shared between screen and
                        // service.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist); // not playlist, we want the real playlist
                            }
                        }
                    }
                    // Autoplay starts track 0 when the service is stopped, or when it is paused on
                    // a different list; example: paused on this same list, nothing starts. The
                    // flag is cleared either way, so autoplay is tried once.
                    if (autoPlayPending) {
                        boolean isMatch = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !isMatch) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; the audioService reference stays until
                // onDestroy.
                serviceBound = false;
            }

        };
        // Receives the AudioCacheService and switches it to this screen's own cache file.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.switchCache("Radio235801_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Dropping the loader on disconnect means a later connection starts without it.
                loader = null;
            }

        };
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Each run flips blinkOn, so successive runs alternate the label between visible
                // and invisible; nothing happens before the label has been found.
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
        // Reads the service position once and reposts itself after 1000 ms while the service is
        // playing; once playback stops it stops rescheduling.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has no position, shown as "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // The repost goes through the seek bar when it exists, otherwise
                            // through the time label.
                            seekBar.postDelayed(this, 1000);
                        }
                    } else {
                        // Only the time text
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Describes the given song
     *
     * @param audioItem
     */
    private String describe(AudioItem audioItem) {
        // Builds the share text "title (album, artist, year)", leaving out empty parts; example:
        // title "Song", no album, artist "X", year "1999" gives "Song (X, 1999)". Remote items
        // append a space and their URI, and an item without a title uses its URI instead. The text
        // is always wrapped in the listening_to string, so a null item yields that string around
        // an empty title.
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // The URI is appended only when a title exists; the no-title branch below already
                // uses the URI as the whole text.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private static String eventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235801_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Activity result request code for write settings result */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Handles the return from the system write-settings screen: if the permission is now held the
     * stored request moves on to the storage-permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must still be set; either being -1 means the request was already
                    // cleared.
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestStorageAndSet(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        // The superclass still receives every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles button clicks for play, pause, stop, etc
     */
    @Override
    public void onClick(View view) {
        // Dispatches by view id to the playback controls and the shuffle and repeat indicators; a
        // null view does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Pressing play always gives this screen's playlist to the service, so it
                    // replaces whatever list the service held, then starts at the playlist's
                    // current index (0 without a playlist).
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio235801");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With this screen's playlist active, the service moves to the previous track;
                // otherwise only the local index moves, and the rows are redrawn so the highlight
                // follows.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous(); // keep in consistent state with audio service
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when active, otherwise the local
                // playlist advances in MANUAL mode.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL); // keep in consistent state with audio service
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // or no mode the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action, as set up by
        // onCreateTrackContextMenu; trackPlay marks actions that count as a play for analytics.
        boolean trackPlay = false;
        Intent intent = null;

        int position = item.getItemId();
        // An id of -1 is not a row action and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone request: needs the allowed flag, then the write-settings permission, then
            // the storage permission; each missing permission is requested first, with the request
            // kept in pendingType and pendingPosition.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }

            // Notification sound, handled exactly like the ringtone case with request type 2.
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }

            // Alarm sound, handled like the ringtone case with request type 3.
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }

            // Shares the row's description as plain text; a missing playlist or row shows an error
            // toast instead of opening a chooser.
            case 4: {
                if (shareAllowed) {
                    int errorText = 0;
                    Playlist list = playlist;
                    AudioItem share;
                    if (list != null) {
                        share = list.getItem(position);
                        if (share != null) {
                            String shareText = describe(share);
                            // If the description comes out empty, the app name from appNameId is
                            // shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorText = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorText = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            // Track info: the row's item is stored in pendingItem and progress dialog 3 is shown,
            // whose onPrepareDialog starts the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        boolean isStream = item2.type.isLiveStream();
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads without autoplay, directly through the bound cache service or, when it is
            // not bound, by starting the cache service with a DOWNLOAD intent; live streams and
            // non-downloadable items are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false, false);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Same download path but with autoplay on; it is logged as a play, since the track
            // starts once downloaded.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false, true);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        trackPlay = true;
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback as downloads
            // and deletes have.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }

            case 14:
            // Both groups simply play the row, which also sets it as the playlist's current index.
            case 15: {
                playTrack(position);
                trackPlay = true;
                break;
            }

            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause only acts when the row is the current track of the list the service is
                    // playing; any other row does nothing.
                    boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    // Stop follows the same rule as pause: only the service's current row can be
                    // stopped.
                    boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Resets a row's saved position: the active row is also stopped, while other rows only
            // have their cache progress zeroed and are redrawn only if the cache service is bound.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updateListAdapter = false;
                    boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        updateListAdapter = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateListAdapter = true;
                        }
                    }
                    if (updateListAdapter) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's cached file, through the bound service or by starting it with a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                // Unknown groups return the superclass result, so the analytics and the final true
                // are skipped.
                return super.onContextItemSelected(item);
        }

        if (trackPlay) {
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio235801");
        }

        // All recognised groups report the selection as handled, even when a guard let nothing
        // happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout views found below are looked up only after the superclass onCreate has run.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio235801_activity_title);

        // The music controls are created by inflating radio_controls into the stub; NO_ID lets the
        // inflated layout keep its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not yet held, then given this activity as click
        // listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get the recycler
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager kept here is the one savePreferences and setupList use for the saved
        // scroll row.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once; the -1 marker prevents a second lookup.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        // True when a track-info lookup was in progress at save time; together with
        // showingTrackInfo it forces the saved playlist to be reloaded regardless of age.
        boolean gettingShoutcastInfo = false;

        // Restore from instance
        if (savedInstanceState != null) {
            // The keys read here are the ones written by onSaveInstanceState; missing keys give
            // false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingShoutcastInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored status text is shown immediately and also stored back into statusText
                // by setTitleText.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play is armed on a fresh start only, never on a restore.
        autoPlayPending = savedInstanceState == null;

        // First, see if the playlist is loading or expanding.  If it is,
        // we don't want to mess with it - just wait patiently
        if (Radio235801_PlaylistManager.isLoadingOrExpanding(this)) {

            // The manager is already working, so nothing new is requested; on a fresh start the
            // flags are computed here, while a restore already carries them in the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio235801_track_types, R.array.Radio235801_track_files);
                needRefreshAction = playlistExpandable; // start with them the same
            }

            // Restore the spinner if expanding
            if (Radio235801_PlaylistManager.isExpanding(this)) {
                // The menu usually does not exist yet, so this only sets startProgressWhenReady
                // and the spin begins in onCreateOptionsMenu.
                startRefreshSpin();
            }
        } else {
            // See if the playlist files are embedded.  If they are, load the playlist
            // in the background
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio235801_track_types, R.array.Radio235801_track_files);
            // An expandable playlist is requested from the saved JSON file, and the result comes
            // back through PlaylistManagerReceiver once it is registered in onStart.
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 hours, unless track info is shown or being fetched
                long maxAge = showingTrackInfo || gettingShoutcastInfo ? 0 : 86400000L;

                // A max age of 0 is sent while track info is shown or being fetched.
                Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.action.LOAD", null, this, Radio235801_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235801_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);

            } else {

                // use the playlist builder to build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat OFF and the current shuffle mode.
                builder.path = "Radio235801/radio_playlist_289476_295341_235801";
                builder = builder.addTracks(this, R.array.Radio235801_track_files, R.array.Radio235801_track_titles, R.array.Radio235801_track_descriptions, R.array.Radio235801_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                // setupList runs right away; the service is normally not bound yet, so autoplay
                // waits for onServiceConnected.
                playlist = builder.build();
                setupList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation stays -1 if no default display is returned.
            rotation = display.getRotation();
        }

        // -1 tells applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Factory method for creating dialogs
     *
     * @param id The dialog ID
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view and dialog 3 the progress dialog shown during a lookup;
        // other ids go to the superclass.
        Dialog dialog;
        switch (id) {
            case 2: {
                // Show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog by OK or by cancelling clears the flag, so it
                                // is not shown again after a restore.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // Getting info, as a progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling interrupts the running lookup and removes dialog 3, so the next
                // showDialog(3) creates it afresh and onPrepareDialog starts a new lookup; without
                // a task the cancel only dismisses.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true); // interrupt it
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned as an always-shown action only when shareVisible is set; the
        // refresh item is kept only when the playlist is expandable.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is remembered for startRefreshSpin and stopRefreshSpin; a spin
            // requested before the menu existed starts here.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Content ads are loaded again into the same container used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the blinker, cancels any track-info lookup and drops the service reference so
        // later callbacks find it null.
        super.onDestroy();
        blinker.stop();

        // If we're getting track info, unhook it
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the track-info fields; dialog 3 starts the info lookup for
        // pendingItem each time it is prepared.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Showing track info
            if (showingTrackInfo && trackInfoView != null) {
                // Title text is the song's title
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    String titleText;
                    // A missing or empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textview.setText(titleText);
                }

                // Show each of the other fields only if it has a value
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, separator line and text) is shown only when its value is
                // non-empty and hidden with GONE otherwise; artist comes first.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Album section, same visible-or-gone rule.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Year section, same rule.
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Stream status section, filled by showTrackInfo with status, listener counts and
                // bitrate.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Description section; it is the only one that also restores the saved scroll
                // position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Description goes within a scroll view
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that scrollTo runs after the dialog has laid out its
                            // content, when the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScroll); // restore scroll position
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams are queried by URL through RemoteTrackInfoTask; other items are
                // read from the asset or the stream by a local task.
                boolean isStream = audioItem.type.isLiveStream();

                // execute the task
                if (isStream) {
                    // Only query a stream's 7.html if it isn't known to be bad
                    if (isUnseenBadHtml(audioItem.uri)) {
                        // Only one failing URL is remembered, in lastBadHtml: a failure stores it,
                        // and the next lookup of the same URL shows empty info without a request.
                        pendingItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public final void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                            public final void onTrackInfoFailed() {
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri}); // URL
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        public final void onTrackInfo(ShoutcastInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    // Asset items are opened by path, prefixed with the playlist folder when one
                    // is set; openFd throws IOException when the asset cannot be opened, which
                    // ends the lookup with an error toast.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The toast and dialog removal are posted, so they run after
                                // onPrepareDialog returns and the dialog has been shown.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Radio235801.this, R.string.error_getting_item_info, Toast.LENGTH_LONG).show();
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read by
                        // StreamInfoTask from their URI.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to look up: an error toast is shown,
                // dialog 3 is removed, and the event is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Radio235801.this, R.string.error_getting_item_info, Toast.LENGTH_LONG).show();
                            removeDialog(3);
                        }
                    });
                }

                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only when the item was fully handled here; the shuffle items report false
        // so the superclass also sees them.
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // The list position is saved before expanding, so setupList scrolls back to it
                // when the expanded list arrives.
                savePreferences(); // save the current position
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio235801");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.share:

                String shareText = null;
                String trackText = "";
                // While the service has a track, the share text is its now-playing title plus the
                // URI of a remote item; otherwise the local current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackText = describe(currentItem);
                    }
                }
                shareText = trackText;
                // With no text at all, the share falls back to the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // This action always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Menu-driven shuffle changes pass no message, so they show no toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are handled only with a playlist; otherwise they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }

        if (!handled) {
            // Unhandled items get the superclass result when it is true, otherwise false.
            boolean handleProperly = super.onOptionsItemSelected(item);
            if (handleProperly) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first visible row, player state and current track each time the screen leaves
        // the foreground.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called on user-granted permissions
     *
     * @param requestCode  The request code
     * @param permissions  List of permissions
     * @param grantResults List of grant results
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the pendingType values 1 to 3 that requestStorageAndSet passes; a
        // grant sets the matching sound for pendingPosition, while a denial or empty result does
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset state
        pendingType = -1;
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingPosition = -1;
    }

    /**
     * Call when coming back to the activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are resumed on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Each key written here is read back in onCreate; the scroll offset is refreshed from the
        // live view only while the info dialog is shown.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScroll = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScroll);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first has not connected yet; onStop
        // clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Create the receiver
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when null, and onStop unregisters and
            // nulls it, so each start registers it once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Receives the ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Receives all five playlist manager outcomes handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Make sure time is correct
        updatePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding, so two writes of the file do not overlap.
        if (playlistExpandable) {
            // The playlist was loaded or expanded.  We need to save it
            // if it's possible
            if (!Radio235801_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // If we were syncing, stop
        if (cacheSyncTask != null) {
            // A running cache sync is cancelled so it stops touching this activity after the
            // screen is hidden.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds after a completed connection or a pending bind request.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but had not connected yet.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Destroy the receivers
        if (audioServiceReceiver != null) {
            // Receivers are removed on stop, so broadcasts sent while the screen is hidden are not
            // seen; onStart's updatePlayback brings the controls up to date.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these views makes the next updatePlayback fetch the title again and the next
        // broadcast look the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and cancels any deferred start.
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no swatch colour; the controls background then keeps its previous colour, and
        // the text colour still goes to applyColors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout whose views onCreate looks up.
        setContentView(R.layout.audio_main);
    }


    @TargetApi(23)
    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is involved, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        // Only a device that reports PHONE_TYPE_NONE counts as phoneless; a missing
        // TelephonyManager counts as having a phone.
        boolean hasPhone = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }

    private void requestWriteSettings(int event, int index) {
        // The request is stored first so onActivityResult can continue it after the system
        // settings screen returns.
        pendingType = event;
        pendingPosition = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // OK opens the system write-settings screen for this package with
                        // REQUEST_WRITE_SETTINGS; Cancel, any other button and dismissing the
                        // dialog all clear the stored request.
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev295341.app289476"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void applyColors(int color) {
        // -1 takes the primary colour of the toolbar theme; any other value is used as given, and
        // textColor keeps its old value when the theme attribute is missing.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            textColor = color;
        }

        altColor = textColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // altColor stays equal to textColor unless the toolbar theme can provide a contrast
            // colour.
            altColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, themeId), textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so the colour replaces the icon
        // colour inside its shape.
        ImageView control = (ImageView) findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the specified track as the sound (ringtone, notification, or alarm) for the phone
     *
     * @param position The track position
     * @param type     The sound type
     */
    private void setAsSound(int position, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone for ringtones; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set on a device with a phone
                        boolean hasPhone = hasPhone();
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type; its outcome comes back as the broadcasts
                            // handled by SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // typeLabel throws for any type other than the three RingtoneManager types used here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the time text.  Separate method so we can set it from multiple places
     *
     * @param timeText The new text
     */
    private void setTimeText(String timeText) {
        // The label is looked up once and cached; calls before the layout exists do nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Sets the row as current, hands the whole playlist to the service and starts the row's index;
     * the item comes from the adapter, so without an adapter only the index changes.
     */
    private void playTrack(int index) {
        // Set the current index so that it appears highlighted on resume
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so updatePlayback fetches the title from the service for the new track.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind;
            // updatePlayback then runs in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayback();
            }
        }
    }

    /**
     * Sets the title text.  Separate method so we can set it from multiple places
     *
     * @param titleText The new text
     */
    private void setTitleText(String titleText) {
        // The text is stored even when the view is missing, so it is saved with the instance state
        // and restored later.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Returns a string label for the type of sound
     *
     * @param type
     */
    private String typeLabel(int type) {
        // Maps the three RingtoneManager types to their label strings; any other value throws
        // IllegalArgumentException.
        int stringRes;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringRes);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays
     */
    private void expandPlaylist() {

        // The manager gets an empty playlist carrying only path, modes and class name through its
        // static slot, plus the resource ids to fill it from.
        Intent request = new Intent("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio235801_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio235801/radio_playlist_289476_295341_235801";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio235801_PlaylistManager.setCurrentPlaylist(builder.build());
        request.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235801_track_files);
        request.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235801_track_titles);
        request.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235801_track_descriptions);
        request.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235801_track_types);
        request.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235801_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver does not save again.
        request.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(request);

        // The spin stops when the EXPANDED broadcast or an expanding error arrives.
        startRefreshSpin();
    }

    /**
     * Shows the playlist in the list and restores the list position
     */
    private void setupList() {
        // Creates the adapter once and later only swaps its playlist, so the adapter and its
        // listeners survive reloads.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235801));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePreferences, or to row 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Same one-time autoplay rule as in onServiceConnected; whichever runs first with both a
        // playlist and a bound service consumes the flag.
        if (autoPlayPending && playlist != null && audioService != null) {
            boolean isMatch = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isMatch) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Carries the current index and player state over from the audio service's playlist
     * and hands the new playlist to the audio service
     */
    private void attachToServicePlaylist(Playlist newPlaylist) {
        // Makes the new playlist follow the service: the current index is carried over when the
        // service's list matches, the playback state is copied, and the service receives the new
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Compared with the old local playlist field; when the service holds that same
                // list, the index is kept as it is and only the state is copied.
                if (!current.isIdenticalTo(playlist)) {
                    // A service list with different tracks is left untouched, and the method
                    // returns without handing over the new list.
                    if (!current.matches(newPlaylist)) {
                        // the tracks don't match, leave the service alone
                        return;
                    }
                    // see if current item is the same as playlist's current item
                    int index = current.getCurrentIndex();
                    // The service list's index is used only if it points at the item the service
                    // is playing; otherwise that item is searched in the new list, first as an
                    // item and then by URI.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        // see which one the audio service is playing
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem); // match item
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri); // match URL
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service is playing an item that is row 2 in the new list, so
                    // row 2 becomes current; a search result of -1 leaves the new list's index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copy player state so the playlist track gets highlighted
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all, in which case the new list is
            // handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns true if the given URL has a cached file
     */
    boolean isCached(String url) {
        // A URL counts as cached only with a bound cache service, a non-empty URL and an existing
        // file at the service's path.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio235801");
    }

    private void requestStorageAndSet(int event, int index) {
        // Stores the request, then either asks for storage permission (with a rationale dialog
        // when the system suggests one) and returns, or sets the sound at once and clears the
        // request.
        pendingType = event;
        pendingPosition = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The permission request code is pendingType, 1 to 3,
                                        // which onRequestPermissionsResult maps back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio235801.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    }

                                    default: {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, event);
            }
            return;
        }
        // Event numbers 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
        // nothing.
        switch (event) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Saves the playlist
     */
    private void savePlaylistFile() {
        // The manager reads the playlist from its static slot, so the slot is pointed at the
        // current playlist before the SAVE service starts.
        Intent request = new Intent("com.mivorio.dev295341.app289476.Radio235801.PlaylistManager.action.SAVE", null, this, Radio235801_PlaylistManager.class);
        request.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235801_playlist.json");
        Radio235801_PlaylistManager.setCurrentPlaylist(playlist);
        startService(request);
    }

    private void savePreferences() {
        if (layoutManager == null) {
            return;
        }
        // No fully visible row gives -1, which is saved as row 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                // With a playlist, its playback state name and current index are saved too; commit
                // writes synchronously before returning.
                if (playlist != null) {
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the row menu with group ids that onContextItemSelected dispatches on and the row
        // position as item id; invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists; otherwise the header is
                // the generic menu title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry also needs a phone, as setAsSound enforces.
                if (hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true if a playback (play or pause) is currently active for this activity,
     * false otherwise.
     */
    private boolean isPlaybackActive() {
        // True only while a service is bound and holds a playlist matching this screen's; most UI
        // updates and receivers use this as their gate.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true if the 7.html at the specified URL is not the last known bad one
     *
     * @param htmlUrl The URL to check
     */
    private boolean isUnseenBadHtml(String htmlUrl) {
        // A null URL counts as seen, so a stream without a URL is never queried.
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Returns the shuffle mode to use
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Priority: the local playlist's mode, then the service's, then SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Applies the mode to both the local and the service playlist and saves its name under
     * PLAYLIST_MODE in the shared AudioActivity preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // The toast appears only when a message is given, which the indicator button does and the
        // menu items do not.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its own setter, the local playlist through its field,
     * and the name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a permission request dialog
     *
     * @param title          The dialog message
     * @param yesListener    Click listener for the buttons
     * @param cancelListener Cancel listener
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button value; back or
        // touching outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setPlayControlsVisible(boolean playing) {
        // Shows pause while this screen's playlist is playing and play otherwise; the two buttons
        // are never visible together, and the stop button is left alone.
        playing = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored; a non-empty one replaces the text of the single shared
        // Toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared at once on the calling thread, while all dialog
        // work is posted to the handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(3);
                    String title;
                    String shoutcast;

                    // The info is compared by reference with ShoutcastInfo.empty(); with real info
                    // the song title follows the item title after a blank line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + line + line + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // The status block lists online state (non-zero online counts as online),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScroll = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Logged after a failed lookup has stored the URL in lastBadHtml, so failures
                    // are recorded as the invalid case.
                    Analytics.logDetail("Radio", "Show Track Info", isUnseenBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void startRefreshSpin() {
        // Without the menu item the start is deferred through startProgressWhenReady, which
        // onCreateOptionsMenu reads.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // started too soon, wait until the menu item is ready
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        // Also clears a deferred start, so a spin requested before the menu existed does not begin
        // later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false; // cancel it, if pending
    }

    /**
     * Updates the playback controls.  Call this in onStart and whenever the playback state changes
     */
    private void updatePlayback() {
        // Does nothing unless this screen's playlist is the one in the service; a service without
        // a track only resets the time to "0:00".
        if (audioService != null && isPlaybackActive()) {

            if (audioService.hasTrack()) {
                // The title is fetched only when the title view is not cached, which happens after
                // onStop or playTrack.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // While playing, progressUpdater is started after one second and keeps reposting
                // itself.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            setPlayControlsVisible(audioService.isPlaying());
        }
    }
}
