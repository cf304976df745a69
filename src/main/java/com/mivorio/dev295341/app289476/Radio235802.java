/*
 * Shows a radio-style track list and drives playback by sending intents to a bound AudioService.
 * The playlist comes either from a playlist manager service or straight from string-array
 * resources, and a RecyclerView displays it. The activity keeps its own playlist, and the service
 * holds a playlist of its own. Most controls act through the service only when the two playlists
 * match (isPlaylistActive); otherwise they change the local copy. Broadcast receivers registered
 * in onStart and dropped in onStop carry playback state, position, title and playlist-load events
 * back into the buttons, time text and title. A context menu can set a track as a phone sound
 * after permission checks, share it, manage its cache entry or open a track info dialog filled by
 * background tasks. Dialog state and list position outlive recreation through the instance bundle
 * and SharedPreferences.
 */
package com.mivorio.dev295341.app289476;

import android.Manifest;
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
 * The activity is its own click, track-click and track-context-menu listener. refreshTrackList
 * passes this instance to the adapter three times, so the adapter calls back into onClick-style
 * handlers here rather than into separate objects.
 */
public class Radio235802 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of the activity. Its only use is
     * isParentReachable, which passes the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once through
     * AppUtils, and it supplies the app name for the fallback share text when no track text is
     * available.
     */
    int appNameId = -1;

    /**
     * Set only by onToolbarSwatchReady when it receives a real background colour (anything other
     * than -1), and then applied as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Carries a sound request across the write-settings screen and the storage permission prompt.
     * The request code is 1 (ringtone), 2 (notification) or 3 (alarm), paired with the chosen
     * track index. -1 in either field means nothing is pending, and each exit path (grant,
     * refusal, cancel) resets both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Filled by audioConnection from the binder and set to null in onDestroy. It is null before
     * the first bind completes, so each use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Filled by cacheConnection. While it is null, the download and delete menu actions fall back
     * to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop so that a pass over the cache does not outlive the visible
     * activity.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Both start at the same constant and are overwritten by applyToolbarTheme. tintColor becomes
     * a contrast colour only when the toolbar theme attribute resolves.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBinding marks a bindService call that has been issued but not yet answered, so that
     * onStart and playTrack do not bind twice. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate both the entries added to the track context menu and the handling of those entries.
     * Only sharing starts out enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item stays, forced into the action bar, or
     * is removed.
     */
    private boolean shareMenuVisible = true;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when Playlist.isExpandable reports that the track resources can be expanded. It selects
     * the manager-service loading path and enables the refresh action. It also makes onStop save
     * the playlist and onRestart resume ads.
     */
    private boolean playlistExpandable;
    /**
     * True only after a fresh create with no saved state. Whichever of refreshTrackList or
     * onServiceConnected first finds both a playlist and a service may start track 0, and then
     * clears the flag so the automatic start happens at most once.
     */
    private boolean initialLoadPending;

    /**
     * refreshAnimating records that an animation was requested before the refresh menu item
     * existed. onCreateOptionsMenu replays that request once it has looked up the item.
     */
    private boolean refreshActionNeeded;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;

    /**
     * The activity's copy of the playlist. It is replaced by manager broadcasts and, when the two
     * match, by the service's own instance so that index and state track the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader playlistTask;

    /**
     * Set while the framework collects the non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * Assigned once in onCreate. Several methods use recyclerView without a null check, so those
     * methods must run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The view fields below are looked up lazily by findViewById and cached. onStop nulls
     * trackTitleView and seekBar so that the next access looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver, so until a stop broadcast
     * arrives the position code takes its branches that have no seek bar.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Holds the inflated track info layout from onCreateDialog. onPrepareDialog and
     * onSaveInstanceState read fields and scroll position from it.
     */
    private View trackInfoView;

    /**
     * Bridges to the audio service. On connect it reconciles the service's playlist with the
     * activity's and may start the first track; on an unexpected disconnect it only clears the
     * bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference holder, and get() can yield null,
            // which is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it reflects the service as it was
            // at connect time.
            updatePlaybackUi();

            if (audioService != null) {
                // A paused service on this screen's playlist makes the time text blink, the same
                // way a Paused state broadcast does.
                if (isPlaylistActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // See if the audioService's playlist needs updating.

            if (playlist != null && audioService != null) {
                // This local shadows the field and holds the service's playlist, while
                // Radio235802.this.playlist is the activity's.
                Playlist playlist = audioService.getPlaylist();

                // An empty service takes the activity's playlist. A matching one is adopted as the
                // activity's playlist instead, so the list shows the service's current index and
                // state. A non-matching, non-empty service playlist is left alone.
                if (playlist == null || playlist.size() == 0) {
                    // Send the activity's playlist to the service.
                    audioService.setPlaylist(Radio235802.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (Radio235802.this.playlist.matches(playlist)) {
                    // Update from service, and notify adapter of change.
                    Radio235802.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // && binds tighter than ||, so this reads as "stopped, or (paused and on another
                // playlist)". For example, a paused service on this same playlist is not
                // restarted, while a stopped one starts at track 0.
                if (initialLoadPending) {
                    boolean playlistMatchesService = Radio235802.this.playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && playlistMatchesService == false) {
                        playTrack(0);
                    }
                    initialLoadPending = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio connection, but the result is used without a null
            // check.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Switch the cache service to the Radio235802 cache file.
            cacheService.switchCache("Radio235802_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the task here means it is not reused once the cache service is gone.
            playlistTask = null;
        }
    };

    /**
     * Toggled on each run of the blinker's runnable. Consecutive runs therefore alternate the time
     * text between visible and invisible, and the runnable skips the toggle while the view is not
     * yet found.
     */
    private boolean blinkOn = false;

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity. Task callbacks post dialog work through
     * it so that the work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service's position in the seek bar (when cached) and in the time text. It reposts
     * itself every 1000 ms while the service reports playing, so it stops on its own after a pause
     * or stop. A position of -1 is shown as "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                } else {
                    // Without a cached seek bar, the repost is tied to currentTimeView instead.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    private int rotation = -1;

    /**
     * Looks the view up on first use and does nothing when the layout has no view with that id.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The central check: true only with a bound service, a local playlist, and a service playlist
     * that matches it. Most playback controls and all audio broadcasts depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. The title is rewritten
     * only when trackTitleView is null, which happens after playTrack or onStop cleared it;
     * setTrackTitle then looks the view up again. A playing service also starts the one-second
     * position loop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Example: a -1 position (none known) shows "0:00"; any other value is formatted
                // by TimeFormatter.
                int seekPosition = audioService.getPosition();
                String s = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                setTimeText(s);
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(positionUpdater, 1000L);
            } else {
                setTimeText("0:00");
            }

            boolean playing = (audioService.isPlaying());
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * statusText keeps the raw text for the instance bundle and for the no_track comparisons in
     * the audio receiver, even when the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing on some other screen's playlist counts as not playing here, so the play button
        // shows. Exactly one of play and pause is made visible.
        playing = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private String statusText;

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The manager's
     * current playlist is set to a freshly configured builder result, and an EXPAND request names
     * the four resource arrays and the JSON file to save into. The PLAYLIST_EXPANDED broadcast
     * later delivers the result and stops the refresh animation started here.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio235802_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio235802/radio_playlist_289476_295341_235802";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.className = getClass().getName();

        // Published before the service is started, so the EXPAND request sees this playlist's path
        // and modes.
        Radio235802_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235802_track_files);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235802_track_titles);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235802_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235802_track_types);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235802_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the refresh menu item does not exist yet, the request is remembered and replayed by
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list and restores the saved scroll position. It may also
     * start the first track on a fresh launch. It returns early before onCreate has found the
     * RecyclerView.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        int listIndex = 0;

        // The adapter is created once, with this activity as all three listeners and the radio row
        // layout. Later calls only hand the existing adapter the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235802);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            // Set the playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // "listIndex" is written by saveListState; with no saved value the list scrolls to the
        // top.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // The same automatic start rule as in onServiceConnected. Whichever runs first with both a
        // playlist and a service consumes initialLoadPending.
        if (initialLoadPending && playlist != null && audioService != null) {
            boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());

            // Start playing if the player is stopped, or if it is paused on a different playlist.

            if (audioService.isStopped() ||
                    audioService.isPaused() && playlistMatchesService == false) {
                playTrack(0);
            }
            initialLoadPending = false;
        }
    }

    /**
     * Precedence: the activity playlist's mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Starts playback of a list position through the service. The adapter must have an item at
     * that index; otherwise nothing is sent, although the local playlist's index has already
     * moved. Clearing trackTitleView makes the next updatePlaybackUi rewrite the title from the
     * service.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // recyclerView must already be set here, so this path depends on onCreate having run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        // The service receives the whole playlist first, so the TRACK_INDEX extra refers to
        // positions in this playlist.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null;

            // A not-yet-bound service is bound with the same play intent; onServiceConnected then
            // refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. When
     * the service's existing playlist is neither identical to the activity's nor matching the new
     * one, the method returns and the service keeps what it has.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's own playlist object, the position
                // search is skipped and only the playback state is copied.
                if (!existingPlaylist.isIdenticalTo(playlist)) {
                    // Only reattach if the playlists are equivalent.
                    if (!existingPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service playlist says index 4, but its current item now sits at
                    // index 6 of the new list. The item at 4 differs from the current item, so
                    // indexOf finds 6.
                    int position = existingPlaylist.getCurrentIndex();

                    // Take the position of the new playlist from the service's current item.
                    if (position == -1 || !AudioItem.areSame(existingPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);

                            // Fall back to a lookup by uri.
                            if (position == -1) {
                                position = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // A -1 from both lookups leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                // Copied whenever the service had a playlist, so the list rows show the service's
                // playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Runs even when the service had no playlist, so an empty service simply takes the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is still missing, the pending request is
     * dropped; otherwise it continues to the storage permission step with the remembered code and
     * index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            } else if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                applyWithStoragePermission(pendingPermissionRequest, pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the playback buttons and the shuffle and repeat indicators by view id; a null view is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play sends the activity's playlist along with the index, so it works even if the
            // service had another playlist or none. With no playlist the index is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Send Activity's playlist in case service wasn't running before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    // The returned values of these two calls are not used; the logged event uses
                    // fixed strings.
                    getAnalyticsEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio235802");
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
                // On the active playlist the service moves to the previous track. Otherwise only
                // the local playlist's index moves and the list is redrawn, with nothing played.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when active, otherwise the local
                // index advances in MANUAL mode and the list is redrawn.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on, so
                // the next tap turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or a null
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Group id shared by onCreateTrackContextMenu, which adds the track info entry under it, and
     * onContextItemSelected, which handles it.
     */
    private static final int TRACK_INFO_RESOURCE_ID = 6; // Used as a group ID value

    /**
     * The menu item id carries the track index, because onCreateTrackContextMenu passes
     * selectedIndex as the item id, and the group id selects the action. An id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            Intent intent;
            boolean handled = false;

            switch (groupId) {
                // Groups 1 to 3 share one flow: with settings access the flow goes on to the
                // storage check, and without it the user is sent to the write-settings screen. The
                // entry is reported as handled even when its flag is off and nothing happens.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                case 4:
                    // Shares a text line for the chosen track. getNowPlayingText wraps it in the
                    // listening_to format, and an empty result falls back to the app name. No
                    // share intent starts when the playlist or item is missing; a toast explains
                    // instead.
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem item2;
                            if ((item2 = playlist.getItem(index)) != null) {
                                String shareText = getNowPlayingText(item2);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // The track info entry only records the item and shows progress dialog 3.
                // onPrepareDialog for that dialog then picks and starts the loader.
                case TRACK_INFO_RESOURCE_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Groups 11 and 12 both download through the cache, with autoplay on and off
                // respectively. Live streams and items that are not downloadable are skipped, and
                // the intent fallback runs while the cache service is not bound.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true);
                            else {
                                intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio235802");
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, false);
                            else {
                                intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    return true;
                // Both groups play the chosen index and log a play event.
                case 14:
                case 15:
                    playTrack(index);

                    getAnalyticsEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio235802");
                    return true;
                // Pause and stop act only when the index is the current track of the active
                // playlist, so they never affect a track the service is not on.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Resets the saved cache progress of a track to 0. For the current track of the
                // active playlist, playback is also stopped. The list is redrawn only when
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                // Deletes the cached file directly, or by intent while the cache service is not
                // bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else {
                                intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Snapshot shown by dialog 2. The fields are filled by setTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", so a recreated activity
     * restores it for the progress dialog to use again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running loader. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose remote lookup failed; a later failure replaces it. Saved
     * as "LastBad7Html" and consulted by isValidTrackInfoUrl.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * Below API 23 no runtime grant exists for system settings, so the result stays true; from API
     * 23 on, the system decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and the answer arrives in onActivityResult.
     * Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app289476"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second permission step. Without storage permission it asks, optionally after a rationale
     * dialog, using the sound code (1 to 3) as the permission request code so that
     * onRequestPermissionsResult can map it back. With permission already granted it sets the
     * sound at once and clears the pending request.
     */
    private void applyWithStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter; both were set to
                                // requestCode on entry.
                                ActivityCompat.requestPermissions(Radio235802.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing, but the pending request is still cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 set the sound for pendingTrackIndex when the first result is granted. An empty
     * result array, which the platform gives for an interrupted request, counts as refused. The
     * pending request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResId);
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony. A missing TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and telephony when the type is a ringtone. Each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type; its result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setTrackAsSound(int selectedIndex, int type) {
        // Check if external storage is mounted.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted) {
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedIndex))
                    audioItem = playlist.getItem(selectedIndex);
                else
                    audioItem = null;

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share line for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and a remote item then gets " " plus its uri appended. With no title
     * the uri alone is used. The result is passed through the listening_to string, and a null item
     * yields that string formatted with "".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean validArtist = artist != null && artist.length() > 0;
            boolean validAlbum = album != null && album.length() > 0;
            boolean validYear = year != null && year.length() > 0;

            nowPlaying = item.title;
            // The parenthesised part lists the non-empty fields among artist, album and year, in
            // that order, separated by ", "; with none of them there are no parentheses.
            if (validArtist || validAlbum || validYear) {
                nowPlaying += " (";
                if (validArtist) {
                    nowPlaying += artist;
                    if (validAlbum)
                        nowPlaying += ", " + album;
                    if (validYear)
                        nowPlaying += ", " + year;
                } else if (validAlbum) {
                    nowPlaying += album;
                    if (validYear)
                        nowPlaying += ", " + year;
                } else if (validYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }

            // Add the URL for items that are shared with their link.
            if (item.isRemote()) {
                String urlText;

                if (nowPlaying.length() > 0)
                    urlText = nowPlaying + " " + item.uri;
                else
                    urlText = nowPlaying + item.uri;

                nowPlaying = urlText;
            }
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0)
                nowPlaying = item.uri;
        }

        // Applied even when nowPlaying is empty, so the caller's length check sees the formatted
        // string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Returns "radio_event"; the call sites here ignore the value.
     */
    private static String getAnalyticsEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for a track. Each entry's item id is the track index, which
     * onContextItemSelected reads back. An invalid index or a missing playlist leaves the menu
     * empty, and a null item still gets the sound and share entries but no track info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
        AudioItem audioItem = null;

        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            audioItem = playlist.getItem(selectedIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_RESOURCE_ID, selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setTrackAsSound.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored, so no play is sent and no play event is logged.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio235802");

        return;
    }

    /**
     * Rejects null, and the uri of the last failed lookup; any other uri counts as valid.
     */
    private boolean isValidTrackInfoUrl(String url) {
        return url != null && !url.equals(lastBadTrackInfoHtml);
    }

    /**
     * A real Shoutcast result puts the song title after a blank line. Example: "Station" plus song
     * "Tune" gives "Station", an empty line, then "Tune". The status line reads online for any
     * non-zero online value. Null, or an info that is the very object ShoutcastInfo.empty()
     * returns, gives the plain title and no Shoutcast text. Artist, album and year are always
     * blanked, which hides those dialog sections.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before posting, so a bundle saved after this point no longer restores an
        // in-flight request.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The dialog work runs through the handler on its thread. The progress dialog 3 is
            // removed rather than dismissed, so onCreateDialog builds it anew on the next request.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // After a failed lookup, lastBadTrackInfoHtml equals item.uri, so that case is
                    // logged under the invalid label.
                    Analytics.logDetail("Radio", "Show Track Info",
                            isValidTrackInfoUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds dialogs by id. Dialog 2 shows track info and keeps its inflated layout in
     * trackInfoView; closing it with OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a loader is running. removeDialog drops the cached
                        // dialog, so the next showDialog(3) goes through onCreateDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // Shows or hides one section of the track info dialog; returns the text view when it is shown.
    private TextView bindTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // A section counts as present only when its text is non-null and non-empty; heading, rule
        // and text are shown or hidden together.
        boolean visible = value != null && value.length() > 0;
        int visibility = visible ? View.VISIBLE : View.GONE;

        if (heading != null)
            heading.setVisibility(visibility);
        if (line != null)
            line.setVisibility(visibility);
        if (text != null) {
            if (visible)
                text.setText(value);
            text.setVisibility(visibility);
        }

        return visible ? text : null;
    }

    /**
     * Runs on every showDialog, including the automatic reshow after recreation. Dialog 2 is
     * filled from the snapshot fields, and dialog 3 starts the loader for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // setTrackInfo blanks artist, album and year, so those three sections are hidden
                // unless restored values fill them.
                bindTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                TextView descriptionText = bindTrackInfoSection(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription);

                // The saved scroll offset is applied only when a description is shown.
                if (descriptionText != null) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog's views are laid out, when
                        // the ScrollView has content to scroll within.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Picks a loader for the pending item. A live stream with an acceptable url gets a
            // RemoteTrackInfoTask; one whose url was marked bad is shown at once with empty info.
            // Assets are read through an opened file descriptor, and other items use a
            // StreamInfoTask. With no item, the progress dialog is just removed.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri failed before skips the network lookup and shows the
                    // dialog straight away with empty info.
                    if (isValidTrackInfoUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onTrackInfoFailed() {
                                // The failing url is kept, so the next request for it skips the lookup.
                                lastBadTrackInfoHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        // The failure listener records the uri, so a second request for the same
                        // stream goes straight to the dialog.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                // Asset items are read through a file descriptor opened here, on the calling
                // thread, before the task starts.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // AssetManager.openFd throws IOException, for example for an asset stored
                        // compressed. In that case the dialog opens with the plain title and no
                        // Shoutcast text.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything that is neither a live stream nor an asset is read through its uri by
                // StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, for example after a restore that carried none, the progress
            // dialog is removed and the case is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Inflates the options menu and trims it. Share is forced into the action bar or removed. The
     * refresh item is kept only while refreshActionNeeded holds, and is captured so that a refresh
     * animation requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation requested before the menu existed, for example by
            // loadPlaylistFromResources during onCreate.
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the item's action view is how the refresh progress is shown; once it runs,
            // the pending request is cleared.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // No menu item yet, so the request waits for onCreateOptionsMenu.
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always drops any waiting request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and then re-expands the playlist
     * from resources. Share prefers the service's now-playing text, otherwise the activity's
     * current item, then the app name. The shuffle items leave handled false, so they also reach
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent = null;

        switch (item.getItemId()) {
            // This entry only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                loadPlaylistFromResources();

                getAnalyticsEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio235802");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Text equal to the no_track string is treated as no text.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Remote items add their uri after the text, separated by a space when there
                    // is text.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    // Service isn't active; try to get stuff from Activity playlist.

                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Falls back to the app name when neither source gave any text.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        // Only items that were not handled reach the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list's top position, and with a playlist also its playback state and current
     * index. The keys live in this activity's private preferences; refreshTrackList reads
     * "listIndex" back. Nothing is saved before onCreate sets the layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save the index of the item that is positioned at the top of the screen.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no item is fully visible (for example an empty list), and is
            // stored as 0.
            if (index == -1)
                index = 0;
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blinker, cancels any loader, and drops the service reference, so later callbacks
     * see a null service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position survives leaving the screen.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Ads are resumed only on the expandable-playlist path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
            AdManager.resume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the framework is keeping a non-configuration instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state under the keys that onCreate reads back. The scroll offset is
     * taken live from the open dialog, and the snapshot fields are saved even when no dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Lets a recreated activity resume a refresh animation that was waiting for the menu item.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind exists or is in flight. It registers the three
     * receivers only when they are null, which onStop guarantees, and then refreshes the playback
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries player type 3, the same value this class puts on the service
            // each time it hands over a playlist.
            Intent intent = new Intent("com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Receivers registered here are unregistered and nulled in onStop, so each start
            // registers a fresh set.
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Uses whatever service reference is already held; if the bind is still pending,
        // onServiceConnected repeats this.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving it, cancels the cache task, unbinds,
     * unregisters every receiver, and drops cached views that may be replaced before the next
     * start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio235802_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // serviceBinding covers a bind that has not connected yet, so that one is released too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces a fresh lookup after restart, and leaves the position code without a seek bar
        // until the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        // Also clears any waiting animation request; onCreateOptionsMenu only replays what saved
        // state restored.
        stopRefreshAnimation();
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores dialog and refresh state
     * from the bundle. It then loads the playlist: through the manager when the resources are
     * expandable, or built directly from the resource arrays when they are not.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio235802_activity_title);

        // The controls are a ViewStub swapped for the radio controls layout. NO_ID keeps the ids
        // set inside that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);

        Intent intent;
        boolean beingRestored;

        // beingRestored is true when a track info dialog was open or a track info request was in
        // flight; the load below then uses a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            beingRestored = showingTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                beingRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            beingRestored = false;
        }

        // A fresh launch allows one automatic start of track 0; see refreshTrackList and
        // onServiceConnected.
        initialLoadPending = savedInstanceState == null;
        // When the manager is not already loading, the playlist is requested here. When it is
        // already loading, its later PLAYLIST_LOADED broadcast delivers the playlist.
        if (Radio235802_PlaylistManager.isLoading(this) == false) {
            // Check whether the playlist can be expanded from its track files.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio235802_track_types,
                    R.array.Radio235802_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 60 * 60 * 24 * 1000 = 86,400,000 ms for a normal launch; 0 when a track info
                // dialog is being restored.
                long maxAge = !showingTrackInfo && !beingRestored ? 60 * 60 * 24 * 1000 : 0l; // 24 hours
                intent = new Intent("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.action.LOAD", null, this, Radio235802_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235802_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio235802/radio_playlist_289476_295341_235802";
                // The non-expandable path builds the playlist in place from the four resource
                // arrays and shows it at once, without the manager service.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio235802_track_files,
                        R.array.Radio235802_track_titles,
                        R.array.Radio235802_track_descriptions,
                        R.array.Radio235802_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        } else {
            // Flags restored from the bundle are kept; only a fresh create recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio235802_track_types,
                        R.array.Radio235802_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // Resumes the refresh animation for an expansion already running in the manager.
            if (Radio235802_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation of the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarTheme to resolve the colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * The layout the superclass shows; it contains the recycler, the controls stub and the ad
     * container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * These overrides answer fixed settings and analytics names for the superclass.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235802_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body and no super call, so a leave hint triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Applies the shuffle mode to both the local and the service playlist, then stores its name
     * under "PLAYLIST_MODE" in the shared AudioActivity preferences. A null or empty message, as
     * the options menu passes, skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String playlistStatusText) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null)
            p.shuffleMode = shuffleMode;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (playlistStatusText != null && playlistStatusText.length() > 0)
            showMessage(playlistStatusText);
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist directly, and
     * its name is stored under "REPEAT_MODE" in the same preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String playlistStatusText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (playlistStatusText != null && playlistStatusText.length() > 0)
            showMessage(playlistStatusText);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void applyToolbarTheme(int theme) {
        // With -1 the colour is the primary colour of the resolved toolbar theme. If that
        // attribute does not resolve, themeColor keeps its previous value.
        if (theme == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                theme = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                themeColor = theme;
            }
        } else {
            themeColor = theme;
        }

        // The buttons and texts below are coloured with themeColor. tintColor is computed but not
        // applied to them.
        theme = tintColor = themeColor;

        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            tintColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, toolbarThemeId), themeColor);

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(theme, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(theme, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(theme);

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(theme);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(theme, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int theme) {
        // -1 means no background colour was supplied, and only the theme colour is applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // Sets the background of the music controls.

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            // The lookup finds nothing when no view carries that id after the stub inflation, and
            // the background is then left as is.
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(theme);
    }

    /**
     * Turns audio service broadcasts into UI updates. Every broadcast is ignored while this
     * screen's playlist is not the one the service plays, so events for other screens leave this
     * one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive() == false)
                return;

            if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown name, so the service must always send
                // a valid state extra.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        // Paused starts the blinking time; the playing states stop it and make the
                        // time visible again, since the blinker may have left it hidden.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the new title and resets the time and seek bar before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the position and blanks the title, unless the title already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows draw their state from the playlist, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text; the seek bar only moves when one is cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String s = TimeFormatter.format(seekPosition);
                    setTimeText(s);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    String s = TimeFormatter.format(seekPosition);
                    setTimeText(s);
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text shows no_track. While the service is stopped, any other text is
                // blanked unless the title already shows no_track. For example, a stopped service
                // sending "Tune" over a title "Station" leaves the title empty.
                if (text == null || text.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = text;

                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {
                // No action is taken on a track change.
            } else if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the local one and is
     * handed to the service. A failed load falls back to expanding from resources. Errors only end
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we are currently attached to the service, and the service is attached
                // to the current playlist, then attach the new one.

                boolean serviceAttached = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Each load resets repeat to OFF. The shuffle mode is read before the playlist is
                // replaced, so the old playlist's mode carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the playlist through a static slot; a null one leaves
                // everything unchanged.
                Playlist newPlaylist = Radio235802_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylistToService carries the service's position over first; the push
                    // below then applies only when the service had no playlist or the old one.
                    attachPlaylistToService(playlist);

                    refreshTrackList();
                    // Saving right after a load stores the adopted repeat and shuffle modes.
                    savePlaylist();

                    if (serviceAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Undo the blanking of the time.

                    updatePlaybackUi();

                    // Same blink rule as in onServiceConnected for a paused service on this
                    // playlist.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from the saved file is rebuilt from the
                // resource arrays.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If we are currently attached to the service, and the AudioService is attached
                // to the current playlist, then attach the new one.

                boolean serviceAttached = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same adoption as the loaded case, but without savePlaylist, since the EXPAND
                // request already asked the manager to save.
                Playlist newPlaylist = Radio235802_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshTrackList();

                    if (serviceAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the refresh animation even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action is taken once the playlist is saved.
            } else if ("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives intents without acting on any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action is taken once the sound is set.
            } else if ("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * One Toast is reused, so each new message replaces the text on screen instead of queuing
     * another toast.
     */
    private void showMessage(String playlistStatusText) {
        if (playlistStatusText != null && playlistStatusText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(playlistStatusText);
                toast.show();
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current one before starting the SAVE request, so the
     * manager saves this instance under the JSON name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio235802.PlaylistManager.action.SAVE", null, this, Radio235802_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235802_playlist.json");
        Radio235802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the player. owner
     * must be assigned before execute, because every access goes through it. The result is a
     * Boolean that tells onPostExecute whether any entry changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio235802 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Does nothing without both a playlist and a bound cache service, and then returns
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean networkOk = NetworkUtils.isConnected();
                boolean dataNetworkOk = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean serviceAttached = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // comparison target for the isSameAs test below.
                    AudioItem item = serviceAttached ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // The loop stops early once the task is cancelled, leaving later items as they
                    // were.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackInfo = owner.playlist.getItem(i);
                        if (trackInfo == null) continue;

                        String cacheUri = trackInfo.uri;

                        boolean itemPlaying = trackInfo.isSameAs(item);

                        boolean isCached = owner.cacheService.containsItem(cacheUri);
                        if (isCached) {
                            CacheItem cacheItem = owner.cacheService.getItem(cacheUri);

                            // If the file has been downloaded, check to see that it's still
                            // valid; if not set back to not-downloaded.

                            if (cacheItem.downloaded) {
                                // A downloaded entry is marked not downloaded when the network
                                // check fails, the uri is empty, or no file exists at the cache
                                // path.
                                if (!networkOk || owner.cacheService == null || cacheUri == null || cacheUri.length() == 0 ||
                                        !new File(owner.cacheService.getFilePath(cacheUri)).exists()) {
                                    owner.cacheService.setDownloaded(cacheUri, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries are downloaded again, without autoplay, only while
                            // downloads are allowed, and never for live streams.
                            if (dataNetworkOk && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                                    owner.cacheService.download(trackInfo.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming item that isn't the current track is marked stopped.

                                if (!serviceAttached || !itemPlaying) {
                                    owner.cacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's entry takes the service's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves it
                        // unchanged.
                        if (serviceAttached && itemPlaying) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    owner.cacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                else
                                    owner.cacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-file check runs; play states
                    // are left alone.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackInfo = owner.playlist.getItem(i);
                        if (trackInfo == null) continue;

                        String cacheUri = trackInfo.uri;

                        boolean isCached = owner.cacheService.containsItem(cacheUri);
                        if (isCached) {
                            CacheItem cacheItem = owner.cacheService.getItem(cacheUri);

                            // If the file has been downloaded, check to see that it's still
                            // valid; if not set back to not-downloaded.

                            if (cacheItem.downloaded) {
                                if (!networkOk || owner.cacheService == null || cacheUri == null || cacheUri.length() == 0 ||
                                        !new File(owner.cacheService.getFilePath(cacheUri)).exists()) {
                                    owner.cacheService.setDownloaded(cacheUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            Boolean b = new Boolean(changed);
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean b = (Boolean)o;

            // A cancelled task skips the redraw; otherwise the list is redrawn only when something
            // changed.
            if (isCancelled() == false) {
                if (b && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
