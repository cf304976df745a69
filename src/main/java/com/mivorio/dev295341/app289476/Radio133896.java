/*
 * Shows a radio station list and drives playback through a bound AudioService; the service, not
 * this screen, owns the player. onCreate either builds the playlist from resource arrays at once
 * or asks Radio133896_PlaylistManager to load or expand a saved JSON list, and
 * PlaylistManagerReceiver installs whatever list comes back. onStart binds the audio service and
 * registers three broadcast receivers, and onStop undoes all of it; state broadcasts then drive
 * the play and pause buttons, the elapsed time text and a blinker while paused. Track context
 * menus lead to sharing, cache actions, setting a ringtone through a two-step permission chain, or
 * a track info dialog fed by background tasks. The fields playlist, audioService,
 * pendingType/pendingPosition and pendingItem carry state between these callbacks.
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

public class Radio133896 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	private static boolean firstRun = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private Playlist playlist;
	/**
	 * True when the resource track list must be expanded by the playlist manager. It is kept in
	 * the saved state and decides whether onStop writes the playlist back to file and whether
	 * onRestart resumes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainedConfig;
	/**
	 * Last text sent to the track title through setTrackTitleText. It is saved across recreation
	 * and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * True only on a fresh creation. Whichever of onServiceConnected or setupTrackList first sees
	 * both a playlist and a service decides whether to start track 0, then clears it, so auto-play
	 * happens at most once.
	 */
	private boolean autoPlayPending;
	
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Both colours are replaced by applyThemeColor, which onCreate calls before the controls are
	 * shown.
	 */
	private int accentColor = -0x20000001;
	private int secondaryColor = -0x20000001;
	
    /**
     * These flags gate both the context menu entries and their handlers. With the values here, a
     * row menu offers only track info and share.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
	
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection callback runs. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by cacheServiceConnection. With the service absent, cache actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu. refreshAnimating records a spinner
	 * request made before that, and needRefreshAction decides whether the refresh item stays in
	 * the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	
	private AudioServiceReceiver audioStateReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * cacheServiceConnection clears pendingTask on disconnect; onStop cancels cacheTask.
	 */
	private CacheLoader pendingTask;
	private Radio133896.CacheSyncTask cacheTask;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Scroll offset of the track info dialog. It is saved with the instance state and reapplied by
	 * a post in onPrepareDialog after the dialog lays out.
	 */
	int trackInfoScrollY;
	
	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * they are saved across recreation so a reopened dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched for dialog 3. It is parcelled into the saved state, so a
	 * recreated activity runs the request again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask currentTask;
	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting for a permission
	 * result. -1 means nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * A single reused toast, so repeated shuffle or repeat toggles replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * trackInfoView is inflated once by onCreateDialog(2). lastBadHtml holds the uri of the last
	 * live stream whose info fetch failed; it is volatile because task callbacks write it.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	volatile String lastBadHtml;
	/**
	 * Captured in onCreate from the default display.
	 */
	private int rotation = -1;

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio133896_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
	 * returns false. This decides whether ringtone entries appear and whether a ringtone can be
	 * set.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other value throws
     * IllegalArgumentException; performSetAs only ever receives the ringtone, notification and
     * alarm types.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
	
	/**
	 * The binder exposes the service through serviceRef. get() may return null, which is why every
	 * step below checks audioService again.
	 */
	private ServiceConnection mainServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			// Refreshes the controls at once, since broadcasts sent before the bind were ignored.
			updateNowPlayingView();
			
			// onStop stopped the blinker, so it is restarted here when the service is still paused
			// on this station list.
			if (audioService != null &&
					isCurrentPlaylistPlaying() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// A service without tracks takes this list. A service already holding a matching list
			// is kept, and this activity adopts the service's instance so the highlighted index
			// and state match what is actually playing. A service busy with some other list is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist apl = audioService.getPlaylist();
				if (apl == null || apl.size() == 0) {
					audioService.setPlaylist(playlist);
					// Type 3 is the same player type this activity sends in its PLAYER_TYPE
					// extras; it is set on every path that hands the service this list.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(apl)) {
					playlist = apl;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(apl);
				}

				// Starts track 0 only when the service is stopped, or paused on a different list.
				// A paused session of this same list is left for the user to resume.
				if (autoPlayPending) {
					boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder's service reference is cast without a null check, unlike the audio
			// connection.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			// Directs the cache service at this station's own cache file before any cache calls
			// are made.
			audioCacheService.switchCache("Radio133896_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// A pending cache task is dropped together with the connection it needed.
			pendingTask = null;
		}
		
	};
	
	/**
	 * Each tick flips the time text between visible and invisible. The first tick hides it because
	 * blinkOn starts false. Callers always make the view visible again after stop() so it is never
	 * left hidden.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		private boolean blinkOn = false;
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
		
	});
	
	/**
	 * Created on the main thread together with the activity, so the runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Polls the service once per second and reschedules itself only while it is playing, so the
	 * loop ends on its own after a pause or stop. A position of -1 means no position yet and is
	 * shown as 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// The delay is in milliseconds, so 1000 gives one update per second.
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");
	
					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};
	
	/**
	 * Sets up the controls and the list, restores saved dialog and refresh state, then chooses
	 * between building the playlist at once and waiting for the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio133896_activity_title);
		
		// The controls stub is filled with the radio layout. NO_ID keeps the inflated layout's own
		// id, and the stub is hidden if nothing was inflated.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		
		// The buttons are looked up only if not yet known, and each null check lets a layout omit
		// any of them.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// The recycler is required: later code calls getAdapter on it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == -1)
			appNameId = AppUtils.getAppNameId(this);
		
		boolean gettingTrackInfo;
		// A non-null saved pendingItem means an info request was in flight, which counts as
		// restoring track info and stops the playlist from being treated as stale below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title text, for example an error message, before the service
			// reconnects.
			if (statusText != null)
				setTrackTitleText(statusText);
			
			// These flags keep the refresh item and its spinner consistent across a rotation.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		
		// Only a fresh start auto-plays; a recreation keeps whatever the service is doing.
		autoPlayPending = (savedInstanceState == null);
		
		// If the manager is idle, an expandable list is loaded from file and any other list is
		// built from resources right away. If the manager is busy, this waits for its broadcast
		// and only restores the refresh item and spinner.
		if (!Radio133896_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio133896_track_types, R.array.Radio133896_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist older than one day is reloaded, unless track info is being restored
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
				// PlaylistManagerReceiver handles the answer. PLAYLIST_LOADED installs the list,
				// and PLAYLIST_NOT_LOADED starts an expansion.
				Intent i = new Intent("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.action.LOAD", null, this, Radio133896_PlaylistManager.class);
				i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133896_playlist.json");
				i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(i);
			} else {
				// addTracks reads four parallel resource arrays (files, titles, descriptions,
				// types), and its returned builder is the one configured and built.
				Playlist.PlaylistBuilder playlistPB = new Playlist.PlaylistBuilder(this);
				playlistPB.path = "Radio133896/radio_playlist_289476_295341_133896";
				Playlist.PlaylistBuilder resourcesPB = playlistPB.addTracks(this, R.array.Radio133896_track_files,
						R.array.Radio133896_track_titles,
						R.array.Radio133896_track_descriptions,
						R.array.Radio133896_track_types);
				resourcesPB.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourcesPB.shuffleMode = getShuffleMode();
				resourcesPB.repeatMode = Playlist.RepeatMode.OFF;
				resourcesPB.className = getClass().getName();
				playlist = resourcesPB.build();
				setupTrackList();
			}
		} else {
			// On a fresh start the flags are recomputed so the refresh item appears; after
			// recreation they already came from the bundle.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio133896_track_types, R.array.Radio133896_track_files);
			
			if (Radio133896_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		
		// -1 makes applyThemeColor take the accent from the toolbar theme.
		applyThemeColor(-1);
	}
	
	/**
	 * Negative positions are ignored. Playback goes through playTrackAt, which also sets the
	 * playlist's current index.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;
		
		playTrackAt(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio133896");
	}
	
	/**
	 * A swatch of -1 means no swatch, and the controls keep their background. The theme colour is
	 * reapplied in either case, using textColor as the accent unless it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColor(textColor);
	}
	
	/**
	 * The group id of each entry encodes the action and the item id carries the list position,
	 * which onContextItemSelected reads back. For example, a long press on row 4 with an item adds
	 * (6, 4) for track info and (4, 4) for share.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, position, 0x00, R.string.audio_context_menu_ringtone);
			
			if (notificationEnabled)
				menu.add(2, position, 0x00, R.string.audio_context_menu_notification_sound);
			
			if (alarmEnabled)
				menu.add(3, position, 0x00, R.string.audio_context_menu_alarm_sound);
			
			if (shareEnabled)
				menu.add(4, position, 0x00, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position; -1 marks an entry that is not a track action.
		int index = menuItem.getItemId();
		
		if (index == -1)
			return super.onContextItemSelected(menuItem);

		// Groups 1 to 3 start the permission chain, 4 shares, 6 opens track info, and 11 to 19 run
		// cache and playback actions for menu items that carry those group ids.
		switch (menuItem.getGroupId()) {
		case 1:
			// A disabled action breaks out of the switch and falls through to the final return
			// true, so the click is still consumed.
			if (!ringtoneEnabled)
				break;
			
			// The WRITE_SETTINGS check comes first; setAudioWithPermission then checks storage
			// access.
			if (canWriteSettings()) {
				setAudioWithPermission(1, index);
			} else {
				requestWriteSettingsPermission(1, index);
			}
			
			return true;
		case 2:
			if (!notificationEnabled)
				break;
			
			if (canWriteSettings()) {
				setAudioWithPermission(2, index);
			} else {
				requestWriteSettingsPermission(2, index);
			}
			
			return true;
		case 3:
			if (!alarmEnabled)
				break;
			
			if (canWriteSettings()) {
				setAudioWithPermission(3, index);
			} else {
				requestWriteSettingsPermission(3, index);
			}
			
			return true;
		case 4:
			if (!shareEnabled)
				break;
			
			// Falls back to the app name when the description is empty. A missing item or playlist
			// shows a toast, and the final return true still consumes the click.
			Intent shareIntent = null;
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					String shareText = describeTrack(item);
					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
					
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			if (shareIntent != null) {
				startActivity(shareIntent);
				return true;
			}
			
			break;
		case 6:
			// Records the item and opens progress dialog 3; onPrepareDialog starts the actual
			// fetch.
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(3);
				}
			}
			
			break;
		// Group 11 downloads with autoplay and group 12 without. Both accept only downloadable
		// items that are not live streams, and both send a DOWNLOAD intent when the cache service
		// is not bound.
		case 11:
			if (playlist != null) {
				AudioItem i = playlist.getItem(index);
				if (i != null && (i.isDownloadable() && !i.type.isLiveStream())) {
					if (audioCacheService != null) {
						audioCacheService.download(i.uri, false, true);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", i.uri);
						downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio133896");
					return true;
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem i = playlist.getItem(index);
				if (i != null && (i.isDownloadable() && !i.type.isLiveStream())) {
					if (audioCacheService != null) {
						audioCacheService.download(i.uri, false, false);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", i.uri);
						downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					return true;
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; there is no intent fallback.
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
					return true;
				}
			}
			break;
		// Both groups play the row directly, the same as a tap.
		case 14:
		case 15:
			playTrackAt(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio133896");
			return true;
		// Pause is sent only when this row is the current item of the list the service is playing;
		// otherwise nothing happens and the click is still consumed.
		case 16: {
            if (audioService == null || playlist == null)
                break;
            
            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
            boolean currentItem = (currentPlaylist && playlist.isCurrentIndex(index));

            if (currentItem) {
	            audioService.playerType = 3;
	            audioService.setAutoPlay(false);
	            Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(controlIntent);
	            return true;
            }
        } break;
		case 17: {
            if (audioService == null || playlist == null)
                break;
            
            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
            boolean currentItem = (currentPlaylist && playlist.isCurrentIndex(index));
           
            if (currentItem) {
	            audioService.playerType = 3;
	            audioService.setAutoPlay(false);
	            Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(controlIntent);
	            
	            return true;
            }
        } break;
		// For the current item, playback stops and its stored progress is reset to 0. For any
		// other row only the progress is reset, which needs the cache service. The list is redrawn
		// when something changed.
		case 18: {
            if (audioService == null || playlist == null)
                break;
            
            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
            boolean currentItem = (currentPlaylist && playlist.isCurrentIndex(index));

            boolean changed = false;
            if (currentItem) {
	            audioService.playerType = 3;
	            audioService.setAutoPlay(false);
	            audioService.stopPlayback();
	            
	            if (audioCacheService != null)
	            	audioCacheService.setProgress(playlist.getUri(index), 0);
	            changed = true;
            } else {
            	if (audioCacheService != null) {
            		audioCacheService.setProgress(playlist.getUri(index), 0);
            		changed = true;
            	}
            }
            
            if (changed) {
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            	return true;
	            }
            }
        } break;
		// Deletes the cached copy through the bound service, or through a DELETE intent when it is
		// not bound.
		case 19: {
			if (playlist == null)
				break;

			AudioItem item = playlist.getItem(index);
			if (item == null)
				break;

			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(item.uri);
			} else {
				Intent removeIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				removeIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", item.uri);
				startService(removeIntent);
			}
			return true;
		}
		default:
			// Unknown groups go to the base activity.
			return super.onContextItemSelected(menuItem);
		}
		
		// Reached by every break above, so handled groups return true even when nothing was done.
		return true;
	}
	
	/**
	 * The share action is pinned to the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareActionVisible) {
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
			if (refreshAnimating)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * The shuffle items leave handled false, so the base activity also gets them and its result is
	 * returned. Repeat items without a playlist are passed on in the same way.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
			
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio133896");
			Analytics.logDetail("Radio", "Refresh", null);

			handled = true;
			
			break;
		// This entry always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			
			break;
		// Prefers the service's now-playing text, skipping the no_track placeholder, and appends
		// the uri for remote items. For example, a now-playing text of Song on a remote item gives
		// listening_to(Song) followed by a space and the uri. Without a service track, the
		// playlist's current item is described instead.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeTrack(currentItem);
				}
			}
			
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			
			handled = true;
			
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
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}
		
		return true;
	}
	
	/**
	 * Request 50 is the system WRITE_SETTINGS screen. If access is now granted, the remembered
	 * type and position continue to the storage step; otherwise they are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1)
					setAudioWithPermission(pendingType, pendingPosition);
	        } else {
	        	pendingType = pendingPosition = -1;
	        }
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The request code is the sound type, because setAudioWithPermission requests storage access
	 * with soundType or pendingType as the code. The pending values are cleared afterwards on
	 * every path, including unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
        case 1:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		performSetAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        	
        	break;
        case 2:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		performSetAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        	
        	break;
        case 3:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		performSetAs(pendingPosition, RingtoneManager.TYPE_ALARM);
        	
        	break;
        default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
		
		pendingType = pendingPosition = -1;
	}
	
	/**
	 * Before Android M, WRITE_SETTINGS is granted at install time, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}
	
	/**
	 * The type and position are stored because the answer comes back later through
	 * onActivityResult with code 50. OK opens the system settings screen for this package; Cancel,
	 * any other button and back all clear the pending values.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int selectedPosition) {
		pendingType = soundType;
		pendingPosition = selectedPosition;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					        permissionIntent.setData(Uri.parse("package:com.mivorio.dev295341.app289476"));
							startActivityForResult(permissionIntent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
							pendingType = pendingPosition = -1;
							break;
						default:
							pendingType = pendingPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = pendingPosition = -1;
					}
				});
	}
	
	/**
	 * Second step of the chain. Without WRITE_EXTERNAL_STORAGE, a rationale dialog is shown first
	 * when the platform asks for one, then the permission is requested; the result arrives in
	 * onRequestPermissionsResult. With the permission, the sound is set at once and the pending
	 * values are cleared.
	 */
	private void setAudioWithPermission(int soundType, int selectedPosition) {
		pendingType = soundType;
		pendingPosition = selectedPosition;
		
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio133896.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingType);
									break;
								case Dialog.BUTTON_NEGATIVE:
									pendingType = pendingPosition = -1;
									break;
								default:
									pendingType = pendingPosition = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = pendingPosition = -1;
							}
						});
				
			} else {
                
				ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
			switch (soundType) {
			case 1:
				performSetAs(selectedPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				performSetAs(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				performSetAs(selectedPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingType = pendingPosition = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that a ringtone is only set on a device with
     * phone service. Each failed check shows its own toast; success hands the item, playlist
     * folder and type to SetRingtoneService.
     */
    private void performSetAs(int selectedPosition, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(selectedPosition))
					item = playlist.getItem(selectedPosition);

				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent i = new Intent(this, SetRingtoneService.class);
			        		i.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", item);
			        		i.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			        		i.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", soundType);
			        		startService(i);
						} else {
			            	int resId = R.string.unable_to_set_ringtone_on_wifi;
			            	Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
			            	toast.show();
						}
					} else {
		            	int resId = R.string.unable_to_set_live_stream;
		            	Toast toast = Toast.makeText(this, getString(resId, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
		            	toast.show();
					}
				} else {
	            	int resId = R.string.error_could_not_get_selected_item;
	            	Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
	            	toast.show();
				}
			} else {
            	int resId = R.string.error_no_playlist;
            	Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
            	toast.show();
			}
		} else {
        	int resId = R.string.unable_to_set_no_external_storage;
        	Toast toast = Toast.makeText(this, getString(resId, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
        	toast.show();
		}
    }

	/**
	 * The playlist index is set even when the service is not bound yet, but playback needs
	 * audioService. The item is fetched through the adapter, so position must be an adapter
	 * position.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item == null)
			return;
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", position);
			startService(i);

			// Clearing the view reference makes updateNowPlayingView write the new title after
			// lookup.
			trackTitleView = null;
			
			if (!serviceBound) {
				serviceBinding = true;
				// The service was started before binding, so it keeps running after unbind. 0x01
				// is Context.BIND_AUTO_CREATE.
				bindService(i, mainServiceConnection, 0x01);
			} else {
				updateNowPlayingView();
			}
		}
	}
	
	/**
	 * The mode is applied to both the activity's and the service's playlist, which may be the same
	 * object, and persisted under PLAYLIST_MODE. commit writes synchronously. A toast appears only
	 * for a non-empty message, so the options-menu path, which passes null, stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		
		Playlist apl = (audioService != null ? audioService.getPlaylist() : null);
		
		if (apl != null)
			apl.shuffleMode = shuffleMode;
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Same pattern as setShuffleMode: service, local playlist, then REPEAT_MODE in the same
	 * preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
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
	 * Does nothing unless the service's playlist matches this one. The title is only rewritten
	 * when the view reference was cleared, and the one-second position loop is started only while
	 * playing.
	 */
	private void updateNowPlayingView() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitleText(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(positionUpdater, 1000);
			} else {
				setCurrentTimeText("0:00");
			}
			
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Play and pause are never visible together. Playing counts only for this station list, so if
	 * the service plays another list, play stays visible.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playing = (isPlaying && isCurrentPlaylistPlaying());
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Looks the view up lazily, since onStop clears some view references.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * statusText is recorded even when no title view exists, so it can still be saved and compared
	 * later.
	 */
	private void setTrackTitleText(String text) {
		this.statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	/**
	 * The playlist handed to the manager through its static slot has only its path and modes set
	 * here. The resource array ids and file name travel in the intent, and SAVE_AFTER_EXPANDING
	 * makes the manager write the result. PLAYLIST_EXPANDED or ERROR_EXPANDING stops the spinner
	 * started below.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio133896_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistPB = new Playlist.PlaylistBuilder(this);
		playlistPB.path = "Radio133896/radio_playlist_289476_295341_133896";
		playlistPB.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistPB.shuffleMode = getShuffleMode();
		playlistPB.repeatMode = Playlist.RepeatMode.OFF;
		playlistPB.className = getClass().getName();
		Radio133896_PlaylistManager.setCurrentPlaylist(playlistPB.build());
		i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", R.array.Radio133896_track_files);
		i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio133896_track_titles);
		i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio133896_track_descriptions);
		i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio133896_track_types);
		i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133896_playlist.json");
		i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * index saved by saveListPosition (0 when none was saved).
	 */
	private void setupTrackList() {
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio133896);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int restoredIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(restoredIndex);
		}
		
		// Same auto-play rule as in onServiceConnected; whichever runs first with both a playlist
		// and a service clears the flag.
		if (autoPlayPending && playlist != null && audioService != null) {
			boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
				playTrackAt(0);
			autoPlayPending = false;
		}
	}
	
	/**
	 * Prefers the activity playlist's mode, then the service's, and falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
			}
		}
		
		return (shuffleMode != null) ? shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
	
	/**
	 * -1 means no row is fully visible, for example an empty list, and is stored as 0. The
	 * playback state name and current track are saved alongside it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
		
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Title T with artist A, no album and year Y gives "T (A, Y)". A remote item adds a space and
	 * its uri, and the result is wrapped in listening_to. An item without a title is described by
	 * its uri alone, and a null item gives the wrapper around an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) { 
				trackDescription = trackTitle;
				
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += trackArtist;
						if (hasAlbum) {
							trackDescription += ", " + trackAlbum;
						}
						if (hasYear) {
							trackDescription += ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackDescription += trackAlbum;
						if (hasYear) {
							trackDescription += ", " + trackYear;
						}
					} else if (hasYear) {
						trackDescription += trackYear;
					}
					trackDescription += ")";
				}
				
				if (item.isRemote()) {
					if (trackDescription.length() > 0)
						trackDescription += " ";
					trackDescription += item.uri;
				}
			} else {
				trackTitle = item.uri;
				if (trackTitle != null && trackTitle.length() > 0)
					trackDescription = item.uri;
			}
		}
		
		trackDescription = getString(R.string.listening_to, trackDescription);
		return trackDescription;
	}
	
	/**
	 * True whenever the service's playlist matches this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Checks for a file at the path the cache service maps the location to; an empty location or
	 * an unbound service gives false.
	 */
	private boolean hasCachedFile(String location) {
		return audioCacheService != null && location != null && location.length() > 0 &&
				new File(audioCacheService.getFilePath(location)).exists();
	}
	
	// Takes over the current track and playback state from the service's playlist when it is the same list.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist apl = audioService.getPlaylist();
			if (apl != null) {
				Playlist.prepare();
				// Nothing is copied when the service holds this exact playlist object. Otherwise
				// the service must hold a list matching the new one, or the method returns without
				// touching the service.
				if (!apl.isIdenticalTo(playlist)) {
					if (!apl.matches(newPlaylist))
						return;
					
					// The service's index is trusted only when its item there is the one actually
					// playing. Otherwise the current item is searched in the new list, first as an
					// item and then by uri. For example, if index 2 is stale and the playing item
					// now sits at 5 in the reloaded list, 5 is chosen.
					int newIndex = apl.getCurrentIndex();
					if (newIndex == -1 ||
							!AudioItem.areSame(apl.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOf(currentItem.uri);
						} else {
							newIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}

				// The new list takes over the service's playback state so the adapter draws the
				// right state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service is switched to the new list unless the early return above was taken.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * -1 takes the accent from the primary colour of the toolbar theme; any other value is used as
	 * given. The contrast colour goes to secondaryColor, and the accent tints play, pause, stop
	 * and the two texts.
	 */
	@SuppressWarnings("deprecation")
	private void applyThemeColor(int color) {
		if (color == -1) {
			int containerRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (containerRes != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, containerRes));
			}
		} else {
			accentColor = color;
		}
		
		int actionBarColor = accentColor;
		int containerRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (containerRes != 0) {
			actionBarColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, containerRes), accentColor);
		}
		secondaryColor = actionBarColor;
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(accentColor);
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(accentColor);
		
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
	}

	/**
	 * Expanding the action view shows the progress spinner. Without the item, the request is
	 * remembered for onCreateOptionsMenu and saved under StartProgressWhenActionReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}
	
	/**
	 * Also clears any remembered request, so a later menu creation will not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}
	
	/**
	 * The manager receives the playlist through its static slot, which must be filled before the
	 * SAVE intent is sent.
	 */
	private void savePlaylistToFile() {
		Intent i = new Intent("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.action.SAVE", null, this, Radio133896_PlaylistManager.class);
		i.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133896_playlist.json");
		Radio133896_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

    /**
     * Play resumes at the playlist's current index, which is -1 when none is chosen, and 0 without
     * a playlist. Prev and next go to the service only when it holds this list; otherwise they
     * just move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
    	if (v == null)
    		return;
		
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
				startService(i);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio133896");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
			
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) 
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio133896.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) 
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio133896.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		} else if (id == R.id.indicator_repeat) {
			// Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
			// toast naming the new mode.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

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

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. Cancelling the
	 * progress dialog cancels the task and removes the dialog only when a task is running.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: 
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both closing paths clear showingTrackInfo, so a recreation does not reopen
					// the dialog.
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
				
			});
			return builder.create();
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The scroll offset is read from the live view only while the dialog shows; otherwise no
	 * offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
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
		
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Records that a configuration change is keeping the instance; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Ties a task result to the item that was requested. Both outcomes end in showTrackInfo, which
	 * clears the pending request.
	 */
	private class InfoReceiver implements TrackInfoTask.Listener {
		
		private final AudioItem item;
		
		InfoReceiver(AudioItem item) {
			this.item = item;
		}
		
		@Override
		public void onTrackInfo(ShoutcastInfo info) {
			showTrackInfo(item, info);
		}
		
		// A failed status page is not asked again (isNewBadHtml).
		@Override
		public void onTrackInfoFailed() {
			// Recording the uri makes isNewBadHtml false for it, so the next request for that
			// stream skips the network.
			lastBadHtml = item.uri;
			showTrackInfo(item, ShoutcastInfo.empty());
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Broadcasts are ignored unless the service's playlist matches this one. valueOf needs a name
	 * that is a PlaybackState constant; a null or unknown name throws.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentPodcast = isCurrentPlaylistPlaying();
			
			if (!isCurrentPodcast)
				return;
			
			if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// A new track is loading, so the blinker stops, the time text is made visible
				// again and the position is reset to 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitleText(audioService.getNowPlayingText());
					updatePlayButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateNowPlayingView();
					updatePlayButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Pause starts the blinking time display; Playing and Stopped end it.
				case Paused:
					updatePlayButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// After a stop the title is blanked unless it already shows the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitleText("");
					break;
				default:
					break;
				}
				
				// The rows are redrawn after every state change so the playing row indicator
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is shown as elapsed time whether or not a seek bar exists.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder. While stopped, any other text is
				// blanked unless the title already shows that placeholder.
				String text = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				setTrackTitleText(text);
			} else if ("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
				// Errors replace the track title; a missing message leaves it unchanged.
				if (errorMessage != null)
					setTrackTitleText(errorMessage);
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
	 * Installs lists produced by the playlist manager. A loaded list is written back to file and
	 * an expanded one is not, because the expansion already asked the manager to save.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old list before it is replaced: true when the service has
				// no list or holds this station.
				boolean currentPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) 
						currentPlaylist = true;
				}

				// A loaded list always starts with repeat off and keeps the current shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio133896_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
				
					setupTrackList();
					savePlaylistToFile();
					
					// currentPlaylist can only be true when audioService was non-null, so this
					// dereference is covered.
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlayingView();
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the list is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) 
						currentPlaylist = true;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio133896_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
				
					setupTrackList();

					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// The spinner stops even when the manager returned no list.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusId = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
				if (statusId != null) {
					// Only an expansion error needs the spinner stopped; save and load errors are
					// ignored here.
					switch (PlaylistStatus.valueOf(statusId)) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
					default: 
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Dialog 2 fills each section and hides its heading, divider and text when the value is empty.
	 * Dialog 3 starts the fetch every time it is prepared.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String text = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					else
						text = getString(R.string.track_has_no_title);
					titleText.setText(text);
				}
				
				View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingText != null)
						albumHeadingText.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingText != null)
						albumHeadingText.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingText != null)
						yearHeadingText.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingText != null)
						yearHeadingText.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingText != null)
						shoutcastHeadingText.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {	
					if (shoutcastHeadingText != null)
						shoutcastHeadingText.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingText != null)
						descriptionHeadingText.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingText != null)
						descriptionHeadingText.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			
			break;
		case 3:
			if (pendingItem != null) {
				AudioItem item = pendingItem;
				// Stored tracks are read locally. Assets are opened under the playlist folder, so
				// folder F and uri U give "F/U"; any other uri goes to StreamInfoTask.
				if (!item.type.isLiveStream()) {
					pendingItem = item;
					InfoReceiver receiver = new InfoReceiver(item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(receiver);
						currentTask = assetTask;
						try {
							String playlistFolder = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								playlistFolder = playlist.folder + "/" + playlistFolder;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(playlistFolder) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										String message = getString(R.string.unable_to_get_track_info);
										Toast toast = Toast.makeText(Radio133896.this, message, Toast.LENGTH_LONG);
										toast.show();
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(receiver);
						currentTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				} else {
					// Live streams are fetched remotely, unless this uri already failed last time;
					// then an empty result is shown at once.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						InfoReceiver receiver = new InfoReceiver(item);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(receiver);
						currentTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							String message = getString(R.string.unable_to_get_track_info);
							Toast toast = Toast.makeText(Radio133896.this, message, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}
				// Without a pending item the dialog closes with an error toast, and the failure is
				// logged.
				String status = "Error (AudioItem null)";
				Analytics.logDetail("Radio", "Show Track Info", status);
			}
			break;
		}
	}

	/**
	 * True for any non-null uri that differs from the last failed one. For example, after a
	 * failure on uri U, U gives false and every other uri gives true.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * May be called from task callbacks, so the dialog work is posted to the main-thread handler.
	 * Clearing the task and pending item first gives a later cancel nothing to act on.
	 */
	private void showTrackInfo(final AudioItem trackInfo, final ShoutcastInfo shoutcastInfo) {
		currentTask = null;
		
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					
					String shoutcastText;
					// The comparison is by identity with ShoutcastInfo.empty(), the value the
					// failure path passes. With real info, the song title is added after two line
					// separators and the status lines are built.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String newLineStr = System.getProperty("line.separator");
						
						if (shoutcastInfo.getSongTitle().length() > 0)
							trackInfoTitle = trackInfo.title + newLineStr + newLineStr + shoutcastInfo.getSongTitle();
						else
							trackInfoTitle = trackInfo.title;
						
						String trackStatus = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText = trackStatus + newLineStr;
						shoutcastText += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLineStr;
						shoutcastText += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLineStr;
						shoutcastText += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLineStr;
						shoutcastText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = trackInfo.title;
						shoutcastText = "";
					}
					
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are always blank for radio; only title, shoutcast
					// text and description are filled.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfo.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					// After a failure lastBadHtml equals this uri, so that case is logged as
					// invalid.
					String status = isNewBadHtml(trackInfo.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logDetail("Radio", "Show Track Info", status);
				}
			});
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	
	/**
	 * A running info task is cancelled so it cannot post into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		
		pendingItem = null;
		audioService = null;
	}
	
	@Override
	protected void onUserLeaveHint() {

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable)
			AdManager.resume();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Binding starts only when no bind is complete or pending. Each receiver is registered once
	 * per start, since onStop clears the references. A final refresh shows what the service did
	 * while this screen was stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
			bindService(i, mainServiceConnection, 0x01);
		}
		
		if (audioStateReceiver == null) {
			IntentFilter audioIntentFilter = 
					new IntentFilter("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev295341.app289476.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null)
				registerReceiver(audioStateReceiver, audioIntentFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter plIntentFilter = new IntentFilter("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plIntentFilter.addAction("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plIntentFilter.addAction("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plIntentFilter.addAction("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plIntentFilter.addAction("com.mivorio.dev295341.app289476.Radio133896.PlaylistManager.broadcast.ERROR");
			plIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, plIntentFilter);
		}
		
		updateNowPlayingView();
	}
	
	/**
	 * The playlist is saved unless the manager is already saving or expanding. The cache task is
	 * cancelled, the service unbound and all three receivers unregistered, matching onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio133896_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// A completed or pending binding is undone; the flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(mainServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioStateReceiver != null) {
			unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// View references are dropped so they are looked up again after restart; dropping the
		// title view also makes updateNowPlayingView write a fresh title.
		trackTitleView = null;
		
		seekBar = null;
		
		// The blinker is restarted by onServiceConnected after the next bind if still paused.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
		
		// Also clears any remembered spinner request.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause, so setupTrackList can scroll back to the same row.
		saveListPosition();
		
		retainedConfig = false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Reconciles the cache records with the playlist in the background. owner must be set before
	 * execute, because doInBackground reads it without a null check. Downloaded flags are cleared
	 * when the connection or the file is missing, queued items are downloaded when mobile
	 * downloads are allowed, and stale playing or streaming states are set to STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Radio133896 owner;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean isWifi = NetworkUtils.isConnected();
				boolean allowMobile = NetworkUtils.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays another list, the item compared is AudioItem.empty(),
					// and currentPlaylist being false keeps the current-item branches below from
					// running.
					AudioItem currentItem = (currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty()); 
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						
						String itemLocation = item.uri;
						boolean currentItem2 = item.isSameAs(currentItem);

						if (owner.audioCacheService.containsItem(itemLocation)) {
							CacheItem cItem = owner.audioCacheService.getItem(itemLocation);
							// A record marked downloaded survives only when NetworkUtils reports a
							// connection and the file exists. With no connection it is always
							// cleared.
							if (cItem.downloaded && !(isWifi && owner.hasCachedFile(itemLocation))) {
								owner.audioCacheService.setDownloaded(itemLocation, false);
								changed = true;
							}

							CacheItem.CacheState cacheState = cItem.state;
							if (allowMobile && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									owner.audioCacheService.download(item.uri, false, false);
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
									(!currentPlaylist || !currentItem2)) {
								owner.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if (currentPlaylist && currentItem2) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming())
									owner.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.STREAMING);
								else
									owner.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.PLAYING);
							} else {
								// A stopped current item is skipped without marking a change;
								// paused gives PAUSED.
								if (!owner.audioService.isPaused())
									continue;
								owner.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// Without the audio service, only the downloaded flags are checked.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						
						String itemLocation = item.uri;
						if (owner.audioCacheService.containsItem(itemLocation) &&
								owner.audioCacheService.getItem(itemLocation).downloaded &&
								!(isWifi && owner.hasCachedFile(itemLocation))) {
							owner.audioCacheService.setDownloaded(itemLocation, false);
							changed = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Boolean changed) {
			// The rows are redrawn only for a run that changed something and was not cancelled.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
	}
}
