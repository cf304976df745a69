/*
 * Drives AudioService through start-command actions under Robolectric, where ShadowMediaPlayer
 * plays each source from registered media info and a receiver records every broadcast the service
 * sends. setUp gives all four URLs a 10 s duration and 100 ms preparation delay, binds the
 * service, hands it a four-track playlist (one stream, three files) and turns autoplay off. Tests
 * send actions and advance the main looper's clock, so preparation, position and track ends happen
 * on demand, then check getters and recorded broadcast extras.
 */
package com.mivorio.dev295341.app289476;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.mivorio.dev295341.app289476.";
	/**
	 * Index 0 is the live stream and 1 to 3 are files, matching the titles and types given in
	 * setUp.
	 */
	private static final String[] URLS = { "http://localhost:8765/stream", "http://localhost:8765/files/a.wav",
			"http://localhost:8765/files/b.wav", "http://localhost:8765/files/c.wav" };

	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The host's part: what the shadow MediaPlayer knows of each source (duration, preparation delay).
		for (String url : URLS)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 100));
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		for (String name : new String[] { "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(P + "broadcast." + name);
		// A broadcast carrying categories matches only a filter holding each of them, so the
		// filter also lists DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		// Bound as the screens bind it, then given a playlist made by the real builder.
		Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
		bind.putExtra(P + "extra.PLAYER_TYPE", 3);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder's serviceRef gives the instance the controller created; the first test checks
		// the two are the same.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
		service.setPlaylist(new Playlist.PlaylistBuilder("Radio/list", "List")
				.addTracks(URLS, new String[] { "Live", "A", "B", "C" }, new String[4],
						new String[] { "stream", "file", "file", "file" }).build());
		service.playerType = 3;
		service.setAutoPlay(false);
	}

	/**
	 * A negative index sends no TRACK_INDEX extra; commands go through the controller to the same
	 * instance.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, service.getClass());
		if (trackIndex >= 0)
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, 1);
	}

	private void idle(long millis) {
		// Moves the main looper's clock forward, running whatever the service and shadow player
		// scheduled within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> received(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts)
			if ((P + "broadcast." + action).equals(intent.getAction()))
				values.add(String.valueOf(intent.getExtras() == null ? null : intent.getExtras().get(P + "extra." + extra)));
		return values;
	}

	@Test
	public void playsLiveStreamAndBroadcastsStateAndTitle() {
		assertSame(controller.get(), service);
		send(service.getPlayAction(), 0);
		// Still Preparing, because the 100 ms preparation delay has not passed; idling 200 ms gets
		// past it.
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		idle(200);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertTrue(service.isStreaming());
		assertEquals("Live", service.getNowPlayingText());
		assertEquals(Arrays.asList("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList("3", "3"), received("STATE_CHANGED", "PLAYER_TYPE"));
		assertEquals(Arrays.asList("Live"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
	}

	@Test
	public void pauseResumeAndStop() {
		send(service.getPlayAction(), 1);
		idle(200);
		// 200 ms covers preparation, then 2000 ms of playback, so position is at least 2000.
		idle(2000);
		int position = service.getPosition();
		assertTrue(position >= 2000);
		send(service.getPauseAction(), -1);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(Arrays.asList(String.valueOf(position)), received("POSITION_CHANGED", "SEEK_POSITION"));
		idle(1000);
		assertEquals(position, service.getPosition());
		send(service.getPlayAction(), 1);
		// Playing the paused index resumes at once, with no new Preparing state, and position
		// continues from where it stopped.
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		idle(1000);
		assertEquals(position + 1000, service.getPosition());
		send(service.getStopAction(), -1);
		assertEquals(-1, service.getPosition());
		assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), received("STATE_CHANGED", "STATE"));
		// The stop broadcast carries an empty text while getNowPlayingText returns the no_track
		// string.
		assertEquals(Arrays.asList("A", ""), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
	}

	@Test
	public void endOfTrackFollowsRepeatAndShuffle() {
		Playlist playlist = service.getPlaylist();
		send(service.getPlayAction(), 1);
		idle(200);
		// 10000 ms plays track 1 to its end, so the list moves on to track 2.
		idle(10000);
		assertEquals("OFF: next track", 2, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// 10200 ms covers 100 ms preparation plus the 10000 ms track, with margin.
		idle(10200);
		assertEquals("ONE_TRACK: same track", 2, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		send(service.getPlayAction(), 3);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(10200);
		assertEquals("ALL_TRACKS: first after the last", 0, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		send(service.getPlayAction(), 3);
		idle(10200);
		int index = playlist.getCurrentIndex();
		// The upper bound 3 excludes the track that just ended.
		assertTrue("SHUFFLE: another track of the list", index >= 0 && index < 3);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		send(service.getPlayAction(), 3);
		idle(10200);
		// With repeat OFF and sequential order, ending the last track stops playback.
		assertEquals("OFF: stops after the last", AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void mediaErrorAndFailedPrepareBroadcastErrorAndStop() {
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 100);
		// Error with what 1 and extra -1004 at 500 ms into playback; idling 1000 ms reaches it
		// after the 100 ms preparation.
		failing.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[1]), failing);
		// setDataSource for track 2 throws, so its play command stops without any idle.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[2]), new IOException("Cannot open"));

		send(service.getPlayAction(), 1);
		idle(1000);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		send(service.getPlayAction(), 2);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(Arrays.asList(context.getString(R.string.playback_error, 1, -1004), "Cannot open"),
				received("ERROR", "ERROR_MESSAGE"));
	}

	@Test
	public void downloadedFilePlaysFromTheCache() throws IOException {
		// An empty file at the path the cache map generates for track 1 counts as a cached
		// download here.
		File cached = new File(new AudioCacheMap().generateFilePath(URLS[1]));
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 100));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records the shadow of each MediaPlayer created, to read back which source the service
		// used.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		send(service.getPlayAction(), 1);
		idle(200);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		// The first player opened the local path rather than URL 1.
		assertEquals(DataSource.toDataSource(cached.getPath()), players.get(0).getDataSource());
	}

	@Test
	public void formatsTimes() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 65000 ms is 65 s, so 1:05; 3725000 ms is 3725 s, 1 hour 2 minutes 5 seconds, so the hour
		// form appears.
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}
}
