/*
 * Shows a radio playlist in a RecyclerView with transport controls and drives playback through a
 * bound AudioService, sending most commands as intents to that service's class. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio235799_PlaylistManager,
 * whose broadcasts replace the playlist field before it is reconciled with the service's own.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them. Row context menus share a track, show its info after a background lookup, manage cached
 * downloads, or set it as a system sound after write-settings and storage-permission steps.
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
 * Acts as its own click listener for the control buttons and as both the row-click and the
 * row-context-menu listener of PlaylistAdapter; refreshPlaylistAdapter passes this three times to
 * the PlaylistAdapter constructor.
 */
public class Radio235799 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Context menu entries carry their action in the group id and the playlist index of the row in
     * the item id, so onContextItemSelected recovers both from the MenuItem.
     * onCreateTrackContextMenu here adds the track-info, ringtone, notification, alarm and share
     * groups, while the playback and cache groups are still dispatched in onContextItemSelected.
     */
    private static final int MENU_GROUP_FOR_RINGTONE = 1;
    private static final int MENU_GROUP_FOR_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_FOR_ALARM_SOUND = 3;
    private static final int MENU_GROUP_FOR_SHARE = 4;
    private static final int MENU_GROUP_FOR_TRACK_INFO = 6;
    private static final int MENU_GROUP_FOR_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int MENU_GROUP_FOR_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_FOR_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_FOR_PLAY = 14;
    private static final int MENU_GROUP_FOR_STREAM = 15;
    private static final int MENU_GROUP_FOR_PAUSE = 16;
    private static final int MENU_GROUP_FOR_STOP = 17;
    private static final int MENU_GROUP_FOR_RESET_PLAYBACK_POSITION = 18;
    private static final int MENU_GROUP_FOR_DELETE_TRACK = 19;
    private static final int MENU_ORDER_TRACK_INFO = 0;

    /**
     * Ids for the managed dialogs: showDialog builds each through onCreateDialog the first time
     * and runs onPrepareDialog on every showing, and removeDialog discards the built instance so
     * the next showDialog builds it again.
     */
    private static final int DIALOG_FOR_TRACK_INFO_ID = 2;
    private static final int DIALOG_WAITING_ID = 3;

    /**
     * Request codes for the three sound types; the same value is stored in pendingPermissionType,
     * used as the runtime-permission request id, and switched on in requestStorageAndSet and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult checks for it to
     * resume the pending sound request, and it differs from the three permission request codes
     * above.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    private static boolean sFirstRun = true;
    /**
     * Static, so all instances of this activity share it; isParentReachable asks it whether the
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker sParentHelper = new MivorioActivity.ParentChecker();

    /**
     * Each receiver is null while unregistered: onStart creates and registers it only when the
     * field is null, and onStop unregisters it and sets it back to null, so a receiver is never
     * registered twice.
     */
    private Radio235799.AudioServiceReceiver audioServiceReceiver;
    private Radio235799.SetRingtoneReceiver setRingtoneReceiver;
    private Radio235799.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * refer to the earlier service after onStop unbinds; it is null before the first connection,
     * which is why most callers check it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true on connection, while serviceBindRequested is set just before
     * bindService so onStart does not bind again while a connection is pending; onStop unbinds
     * when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private CacheLoader cacheListener;
    /**
     * These flags gate both which context-menu entries are added and whether a chosen entry acts;
     * the set-sound entries start disabled and sharing starts enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * When true, onCreateOptionsMenu keeps the share item as an always-shown action with an icon;
     * when false the item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * The background lookup for the track-info dialog currently in flight; showTrackInfo clears it
     * when the result arrives, and cancelling the waiting dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Resource id of the app name, resolved in onCreate while still -1 and used for the fallback
     * share text.
     */
    int appNameId = -1;
    /**
     * -1 in both means no sound request is pending; the two request methods set them, and the
     * permission result, the settings result and every cancel path reset them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cache-status sync task; onStop cancels it with interruption allowed and drops the reference.
     */
    private Radio235799.CacheRefreshTask cacheRefreshTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, written by showTrackInfo and read by onPrepareDialog;
     * onSaveInstanceState stores them and onCreate restores them so a showing dialog can be
     * refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up, set when the user picks track info and cleared by
     * showTrackInfo, by a failed asset open and by the waiting dialog's cancel. It is saved as a
     * parcelable and restored in onCreate, where its presence sets the playlist's maximum saved
     * age to 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose lookup came back with nothing; volatile so a write made
     * from the lookup callback is seen by the UI thread, and isNewBadHtml compares against it to
     * skip a repeated remote fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is up; its OK and cancel handlers clear it, onPrepareDialog
     * fills the dialog only while it is set, and onCreate uses it to choose the playlist's maximum
     * saved age.
     */
    boolean showingTrackInfo;
    /**
     * playlistExpandable selects the manager's load-and-expand path, needRefreshAction keeps the
     * refresh menu item, and refreshSpinnerActive remembers a spinner request made before the menu
     * exists; all three survive recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean refreshSpinnerActive;
    /**
     * True only when onCreate ran without saved state; the first of onServiceConnected and
     * refreshPlaylistAdapter to see both a playlist and the service may start track 0 and then
     * clears it, so the automatic start happens at most once per instance.
     */
    private boolean initialLoadPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh action item, or null before the menu is created or when the refresh entry was
     * removed; the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown by the adapter; it is replaced by playlists from the manager's broadcasts, or
     * by the service's own instance when onServiceConnected finds the two match, after which index
     * and state changes are shared through the one object.
     */
    private Playlist playlist;
    /**
     * Player type reread from the podcast preferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated messages update a single toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;

    // Toolbar
    private int toolbarColor;
    /**
     * Tint for the control icons and texts, replaced by applyToolbarColors; secondaryColor
     * receives the theme's contrast color computed from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Last text sent to the title view, kept even when the view is absent; it is saved and
     * restored with the instance state and compared with the no_track string to decide when the
     * title may be blanked.
     */
    private String statusText;
    /**
     * Toggled by the blink runnable; it holds the visibility the next run applies to the time
     * view.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that constructed it, the UI
     * thread; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler mainHandler = new Handler();

    // Orientation
    private int screenRotation = -1;

    // Playlist and cache state

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection the binder yields the service instance; the UI is refreshed, the two
        // playlists are reconciled, and on a first launch playback may start automatically.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // syncPlaybackUi does nothing unless the service is on this activity's playlist, so
            // the UI is only touched when the two agree.
            syncPlaybackUi();
            // A service paused on this playlist restarts the blinking time display, as a Paused
            // broadcast would.
            if ((audioService != null) && isServicePlayingPlaylist()
                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // When the service holds a non-empty playlist that matches ours, this activity adopts
            // the service's instance and points the adapter at it; when the service holds none or
            // an empty one, it is handed ours; a non-empty, different service playlist is left
            // alone on both sides.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playerType gets 3, the value used at each point in this activity that
                        // sets it or passes it as an extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Worked cases: a stopped service plays track 0; a service paused on a different
                // playlist also plays track 0; a service paused on this playlist, or already
                // playing, is left as it is. The flag is cleared in every case so this runs once.
                if (initialLoadPending) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    initialLoadPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference, so code that checks
            // audioService for null may still call into it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Remembers the cache service and passes it this activity's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Radio235799_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the cache listener.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time view between visible and invisible; timeVisible starts
            // false, so the first run hides the time and the next shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second; the next run is posted only while the service
            // reports playing, so the loop ends by itself on pause or stop, and syncPlaybackUi or
            // a Playing broadcast has to start it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text is updated; setTimeText has already looked up
                // currentTimeView if it was null, and the repost goes through that view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Compose a string describing the given AudioItem (including title, album, artist, etc.)
    private String describeTrack(AudioItem item) {
        // Builds a description for the listening_to string: with no title the uri alone is used;
        // with a title, any non-empty artist, album and year follow in parentheses separated by
        // commas, and a remote item's uri is appended after a space. Example: title T, artist A,
        // no album, year Y gives T (A, Y); with no metadata it is just T. When title and uri are
        // both empty the description is empty, yet the listening_to text still wraps it.
        String text = "";

        if (item != null) {
            String title = item.title;
            String artist;
            String album;
            String year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;

            if ((title == null) || (title.length() <= 0)) {
                // No title
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    text = item.uri;
                }
            } else {
                // Have title - check metadata
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = ((artist != null) && (artist.length() > 0));
                hasAlbum = ((album != null) && (album.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // Util

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel report to the same click listener, which tells them apart by the button
        // argument; dismissing with back or outside the dialog goes to the cancel listener
        // instead, so both listeners must clear the pending request.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Records the pending request, then either acts at once when storage write permission is
     * already held, or defers to the system permission prompt, possibly after a rationale dialog.
     * The deferred path ends in onRequestPermissionsResult, which reads pendingItemIndex because
     * the prompt's callback carries only the request code.
     */
    private void requestStorageAndSet(int requestCode, int itemIndex) {
        // requestCode is also passed to ActivityCompat.requestPermissions as the request id
        pendingPermissionType = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet.  Request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display a dialog with rationale.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int button) {
                            // OK requests with pendingPermissionType, which still holds this
                            // call's requestCode unless a later request has replaced it.
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // "OK" button: request the permission.
                                    // Callback is onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Radio235799.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;

                                // Cancelling here ends the flow: no permission prompt appears and
                                // the pending values go back to -1.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // "Cancel" button: cancel the pending operation.
                                    pendingPermissionType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // No rationale is needed, so the system prompt is shown straight away with the
                // request code as its id.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps the request code to its RingtoneManager type; a code outside the three
                // cases does nothing but still clears the pending values below.
                case REQUEST_SET_RINGTONE:
                    setMediaAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setMediaAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setMediaAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The immediate path clears the pending request itself; the deferred paths leave it
            // set for onRequestPermissionsResult or the dialog's cancel handlers.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    private String getEventName() {
        // Yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    // Context Menu

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id) {
        // Adds entries only for a valid index, and each entry's item id is that index. The
        // track-info entry appears only when the item exists, the ringtone entry also needs
        // isCellularDevice to hold, and each set-sound or share entry needs its capability flag.
        if ((playlist != null) && playlist.isValidIndex(id)) {
            int groupId;

            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                groupId = MENU_GROUP_FOR_TRACK_INFO;
                menu.add(groupId, id, MENU_ORDER_TRACK_INFO, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && isCellularDevice()) {
                groupId = MENU_GROUP_FOR_RINGTONE;
                menu.add(groupId, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                groupId = MENU_GROUP_FOR_NOTIFICATION_SOUND;
                menu.add(groupId, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                groupId = MENU_GROUP_FOR_ALARM_SOUND;
                menu.add(groupId, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                groupId = MENU_GROUP_FOR_SHARE;
                menu.add(groupId, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row's playlist index, and -1 sends the item to the superclass, as do
        // unknown groups below.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            // Every group except track info is dispatched by the switch; track info is handled in
            // the else branch through the waiting dialog.
            if (groupId != MENU_GROUP_FOR_TRACK_INFO) {
                Intent intent;
                switch (groupId) {
                    // Set-sound entries check the capability flag again, then go straight to the
                    // storage step when the app may already write system settings, and through the
                    // write-settings screen otherwise; onActivityResult resumes the storage step
                    // after that screen.
                    case MENU_GROUP_FOR_RINGTONE:
                        if (canSetRingtone) {
                            if (canWriteSystemSettings()) {
                                requestStorageAndSet(REQUEST_SET_RINGTONE, itemIndex);
                            } else {
                                requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, itemIndex);
                            }
                            return true;
                        }
                        break;

                    case MENU_GROUP_FOR_NOTIFICATION_SOUND:
                        if (canSetNotificationSound) {
                            if (canWriteSystemSettings()) {
                                requestStorageAndSet(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                            } else {
                                requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                            }
                            return true;
                        }
                        break;

                    case MENU_GROUP_FOR_ALARM_SOUND:
                        if (canSetAlarmSound) {
                            if (canWriteSystemSettings()) {
                                requestStorageAndSet(REQUEST_SET_ALARM_SOUND, itemIndex);
                            } else {
                                requestWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, itemIndex);
                            }
                            return true;
                        }
                        break;

                    case MENU_GROUP_FOR_SHARE:
                        // Builds a plain-text ACTION_SEND intent from describeTrack; an absent
                        // item or playlist shows an error toast and sends nothing.
                        if (canShare) {
                            intent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemIndex);
                                if (track != null) {
                                    String text = describeTrack(track);
                                    // Falls back to naming the app when the description is empty.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    case MENU_GROUP_FOR_PLAY:
                    // Play and stream entries both start the row through playTrack and log a Play
                    // event.
                    case MENU_GROUP_FOR_STREAM:
                        playTrack(itemIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio235799");
                        return true;

                    case MENU_GROUP_FOR_PAUSE:
                        // Pause acts only when the service is on this playlist and the row is its
                        // current track; for any other row the case breaks and the selection is
                        // still reported as handled below. playerType and autoplay are set before
                        // the pause intent is sent.
                        if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The intent is addressed to the service's runtime class with the
                            // action the service supplies, so startService delivers it as a
                            // command to that service.
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;

                    case MENU_GROUP_FOR_STOP:
                        // Stop follows the same rule as pause: only the current row of the
                        // service's own playlist.
                        if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;

                    case MENU_GROUP_FOR_RESET_PLAYBACK_POSITION:
                        // If the row is the current track of the service's playlist, playback is
                        // stopped and its stored progress reset to 0; otherwise only the stored
                        // progress is reset, and only when the cache service is bound. The list is
                        // redrawn when anything changed.
                        if ((audioService != null) && (playlist != null)) {
                            boolean stateChanged = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                }
                                stateChanged = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                stateChanged = true;
                            }
                            if (stateChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_FOR_DELETE_TRACK:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                // With the cache service bound the file is deleted directly;
                                // otherwise a DELETE intent carrying the track uri starts
                                // AudioCacheService to do it.
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(track.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        break;

                    case MENU_GROUP_FOR_DOWNLOAD_TRACK:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                // Only downloadable tracks that are not live streams are queued;
                                // autoplay is false both in the direct call and in the AUTOPLAY
                                // extra of the fallback intent.
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, false);
                                        return true;
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_FOR_DOWNLOAD_AND_PLAY_TRACK:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                // Same checks as the plain download, but autoplay is true in both
                                // the direct call and the intent extra, and a Play event is
                                // logged.
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio235799");
                                    return true;
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_FOR_CANCEL_DOWNLOAD:
                        // Cancelling needs the bound cache service; there is no intent fallback,
                        // so without it the case just breaks.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem item2 = playlist.getItem(itemIndex);
                if (item2 != null) {
                    boolean isStream = item2.type.isLiveStream();
                    pendingTrackItem = item2;
                    showDialog(DIALOG_WAITING_ID);
                }
            }
            // Reached by every handled group, including those whose checks failed and broke out of
            // the switch, so any item id other than -1 that gets here consumes the selection.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // When the user clicks a track in the list.
    @Override
    public void onTrackClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio235799");
        }
    }

    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
        // Records the pending request and asks first; OK opens the system write-settings screen
        // for the package in the URI with request code 50, and onActivityResult continues with
        // requestStorageAndSet once Settings.System.canWrite passes.
        pendingPermissionType = requestCode;
        pendingItemIndex = itemIndex;

        // Display a dialog with rationale.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Result arrives in onActivityResult
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev295341.app289476"));
                            startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // "Cancel" button: cancel the pending operation.
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Decides whether a set-sound request can skip the write-settings screen; from API 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Can always write system settings in older devices.
        return true;
    }

    private boolean isCellularDevice() {
        // An absent TelephonyManager counts as cellular; otherwise any phone type other than NONE
        // does, so a device reporting NONE loses the ringtone entry and gets the Wi-Fi toast.
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void showRefreshSpinner() {
        // When the menu item exists its action view is expanded now; otherwise the request is
        // remembered and onCreateOptionsMenu replays it once the refresh item is found.
        if (refreshMenuItem != null) {
            refreshSpinnerActive = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshSpinnerActive = true;
        }
    }

    private void hideRefreshSpinner() {
        // Collapses the action view if present and always forgets a remembered request, so a
        // spinner asked for before the menu existed is not shown later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    // Sync UI with playback state (used by onStart and onServiceConnected)
    private void syncPlaybackUi() {

        // Does nothing unless the service is on this playlist. The title is written only when
        // trackTitleView is null, as after playTrack or onStop drop it, because setTrackTitleText
        // caches the view again. The time shows the service position or 0:00, and progressUpdater
        // is started only while playing.
        if ((audioService != null) && isServicePlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = ((position != -1) ? TimeFormatter.format(position) : "0:00");
                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // The play or pause button follows the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isNewBadHtml(String url) {
        // Example: with lastBadHtml holding u1, the url u1 gives false and the remote lookup is
        // skipped, while u2 gives true; a null url gives false.
        return ((url != null) && !url.equals(lastBadHtml));
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Clears the in-flight task and pending item first, then posts the dialog work to
        // mainHandler so it runs on the UI thread whichever thread delivered the lookup result.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            // Show shoutcast metadata

            mainHandler.post(new Runnable() {
                public void run() {
                    // The waiting dialog is removed rather than dismissed so the next track-info
                    // request builds a fresh one.
                    removeDialog(DIALOG_WAITING_ID);
                    String shoutcastText;

                    // Shoutcast data counts when it is neither null nor the object
                    // ShoutcastInfo.empty() returns; then a non-empty song title follows the item
                    // title after a blank line, so title T and song S become T, two line
                    // separators, S, and five status lines follow for online state, listeners,
                    // peak, maximum and bitrate.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
                            item.title + newLine + newLine + shoutcastInfo.getSongTitle() : item.title;
                        shoutcastText = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                            + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Artist, album and year are blanked so values from an earlier lookup do not
                    // show; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new lookup opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_FOR_TRACK_INFO_ID);

                    // isNewBadHtml reads lastBadHtml, which the remote lookup's listener has
                    // already updated before calling showTrackInfo.
                    Analytics.logDetail("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and asks for its current index, or 0 without a
        // playlist; pause and stop go straight to the service. Previous and next command the
        // service when it is on this playlist, and otherwise only move the local index and redraw
        // the list, so nothing starts playing.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio235799");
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
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Shuffle toggles between its two modes and persists the choice.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the mode reads as OFF, so the first press selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing with the service on this playlist; every other case shows
        // play. The buttons are looked up lazily and cached.
        boolean playingPlaylist = (playing && isServicePlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    private void playTrack(int index) {
        // Sets the current index, then acts only when the adapter has an item at that index and
        // the service is known. The play intent is sent, and if the connection was lost the same
        // intent is used to bind again; otherwise the UI is synced at once. trackTitleView is
        // dropped so syncPlaybackUi rewrites the title.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is applied to this activity's playlist and to the service's, which may be the
        // same object, then stored under PLAYLIST_MODE with a synchronous commit; a toast appears
        // only for a non-empty message.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applied through the service's setter and on this playlist, then stored under
        // REPEAT_MODE; menu-driven calls pass null and show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and swaps its playlist afterwards, then scrolls to the
        // row saved as listIndex by savePlaybackPosition. The automatic start at the end mirrors
        // onServiceConnected, so whichever runs first with both playlist and service performs it.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235799));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (initialLoadPending && (playlist != null) && (audioService != null)) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isSamePlaylist)
                ) {
                playTrack(0);
            }
            initialLoadPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of preference: this playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private void savePlaybackPosition() {
        // Saves the first fully visible row, or 0 when none is, as listIndex for
        // refreshPlaylistAdapter, and with a playlist also its playback state name and current
        // index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlaybackState playbackState = playlist.playbackState;
                        ed.putString("playerState", playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True whenever both exist and the playlists match, whatever the playback state, so it
        // also holds while the service is paused or stopped.
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                isPlaying = playlist.matches(audioService.getPlaylist());
            }
        }

        return isPlaying;
    }

    private void setTrackTitleText(String trackTitle) {
        // statusText is kept even without a view, so the saved state and the no_track comparisons
        // still see the latest text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeText) {
        // Looks up the time view lazily and caches it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    private void attachPlaylistToService(Playlist newPlaylist) {
        // With no service playlist the new list is simply handed over. Otherwise a service list
        // that is neither identical to the current one nor matching the new one leaves the service
        // untouched; a matching one has its current track located in the new list, and the
        // service's playback state is copied before the list is handed over. Callers assign
        // playlist before calling, so the identity test compares against the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: if index 2 of the service list holds the service's current item,
                    // the new list gets index 2 when valid; if index 2 holds another item, the
                    // service's item is searched in the new list first as an item and then by uri,
                    // say found at 5; if neither search finds it, -1 leaves the new list's index
                    // unchanged.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if ((playlistIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            playlistIndex = newPlaylist.indexOf(serviceTrack);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes the service's playback state, which savePlaybackPosition
                // later writes as playerState.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Asks the playlist manager to expand the playlist from the track resources
    private void loadPlaylistFromResources() {
        // Starts a fresh expand rather than a load: the playlist handed to the manager through
        // setCurrentPlaylist carries path, modes and class name but no tracks, and the intent
        // names the resource arrays to fill it from and asks for a save to
        // Radio235799_playlist.json afterwards. The spinner stays until a PLAYLIST_EXPANDED or
        // ERROR_EXPANDING broadcast, or onStop, hides it.
        Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio235799_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio235799/radio_playlist_289476_295341_235799";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat starts OFF here, as in every playlist this activity builds or receives from the
        // manager.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio235799_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio235799_track_files);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio235799_track_titles);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio235799_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio235799_track_types);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235799_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int barColor, final int textColor) {
        // -1 means no bar color, leaving the controls background untouched; the text color is
        // passed on in every case.
        if (barColor != -1) {
            toolbarColor = barColor;

            LinearLayout music_controls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int color) {
        // With -1 the primary color of the toolbar theme is used when the theme attribute
        // resolves; if not, primaryColor keeps its previous value. secondaryColor becomes the
        // theme's contrast color for primaryColor, or primaryColor itself when the theme does not
        // resolve.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }

        // The control-bar icons and texts are tinted with primaryColor; SRC_IN keeps each icon's
        // shape and replaces its colors.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Overrides without calling super, so no superclass work runs when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The pending item index recorded earlier supplies the track, since the result carries
        // only the request code. Pending values are cleared for every code, including those passed
        // to super.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    private void setMediaAsSound(int itemIndex, int soundFileType) {
        // Requires mounted external storage, a valid index, an item that is not a live stream, and
        // for ringtones a device isCellularDevice accepts; notification and alarm sounds skip that
        // last check. On success SetRingtoneService gets the item, the playlist folder and the
        // RingtoneManager type, and each failure shows its own toast instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isCellularDevice() || (soundFileType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", soundFileType);
                            startService(intent);

                            return; // No toast message
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundFileType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundFileType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Callers in this class pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        int stringId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    // Dialogs

    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        // The info dialog's inflated view is kept in trackInfoView so onPrepareDialog can fill it
        // and onSaveInstanceState can read its scroll position; its OK and cancel both clear
        // showingTrackInfo. The waiting dialog is an indeterminate progress dialog whose cancel
        // stops the lookup and discards the dialog, but only while a task exists.
        Dialog dialog;

        switch (whichDialog) {
            case DIALOG_FOR_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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
                    }).create();
                break;

            case DIALOG_WAITING_ID:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true /* mayInterruptIfRunning */);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_ID);
                        }
                    }
                });

                dialog = d;
                break;

            default:
                dialog = super.onCreateDialog(whichDialog);
        }

        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235799_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's
     * playlist, reset repeat to OFF, keep the current shuffle mode, reconcile it with the service
     * and refresh the list; LOADED also saves it and refreshes the playback UI, EXPANDED hides the
     * spinner. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist is replaced: the service counts as in sync when it
                // has no playlist or one matching the old list.
                boolean wasSynchronized = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so it still comes from the old playlist and
                // the user's shuffle mode survives the swap.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio235799_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    savePlaylistToFile();

                    // Covers the case attachPlaylistToService leaves alone: a service that was on
                    // the old list but does not match the new one still gets the new list here.
                    if (wasSynchronized) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blinking time.
                    if ((audioService != null) && isServicePlayingPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasSynchronized = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio235799_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    if (wasSynchronized) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden whether or not the manager delivered a playlist.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING affects the UI, by
                // hiding the spinner, and a name outside the enum makes valueOf throw.
                String error = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are received, but neither changes any state or view here.
            String action = intent.getAction();

            if (!"com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app289476.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is on this playlist, which also covers
            // an absent service.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name, since valueOf throws for any other
                // string.
                String stateIntentExtra = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateIntentExtra);
                switch (state) {
                    // Preparing shows the pause button early, stops blinking with the time left
                    // visible, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped looks up the seek bar if needed, resets it and the time, shows
                        // play, stops blinking, and blanks the title unless it already shows
                        // no_track, which removes a leftover error message.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText(""); // To clear error message
                        }
                        break;

                    case Playing:
                        // Playing resyncs, which restarts progressUpdater, then stops any
                        // blinking.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the frozen time.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent and is shown through
                    // TimeFormatter with or without a seek bar.
                    int position = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped and the title shows
                // something other than no_track, the new text is replaced by an empty one,
                // matching the Stopped case.
                if ((track == null) || (track.length() == 0)) {
                    track = getString(R.string.no_track);
                } else if ((audioService != null) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    track = "";
                }

                setTrackTitleText(track);
            } else if ("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null message leaves the title as it is.
                    setTrackTitleText(errorMessage); // To display error message
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper, passing the string material.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays as an always-shown action with its icon, or is removed; refresh is kept only
        // when needRefreshAction, in which case its item is stored and a spinner requested before
        // the menu existed is shown now. The base three-argument version finishes with the
        // inflater.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the control layout is inflated from its stub before the buttons are
        // looked up, and state is restored before the playlist source is chosen, because
        // showingTrackInfo and pendingTrackItem set the maximum saved age.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio235799_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Set resource and inflate
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                // Hide
                stub.setVisibility(View.GONE);
            }
        }

        // Event listeners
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip measuring itself again on those changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean showingGetInfo = false;
        // Restores the fields onSaveInstanceState wrote under the same keys; a restored pending
        // item marks a lookup that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingGetInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh start allows one automatic start of track 0; a recreation does not.
        initialLoadPending = (savedInstanceState == null);

        // When the manager is idle, an expandable playlist is requested as a LOAD from the saved
        // JSON file and anything else is built at once from the four resource arrays. When the
        // manager is busy, PlaylistManagerReceiver picks up its result, and only the flags and
        // spinner are set here.
        if (!Radio235799_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio235799_track_types, R.array.Radio235799_track_files);
            if (playlistExpandable) {
                // Load and expand
                needRefreshAction = true;
                // maxSavedAge is 86400000 ms normally and 0 when the info dialog is showing or a
                // lookup was pending.
                long maxSavedAge = ((!showingTrackInfo && !showingGetInfo)
                    ? 86400000L : 0L);

                Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.action.LOAD", null,
                    this, Radio235799_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME",
                    "Radio235799_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAge); // 1 day
                startService(intent);
            } else {
                // Load directly
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                // The direct path builds the complete list now from the four resource arrays and
                // shows it, with no manager broadcast involved.
                b.path = "Radio235799/radio_playlist_289476_295341_235799";
                b = b.addTracks(this, R.array.Radio235799_track_files, R.array.Radio235799_track_titles, R.array.Radio235799_track_descriptions, R.array.Radio235799_track_types);
                b.loadMode = Playlist.LoadMode.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = Playlist.RepeatMode.OFF;
                b.className = this.getClass().getName();
                playlist = b.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio235799_track_types, R.array.Radio235799_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A spinner is shown only while the manager is expanding, not while it is loading.
            if (Radio235799_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad after the base class's delayed load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the blink, cancels a lookup still running and drops the service reference;
        // unbinding is done in onStop.
        super.onDestroy();
        blinkController.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and playlist state to preferences on every pause.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are resumed on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes under the keys onCreate reads; the pending item is written only when set. The
        // scroll offset is read from the live dialog view only while the info dialog shows;
        // otherwise the key is omitted and onCreate falls back to 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread on each start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binds once per start with a START intent carrying player type 3; the flag is set first
        // so a second start does not bind again while the connection is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService survives onStop, so after a restart this can refresh from the earlier
        // service reference before the new connection arrives; on a first start it does nothing.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable) {
            if (!Radio235799_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true /* mayInterruptIfRunning */);
            cacheRefreshTask = null;
        }
        // Unbinds even when only a bind request is pending, so no connection is left over.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Cached views are dropped so the next start looks them up again, and hideRefreshSpinner
        // also forgets a pending spinner request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onPrepareDialog(final int whichDialog, final Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);

        switch (whichDialog) {
            case DIALOG_FOR_TRACK_INFO_ID:
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                String val;

                // Each section below follows one rule: a non-empty value shows its heading,
                // divider line and text, and an empty or null one hides all three. The title alone
                // falls back to track_has_no_title instead of hiding.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    val = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(val);
                }

                val = trackInfoArtist;
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((val != null) && (val.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(val);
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

                val = trackInfoAlbum;
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((val != null) && (val.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(val);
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

                val = trackInfoYear;
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((val != null) && (val.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(val);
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

                val = trackInfoShoutcast;
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((val != null) && (val.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(val);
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

                val = trackInfoDescription;
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((val != null) && (val.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(val);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post so it takes effect after
                        // the dialog lays out; it is restored only when a description is shown.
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
                break;

            case DIALOG_WAITING_ID:
                // An absent pending item closes the waiting dialog in a post, since
                // onPrepareDialog runs while the dialog is being shown, and logs the error.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_WAITING_ID);
                            }
                        });
                    }

                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");

                    break;
                }

                boolean isStream = trackItem.type.isLiveStream();

                // Live streams use the remote lookup, assets an asset file descriptor, and other
                // items a stream lookup on their uri; each listener ends in showTrackInfo.
                if (isStream) {
                    // A remote fetch runs only for a URL other than the last one that failed. A
                    // status read clears that record; a failed lookup stores this URL.
                    if (isNewBadHtml(trackItem.uri)) {

                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                    lastBadHtml = null;
                                } else {
                                    lastBadHtml = trackItem.uri;
                                }

                                showTrackInfo(trackItem, shoutcastInfo);
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(trackItem.uri);
                    } else {
                        // A stream whose previous lookup failed shows the dialog at once with the
                        // empty info.
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                            showTrackInfo(trackItem, shoutcastInfo);
                        }
                    };
                    final boolean isAsset = trackItem.isAsset();
                    if (isAsset) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        // The asset path prefixes a non-empty playlist folder: folder f and uri
                        // a.mp3 give f/a.mp3, and an empty or null folder leaves a.mp3.
                        String url = null;
                        try {
                            url = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                url = folder + '/' + url;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_WAITING_ID);
                                    }
                                });
                            }

                            return;
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(trackItem.uri);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to save to
     * Radio235799_playlist.json; a PLAYLIST_SAVED broadcast triggers nothing in
     * PlaylistManagerReceiver.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio235799.PlaylistManager.action.SAVE", null,
            this, Radio235799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME",
            "Radio235799_playlist.json");
        Radio235799_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is ignored and canWrite is checked again instead; the storage step
        // resumes only with both pending values set.
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    requestStorageAndSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                // Permission request failed
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A raw AsyncTask; activity must be assigned before execute, since doInBackground reads its
     * fields without a null check. The background pass updates the cache service's flags and
     * statuses, and onPostExecute redraws the list when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio235799 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Syncs the cache state of each playlist item with the player state
            boolean changed = false;
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                // Network connection state and whether NetworkUtils allows downloads are read once
                // per run.
                boolean canUseCache = NetworkUtils.isConnected();
                boolean canDownloadMedia = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isServicePlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, the current item is
                    // AudioItem.empty() for the comparisons below.
                    AudioItem currentItem = ((isServicePlayingPlaylist)
                        ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it between items.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when the network is down or the
                                    // cached file does not exist. Example: offline with a
                                    // downloaded item, deleteDownload stays true,
                                    // setDownloaded(url, false) runs and changed becomes true.
                                    boolean deleteDownload = true;
                                    if (!canUseCache) {
                                    } else {
                                        if (activity.cacheService != null) {
                                            if (url != null) {
                                                if (url.length() > 0) {
                                                    String path = activity.cacheService.getFilePath(url);
                                                    File file = new File(path);
                                                    if (file.exists()) {
                                                        deleteDownload = false;
                                                    } else {
                                                        deleteDownload = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (deleteDownload) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item starts downloading when downloads are allowed and
                                // the track is downloadable and not live; otherwise a row marked
                                // PLAYING or STREAMING that is not the service's current track is
                                // set to STOPPED.
                                if (canDownloadMedia && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    boolean isDownloadable = item.isDownloadable();
                                    if (isDownloadable) {
                                        if (item.type.isLiveStream()) {
                                        } else {
                                            activity.cacheService.download(item.uri, false /* autoplay */, false);
                                        }
                                    } else {
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!isServicePlayingPlaylist || !isCurrent) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // For the service's current track the status follows the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged otherwise.
                            if (!isServicePlayingPlaylist) {
                            } else {
                                // Show play/pause status
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, by the same rule as
                    // above.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (!cacheItem.downloaded) {
                                } else {
                                    boolean deleteDownload = true;
                                    if (!canUseCache) {
                                    } else {
                                        if (activity.cacheService != null) {
                                            if (url != null) {
                                                if (url.length() > 0) {
                                                    String path = activity.cacheService.getFilePath(url);
                                                    File file = new File(path);
                                                    if (file.exists()) {
                                                        deleteDownload = false;
                                                    } else {
                                                        deleteDownload = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (deleteDownload) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // changed reports whether any flag or status was written and decides whether the list
            // is redrawn.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread after doInBackground returns.
            Boolean changedObject = ((Boolean)result);
            boolean changed = changedObject.booleanValue();

            // A cancelled run skips the redraw.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; cases that leave it false fall through to the superclass.
        int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {
            case R.id.refresh:
                // Refresh saves the list position first, then rebuilds through an expand from
                // resources and logs the refresh.
                savePlaybackPosition();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio235799");
                Analytics.logDetail("Radio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, skipped when it equals
                // no_track, with a remote item's uri appended; without a track it describes this
                // playlist's current item, and an empty result falls back to the app name.
                // Example: now playing N on a remote item with uri U gives the listening_to text
                // for N, a space, then U.
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                } else if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle entries change the mode but leave handled false, so the superclass also
                // receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop sends the service's stop action when the service is known.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            // Unhandled items return whatever the superclass reports.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }
}
