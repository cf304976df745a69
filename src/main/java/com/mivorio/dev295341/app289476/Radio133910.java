/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService instead of playing audio itself. onCreate builds the playlist from
 * resource arrays, or asks Radio133910_PlaylistManager to load or expand it; those results come
 * back as broadcasts to PlaylistManagerReceiver. onStart binds the service and registers three
 * receivers, and onStop undoes both. The autoStart flag is shared by setupAdapter and
 * audioConnection so that a fresh launch starts track 0 once. Track info and ringtone setting run
 * through managed dialogs 2 and 3, async info tasks and permission round trips that are keyed by
 * pendingType and pendingIndex.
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
import android.content.res.Resources;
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
 * The adapter calls back into this activity through the two PlaylistAdapter listener interfaces:
 * onTrackClick for taps and onCreateTrackContextMenu for long presses. View clicks on the player
 * controls arrive through onClick.
 */
public class Radio133910 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    // Parameters
    int appNameId = -1;

    // Controls
    private int toolbarColor;
    /**
     * The control buttons are looked up lazily. onCreate and updateControls each fill any that are
     * still null, so whichever runs first does the findViewById.
     */
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This field is cleared in onStop and playTrack. The next setTrackTitle then finds the view
     * again, and updatePlaybackUi only rewrites the title while it is null.
     */
    private TextView trackTitleView;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText, and AudioServiceReceiver compares it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    // Track info dialog data
    boolean showingTrackInfo;

    /**
     * The trackInfo fields are filled by showTrackInfo and read by onPrepareDialog for dialog 2.
     * They are saved to the bundle so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
     * and cleared by showTrackInfo, the loading dialog's cancel listener or onDestroy. If it is
     * present in saved state, onCreate asks for a playlist load with max age 0.
     */
    AudioItem pendingInfoItem;
    int trackInfoScrollY;
    /**
     * The running info fetch, if any. It is cancelled when the loading dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose remote info fetch failed. isNewHtml compares against it so
     * that URI is not fetched again. It survives recreation through the bundle.
     */
    volatile String lastBadHtml;

    // Toolbar/actionbar
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshProgress when the refresh menu item does not exist yet, so that
     * onCreateOptionsMenu expands its action view once the item is created.
     */
    private boolean progressPending;
    /**
     * True when the playlist is built by the manager service instead of synchronously. It decides
     * whether onStop saves the playlist and whether onRestart resumes ads.
     */
    private boolean playlistExpandable;
    // Data
    private Playlist playlist;
    /**
     * True only when onCreate got no saved state. It is cleared by whichever of setupAdapter or
     * onServiceConnected first sees both a playlist and a service.
     */
    private boolean autoStart;

    // Services
    private boolean serviceBound = false;
    /**
     * Set before bindService so that onStart does not bind a second time before onServiceConnected
     * arrives. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * These feature flags gate the context menu entries and their handlers. Ringtone, notification
     * and alarm start off; share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Services
    private AudioService audioService;
    /**
     * May be null while unbound. The download and delete handlers then fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop; its background loop checks isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the activity hands over a non-configuration instance, and reset in onPause.
     */
    private boolean retaining;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private CacheLoader cacheLoader;

    /**
     * Root of the track info dialog layout. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Created with the activity, so runnables posted from task callbacks run on the activity's
     * thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;

    /**
     * A single Toast is reused, so each new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Initial colour values only; applyColors overwrites primaryColor and accentColor from the
     * theme or from the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Display rotation read in onCreate; it stays -1 if no default display is returned.
     */
    private int rotation = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A ringtone request waiting for a permission; -1 in both fields means nothing is pending.
     * pendingType (1 ringtone, 2 notification, 3 alarm) also serves as the permission request
     * code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips between visible and invisible. If the time view is not found yet,
            // nothing changes and the flag does not flip.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. It reposts itself only while
     * isPlaying() is true, so a pause or stop ends the loop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The loop is reposted on the seek bar when one exists, and otherwise on the
                    // time view in the branch below.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The candidate parent activity class names come from the activity_000_classes string
        // array resource.
        String[] parentNames = res.getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio133910_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Matches the "Radio" category used by the Analytics calls in this class.
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, and the controls keep their background.
        if (swatchColor != -1) {
            // The swatch colour becomes the background of the player controls bar. The text colour
            // is then passed to applyColors, which treats -1 as "resolve from the theme".
            this.toolbarColor = swatchColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio133910_activity_title);

        // Inflate the player controls
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            // The stub is pointed at radio_controls before inflating. -1 is View.NO_ID, so the
            // inflated root keeps the id written in its own layout.
            music_controls.setLayoutResource(R.layout.radio_controls);
            music_controls.setInflatedId(-1);
            if (music_controls.inflate() == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // The null checks let onCreate and updateControls share the same lazy lookup. Each found
        // button sends its clicks to onClick.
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

        // The layout is expected to contain the recycler. A LinearLayoutManager is kept in a field
        // so savePreferences and setupAdapter can read and set the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id is not loaded yet.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        // restoredFromState becomes true when the info dialog was showing or an info fetch was in
        // progress. It selects a max age of 0 for the playlist load below.
        boolean restoredFromState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredFromState = showingTrackInfo;
            // The last failed live stream URI is restored so that a recreated activity does not
            // retry it.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoredFromState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed back into the title view right away, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch, with no saved state, may auto-play track 0.
        autoStart = (savedInstanceState == null);

        // When the manager is not already loading, expandable playlists are loaded by the service.
        // The LOAD intent carries the JSON file name and a max age. The answer arrives as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers refreshPlaylist.
        if (!Radio133910_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio133910_track_types, R.array.Radio133910_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000;  // One day
                // A normal launch passes 86400000 ms. A recreation with the info dialog open, or
                // with a fetch in progress, passes 0 instead.
                if (showingTrackInfo || restoredFromState) {
                    maxAge = 0;
                }
                Intent loadIntent = new Intent("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.action.LOAD", null, this, Radio133910_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133910_playlist.json");
                loadIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable playlist is built at once from four parallel resource arrays.
                // Here audioService is still null because binding only starts in onStart, so the
                // auto-play check in setupAdapter is deferred to onServiceConnected.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Radio133910/radio_playlist_289476_295341_133910";
                Playlist.PlaylistBuilder builder = pb.addTracks(this, R.array.Radio133910_track_files, R.array.Radio133910_track_titles,
                            R.array.Radio133910_track_descriptions, R.array.Radio133910_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // The manager is already loading, for example after a rotation. playlist stays null
            // until its broadcast arrives; only a fresh start recomputes the flags, and the
            // refresh spinner is requested if expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio133910_track_types, R.array.Radio133910_track_files);
            }
            if (Radio133910_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // Get rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the primary colour from the toolbar theme. A later
        // onToolbarSwatchReady may replace it.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is reloaded into the same layout once the superclass signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is running, so on restore its presence means
        // "fetch again".
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is shown. Otherwise the key
        // is absent and onCreate reads 0.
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
        // These key names must match the ones read in onCreate; renaming one side alone loses that
        // value on recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the superclass builds the retained instance; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start. bindService delivers this START intent and its player type extra
        // to the service's onBind, not to onStartCommand. BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The receivers are registered only while started, and onStop unregisters and nulls them.
        // Broadcasts sent while stopped are missed, so the updatePlaybackUi call below resyncs
        // from the service.
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this does nothing until
        // onServiceConnected. After a restart, the reference kept since the earlier bind is read.
        updatePlaybackUi();
    }

    /**
     * The first call creates the adapter with this activity as its click and context menu
     * listeners. Later calls swap in the new playlist, then restore the list position that
     * savePreferences wrote under listIndex.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio133910));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts track 0 only if the service is stopped, or is paused on a different
        // playlist. For example, a service paused on this same playlist is left paused, and
        // autoStart is cleared either way.
        if (autoStart && playlist != null && audioService != null) {
            boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                playTrack(0);
            }
            autoStart = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written back on stop, unless a save is already running.
        if (playlistExpandable && !Radio133910_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that is still pending, because the same connection object
        // was passed to bindService.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the next lookups find them again. hideRefreshProgress
        // also clears progressPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are persisted on every pause.
        savePreferences();
        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are resumed only for expandable playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker and any info fetch are stopped so they do not touch this activity after it
        // is destroyed.
        blinker.stop();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) replaced by 0, together with the
     * playlist's playback state name and current index. getPreferences uses a file private to this
     * activity, and commit writes it synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is shown, the share item is forced into the action bar with its share icon;
        // otherwise it is removed.
        if (showShareAction) {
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
        // The refresh item is kept only when needed. If showRefreshProgress ran before the item
        // existed, its spinner is expanded now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text, unless that text is empty or
            // the no_track string. For remote items, the item URI is appended after a space.
            case R.id.share:
                handled = true;
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) nowPlayingText += " ";
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(currentTrack);
                    }
                }
                // When nothing was found, the text falls back to the app name formatted with
                // listening_to.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved before the playlist is replaced by the expansion.
                savePreferences();
                refreshPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio133910");
                Analytics.logDetail("Radio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items change the mode but report unhandled, so the superclass also
            // receives them below.
            case R.id.shuffle_mode_off: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat items count as handled only when a playlist exists to receive the mode.
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;  // Continue processing.
                break;
        }
        // Items that are not handled here go to the superclass; its answer is returned.
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each menu entry encodes the action as its group id and the track position as its item id,
     * and onContextItemSelected decodes both. The track info entry (group 6) is added only for a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 first check the write-settings permission. If it is granted,
        // startSetRingtone checks storage; if not, the request is parked and the system settings
        // screen is opened.
        int type = item.getGroupId();
        switch (type) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                // Shares the chosen row's text, which may differ from the track that is playing.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(index);
                        if (currentTrack != null) {
                            String nowPlayingText = getNowPlayingText(currentTrack);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:
                // Group 6 stores the item and opens the loading dialog, whose onPrepareDialog
                // starts the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Group 11 downloads with autoplay and group 12 downloads only. Live streams
                    // and non-downloadable items are skipped. Without a bound cache service, an
                    // intent to AudioCacheService with the same URI and autoplay flag is started
                    // instead.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        Analytics.logEvent("Radio", "Play", "Radio133910");
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(index);
                Analytics.logEvent("Radio", "Play", "Radio133910");
                break;
            case 16:
                // Pause (16) and stop (17) act only when the service is playing this playlist and
                // the row is its current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Group 18 resets the stored progress to 0. If the row is the current track,
                // playback is stopped first. The list is redrawn only when a change was made.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each recognised group returns true, even when its guard skipped the action.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view and dialog 3 is the loading spinner. Both are managed
        // dialogs, so onPrepareDialog runs each time they are shown.
        switch (id) {
            case 2:
                LayoutInflater trackInfoFactory = LayoutInflater.from(this);
                trackInfoView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog clears showingTrackInfo, so a later recreation
                            // does not reopen it.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes dialog 3. The next request
                // then builds a new dialog and starts a new fetch.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return loadingDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections is shown only when its text is non-empty. Otherwise its
            // heading, divider and text are all hidden. An empty title becomes the
            // track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out the new text. It is applied only when a description
                        // is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the pending item. Each path ends in showTrackInfo, which
            // removes this dialog and opens dialog 2.
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                // Live streams get a remote fetch unless their URI is the last one that failed. A
                // failure records the URI in lastBadHtml and still shows the dialog with empty
                // info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingInfoItem = audioItem;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onTrackInfoFailed() {
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        });
                        infoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info) {
                            showTrackInfo(audioItem, info);
                        }

                        @Override
                        public void onTrackInfoFailed() {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    };
                    // Asset items are opened from the playlist folder. With folder "tracks" and
                    // URI "one.mp3" the path is "tracks/one.mp3"; with a null or empty folder it
                    // is just "one.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read as a stream from its URI.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore that lost it, the spinner is
                // removed in a posted runnable, after the current prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * True for any non-null string that differs from the last failed URI. While lastBadHtml is
     * null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then does the UI work on the handler. It removes the
     * spinner, fills the trackInfo fields and shows dialog 2. Empty info is recognised by identity
     * with ShoutcastInfo.empty().
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String cr = System.getProperty("line.separator");
                        // With item title "Station" and song title "Tune", the title becomes
                        // "Station", two line separators, then "Tune". An empty song title leaves
                        // just the item title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + cr + cr + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // The status text joins five lines: online or offline, current and unique
                        // listeners, peak, maximum, and bitrate.
                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        sb.append(cr);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(cr);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(cr);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(cr);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so dialog 2 hides those
                    // sections. The scroll offset restarts at 0.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the item's URI is currently the last
                    // failed one.
                    String label = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logDetail("Radio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Records the request, then checks storage permission. If it is missing, the app either
     * explains first or asks at once. The request code is the type id (1 to 3), so
     * onRequestPermissionsResult knows which sound to set. Otherwise it maps the type to a
     * RingtoneManager constant and clears the pending state.
     */
    private void startSetRingtone(int setTypeId, int index) {
        pendingType = setTypeId;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button continues to the system prompt. Any
                                // other button, or cancelling, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio133910.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setTypeId);
            }
            return;
        }

        switch (setTypeId) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Empty result arrays mean the prompt was dismissed. A grant sets the sound for pendingIndex.
     * The pending pair is cleared afterwards for every request code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. The result is decided by
        // canWriteSettings, not by resultCode. If access is granted, the parked request resumes
        // through startSetRingtone, which still checks storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    startSetRingtone(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * started, so the service finds it when the intent runs.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.action.SAVE", null, this, Radio133910_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133910_playlist.json");
        Radio133910_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a new playlist with the same path and modes but no tracks, and parks it in the
     * manager. The EXPAND intent carries the four resource array ids, the file name and
     * save-after-expanding. The result arrives as PLAYLIST_EXPANDED or as an ERROR status.
     */
    private void refreshPlaylist() {
        Playlist newPlaylist;
        Intent expandIntent = new Intent("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio133910_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Radio133910/radio_playlist_289476_295341_133910";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.className = getClass().getName();
        newPlaylist = pb.build();
        Radio133910_PlaylistManager.setLoadedPlaylist(newPlaylist);
        expandIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", R.array.Radio133910_track_files);
        expandIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio133910_track_titles);
        expandIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio133910_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio133910_track_types);
        expandIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133910_playlist.json");
        expandIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * The activity's playlist wins, then the service's mode. SEQUENTIAL is used when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Requires mounted external storage, a valid index, a non-live item, and telephony when
     * setting a ringtone. Each failure shows its own toast. The item, folder and type are passed
     * to SetRingtoneService, which broadcasts its outcome.
     */
    private void setRingtone(int i, int type) {
        String state = Environment.getExternalStorageState();
        boolean isWritable = Environment.MEDIA_MOUNTED.equals(state);
        if (isWritable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(i)) {
                    audioItem = playlist.getItem(i);
                }
                if (audioItem != null) {
                    boolean isInternet = audioItem.type.isLiveStream();
                    if (isInternet) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if ((!hasTelephony()) && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Assumes telephony when the manager cannot be obtained. PHONE_TYPE_NONE marks a device with
     * no phone radio.
     */
    private boolean hasTelephony() {
        // Figure out if we have mobile data
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Null or empty text is ignored. The shared toast is created once and then has its text
     * replaced.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    @Override
    public final void onTrackClick(final int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;
        playTrack(index);
        Analytics.logEvent("Radio", "Play", "Radio133910");
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. The local named
     * playlist shadows the field from here on and holds the service's list. The mode is persisted
     * under PLAYLIST_MODE in the shared AudioActivity preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev295341.app289476.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, and persists it under REPEAT_MODE. A
     * toast appears only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev295341.app289476.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Moves the selection even if nothing can play. Playback starts only when the adapter has an
     * item at i and the service is bound. The playlist goes to the service and a PLAY intent
     * carries the index. If the connection was lost, the same intent is used to bind again.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(i) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", i);
            startService(startIntent);
            // The title view reference is cleared so updatePlaybackUi rewrites the title for the
            // new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Play uses the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    Analytics.logEvent("Radio", "Play", "Radio133910");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to the
                // service. Otherwise only the local selection moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime check, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean hasAccess = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasAccess = Settings.System.canWrite(this);
        }
        return hasAccess;
    }

    /**
     * Parks the request, explains it, then opens the system write-settings screen for this package
     * with request code 50. onActivityResult resumes from there.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev295341.app289476"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * If the refresh item exists, its action view is expanded now. If not, progressPending is set
     * so onCreateOptionsMenu expands it later.
     */
    private void showRefreshProgress() {
        boolean firstView = true;

        if (refreshItem != null) {
            firstView = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressPending = firstView;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void updateControls(boolean playing) {
        // Pause is shown only when the service is playing and the playlist is this one; play is
        // shown in every other case.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyColors(int color) {
        // -1 resolves the primary colour from the toolbar theme. If the theme attribute resolves
        // to 0, the previous colour is kept. The accent becomes the theme's contrast colour for
        // that primary.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            this.primaryColor = color;
        }
        this.accentColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, themeResId), primaryColor);
        }
        ImageView img;
        // Play, pause and stop are tinted with the primary colour, and the title and time texts
        // use the same colour.
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Title text
        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when both exist and the service's playlist matches this activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * A URI counts as cached only if the cache service is bound and the file at its path exists.
     */
    private boolean isFileCached(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getFilePath(key)).exists();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is forced back on because the blinker may have stopped on an invisible phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Looks up the seek bar if it is missing, moves it to 0 and resets the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the new playlist to the service, keeping its current track when the service plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Callers assign the field before calling, so isIdenticalTo compares the service's old
            // list with the new one. An unrelated service playlist returns early and is kept.
            Playlist serviceOldPlaylist = audioService.getPlaylist();
            if (serviceOldPlaylist != null) {
                Playlist.prepare();
                if (!serviceOldPlaylist.isIdenticalTo(playlist)) {
                    if (!serviceOldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Finds where the service's current track sits in the new list. For example,
                    // if the old index 3 no longer holds the playing item Y, and Y is at 5 in the
                    // new list, 5 becomes current. The search is by item first, then by URI.
                    int currentTrackIndex = serviceOldPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(serviceOldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Reconciles the cache entries with the playlist and the playback state
    final class CacheSyncTask extends
            AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute; the background work reads the activity's fields through it.
         */
        Radio133910 radio;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Reconciles cache entries with the playlist off the main thread. The result tells
            // onPostExecute whether to redraw the list.
            Playlist playlist = radio.playlist;
            boolean updated = false;

            if (playlist != null && radio.cacheService != null) {
                boolean isOnline = NetworkUtils.isConnected();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isPlayingThisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentTrack =
                            (isPlayingThisPlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (radio.cacheService.containsItem(key)) {
                                CacheItem cacheItem = radio.cacheService.getItem(key);
                                // The downloaded flag is cleared unless the device is online and
                                // the file exists. For example, an item that is downloaded while
                                // offline loses its flag even though its file is still present.
                                if (cacheItem.downloaded && !(isOnline && radio.isFileCached(key))) {
                                    radio.cacheService.setDownloaded(key, false);
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are resumed only when downloads are allowed.
                                // PLAYING or STREAMING marks on tracks that are not current are
                                // reset to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        radio.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    radio.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's entry mirrors the service: streaming, playing or
                            // paused. A stopped service skips the update.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (radio.cacheService.containsItem(key) && radio.cacheService.getItem(key).downloaded
                                    && !(isOnline && radio.isFileCached(key))) {
                                radio.cacheService.setDownloaded(key, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled and an entry changed.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String playbackState;
            String text;
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
                playbackState = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws for any other string.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Toggle Play/Pause
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopping resets the time and shows play. The title is blanked unless it
                    // already shows no_track.
                    case Stopped: {
                        resetSeekBar();
                        // Toggle Play/Pause
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing calls updatePlaybackUi, which starts the one-second progress
                        // loop.
                        updatePlaybackUi();
                        // Toggle Play/Pause
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Toggle Play/Pause
                        updateControls(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so each row can show its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position defaults to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while the service is stopped
                // blanks the title, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app289476.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts. For title "Song", empty
     * artist, album "LP" and year "1999" it gives "Song (LP, 1999)". Remote items add the URI
     * after a space. Without a title, only the URI is used. The result is wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on the old playlist is decided before the swap; a
                // service with no playlist also counts.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the field changes, so the old playlist's mode
                // carries over. Repeat resets to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio133910_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list is synced with the service and shown. Loaded playlists are
                    // saved back. Blinking resumes if the service is paused on this list.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio133910_PlaylistManager.getLoadedPlaylist();
                // Same swap as a load, but without saving, because the expand intent asked the
                // service to save afterwards.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev295341.app289476.Radio133910.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the UI, by closing the refresh spinner.
                String statusValue = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        default:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    private void updatePlaybackUi() {
        // Works only while the service plays this playlist. It sets the title when the view
        // reference was cleared, shows the position, starts the progress loop if playing, and
        // toggles the controls.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void setCurrentTime(String timeString) {
        // The time view is found lazily; nothing is shown if the layout lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        String heading = title;
        // The text is stored first, so it is saved in the bundle even when no title view exists
        // yet.
        statusText = heading;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(heading);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a reference, and the UI is synced from it
            // right away.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();   // Synchronize controls
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceNewPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. A service on a matching playlist hands its
                // own instance to the activity and adapter, so both share one current index. Any
                // other service playlist is left alone.
                if (serviceNewPlaylist == null || serviceNewPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(serviceNewPlaylist)) {
                        playlist = serviceNewPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceNewPlaylist);
                        }
                    }
                }
                // The one-time auto-play repeats the rule in setupAdapter. Track 0 starts if the
                // service is stopped, or paused on another playlist.
                if (autoStart) {
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Each connection points the cache service at this activity's own cache file.
            cacheService.switchCache("Radio133910_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnecting also drops the cache loader.
            cacheLoader = null;
        }
    };

}
