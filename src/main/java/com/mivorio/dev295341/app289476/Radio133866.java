/*
 * An Android activity that shows a fixed radio playlist in a RecyclerView and drives a bound
 * AudioService for play, pause, stop and track changes. onCreate either builds the playlist
 * directly from resource arrays or asks Radio133866_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then installs the result, syncs it with the service and builds the
 * adapter. onStart binds the service and registers three receivers, onStop undoes both, and
 * AudioServiceReceiver keeps the buttons, title, time text and blink timer in step with the
 * service's broadcasts. Context-menu items set ringtones after settings and storage permission
 * checks, share, manage cached downloads, or show track info through progress dialog 3 followed by
 * info dialog 2.
 */
package com.mivorio.dev295341.app289476;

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
import android.text.format.DateUtils;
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

public class Radio133866 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Service management
	private ServiceConnection playerConnection;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Flashes the current-time text while playback is paused: startBlinking runs it for the Paused
	 * state, and Preparing, Playing, Stopped and onDestroy stop it.
	 */
	private Blinker blinkTimer;
	/**
	 * Polls the service position and reposts itself every 1000 ms for as long as the service
	 * reports it is playing, so one post keeps the time display moving until playback stops.
	 */
	private Runnable progressUpdater;
	/**
	 * serviceBinding is set when a bind is requested, so onStart does not bind again; onStop
	 * unbinds and clears both flags whether the bind completed or is still pending.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Taken from the binder's serviceRef in playerConnection and dropped in onDestroy; almost
	 * every caller checks it for null because the bind can still be pending.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioStateReceiver;
	/**
	 * When connected, switches the cache service to "Radio133866_cache.dat"; audioCacheService is
	 * then used by the download, delete and progress context-menu groups and by PlaylistCacheTask.
	 */
	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so no cache reconciliation runs while the activity is
	 * stopped.
	 */
	private PlaylistCacheTask cacheTask;

	// Track info
	private View trackInfoView;
	/**
	 * These fields hold the text shown by info dialog 2. They are filled by showTrackInfoDialog,
	 * read by onPrepareDialog, and saved and restored across recreation so a visible dialog comes
	 * back with the same content and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for progress dialog 3; non-null means a load is in
	 * progress. It is saved as "GettingTrackInfo", and its presence in saved state sets the
	 * saved-playlist max age to zero in onCreate.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoLoaderTask;
	/**
	 * Uri of the last live stream whose remote info lookup failed. isNewTrackInfo returns false
	 * for it, so reopening info for that stream shows the dialog at once without another network
	 * lookup.
	 */
	volatile String lastBadTrackInfoHtml;

	// Other fields
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state; cleared by whichever of playerConnection or
	 * setupAdapter performs the first-launch play.
	 */
	private boolean needsInitialPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for while refreshMenuItem did not yet exist;
	 * onCreateOptionsMenu replays the request once the item is available.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 is meant to be visible; both of its close paths clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader pendingCacheInfo;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Resource id of the app name, resolved lazily in onCreate while it is still -1 and used for
	 * the share text fallback.
	 */
	int appNameId;
	private PlayerType playerType;
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and the track index kept across
	 * the permission dialogs and system screens; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	private Toast toast;
	/**
	 * ARGB default for toolbar text and icons until applyToolbarColor replaces it from the theme
	 * or the toolbar swatch.
	 */
	private int textColor;
	private int accentTextColor;
	private int toolbarColor;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuEnabled;
	private boolean textVisible;

	private final Handler handler;
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation;

	 /**
	  * Sets every default before onCreate runs and builds the two service connections and the two
	  * runnables. The Handler is created on the thread that constructs the activity, so runnables
	  * posted to it from task callbacks run on the UI thread.
	  */
	 public Radio133866() {
		 handler = new Handler();
		 appNameId = -1;
		 pendingRequestCode = -1;
		 pendingTrackIndex = -1;
		 playerType = PlayerType.STREAM;
		 toast = null;
		 textColor = 0xDFFFFFFF;
		 accentTextColor = textColor;
		 serviceBound = false;
		 serviceBinding = false;
		 ringtoneAllowed = false;
		 notificationAllowed = false;
		 alarmAllowed = false;
		 shareAllowed = true;
		 shareMenuEnabled = true;
		 textVisible = false;
		 lastRotation = -1;
		 // Shared by the bind in onStart and the one in playTrackAt, so either path ends here once
		 // the service is up.
		 playerConnection = new ServiceConnection() {
			 @Override
			 public final void onServiceConnected(ComponentName className, IBinder service) {
				 // The bound service is reached through the binder's serviceRef, which can yield
				 // null; the checks below guard against that.
				 audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				 serviceBound = true;
				 updatePlaybackUi();
				 // When the service is already paused on this playlist, start the blinking time
				 // text at once so it matches the Paused state broadcasts would have produced.
				 if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
					 startBlinking();
				 }
				 if ((playlist != null) && (audioService != null)) {
					 Playlist servicePlaylist = audioService.getPlaylist();
					 // A service without a playlist simply adopts ours. If its playlist matches
					 // ours, the activity switches to the service's instance instead, so both
					 // sides share one current index and playback state and the adapter is pointed
					 // at it too.
					 if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						 audioService.setPlaylist(playlist);
						 audioService.playerType = 3;
						 audioService.setAutoPlay(false);
					 } else if (playlist.matches(servicePlaylist)) {
						 playlist = servicePlaylist;
						 audioService.playerType = 3;
						 audioService.setAutoPlay(false);
						 PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						 if (adapter != null)
							 adapter.setPlaylist(servicePlaylist);
					 }
					 // First-launch autoplay runs in whichever happens last, this connection or
					 // setupAdapter, and the flag stops it running twice. Both paths check the
					 // service state first, so a paused session of this playlist is left to resume.
					 if (needsInitialPlay) {
						 boolean samePlaylist = playlist.matches(audioService.getPlaylist());
						 if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
							 playTrackAt(0);
						 needsInitialPlay = false;
					 }
				 }
			 }

			 @Override
			 public final void onServiceDisconnected(ComponentName className) {
				 // Only the flag is cleared; the audioService reference stays until onDestroy, so
				 // later calls may still reach the old object.
				 serviceBound = false;
			 }
		 };
		 // The cache connection records the service and its bound state; nothing in this activity
		 // waits for it, so cache features just stay inactive while it is null.
		 cacheConnection = new ServiceConnection() {
			 @Override
			 public final void onServiceConnected(ComponentName className, IBinder service) {
				 audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				 cacheBound = true;
				 // Selects this activity's own cache file, so cache lookups and state changes
				 // apply to entries kept under that name.
				 audioCacheService.switchCache("Radio133866_cache.dat");
			 }

			 @Override
			 public final void onServiceDisconnected(ComponentName className) {
				 cacheBound = false;
				 pendingCacheInfo = null;
			 }
		 };
		 // Each tick flips visibility based on textVisible before toggling it: starting from
		 // false, the first tick hides the text, the second shows it, and so on.
		 blinkTimer = new Blinker(new Runnable() {
			 @Override
			 public final void run() {
				 if (currentTimeView != null) {
					 if (textVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					 else
						currentTimeView.setVisibility(View.INVISIBLE);
					 textVisible = !textVisible;
				 }
			 }
		 });
		 // A position of -1 means the service has none; the seek bar still receives -1 and the
		 // text falls back to "0:00". The seek bar branch returns early, so only one repost is
		 // queued per tick.
		 progressUpdater = new Runnable() {
			 @Override
			 public final void run() {
				 if (audioService != null) {
					 if (seekBar != null) {
						 int seekPosition = audioService.getPosition();
						 if (seekPosition != -1) {
							 seekBar.setProgress(seekPosition);
							 setCurrentTime(TimeFormatter.format(seekPosition));
						 } else {
							 seekBar.setProgress(seekPosition);
							 setCurrentTime("0:00");
						 }
						 if (audioService.isPlaying())
							 seekBar.postDelayed(progressUpdater, 1000);
						 return;
					 }
					 // Without a seek bar the text view itself carries the next delayed post.
					 int seekPosition = audioService.getPosition();
					 if (seekPosition != -1)
						 setCurrentTime(TimeFormatter.format(seekPosition));
					 else
						 setCurrentTime("0:00");
					 if (audioService.isPlaying())
						 currentTimeView.postDelayed(progressUpdater, 1000);
				 }
			 }
		 };
	 }

	/**
	 * Title "Song", year "T", artist "A", album "B" gives "Song (T, A, B)"; with only the
	 * album, "Song (B)". Remote items add a space and the uri. An empty title falls back to the
	 * uri alone. The result is always wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String trackDesc = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String year = item.year;
				String artist = item.artist;
				String album = item.album;
				boolean hasYear = (year != null) && (year.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);

				if (hasYear || hasArtist || hasAlbum) {
					title += " (";
					if (hasYear) {
						title += year;
						if (hasArtist)
							title += ", " + artist;
						if (hasAlbum)
							title += ", " + album;
					} else if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
					} else if (hasAlbum) {
						title += album;
					}
					title += ")";
				}

				// The uri is appended for remote items even without metadata; for example title
				// "Song" with no year, artist or album on a remote item gives "Song " followed by
				// the uri.
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackDesc = title;
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				trackDesc = item.uri;
			}
		}

		return getString(R.string.listening_to, trackDesc);
	}

	/**
	 * Menu code 1, 2 or 3 doubles as the permission request code, so onRequestPermissionsResult
	 * can map the answer back to a ringtone type. The code and index are stored first because the
	 * dialog and system prompt return asynchronously.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int audioIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = audioIndex;

		// Storage permission is needed before SetRingtoneService is started; with it already
		// granted the ringtone is set immediately below.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses the stored code rather than the parameter, since
										// the dialog answer arrives after this method has
										// returned.
										ActivityCompat.requestPermissions(Radio133866.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No rationale is needed, so the system prompt is shown directly; its result
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Maps menu codes to RingtoneManager types; any other code sets nothing but still
			// clears the pending request.
			switch (ringtoneType) {
				case 1: setRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtone(audioIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Called from the track info listeners. It clears the loader and pending item right away, then
	 * posts the dialog work to the UI handler: dialog 3 is removed, the info fields are filled,
	 * and showDialog(2) triggers onPrepareDialog, which reads those fields.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoLoaderTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String newTrackInfoShoutcast = "";
					// ShoutcastInfo.empty() is compared by identity, so the failure path, which
					// passes that same object, shows only the item title and no stream statistics.
					if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						// A non-empty song title is added below the item title after a blank line,
						// e.g. "Station" and "Song" give "Station", an empty line, then "Song".
						trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? (item.title + newLine + newLine + shoutcastInfo.getSongTitle()) : item.title;
						newTrackInfoShoutcast += getString((shoutcastInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						newTrackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						newTrackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						newTrackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						newTrackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// and shows only title, stream statistics and description.
					trackInfoShoutcast = newTrackInfoShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					String trackPath = item.uri;
					// After a failed lookup lastBadTrackInfoHtml equals this uri, so the event is
					// logged with the "Invalid" label.
					Analytics.logDetail("Radio", "Show Track Info", isNewTrackInfo(trackPath) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be the
	 * same object, then persists it under "PLAYLIST_MODE" in the shared AudioActivity preferences
	 * file. The toast appears only for a non-empty message, so menu callers pass null to stay
	 * silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist audioList = null;

		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		if (audioService != null)
			audioList = audioService.getPlaylist();
		if (audioList != null)
			audioList.shuffleMode = shuffleMode;

		// commit writes synchronously, so the mode is stored before the toast is shown.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEdit.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state and its current index in
	 * this activity's own preferences; setupAdapter later scrolls back to "listIndex". Without a
	 * layout manager nothing is written.
	 */
	private void savePlaylistState() {
		int scrollIndex;

		if (layoutManager != null) {
			// NO_POSITION occurs when no row is fully visible, e.g. an empty list; it is stored as
			// 0 so the restore scroll stays valid.
			scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION)
				scrollIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollIndex);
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
	 * Repeat mode is applied through the service and on the local playlist, then persisted as
	 * "REPEAT_MODE" in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app289476.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				prefsEdit.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only with a bound cache service, a non-empty path and a file actually present at the
	 * cache's path for it.
	 */
	private boolean cachedFileExists(String audioPath) {
		return (audioCacheService != null) && (audioPath != null) && (audioPath.length() > 0)
				&& new File(audioCacheService.getFilePath(audioPath)).exists();
	}

	// Moves the service's current track into the new playlist and hands the playlist to the service
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. When the service has no playlist,
		// the new one is handed over without copying any state.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service playlist that neither is the current playlist object nor matches the
				// new one is left alone, and the new playlist is not handed over.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is really playing. Otherwise the current item is looked up in the new list,
					// first as an item and then by uri; an index of -1 leaves the new playlist's
					// position unchanged.
					if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(currentItem.uri);
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The playback state is copied even when the current index was not, so the list
				// shows the service's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Every UI update that depends on the service passes through this check, so broadcasts about
	 * another playlist do not change this screen.
	 */
	private boolean isPlayingPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			return playlist.matches(audioPlaylist);
		} else {
			return false;
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is refreshed only when
	 * trackTitleView is null, which playTrackAt and onStop arrange, and the position poll is
	 * started only while playing.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// A null title view marks a title that needs fetching again; setTrackTitle looks
				// the view up afresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				String positionText = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";
				setCurrentTime(positionText);

				if (audioService.isPlaying()) {
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is true and the
	 * service holds this playlist. The views are found lazily because they come from an inflated
	 * stub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False for a null path and for the uri whose lookup last failed; every other uri counts as
	 * new.
	 */
	private boolean isNewTrackInfo(String trackPath) {
		if (trackPath != null) {
			if (!trackPath.equals(lastBadTrackInfoHtml))
				return true;
		}
		return false;
	}

	/**
	 * Below API 23 there is no runtime grant for system settings, so the check passes there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager is treated as a phone, so ringtone options stay offered in
		// that case.
		return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Restores visibility after stopping, because the last tick may have left the time text
	 * hidden.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Looks up the seek bar lazily, zeroes it and resets the time text to "0:00" on stop.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Stores the request so onActivityResult can resume it, then offers the system screen that
	 * grants settings write access to this package.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int audioIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = audioIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Result code 50 links the return from the settings screen to
								// onActivityResult, which rechecks the grant and continues with
								// the storage permission step.
								Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								permIntent.setData(Uri.parse("package:com.mivorio.dev295341.app289476"));
								startActivityForResult(permIntent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One Toast is reused, so a new message replaces the text of one still showing instead of
	 * queueing behind it.
	 */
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
	 * A textColor of -1 means use the toolbar theme's primary color. accentTextColor is derived as
	 * a contrast to the chosen color, then the play, pause, stop icons and the title and time
	 * texts are tinted.
	 */
	private void applyToolbarColor(final int textColor) {
		int toolbarThemeAttr;
		if (textColor == -1) {
			// Get toolbar colors from theme
			toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
			}
		} else {
			this.textColor = textColor;
		}

		// accentTextColor starts equal to textColor and keeps that value when the theme has no
		// toolbar_theme attribute.
		this.accentTextColor = this.textColor;
		toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			this.accentTextColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr), this.textColor);
		}

		// Update all the toolbar-embedded views
		ImageView playIcon;
		playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		playIcon = (ImageView) findViewById(R.id.pause);
		if (playIcon != null)
			playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null)
			trackTitleText.setTextColor(this.textColor);
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(this.textColor);
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone for the ringtone type; each failure shows its own long toast. Only when
	 * all pass is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setRingtone(int audioIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(audioIndex))
					audioItem = playlist.getItem(audioIndex);

				if (audioItem != null) {
					// Live streams have no file to copy, so they are refused with a message naming
					// the ringtone type.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM", audioItem);
						setIntent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The playlist cursor moves first so setPlaylist hands the service the right position. Nothing
	 * is sent when the adapter has no item at the index or the service is not bound, though the
	 * cursor has already moved.
	 */
	private void playTrackAt(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// recyclerView must be set, which onCreate does before any caller can reach this.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playingItem = (adapter != null) ? adapter.getItem(index) : null;
		if ((playingItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the title view makes the next updatePlaybackUi fetch the now-playing text
			// again.
			trackTitleView = null;
			// If no bind exists yet, bind with the play intent; the connection callback then
			// refreshes the UI instead of the direct call below.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the stop logic
	 * still see the latest title.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws, so callers pass only
	 * those.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	/**
	 * Returns "radio_event"; its callers ignore the result.
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist with no tracks, stores it statically for the manager service, and sends
	 * the resource arrays to expand; the manager answers with PLAYLIST_EXPANDED or ERROR, which
	 * hide the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio133866_PlaylistManager.class);

		// Set up expansion options
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The path and file name must be the same as in onCreate and savePlaylistToFile so load,
		// expand and save all address the same playlist.
		builder.path = "Radio133866/radio_playlist_289476_295341_133866";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Playlist currentPlaylist = builder.build();
		// The playlist travels to the manager through this static slot rather than the intent.
		Radio133866_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		// Set up the static filesystem expansion info
		intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILES_RES_ID", R.array.Radio133866_track_files);
		// Titles, descriptions and types are paired with the track files by the manager; each
		// array is sent as a resource id.
		intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio133866_track_titles);
		intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio133866_track_descriptions);
		intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio133866_track_types);

		// Expand the playlist
		intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133866_playlist.json");
		intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
		// that onCreate loads.
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise points it at the current playlist, then
	 * restores the saved scroll row. Running after the service connects, it also performs the
	 * first-launch play, mirroring the check in playerConnection.
	 */
	private void setupAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio133866));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The scroll row comes from savePlaylistState; 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollIndex);
		}

		if (needsInitialPlay && (playlist != null) && (audioService != null)) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
			needsInitialPlay = false;
		}
	}

	/**
	 * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks it to write
	 * "Radio133866_playlist.json"; the answer comes back as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.action.SAVE", null, this, Radio133866_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133866_playlist.json");
		Radio133866_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Collapses the refresh action view and clears any pending spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		this.progressRunning = false;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise records the request so
	 * onCreateOptionsMenu can replay it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0)
			return;
		playTrackAt(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio133866");
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each menu item's group id names the action and its item id carries the track index;
		// onContextItemSelected reads both back. Info is offered only for a real item, ringtone
		// only on a phone, and the other actions follow their allow flags.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a load is in progress, so onCreate can tell whether
		// dialog 3 was active.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the stored value is saved as it stands.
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
		// progressRunning is stored as the spinner request that onCreateOptionsMenu replays after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binding happens on each start because onStop unbinds, and the serviceBinding flag keeps
		// a pending bind from being requested twice.
		super.onStart();

		// Get the selected player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service so we can start playback
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playerServiceIntent = new Intent("com.mivorio.dev295341.app289476.audio.action.START", null, this, AudioService.class);
			playerServiceIntent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
			bindService(playerServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the various receivers
		if (audioStateReceiver == null) {
			// Receivers are created only when null; onStop unregisters and nulls them, so each
			// start registers exactly one of each.
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev295341.app289476.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// All playback broadcasts go to one receiver, which ignores them unless the service is
			// playing this playlist.
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null)
				registerReceiver(audioStateReceiver, stateFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			// Playlist manager broadcasts drive playlist installation, expansion after a failed
			// load, and spinner handling.
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}

		// Now update the UI
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		// An expandable playlist is written back unless the manager is already saving or expanding
		// it.
		super.onStop();

		// Save the playlist if needed
		if (playlistExpandable && !Radio133866_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();

		// Stop the cache task
		if (cacheTask != null) {
			// cancel(true) may interrupt the background work; the task checks isCancelled in its
			// loops.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBinding) {
			// Unbinding also covers a bind still pending, and both flags are cleared so the next
			// onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Clear the receivers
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

		// Null out the control references
		trackTitleView = null;
		// Views are dropped so the next start looks them up again; the spinner is collapsed as
		// well.
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A toolbarColor of -1 keeps the controls' background as it is; the text colors are
		// applied in either case.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomLayout != null)
				bottomLayout.setBackgroundColor(this.toolbarColor);
		}

		// Update the toolbar controls' colors
		applyToolbarColor(textColor);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 50 from the settings screen is handled here. A grant continues with the
		// storage step for the stored request; a refusal clears it.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		// Play hands this playlist to the service and asks it to start at the playlist's current
		// index, or 0 without a playlist.
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev295341.app289476.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio133866");
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it is playing this playlist;
			// otherwise just the local cursor moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for the
			// new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
			// missing playlist or mode counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 carries no track index, so the item goes straight to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Group 6 does no work itself: it stores the item and shows progress dialog 3, whose
		// onPrepareDialog starts the info load.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				// Groups 1 to 3 honor their allow flags, then ask for the settings grant before
				// the storage permission step.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if (shareAllowed) {
					// Sharing uses describeTrack and falls back to the app name; errors leave
					// shareIntent null, so no chooser opens.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String messageText = describeTrack(audioItem);
							if (messageText.length() == 0)
								messageText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Groups 11 and 12 download a downloadable non-live item with autoplay on or off,
			// through the bound cache service or, without one, by an intent to the cache service.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio133866");
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it this group does
			// nothing.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrackAt(itemId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio133866");
				break;
			// Pause and stop apply only when the chosen track is the current one of this playlist
			// in the service.
			case 16:
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the stored progress to 0; if the track is the one playing here, playback is
			// stopped first. The list is redrawn only when something changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file, through the bound cache service or by an intent when none
			// is bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev295341.app289476.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll row and playback state are saved on each pause so setupAdapter can restore
		// them.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set before the superclass builds the retained object and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The ad manager is resumed on restart only for an expandable playlist.
		if (playlistExpandable)
			AdManager.resume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio133866_activity_title);

		// Set up the player controls
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated with radio_controls before the button lookups below, which need
		// those views.
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds it in
			// onToolbarSwatchReady.
			controlStub.setInflatedId(ViewStub.NO_ID);
			View controlView = controlStub.inflate();
			if (controlView == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list view must exist before the playlist is built, since setupAdapter and
		// playTrackAt use it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, since later code reads it for the share fallback text.
		if (appNameId == -1)
			appNameId = AppUtils.getAppNameId(this);

		// Restore the track info state
		boolean ongoingTrackInfoLoading = false;
		// Restores the info dialog fields and the spinner and refresh flags saved in
		// onSaveInstanceState; a saved pending item means a load was running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			ongoingTrackInfoLoading = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Autoplay is only for a fresh start; recreation after rotation must not restart playback.
		needsInitialPlay = (savedInstanceState == null);

		// Get the playlist first
		if (!Radio133866_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, an expandable playlist is loaded from its JSON file
			// through the manager, with the answer arriving at PlaylistManagerReceiver; otherwise
			// the tracks are built directly from resources and the adapter is set up at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio133866_track_types, R.array.Radio133866_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved playlist may be up to one day old, unless track info is being shown or loaded
				long expirationThreshold = DateUtils.DAY_IN_MILLIS;
				boolean trackInfoIdle = !showingTrackInfo && !ongoingTrackInfoLoading;
				if (!trackInfoIdle)
					expirationThreshold = 0;

				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// triggers expandPlaylist.
				Intent expandIntent = new Intent("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.action.LOAD", null, this, Radio133866_PlaylistManager.class);
				expandIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.FILENAME", "Radio133866_playlist.json");
				expandIntent.putExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationThreshold);
				startService(expandIntent);
			} else {
				// Builds the same path, shuffle and repeat settings as expandPlaylist, but with
				// the tracks added from the four resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio133866/radio_playlist_289476_295341_133866";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio133866_track_files, R.array.Radio133866_track_titles, R.array.Radio133866_track_descriptions, R.array.Radio133866_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				setupAdapter();
			}
		} else {
			// While the manager is busy, expandability is recomputed only on a fresh start, since
			// recreation has restored it; an expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio133866_track_types, R.array.Radio133866_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio133866_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add the content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is recorded only when the display can be obtained.
		if (display != null)
			lastRotation = display.getRotation();

		// Apply the toolbar colors
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon; with sharing disabled it is
		// removed.
		if (shareMenuEnabled) {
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

		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// is replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument superclass call completes menu setup.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog 2 is the track info view, built once and filled by onPrepareDialog; dialog 3 is
		// the indeterminate progress shown while info loads.
		switch (id) {
			case 2: {
				LayoutInflater createInflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = createInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running task and forgets the
						// pending item, so a later callback finds nothing to continue.
						if (trackInfoLoaderTask != null) {
							trackInfoLoaderTask.cancel(true);
							trackInfoLoaderTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progDialog;
				break;
			}
		}

		// Other ids are handled by the superclass.
		if (dialog == null)
			dialog = super.onCreateDialog(id);

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blinker and any info task are stopped, and the service reference dropped.
		blinkTimer.stop();
		if (trackInfoLoaderTask != null) {
			trackInfoLoaderTask.cancel(true);
			trackInfoLoaderTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio133866_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionHandled = false;
		switch (item.getItemId()) {
			// Only a toast is shown for this option.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				optionHandled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					optionHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					optionHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					optionHandled = true;
				}
				break;
			// The shuffle options leave optionHandled false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Refresh saves the scroll state before expansion replaces the list, then starts the
			// expansion and its spinner.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio133866");
				Analytics.logDetail("Radio", "Refresh", null);
				optionHandled = true;
				break;
			case R.id.share: {
				String messageText = "";
				// The service's now-playing text is preferred unless it is empty or the no_track
				// string; remote items add their uri. Without a track, the playlist's current item
				// is described instead.
				if ((audioService != null) && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track)))
						messageText = getString(R.string.listening_to, currentTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (messageText.length() > 0)
							messageText += " ";
						messageText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					messageText = describeTrack(playlist.getCurrentItem());
				// With no text at all, the app name stands in.
				if (messageText.length() == 0)
					messageText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);

				startActivity(shareIntent);
				optionHandled = true;
				break;
			}

			// Stop is sent to the service only when it is bound, yet the option counts as handled
			// either way.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				optionHandled = true;
				break;
		}

		// Anything not handled above goes to the superclass.
		if (!optionHandled) {
			if (super.onOptionsItemSelected(item))
				optionHandled = true;
		}

		return optionHandled;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		String noticeText;

		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Fills dialog 2 from the trackInfo fields. Each section's heading, divider and
				// text are shown only when the value is non-empty and hidden otherwise, so an
				// empty field leaves no blank row.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							noticeText = trackInfoTitle;
						else
							noticeText = getString(R.string.track_has_no_title);
						titleText.setText(noticeText);
					}

					// The artist, album and year sections follow the same show-or-hide rule as the
					// shoutcast and description sections below.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout; scrolling earlier
							// would be lost before the content has height.
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				// The pending item selects the loader: RemoteTrackInfoTask for live streams,
				// AssetInfoTask for assets and StreamInfoTask for other uris. Every result ends in
				// showTrackInfoDialog, which also removes dialog 3.
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					TrackInfoTask.Listener trackInfoListener;

					if (audioItem.type.isLiveStream()) {
						// A stream whose lookup last failed gets the empty info at once, skipping
						// the network.
						if (isNewTrackInfo(audioItem.uri)) {
							pendingTrackItem = audioItem;
							trackInfoListener = new TrackInfoTask.Listener() {
								@Override
								public final void onTrackInfo(ShoutcastInfo obj) {
									showTrackInfoDialog(audioItem, obj);
								}

								@Override
								public final void onTrackInfoFailed() {
									// Records the failure before showing empty info, so the next
									// request for this stream is answered without a lookup.
									lastBadTrackInfoHtml = audioItem.uri;
									showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
								}

								// Not a listener method: the progress dialog's cancel listener does this.
								public final void onCancelled(AsyncTask asyncTaskObj) {
									trackInfoLoaderTask = null;
									pendingTrackItem = null;
									removeDialog(3);
								}
							};
							RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
							trackInfoLoaderTask = trackInfoTask;
							String[] streamUrlStr = {audioItem.uri};
							trackInfoTask.execute(streamUrlStr);
						} else {
							// Passes ShoutcastInfo.empty(), so only the item title and description
							// are shown.
							showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
						}
					} else {
						// For non-live items the loaded info is not used; both outcomes open the
						// dialog with null info, so only the item title and description appear.
						pendingTrackItem = audioItem;
						trackInfoListener = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(ShoutcastInfo obj) {
								showTrackInfoDialog(audioItem, null);
							}

							@Override
							public final void onTrackInfoFailed() {
								showTrackInfoDialog(audioItem, null);
							}

							// Not a listener method: the progress dialog's cancel listener does this.
							public final void onCancelled(AsyncTask asyncTaskObj) {
								trackInfoLoaderTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						};
						// Asset paths are resolved relative to the playlist folder when it is
						// non-empty, e.g. folder "a" and uri "b.mp3" open "a/b.mp3".
						boolean isLocal = audioItem.isAsset();
						if (isLocal) {
							AssetInfoTask trackInfoTask = new AssetInfoTask(trackInfoListener);
							trackInfoLoaderTask = trackInfoTask;
							try {
								String assetPathStr = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
									assetPathStr = folder + "/" + assetPathStr;
								AssetFileDescriptor assetFD = getAssets().openFd(assetPathStr);
								AssetFileDescriptor[] assetFDArray = {assetFD};
								trackInfoTask.execute(assetFDArray);
							} catch (IOException e) {
								// On failure the pending state is cleared and dialog 3 is removed
								// by a post, so the removal happens after this prepare call
								// returns; the info dialog is not shown.
								e.printStackTrace();
								trackInfoLoaderTask = null;
								pendingTrackItem = null;
								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
							}
						} else {
							StreamInfoTask trackInfoTask = new StreamInfoTask(trackInfoListener);
							trackInfoLoaderTask = trackInfoTask;
							String[] audioItemStr = {audioItem.uri};
							trackInfoTask.execute(audioItemStr);
						}
					}
				} else {
					// Without a pending item there is nothing to load: dialog 3 is removed after
					// prepare returns and the case is logged.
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
					noticeText = "Error (AudioItem null)";
					Analytics.logDetail("Radio", "Show Track Info", noticeText);
				}
				break;
			}

			default:
				break;
		}
		return;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from setRingtoneWithPermission; on a grant the stored track
		// index is used. Others go to the superclass.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, so a refused permission leaves
		// nothing to resume.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both broadcasts are received without any further handling
			if ("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev295341.app289476.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's load, expand, save and error broadcasts and installs each loaded or
	 * expanded playlist in the activity, the service and the adapter.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean startPlayer = false;
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service has no playlist
				// or one matching the old list.
				startPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// Repeat is reset to OFF and shuffle keeps the mode in force before the new
				// playlist replaces the old one.
				Playlist.RepeatMode audioRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode audioShuffle = getShuffleMode();

				Playlist currentPlaylist = Radio133866_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = audioRepeat;
					playlist.shuffleMode = audioShuffle;
					// Syncing first keeps the service's current track when the new list matches;
					// then the adapter is rebuilt, the list saved back to file and the UI
					// refreshed.
					syncPlaylistWithService(playlist);
					setupAdapter();
					savePlaylistToFile();
					if (startPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved playlist is rebuilt by expansion, whose answer comes
				// back to this receiver.
				expandPlaylist();
			} else if ("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The expanded path mirrors the loaded path but does not save or refresh the UI,
				// and it always hides the spinner.
				startPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode audioRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode audioShuffle = getShuffleMode();

				Playlist currentPlaylist = Radio133866_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = audioRepeat;
					playlist.shuffleMode = audioShuffle;
					syncPlaylistWithService(playlist);
					setupAdapter();
					if (startPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; only an expansion error
				// affects the UI, by stopping the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev295341.app289476.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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
	 * Reconciles cache entries with the real files and with playback in the background and returns
	 * whether anything changed; onPostExecute then redraws the list. The radio field provides all
	 * the state and has to be set before execute().
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio133866 radio;

		@Override
		protected final Object doInBackground(Object[] objArr) {
			Playlist currentPlaylist = radio.playlist;
			boolean cacheNeedsSaving = false;
			if ((currentPlaylist != null) && (radio.audioCacheService != null)) {
				// With no network, a downloaded entry also fails the check below and is marked not
				// downloaded.
				boolean networkOK = NetworkUtils.isConnected();
				boolean cachingOK = NetworkUtils.isDownloadAllowed();
				if (radio.audioService != null) {
					// When another playlist is playing, AudioItem.empty() stands in for the
					// playing item, so no entry here matches it.
					boolean playlistPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
					AudioItem playingItem = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int playlistCount = radio.playlist.size();
					for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {
						AudioItem cacheItem = radio.playlist.getItem(i);
						if (cacheItem == null)
							continue;

						String audioPath = cacheItem.uri;
						boolean isPlaying = cacheItem.isSameAs(playingItem);

						// Only entries the cache already knows are reconciled; an unknown uri is
						// skipped here and handled only by the playing-item step below.
						if (radio.audioCacheService.containsItem(audioPath)) {
							CacheItem cachedItem = radio.audioCacheService.getItem(audioPath);
							// Mark the item as not downloaded if its file is gone
							if (cachedItem.downloaded && !(networkOK && radio.cachedFileExists(audioPath))) {
								radio.audioCacheService.setDownloaded(audioPath, false);
								cacheNeedsSaving = true;
							}

							// A QUEUED entry starts downloading when downloads are allowed and the
							// item is downloadable and not live; a PLAYING or STREAMING entry that
							// is not the item playing now is set to STOPPED.
							CacheItem.CacheState cacheState = cachedItem.state;
							if (cachingOK && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
									radio.audioCacheService.download(cacheItem.uri, false, false);
							} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!playlistPlaying || !isPlaying)) {
								radio.audioCacheService.setStatus(audioPath, CacheItem.CacheState.STOPPED);
								cacheNeedsSaving = true;
							}
						}

						// The item now playing gets STREAMING or PLAYING from the service, or
						// PAUSED; any other service state leaves its cache state alone.
						if (playlistPlaying && isPlaying) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming())
									radio.audioCacheService.setStatus(audioPath, CacheItem.CacheState.STREAMING);
								else
									radio.audioCacheService.setStatus(audioPath, CacheItem.CacheState.PLAYING);
								cacheNeedsSaving = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(audioPath, CacheItem.CacheState.PAUSED);
								cacheNeedsSaving = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked; play states are not
					// touched.
					int playlistCount = radio.playlist.size();
					for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {
						AudioItem cacheItem = radio.playlist.getItem(i);
						if (cacheItem == null)
							continue;

						String audioPath = cacheItem.uri;
						if (radio.audioCacheService.containsItem(audioPath)
								&& radio.audioCacheService.getItem(audioPath).downloaded
								&& !(networkOK && radio.cachedFileExists(audioPath))) {
							radio.audioCacheService.setDownloaded(audioPath, false);
							cacheNeedsSaving = true;
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}

			// The boolean result reaches onPostExecute, which redraws the list only when the task
			// was not cancelled.
			return Boolean.valueOf(cacheNeedsSaving);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changedObj) {
			boolean changed = ((Boolean) changedObj).booleanValue();

			if (!isCancelled() && changed) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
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
	 * Routes the service's broadcasts into the title, time text, seek bar, play/pause buttons and
	 * blinker, and redraws the list on state changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped before the action is examined.
			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev295341.app289476.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app289476.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState constant name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

				switch (playbackState) {
					// Preparing shows the new title and the pause button, stops blinking and
					// zeroes the position.
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					// Stopped resets progress and buttons; the title is blanked unless it already
					// shows the no_track string.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					// Playing refreshes the whole UI, which also restarts the position poll.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the blinking time text.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Each state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev295341.app289476.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra reads as 0 and shows "0:00".
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app289476.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev295341.app289476.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. While stopped with a real title showing, the new
				// text is replaced by an empty string to match the Stopped handling above.
				String trackTitle = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.NOW_PLAYING_TEXT");
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null) {
					if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						trackTitle = "";
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev295341.app289476.broadcast.TRACK_CHANGED".equals(action)) {
				// Not used
			} else if ("com.mivorio.dev295341.app289476.broadcast.ERROR".equals(action)) {
				// The service's error message is shown in the title view in place of the track
				// name.
				String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
}
