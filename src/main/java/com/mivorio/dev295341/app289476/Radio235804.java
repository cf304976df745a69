/*
 * Shows a fixed or loadable radio playlist in a list, lets the user play tracks through a bound
 * AudioService, and keeps the list, the play/pause controls, the title and the elapsed time in
 * step with that service. The playlist is either built at once from resource arrays or requested
 * from Radio235804_PlaylistManager, which hands it back through a static getter and a broadcast.
 * onStart binds the audio service and registers the three receivers, and onStop unbinds,
 * unregisters and saves, so every service-driven update happens between those two calls. A track's
 * context menu can show a track-info dialog, whose fetch starts when the waiting dialog is
 * prepared, or can start the permission and settings round-trip that ends in SetRingtoneService.
 * Shuffle and repeat choices are written to the activity's playlist, to the service's playlist and
 * to a shared preferences file.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity passes itself three times to PlaylistAdapter, as the context, the track-click
 * listener and the context-menu listener, so these interfaces must stay implemented here.
 */
public class Radio235804
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean firstRun = true;

    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * "material" argument.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Can be replaced by the service's own Playlist instance when matches() accepts it, or by the
     * one the playlist manager publishes, so changes made through this field can reach the playing
     * list.
     */
    private Playlist playlist;

    private SeekBar seekBar;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and put back on screen
     * in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. The stored key is the
     * string value, not the constant name, so changing a value stops older saved state from being
     * read back.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String HOUR_GLASS_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_CAN_BE_REFRESHED_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Named preferences file holding the shuffle and repeat mode names. It is separate from
     * getPreferences(), which holds the list position and the playback snapshot.
     */
    private static final String PREFS_FILE_NAME = "com.mivorio.dev295341.app289476.AudioActivity";
    private static final String PLAYLIST_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_KEY = "REPEAT_MODE";

    /**
     * Stored in the activity's own getPreferences() file by savePlaylistState and read back in
     * refreshPlaylistView to scroll the list.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * File name given to the playlist manager for LOAD, SAVE and EXPAND, so all three work on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio235804_playlist.json";
    private CacheLoader trackLoader;

    /**
     * Passed to switchCache as soon as the cache service connects, so every later cache lookup
     * made here goes through this cache file.
     */
    private static final String EXTERNAL_CACHE_FILENAME = "Radio235804_cache.dat";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the waiting dialog
     * (3) is what starts the track-info fetch, and that fetch later shows dialog 2.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_WAITING_FOR_TRACK_INFO = 3; // ProgressDialog

    /**
     * Vertical scroll of the info dialog's description. It is read from the live dialog only while
     * it is showing, and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;

    /**
     * Text of the track-info dialog. showTrackInfo fills these fields, and they are saved and
     * restored so the dialog can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it stays non-null until showTrackInfo, a cancel or an
     * asset error clears it. A non-null value restored in onCreate counts as a pending fetch and
     * sets the playlist load age to zero.
     */
    AudioItem trackInfoItem;

    /**
     * Running info task, kept so that cancelling the waiting dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * -1 means not resolved yet; onCreate looks it up once, and the share fallbacks use it to name
     * the app.
     */
    int appNameId = -1;
    /**
     * Compared with a live-stream item's uri by isNewBadTrackHtml. Being volatile, a value written
     * on any thread is seen by the main-thread reads here.
     */
    volatile String lastBadTrackHtml;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources. It decides whether onStop saves and whether onRestart resumes ads, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start with no saved state. Whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and a service uses it and clears it, so
     * playback starts at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the sound-setting flow.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * These codes serve as runtime permission request codes, as values of pendingPermissionType,
     * and as cases in requestSoundSetting and onRequestPermissionsResult, so the three uses must
     * stay equal.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Remember which sound type and track started a permission or settings round-trip. -1 means
     * none pending, and every path that ends a request sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Alpha 0xDF with white; used until setTextColor resolves a theme colour or receives one from
     * the toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0XDFFFFFFF;
    /**
     * Background colour from the toolbar swatch, applied to the music controls layout.
     */
    private int controlsColor;

    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true in onServiceConnected; serviceStarting becomes true as soon as
     * bindService is called. onStart checks both so it does not bind twice, and onStop unbinds if
     * either is set, because unbindService throws IllegalArgumentException for a connection that
     * was never bound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private View trackInfoView;
    /**
     * Decide which entries onCreateTrackContextMenu adds. onContextItemSelected checks the same
     * flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Refresh menu item whose action view serves as the progress spinner. It is null whenever the
     * menu has not been built or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * refreshNeeded keeps the refresh item in the menu. progressPending records a spinner request
     * made before the menu existed, and onCreateOptionsMenu carries it out.
     */
    private boolean refreshNeeded;
    private boolean progressPending;

    /**
     * True while the info dialog is on screen; the dialog's OK and cancel handlers clear it. A
     * saved true value sets the playlist load age to zero and lets onPrepareDialog fill the dialog
     * again.
     */
    boolean showingTrackInfo;

    /**
     * Each lookup is null-checked because the play, pause and stop buttons and the two texts come
     * from the inflated ViewStub, which may not be present. Passing -1 takes the colour from the
     * toolbar theme.
     */
    private void applyThemeColor(int color) {
        setTextColor(color);
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(textColor);
        t = (TextView) findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(textColor);
        button = (ImageView) findViewById(R.id.stop);
        if (button != null)
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * -1 means take the primary colour of the toolbar theme. If that theme attribute does not
     * resolve (id 0), textColor keeps its earlier value, which starts as 0xDFFFFFFF.
     */
    private void setTextColor(int color) {
        if (color == -1) {
            // no color given, take it from the toolbar theme
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else
            this.textColor = color;
        // The accent falls back to the text colour, so it has a value even when no toolbar theme
        // resolves; otherwise it becomes the theme's contrast colour for the text.
        accentColor = textColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, themeResId), this.textColor);
        }
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so only M and later need the
     * runtime Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
     * false. setSoundFromFile and the context menu use it to refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
            return true;
        else
            return false;
    }

    /**
     * Builds the share and "listening to" text. Example: title "Song", no album, artist "A", year
     * "1999" gives "Song (A, 1999)"; a remote item then adds " " plus its uri. With no title the
     * uri alone is used, and a null item formats an empty string into listening_to.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                if ((album != null) && (album.length() > 0))
                    haveAlbum = true;
                if ((artist != null) && (artist.length() > 0))
                    haveArtist = true;
                if ((year != null) && (year.length() > 0))
                    haveYear = true;
                // The bracket is added only when at least one of album, artist or year is present.
                // The comma-separated order is always album, artist, year, skipping any that are
                // empty.
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveYear)
                            title = title + ", " + year;
                    } else if (haveYear)
                        title = title + year;
                    title = title + ")";
                }
                // A remote item gets its uri added after the description so the shared text
                // carries a link.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                message = title;
            } else {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0))
                    message = item.uri;
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Reports false while the cache service is not connected or the name is empty; otherwise it
     * checks whether a file exists at the path the cache service gives for the name.
     */
    private boolean isFileCached(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Second stage of setting a ringtone, notification or alarm sound, after write-settings access
     * is confirmed. The pending values are stored first so the permission result can find the
     * track. Without storage permission it shows the rationale dialog or asks straight away; with
     * permission it applies the sound at once and clears the pending state.
     */
    private void requestSoundSetting(int type, int trackIndex) {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // Positive asks for the permission using the stored type as request code.
                // Negative, any other button and cancel all clear the pending state, so no later
                // result acts on it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio235804.this,
                                        new String[]{permission}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult can tell
                // which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        } else {
            // Maps each request code to its RingtoneManager type; any other value does nothing but
            // still clears the pending state.
            switch (type) {
                case REQUEST_RINGTONE_PERMISSION:
                    setSoundFromFile(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setSoundFromFile(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setSoundFromFile(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First stage when the app may not write system settings. It opens the system screen for this
     * package, and onActivityResult with WRITE_SETTINGS_REQUEST_CODE continues to
     * requestSoundSetting if access was granted.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app289476"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones only, telephony, showing a toast and stopping at the first failure. It
     * then hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setSoundFromFile(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Gives the name used in the toast text. It throws IllegalArgumentException for any value
     * besides the three RingtoneManager types, so callers must pass only those.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The activity's playlist and the service's playlist may be different instances, so both are
     * set. The mode name is then stored with commit(), which writes synchronously. A null or empty
     * message skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
            p.shuffleMode = mode;
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_KEY, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Goes through audioService.setRepeatMode rather than writing the service's playlist directly,
     * then stores the name with commit() as setPlaylistMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_KEY, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * On connect it caches the service and refreshes the UI, and resumes blinking if this playlist
     * is paused. It then reconciles playlists: an empty service list receives ours, a matching one
     * replaces ours so both sides share one instance and index, and any other list is left
     * playing. Last, a pending autoplay starts track 0 if the service is stopped, or paused on a
     * different playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // The same player type value that onStart sends as the PLAYER_TYPE extra;
                    // every path in this class that hands the service a playlist sets it.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(p)) {
                    // Adopting the service's instance keeps its current index and playback state
                    // visible to this screen, and the adapter is switched so rows show the same
                    // object.
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null)
                        pa.setPlaylist(p);
                }
                if (autoPlayPending) {
                    // Compared after the reconciling above, so "same" already reflects any
                    // playlist just given to the service.
                    boolean same = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection with the service disconnects
            // unexpectedly
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes out of the binder's serviceRef; the cache file is
            // switched only after that reference is stored.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache(EXTERNAL_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection with the service disconnects
            // unexpectedly
            cacheBound = false;
            trackLoader = null;
        }

    };

    /**
     * Reads the service position, shows it on the seek bar and the time text (-1 shows "0:00"),
     * then posts itself again one second later only while the service is playing, so the loop ends
     * by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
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
                    // Posted on the seek bar when it exists, otherwise on the time view; either
                    // way it runs on the main thread.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick shows or hides the time text and flips blinkOn, giving the blinking paused
     * display. The Blinker controls the tick timing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is built on the main thread, so posted runnables run on the main
     * looper; the track-info code uses it to touch dialogs.
     */
    private final Handler handler = new Handler();

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Forces the time text visible again so stopping mid-cycle never leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again because onStop sets the field to null.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Background pass that brings the cache service's per-file status into line with the playlist
     * and playback state. The activity field must be set before execute. It returns a Boolean
     * telling whether anything changed, and onStop cancels it.
     */
    final class CacheSyncTask
            extends AsyncTask {

        Radio235804 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both network flags are read once per run, not once per item.
                boolean online = NetworkUtils.isConnected();
                boolean isWifi = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, nowPlaying is AudioItem.empty(), so
                    // no row below counts as the current item.
                    boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on each item so cancel(true) from onStop ends the loop early.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isPlayable = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.containsItem(fileName)) {
                                CacheItem ci = activity.audioCacheService.getItem(fileName);
                                // A downloaded entry counts only when the device is online and the
                                // file exists; otherwise its downloaded flag is cleared. Example:
                                // offline with the file present still clears the flag.
                                if (ci.downloaded) {
                                    boolean cached = online && activity.isFileCached(fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading when downloads are allowed, but
                                // only for downloadable, non-live items.
                                if (isWifi && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    // An entry still marked playing or streaming is reset to
                                    // STOPPED unless it is the current item of the playlist the
                                    // service is playing.
                                    if (!isPlaylist || !isPlayable) {
                                        activity.audioCacheService
                                                .setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: streaming playback
                            // gives STREAMING, other playback gives PLAYING, paused gives PAUSED;
                            // any other state continues to the next item without writing.
                            if (isPlaylist && isPlayable) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(fileName, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no playing state to reflect, so only the
                    // downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.containsItem(fileName)) {
                                CacheItem ci = activity.audioCacheService.getItem(fileName);
                                if (ci.downloaded) {
                                    boolean cached = online && activity.isFileCached(fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        /**
         * Runs on the main thread; a cancelled task skips the list refresh, and an unchanged
         * result avoids redrawing rows.
         */
        @Override
        protected final void onPostExecute(Object res) {
            Boolean updated = (Boolean) res;
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    @Override
    protected boolean isParentReachable() {
        return Radio235804.helper.isReachable(this, "material");
    }

    /**
     * The class names come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] fromRes = getResources().getStringArray(R.array.activity_000_classes);
        return fromRes;
    }

    /**
     * Share is pinned as an always-shown action with its icon, or removed. Refresh stays only
     * while refreshNeeded holds. refreshItem is captured before startRefreshSpinner runs, since
     * that method only records a pending request when the item is null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpinner();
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

    /**
     * Any item this switch leaves unhandled goes to the superclass. The two shuffle cases change
     * the mode but leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // make sure current state is backed up
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio235804");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            // Prefers the service's now-playing text unless it equals no_track, adding the uri of
            // a remote current item. With no service track it describes the playlist's current
            // item, and it falls back to naming the app when the text is still empty.
            case R.id.share: {
                String intro = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track)))
                        intro = getString(R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (intro.length() > 0)
                            intro += " ";
                        intro += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    intro = describeTrack(playlist.getCurrentItem());
                }
                if (intro.length() == 0)
                    intro = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, intro);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop is sent as a service start intent with the service's stop action, not as a
            // direct call.
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                handled = true;
                break;
            }

        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled)
                handled = true;
        }
        return handled;
    }

    /**
     * Refreshes the playlist view
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio235804);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null)
                pa.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 is used when no position was saved, so the first launch shows the top of the list.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (autoPlayPending && (playlist != null) && (audioService != null)) {
            boolean same = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Order of preference: the activity's playlist, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), along with the
     * playlist's playback state name and current index. Nothing is written until the layout
     * manager exists.
     */
    private void savePlaylistState() {
        // remember which item is shown at the top of the list
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Steps in order: inflate the controls stub and wire the buttons, set up the list, restore the
     * saved fields, decide autoplay, then build or request the playlist. Theme colours are applied
     * last, once the control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio235804_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View layout = stub.inflate();
            if (layout == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);

        // True when the saved state had an item waiting for info, which sets the playlist load age
        // below to zero.
        boolean waitingForTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY, false);
            lastBadTrackHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null)
                waitingForTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(HOUR_GLASS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(PLAYLIST_REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_CAN_BE_REFRESHED_KEY);
        }

        // Only a fresh launch autoplays; a recreated activity leaves playback as it was.
        autoPlayPending = savedInstanceState == null;

        // If the manager is not already loading, an expandable playlist is requested from it, with
        // the spinner shown once it arrives; otherwise the playlist is built here from resource
        // arrays at once.
        if (!Radio235804_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio235804_track_types,
                    R.array.Radio235804_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                final long maxAge;
                // The max age is 86400000 ms, that is 24 × 60 × 60 × 1000, one day. It drops to
                // zero when the info dialog was showing or waiting before recreation.
                if (!showingTrackInfo && !waitingForTrackInfo)
                    maxAge = 86400000L; // one day
                else
                    maxAge = 0L;
                Intent intent = new Intent(
                        "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.action.LOAD",
                        null, this, Radio235804_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            } else {
                // The fixed playlist takes its rows from four resource arrays, with automatic
                // loading, the current shuffle mode, repeat off and this class name, and is shown
                // straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio235804/radio_playlist_289476_295341_235804";
                builder = builder.addTracks(this,
                        R.array.Radio235804_track_files,
                        R.array.Radio235804_track_titles,
                        R.array.Radio235804_track_descriptions,
                        R.array.Radio235804_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so none is started. On a fresh launch the expandable and
            // refresh flags are worked out again, and the spinner resumes if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio235804_track_types,
                        R.array.Radio235804_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio235804_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks setTextColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds with the START action and player type extra using BIND_AUTO_CREATE, so the service is
     * created if needed. Each receiver is registered only while its field is null, which matches
     * the unregister-and-null in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * True only when both exist and the service's playlist matches this one. The broadcast handler
     * and control updates use it to ignore other playlists.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onRestart() {
        super.onRestart();
        // Ads resume only for the expandable-playlist setup.
        if (playlistExpandable)
            AdManager.resume();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info scroll offset is read from the live dialog only while it shows; otherwise the last
     * stored value is not written. trackInfoItem is put only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadTrackHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(HOUR_GLASS_KEY, progressPending);
        outState.putBoolean(PLAYLIST_REFRESH_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_CAN_BE_REFRESHED_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if access is now granted and a request is
        // pending, the storage-permission stage starts, which may prompt again; otherwise the
        // pending state is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                    requestSoundSetting(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty result array, as when the request is interrupted, counts as denied.
     * setSoundFromFile reads pendingTrackIndex before the pending state is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromFile(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromFile(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromFile(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu is not built yet, the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // the menu item isn't there yet; start once the menu is created
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * The playlist travels through the manager's static setter, not the intent; only the file name
     * goes in the extras.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.action.SAVE",
                null, this, Radio235804_PlaylistManager.class);
        String fileName = PLAYLIST_FILENAME;
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", fileName);
        Radio235804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only acts when the service plays this playlist. The title is set only while the cached title
     * view is null, which happens after onStop or playTrack, so it is refreshed once per start. A
     * position of -1 shows "0:00", and playback starts the one-second poll.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // poll the playback position once a second
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved and shown
     * after recreation.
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

    private void setTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback snapshot are saved on every pause, so they survive the
        // activity being killed afterwards.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Saves the expandable playlist unless a save is already running, cancels the cache task,
     * unbinds, and unregisters each receiver. The view fields are cleared so the next start looks
     * them up again and updatePlaybackUi rewrites the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio235804_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker is stopped here so its runnable does not keep changing a destroyed view.
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * A background of -1 leaves the controls colour unchanged; a foreground of -1 makes
     * applyThemeColor take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsColor);
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235804_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Called once per id until removeDialog discards the instance. The info view is kept in a
     * field so onPrepareDialog and onSaveInstanceState can reach its widgets.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_WAITING_FOR_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a task exists: it cancels the fetch, clears the pending
                        // item so a recreated activity does not retry, and drops the cached
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            case DIALOG_ID_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1) {
                                // OK and cancel both clear the flag, so a later save does not
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = b.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True only for a non-null value that differs from lastBadTrackHtml. Example: last null and
     * new "x" gives true; two equal values give false.
     */
    private boolean isNewBadTrackHtml(String newHtml) {
        boolean newBadHtml = false;
        if ((newHtml != null) && !newHtml.equals(lastBadTrackHtml))
            newBadHtml = true;
        return newBadHtml;
    }

    /**
     * Runs on every showDialog. For the info dialog, each of the five sections shows its heading,
     * divider and text when the value is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                if (!showingTrackInfo || (trackInfoView == null))
                    break;
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // An empty or null title shows the track_has_no_title placeholder instead.
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    t.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling before that could not reach the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable scroller = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scroller);
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Showing this dialog is what starts the fetch. A live stream whose uri differs from
            // lastBadTrackHtml is fetched remotely; otherwise it shows at once with empty info.
            // Asset items are read through a file descriptor and other items by uri.
            case DIALOG_ID_WAITING_FOR_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String newBadHtml = item.uri;
                        if (isNewBadTrackHtml(newBadHtml)) {
                            trackInfoItem = item;
                            RadioTrackCallback callback
                                    = new RadioTrackCallback(this, item);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        RadioTrackInfoCallback callback
                                = new RadioTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "Radio" and uri "a.mp3" open "Radio/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                if ((folder != null) && !"".equals(folder))
                                    path = folder + "/" + path;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new RadioTrackInfoErrorTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item nothing can be fetched, so a toast task is posted and the
                    // case is logged.
                    if (handler != null)
                        handler.post(new RadioTrackInfoToastTask(this));
                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears the pending task and item at once; the dialog work is posted to the main handler. The
     * runnable drops the waiting dialog, fills every info field, resets the scroll and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final Runnable start = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_WAITING_FOR_TRACK_INFO);
                    String description = "";
                    // Compares by reference with ShoutcastInfo.empty(), so only that exact value,
                    // or null, gives the title-only dialog.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // Example: item title "Station" and song "Tune" give "Station", a blank
                        // line, then "Tune". An empty song title leaves the item title alone.
                        if (title.length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + title;
                        else
                            trackInfoTitle = item.title;
                        // Non-zero online picks the online status; listeners, peak, maximum and
                        // bitrate follow, one per line, using the system line separator.
                        description = getString((info.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        description = description + lineSep
                            + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                            + lineSep
                            + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                            + lineSep
                            + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                            + lineSep
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    if (isNewBadTrackHtml(item.uri))
                        Analytics.logDetail("Radio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logDetail("Radio", "Show Track Info", "Invalid 7.html");
                }
            };
            handler.post(start);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back and outside touches, so every way of closing the dialog reaches caller
     * code.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);
        AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Play gives this playlist to the service and starts its current index. Previous and next
     * drive the service only when it plays this playlist, and otherwise just move the local
     * selection. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist the play intent asks for index 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio235804");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, message);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or a null repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) && (playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    }

                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    }

                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Play is hidden and pause shown only when the service is playing and the playlist is this
     * one; every other case shows play and hides pause.
     */
    private void updateControls(boolean isPlaying) {
        boolean playlistPlaying = (isPlaying && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playlistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playlistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the playlist index first, but takes the item from the adapter, so nothing is sent
     * without both an adapter and a service. The play intent carries the index. The title view is
     * reset so the next UI update rewrites it, and the service is bound with the same intent if
     * not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored, so the adapter can pass -1 for no position.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio235804");
    }

    /**
     * Each entry's item id carries the track index and its group id carries the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. Ringtone
     * also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 means no track index, so the superclass handles it. The other group numbers
     * choose info, sound setting, share, cache download, cancel, play, pause, stop, progress reset
     * or delete for that index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // The item is stored before showing the waiting dialog because
                        // onPrepareDialog reads it to start the fetch.
                        trackInfoItem = item;
                        showDialog(DIALOG_ID_WAITING_FOR_TRACK_INFO);
                    }
                }
                return true;
            }
            case 1: {
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; the storage permission comes after,
                    // inside requestSoundSetting.
                    if (canWriteSettings())
                        requestSoundSetting(REQUEST_RINGTONE_PERMISSION, index);
                    else
                        requestWriteSettings(REQUEST_RINGTONE_PERMISSION, index);
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestSoundSetting(REQUEST_NOTIFICATION_PERMISSION, index);
                    else
                        requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, index);
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestSoundSetting(REQUEST_ALARM_PERMISSION, index);
                    else
                        requestWriteSettings(REQUEST_ALARM_PERMISSION, index);
                }
                return true;
            }
            case 4: {
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String intro = describeTrack(item);
                            if (intro.length() == 0)
                                intro = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameId));
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intro);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Groups 11 and 12 differ only in the third download argument. It matches the AUTOPLAY
            // extra sent to the cache service when it is not connected (true for 11, false for
            // 12).
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio235804");
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio235804");
                return true;
            }
            // Pause and stop act only when the index is the current track of the playlist the
            // service is playing.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                return true;
            }
            // Resets saved progress to 0. If the index is the current track of the playing
            // playlist, playback stops first, and the list is redrawn only when something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes through the connected cache service, or otherwise through a DELETE intent to
            // the same service.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev295341.app289476.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String stem = "Radio";
        return stem.toLowerCase() + "_event";
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes drive the
     * title, controls, blinking and progress, and the list is redrawn after each one so row states
     * follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
                // Enum.valueOf throws on a null or unknown name, so the STATE extra must hold a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updateControls(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same SEEK_POSITION extra feeds the seek bar and the time text; 0 is used
                    // when the extra is missing.
                    int pos = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a title other than no_track is
                // blanked. Example: stopped with title "Song" and text "Next" shows "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Gives the manager a builder-made playlist with no tracks but with the path, modes and class
     * name, passes the four resource array ids, and asks it to save afterwards. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio235804_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio235804/radio_playlist_289476_295341_235804";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio235804_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio235804_track_files);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio235804_track_titles);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio235804_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio235804_track_types);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and playback state when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist prevPlaylist = audioService.getPlaylist();
            if (prevPlaylist != null) {
                Playlist.prepare();
                // At both call sites the field already holds newPlaylist. A different one that
                // does not match the service's playlist is not handed over, and the service keeps
                // its own.
                if (!prevPlaylist.isIdenticalTo(playlist)) {
                    if (!prevPlaylist.matches(newPlaylist))
                        return;
                    // Keeps the old index while it still points at the service's current item.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // uri; -1 leaves the index unset. Example: a track moved from row 2 to 5 is
                    // found at 5.
                    int index = prevPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(prevPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so the new list's rows show the same
                // playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat off and the current
     * shuffle mode, hand it to the service and refresh the list. Only LOADED saves it, because
     * expanding was asked to save. NOT_LOADED starts an expand, and only an expanding error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean changePlayer = false;
                // Evaluated before playlist is replaced, so the match is made against the previous
                // list.
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist)))
                    changePlayer = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio235804_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (changePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changePlayer = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist)))
                    changePlayer = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio235804_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (changePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist was available, so the spinner stops on every
                // expand reply.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app289476.Radio235804.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws on an unknown status name; a missing extra skips the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
