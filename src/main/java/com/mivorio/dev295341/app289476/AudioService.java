package com.mivorio.dev295341.app289476;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of a Playlist with MediaPlayer. The screens bind to it, hand it their
 * playlist and drive it with the actions named by the get...Action() methods; it reports back
 * with implicit broadcasts in category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev295341.app289476.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

	/** Set by the screens (3 = radio); sent back with every state change. */
	public int playerType;

	private Playlist playlist;
	private boolean autoPlay;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY the system never restarts the service with a null intent.
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (playlist != null)
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_NEXT.equals(action)) {
			if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.MANUAL))
				startTrack(playlist.getCurrentIndex());
		} else if (ACTION_PREVIOUS.equals(action)) {
			if ((playlist != null) && playlist.previous())
				startTrack(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Playback goes on with the current track; with auto play a stopped service starts the playlist's current item. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay && (state == PlaybackState.Stopped) && (playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()))
			startTrack(playlist.getCurrentIndex());
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while a track is loaded (preparing, playing or paused). */
	public boolean hasTrack() {
		return state != PlaybackState.Stopped;
	}

	/** True when the current track comes over the network rather than from the assets. */
	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	/** The item last started; it stays after a stop. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The title of the current track, or the no_track text when nothing is loaded. */
	public String getNowPlayingText() {
		if (!hasTrack() || (currentItem == null))
			return getString(R.string.no_track);
		return (currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
	}

	/** Position in the current track in ms, or -1 when no track is playing or paused. */
	public int getPosition() {
		if ((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)))
			return player.getCurrentPosition();
		return -1;
	}

	public void stopPlayback() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// An empty text makes the screens show no_track.
		broadcastNowPlayingText("");
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player)
			return;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		// The playlist applies the shuffle and repeat modes; false means the end of the list.
		if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
			startTrack(playlist.getCurrentIndex());
		else
			stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			fail(getString(R.string.playback_error, what, extra));
		return true;
	}

	private void play(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		if (hasTrack() && AudioItem.areSame(item, currentItem)) {
			// The track is already loaded: a paused one resumes, a playing one goes on.
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(index);
	}

	private void pause() {
		if (state != PlaybackState.Playing)
			return;
		player.pause();
		setState(PlaybackState.Paused);
		broadcastPosition(player.getCurrentPosition());
	}

	private void startTrack(int index) {
		releasePlayer();
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			stopPlayback();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		streaming = !item.isAsset();
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		sendBroadcast(newBroadcast("TRACK_CHANGED"));
		broadcastNowPlayingText(getNowPlayingText());
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				// A downloaded copy of a remote file plays from the cache; a live stream or any other
				// remote file by its URL.
				File cached = new File(new AudioCacheMap().generateFilePath(item.uri));
				player.setDataSource((item.isDownloadable() && cached.exists()) ? cached.getPath() : item.uri);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			fail(e.getMessage());
		}
	}

	/** Stops and reports the error; the state ends Stopped. */
	private void fail(String message) {
		stopPlayback();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}

	private void broadcastNowPlayingText(String text) {
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = newBroadcast("POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
		sendBroadcast(intent);
	}

	private static Intent newBroadcast(String name) {
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
