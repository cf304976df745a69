/*
 * Shows a list of radio tracks and drives their playback through a bound AudioService, keeping the
 * title, time, seek bar and play/pause buttons in step with the service's broadcasts. The playlist
 * is either built directly from resource arrays or requested from Radio235805_PlaylistManager.
 * That service answers with broadcasts, and PlaylistManagerReceiver then adopts the new list and
 * reconciles its current index and playback state with the list the audio service holds.
 * Context-menu actions set a track as ringtone, notification or alarm sound (after a
 * write-settings step and a storage-permission step tracked in pendingType and pendingIndex),
 * share it, show its track info through background tasks and dialogs, or send download and delete
 * requests to the audio cache service. Receivers and the service binding exist only between
 * onStart and onStop, so UI updates from the services arrive only while the activity is started.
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
import android.graphics.Color;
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
 * Also serves as the row click and row context-menu listener for PlaylistAdapter. Most UI updates
 * are gated by isPlayingPlaylist, so playback that belongs to a different playlist leaves this
 * screen untouched.
 */
public class Radio235805 extends MivorioActivity
implements View.OnClickListener,
       PlaylistAdapter.TrackClickListener,
       PlaylistAdapter.TrackContextMenuListener {

   /**
    * Static, so one checker is shared by every instance of this activity. isParentReachable
    * queries it with the "material" key.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   private static boolean firstLaunch = true;
   /**
    * Resource id of the app name, used as a fallback in share texts when a track yields no
    * description.
    */
   int appNameId = -1;

   /**
    * Action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. The
    * same number doubles as the request code for the storage-permission request, so
    * onRequestPermissionsResult can map the answer back to the action.
    */
   private int pendingType = -1;
   /**
    * Playlist position of the track waiting on a permission. It is reset to -1 together with
    * pendingType whenever the request completes, is refused or is cancelled.
    */
   private int pendingIndex = -1;

   // Broadcast receiver for receiving audio notifications
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         // Without this guard, a stop or position update for another activity's playlist would
         // reset this screen's seek bar and title.
         if (!isPlayingPlaylist()) {
            return;
         }

         if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
            // The audio state has changed (playing, paused, stopped)
            final String stateName = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
            intent.getIntExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 0);

            // The STATE extra must be the exact name of a PlaybackState constant, because
            // Enum.valueOf throws on any other name and on null.
            switch (AudioService.PlaybackState.valueOf(stateName)) {
            case Playing:
               updatePlayerUi();
               updatePlayPauseButtons(true);
               // If blinking was interrupted mid-cycle, the time view could be left invisible, so
               // it is forced visible once blinking stops.
               if ((blinkTask != null) && (timeCurrentView != null)) {
                  blinkTask.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }
               break;

            // A new track is loading, so the title comes from the service and the position display
            // restarts at 0:00.
            case Preparing:
               if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               updatePlayPauseButtons(true);
               if ((blinkTask != null) && (timeCurrentView != null)) {
                  blinkTask.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }
               if (seekBar != null)
                  seekBar.setProgress(0);
               setTimeText("0:00");
               break;

            // Blinking the time text is the visual cue for a paused track; Playing, Preparing and
            // Stopped stop it again.
            case Paused:
               updatePlayPauseButtons(false);
               if (blinkTask != null) {
                  blinkTask.start();
               }
               break;

            case Stopped:
               // onStop clears the cached seekBar reference, so the view is looked up again before
               // it is reset.
               if (seekBar == null)
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
               if (seekBar != null)
                  seekBar.setProgress(0);
               setTimeText("0:00");
               updatePlayPauseButtons(false);
               if ((blinkTask != null) && (timeCurrentView != null)) {
                  blinkTask.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }

               // A real track title is blanked when playback stops, while the no_track placeholder
               // is left in place.
               if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                  setTrackTitle("");
               break;
            }
            // Every state change redraws all rows so the row marked as playing, paused or stopped
            // matches the service.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
            // The audio stream position has changed (e.g. seek)

            if (seekBar != null) {
               // A missing SEEK_POSITION extra is read as 0, so the display shows the start of the
               // track.
               final int seekPos = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPos);
               setTimeText(TimeFormatter.format(seekPos));
            } else {
               final int seekPos = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(seekPos));
            }

         } else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // The "now playing" text of a stream has changed

            String statusText = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
            // An empty or missing text becomes the no_track placeholder, so the title line is
            // never blank because of a missing extra.
            if ((statusText == null) || (statusText.length() == 0))
               statusText = getString(R.string.no_track);
            else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
               // The qualified name reaches the field, because the local variable statusText
               // shadows it; a stopped service blanks a real title in the same way as the Stopped
               // case above.
               if ((Radio235805.this.statusText != null) && !Radio235805.this.statusText.equals(getString(R.string.no_track)))
                  statusText = "";
            }

            setTrackTitle(statusText);

         } else if ("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {
            // The current track has changed

         } else if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
            // A null message leaves the current title unchanged, while a non-null one replaces it
            // until the next text or state broadcast.
            final String message = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
            if (message != null)
               setTrackTitle(message);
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
         final String action = intent.getAction();

         if ("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Ringtone has been set
         } else if ("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR".equals(action)) {
            // Error in setting ringtone
         }
      }
   }

   /**
    * Handles replies from the playlist manager service: a loaded or expanded playlist is adopted,
    * a failed load falls back to expansion, and an expansion error stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if ("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so the service's list is compared
            // against the old list. The flag is true when the service has no list or is playing
            // the one this screen showed.
            final boolean updatePlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
            // Repeat is always reset to OFF for a newly loaded list. Shuffle is read from the
            // outgoing list, or from the service, before the replacement.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Get current playlist
            Playlist newList = Radio235805_PlaylistManager.getCurrentPlaylist();
            // A null result leaves the old playlist and the service untouched.
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               if (playlist != null) {
                  if ((audioService != null) && (playlist != null)) {
                     Playlist serviceList = audioService.getPlaylist();

                     boolean copyPlaystate = true;
                     if (serviceList != null) {
                        // The static prepare call runs before the service's list is compared with
                        // the new one.
                        Playlist.prepare();
                        // If the service's list matches the new one but is not identical to it,
                        // the new list's current index is found again. Example: the service is at
                        // index 4 playing item X, and the reloaded list holds X at index 2, so the
                        // new list's current index becomes 2.
                        if (!serviceList.isIdenticalTo(Radio235805.this.playlist)) {
                           // Playlist files have changed.
                           copyPlaystate = serviceList.matches(playlist);
                           if (copyPlaystate) {
                              // Has current position changed?
                              int currentIndex = serviceList.getCurrentIndex();
                              // Index -1, or an entry at that index that differs from the item
                              // actually playing, means the old index cannot be trusted.
                              if ((currentIndex == -1) ||
                                    !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                                 // Try to find current position in the new playlist
                                 currentIndex = -1;
                                 AudioItem currentItem = audioService.getCurrentItem();
                                 if (currentItem != null) {
                                    // First try unique identifier, then path
                                    currentIndex = playlist.indexOf(currentItem);
                                    // Search by item identity first, and fall back to the item's
                                    // uri. If both fail the index stays -1, isValidIndex rejects
                                    // it, and the new list keeps its own index.
                                    if (currentIndex == -1)
                                       currentIndex = playlist.indexOf(currentItem.uri);
                                 }
                              }
                              if (playlist.isValidIndex(currentIndex))
                                 playlist.setCurrentIndex(currentIndex);
                           }
                        }
                        // Copying the service's playback state lets the rows show the playing
                        // track correctly after the swap.
                        if (copyPlaystate) {
                           playlist.playbackState = audioService.getPlaybackState();
                        }
                     }
                     // If the lists do not match (copyPlaystate false), the service keeps its own
                     // list and only updatePlaying below can replace it.
                     if (copyPlaystate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                     }
                  }
                  // refreshList attaches the list to the adapter, and savePlaylist hands it to the
                  // manager to be written to storage.
                  refreshList();
                  savePlaylist();

                  // updatePlaying was computed against the old list, so the service can receive
                  // the new list here even when the match test above failed.
                  if (updatePlaying) {
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 3;
                  }
                  updatePlayerUi();
                  // If the service is paused on this list, the paused blink resumes after the
                  // reload.
                  if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                     if (blinkTask != null)
                        blinkTask.start();
                  }
               }
            }
         } else if ("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // If no stored playlist could be loaded, the list is rebuilt by expansion from the
            // resource arrays.
            reloadPlaylist();

         } else if ("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Follows the same adoption steps as PLAYLIST_LOADED. It does not call savePlaylist
            // here, because reloadPlaylist already asked the manager to save after expanding.
            final boolean updatePlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Get current playlist
            Playlist newList = Radio235805_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               if (playlist != null) {
                  if ((audioService != null) && (playlist != null)) {
                     Playlist serviceList = audioService.getPlaylist();

                     boolean copyPlaystate = true;
                     if (serviceList != null) {
                        Playlist.prepare();
                        if (!serviceList.isIdenticalTo(Radio235805.this.playlist)) {
                           // Playlist files have changed.
                           copyPlaystate = serviceList.matches(playlist);
                           if (copyPlaystate) {
                              // Has current position changed?
                              int currentIndex = serviceList.getCurrentIndex();
                              if ((currentIndex == -1) ||
                                    !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                                 // Try to find current position in the new playlist
                                 currentIndex = -1;
                                 AudioItem currentItem = audioService.getCurrentItem();
                                 if (currentItem != null) {
                                    // First try unique identifier, then path
                                    currentIndex = playlist.indexOf(currentItem);
                                    if (currentIndex == -1)
                                       currentIndex = playlist.indexOf(currentItem.uri);
                                 }
                              }
                              if (playlist.isValidIndex(currentIndex))
                                 playlist.setCurrentIndex(currentIndex);
                           }
                        }
                        if (copyPlaystate) {
                           playlist.playbackState = audioService.getPlaybackState();
                        }
                     }
                     if (copyPlaystate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                     }
                  }
                  refreshList();

                  if (updatePlaying) {
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 3;
                  }
               }
            }
            // The spinner is stopped even when no new list arrived, so the refresh icon does not
            // keep spinning.
            stopRefreshSpinner();

         } else if ("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         } else if ("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.broadcast.ERROR".equals(action)) {
            // STATUS must name a PlaylistStatus constant. ERROR_EXPANDING is the only status that
            // is acted on: it stops the spinner started by reloadPlaylist.
            final String statusString = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
               case ERROR_EXPANDING:
                  stopRefreshSpinner();
                  break;
               }
            }
         }
      }
   }

   /**
    * The three receivers are created and registered in onStart and unregistered and nulled in
    * onStop. A null field therefore means "not registered".
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   /**
    * The list this screen shows. After binding, it can be replaced by the service's own instance
    * when the two match, so both then share one object.
    */
   private Playlist playlist;
   /**
    * Cancelled and dropped in onStop.
    */
   private PlaylistCacheTask cacheTask;
   private CacheLoader loadTask;
   /**
    * Set by serviceConnection once the bind completes and cleared in onDestroy. Until then, every
    * playback action checks for null and does nothing.
    */
   private AudioService audioService;
   /**
    * When it is null, download and delete requests are sent to AudioCacheService as start intents
    * instead of direct calls.
    */
   private AudioCacheService audioCacheService;
   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   private TextView titleView;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Mirror of the title text. It survives recreation through onSaveInstanceState and is compared
    * against the no_track placeholder to decide whether to blank it.
    */
   private String statusText;
   private Toast toast = null;

   private int toolbarColor;
   /**
    * Replaced by applyColors, from a color passed in or from the toolbar theme's primary color.
    */
   private int themeColor = -536870913;
   private int toolbarTextColor = -536870913;

   /**
    * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does not
    * bind twice; onStop unbinds if either flag is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheServiceBound = false;

   /**
    * Gates the matching context-menu entries and their handlers. Ringtone, notification and alarm
    * are off, and sharing is on.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareVisible = true;

   /**
    * Phase of the paused blink. blinkTask flips it on each run.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the thread that builds the activity, so posted runnables run on the UI thread.
    * Task callbacks use it for dialog and toast work.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;

   /**
    * State of the track-info dialog (id 2). It is saved in onSaveInstanceState and restored in
    * onCreate, so an open dialog keeps its contents across recreation.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while progress dialog 3 is up. onPrepareDialog case 3 reads
    * it to choose a task, and it is saved as a Parcelable.
    */
   AudioItem pendingItem;
   TrackInfoTask infoTask;
   View trackInfoView;
   /**
    * Uri of the last live stream whose info lookup failed. Written from a task callback, hence
    * volatile, and checked by isNewBadHtml to skip a repeat lookup of the same stream.
    */
   volatile String lastBadHtml;

   /**
    * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
    * starts it once the item is created.
    */
   private boolean refreshSpinning;
   private MenuItem refreshItem;
   /**
    * Whether the refresh menu item is kept. It is set only when the playlist is expandable.
    */
   private boolean needRefresh;
   private boolean retainedInstance;
   private boolean playlistExpandable;
   /**
    * True only when the activity starts without saved state. The first check in refreshList or
    * onServiceConnected that can see both the playlist and the service may start track 0, and then
    * clears the flag.
    */
   private boolean pendingAutoPlay;

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio235805_activity_title);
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
      // Asks the shared checker whether the parent screen registered under "material" can be
      // reached from this activity.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
      // Request 50 is the return from the system write-settings screen opened by
      // requestSettingsPermission. If permission is now granted, the waiting action moves on to
      // the storage-permission step; otherwise it is dropped.
      case 50:
         if (canWriteSettings()) {
            if ((pendingType != -1) && (pendingIndex != -1))
               setMediaWithPermission(pendingType, pendingIndex);
         } else {
            pendingType = -1;
            pendingIndex = -1;
         }
         break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view == null)
         return;

      switch (view.getId()) {
      case R.id.play:
         if (audioService != null) {
            // The service is given this playlist before the play intent, so TRACK_INDEX is read
            // against the right list. With no playlist the index defaults to 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null,
               this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio235805");
         }
         break;

      case R.id.pause:
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null,
               this, audioService.getClass());
            startService(intent);
         }
         break;

      case R.id.stop:
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null,
               this, audioService.getClass());
            startService(intent);
         }
         break;

      case R.id.prev:
         // If the service is playing this list, it moves to the previous track itself. Otherwise
         // only the local selection moves and the rows are redrawn, without starting playback.
         if (isPlayingPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null,
               this, audioService.getClass());
            startService(intent);
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recycler.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else
               Toast.makeText(Radio235805.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         break;

      case R.id.next:
         // Same split as prev: the service advances when it owns this list, otherwise the list
         // advances in MANUAL mode with no playback.
         if (isPlayingPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null,
               this, audioService.getClass());
            startService(intent);
         } else {
            if (playlist != null) {
               playlist.advance(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recycler.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else
               Toast.makeText(Radio235805.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         break;

      case R.id.indicator_shuffle:
         // Flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
         if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         break;

      case R.id.indicator_repeat:
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the current
         // mode counts as OFF, so a tap selects ONE_TRACK.
         switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
         case OFF:
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            }
            break;
         case ONE_TRACK:
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            }
            break;
         case ALL_TRACKS:
            {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
            break;
         }
         break;
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent actionIntent = null;
      int position = item.getItemId();

      // An item id of -1 carries no position, so it is passed straight to the superclass.
      if (position != -1) {
         switch (item.getGroupId()) {

         // Setting a sound takes two permissions: system write-settings first, then storage inside
         // setMediaWithPermission. If write-settings is missing, the system screen is opened and
         // the action continues from onActivityResult.
         case 1:
            // Set as ringtone
            if (ringtoneAllowed) {
               if (canWriteSettings())
                  setMediaWithPermission(1, position);
               else
                  requestSettingsPermission(1, position);
            }
            return true;

         case 2:
            // Set as notification sound
            if (notificationAllowed) {
               if (canWriteSettings())
                  setMediaWithPermission(2, position);
               else
                  requestSettingsPermission(2, position);
            }
            return true;

         case 3:
            // Set as alarm sound
            if (alarmAllowed) {
               if (canWriteSettings())
                  setMediaWithPermission(3, position);
               else
                  requestSettingsPermission(3, position);
            }
            return true;

         case 4:
            {
               // Share track
               if (shareAllowed) {
                  // A res of 0 means no error. Otherwise it holds the string id of the toast to
                  // show.
                  int res = 0;
                  if (actionIntent == null) {
                     if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                           String desc = describeItem(audioItem);
                           // Fallback share text that names the app when the item gives an empty
                           // description.
                           if (desc.length() == 0)
                              desc = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));

                           actionIntent = new Intent(Intent.ACTION_SEND);
                           actionIntent.setType("text/plain");
                           actionIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else
                           res = R.string.error_could_not_get_selected_item;
                     } else
                        res = R.string.error_no_playlist;
                  }
                  if (res != 0)
                     Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                  if (actionIntent != null)
                     startActivity(actionIntent);
               }
               return true;
            }

         case 6:
            // Show track info
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioItem.type.isLiveStream();
                  // pendingItem must be set before showDialog(3), because onPrepareDialog for that
                  // id reads it to start the lookup.
                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            return true;

            // Context menu for main track list
         case 14:
         // Groups 14 and 15 both play the chosen track and log the same analytics event as a row
         // tap.
         case 15:
            // Play track
            playTrack(position);
            {
               getEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio235805");
            }
            return true;

         case 16:
            // Pause current track
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
               audioService.playerType = 3;
               // Autoplay is turned off before the pause intent.
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }
            return true;

         case 17:
            // Stop current track
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }
            return true;

         case 18:
            // Restart selected track
            if ((audioService != null) && (playlist != null)) {
               final boolean updateDisplay;
               // For the playing track, playback stops and its cached progress resets to 0. For
               // other rows only the cached progress resets, which needs the cache service.
               final boolean currentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
               if (currentTrack) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();

                  if (audioCacheService != null)
                     audioCacheService.setProgress(playlist.getUri(position), 0);

                  updateDisplay = true;
               } else {
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(position), 0);
                     updateDisplay = true;
                  } else
                     updateDisplay = false;
               }
               // Rows are redrawn only when something changed, so their progress display matches.
               if (updateDisplay) {
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;

            // Context menu for cached versions of items
         case 11:
            // Download with autoplay
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               // Live streams and non-downloadable items are skipped, since the cache downloads
               // files only.
               if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     // Direct call when the cache service is bound. Otherwise a DOWNLOAD intent
                     // with the uri and autoplay flag starts the service to queue it.
                     audioCacheService.download(audioItem.uri, false, true);
                  } else {
                     // Queue download
                     Intent intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
                     startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio235805");
               }
            }
            return true;

         case 12:
            // Download with NO autoplay
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     // Same routing as group 11, with autoplay off, so the file is only fetched.
                     audioCacheService.download(audioItem.uri, false, false); // Do NOT autoplay
                  } else {
                     // Queue download
                     Intent intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false); // Do NOT autoplay
                     startService(intent);
                  }
               }
            }
            return true;

         case 13:
            // Cancel download
            if ((playlist != null) && (audioCacheService != null)) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            return true;

         case 19:
            // Delete file
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  // If unbound, a DELETE intent asks the cache service to remove the cached file
                  // for this uri.
                  if (audioCacheService != null) {
                     audioCacheService.deleteCachedFile(audioItem.uri);
                  } else {
                     // Get cache service to do the deleting
                     Intent intent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            return true;
         }
      }
      return super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Radio235805_activity_title);

      // The controls are inflated into a stub. If the inflation yields no view, the stub is
      // hidden.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own root id.
         stub.setInflatedId(-1);
         View inflatedView = stub.inflate();
         if (inflatedView == null)
            stub.setVisibility(View.GONE);
      }

      // The same button fields are reused by updatePlayPauseButtons, which looks them up again if
      // they are null.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      recycler = (RecyclerView) findViewById(R.id.recycler);
      // Each change to the list goes through notifyDataSetChanged or setPlaylist, not size
      // changes, so fixed size is declared.
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      // -1 marks the app name id as not yet loaded.
      if (appNameId == -1)
         appNameId = AppUtils.getAppNameId(this);
      // Keys must match onSaveInstanceState. The restored flags decide below whether a refresh
      // item is shown and whether the spinner restarts.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Only a fresh start autoplays. Recreation after rotation or process restore leaves playback
      // as it was.
      pendingAutoPlay = savedInstanceState == null;

      // If the manager is already loading, its broadcast will deliver the list, so no second
      // request is made.
      if (!Radio235805_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio235805_track_types, R.array.Radio235805_track_files);

         if (playlistExpandable) {
            needRefresh = true;
            // Reload at once while track info is pending, otherwise accept a playlist up to 1 day old
            long maxAgeMillis = (showingTrackInfo || (pendingItem != null)) ? 0 : 86400000;
            // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by the receiver
            // registered in onStart.
            Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.action.LOAD", null, this, Radio235805_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235805_playlist.json");
            intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            startService(intent);
         } else {
            // Manually run playlist generator
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Radio235805/radio_playlist_289476_295341_235805";
            builder = builder.addTracks(this, R.array.Radio235805_track_files, R.array.Radio235805_track_titles, R.array.Radio235805_track_descriptions, R.array.Radio235805_track_types);
            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.className = getClass().getName();
            // The directly built list is shown at once. If the service is not yet bound, autoplay
            // waits for onServiceConnected.
            playlist = builder.build();
            refreshList();
         }
      } else {
         // Service running.
         // Load playlist when service broadcasts completion.
         if (savedInstanceState == null) {
            // On recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio235805_track_types, R.array.Radio235805_track_files);
            needRefresh = playlistExpandable;
         }

         // An expansion already underway shows the spinner. It is deferred through refreshSpinning
         // if the menu is not yet created.
         if (Radio235805_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load ad
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Check device rotation
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      // Stays -1 if the window manager reports no default display.
      if (display != null)
         rotation = display.getRotation();

      // Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so this call takes the theme branch of
      // applyColors and tints the controls with the toolbar theme's primary color.
      applyColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
      case 2:
         {
            // Kept in a field so onPrepareDialog can fill its sections and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // Both OK and cancel clear the flag, so a dismissed dialog is not reopened
                     // after recreation.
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
         }

      case 3:
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               // Cancelling the progress dialog stops the lookup and forgets the item.
               // removeDialog runs only when a task was running.
               if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingItem = null;
                  removeDialog(3);
               }
            }
         });
         return dialog;
      }

      return super.onCreateDialog(id);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareVisible) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else
         menu.removeItem(R.id.share);

      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshSpinning)
            startRefreshSpinner();
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Delegates to the base class's three-argument variant with the inflater already used.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Stops the paused blink so it does not keep changing a view of a destroyed activity.
      blinkTask.stop();
      // A lookup still running is cancelled, so its callback does not post dialogs after
      // destruction.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Any item left false falls through to the superclass. The shuffle items still act here
      // first and then also reach the superclass.
      boolean result = true;

      switch (item.getItemId()) {
      case R.id.refresh:
         // Refresh playlist
         savePlaybackState();
         reloadPlaylist();
         {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio235805");
            Analytics.logDetail("Radio", "Refresh", null);
         }
         break;

      case R.id.share:
         {
            // Share track info
            String title = "";
            // With a loaded track, the text is "listening to" plus the service's now-playing text,
            // followed by the stream uri for remote items. Without one, the playlist's current
            // item is described instead, and an empty result falls back to the app name.
            if ((audioService != null) && (audioService.hasTrack())) {
               title = audioService.getNowPlayingText();
               if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                  title = getString(R.string.listening_to, title);
               else
                  title = "";

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null) {
                  // If remote, include URL
                  if (currentItem.isRemote()) {
                     if (title.length() > 0)
                        title += ' ';
                     title += currentItem.uri;
                  }
               }
            } else if (playlist != null) {
               if (playlist.getCurrentIndex() != -1) {
                  title = describeItem(playlist.getCurrentItem());
               }
            }
            if (title.length() == 0)
               title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
         }
         break;

      case R.id.shuffle_mode_on:
         // Turn shuffle on
         setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         result = false;
         break;

      case R.id.shuffle_mode_off:
         // Turn shuffle off
         setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         result = false;
         break;

      // The repeat items act only when a playlist exists. Otherwise the selection goes on to the
      // superclass.
      case R.id.repeat_mode_off:
         // Turn repeat off
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         else
            result = false;
         break;

      case R.id.repeat_mode_all:
         // Turn repeat all on
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         else
            result = false;
         break;

      case R.id.repeat_mode_single:
         // Turn repeat single on
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         else
            result = false;
         break;

      case R.id.stop:
         // Stop player
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null,
               Radio235805.this, audioService.getClass());
            startService(intent);
         }
         break;

      case R.id.goto_current_track:
         Toast.makeText(Radio235805.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;

      default:
         result = false;
      }

      if (!result) {
         if (super.onOptionsItemSelected(item)) {
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   @Override
   protected void onPause() {
      super.onPause();

      // The scroll row and current track are persisted each time the activity leaves the
      // foreground.
      savePlaybackState();
      retainedInstance = false;
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
      case 2:
         if ((showingTrackInfo) && (trackInfoView != null)) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty title shows the track_has_no_title placeholder instead of a blank line.
            if (titleText != null)
               titleText.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
            // Show or hide artist section
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are hidden together when its value is null
            // or empty. Example: trackInfoArtist "" hides all three artist views, while "Band"
            // shows them with that text. The same pattern repeats for album, year, stream info and
            // description.
            if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistText != null)
                  artistText.setVisibility(View.GONE);
            } else {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            // Show or hide album section
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (albumText != null)
                  albumText.setVisibility(View.GONE);
            } else {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            // Show or hide year section
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (yearText != null)
                  yearText.setVisibility(View.GONE);
            } else {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            // Show or hide Shoutcast info section
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
            } else {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            // Show or hide description section
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null)
                  descriptionText.setVisibility(View.GONE);
            } else {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  // In order for this to work, the code has to run on the GUI thread
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           // trackInfoScrollY is either restored from saved state or set to 0 by
                           // showTrackInfo for a new dialog.
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
         }
         break;

      case 3:
         // Picks a lookup by item kind. Live streams use a remote lookup, unless the same uri
         // failed last time, in which case empty info is shown at once. Assets are read from an
         // asset file descriptor. Everything else uses a stream lookup on the uri.
         if (pendingItem != null) {
            final AudioItem item = pendingItem;
            boolean streaming = item.type.isLiveStream();
            if (streaming) {
               // Skipping the lookup for the last failing uri avoids waiting on a request that
               // failed just before.
               if (isNewBadHtml(item)) {
                  pendingItem = item;
                  TrackInfoTask.Listener taskHandler = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(final ShoutcastInfo info) {
                        showTrackInfo(item, info);
                     }

                     @Override
                     public void onTrackInfoFailed() {
                        // The failing path is kept, so the next request for it skips the lookup.
                        lastBadHtml = item.uri;
                        showTrackInfo(item, ShoutcastInfo.empty());
                     }
                  };
                  infoTask = new RemoteTrackInfoTask(taskHandler);
                  ((RemoteTrackInfoTask) infoTask).execute(item.uri);
               } else {
                  showTrackInfo(item, ShoutcastInfo.empty());
               }
            } else {
               pendingItem = item;
               InfoTaskHandler taskHandler = new InfoTaskHandler(item);
               if (item.isAsset()) {
                  infoTask = new AssetInfoTask(taskHandler);
                  try {
                     String path = item.uri;
                     // Assets live under the playlist folder when one is set. Example: folder
                     // "radio" and uri "a.mp3" give the asset path "radio/a.mp3".
                     if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                        path = playlist.folder + '/' + path;
                     }
                     ((AssetInfoTask) infoTask).execute(getAssets().openFd(path));
                  } catch (IOException e) {
                     e.printStackTrace();
                     infoTask = null;
                     pendingItem = null;
                     // The error UI is posted, so the dialog is removed only after the showDialog
                     // call that is preparing it has returned.
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(3);
                              String message = getString(R.string.unable_to_open_asset, item.uri);
                              Toast.makeText(Radio235805.this, message, Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               } else {
                  infoTask = new StreamInfoTask(taskHandler);
                  ((StreamInfoTask) infoTask).execute(item.uri);
               }
            }
         } else {
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(3);
                     String message = getString(R.string.unable_to_get_track_info);
                     Toast.makeText(Radio235805.this, message, Toast.LENGTH_LONG).show();
                  }
               });
            }
            // The progress dialog was shown without an item, so it is removed and the failure is
            // logged.
            Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
         }
         break;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 1:
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      // Pending state is cleared after every result, granted or not, so a later answer cannot
      // reuse a stale index.
      pendingType = -1;
      pendingIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Ads resume on restart only when the playlist is expandable.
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
   public Object onRetainCustomNonConfigurationInstance() {
      // Records that a non-configuration instance was requested; onPause resets the flag.
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if ((showingTrackInfo) && (trackInfoView != null)) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if ((!serviceBound) && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev295341.app289476.audio.action.START", null, Radio235805.this, AudioService.class);
         intent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
         // BIND_AUTO_CREATE creates the audio service if it is not running. Its playlist is
         // reconciled in onServiceConnected.
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null) {
         final IntentFilter theFilter = new IntentFilter("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED");
         theFilter.addAction("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED");
         theFilter.addAction("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED");
         theFilter.addAction("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED");
         theFilter.addAction("com.mivorio.dev295341.app289476.broadcast.ERROR");
         theFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new Radio235805.AudioServiceReceiver();
         if (audioReceiver != null)
            this.registerReceiver(audioReceiver, theFilter);
      }
      if (ringtoneReceiver == null) {
         final IntentFilter theFilter = new IntentFilter("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET");
         theFilter.addAction("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR");
         theFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            this.registerReceiver(ringtoneReceiver, theFilter);
      }
      if (playlistReceiver == null) {
         final IntentFilter theFilter = new IntentFilter("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.broadcast.PLAYLIST_LOADED");
         theFilter.addAction("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         theFilter.addAction("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.broadcast.PLAYLIST_SAVED");
         theFilter.addAction("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         theFilter.addAction("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.broadcast.ERROR");
         theFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            this.registerReceiver(playlistReceiver, theFilter);
      }

      // Until the service connects, audioService is null and this call changes nothing;
      // onServiceConnected calls it again.
      updatePlayerUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // The list is saved unless the manager is already saving. Lists built directly from
      // resources are not saved.
      if (playlistExpandable && !Radio235805_PlaylistManager.isSaving(this))
         savePlaylist();

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // Both flags are cleared, so the next onStart binds again.
      if (serviceBound || serviceBinding) {
         unbindService(serviceConnection);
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

      // The cached title and seek bar views are dropped, so later updates look them up again.
      titleView = null;
      seekBar = null;
      stopRefreshSpinner();
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
      // A white swatch is ignored for the controls' background, while the text color still goes to
      // applyColors.
      if (toolbarColor != Color.WHITE) {
         this.toolbarColor = toolbarColor;
         final LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (musicLayout != null) {
            musicLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      applyColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
      // Called when user hits the home button
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Refreshes position and time once a second while the service is playing. It reschedules itself
    * only while isPlaying is true, so it stops on its own after pause or stop. A position of -1 is
    * shown as 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               final int seekPos = audioService.getPosition();
               if (seekPos != -1) {
                  seekBar.setProgress(seekPos);
                  setTimeText(TimeFormatter.format(seekPos));
               } else {
                  seekBar.setProgress(seekPos);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            } else {
               // Without a seek bar, only the time text is updated, and rescheduling goes through
               // the time view.
               final int seekPos = audioService.getPosition();
               if (seekPos != -1) {
                  setTimeText(TimeFormatter.format(seekPos));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Builds a share line from the track's tags, always wrapped in the listening_to string.
    * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
    * item then gets a space and its uri appended. An item without a title falls back to its uri,
    * or to "".
    */
   private String describeItem(AudioItem item) {
      String desc = "";
      if (item != null) {
         desc = item.title;
         if ((desc != null) && (desc.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // Only add track details if there are any
            if (hasArtist || hasAlbum || hasYear) {
               desc += " (";
               if (hasArtist) {
                  desc += artist;
                  if (hasAlbum)
                     desc += ", " + album;
                  if (hasYear)
                     desc += ", " + year;
               } else if (hasAlbum) {
                  desc += album;
                  if (hasYear)
                     desc += ", " + year;
               } else if (hasYear)
                  desc += year;

               desc += ")";
            }
            // If from remote server, add URL
            if (item.isRemote()) {
               if (desc.length() > 0)
                  desc += ' ';
               desc += item.uri;
            }
         } else {
            desc = "";
            String path = item.uri;
            if ((path != null) && (path.length() > 0))
               desc = item.uri;
         }
      }

      desc = getString(R.string.listening_to, desc);

      return desc;
   }

   /**
    * Second step of setting a sound. It requests storage permission when missing, first showing a
    * rationale dialog if the system asks for one, and applies the sound at once when permission is
    * already held. The type doubles as the request code for the permission answer.
    */
   private void setMediaWithPermission(int type, int index) {
      pendingType = type;
      pendingIndex = index;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final String fileSaveMessage = getString(R.string.file_save_permission_request);
            final DialogInterface.OnClickListener clickListener
               = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int button) {
                  switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                     // pendingType is read from the field here, because the dialog can be answered
                     // after other calls have run.
                     ActivityCompat.requestPermissions(Radio235805.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingType = -1;
                     pendingIndex = -1;
                     break;
                  }
               }
            };
            final DialogInterface.OnCancelListener cancelListener
               = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingType = -1;
                  pendingIndex = -1;
               }
            };
            showChoiceDialog(fileSaveMessage, clickListener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      } else {
         // Permission is already held: apply the matching sound type and clear the pending
         // request.
         switch (type) {
         case 1:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
         }

         pendingType = -1;
         pendingIndex = -1;
      }
   }

   /**
    * Opens the system write-settings screen for this package with request code 50. The pending
    * type and index stay set so onActivityResult can resume.
    */
   private void requestSettingsPermission(int type, int index) {
      pendingType = type;
      pendingIndex = index;
      final String settingsMessage = getString(R.string.write_settings_permission_request);
      final DialogInterface.OnClickListener clickListener
         = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int button) {
            switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:" + "com.mivorio.dev295341.app289476"));
               startActivityForResult(intent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               pendingType = -1;
               pendingIndex = -1;
               break;
            }
         }
      };
      final DialogInterface.OnCancelListener cancelListener
         = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
         }
      };
      showChoiceDialog(settingsMessage, clickListener, cancelListener);
   }

   /**
    * Throws IllegalArgumentException for any type other than alarm, notification or ringtone.
    * Every caller passes one of those three.
    */
   private String getRingtoneTypeName(final int ringtoneType) {
      final int typeId;
      switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
         typeId = R.string.alarm_sound;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         typeId = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_RINGTONE:
         typeId = R.string.ringtone;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(typeId);
   }

   private void setAsRingtone(int index, int ringtoneType) {
      // Checks run in order: external storage mounted, playlist present, index valid, not a live
      // stream, phone present for ringtones. Each failure shows its own toast and stops.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
               // Live streams cannot be used as a sound
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }
               // Ringtones are refused only when hasPhone is false, that is, when the device
               // reports PHONE_TYPE_NONE. onCreateTrackMenu hides the ringtone entry in the same
               // case.
               if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // The item, its folder and the sound type go to SetRingtoneService, which reports
               // back with RINGTONE_SET or ERROR broadcasts.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            } else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   private boolean hasPhone() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE counts as no
      // phone.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Any color except Color.WHITE (-1) is used as is. White falls back to the toolbar theme's
    * primary color, and keeps the previous color if the theme cannot be resolved. The contrast
    * color is computed against the theme and stored in toolbarTextColor, while the buttons and
    * texts are tinted with themeColor.
    */
   private void applyColors(int color) {
      if (color != Color.WHITE)
         themeColor = color;
      else {
         int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            int resColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            themeColor = resColor;
         }
      }

      toolbarTextColor = themeColor;
      int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeId != 0)
         toolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, themeId), themeColor);

      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null)
         playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      playButton = (ImageView) findViewById(R.id.pause);
      if (playButton != null)
         playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      TextView titleText = (TextView) findViewById(R.id.track_title);
      if (titleText != null)
         titleText.setTextColor(themeColor);
      TextView timeText = (TextView) findViewById(R.id.time_current);
      if (timeText != null)
         timeText.setTextColor(themeColor);
      playButton = (ImageView) findViewById(R.id.stop);
      if (playButton != null)
         playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
   }

   private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      // One click listener serves both buttons, so the listener must switch on the button id it
      // receives.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * The new shuffle mode is applied to both this list and the service's list, so the change takes
    * effect whether or not the service is playing this list. It is persisted by enum name under
    * PLAYLIST_MODE; commit writes synchronously. A null or empty toastText, as from the options
    * menu, changes the mode silently.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null)
         playlist.shuffleMode = mode;
      Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (audioServicePlaylist != null)
         audioServicePlaylist.shuffleMode = mode;

      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
         }
      }

      if ((toastText != null) && (toastText.length() > 0))
         showToast(toastText);
   }

   /**
    * Repeat goes through the service's setter and onto this list. It is stored as the enum name
    * under REPEAT_MODE in the same preferences file as the shuffle mode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;

      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", mode.name());
            ed.commit();
         }
      }

      if ((toastText != null) && (toastText.length() > 0))
         showToast(toastText);
   }

   private void updatePlayPauseButtons(boolean play) {
      // Pause shows only when play is requested and the service is playing this list; otherwise
      // play shows. Example: play true while the service plays another list keeps the play button
      // visible.
      final boolean enabled = play && isPlayingPlaylist();

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         if (enabled)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (enabled)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private void setTimeText(String text) {
      // Looked up lazily, because the controls come from an inflated stub.
      if (timeCurrentView == null)
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   private void setTrackTitle(String title) {
      // The text is stored even when the view is missing, so it is still saved and restored with
      // instance state.
      statusText = title;
      if (titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   private void savePlaybackState() {
      if (layoutManager != null) {
         // The first fully visible row is stored. NO_POSITION (-1) becomes 0, so refreshList never
         // scrolls to -1.
         int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (scrollPos == RecyclerView.NO_POSITION)
            scrollPos = 0;

         // Save the current position
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
               ed.putInt("listIndex", scrollPos);
               if (playlist != null) {
                  ed.putString("playerState", playlist.playbackState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   private void showToast(String text) {
      if ((text != null) && (text.length() > 0)) {
         // A single Toast is reused, so rapid mode changes replace its text instead of queueing
         // toasts.
         if (toast == null)
            toast = Toast.makeText(Radio235805.this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.action.SAVE", null, this, Radio235805_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235805_playlist.json");
      // The static current playlist must be set before the SAVE intent, because the manager
      // service saves whatever list is stored there.
      Radio235805_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private boolean isPlayingPlaylist() {
      // True only when the service's playlist matches this screen's list. Most UI updates and the
      // prev/next routing depend on this test.
      return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
   }

   private boolean canWriteSettings() {
      boolean result = true;
      // Below API 23, writing system settings needs no runtime grant, so the check returns true
      // there.
      if (Build.VERSION.SDK_INT >= 23) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

   /**
    * Reconciles cache entries with the playlist in the background. activity must be set before
    * execute. The task returns whether any entry changed, and a true result redraws the rows.
    */
   final class PlaylistCacheTask extends AsyncTask {
      Radio235805 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean listChanged = false;

         // Check for downloaded files which have been purged from cache.
         // Check for tracks which had been queued before cache was reset.
         // Check playing status.
         if ((activity.playlist != null) && (activity.audioCacheService != null)) {

            // fileExists below is false whenever the device is not connected, so a downloaded
            // entry is marked not downloaded in that case.
            boolean downloadAllowed = NetworkUtils.isConnected();
            boolean queueAllowed    = NetworkUtils.isDownloadAllowed();

            String path;

            if (activity.audioService != null) {
               boolean sameFolder = activity.playlist.matches(activity.audioService.getPlaylist());
               // The current item counts only when the service is playing this list. Otherwise an
               // empty item is used, so no track is treated as current.
               AudioItem currentItem = sameFolder ? activity.audioService.getCurrentItem() : AudioItem.empty();

               // Loop through all tracks in playlist
               final int playlistSize = activity.playlist.size();
               // Checking isCancelled on each pass lets onStop's cancel end the loop early.
               for (int index = 0; (index < playlistSize) && !isCancelled(); index++) {
                  final AudioItem trackItem = activity.playlist.getItem(index);
                  if (trackItem != null) {
                     path = trackItem.uri;

                     final boolean currentTrack = trackItem.isSameAs(currentItem);
                     if (activity.audioCacheService.containsItem(path)) {
                        final CacheItem fileInfo = activity.audioCacheService.getItem(path);
                        final boolean isDownloaded = fileInfo.downloaded;
                        if (isDownloaded) {
                           boolean fileExists = downloadAllowed
                                 && (activity.audioCacheService != null) && (path != null) && (path.length() > 0)
                                 && (new File(activity.audioCacheService.getFilePath(path))).exists();
                           if (!fileExists) {
                              activity.audioCacheService.setDownloaded(path, false);  // Mark as not downloaded
                              listChanged = true;
                           }
                        }
                        CacheItem.CacheState status = fileInfo.state;
                        // Entries left queued are requested again, without autoplay, when
                        // downloads are allowed.
                        if ((status == CacheItem.CacheState.QUEUED) && queueAllowed) {
                           if (trackItem.isDownloadable()
                                 && !trackItem.type.isLiveStream()) {
                              activity.audioCacheService.download(trackItem.uri, false, false);
                           }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                           if (!sameFolder || !currentTrack) {
                              activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                              listChanged = true;
                           }
                        }
                     }
                     // The current track's entry takes the service's live state. A stopped service
                     // hits continue and leaves the entry unchanged.
                     if (sameFolder && currentTrack) {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming())
                              newState = CacheItem.CacheState.STREAMING;
                           else
                              newState = CacheItem.CacheState.PLAYING;
                        } else if (activity.audioService.isPaused()) {
                           newState = CacheItem.CacheState.PAUSED;
                        } else
                           continue;
                        activity.audioCacheService.setStatus(path, newState);
                        listChanged = true;
                     }
                  }
               }
            } else {
               // Loop through all tracks in playlist
               final int playlistSize = activity.playlist.size();
               for (int index = 0; (index < playlistSize) && !isCancelled(); index++) {
                  final AudioItem trackItem = activity.playlist.getItem(index);
                  if (trackItem != null) {
                     path = trackItem.uri;
                     if (activity.audioCacheService.containsItem(path)) {
                        final CacheItem fileInfo = activity.audioCacheService.getItem(path);
                        final boolean isDownloaded = fileInfo.downloaded;
                        if (isDownloaded) {
                           boolean fileExists = downloadAllowed
                                 && (activity.audioCacheService != null) && (path != null) && (path.length() > 0)
                                 && (new File(activity.audioCacheService.getFilePath(path))).exists();
                           if (!fileExists) {
                              activity.audioCacheService.setDownloaded(path, false);  // Mark as not downloaded
                              listChanged = true;
                           }
                        }
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            // No audio cache service
            AudioCacheService service = activity.audioCacheService;
         }
         return new Boolean(listChanged);
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // A cancelled task never redraws, even if it found changes.
         if (!isCancelled() && changed) {
            if (activity.recycler != null) {
               RecyclerView.Adapter adapter = activity.recycler.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Listener for the asset and stream lookups. It forwards success to showTrackInfo with the item
    * it was built for.
    */
   private class InfoTaskHandler implements TrackInfoTask.Listener {
      private final AudioItem item;
      InfoTaskHandler(AudioItem item) {
         this.item = item;
      }
      @Override
      public void onTrackInfo(final ShoutcastInfo info) {
         showTrackInfo(item, info);
      }
   }

   private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
      // Cleared at once, so a later cancel of the progress dialog finds no task to cancel.
      infoTask = null;
      pendingItem = null;

      if (handler != null)
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);

               String str;
               // With metadata, the title becomes the item title, two line breaks, then the song
               // title when one exists. The stream section lists status, listeners, peak, maximum
               // and bitrate, one per line.
               if ((info != null) && (info != ShoutcastInfo.empty())) {
                  String lineEnd = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0)
                     trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                  else
                     trackInfoTitle = item.title;
                  str = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd +
                        getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  str = "";
               }
               trackInfoShoutcast = str;

               // Artist, album and year are emptied, so onPrepareDialog hides those sections; only
               // the title, stream info and description can show.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);

               String bad7Status = isNewBadHtml(item) ? "Valid 7.html" : "Invalid 7.html";
               Analytics.logDetail("Radio", "Show Track Info", bad7Status);
            }
         });
   }

   /**
    * True when the item's uri is non-null and differs from lastBadHtml. Example: lastBadHtml null
    * and uri "x" gives true; after "x" fails, the same uri gives false.
    */
   private boolean isNewBadHtml(AudioItem item) {
      boolean result = false;
      if (item != null) {
         String str = item.uri;
         if ((str != null) && !str.equals(lastBadHtml))
            result = true;
      }
      return result;
   }

   /**
    * Each run flips the time view between visible and invisible. Paused states start it, and other
    * states stop it and force the view visible.
    */
   private Blinker blinkTask = new Blinker(new Runnable() {
      @Override
      public void run() {
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   // Handles interactions with the audio cache service
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
         IBinder binder) {
         // The binder holds a reference to the service. The cache is then switched to this
         // activity's own cache file.
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.switchCache("Radio235805_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         // On disconnect, the cached binding flag is cleared and the load task is dropped.
         loadTask = null;
      }
   };

   // Handles interactions with an audio service
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
         IBinder binder) {
         // Once bound, the UI is brought up to date and the paused blink is resumed if needed. The
         // two playlists are then reconciled, and any pending autoplay runs.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         updatePlayerUi();

         // If paused, start blinking
         if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (blinkTask != null)
               blinkTask.start();
         }

         if (playlist != null) {
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               // An empty service receives this list. A service whose list matches keeps its own,
               // and this screen adopts that same instance, so both share one index and one state.
               if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
               } else if (playlist.matches(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
               // Autoplay waits for the connection, then plays track 0 once, under the same
               // conditions as in refreshList.
               if (pendingAutoPlay) {
                  if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                     playTrack(0);
                  pendingAutoPlay = false;
               }
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   private void reloadPlaylist() {
      // The manager is seeded with an empty list carrying this activity's path, modes and class
      // name. It is then asked to expand from the resource arrays and to save afterwards. The
      // reply comes as PLAYLIST_EXPANDED or ERROR.
      Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio235805.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio235805_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Radio235805/radio_playlist_289476_295341_235805";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.className = getClass().getName();
      Radio235805_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235805_track_files);
      intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235805_track_titles);
      intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235805_track_descriptions);
      intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235805_track_types);
      intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio235805_playlist.json");
      intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // The spinner runs until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
      startRefreshSpinner();
   }

   private void startRefreshSpinner() {
      // If the menu item does not exist yet, the request is remembered in refreshSpinning for
      // onCreateOptionsMenu to act on.
      boolean startProgress = false;
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      } else {
         startProgress = true;
      }
      refreshSpinning = startProgress;
   }

   private void stopRefreshSpinner() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshSpinning = false;
   }

   private void updatePlayerUi() {
      // Updates happen only when the service is playing this list. The title is refetched only
      // when titleView is null, which playTrack and onStop arrange, so a newer broadcast title is
      // not overwritten.
      if ((audioService != null) && isPlayingPlaylist()) {

         boolean currentTrackLoaded = audioService.hasTrack();
         if (currentTrackLoaded) {
            if (titleView == null) {
               // Populate the track name header
               String title = audioService.getNowPlayingText();
               setTrackTitle(title);
            }
            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
               setTimeText(TimeFormatter.format(seekPos));
            } else {
               setTimeText("0:00");
            }
            // This starts the once-a-second progress updater while playing; the updater then keeps
            // itself going.
            if (audioService.isPlaying() && (timeCurrentView != null)) {
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void refreshList() {
      // Attaches the adapter on first use and hands it the new list afterwards, then scrolls back
      // to the row saved by savePlaybackState.
      if (recycler == null)
         return;

      if (recycler.getAdapter() == null) {
         recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235805));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Restore the saved list position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int scrollPos = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(scrollPos);
      }

      // Autoplay of track 0 happens only when the service is stopped, or paused on another list.
      // Example: a fresh start while the service is paused on this same list leaves it paused. The
      // flag is cleared either way.
      if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
         boolean samePlaylist = playlist.matches(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            playTrack(0);
         pendingAutoPlay = false;
      }
   }

   private Playlist.ShuffleMode getPlaylistMode() {
      // Priority order: this list's mode, then the service's mode, then SEQUENTIAL.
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

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if ((playlist != null) && playlist.isValidIndex(position)) {
         final AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         if (ringtoneAllowed && hasPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

         if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

         if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public final void onTrackClick(final int position) {
      // A negative position means no row, so the tap is ignored.
      if (position < 0)
         return;

      // Play track
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio235805");
   }

   private static String getEventName() {
      // Evaluates to "radio_event".
      return "Radio" .toLowerCase() + "_" + "event";
   }

   private void playTrack(final int position) {
      // The current index is set before the service receives the list, so play starts at the
      // tapped row. The item itself is looked up through the adapter, and a missing item skips
      // playback.
      if (playlist != null)
         playlist.setCurrentIndex(position);
      PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
      AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", position);
            startService(intent);
            // Reload player info later
            titleView = null;
            // If not bound, the play intent is reused to bind, and the UI is refreshed when
            // onServiceConnected runs.
            if (!serviceBound) {
               serviceBinding = true;
               bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
               updatePlayerUi();
            }
         }
      }
   }
}
