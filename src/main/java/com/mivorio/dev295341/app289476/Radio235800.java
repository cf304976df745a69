/*
 * Shows a radio playlist built from resource arrays, plays it through a bound AudioService, and
 * keeps play, pause and stop buttons, a title line and a time label in step with the service's
 * state. onStart binds the player service and registers three broadcast receivers, and onStop
 * unregisters them and unbinds, so service calls are only reliable between those two callbacks.
 * The playlist is either built directly in onCreate or loaded or expanded by
 * Radio235800_PlaylistManager, whose broadcasts install it through PlaylistManagerReceiver, which
 * also hands it to the service and refreshes the RecyclerView adapter. A per-track context menu
 * offers track info, fetched by background tasks into a dialog, plus ringtone setting behind a
 * two-step permission flow, sharing and cache commands. Shuffle and repeat modes are written to
 * shared preferences.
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

public class Radio235800 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean sRestoreEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent is reachable.
     */
    private static ParentChecker sParentChecker = new ParentChecker();
    /**
     * -1 means the id is not resolved yet; onCreate resolves it once with AppUtils.getAppNameId,
     * and the share paths use it for their fallback text.
     */
    int appNameId = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Saved vertical scroll offset of the track info dialog; showTrackInfo resets it to 0,
     * onSaveInstanceState reads it from the dialog's scroll view, and onPrepareDialog scrolls back
     * to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold the content of dialog 2. showTrackInfo fills them, onCreate
     * restores them from saved state, and onPrepareDialog hides any section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog reads it to start a task, and showTrackInfo, a cancel or onDestroy clears
     * it. It is saved as "GettingTrackInfo" so a fetch in progress survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy call cancel(true) on
     * it, and showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last item whose info fetch failed, written by
     * TrackInfoListener.onTrackInfoFailed; isDifferentFromLastBadHtml compares against it so that
     * same live stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen. The OK button and cancel clear it,
     * onPrepareDialog fills nothing while it is false, and it is saved and restored across
     * recreation.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private int toolbarColor;
    /**
     * Ringtone request waiting on a permission step, -1 meaning none. Types 1, 2 and 3 are the
     * same codes used as context menu group ids and permission request codes: ringtone,
     * notification sound and alarm sound.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index paired with pendingRingtoneType; both are set together and reset to -1 together.
     */
    private int pendingItemIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", and the Stopped and
     * now-playing handlers compare it with the no_track string before deciding whether to clear
     * the title.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the info dialog's layout, inflated when dialog 2 is created; onPrepareDialog and
     * onSaveInstanceState look up the section views and the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Created on the first message and then reused, so each new message replaces the text of one
     * toast instead of stacking separate toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start as a mostly opaque white and are overwritten by applyColorTheme.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconColorDark = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called. Together they stop onStart and playTrackAt from binding twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries, checked both when the menu is built and when an entry is
     * chosen. Ringtone, notification and alarm start false and sharing starts true; nothing here
     * changes them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding. It selects
     * the manager-based loading path in onCreate, triggers saving in onStop and resuming ads in
     * onRestart.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set only on a fresh launch. Starting track 0 needs both the playlist and the bound service,
     * so whichever of onServiceConnected or refreshPlaylistAdapter finds both first consumes it.
     */
    private boolean pendingAutoPlay;
    /**
     * Views are looked up lazily with findViewById. onStop nulls trackTitleView and seekBar, and
     * playTrackAt nulls trackTitleView, so the next update looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Phase of the blinking time label, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Created with the activity on the UI thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it once the item is found. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needsRefreshAction;
    /**
     * Refresh item found by onCreateOptionsMenu, or null when the item was removed or the menu is
     * not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Connection for AudioService. Besides storing the reference, it reconciles the activity's
     * playlist with the one the service already holds and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Title, time and buttons can only reflect the service once it is known, so they are
            // refreshed immediately.
            updatePlaybackState();
            if (audioService != null) {
                // Paused on this playlist: the time label starts blinking to show the paused
                // state, just as the Paused broadcast does.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }
            }
            // Service with no playlist: give it ours. Service with a matching playlist: adopt the
            // service's instance so the activity, the adapter and the service share one current
            // index and playback state. Any other playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The constant 3 is the value this class writes to the service's playerType
                    // and to every PLAYER_TYPE extra; autoplay in the service is switched off
                    // because autoplay is handled here.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay needs both the playlist and the service. If the playlist is still
                // loading, the flag stays set and refreshPlaylistAdapter handles it later. Track 0
                // starts only when the service is stopped, or paused on a different playlist.
                if (pendingAutoPlay) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    // Cleared whether or not track 0 started, so a later rebind or reload never
                    // starts playback a second time.
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its stale reference until onDestroy or
            // the next connection replaces it.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; the cache commands in onContextItemSelected call the
     * stored service directly when it is set and otherwise fall back to intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache service is pointed at this activity's own cache file name, so cache
            // records are kept per activity.
            audioCacheService.switchCache("Radio235800_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping cacheLoader on disconnect keeps no loader tied to a dead cache service.
            cacheLoader = null;
        }
    };
    /**
     * The runnable toggles the time label between visible and invisible on each tick. Every place
     * that stops the blinker sets the label VISIBLE again, because the blinker may stop during the
     * invisible phase.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Polls the service position, shows it on the seek bar (when present) and the time label, and
     * reposts itself every 1000 ms while the service is playing; once playback stops it is not
     * rescheduled, which ends the loop.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports no position; the label then shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    // Without a seek bar only the label is updated, and the repost goes through
                    // the label's own queue instead of the seek bar's.
                    int position2 = audioService.getPosition();
                    if (position2 != -1) {
                        setCurrentTimeText(TimeFormatter.format(position2));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };
    /**
     * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; for a remote item the uri follows after a space. With no title the
     * uri alone is used, and a null item leaves the text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String mainText = item.title;
            boolean hasTitle;
            if (mainText != null) {
                hasTitle = mainText.length() > 0;
            } else {
                hasTitle = false;
            }
            if (hasTitle) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist;
                if (artistText != null) {
                    hasArtist = artistText.length() > 0;
                } else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (albumText != null) {
                    hasAlbum = albumText.length() > 0;
                } else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (yearText != null) {
                    hasYear = yearText.length() > 0;
                } else {
                    hasYear = false;
                }
                // The parentheses are added only when at least one of artist, album and year is
                // present; the present parts are joined with ", " in that fixed order, so album
                // and year alone give "(Album, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    mainText += " (";
                    if (hasArtist) {
                        mainText += artistText;
                        if (hasAlbum) {
                            mainText += ", " + albumText;
                            if (hasYear) {
                                mainText += ", " + yearText;
                            }
                        } else if (hasYear) {
                            mainText += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        mainText += albumText;
                        if (hasYear) {
                            mainText += ", " + yearText;
                        }
                    } else if (hasYear) {
                        mainText += yearText;
                    }
                    mainText += ")";
                }
                if (item.isRemote()) {
                    // Only remote items get their uri appended, so a listener can open the stream
                    // from the shared text.
                    text = mainText + (mainText.length() > 0 ? " " : "") + item.uri;
                } else {
                    text = mainText;
                }
            } else if (item.uri != null) {
                if (item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path goes through the listening_to format, so even an empty text comes back
        // wrapped in that resource's wording.
        return getString(R.string.listening_to, text);
    }
    /**
     * Second step of the ringtone flow, after WRITE_SETTINGS is granted. It records the request
     * first so the dialog listener or onRequestPermissionsResult can finish it. Without external
     * storage permission it either explains with a dialog or asks directly, using the ringtone
     * type 1 to 3 as the request code.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType equals the ringtoneType stored
                                        // above, so onRequestPermissionsResult can tell from the
                                        // code which sound type was requested.
                                        ActivityCompat.requestPermissions(Radio235800.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    // Refusal or any other button abandons the request, so a later
                                    // permission result cannot act on stale values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: the system dialog is shown directly, with the same type
                // code as request code.
                ActivityCompat.requestPermissions(Radio235800.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // We already have permission, try it
            switch (ringtoneType) {
                // Maps this class's type codes 1, 2 and 3 onto the RingtoneManager constants that
                // setRingtoneFromItem and getRingtoneTypeName expect.
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The attempt has been made synchronously, so nothing is left pending.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }
    /**
     * Called from TrackInfoListener and, for a known bad stream, directly from onPrepareDialog.
     * The task fields are cleared at once, and all view work is posted to the UI-thread handler,
     * so the progress dialog is closed and dialog 2 is shown from the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clean up our holding variables
        infoTask = null;
        pendingTrackItem = null;

        // Now edit the UI on the UI thread
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Close any shown progress dialog
                            removeDialog(3);

                            // Set the Shoutcast information
                            String shoutcastText;
                            // For information other than null and ShoutcastInfo.empty(), the song
                            // title goes under the item title after a blank line; for example
                            // "Station" and "Tune" give "Station", an empty line, then "Tune". The
                            // Shoutcast section lists online status, listeners, peak, maximum and
                            // bitrate, one per line.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                shoutcastText
                                        = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                // No Shoutcast data: the title is the item title alone, and the
                                // empty Shoutcast text makes onPrepareDialog hide that section.
                                trackInfoTitle = item.title;
                                shoutcastText = "";
                            }

                            // Artist, album and year are set to empty strings below, so only
                            // title, Shoutcast and description sections can appear for this
                            // result.
                            trackInfoShoutcast = shoutcastText;

                            // Set the Metadata information
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            // And show it
                            trackInfoScrollY = 0;
                            // The dialog opens at the top, and setting showingTrackInfo lets
                            // onPrepareDialog fill the views from the fields just set.
                            showingTrackInfo = true;
                            showDialog(2);

                            // Report to analytics
                            String analyticsEventLabel;
                            // The analytics label records whether this uri is the one whose last
                            // fetch failed.
                            if (isDifferentFromLastBadHtml(item.uri)) {
                                analyticsEventLabel = "Valid 7.html";
                            } else {
                                analyticsEventLabel = "Invalid 7.html";
                            }
                            Analytics.logDetail("Radio", "Show Track Info", analyticsEventLabel);
                        }
                    }
            );
        }
    }
    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then persists its name under PLAYLIST_MODE. Menu callers pass null to change
     * the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Save the shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist aPlaylist = null;
        if (audioService != null) {
            aPlaylist = audioService.getPlaylist();
        }
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
        }

        // This named preferences file is separate from getPreferences, which holds the list
        // position written by savePlaylistPosition.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        // Let the user know
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    /**
     * The service is told through setRepeatMode rather than by writing a playlist field; the mode
     * name is persisted under REPEAT_MODE. Loaded or expanded playlists are reset to OFF by
     * PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Tell the audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Tell the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save it to the preferences
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Let the user know
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and is on this activity's
        // playlist; otherwise the play button shows. Exactly one of the two is visible after each
        // call.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * A null uri gives false. Otherwise the result is true whenever the uri differs from
     * lastBadHtml, including when no fetch has failed yet and lastBadHtml is null.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        boolean value = false;
        if (html != null) {
            value = !html.equals(lastBadHtml);
        }
        return value;
    }
    /**
     * First step of the ringtone flow on devices that gate system settings. After confirmation the
     * system's manage-write-settings screen opens for this package with request code 50, and
     * onActivityResult resumes with the stored type and index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:com.mivorio.dev295341.app289476"));
                                startActivityForResult(requestIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }
    /**
     * Null or empty messages are ignored, so callers can pass an optional message straight
     * through.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }
    /**
     * A color of -1 means the icon color is derived from the toolbar theme attribute. If that
     * attribute resolves to 0, the previous iconColor stays.
     */
    private void applyColorTheme(int color) {
        // Store the local icon color
        if (color == -1) {
            // A toolbar theme attribute of 0 leaves iconColor at its previous value.
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarBackground = ThemeUtils.resolveTheme(this, toolbarTheme);
                iconColor = ThemeUtils.getPrimaryColor(toolbarBackground);
            }
        } else {
            iconColor = color;
        }
        // Store the dark variant
        iconColorDark = iconColor;
        // The dark variant defaults to iconColor and becomes a contrast color against the toolbar
        // background only when the theme attribute resolves.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarBackground = ThemeUtils.resolveTheme(this, toolbarTheme);
            iconColorDark = ThemeUtils.getContrastColor(toolbarBackground, iconColor);
        }
        // Color the play/stop buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the shape of each button image and replaces its color with iconColor.
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        // Sanity check
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeName throws for anything other than the three RingtoneManager types;
            // all callers here pass one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for the ringtone type. Each failure shows a long toast and stops.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Get the AudioItem and hand it to the SetRingtoneService
        AudioItem audioItem = null;
        // An invalid index leaves audioItem null, which leads to the could-not-get-item toast at
        // the end.
        if (playlist.isValidIndex(itemIndex)) {
            audioItem = playlist.getItem(itemIndex);
        }
        if (audioItem != null) {
            // If it's a live stream, show an error
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            // If they're trying to set as the ringtone and they're on a WiFi-only device, let them know
            if (!this.hasTelephony()) {
                // Notification and alarm sounds are still allowed on devices without telephony;
                // only the ringtone type is refused.
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // The item, the playlist folder and the RingtoneManager type travel as extras, and the
            // service does the work. Its RINGTONE_SET and ERROR broadcasts arrive in
            // SetRingtoneReceiver.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", audioItem);
            ringtoneIntent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }
    private void setCurrentTimeText(String text) {
        // Looked up once and cached; onStop does not clear this view, unlike the title view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Sets the playlist's current index, takes the item from the adapter, and returns silently
     * when there is no adapter, no item or no service. Otherwise it hands the playlist to the
     * service, starts it with the play action and TRACK_INDEX, and binds when not yet bound.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", trackIndex);
                // startService keeps the service running on its own, so playback does not depend
                // on this activity staying bound.
                startService(serviceIntent);
                // updatePlaybackState writes the title only when trackTitleView is null, so
                // nulling it makes the next update show the new track's text.
                trackTitleView = null;
                // Not bound yet: the connection callback will refresh the UI; already bound:
                // refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState();
                }
            }
        }
    }
    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so the text can still be
        // saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Maps a RingtoneManager type to its display name for error toasts; other values throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return getString(resourceId);
    }
    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Rebuilds the playlist from resource arrays through the manager. A template playlist with
     * path, modes and class name goes into the manager's static slot, the EXPAND intent names the
     * four resource arrays and the JSON file to save afterwards, and the result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylistFromResources() {
        // Expand the playlist
        Intent loaderIntent
                = new Intent("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio235800_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio235800/radio_playlist_289476_295341_235800";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        // The manager gets the template through this static slot rather than through the intent,
        // so it is set before startService.
        Radio235800_PlaylistManager.setLoadedPlaylist(builder.build());
        loaderIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235800_track_files);
        loaderIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235800_track_titles);
        loaderIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235800_track_descriptions);
        loaderIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235800_track_types);
        loaderIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235800_playlist.json");
        // Expansion saves its result itself, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylistFile.
        loaderIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loaderIntent);

        // The spinner stops in PlaylistManagerReceiver on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        startRefreshSpinner();
    }
    private void refreshPlaylistAdapter() {
        // The first call creates the adapter with this activity as context and both listeners;
        // later calls swap in the new playlist so the existing adapter stays attached.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_radio235800
                        )
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the first fully visible row stored by savePlaylistPosition, or to
            // row 0 when nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int trackIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(trackIndex);
                }
            }
            // Autoplay needs the service too; if it is not bound yet the flag stays set and
            // onServiceConnected handles it.
            if (pendingAutoPlay) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                            playTrackAt(0);
                        }
                        // Cleared only when the service was present, so the connection callback
                        // can still perform the pending autoplay.
                        pendingAutoPlay = false;
                    }
                }
            }
        }
    }
    /**
     * Priority: the activity's playlist, then the service, then SEQUENTIAL. The saved
     * PLAYLIST_MODE preference is not read here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example an empty list; 0 is stored then.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // With a playlist, its playback state name and current index are stored too,
                    // under "playerState" and "currentTrack".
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
     * True when the service holds a playlist matching this one, whether or not anything is
     * playing; most UI updates and broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                playing = playlist.matches(audioService.getPlaylist());
            }
        }
        return playing;
    }
    private boolean canWriteSystemSettings() {
        // Runtime write-settings permission exists only from API 23, so older versions always
        // report true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    private boolean hasTelephony() {
        // With no TelephonyManager the device is assumed to have telephony; otherwise a
        // PHONE_TYPE_NONE phone type means no voice radio.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }
    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner. With no item yet, the
        // request is remembered and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }
    private void stopRefreshSpinner() {
        // The flag is cleared even with no item, so a later menu creation does not restart the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    private void updatePlaybackState() {
        // Does nothing until the service is bound and on this playlist; the connection callback
        // and broadcasts call it again later.
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                // Set track title and time text
                if (audioService.hasTrack()) {
                    // The title is written only when the view reference was cleared, which
                    // playTrackAt and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Starts the once-a-second polling loop in progressRunner, which ends
                            // on its own when playback stops.
                            currentTimeView.postDelayed(progressRunner, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                // Set play/pause buttons
                boolean playing = audioService.isPlaying();
                // Button state follows the service's isPlaying at the time of the call.
                updatePlayPauseButtons(playing);
            }
        }
    }
    private void savePlaylistFile() {
        // The playlist goes through the manager's static slot and the SAVE intent names only the
        // file; completion arrives as PLAYLIST_SAVED.
        Intent loaderIntent = new Intent("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.action.SAVE", null, this, Radio235800_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235800_playlist.json");
        Radio235800_PlaylistManager.setLoadedPlaylist(playlist);
        startService(loaderIntent);
    }
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hand the new playlist to the AudioService, keeping the current track where possible
        if (audioService != null && newPlaylist != null) {
            // Hands a newly loaded playlist to the service while keeping its place. If the
            // service's playlist is the same object nothing is adjusted. A service on an unrelated
            // playlist is left untouched. Otherwise the current track is carried over, then the
            // playback state is copied before setPlaylist.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isIdenticalTo(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item actually
                    // playing. Otherwise the playing item is searched in the new list, by item and
                    // then by uri; for example, an item now at position 2 makes 2 the new index.
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        // Report to analytics
        String action = getEventName();
        String activityName = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio235800");
    }

    /**
     * The track index becomes the item id of every entry, and the group id selects the action in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The info entry
     * is added only when the item exists, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int viewId) {
        if (playlist != null) {
            if (playlist.isValidIndex(viewId)) {
                AudioItem audioItem = playlist.getItem(viewId);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add the Ringtone category
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, viewId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235800_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the flow continues with the storage step; otherwise the pending request is
     * dropped. The base class always sees the result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRingtoneType != -1) {
                    if (pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts it at the current index, or 0 with no
     * playlist. Pause and stop only send their actions. Previous and next go through the service
     * when it is on this playlist; otherwise they move the local current index and redraw the
     * list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    // Report to analytics
                    String action = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio235800");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always returns to
                // SEQUENTIAL from it.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the mode counts as OFF,
                // so the first press selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateTrackContextMenu, and -1 goes straight to the
     * base class. Every group listed in the switch ends in return true, even when its action was
     * not allowed; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Whether to set a ringtone
                    if (ringtoneAllowed) {
                        // Need to explicitly ask for the WRITE_SETTINGS permission
                        if (canWriteSystemSettings()) {
                            // System settings access comes first; with it the flow moves on to the
                            // storage permission, and without it the settings screen opens and
                            // onActivityResult resumes the flow.
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    // Whether to set a notification sound
                    if (notificationAllowed) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    // Whether to set an alarm sound
                    if (alarmAllowed) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Whether to share the track
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Create the intent
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // Falls back to sharing the app name when no text could be built.
                                if (nowPlaying.length() == 0) {
                                    String appName = AppUtils.getAppName(this, appNameId);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to choose and start the info task.
                            this.pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Play and download
                    if (playlist != null) {
                        // Only downloadable items that are not live streams are fetched. The bound
                        // cache service is called directly when present; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true goes to the cache service.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            // Report to analytics
                            String action = getEventName();
                            String activityName = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio235800");
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        // Same checks as play-and-download, but the intent fallback passes
                        // AUTOPLAY false.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Make sure they can download (i.e. it's not a live stream)
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both start the selected track.
                    playTrackAt(itemId);
                    // Report to analytics
                    String action = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio235800");
                    return true;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause is sent only when the service is on this playlist and the
                            // selected track is its current one; otherwise nothing happens.
                            boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                            boolean differentPlaylist = !playingCurrentPlaylist;
                            if (!differentPlaylist) {
                                differentPlaylist = !playlist.isCurrentIndex(itemId);
                            }
                            if (!differentPlaylist) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // Send the PAUSE action to the service
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Same condition as pause: stop is sent only for the service's current
                            // track on this playlist.
                            boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                            boolean differentPlaylist = !playingCurrentPlaylist;
                            if (!differentPlaylist) {
                                differentPlaylist = !playlist.isCurrentIndex(itemId);
                            }
                            if (!differentPlaylist) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // Send the STOP action to the service
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean handled = false;
                            // Resets the track's cache progress to 0, first stopping playback when
                            // that track is the one playing. Without the cache service, only the
                            // playing case is handled; the list is redrawn after any change.
                            boolean playingSelectedTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (playingSelectedTrack) {
                                // Stop the selected track first if it is playing
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                handled = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from the cache
                    if (playlist != null) {
                        // Deletes the cached file through the bound cache service, or with a
                        // DELETE intent when it is not bound.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev295341.app289476.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first; it is expected to set the content view through
        // setContentView() below before any findViewById here.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio235800_activity_title);

        // Show the music_controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with the radio controls layout; an inflation that yields no view
        // hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id of their own root view.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Wire up the play/pause buttons
        if (playButton == null) {
            // Buttons are looked up once and cached; this activity handles their clicks in
            // onClick.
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

        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // updates skip a full relayout.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(Radio235800.this);
        this.playlistView.setLayoutManager(this.layoutManager);

        // Stick this into a local variable for simpler and quicker access
        if (appNameId == -1) {
            // Resolved once here and reused by both share paths.
            appNameId = AppUtils.getAppNameId(this);
        }

        // Read the info state
        boolean showingTrackInfo = false;

        // The local flag also becomes true when a fetch was in progress at save time; it only
        // decides the cache age below, while the field keeps the saved dialog state.
        if (savedInstanceState != null) {
            showingTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml
                    = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem
                    = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle
                    = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum
                    = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist
                    = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear
                    = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
                    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription
                    = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY
                    = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the last title so the controls show text before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning
                    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction
                    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable
                    = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is requested only on a fresh launch, never on recreation after a rotation.
        pendingAutoPlay = savedInstanceState == null;

        // Three paths: manager idle and expandable sends LOAD; manager idle and not expandable
        // builds the playlist here; manager busy waits for its broadcast. The result of LOAD
        // arrives in PlaylistManagerReceiver, which onStart registers.
        if (!Radio235800_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this, R.array.Radio235800_track_types, R.array.Radio235800_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist younger than one day is
                // used.
                long maxAgeMillis = 86400000L;
                // Reload right away when track info is being shown or fetched
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                Intent loaderIntent
                        = new Intent("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.action.LOAD", null, this, Radio235800_PlaylistManager.class);
                loaderIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235800_playlist.json");
                loaderIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loaderIntent);
            } else {
                // Not expandable: the playlist is built directly from the four resource arrays and
                // attached to the list at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio235800/radio_playlist_289476_295341_235800";
                Playlist.PlaylistBuilder trackBuilder = builder
                        .addTracks(
                                this,
                                R.array.Radio235800_track_files,
                                R.array.Radio235800_track_titles,
                                R.array.Radio235800_track_descriptions,
                                R.array.Radio235800_track_types
                        );
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = getClass().getName();

                playlist = trackBuilder.build();

                // Wire up the adapter
                refreshPlaylistAdapter();
            }
        } else {
            // During recreation the flags were restored from saved state, so they are recomputed
            // only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this, R.array.Radio235800_track_types, R.array.Radio235800_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // An expansion already running keeps its spinner; its PLAYLIST_EXPANDED broadcast
            // stops it.
            boolean expanding = Radio235800_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Records the rotation so it can be compared later.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the icon color from the toolbar theme;
        // onToolbarSwatchReady may recolor later.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: 3 is the indeterminate progress shown while track info is fetched, and 2 is
     * the info dialog built around trackInfoView. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running task and clears its state;
                                // removeDialog discards the dialog so the next showDialog(3)
                                // creates a new one.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = pd;
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Both the OK button and cancel mark the dialog closed, so
                                        // it is not reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        // Share appears as an action icon when shareMenuVisible, and refresh is kept only when
        // needsRefreshAction.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share icon if needed
        if (shareMenuVisible) {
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
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the item is known.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and the menu on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker's runnable touches currentTimeView, so it is stopped when the activity goes
        // away.
        blinker.stop();

        // If there's a track info task running, stop it
        if (infoTask != null) {
            // A task still running would deliver its result to a destroyed activity, so it is
            // cancelled.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        // Drop the reference to the AudioService
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything not handled goes to the base class.
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                // This entry always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before the expansion reloads the list, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaylistPosition();
                expandPlaylistFromResources();
                // Report to analytics
                String action = getEventName();
                String activityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio235800");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Playing the AudioService? Then get it
                    String trackText = audioService.getNowPlayingText();
                    // Service text is used only when non-empty and not the no_track placeholder; a
                    // remote current item appends its uri after a space.
                    if (trackText != null) {
                        if (trackText.length() > 0) {
                            if (!trackText.equals(getString(R.string.no_track))) {
                                nowPlaying = getString(R.string.listening_to, trackText);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                } else {
                    // Get from the Playlist instead
                    if (playlist != null) {
                        // Without a service track, the playlist's current item supplies the text
                        // through buildNowPlayingText, and only when a current index is set.
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(audioItem);
                        }
                    }
                }
                // Empty text falls back to listening_to with the app name.
                if (nowPlaying.length() == 0) {
                    String appName = AppUtils.getAppName(this, appNameId);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the current position in the list
        savePlaylistPosition();
        // Position is saved on every pause so the list reopens at the same row.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Case 2 fills the info dialog from the trackInfo fields; case 3 starts the fetch for
        // pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its layout has
                // been inflated.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView
                        = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView
                        = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView
                        = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, Shoutcast, description) follows one rule:
                // heading, divider and text are visible with the text when the field is non-empty,
                // and all three are GONE when it is null or empty.
                if (trackInfoArtist != null) {
                    if (trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView
                        = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView
                        = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView
                        = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null) {
                    if (trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView
                        = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView
                        = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView
                        = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null) {
                    if (trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView
                        = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView
                        = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView
                        = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null) {
                    if (trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView
                        = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView
                        = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView
                        = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null) {
                    if (trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has taken in the new
                            // text, restoring the saved offset within the new content.
                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                final AudioItem trackItem = pendingTrackItem;
                // No item to fetch, for example when the dialog was restored without one: closing
                // is posted so it runs after this prepare call has returned.
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                }
                        );
                    }
                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }
                // Figure out what kind of track it is and start the appropriate task
                if (trackItem.type.isLiveStream()) {
                    // Live streams use the remote Shoutcast task, unless this uri's last fetch
                    // failed; then empty info is shown at once and no request is made.
                    if (isDifferentFromLastBadHtml(trackItem.uri)) {
                        // Try to get the Shoutcast info
                        TrackInfoListener infoListener = new TrackInfoListener(trackItem);
                        // Storing the task lets the progress dialog's cancel and onDestroy stop
                        // it.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                    return;
                }
                TrackInfoListener infoListener = new TrackInfoListener(trackItem);
                if (trackItem.isAsset()) {
                    // It's an asset
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    // Assets are opened relative to the playlist folder when it is non-empty; for
                    // example folder "Radio235800" and uri "a.mp3" give "Radio235800/a.mp3".
                    this.infoTask = assetTask;
                    try {
                        String trackFileName = trackItem.uri;
                        String trackPath = playlist != null ? playlist.folder : null;
                        if (trackPath != null) {
                            if (!"".equals(trackPath)) {
                                trackFileName = trackPath + "/" + trackFileName;
                            }
                        }
                        // openFd throws IOException when the asset is missing; the handler below
                        // then clears the task state and closes the progress dialog.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    }
                            );
                        }
                    }
                    return;
                }
                // Other items are read by the stream task from their uri.
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone, notification
        // and alarm. An empty result array, which comes with a cancelled request, is treated as
        // denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes handed to the base class.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are resumed only when the playlist is expandable.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so onCreate can restart it with fresh data.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, and only while the dialog
        // is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Keys here must match the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set the local playerType
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound) {
            // serviceBinding stays true until onStop, so repeated starts do not bind twice; the
            // START action and PLAYER_TYPE 3 ride on the bind intent.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent playerIntent = new Intent(
                        "com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class
                );
                playerIntent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Start listening for broadcasts from the AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls it, so every onStart registers exactly one instance.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the track title and player buttons
        updatePlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist file if necessary
        if (playlistExpandable && !Radio235800_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, because expansion writes
            // the file itself.
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Unbinding also happens while a bind is still pending, which cancels it.
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered here to match their registration in onStart.
        if (audioServiceReceiver != null) {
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

        // Null UI elements
        trackTitleView = null;
        // Views are dropped so they are looked up again after restart; trackTitleView being null
        // also lets updatePlaybackState rewrite the title.
        seekBar = null;

        // Stop the refresh spinner
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bestColor, int textColor) {
        // -1 means no swatch color; the control bar keeps its background, but the icons are still
        // recolored from textColor.
        if (bestColor != -1) {
            toolbarColor = bestColor;
            LinearLayout bottom = (LinearLayout) this.findViewById(R.id.music_controls);
            if (bottom != null) {
                bottom.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Both ringtone result actions are recognized and produce no visible change.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist;
            // PLAYLIST_NOT_LOADED falls back to expanding from resources; ERROR with
            // ERROR_EXPANDING stops the spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed before the playlist is replaced: true when the service
                // has no playlist or still holds one matching the old list. It stays false without
                // a service, which guards the dereference below.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    wasPlaying = audioPlaylist == null || audioPlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before replacement, so the old playlist's shuffle mode carries over; repeat
                // is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist aPlaylist = Radio235800_PlaylistManager.getLoadedPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Tell the AudioService
                    syncServicePlaylist(playlist);
                    // Loaded lists are saved right away; the expanded branch below skips this
                    // because expansion already saved.
                    refreshPlaylistAdapter();
                    savePlaylistFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if (audioService != null) {
                        // Paused on the new list: the time label blinks, as in onServiceConnected.
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from resources, which
                // also saves it.
                expandPlaylistFromResources();
            } else if ("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    wasPlaying = audioPlaylist == null || audioPlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist aPlaylist = Radio235800_PlaylistManager.getLoadedPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Tell the AudioService
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app289476.Radio235800.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Ties a task result to the item it was started for. A failure records the uri in lastBadHtml
     * so that live stream is not fetched again; a success passes the Shoutcast data on only for
     * live streams, and null otherwise.
     */
    private class TrackInfoListener implements TrackInfoTask.Listener {

        private final AudioItem item;

        TrackInfoListener(
                AudioItem item
        ) {
            this.item = item;
        }

        @Override
        public final void onTrackInfoFailed() {
            lastBadHtml = item.uri;
            showTrackInfo(item, null);
        }

        @Override
        public final void onTrackInfo(ShoutcastInfo info) {
            if (item.type == null) {
                showTrackInfo(item, null);
            } else {
                final boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    showTrackInfo(item, info);
                } else {
                    showTrackInfo(item, null);
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls, ignoring all of them unless the service is on
     * this playlist. Preparing and Playing show the pause button and stop blinking; Paused blinks;
     * Stopped resets progress and clears a real title. Any state change ends by redrawing the
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
                String typeString = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(typeString);
                switch (state) {
                    case Preparing:
                        // Set the track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Update the buttons
                        updatePlayPauseButtons(true);
                        // The blinker may have stopped on the invisible phase, so the label is
                        // made visible again explicitly.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Set current time text
                        updatePlaybackState();
                        // Update the buttons
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here because onStop cleared the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null) {
                            // It's already cleared
                        } else if (statusText.equals(getString(R.string.no_track))) {
                            // It says "No track", don't bother clearing it
                        } else {
                            // It's not empty and not "No track", clear it
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int progress = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. While the service is stopped, a new text
                // is replaced by an empty one unless the current title is null or already
                // no_track.
                if (trackText != null && trackText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText == null) {
                                // It's already cleared
                            } else if (statusText.equals(getString(R.string.no_track))) {
                                // It's set to "No track", don't bother clearing it
                            } else {
                                // It's not empty and not "No track", clear it
                                trackText = "";
                            }
                        }
                    }
                } else {
                    trackText = getString(R.string.no_track);
                }
                setTrackTitle(trackText);
            } else if ("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
                String trackText = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
                // The error message replaces the title, and the playback controls are left
                // unchanged.
                if (trackText != null) {
                    setTrackTitle(trackText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache records for every playlist track with the files on
     * disk and with the service's playback. The activity field must be set before execute. The
     * result says whether any record changed, and onPostExecute then redraws the list unless the
     * task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio235800 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both network checks are read once, before the loop, and apply to every track.
                boolean isOnline = NetworkUtils.isConnected();
                boolean isDownloadable = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // playingTrack is AudioItem.empty() when the service is on another playlist,
                    // so isSameAs matches no track then.
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem playingTrack;
                    if (playingCurrentPlaylist) {
                        playingTrack = activity.audioService.getCurrentItem();
                    } else {
                        playingTrack = AudioItem.empty();
                    }

                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);

                            if (activity.audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;

                                    // The file is checked only while online; offline, exists stays
                                    // false, so every downloaded record in this pass is marked not
                                    // downloaded.
                                    if (isOnline) {
                                        if (activity.audioCacheService != null) {
                                            if (fileName != null) {
                                                if (fileName.length() > 0) {
                                                    File cachedFile = new File(activity.audioCacheService.getFilePath(fileName));
                                                    exists = cachedFile.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED records start downloading only while downloads are
                                // allowed. Any other record left in PLAYING or STREAMING that is
                                // not the service's current track on this playlist is reset to
                                // STOPPED.
                                if (!isDownloadable || cacheState != CacheItem.CacheState.QUEUED) {
                                    boolean cachedItemIsStuckPlaying = false;
                                    if (cacheState != CacheItem.CacheState.PLAYING) {
                                        if (cacheState != CacheItem.CacheState.STREAMING) {
                                            cachedItemIsStuckPlaying = false;
                                        } else {
                                            cachedItemIsStuckPlaying = true;
                                        }
                                    } else {
                                        cachedItemIsStuckPlaying = true;
                                    }
                                    if (cachedItemIsStuckPlaying) {
                                        // Check if it's the track the AudioService is on
                                        if (!playingCurrentPlaylist || !isPlayingTrack) {
                                            activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    // Start the queued download if not a live stream
                                    if (item.isDownloadable()) {
                                        // Live streams are never queued for download.
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise, because
                            // continue skips the update.
                            if (playingCurrentPlaylist) {
                                if (isPlayingTrack) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    } else {
                                        if (!activity.audioService.isPaused()) {
                                            continue;
                                        }
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                    activity.audioCacheService.setStatus(fileName, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded-file check runs, because no track
                    // can be playing.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;

                                    if (isOnline) {
                                        if (activity.audioCacheService != null) {
                                            if (fileName != null) {
                                                if (fileName.length() > 0) {
                                                    File cachedFile = new File(activity.audioCacheService.getFilePath(fileName));
                                                    exists = cachedFile.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed so it fits the raw AsyncTask result type.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object rslt) {
            // onPostExecute runs on the UI thread, so the adapter can be notified here directly.
            Boolean changed = (Boolean) rslt;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
