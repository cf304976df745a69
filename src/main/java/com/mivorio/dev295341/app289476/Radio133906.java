/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and hands playback to AudioService by binding to it and by sending action
 * intents that carry a track index and PLAYER_TYPE_RADIO. Loading, expanding and saving the
 * playlist go to Radio133906_PlaylistManager as start intents, and the results come back as
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, a service sync and an adapter
 * refresh. AudioServiceReceiver keeps the buttons, title, time and blinking in step with the
 * service, but only while the service holds this screen's playlist. Context-menu entries lead to a
 * sound-setting flow gated by write-settings and storage permissions, a share intent, cache
 * actions and a track-info dialog that background tasks fill. Receivers and the audio binding are
 * set up in onStart and undone in onStop.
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
 * Acts as its own OnClickListener for the play, pause and stop buttons, and as PlaylistAdapter's
 * row-click and row-context-menu listener; refreshPlaylistAdapter passes this to the adapter
 * constructor three times. The inner receivers share all fields below, so each one reads whatever
 * playlist and service the activity holds when its broadcast arrives.
 */
public class Radio133906 extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener{
    
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle. Showing
     * DIALOG_WAITING_FOR_INFO is what starts a track-info lookup, and the lookup's result replaces
     * that dialog with DIALOG_TRACK_INFO_KEY.
     */
    private static final int          DIALOG_TRACK_INFO_KEY    = 2;
    private static final int          DIALOG_WAITING_FOR_INFO  = 3;
    
    /**
     * Codes 1 to 3 serve both as pendingType values and as the request codes given to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can map them back to
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. WRITE_SETTINGS_REQUEST_CODE is only passed
     * to startActivityForResult and does not overlap them.
     */
    private static final int          SET_RINGTONE_REQUEST_CODE      = 1;
    private static final int          SET_NOTIFICATION_REQUEST_CODE  = 2;
    private static final int          SET_ALARM_REQUEST_CODE         = 3;
    private static final int          WRITE_SETTINGS_REQUEST_CODE    = 50;

    /**
     * Written to playerType and to the PLAYER_TYPE extra every time this screen hands a
     * playlist or a command to the service.
     */
    private static final int          PLAYER_TYPE_RADIO = 3;
    
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each names the field
     * of the same meaning, so any new saved state needs both a put and a get under one of these
     * keys.
     */
    private static final String       KEY_SHOWING_TRACK_INFO     = "ShowingTrackInfo";
    private static final String       KEY_GETTING_TRACK_INFO     = "GettingTrackInfo";
    private static final String       KEY_LAST_BAD_7_HTML        = "LastBad7Html";
    private static final String       KEY_TRACK_INFO_TITLE       = "TrackInfoTitle";
    private static final String       KEY_TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    private static final String       KEY_TRACK_INFO_ARTIST      = "TrackInfoArtist";
    private static final String       KEY_TRACK_INFO_YEAR        = "TrackInfoYear";
    private static final String       KEY_TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
    private static final String       KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String       KEY_TRACK_INFO_SCROLL_Y    = "TrackInfoScrollY";
    private static final String       KEY_START_PROGRESS_WHEN_ACTION_READY   = "StartProgressWhenActionReady";
    private static final String       KEY_NEED_REFRESH_ACTION    = "NeedRefreshAction";
    private static final String       KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String       KEY_STATUS_TEXT            = "StatusText";

    /**
     * Keys in the activity's own getPreferences file. PREFS_CURRENT_ROW_OFFSET holds the first
     * fully visible list row, which is used to restore scrolling, not a track. The other two keys
     * record the playlist's current index and playback state name in savePlaylistState.
     */
    private static final String PREFS_CURRENT_ROW_OFFSET = "listIndex";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";
    
    /**
     * Only overwritten when onToolbarSwatchReady receives a value other than -1, which then also
     * paints the music_controls background.
     */
    private int toolbarColor;
    
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the tag "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;
    
