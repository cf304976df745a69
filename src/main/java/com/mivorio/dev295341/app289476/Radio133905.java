/*
 * Runs a screen that lists the tracks of one radio playlist, plays them through a bound
 * AudioService and shows the now-playing title, elapsed time and play/pause/stop controls. The
 * playlist is built in one of two ways. It is built directly from resource arrays, or it is
 * requested from Radio133905_PlaylistManager with LOAD, EXPAND or SAVE intents, whose results come
 * back as broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers
 * three receivers, and onStop releases them again. The fields playlist, audioService,
 * pendingRequest/pendingPosition (ringtone permission flow) and pendingItem/trackInfoTask (dialogs
 * 3 and 2) carry state between callbacks. needsInitialLoad makes a fresh launch start track 0
 * once, after both the playlist and the service are available.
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
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Radio133905 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static final String TAG = "Radio133905";

    /**
     * Shuffle and repeat modes go to this named preference file through getSharedPreferences. List
     * position, track index and player state go to the activity-private getPreferences file in
     * savePosition, so the two sets are stored apart.
     */
    private static final String PREF_NAME = "com.mivorio.dev295341.app289476.AudioActivity";
    private static final String PREF_TRACK_INDEX = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_POSITION = "listIndex";

    /**
     * Passed to AudioCacheService.switchCache when the cache service connects.
     */
    private static final String CACHE_FILENAME = TAG + "_cache.dat";

    /**
     * Used as the builder path both in onCreate and in expandPlaylist, so directly built and
     * expanded playlists carry the same path.
     */
    private static final String PLAYLIST_NAME = "Radio133905/radio_playlist_289476_295341_133905";

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio133905_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates entirely to the shared parentChecker with this activity as context.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The activity's working playlist. It can be replaced by the manager's playlist on a
     * LOAD/EXPAND broadcast, or by the service's own instance in onServiceConnected when the two
     * match, so other code must not hold on to an old reference.
     */
    private Playlist playlist;

    /**
     * Starts at -1 and is resolved once in onCreate; it names the app in the fallback share text.
     */
    int appNameId = -1;
    private int toolbarColor;
    private String statusText;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every method null-checks it,
     * because list setup and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private boolean cacheBound;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the track arrays must go through the playlist manager. It picks the load path in
     * onCreate, makes onStop save the playlist file and is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. setupList or onServiceConnected, whichever
     * first sees both a playlist and a service, consumes it to decide once whether to start track
     * 0.
     */
    private boolean needsInitialLoad;

    /**
     * The track-info dialog content inflated in onCreateDialog(2). It is filled in
     * onPrepareDialog, and its scroll offset is read back in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; it is restored after rotation and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The displayed track-info texts. They survive recreation through the instance state, so a
     * reopened dialog 2 shows the same content without a new lookup.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being looked up. It is set before showDialog(3), cleared when the
     * lookup finishes or is cancelled, and saved as "GettingTrackInfo" so onCreate knows a lookup
     * was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned null or ShoutcastInfo.empty(). isNewHtml
     * compares against it so the same uri is not fetched again. It is written inside the task
     * callback, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be shown; either dialog button or a cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * The refresh action item, captured in onCreateOptionsMenu only when needRefresh is set;
     * showRefresh and hideRefresh expand and collapse it.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefresh call made while refreshItem was still null, so onCreateOptionsMenu can
     * replay it once the menu exists.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position of a ringtone request.
     * They are kept across the permission dialogs and activity results; -1 means nothing is
     * pending.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheLoader cacheLoader;
    private Toast toast = null;
    /**
     * Default text and icon colours, replaced in applyTheme.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet, and
     * serviceBound marks a live connection. onStop unbinds when either is set, so a bind still in
     * progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action with an icon or
     * removed.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the elapsed-time text gets on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    // Toggles the elapsed time text while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so it posts to the main thread; the lookup
     * callbacks use it to change dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int screenRotation = -1;

    /**
     * Applies a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted.
     * Without the grant it stores type and position and requests the permission with the sound
     * type as request code, first showing a rationale dialog if the system asks for one. The work
     * then continues in onRequestPermissionsResult. With the grant it applies the sound at once;
     * for example type 2 and id 5 becomes setSystemSound(5, TYPE_NOTIFICATION).
     */
    private void saveWithStoragePermission(final int type, final int id) {
        pendingRequest = type;
        pendingPosition = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showPermissionDialog passes this one listener to both buttons, so the
                        // button is told apart by which; the negative button and any other value
                        // drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio133905.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                            }
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Nothing is applied yet; the pending type and position stay set until the permission
            // result arrives.
            return;
        }
        switch (type) {
            case 1:
                setSystemSound(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(id, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Clears the request after a direct apply, so a later activity result does not repeat it.
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so only M and
     * later need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the user to open the system screen for modifying settings for this package. That screen
     * is started with request code 50, and onActivityResult then checks again and continues into
     * saveWithStoragePermission with the stored type and position.
     */
    private void requestWriteSettingsPermission(final int type, final int id) {
        pendingRequest = type;
        pendingPosition = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app289476"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequest = -1;
                        pendingPosition = -1;
                        break;
                    }
                    default:
                        pendingRequest = -1;
                        pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Builds a dialog with the message, OK and Cancel. Both buttons get the same click listener
     * and back or outside-touch goes to onCancelListener, so callers must handle every path that
     * ends the request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alertDialog.show();
    }

    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered in onStart for the set-ringtone result and error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the results of LOAD, EXPAND and SAVE requests sent to the playlist manager. The
     * loaded or expanded playlist itself is read from the manager's static getPlaylist, not from
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // already plays one matching the current list.
                boolean nowPlayingWithCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // A loaded playlist always gets repeat OFF, and keeps the shuffle mode of the
                // current playlist, or else of the service, or else SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the current list and service untouched.
                Playlist newPlaylist = Radio133905_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated before setupList, which may auto-play track 0 through
                    // playTrack.
                    syncServicePlaylist(playlist);

                    setupList();

                    // Writes the freshly loaded playlist back through the manager's SAVE action.
                    savePlaylistFile();

                    if (nowPlayingWithCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null) {
                        // If the service is paused on this playlist, the elapsed-time text starts
                        // blinking again for the new list.
                        if (isCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist available, the list is rebuilt from the resource arrays
                // by an EXPAND request.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, but without an explicit save, because
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // spinner is then hidden.
                boolean nowPlayingWithCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio133905_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupList();
                    if (nowPlayingWithCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefresh();
            } else if ("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with Enum.valueOf, which throws for a name that is not
                // a PlaylistStatus. Load and save errors change nothing, and an expand error only
                // stops the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            return;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has a playlist that is not identical to the current one, the new list
        // is handed over only if it matches the service's list. The service's current index is
        // checked against its current item. If it is -1 or holds another item, the item is looked
        // up in the new list, first as an item and then by uri. For example, a stale index with
        // the item found at 4 gives setCurrentIndex(4). The service's playback state is then
        // copied onto the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist nowPlayingPlaylist = audioService.getPlaylist();
            if (nowPlayingPlaylist != null) {
                Playlist.prepare();
                if (!nowPlayingPlaylist.isIdenticalTo(playlist)) {
                    if (!nowPlayingPlaylist.matches(newPlaylist)) {
                        // The service is playing an unrelated playlist, so it keeps it.
                        return;
                    }
                    int nowPlayingPosition = nowPlayingPlaylist.getCurrentIndex();
                    if (nowPlayingPosition == -1
                            || !AudioItem.areSame(nowPlayingPlaylist.getItem(nowPlayingPosition),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            nowPlayingPosition = newPlaylist.indexOf(audioItem);
                            if (nowPlayingPosition == -1) {
                                nowPlayingPosition = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            nowPlayingPosition = -1;
                        }
                    }
                    // An item not found leaves -1, which isValidIndex rejects, so the new list
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(nowPlayingPosition)) {
                        newPlaylist.setCurrentIndex(nowPlayingPosition);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it;
     * null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads the service position each second while playing and shows it on the seek bar and as
     * text; -1 means no position and shows "0:00". It reschedules itself only while isPlaying is
     * true, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater,
                            1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying()) timeCurrent.postDelayed(progressUpdater,
                            1000);
                }
            }
        }
    };

    /**
     * A textColor of -1 means no colour was supplied, and the colour is derived from the toolbar
     * theme attribute. Icons get a colour that contrasts with the theme background. Play, pause,
     * stop and both texts are tinted with textColor. onCreate calls it with -1, and
     * onToolbarSwatchReady calls it again with the real colour.
     */
    private void applyTheme(int textColor) {
        if (textColor != -1) {
            this.textColor = textColor;
        } else {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int backgroundColor = ThemeUtils.resolveTheme(this, themeResId);
                this.textColor = ThemeUtils.getPrimaryColor(backgroundColor);
            }
        }

        iconColor = this.textColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int backgroundColor = ThemeUtils.resolveTheme(this, themeResId);
            iconColor = ThemeUtils.getContrastColor(backgroundColor, this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True for a non-null uri other than the last failed one. With lastBadHtml "a", uri "a" gives
     * false and the empty info is shown without a fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Also stores the text in statusText, which is saved in the instance state and compared
     * against no_track when playback stops. The view is looked up lazily, since onStop and
     * playTrack null it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Needs mounted external storage and a valid position. Live streams are refused, and so are
     * ringtones on devices with no phone radio. It then starts SetRingtoneService with the item,
     * the playlist folder and the RingtoneManager type, and the result comes back as a
     * SetRingtoneReceiver broadcast. An unmounted storage state only shows a toast naming the
     * sound type.
     */
    private void setSystemSound(int pos, int type) {
        boolean externalStorageAvailable = false;

        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            // Read/write is available
            externalStorageAvailable = true;

            AudioItem selectedItem = null;
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                selectedItem = item;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (selectedItem != null) {
                // getSoundName turns the RingtoneManager type into the readable name used in the
                // toast.
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }

        if (!externalStorageAvailable) {
            String title = getSoundName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    title), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily because timeCurrent may not have been found yet when the first
     * update arrives.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(text);
    }

    /**
     * Moves the current index, reads the selection from the adapter and, with a service present,
     * hands it the playlist and sends a play intent with TRACK_INDEX. startService is used so
     * playback is not tied to the binding, and it binds if not yet bound. trackTitleView is nulled
     * because updateNowPlaying only refreshes the title when that field is null.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem selection = adapter != null ? adapter.getItem(position) : null;
        if (selection != null) {
            if (audioService != null) {
                // Make sure service has the current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist matches
     * it. Most UI updates from the service are gated on this.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The group id of each entry carries the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the row position, which onContextItemSelected reads back.
     * Invalid positions produce an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (hasPhoneService()) {
                        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds a share text from the item. Title "T" with artist "A" and year "Y" gives "T (A, Y)",
     * and an album would come first inside the brackets. A remote item appends its uri after a
     * space, and an item without a title uses its uri alone. The result is always wrapped in the
     * listening_to string, even for a null item.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                sb.append(item.title);

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        if (hasArtist) {
                            sb.append(artist);
                            if (hasYear) {
                                sb.append(", ").append(year);
                            }
                        } else if (hasYear) {
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                }

                if (item.isRemote()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                sb.append(item.uri);
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Negative positions are ignored. Otherwise the track is played and a Radio/Play event is
     * logged.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio133905");
    }

    /**
     * Puts the mode on both the activity's playlist and the service's playlist, because they can
     * be separate objects, and stores its name under PLAYLIST_MODE. A non-empty message is shown
     * as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist nowPlaying;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null)
            nowPlaying = audioService.getPlaylist();
        else
            nowPlaying = null;
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and onto the activity's playlist,
     * and its name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException, so
     * callers must pass only those.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Gives the manager a template playlist (path, load, shuffle and repeat modes, activity class)
     * through its static setPlaylist before starting the EXPAND service with the four resource
     * array ids and the file name. The manager saves after expanding. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio133905_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_NAME;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio133905_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio133905_track_files);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio133905_track_titles);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio133905_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio133905_track_types);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133905_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Request 50 is the write-settings screen. If the permission is now granted and a request is
     * pending, it continues to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingPosition != -1)
                    saveWithStoragePermission(pendingRequest, pendingPosition);
            } else {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type from saveWithStoragePermission, and pendingPosition
        // the track. A denied or empty result sets nothing, and the pending request is cleared
        // either way.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Inflates the player controls into the stub and wires the buttons and list, restores lookup
     * and spinner state from a saved bundle, then picks a playlist source. An expandable list is
     * loaded by the manager, unless a load is already running; otherwise the list is built
     * directly from resources. Ads, the display rotation and the theme come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio133905_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of the stub's id.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) musicStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter content changes do not change its
        // size, so it can skip some layout passes.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);

        // True when a track-info lookup was under way before recreation; it affects the playlist
        // max age below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state should auto-play track 0.
        needsInitialLoad = savedInstanceState == null;

        // If the manager is already loading, no second LOAD is sent; its broadcast will deliver
        // the playlist.
        boolean playlistServiceBusy =
                Radio133905_PlaylistManager.isLoading(this);
        if (!playlistServiceBusy) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio133905_track_types,
                    R.array.Radio133905_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // The max age sent with LOAD is 0 while track info is shown or pending, and
                // otherwise 24 hours, 1000*60*60*24 = 86,400,000 ms.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                } else {
                    // 24 hours
                    maxAge = 1000 * 60 * 60 * 24;
                }
                Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.action.LOAD", null,
                        this,
                        Radio133905_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133905_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A non-expandable list is built at once from the four arrays and listed without
                // any service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_NAME;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Radio133905_track_files,
                        R.array.Radio133905_track_titles,
                        R.array.Radio133905_track_descriptions,
                        R.array.Radio133905_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                setupList();
            }
        } else {
            // On recreation the restored playlistExpandable and needRefresh stay as they were;
            // they are only recomputed for a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio133905_track_types,
                        R.array.Radio133905_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner again if an expand is still running from before.
            if (Radio133905_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        final LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) screenRotation = display.getRotation();

        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless a save is already running. It cancels the cache sync,
     * unbinds the service and unregisters each receiver registered in onStart, nulling them so
     * onStart registers fresh ones. View references are dropped and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio133905_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefresh();
    }

    @Override
    protected void onRestart() {
        // The ad manager is resumed only for expandable playlists.
        super.onRestart();

        if (playlistExpandable)
            AdManager.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference applies the next time the screen is shown.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and PLAYER_TYPE 3 unless a binding already exists or is in
        // progress; serviceBinding stops a second bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each is registered at most once between start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls straight away when the service is still bound from before;
        // otherwise onServiceConnected does it.
        updateNowPlaying();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here match those onCreate reads. The dialog scroll offset is taken from the
     * live view only while dialog 2 is showing; otherwise the previous value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and the current track every time the screen leaves the
        // foreground.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index. setupList reads the row back to restore
     * the scroll.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt(PREF_LIST_POSITION, firstVisiblePosition);
                    if (playlist != null) {
                        e.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        int position = playlist.getCurrentIndex();
                        e.putInt(PREF_TRACK_INDEX, position);
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Takes the mode from the activity's playlist, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, keeping the
     * RecyclerView's state. It restores the saved scroll row. On a fresh launch with both playlist
     * and service present, it plays track 0 when the service is stopped, or paused on another
     * playlist; a playing service is left alone. needsInitialLoad is cleared either way.
     */
    private void setupList() {
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio133905));
        } else {
            PlaylistAdapter adapt = (PlaylistAdapter) recycler.getAdapter();
            if (adapt != null)
                adapt.setPlaylist(playlist);
        }

        // Preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt(PREF_LIST_POSITION, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        if (needsInitialLoad) {
            if (playlist != null && audioService != null) {
                Playlist nowPlayingPlaylist =
                        audioService.getPlaylist();
                boolean nowPlayingWithCurrentPlaylist = playlist.matches(nowPlayingPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !nowPlayingWithCurrentPlaylist))
                    playTrack(0);
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Only acts when the service plays this playlist. It sets the title if the view reference was
     * dropped, shows the position or "0:00", starts the progress loop while playing and switches
     * the play and pause buttons.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying() && timeCurrent != null) timeCurrent.postDelayed(progressUpdater,
                            1000);
                } else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows pause instead of play only while playing this same playlist; the two buttons are
     * always in opposite states.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE intent is sent,
     * since the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio133905.PlaylistManager.action.SAVE", null,
                this,
                Radio133905_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133905_playlist.json");
        Radio133905_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink ticks so they no longer run against a destroyed activity.
        blinkTimer.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour; the dock colour is then left alone, but the text colour
        // is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout dock = (LinearLayout) findViewById(R.id.music_controls);
            if (dock != null) dock.setBackgroundColor(toolbarColor);
        }

        applyTheme(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only with a bound cache service, a non-empty key and an existing file at the path the
     * service gives for it.
     */
    private boolean cachedFileExists(String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Compares each playlist entry's cache record with reality and the player state in the
     * background, and returns whether any record changed. onPostExecute then refreshes the list.
     * It checks isCancelled before each item, since onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio133905 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isConnected();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist, nowPlaying is AudioItem.empty() and samePlaylist is
                    // false, so no item's state is mirrored from the service.
                    AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean sameItem = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A record marked downloaded is reset when
                                // NetworkUtils.isConnected() is false or the cached file is
                                // missing.
                                if (cacheItem.downloaded
                                        && !(storageAvailable && activity.cachedFileExists(key))) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed,
                                // except items that are not downloadable or are live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri,
                                                false,
                                                false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameItem)) {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // Update current item cache state
                            if (samePlaylist) {
                                if (sameItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(key,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(key,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        needsUpdate = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.PAUSED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.containsItem(key)
                                    && activity.audioCacheService.getItem(key).downloaded
                                    && !(storageAvailable && activity.cachedFileExists(key))) {
                                activity.audioCacheService.setDownloaded(key, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean needsUpdate = (Boolean) object;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && needsUpdate && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dialog 3 is the indeterminate lookup progress dialog and dialog 2 is the track-info dialog.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the lookup. removeDialog
                        // discards the dialog so the next showDialog(3) builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the track* fields: title or a no-title text, then artist, album,
        // year, stream status and description. Each empty field hides its heading, line and text.
        // Dialog 3 starts the lookup for pendingItem each time it is prepared.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle : getString(R.string.track_has_no_title));
                }

                View v1 = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v1 = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v1 = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v1 = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll happens after the description has been laid
                            // out; an earlier scrollTo could be clamped to a shorter height.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are looked up remotely unless the uri matches the last failed
                // lookup, in which case empty info is shown at once. A null or empty result
                // records the uri in lastBadHtml.
                if (item.type.isLiveStream()) {
                    boolean newHtmlPage = isNewHtml(item.uri);
                    if (newHtmlPage) {
                        pendingItem = item;
                        TrackInfoTask.Listener callback
                                = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };

                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other tracks read their tag metadata, from the asset's file descriptor for
                    // assets and from the uri otherwise. The callback clears the task state and
                    // posts the dialog switch to the main thread.
                    pendingItem = item;
                    TrackInfoTask.Listener callback
                            = new TrackInfoTask.Listener() {
                        @Override
                        public void onMetadata(TrackMetadata md) {
                            final String title = md != null ? md.title : null, artist = md != null ? md.artist : null, album = md != null ? md.album : null, year = md != null ? md.year : null;
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // An empty metadata title falls back to the playlist
                                        // item's title; the description always comes from the
                                        // item.
                                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackShoutcast = "";
                                        trackArtist = artist;
                                        trackAlbum = album;
                                        trackYear = year;
                                        trackDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the uri. For example
                            // folder "music" with "a.mp3" gives "music/a.mp3", and a null or empty
                            // folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item the progress dialog is closed through the handler and an
                // error detail is logged.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread closes dialog 3 and fills the
     * track* fields. With stream info, the title becomes the item title, two line separators and
     * the song title; for example "Station" and "Song" give "Station", a blank line, then "Song".
     * Status, listener counts and bitrate go into trackShoutcast, one per line. Artist, album and
     * year are always blank here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : item.title;
                        trackShoutcast = getString(
                                shoutcastInfo.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + lineSeparator
                                + getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                                + lineSeparator
                                + getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)
                                + lineSeparator
                                + getString(
                                R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Clear saved scroll position
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether the uri is now known as a failed lookup.
                    Analytics.logDetail("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Play hands the service this playlist and starts the current index with player type 3, using
     * 0 when there is no playlist. Pause and stop are sent only as service intents.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio133905");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =  new Intent(audioService.getPauseAction(), null, Radio133905.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =  new Intent(audioService.getStopAction(), null, Radio133905.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, the previous and next buttons go to the
            // service. Otherwise only the activity's own index moves and the list is redrawn,
            // without starting playback.
            boolean togglePlay = isCurrentPlaylist();
            if (togglePlay) {
                Intent intent =  new Intent(audioService.getPreviousAction(), null, Radio133905.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            boolean togglePlay = isCurrentPlaylist();
            if (togglePlay) {
                Intent intent =  new Intent(audioService.getNextAction(), null, Radio133905.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter =
                            recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any other current mode also becomes
                // SEQUENTIAL.
                boolean newSetting = mode == Playlist.ShuffleMode.SEQUENTIAL;

                Playlist.ShuffleMode newMode = newSetting ?
                        Playlist.ShuffleMode.SHUFFLE :
                        Playlist.ShuffleMode.SEQUENTIAL;

                String message = newSetting ?
                        getString(R.string.audio_shuffle_is_on) :
                        getString(R.string.audio_shuffle_is_off);

                setShuffleMode(newMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a missing playlist or null mode
                // counts as OFF.
                Playlist.RepeatMode mode;
                mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without needRefresh the refresh item is removed and refreshItem nulled, so later
        // showRefresh calls only set progressPending.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        // The shuffle cases leave handled false, so the item is also passed to the superclass
        // after the mode is set.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Saves the scroll position before the list is rebuilt, then starts an expand and logs
            // the refresh.
            case R.id.refresh: {
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio133905");
                Analytics.logDetail("Radio", "Refresh", null);

                handled = true;
                break;
            }
            case R.id.share: {
                String message = "";
                // Prefers the service's now-playing text, unless it is the no_track text, and adds
                // the uri for remote items. Without a track in the service it describes the
                // playlist's current item. Anything still empty becomes "listening to" with the
                // app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Radio133905.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position placed by onCreateTrackContextMenu, and the group id
        // selects the action.
        int pos = item.getItemId();
        if (pos == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the track and shows dialog 3; the lookup itself starts in
        // onPrepareDialog.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(pos);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        // Set only by actions that start playback, so the Play event is logged once for those.
        boolean played = false;
        switch (groupId) {
            // The sound groups first need the write-settings permission, via the settings screen,
            // and then the storage permission; both steps carry the type and position along.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            String message = describeTrack(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                break;
            }
            // Group 11 downloads and plays and group 12 only downloads. Live streams and items
            // that are not downloadable are skipped. Without a bound cache service the request
            // goes to AudioCacheService as an intent.
            case 11:   // Download and play
            case 12: { // Download only
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        boolean startPlaying = groupId == 11;
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, startPlaying);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", startPlaying);
                            startService(intent);
                        }
                        played = startPlaying;
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(pos);
                played = true;
                break;
            }
            case 16: {
                // Pause and stop act only when the service plays this playlist and this row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets the stored progress of a track to 0. For the track now playing from this
            // playlist, playback is stopped first, so the reset applies even without a cache
            // service; the list is redrawn if anything was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(pos), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete from cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        if (played) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio133905");
        }
        return true;
    }

    /**
     * Expands the refresh action view when the item exists; otherwise it remembers the request for
     * onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a hidden spinner does not come back when the menu is
     * rebuilt.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef, and serviceRef.get() may give null,
            // hence the checks below.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null) {
                if (isCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();
                // A service with no or an empty playlist is given this one. A service whose
                // playlist matches is kept, and the activity and adapter switch to the service's
                // instance so both share one current index. An unrelated service playlist is left
                // as it is.
                if (nowPlaying == null || nowPlaying.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(nowPlaying)) {
                        playlist = nowPlaying;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(nowPlaying);
                    }
                }

                // Same one-time auto-play rule as setupList, for when the service connects after
                // the playlist exists.
                if (needsInitialLoad) {
                    boolean nowPlayingWithCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !nowPlayingWithCurrentPlaylist))
                        playTrack(0);
                    needsInitialLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Leaves audioService set, so later calls still reach the old service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Switching to this screen's cache file right after binding keeps cache records
            // separate per cache file name.
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            String cacheName = CACHE_FILENAME;
            audioCacheService.switchCache(cacheName);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Ignores every broadcast unless the service plays this playlist, so other screens' playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) return;
            if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing: {
                        updateNowPlaying();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updateControls(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updateControls(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped clears the seek bar and time and shows the play button. The title is
                    // cleared unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                }

                // Refresh recycler for playing etc.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Every state change redraws the list so row indicators follow the playback state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while stopped,
                // when the title is not no_track, is blanked, so a stopped player shows no stale
                // title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String message = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
}
