/*
 * Drives a radio playlist screen: it shows the station list in a RecyclerView, binds to
 * AudioService to play, pause, stop and step through tracks, and mirrors the service's state in
 * the title, elapsed time and play/pause buttons. The local Playlist is either built at once from
 * resource arrays or requested from Radio235803_PlaylistManager by intent, and that manager
 * answers with broadcasts which PlaylistManagerReceiver turns into a refreshed adapter and a
 * synced service playlist. onStart binds the service and registers three receivers, and onStop
 * unbinds and unregisters them again. Track context menus lead to a track info dialog filled by
 * background tasks, to sharing, or to setting a ringtone, notification or alarm sound after a
 * write-settings step and a storage permission step. Shuffle and repeat modes are applied to both
 * the local and the service playlist and persisted in shared preferences.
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

/**
 * Implements the list's click and context-menu callbacks itself, so setupAdapter passes this
 * activity to PlaylistAdapter as context and as both listeners, and row taps, long presses and the
 * control buttons all route back into this class.
 */
public class Radio235803 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Constant false; it is passed to audioService.setAutoPlay wherever this screen installs its
     * playlist in the service, so those paths never ask the service to auto play.
     */
    private static boolean isCacheReady() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isProgressHidden() {
        return false;
    }

    private static boolean isProgressVisible() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int toolbarColor;
    private String statusText;
    /**
     * Filled from the binder in audioConnection and cleared in onDestroy; every use checks it for
     * null because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    /**
     * Contents of track info dialog 2: updateTrackInfo fills them, onPrepareDialog displays them,
     * and onSaveInstanceState and onCreate carry them across recreation under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3) and cleared when a result
     * arrives, on cancel, when an asset cannot be opened and in onDestroy. It is saved as
     * "GettingTrackInfo", so a recreated activity treats track info as being restored.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose remote lookup failed, compared by isNewHtml; volatile so a
     * write from one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the manager (load or expand) rather than straight from
     * resources; it also decides whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state; whichever of audioConnection or setupAdapter
     * first sees both a playlist and a service consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh item is kept
     * at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel handlers reset it, and it is
     * saved with the instance state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet; onCreate resolves it once and the share fallbacks pass it to
     * AppUtils.getAppName.
     */
    int appNameId = -1;
    /**
     * Pending sound request: type 1 ringtone, 2 notification, 3 alarm (the context menu groups)
     * and the track index; -1 in both means none. The type doubles as the request code for the
     * storage permission.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * audioBound follows the connection callbacks; bindRequested marks a bindService call that
     * onStop has not yet undone. Together they keep onStart from binding twice and tell onStop
     * whether to unbind.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Gate which context menu entries are offered and honoured; as initialised only sharing is on,
     * and ringtone also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;
    /**
     * Visibility the elapsed-time view takes on the blinker's next run; flipped after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run there;
     * used to defer dialog changes until after the current callback returns.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Receives the AudioService once bindService from onStart or playTrack succeeds. It refreshes
     * the now-playing views, restarts the paused blink, then reconciles playlists: an empty
     * service gets this screen's playlist, while a service already holding a matching playlist
     * keeps it and this screen adopts that instance. Last it runs the one-time auto play that a
     * fresh launch asked for.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference's get() may yield null, which is why each following step checks
            // audioService before touching it.
            audioService = (AudioService) binder.serviceRef.get();

            audioBound = true;
            isProgressVisible();
            updateNowPlaying();

            // A paused service playing this screen's playlist restarts the blinking time, so the
            // paused look survives a reconnect after onStop and onStart.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // Nothing loaded in the service (null or zero tracks): this screen's playlist
                // becomes the service's, with player type 3 as at every service call site in this
                // class and auto play off because isCacheReady returns false.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlay(isCacheReady());
                } else {
                    // The service already holds a playlist: only a matching one makes this screen
                    // switch to the service's instance, so index and state changes made by the
                    // service show in the list without copying, and the adapter is repointed to
                    // that same object. A non-matching playlist is left alone.
                    if (playlist.matches(playingPlaylist)) {
                        playlist = playingPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheReady());

                        isCacheReady();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }

                isCacheReady();

                // Track 0 starts when the service is stopped, or paused on some other playlist; a
                // paused matching playlist stays paused. The flag is cleared either way so a later
                // reconnect never restarts playback.
                if (autoPlayPending) {
                    boolean isLocalPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isLocalPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            // Selects the cache file named after this activity before anything queries the cache
            // service.
            cacheService.switchCache("Radio235803_cache.dat");

            isCacheReady();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;

            isCacheReady();
        }
    };

    // Blinks the elapsed time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each time the blinker runs this, the elapsed-time view takes the state held in
        // blinkVisible and the flag flips, so successive runs alternate hidden and shown; starting
        // from false the first run hides the time. stopBlink forces it visible again.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int timeTextVisibility;
                if (blinkVisible) {
                    timeTextVisibility = View.VISIBLE;
                } else {
                    timeTextVisibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(timeTextVisibility);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and shows it on the seek bar (once one has been looked up) and in
     * the elapsed-time view. It re-posts itself one second later only while the service reports
     * playing, so the loop ends by itself on pause or stop and updateNowPlaying starts it again. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(formatTime(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isProgressVisible();

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(formatTime(seekPos));
                    } else {
                        setTimeText("0:00");
                    }

                    // Without a seek bar the loop runs on the time view's message queue instead.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's per-track records with the actual files and playback in the
     * background, for every item of the activity's playlist, and returns a Boolean telling whether
     * any record changed. The task reaches the activity only through the activity field, which has
     * to be set before execute, and it checks isCancelled between items so a cancel such as the
     * one in onStop ends the loop early.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio235803 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean activityChanged = false;

            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both flags are read once per run rather than per item; the first gates the
                // on-disk check, so while it is false every downloaded record counts as missing,
                // and the second gates restarting queued downloads.
                boolean storageAvailable = NetworkUtils.isConnected();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Play states are only written when the service is playing this very playlist;
                    // otherwise currentItem is AudioItem.empty() and isCurrentPlaylist is false,
                    // so step 4 never runs.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioCacheService cache;
                    CacheItem.CacheState status;
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // 1. Make sure there are no files marked as "downloaded" if they aren't there
                            if (activity.cacheService.containsItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // Example: a record marked downloaded whose file no longer exists
                                // at cacheService.getFilePath(uri) gets downloaded=false and marks
                                // the run as changed; records not marked downloaded are left as
                                // they are.
                                boolean markingNotDownloaded = cacheItem.downloaded;
                                if (markingNotDownloaded) {
                                    boolean fileIsCached = storageAvailable && activity.isCachedFile(fileName);
                                    markingNotDownloaded = !fileIsCached;
                                }

                                if (markingNotDownloaded) {
                                    activity.cacheService.setDownloaded(fileName, false);
                                    activityChanged = true;
                                }

                                // 2. Start/restart any queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued record is handed back to download only when downloads
                                // are allowed and the item is downloadable and not a live stream;
                                // because of the else-if, the playing/streaming check below runs
                                // only for records that did not take this branch.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }

                                // 3. If not playing the current item, make sure it's listed as stopped
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record still shown as playing or streaming for a track the
                                    // service is not playing is reset to STOPPED, so only one row
                                    // can carry a live play marker.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        activityChanged = true;
                                    }
                                }
                            }

                            // 4. If playing the current item, mark its status here
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.cacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = activity.cacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    cache.setStatus(fileName, status);
                                    activityChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache = activity.cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                    cache.setStatus(fileName, status);
                                    activityChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-flag check from step 1 runs;
                    // queued downloads and play states are left untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            CacheItem cacheItem;

                            // 1. Make sure there are no files marked as "downloaded" if they aren't there
                            if (activity.cacheService.containsItem(fileName)) {
                                cacheItem = activity.cacheService.getItem(fileName);
                                boolean markingNotDownloaded = cacheItem.downloaded;
                                if (markingNotDownloaded) {
                                    boolean fileIsCached = storageAvailable && activity.isCachedFile(fileName);
                                    markingNotDownloaded = !fileIsCached;
                                }

                                if (markingNotDownloaded) {
                                    activity.cacheService.setDownloaded(fileName, false);
                                    activityChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(activityChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            // A cancelled task leaves the screen alone, and an unchanged run skips the full
            // notifyDataSetChanged redraw.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for a track: the title followed by a parenthesised, comma-separated
     * list of whichever of album, artist and year are non-empty, in that order, then the uri for
     * remote items; an untitled item falls back to its uri alone. The result always goes through
     * the listening_to format string, even when the item is null and the value empty.
     */
    private String describeItem(AudioItem item) {
        String value = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean addParensSection = false;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                // Example: title "Song", album "Live", artist empty, year "1999" gives "Song
                // (Live, 1999)"; with only artist "Band" it gives "Song (Band)"; with none of the
                // three the title stays bare.
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                addParensSection = hasAlbum || hasArtist || hasYear;
                if (addParensSection) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items append a space and their uri after the decorated title so the
                // address is part of the shared text; local items share the title only.
                if (item.isRemote()) {
                    value = title.length() == 0 ? "" : title + " ";
                    value += item.uri;
                } else {
                    value = title;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    value = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, value);
    }

    /**
     * Makes fromPlaylist the service's playlist while keeping the service's position: it works out
     * which track the service is on, marks that index current in fromPlaylist, copies the
     * service's playback state, then installs fromPlaylist with player type 3. It returns early
     * without installing anything when the service holds a different playlist that does not match,
     * leaving that playback in place. A service without a playlist simply receives fromPlaylist.
     */
    private void syncPlaylist(Playlist fromPlaylist) {
        if (audioService != null && fromPlaylist != null) {
            Playlist targetPlaylist = audioService.getPlaylist();
            if (targetPlaylist != null) {
                Playlist.prepare();
                // When the service already holds the same playlist the activity has, the index
                // search is skipped and only the playback state is copied.
                if (!targetPlaylist.isIdenticalTo(playlist)) {
                    if (!targetPlaylist.matches(fromPlaylist)) {
                        return;
                    }
                    // The service playlist's own current index is used only if the item at it is
                    // the one the service reports as current; otherwise the service's current item
                    // is searched in fromPlaylist, first as an item and then by uri. Example: the
                    // item search gives -1 but an entry with the same uri sits at index 5, so
                    // index 5 becomes current.
                    int trackIndex = targetPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(targetPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = fromPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                // Didn't find the same file? Find same URI.
                                trackIndex = fromPlaylist.indexOf(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // When the service playlist's index was accepted, the same number is applied
                    // to fromPlaylist unchanged; -1 or an out-of-range index leaves fromPlaylist's
                    // current index as it was.
                    if (fromPlaylist.isValidIndex(trackIndex)) {
                        fromPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the state onto the new list lets savePreferences later store the
                // service's state from this playlist.
                fromPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Player type 3 is the value this class sends at every service call site, matching the
            // PLAYER_TYPE extra in onStart and onClick.
            audioService.setPlaylist(fromPlaylist);

            audioService.playerType = 3;
        }
    }

    /**
     * Row tap from PlaylistAdapter: negative indexes are ignored; otherwise the track plays and a
     * play event is logged.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio235803");
    }

    /**
     * Shows pause instead of play only while the service is playing this screen's playlist;
     * playback of another playlist keeps the play button visible, so a tap installs and plays this
     * one. Buttons are looked up lazily because they come from the inflated ViewStub.
     */
    private void setControlsPlaying(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235803_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Adds entries whose group id selects the action in onContextItemSelected and whose item id is
     * the track index: 6 track info (only for a real item), 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share, each behind its allow flag. With the flags as initialised only info
     * and share appear.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            contextmenu.setHeaderTitle(item.title);
            contextmenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only with telephony, matching setRingtone, which refuses ringtones
        // without it.
        if (ringtoneAllowed && hasTelephony()) {
            contextmenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            contextmenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextmenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextmenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Treats the device as a phone unless the telephony manager reports phone type 0
     * (PHONE_TYPE_NONE); a missing telephony manager also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean flag = false;
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if (telephonymanager == null || telephonymanager.getPhoneType() != 0) {
            flag = true;
        }
        return flag;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
     * return access is checked again: if still missing the pending request is dropped, otherwise
     * the stored type and index continue to the storage permission step in setSoundWithPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingType = -1;
                pendingIndex = -1;
            } else if (pendingType != -1 && pendingIndex != -1) {
                setSoundWithPermission(pendingType, pendingIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip and the shuffle and repeat indicators. Play installs this playlist
     * in the service and starts the play action at the playlist's current index, or 0 without a
     * playlist; pause and stop forward the service's actions; previous and next go to the service
     * when it plays this playlist and otherwise only move the local cursor. Play, pause and stop
     * do nothing until the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Playback is requested by starting the service with its play action rather
                    // than by calling it, with the track index and player type as extras.
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        i.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        i.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", 0);
                    }
                    i.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio235803");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list it handles the move; otherwise previous moves
                // only the local current index and the list is redrawn to show it, with no
                // playback started. Next works the same way.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Sequential switches to shuffle and any other mode switches to sequential; the
                // toast names the new state.
                Playlist.ShuffleMode shuf = currentShuffleMode();
                if (shuf == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first press picks ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
     * Dispatches a context item by group id, using the item id as the track index; an item id of
     * -1 and any unknown group go to the superclass. Groups 1 to 3 set sounds, 4 shares, 6 opens
     * track info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 and 17 pause or
     * stop, 18 resets progress and 19 deletes a cached file. A group whose condition fails breaks
     * to the final return true, so the event is still consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int trackIndex = menuitem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuitem);
        }
        AudioItem item = null;
        int group = menuitem.getGroupId();
        switch (group) {
            default:
                return super.onContextItemSelected(menuitem);

            // Track info: the item is remembered in pendingItem and progress dialog 3 opens;
            // onPrepareDialog for that id starts the lookup.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // With write-settings access a sound request goes straight to setSoundWithPermission;
            // otherwise requestWriteSettingsPermission records the type and index and asks the
            // user first. Example: group 1 on track 4 ends, after both permission steps, in
            // setRingtone(4, TYPE_RINGTONE).
            case 1:
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                return true;

            case 2:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                return true;

            case 3:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                return true;

            // Shares describeItem's text as plain text, with an app-name message if that text were
            // empty; a missing playlist or item gives a toast and no share.
            case 4:
                if (!shareAllowed) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String info = describeItem(item);
                        if (info.length() == 0) {
                            info = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, info);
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
                break;

            // Groups 11 and 12 both download a downloadable, non-live item, directly through the
            // bound cache service or, when it is not bound, by a DOWNLOAD intent to
            // AudioCacheService; 11 passes true as the third argument and as the AUTOPLAY extra
            // and logs a play event, 12 passes false.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        String fileName = item.uri;
                        if (cacheService != null) {
                            cacheService.download(fileName, false, true);
                        } else {
                            Intent i = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", fileName);
                            i.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio235803");
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        String fileName = item.uri;
                        if (cacheService != null) {
                            cacheService.download(fileName, false, false);
                        } else {
                            Intent i = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", fileName);
                            i.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent path here.
            case 13:
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio235803");
                return true;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; auto play is switched off first and the action goes through a
            // service intent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean inCurrentList = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (inCurrentList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);

                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean inCurrentList = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (inCurrentList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);

                        return true;
                    }
                }
                break;

            // Resets the stored progress of the chosen track to 0 in the cache service; if it is
            // the current track of the playing list, playback is also stopped directly. The list
            // is redrawn only when something changed and an adapter exists.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean dirty = false;
                    boolean inCurrentList = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (inCurrentList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        dirty = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            dirty = true;
                        }
                    }

                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file directly when the cache service is bound, otherwise by a
            // DELETE intent to AudioCacheService.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String fileName = item.uri;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(fileName);
                            return true;
                        }
                        Intent i = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", fileName);
                        startService(i);
                        return true;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Builds the screen: inflates the radio controls, wires the buttons, sets up the RecyclerView,
     * restores track info and toolbar state from the bundle, and gets the playlist either at once
     * from resource arrays or later from Radio235803_PlaylistManager. The later path completes in
     * PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio235803_activity_title);

        // The stub takes the radio_controls layout; NO_ID keeps the inflated root's own id, and if
        // inflation yields nothing the stub is hidden.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
            }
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

        // The layout has to contain R.id.recycler: the next line dereferences it without a check,
        // and playTrack and the receivers read its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // Track info counts as being restored when the dialog was showing or a lookup was in
        // progress (pendingItem saved); that changes the max age of the playlist load below.
        if (savedInstanceState == null) {
            restoringTrackInfo = false;
        } else {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Read under the same key onSaveInstanceState writes, so a failed stream lookup stays
            // skipped after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTitleText stores the text in statusText again and shows it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state may auto play; a recreated activity keeps whatever the
        // service is doing.
        autoPlayPending = savedInstanceState == null;
        // While the manager is already loading or expanding, no new request is sent; its pending
        // broadcast delivers the playlist.
        boolean loadingRestoredPlaylist = Radio235803_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingRestoredPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio235803_track_types, R.array.Radio235803_track_files);
            // Expandable playlists are requested by a LOAD intent naming the JSON file and a max
            // age; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
            // triggers expandPlaylist.
            if (playlistExpandable) {
                // Load the saved version unless it is older than the max age
                needRefreshAction = true; // show refresh button in option bar
                // The max age stays 0 while track info is showing or being restored.
                long maxAge = 0L;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L; // One day (24 hours) in milliseconds
                }

                Intent i = new Intent("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.action.LOAD", null, this,
                        Radio235803_PlaylistManager.class);
                i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235803_playlist.json");
                i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(i);
            } else {
                // Build directly from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Built with the same path, load mode, shuffle and repeat settings that
                // expandPlaylist uses, so the adapter can be set up within this call.
                builder.path = "Radio235803/radio_playlist_289476_295341_235803";
                builder = builder.addTracks(this, R.array.Radio235803_track_files, R.array.Radio235803_track_titles,
                        R.array.Radio235803_track_descriptions, R.array.Radio235803_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();

                setupAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; a recreated activity keeps those restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio235803_track_types, R.array.Radio235803_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion already running; as the menu may not exist yet,
            // startRefreshAnimation can defer it through startProgressWhenReady.
            if (Radio235803_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors for the toolbar theme's primary colour instead of an explicit one.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows the collected track info and clears showingTrackInfo when confirmed or
     * cancelled; dialog 3 is the indeterminate progress shown while the info is fetched, and
     * cancelling it cancels the running task. Both are managed dialogs, so their content is filled
     * in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text
                // views and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Only a running task is cancelled and its state cleared; cancelling
                        // before a task exists leaves pendingItem and the dialog as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action to the action bar with its icon when shareActionShown, otherwise
     * removes it; the refresh item is kept only when needRefreshAction and is then remembered so
     * the spinner can expand it. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Stops the blinker and cancels any track info lookup, then drops the pending item and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Menu actions: shuffle items change the mode and still fall through to the superclass; repeat
     * items are consumed only when a playlist exists; refresh saves the list position and asks the
     * manager to rebuild the playlist; share composes text from the service or the list; stop
     * sends the service's stop action. Unhandled items return what the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // This screen always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                handled = false;
                break;

            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio235803");
                Analytics.logDetail("Radio", "Refresh", null);
                break;

            case R.id.share:
                // Share text prefers the service: its now-playing text in the listening_to format
                // unless empty or the no-track text, plus a space and the uri for remote items.
                // Without a service track it describes the list's current item, and with nothing
                // at all it uses the app name. Example: now playing "Jazz Hour" on a remote item
                // gives the formatted "Jazz Hour" text followed by the item's uri.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the list position and playback details each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it is shown. For dialog 2 each of title, artist, album, year,
     * stream details and description is shown with its heading and divider only when non-empty,
     * and the description's scroll offset is restored. For dialog 3 it starts the lookup for
     * pendingItem: remote lookup for live streams, asset or stream reading otherwise, each ending
     * in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case 2:
                // Outside an active track info display the views are left untouched.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = "";
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                // updateTrackInfo blanks artist, album and year on every lookup, so after a lookup
                // these three rows are hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its new
                        // text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Copied to a final local so the listeners below can capture it.
                final AudioItem currentItem = pendingItem;
                // Without an item there is nothing to look up: the progress dialog is removed by a
                // posted runnable, after this preparation returns, and the failure is logged.
                if (currentItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                if (currentItem.type.isLiveStream()) {
                    // A stream uri equal to the last failed one skips the network lookup and shows
                    // the item's own info at once; any other uri runs RemoteTrackInfoTask.
                    if (isNewHtml(currentItem.uri)) {
                        pendingItem = currentItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(currentItem, info);
                            }

                            @Override
                            public void onTrackInfoFailed() {
                                // The failing uri is kept, so the next request for it skips the lookup.
                                lastBadHtml = currentItem.uri;
                                showTrackInfo(currentItem, ShoutcastInfo.empty());
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = currentItem;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info) {
                            showTrackInfo(currentItem, info);
                        }
                    };

                    if (currentItem.isAsset()) {
                        AssetInfoTask localTask = new AssetInfoTask(listener);
                        trackInfoTask = localTask;

                        try {
                            String itemFileName = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened inside the playlist folder when one is set: folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3"; the descriptor goes to
                            // AssetInfoTask.
                            itemFileName = (folder != null && !"".equals(folder)) ? folder + "/" + itemFileName : itemFileName;
                            AssetFileDescriptor fd = getAssets().openFd(itemFileName);
                            localTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the lookup: state is cleared and
                            // the progress dialog removed, and no track info dialog appears.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other local items are read from their uri by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {currentItem.uri});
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
     * Receives the storage permission answer for a sound request; the request code is the pending
     * type (1 ringtone, 2 notification, 3 alarm) and pendingIndex names the track. A grant maps
     * the type to the RingtoneManager constant and calls setRingtone; a denial, an empty result or
     * another code only ends the request, since the pending fields are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        int type = -1;

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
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

    /**
     * Marks that the activity is being recreated with retained state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate reads back, under the same keys. The track info scroll offset is
     * captured only while that dialog is showing; otherwise the key is absent and onCreate falls
     * back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds AudioService once (guarded by audioBound and
     * bindRequested) and registers receivers for service, ringtone and playlist manager
     * broadcasts; each receiver is created only while its field is null, and onStop nulls them
     * again. The now-playing views are then refreshed from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection then fills
            // audioService.
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app289476.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds when a bind was made or requested, unregisters the three receivers and
     * forgets cached views so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Radio235803_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // bindRequested covers the time between bindService and the connection callback; unbinding
        // then still withdraws the pending bind.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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

        // Nulling trackTitleView also makes the next updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background colour of -1 means no swatch colour; otherwise the control strip takes it. The
     * text colour is applied either way, and -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service is playing this
     * screen's playlist; any other broadcast is ignored, so playback of another playlist leaves
     * these views alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean correctPlaylist = isPlayingCurrentPlaylist();
            if (!correctPlaylist) {
                return;
            }

            if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be exactly one of the PlaybackState names; a
                // missing extra or an unknown name throws.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // time to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setControlsPlaying(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        setControlsPlaying(false);
                        stopBlink();
                        // Stopping clears the title unless it already shows the no-track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        isProgressHidden();
                        isProgressVisible();

                        updateNowPlaying();
                        setControlsPlaying(true);
                        stopBlink();
                        break;

                    // Pause shows the play button and starts the blinking time.
                    case Paused:
                        setControlsPlaying(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String text = formatTime(seekPos);
                    setTimeText(text);
                } else {
                    isProgressVisible();
                    int seekPos = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPos));
                }
            } else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();

                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped and the title shows something other than the
                // no-track text, so a stopped player shows no track text.
                String text = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTitleText(text);
            } else if (!"com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is given;
                // TRACK_CHANGED falls through without action.
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheReady();
        }
    }

    /**
     * Completes the playlist requests sent from onCreate, expandPlaylist and savePlaylist. A
     * loaded or expanded playlist replaces the local one, gets repeat OFF and the current shuffle
     * mode, is synced into the service and shown; a failed load starts an expansion; expansion
     * results and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; a service without a playlist also counts.
                boolean isCurrentPlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    isCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the new list inherits the old list's
                // shuffle mode.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio235803_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The branch below installs the new list again whenever the old list was the
                    // service's, even if syncPlaylist returned early.
                    syncPlaylist(playlist);

                    setupAdapter();

                    // The freshly loaded list is handed back to the manager to be saved right
                    // away.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isProgressHidden();
                    isProgressVisible();
                    updateNowPlaying();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }

                    isCacheReady();
                }
            } else if ("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    isCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio235803_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    setupAdapter();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheReady();
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name outside PlaylistStatus. Only
                    // ERROR_EXPANDING has a visible effect, stopping the spinner; save and load
                    // errors change nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Colours the play, pause and stop icons and the title and time text with one colour: the
     * given one, or for -1 the primary colour of the toolbar theme, with textColor unchanged when
     * that theme attribute is not set. tintColor becomes the theme's contrast colour for it, or
     * the text colour itself without a theme.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            textColor = color;
        }

        tintColor = textColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, themeId), textColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(textColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(textColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts SetRingtoneService for the track at index with a RingtoneManager type, after checking
     * in turn that external storage is mounted, a playlist exists, the index gives an item, the
     * item is not a live stream and, for type 1 (ringtone), that the device has telephony. Each
     * failed check ends in a toast naming the problem.
     */
    private void setRingtone(int index, int ringtoneType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                boolean validIndex = playlist.isValidIndex(index);
                AudioItem selectedItem = null;

                if (validIndex) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Notification and alarm sounds pass on any device; only ringtones need
                    // telephony.
                    if (hasTelephony() ||
                            ringtoneType != 1) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        i.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            return;
        }
        // Reached only when external storage is not mounted.
        String unableMessage = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
        Toast.makeText(this, unableMessage, Toast.LENGTH_LONG).show();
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
     * Maps a RingtoneManager type (1 ringtone, 2 notification, 4 alarm) to its display name; any
     * other value throws, so callers must pass one of these three.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            case 1:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Second permission step for a sound request: records type and index, then needs
     * WRITE_EXTERNAL_STORAGE. If already granted, the type (1, 2 or 3 as in the context menu)
     * becomes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and setRingtone runs at once; if not,
     * the permission is requested with the type as request code, after a rationale dialog when the
     * system asks for one, and onRequestPermissionsResult continues.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio235803.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        return;

                                    // Declining or dismissing the rationale drops the pending
                                    // request, so no later result can apply it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        return;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };
                showPermissionDialog(rationale, onClickListener, onCancelListener);
            } else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            int ringtoneType = 0;
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(index, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, ringtoneType);
                    break;

                default:
                    break;
            }

            // The pending fields are cleared here only on the granted path; the request paths
            // leave them for onRequestPermissionsResult.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Below API level M there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First permission step for a sound request: records type and index and explains why system
     * settings access is needed. OK opens the system's manage-write-settings screen for this app's
     * package with request code 50, which onActivityResult picks up; Cancel, other buttons and
     * dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev295341.app289476");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showPermissionDialog(rationale, onClickListener, onCancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String rationale,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist where they exist,
     * and stores its name under PLAYLIST_MODE in the shared AudioActivity preferences; commit
     * writes synchronously. A non-empty message is shown as a toast, while menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the local playlist
     * directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Reuses a single toast so repeated messages replace each other
    private void showToast(String message) {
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

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it once the item is found. The flag is
     * also saved across recreation.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view and clears the deferred start, so a menu created later shows no
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stops the blink and forces the time visible, since the blinker may have left it hidden;
     * nothing happens while the time view has not been looked up.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the view up lazily and drops the text when the layout has no time view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is kept in statusText even without a view, so it can be saved and compared with the
     * no-track text by the receiver.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The only place the seek bar is looked up; until this runs the progress code updates just the
     * time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Syncs the control strip with the service when it is playing this screen's playlist: title
     * (only while the title view is not looked up yet), elapsed time, the one-second progress loop
     * while playing, and the play/pause buttons. With another playlist playing nothing changes.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // Callers that want the title rewritten null trackTitleView first, as playTrack
                // and onStop do.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                String durationText = "0:00";
                if (seekPos != -1) {
                    durationText = formatTime(seekPos);
                }
                setTimeText(durationText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Starts the polling loop; progressUpdater keeps re-posting itself while
                        // the service plays.
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            setControlsPlaying(audioService.isPlaying());
        }
    }

    /**
     * Turns milliseconds into display text through TimeFormatter; callers check positions against
     * -1 before calling.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the cache
     * path for that name.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Ends a track info lookup for any task listener: clears the task and pending item, then on
     * the handler's thread removes the progress dialog, fills the info fields, resets the scroll,
     * shows dialog 2 and logs whether the stream uri differs from lastBadHtml.
     */
    private void showTrackInfo(final AudioItem currentItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    updateTrackInfo(currentItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String result = "Invalid 7.html";
                    if (isNewHtml(currentItem.uri)) {
                        result = "Valid 7.html";
                    }
                    Analytics.logDetail("Radio", "Show Track Info", result);
                }
            });
        }
    }

    private void updateTrackInfo(AudioItem item, ShoutcastInfo shoutcastinfo) {
        String shoutcast;
        // Stream details appear only for a result other than the ShoutcastInfo.empty() instance,
        // compared by reference. The title then gets the current song below the item title after a
        // blank line, and the details list status, current and unique listeners, peak, maximum and
        // bitrate, one per line. Example: item "Station One" with song "Tune" gives "Station One",
        // two line separators, then "Tune".
        if (shoutcastinfo != null && shoutcastinfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (shoutcastinfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + shoutcastinfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero online value counts as online.
            String statusValue = getString(shoutcastinfo.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(statusValue);
            stringBuilder.append(newLine);
            stringBuilder.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastinfo.currentListeners), Integer.valueOf(shoutcastinfo.uniqueListeners)));
            stringBuilder.append(newLine);
            stringBuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastinfo.peakListeners)));
            stringBuilder.append(newLine);
            stringBuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastinfo.maxListeners)));
            stringBuilder.append(newLine);
            stringBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastinfo.bitrate)));
            shoutcast = stringBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked on every lookup, so the dialog never keeps values
        // from a previous track; the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null uri other than the one in lastBadHtml; only the latest failure is
     * remembered, so an earlier failed stream is looked up again.
     */
    private boolean isNewHtml(String s) {
        boolean flag = false;
        if (s != null && !s.equals(lastBadHtml)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Plays the track at index: marks it current in the local playlist, takes the item from the
     * adapter (so recyclerView has to be set up already), and when both item and service exist
     * installs this playlist, turns auto play off and starts the play action with the index.
     * Nothing is sent while no service is known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", index);
            startService(i);
            // Nulling the title view makes updateNowPlaying write the new track's title.
            trackTitleView = null;

            // Without a live connection the same play intent is used to bind again;
            // audioConnection then refreshes the views, so updateNowPlaying is skipped here.
            if (!audioBound) {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);

                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * built without tracks, carrying this screen's path, load mode and current modes, is handed
     * over first as the manager's current playlist; the resource ids and file name go in the
     * intent, and the manager is told to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED, and the spinner runs until then or an expansion error.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio235803_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio235803/radio_playlist_289476_295341_235803";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio235803_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235803_track_files);
        i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235803_track_titles);
        i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235803_track_descriptions);
        i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235803_track_types);
        i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235803_playlist.json");
        i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: creates the adapter on first use, otherwise repoints the
     * existing one. It then scrolls to the row saved by savePreferences (0 if none) and runs the
     * pending fresh-launch auto play when the service is already bound; otherwise audioConnection
     * does that later.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235803));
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

        if (autoPlayPending) {
            if (playlist != null && audioService != null) {
                boolean isLocalPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLocalPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Resolves the shuffle mode in priority order: the local playlist's, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) under listIndex for setupAdapter,
     * plus the playlist's playback state name and current index. It uses the activity's own
     * preferences, not the shared file that holds shuffle and repeat.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the local playlist as the manager's current playlist before sending the SAVE
     * request, so the list is in place when the manager handles it.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev295341.app289476.Radio235803.PlaylistManager.action.SAVE", null,
                Radio235803.this, Radio235803_PlaylistManager.class);
        i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235803_playlist.json");
        Radio235803_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    /**
     * True only with a service and a local playlist that matches the service's; most view updates
     * and every service broadcast handled here depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                (playlist != null && playlist.matches(audioService.getPlaylist()));
    }
}