    /**
     * Each receiver is registered in onStart only while its field is null, and is unregistered and
     * nulled in onStop, so a non-null field marks a live registration.
     */
    private AudioServiceReceiver      audioServiceReceiver;
    private SetRingtoneReceiver       setRingtoneReceiver;
    private PlaylistManagerReceiver   playlistManagerReceiver;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy. Callers check it
     * for null because broadcasts, clicks and lifecycle calls can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    /**
     * Set true on connect and false on disconnect or in onStop; together with audioBindRequested
     * it keeps bindService from being called twice.
     */
    private boolean audioServiceBound;
    /**
     * Filled by cacheServiceConnection. When it is present, context-menu cache actions call it
     * directly; otherwise they send start intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheLoader boundTask;
    
    /**
     * Inflated once in onCreateDialog for the track-info dialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Uri of the last live stream whose info lookup failed. isNewTrackInfo compares against it, so
     * that stream is shown with empty info at once instead of being queried again. It survives
     * recreation under KEY_LAST_BAD_7_HTML.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Text for the track-info dialog, written by setTrackInfo and read by onPrepareDialog; an
     * empty or null value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is reset to 0 for each newly fetched info and
     * restored after recreation by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is parcelled on
     * save, so a lookup cut off by recreation still has its item afterwards.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling the waiting dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the track resources call for expansion. It decides between loading through
     * Radio133906_PlaylistManager and building the list directly, and it also gates the save in
     * onStop and the ad resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only after a fresh onCreate. The first of onServiceConnected and refreshPlaylistAdapter
     * to find both a playlist and the service may start track 0 and then clears the flag, so
     * autoplay happens at most once per fresh launch.
     */
    private boolean pendingPlaylistSync;
    /**
     * Set when the activity is about to be recreated with retained state, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Means the refresh animation is wanted but the menu item does not exist yet.
     * onCreateOptionsMenu starts the animation later, and the flag is saved under
     * KEY_START_PROGRESS_WHEN_ACTION_READY.
     */
    private boolean refreshing;
    /**
     * True while the track-info dialog is up. Both ways of closing the dialog reset it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * -1 until onCreate resolves it; it supplies the fallback app name in share texts.
     */
    int appNameId = -1;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and re-applied after recreation.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * A pending sound request: pendingType holds one of the SET_* codes and pendingTrackIndex the
     * row. Both are -1 when nothing is pending. They carry the request across the confirm dialog,
     * the system settings screen and the permission callbacks.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One toast reused for mode messages, so repeated taps replace its text instead of queueing
     * new toasts.
     */
    private Toast statusToast = null;
    private int toolbarTextColor = -536870913;
    private int toolbarIconColor = -536870913;
    
    /**
     * Set as soon as bindService is called and cleared in onStop, so a bind still in progress is
     * neither repeated nor left unbound.
     */
    private boolean audioBindRequested = false;
    /**
     * Gates for the context-menu entries, checked both when the menu is built and when an entry is
     * chosen. With these initial values the ringtone, notification and alarm entries are not
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the share action stays in the options menu, where it is shown as an always-visible
     * action.
     */
    private boolean shareVisible = true;
    
    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity. Track-info results post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; it stays -1 until then.
     */
    private int rotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, and get() may yield null, which
            // is why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // Runs after audioService is set, because updateNowPlayingUi returns early without it.
            updateNowPlayingUi();
            
