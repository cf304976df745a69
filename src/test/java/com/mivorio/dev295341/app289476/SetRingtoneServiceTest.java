/*
 * Checks that SetRingtoneService makes an AudioItem the default phone ringtone and reports the
 * outcome by broadcast. setUp marks external storage as mounted, starts one local station and
 * registers a receiver that records each RINGTONE_SET or ERROR action it gets. setRingtone sends
 * the same extras the screens send, runs the service's intent handling on the test thread and
 * drains the main looper so that the broadcast reaches the receiver. assertRingtoneSetTo then
 * checks the recorded actions, the IS_RINGTONE flag of the default ringtone's media row and that
 * row's bytes.
 */
package com.mivorio.dev295341.app289476;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.mivorio.dev295341.app289476.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every extra key and broadcast action used here is this prefix plus a suffix.
	 */
	private static final String PREFIX = "com.mivorio.dev295341.app289476.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> actions = new ArrayList<>();
	private StationServer server;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The offset keeps this server off the base port and the two ports after it that startAll
		// uses.
		server = new StationServer(StationServer.basePort() + 12);
		server.start();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// With the default category in the filter, a broadcast matches whether or not it carries
		// that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the service as the screens' setRingtone does. */
	private void setRingtone(AudioItem item) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio133866");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// handleIntent runs the service's work synchronously, so the ringtone is stored before
		// this method returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void remoteFileBecomesTheDefaultRingtone() throws Exception {
		// 300 ms at 8 kHz gives 2400 samples, which is 4800 data bytes plus a 44-byte header, so
		// 4844 bytes in all.
		byte[] wav = StationServer.silentWav(300);
		server.put("/files/bell.wav", "audio/wav", wav);
		setRingtone(new AudioItem(server.url("/files/bell.wav"), "Bell", "", Playlist.TrackType.FILE));

		assertRingtoneSetTo(wav);
	}

	@Test
	public void assetOfAPlaylistBecomesTheDefaultRingtone() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// Index 3 is the fourth track. Its uri is an asset path relative to the Radio133866
		// folder, which is how the expected bytes are read below.
		builder.path = "Radio133866/radio_playlist_289476_295341_133866";
		AudioItem jingle = builder.addTracks(app, R.array.Radio133866_track_files, R.array.Radio133866_track_titles,
				R.array.Radio133866_track_descriptions, R.array.Radio133866_track_types).build().getItem(3);
		setRingtone(jingle);

		assertRingtoneSetTo(read(app.getAssets().open("Radio133866/" + jingle.uri)));
	}

	/** RINGTONE_SET was broadcast, and the default ringtone is a ringtone entry holding these bytes. */
	private void assertRingtoneSetTo(byte[] bytes) throws Exception {
		// The list prints as exactly this only when one RINGTONE_SET arrived. An ERROR or a second
		// broadcast makes the check fail.
		assertEquals("[" + PREFIX + "RINGTONE_SET]", actions.toString());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		ContentResolver resolver = app.getContentResolver();
		// Only the IS_RINGTONE column is asked for, and the value 1 means the row is flagged as a
		// ringtone.
		try (Cursor cursor = resolver.query(ringtone, new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getInt(0));
		}
		assertArrayEquals(bytes, read(resolver.openInputStream(ringtone)));
	}

	private static byte[] read(InputStream stream) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = stream) {
			byte[] buffer = new byte[8192];
			// The input is read in 8 KiB chunks until read reports no more bytes. The stream is
			// closed by the try block even if reading throws.
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	@Test
	public void liveStreamBroadcastsError() {
		// A STREAM item cannot be stored as a file, so the test expects only the ERROR action and
		// no RINGTONE_SET.
		setRingtone(new AudioItem(server.url("/stream"), "Live", "", Playlist.TrackType.STREAM));

		assertEquals("[" + PREFIX + "ERROR]", actions.toString());
	}
}
