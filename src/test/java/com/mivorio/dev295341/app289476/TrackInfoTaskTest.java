/*
 * Exercises the remote, asset and stream TrackInfoTask kinds against a local station and
 * Robolectric's media retriever shadow. Each test hands a Result listener, or its own listener, to
 * a task and calls run. run waits for the task's background work and then drains the main looper
 * so the callbacks have fired before any assertion. Result keeps whatever those callbacks
 * received. Station tests bind a StationServer to a free port, and stopStation shuts it down after
 * each test.
 */
package com.mivorio.dev295341.app289476;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev295341.app289476.stubs.StationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private StationServer station;

	/** Records the one callback a task gives. */
	static class Result implements TrackInfoTask.Listener {
		ShoutcastInfo info;
		boolean failed;
		TrackMetadata metadata;
		/**
		 * onMetadata can deliver null, so this flag tells a null result apart from no call at all.
		 */
		boolean gotMetadata;

		@Override
		public void onTrackInfo(ShoutcastInfo info) {
			this.info = info;
		}

		@Override
		public void onTrackInfoFailed() {
			failed = true;
		}

		@Override
		public void onMetadata(TrackMetadata metadata) {
			this.metadata = metadata;
			gotMetadata = true;
		}
	}

	@After
	public void stopStation() {
		if (station != null)
			station.stop();
	}

	/**
	 * Port 0 makes the system pick a free port. The socket is closed on return, so the port is
	 * free either for a station to bind or for a refused connection when nothing binds it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@SafeVarargs
	private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
		// get blocks until the background part ends, and the idle then runs callbacks posted to
		// the main looper.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Result lookUpStation() throws Exception {
		Result result = new Result();
		run(new RemoteTrackInfoTask(result), station.url("/stream"));
		return result;
	}

	@Test
	public void stationStatusGivesShoutcastInfo() throws Exception {
		station = new StationServer(freePort());
		station.currentListeners = 7;
		station.uniqueListeners = 5;
		station.bitrate = 64;
		station.songTitle = "Artist - Song, Part 2";
		station.start();
		Result result = lookUpStation();
		assertEquals(1, result.info.online);
		assertEquals(7, result.info.currentListeners);
		assertEquals(5, result.info.uniqueListeners);
		// Peak and max are not set by this test, so they keep the station's values of 40 and 100.
		assertEquals(40, result.info.peakListeners);
		assertEquals(100, result.info.maxListeners);
		assertEquals(64, result.info.bitrate);
		// The status page's last field is "Artist - Song, Part 2". Expecting it whole means
		// everything after the sixth comma, including this comma, counts as the title.
		assertEquals("Artist - Song, Part 2", result.info.getSongTitle());
	}

	@Test
	public void pageNotInSevenFieldFormFails() throws Exception {
		station = new StationServer(freePort());
		// Only four fields are given, so the lookup must report failure and hand over no info.
		station.put("/7.html", "text/html", "<html><body>12,1,40,100</body></html>".getBytes("UTF-8"));
		station.start();
		Result result = lookUpStation();
		assertEquals(true, result.failed);
		assertNull(result.info);
	}

	@Test
	public void refusedConnectionFails() throws Exception {
		Result result = new Result();
		// Nothing listens on the freshly freed port, so the connection is refused.
		run(new RemoteTrackInfoTask(result), "http://localhost:" + freePort() + "/stream");
		assertEquals(true, result.failed);
	}

	@Test
	public void failureWithDefaultListenerShowsEmptyInfo() throws Exception {
		final ShoutcastInfo[] shown = new ShoutcastInfo[1];
		// Only onTrackInfo is overridden, so the interface's other methods have defaults. On
		// failure, the task is expected to pass the shared ShoutcastInfo.empty() instance to
		// onTrackInfo, which assertSame checks by identity.
		run(new RemoteTrackInfoTask(new TrackInfoTask.Listener() {
			@Override
			public void onTrackInfo(ShoutcastInfo info) {
				shown[0] = info;
			}
		}), "http://localhost:" + freePort() + "/stream");
		assertSame(ShoutcastInfo.empty(), shown[0]);
	}

	private static AssetFileDescriptor assetFile() throws Exception {
		File file = File.createTempFile("track", ".wav");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(StationServer.silentWav(100));
		}
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		// The descriptor covers the whole temp file from offset 0. A 100 ms silent WAV is 800
		// samples, which is 1600 data bytes plus the 44-byte header, so 1644 bytes.
		return new AssetFileDescriptor(pfd, 0, file.length());
	}

	@Test
	public void assetTagsGiveMetadata() throws Exception {
		AssetFileDescriptor afd = assetFile();
		// The shadow matches metadata by data source, so this key must equal what the task passes:
		// the same descriptor, offset 0 and full length.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Result result = new Result();
		run(new AssetInfoTask(result), afd);
		assertEquals("Title", result.metadata.title);
		assertEquals("Artist", result.metadata.artist);
		assertEquals("Album", result.metadata.album);
		assertEquals("1999", result.metadata.year);
	}

	@Test
	public void assetWithoutTagsGivesEmptyFields() throws Exception {
		Result result = new Result();
		run(new AssetInfoTask(result), assetFile());
		// No metadata is registered for this new file, so each field is expected as an empty
		// string rather than null.
		assertEquals("", result.metadata.title);
		assertEquals("", result.metadata.artist);
		assertEquals("", result.metadata.album);
		assertEquals("", result.metadata.year);
	}

	@Test
	public void unreadableRemoteFileGivesNoMetadata() throws Exception {
		String url = "http://localhost:" + freePort() + "/files/track.wav";
		// The shadow throws for this URL with an empty header map, and the task is then expected
		// to call onMetadata with null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		Result result = new Result();
		run(new StreamInfoTask(result), url);
		assertEquals(true, result.gotMetadata);
		assertNull(result.metadata);
	}
}