            // When the service is paused on our playlist, the time blinks, as after a Paused
            // broadcast.
            if ( audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            
            // Reconciles the two playlists. A non-empty service playlist that matches ours
            // replaces the local object, so both sides share one instance and its index. A
            // non-matching one is left playing untouched, and an empty or missing one receives
            // ours. Either hand-over turns autoplay off.
            if ( playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }
                // On fresh launches only, starts track 0 when the service is stopped, or when it
                // is paused on some other playlist. && binds tighter than ||, so a paused service
                // that already holds a matching playlist stays paused.
                if (pendingPlaylistSync) {
                    boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                        playTrack(0);
                    }
                    pendingPlaylistSync = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value here; only the flag changes.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the freshly bound cache service at this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Radio133906_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            boundTask = null;
        }
    };

    // Toggles the time display on and off while the blinker runs.
    private Blinker timeBlinker = new Blinker( new Runnable() { 
        @Override 
        public void run() { 
            // Does nothing until the time view has been looked up.
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible; 
            }
        }
    });
    
    /**
     * Builds the share line: the title, then artist, album and year in brackets, joined by commas
     * with empty parts left out, then the uri for remote items. Example: title Song, artist A, no
     * album and year 1999 give "Song (A, 1999)". Without a title only the uri is used, and a null
     * item gives an empty part. The result is always wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String songInfo = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                songInfo = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    songInfo += " (";
                    if (hasArtist)
                    {
                        songInfo += artist;
                        if (hasAlbum)
                        {
                            songInfo += ", " + album;
                        }
                        if (hasYear)
                        {
                            songInfo += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            songInfo += album;
                            if (hasYear)
                            {
                                songInfo += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                songInfo += year;
                            }
                        }
                    }
                    songInfo += ")";
                }

                // Remote items get their uri appended after a space, so the shared text points at
                // the stream.
                if (item.isRemote())
                {
                    if (songInfo.length() > 0)
                    {
                        songInfo += " ";
                    }
                    songInfo += item.uri;
                }
            }
            else 
            {
                // With no title, the uri alone stands in for the whole description, if there is
                // one, and no brackets are added.
                String path = item.uri;
                if ( path != null && path.length() > 0 ) {
                    songInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, songInfo);
    }
    
    /**
     * True only when both sides exist and the local playlist matches the one the service holds.
     * Service broadcasts and the prev and next buttons act only under this condition.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Second step of the sound-setting flow, after write-settings access. The request is stored
     * first so the rationale dialog, the permission callback and onActivityResult can carry it on.
     * Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog or asks at once, using
     * requestCode as the permission request code, and returns; the work then resumes in
     * onRequestPermissionsResult. With the permission it calls setAsRingtone directly and clears
     * the pending request.
     */
    private void checkPermissionAndSetRingtone(final int requestCode, final int trackIndex)
    {
        pendingType = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Asks with the stored pendingType as the request code, so the result
                        // lands in the matching case of onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(
                                Radio133906.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingType);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel, or any other button, drops the pending request.
                    default:
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
        }
        else
        {
            // A code other than the three SET_* values sets nothing, but the pending request is
            // still cleared below.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST_CODE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_REQUEST_CODE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_REQUEST_CODE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Each check below fails with a toast and does no further work: no mounted external storage,
     * no playlist, a row outside the playlist, a live stream, or a ringtone on a device without
     * telephony. Only when all checks pass is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type. Its outcome comes back as a broadcast handled
     * by SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if ( !Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem info = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (info == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (info.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        // Only TYPE_RINGTONE needs a phone; notification and alarm sounds pass this check on any
        // device.
        if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;            
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", info);
        intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any value other than the
     * three types throws IllegalArgumentException, so callers must pass only those.
     */
    private String getRingtoneTypeName(int type) {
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
     * Sets the mode on the local playlist and on the service's playlist, which may be separate
     * objects, then stores its name under PLAYLIST_MODE; commit() writes synchronously. The toast
     * appears only for a non-empty message, so the options-menu callers, which pass null, change
     * the mode silently.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showStatusToast(message);
        }
    }
    
    /**
     * Repeat mode reaches the service through setRepeatMode rather than a field, and is stored
     * under REPEAT_MODE in the same preferences file. Playlists built or loaded in this class
     * start with OFF whatever is stored.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showStatusToast(message);
        }
    }

    /**
     * Creates the shared toast on first use; empty or null messages are ignored.
     */
    private void showStatusToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
        }
    }
    
    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so the
     * answer there is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a device reporting PHONE_TYPE_NONE
     * is treated as having none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * First step of the sound-setting flow on API 23 and up. It stores the request, then asks the
     * user to open the system write-settings screen for this package. The return arrives in
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which continues with
     * checkPermissionAndSetRingtone only if access was granted.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        
        pendingType = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app289476"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by which. Dismissing with back
     * goes to the cancel listener, which callers use to clear the pending request as well.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // A text color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarColor(int textColor) {
        if ( textColor == -1) {
            // If the theme attribute resolves to 0, toolbarTextColor keeps its previous value,
            // which is initially the field's default.
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if ( toolbarThemeResId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        }
        else {
            toolbarTextColor = textColor;
        }
        
        // The icon color starts as the text color and is replaced by a contrast color against the
        // toolbar theme when that theme resolves.
        toolbarIconColor = toolbarTextColor;
        
        int toolbarThemeResId2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if ( toolbarThemeResId2 != 0) {
            toolbarIconColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, toolbarThemeResId2), toolbarTextColor);
        }
        
        // The play, pause and stop images and both text views are tinted with the text color;
        // missing views are skipped.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if ( playImage != null) {
            playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if ( pauseImage != null) {
            pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if ( titleText != null) {
            titleText.setTextColor(toolbarTextColor);
        }
        
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if ( timeText != null) {
            timeText.setTextColor(toolbarTextColor);
        }
        
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if ( stopImage != null) {
            stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A toolbarColor of -1 leaves the control bar background as it is. The title color is passed
     * on, where -1 means the toolbar theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if ( layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio133906_activity_title);
    }
    
    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Refreshes title, time and buttons from the service, and changes nothing unless the service
     * holds this screen's playlist. A position of -1 shows 0:00. While the service is playing it
     * posts progressUpdater one second later, and progressUpdater keeps rescheduling itself.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlaylistActive()) {
            return;
        }
        if ( audioService.hasTrack() ) {
            // The title is re-read only when the cached view reference is null. playTrack and
            // onStop clear that reference so the next refresh shows the new title.
            if ( trackTitleView == null ) {
                setTrackTitle( audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getPosition();
            setCurrentTime( currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
            if ( audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setCurrentTime("0:00");
        }
        
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Pause is shown and play hidden only when the service is playing and holds this playlist;
     * otherwise the reverse. Each button is looked up again if its reference is null.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistActive();
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts toggling the time display; the view is made visible at the start.
     */
    private void startBlinking() {
        if ( timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the blinker and leaves the time visible, so stopping in the middle of a blink never
     * leaves it hidden.
     */
    private void stopBlinking() {
        if ( timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar, looked up if needed, and the time to zero.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if ( seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the cache service is bound, the path is non-empty, and the file the cache maps the
     * path to exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Brings the given playlist in line with the one the audio service is currently using.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // A service without any playlist simply receives the new one.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // Nothing needs lining up when the service already holds the very playlist this screen
            // has. Otherwise, a service playlist that does not match the new one is left alone,
            // and the new playlist is not handed over.
            if (!servicePlaylist.isIdenticalTo(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // The current index is taken from the service playlist when it still points at the
                // service's current item. Otherwise the current item is looked up in newPlaylist,
                // first as an item and then by uri, giving -1 when it can't be found. Only a valid
                // index is applied to newPlaylist.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOf(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied onto the new playlist before the hand-over.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE_RADIO;
    }
    
    /**
     * Polls the service position. With a seek bar it moves the bar and the time; without one, only
     * the time. It reposts itself one second later only while the service is playing, so pausing
     * or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the row plays
     * and a Play event is logged.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio133906");
    }

    /**
     * Each entry encodes its action in the group id, Menu.FIRST plus an offset, and the row in its
     * item id; onContextItemSelected decodes both. Example: a long press on row 3 adds share as
     * group FIRST+3 with id 3. Track info is only offered for rows that resolve to an item, and
     * the sound entries depend on the allowed flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem info = playlist.getItem(position);
        if (info != null)
        {
            menu.setHeaderTitle(info.title);
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only the write-settings return is handled here. With access granted and a request pending,
     * the flow moves on to the storage-permission step; without access the request is dropped. The
     * superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
            {
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingTrackIndex != -1)
                    {
                        checkPermissionAndSetRingtone(pendingType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        
        super.onBackPressed();
    }

    /**
     * Play hands the current playlist to the service and starts it at the playlist's current
     * index, or at 0 without a playlist. Pause and stop are sent to the service whatever playlist
     * it holds.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if ( audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if ( playlist != null ) {
                    intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", playlist.getCurrentIndex());
                }
                else {
                    intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio133906");
            }
        }
        else if ( id == R.id.pause ) {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if ( id == R.id.stop ) {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if ( id == R.id.prev ) {
            // Previous and next go to the service only when it holds this playlist. Otherwise they
            // move the local current index and redraw the list without playing anything.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( id == R.id.next ) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if ( playlist != null ) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles the mode: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist
            // or mode counts as OFF, so the first tap turns on ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Decodes the entries built in onCreateTrackContextMenu: the group id picks the action and the
     * item id is the playlist row. An item id of -1 and unknown groups go to the superclass. Every
     * known group returns true, even when its allowed flag stopped it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getItemId() == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case Menu.FIRST:
            {
                // Write-settings access is checked before the storage permission, so the flow runs
                // requestWriteSettings, onActivityResult, checkPermissionAndSetRingtone, then
                // setAsRingtone.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(SET_RINGTONE_REQUEST_CODE, item.getItemId());
                    }
                    else
                    {
                        requestWriteSettings(SET_RINGTONE_REQUEST_CODE, item.getItemId());
                    }
                }
                break;
            }
            case Menu.FIRST + 1:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(SET_NOTIFICATION_REQUEST_CODE, item.getItemId());
                    }
                    else
                    {
                        requestWriteSettings(SET_NOTIFICATION_REQUEST_CODE, item.getItemId());
                    }
                }
                break;
            }
            case Menu.FIRST + 2:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(SET_ALARM_REQUEST_CODE, item.getItemId());
                    }
                    else
                    {
                        requestWriteSettings(SET_ALARM_REQUEST_CODE, item.getItemId());
                    }
                }
                break;
            }
            case Menu.FIRST + 3:
            {
                // Shares the row's listening text as a plain-text ACTION_SEND intent; without a
                // playlist or an item, only a toast appears.
                if (shareAllowed) {
                    
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem info = playlist.getItem(item.getItemId());
                        if (info != null)
                        {
                            String songInfo = getListeningToText(info);
                            // Falls back to the app name when the text came out empty.
                            if (songInfo.length() == 0)
                            {
                                songInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, songInfo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case Menu.FIRST + 5:
            {
                // Stores the item and shows the waiting dialog; the lookup itself starts in
                // onPrepareDialog.
                if ( playlist != null ) {
                    AudioItem item2 = playlist.getItem(item.getItemId());
                    if ( item2 != null ) {
                        item2.type.isLiveStream();
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_WAITING_FOR_INFO);
                    }
                }
                break;
            }
            // Downloads a downloadable, non-live row through the cache service, or through a
            // DOWNLOAD start intent when the service isn't bound. This group asks for autoplay;
            // the next group does not.
            case Menu.FIRST + 10: {
                if ( playlist != null ) {
                    AudioItem itemToDownload = playlist.getItem(item.getItemId());
                    if ( itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.download(itemToDownload.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", itemToDownload.uri);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio133906");
                    }
                }
                break;
            }
            case Menu.FIRST + 11: {
                if ( playlist != null ) {
                    AudioItem itemToDownload = playlist.getItem(item.getItemId());
                    if ( itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.download(itemToDownload.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", itemToDownload.uri);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; no intent is sent without it.
            case Menu.FIRST + 12: {
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem itemToDownload = playlist.getItem(item.getItemId());
                    if ( itemToDownload != null ) {
                        audioCacheService.cancelDownload(itemToDownload.uri);
                    }
                }
                break;
            }
            // Both groups play the row and log a Play event.
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
            {
                playTrack(item.getItemId());
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio133906");
                break;
            }
            // Pause and stop act only when the row is the current track of a playlist the service
            // holds; otherwise nothing happens.
            case Menu.FIRST + 15:
            {
                if (audioService != null && playlist != null
                        && playlist.matches( audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case Menu.FIRST + 16:
            {
                if (audioService != null && playlist != null
                        && playlist.matches( audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // On the current track of the active playlist, playback is stopped and the stored
            // progress is zeroed when the cache service is bound; that case always redraws the
            // list. Other rows only get their progress zeroed, and only with a bound cache
            // service.
            case Menu.FIRST + 17:
            {
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if ( playlist.matches( audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()) ) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if ( audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                        }
                        progressReset = true;
                    }
                    else if ( audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                        progressReset = true;
                    }
                        
                    if ( progressReset ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly, or through a DELETE start intent when the cache
            // service isn't bound.
            case Menu.FIRST + 18: {
                if ( playlist != null ) {
                    AudioItem itemToDownload = playlist.getItem(item.getItemId());
                    if ( itemToDownload != null) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCachedFile(itemToDownload.uri);
                        }
                        else  {
                            Intent intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", itemToDownload.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    
    /**
     * Looks the time view up on first use; nothing is shown if the layout has none.
     */
    private void setCurrentTime(String timeText) {
        if ( currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated first, so the text is saved even when no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Moves the local index first, then takes the item from the adapter, which was given the same
     * playlist; with no item or no service nothing is sent. The service gets the playlist,
     * autoplay off, and a play action with the index. trackTitleView is cleared so the next
     * updateNowPlayingUi re-reads the title. When not bound, the same intent is used to bind, and
     * the UI refreshes on connection instead.
     */
    private void playTrack(int trackIndex)
    {
        if ( playlist != null ) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Publishes a playlist built from only a path and modes as the manager's current one. It then
     * asks Radio133906_PlaylistManager to EXPAND it from the four track resource arrays and save
     * the result to Radio133906_playlist.json. The answer comes back as a PLAYLIST_EXPANDED
     * broadcast, or an ERROR with ERROR_EXPANDING status, and both stop the refresh animation
     * started here.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio133906_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio133906/radio_playlist_289476_295341_133906";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        
        Radio133906_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", R.array.Radio133906_track_files);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio133906_track_titles);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio133906_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio133906_track_types);

        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133906_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager takes the playlist to save from its static current-playlist slot, so that slot
     * is set before the service is started.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.action.SAVE", null, this, Radio133906_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133906_playlist.json");
        Radio133906_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Creates the adapter on the first call and swaps its playlist on later calls, then scrolls to
     * the row stored by savePlaylistState (0 when none). It also consumes pendingPlaylistSync the
     * same way onServiceConnected does; whichever of the two first sees both a playlist and the
     * service acts on it.
     */
    private void refreshPlaylistAdapter() {
        if ( recyclerView == null ) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio133906));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentPosition = prefs.getInt(PREFS_CURRENT_ROW_OFFSET, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }

        if ( pendingPlaylistSync && playlist != null && audioService != null) {
            boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                playTrack(0);
            }

            pendingPlaylistSync = false;
        }
    }

    /**
     * Shuffle mode comes from the local playlist first, then from the service, and otherwise
     * SEQUENTIAL. Example: before any playlist exists and while unbound, SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if ( result == null ) {
            if ( playlist != null) {
                result = playlist.shuffleMode;
            }
            else if ( audioService != null) {
                result = audioService.getShuffleMode(); 
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Records the first completely visible row, or 0 when no row is fully visible (-1). When a
     * playlist exists it also records the playback state name and current index. Runs in onPause
     * and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREFS_CURRENT_ROW_OFFSET, position);

                if ( playlist != null) {
                    editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    // Without a menu item yet, the animation is started once the options menu is created.
    private void startRefreshAnimation() {
        if ( refreshMenuItem == null) {
            refreshing = true;
        }
        else {
            // With the item present, the action view is expanded now and the deferred flag is
            // cleared.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
    }
    
    /**
     * Collapses the action view if there is one; the deferred flag is cleared either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }
    
    /**
     * Share is forced to always-visible with its icon, or removed when shareVisible is false. The
     * refresh item is kept only when needRefreshAction is set, and keeping its reference is what
     * lets a deferred refresh animation start here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if ( needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshing) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad into its layout after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Items not marked handled fall through to the superclass. The shuffle items change the mode
     * but leave handled false, so they are passed on as well, and the repeat items count as
     * handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, because the reload replaces the adapter's
                // playlist.
                savePlaylistState();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio133906");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // and appends the uri of a remote current item. Without a track it describes the
                // playlist's current item. An empty result falls back to the app name.
                String songInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        songInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem(); 
                    if (item2 != null && item2.isRemote()) {
                        if (songInfo.length() > 0) {
                            songInfo += " ";
                        }
                        songInfo += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songInfo = getListeningToText(playlist.getCurrentItem());
                }
                if (songInfo.length() == 0)
                {
                    songInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
    
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songInfo);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Finishes the storage-permission step using the row stored in pendingTrackIndex. An empty
        // result array or a denial does nothing. In every case, including codes passed to the
        // superclass, the pending request is cleared afterwards.
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks an upcoming configuration-change recreation; the flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when a lookup is running. The dialog's scroll offset is
        // read from the live view only while the dialog is shown; otherwise the key is absent and
        // onCreate falls back to 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadTrackInfoHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // refreshing is saved so the refresh animation restarts once the new menu exists.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshing);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio133906_activity_title);

        // The stub is replaced by the radio_controls layout. -1 is View.NO_ID, so the inflated
        // root keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Only these three buttons get this activity as their click listener here.
        playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }
        
        // The layout must contain the recycler, because it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the dialog and status fields. restoringTrackInfo is true when the info dialog
        // was shown or a lookup was pending, and it sets the load age to 0 below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }
            refreshing = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // Only a fresh launch may autoplay track 0 once the playlist and the service meet.
        pendingPlaylistSync = savedInstanceState == null;
        
        // When the manager is already busy, no new request is sent. On a fresh launch the
        // expandable flags are computed, and an expansion in progress shows the refresh animation.
        // The result still arrives through the receiver registered in onStart.
        if ( Radio133906_PlaylistManager.isLoading(this)) {
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio133906_track_types, R.array.Radio133906_track_files);
                needRefreshAction = playlistExpandable;
            }
            if ( Radio133906_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio133906_track_types, R.array.Radio133906_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passed as MAX_AGE_MILLISECS: 86,400,000 ms, which is 24 hours, in the usual
                // case, and 0 when a track-info dialog is showing or being restored.
                long maxAgeMillisecs = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillisecs = 0L;
                }
                Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.action.LOAD", null, this, Radio133906_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133906_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(intent);
            }
            else {
                // A non-expandable list is built directly from the four track resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio133906/radio_playlist_289476_295341_133906";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio133906_track_files, R.array.Radio133906_track_titles, R.array.Radio133906_track_descriptions, R.array.Radio133906_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                
                refreshPlaylistAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation  = display.getRotation();
        }
        
        // -1 picks the toolbar theme's color for the controls.
        applyToolbarColor(-1);
    }
    
    /**
     * Builds each dialog the first time its id is shown, and the platform reuses it until
     * removeDialog. Closing the info dialog with OK or by cancelling clears showingTrackInfo.
     * Cancelling the waiting dialog cancels a running lookup, drops the pending item and removes
     * the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO_KEY: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_WAITING_FOR_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    }
                });
                result = progress;
                break;
            }
            default :
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Called on every showDialog, after creation. For the info dialog it fills each section,
     * hiding the heading, divider and text of any section whose value is empty. For the waiting
     * dialog it is where the lookup actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_KEY: {
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    String titleText = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    tv.setText(titleText);
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                final TextView tv2 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv2 != null)
                    {
                        tv2.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null)
                    {
                        tv2.setText(trackInfoDescription);
                        tv2.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting defers the scroll until after this call returns, when the
                            // new text can be laid out. The offset is only restored when a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case DIALOG_WAITING_FOR_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if ( item != null) {
                    // Live streams are queried through RemoteTrackInfoTask unless their uri is the
                    // last one that failed; in that case empty info is shown at once.
                    if ( item.type.isLiveStream() ) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                                // A failed status page is not asked again (isNewTrackInfo).
                                @Override
                                public void onTrackInfoFailed() {
                                    lastBadTrackInfoHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // For non-live items, assets are read through a file descriptor by
                        // AssetInfoTask, and anything else by uri through StreamInfoTask.
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String path = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder x and
                                // uri y.mp3 give x/y.mp3. An empty or missing folder leaves the
                                // uri as it is.
                                if (playlistFolder != null && !"".equals(playlistFolder))
                                {
                                    path = playlistFolder + '/' + path;
                                }
                                assetTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                // An asset that can't be opened still ends in the info dialog,
                                // with empty stream info. The dialog switch is posted so it runs
                                // after the current showDialog call.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_WAITING_FOR_INFO);
                                            setTrackInfo(item, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_KEY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // Without an item there is nothing to look up. The waiting dialog is removed
                    // on a later turn of the handler, and the failure is logged.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAITING_FOR_INFO);
                            }
                        });
                    }
                    
                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * ShoutcastInfo.empty() is compared by reference, so only that shared instance, or null,
     * counts as no info. With info, the title gets the song after a blank line: Station and Tune
     * give Station, two line separators, then Tune. The stream section lists status, listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem info, ShoutcastInfo streamInfo) {
        if ( streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? info.title + nl + nl + streamInfo.getSongTitle() : info.title;
            StringBuilder sb = new StringBuilder();
            
            sb.append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(nl);
            sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        else {
            trackInfoTitle = info.title;
            trackInfoShoutcast = "";
        }
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = info.description;
    }

    /**
     * Clears the task and pending item first, so a later save does not restart the lookup. It then
     * posts the swap from the waiting dialog to the info dialog, with the scroll reset. The
     * analytics label reads Invalid after a failure, because onTrackInfoFailed has just stored
     * this uri.
     */
    private void showTrackInfo(final AudioItem info, final ShoutcastInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WAITING_FOR_INFO);
                    setTrackInfo(info, streamInfo);
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_KEY);

                    Analytics.logDetail("Radio", "Show Track Info", isNewTrackInfo(info.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    
    /**
     * False for a null uri or for the uri of the last failed lookup.
     */
    private boolean isNewTrackInfo(String newTrackInfoHtml)
    {
        return newTrackInfoHtml != null && !newTrackInfoHtml.equals(lastBadTrackInfoHtml);
    }

    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume only for expandable playlists.
        if ( playlistExpandable ) {
            AdManager.resume();
        }
    }
    
    @Override
    protected void onStart() {
        // Binds to AudioService once per start with the START action and the radio player type,
        // and onServiceConnected then reconciles the UI. Receivers for service state, ringtone
        // results and playlist-manager results are registered only if not already live, and onStop
        // undoes all of them.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // audioService keeps its value across onStop, so on a restart the UI can refresh here
        // before the new connection arrives.
        updateNowPlayingUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback state each time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }
    
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, and unbinds if bound or binding. Resetting both binding flags makes onStart bind
        // anew.
        super.onStop();
        if (playlistExpandable && !Radio133906_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops cached views so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the refresh view and clears the deferred flag.
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy() {
        // Stops the blinker, cancels a running lookup and drops the service reference;
        // audioService is kept until here, not cleared in onStop.
        super.onDestroy();
        timeBlinker.stop();
        
        if ( trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Reconciles cache entries with the playlist and the player; activity must be set before
     * execute, because it is read without a check. A downloaded entry is marked not downloaded
     * when offline or when its file is gone. Queued entries download when auto caching is allowed.
     * A PLAYING or STREAMING entry that isn't the active current track becomes STOPPED. The
     * current track takes STREAMING, PLAYING or PAUSED from the service.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio133906 activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist2 = activity.playlist;
            boolean dataSetChanged = false;
            if (playlist2 != null && activity.audioCacheService != null) {
                boolean online = NetworkUtils.isConnected();
                boolean autoCacheAudio = NetworkUtils.isDownloadAllowed();
                // Without the service, only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside the active playlist no row can take the current-track branch below,
                    // because that branch also requires playlistActive.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops early once cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            // A downloaded entry whose file is no longer usable is marked as not downloaded.
                            if (cacheItem.downloaded && !(online && activity.isCachedFileAvailable(path))) {
                                activity.audioCacheService.setDownloaded(path, false);
                                dataSetChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoCacheAudio && state == CacheItem.CacheState.QUEUED) {
                                if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrentTrack)) {
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                dataSetChanged = true;
                            }
                        }
                        
                        if (playlistActive && isCurrentTrack) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    // A stopped service leaves the current row's state as it is.
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(path, newState);
                            dataSetChanged = true;
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.containsItem(path)
                                    && activity.audioCacheService.getItem(path).downloaded
                                    && !(online && activity.isCachedFileAvailable(path))) {
                                activity.audioCacheService.setDownloaded(path, false);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dataSetChanged);
        }
        
        /**
         * Redraws only if the task wasn't cancelled and doInBackground reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean)result;
            if (!isCancelled() && dataSetChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Handles results from Radio133906_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current playlist with repeat OFF and the previous shuffle mode, line it up with
     * the service and refresh the list. LOADED also saves the playlist back and refreshes the
     * now-playing UI, while EXPANDED stops the refresh animation. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or one matching the old local list. It can only be true with a non-null
                // service, which the hand-over below relies on.
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistsMatch = servicePlaylist == null || servicePlaylist.matches(playlist);
                }

                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment, so it comes from the old local playlist when there
                // is one.
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio133906_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylistToFile();

                    // Hands over even when syncPlaylistWithService returned early because the
                    // service's playlist didn't match the new one.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updateNowPlayingUi();
                    
                    // When the service is paused on our playlist, the time blinks, as after a
                    // Paused broadcast.
                    if ( audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistsMatch = servicePlaylist == null || servicePlaylist.matches(playlist);
                }

                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio133906_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // Stops the animation whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev295341.app289476.Radio133906.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast while the service holds some other playlist. State changes
            // drive the buttons, blinking, time and title and then redraw the list; position,
            // now-playing text and error broadcasts update only the time or the title.
            if ( !isPlaylistActive() ) {
                return;
            }
            
            if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must name a PlaybackState constant, because valueOf throws
                // otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch ( playbackState) {
                    // Preparing already shows the pause button and resets the time to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused blinks the time and shows play.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position reads as 0.
                int currentPosition = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                if (seekBar != null)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise the text is blanked when the service is
                // stopped and the title isn't no_track: a stopped service announcing a station
                // name leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
                if ( message != null) {
                    // An error message replaces the title until the next text change.
                    setTrackTitle( message);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev295341.app289476.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
