/*
 * Runs one refresh check on six screen activities, one test instance per class listed in
 * screens(), with the three local stations started before each test and stopped after it. The test
 * opens the screen, counts its list rows, replaces the station's .m3u and .pls files with longer
 * lists, switches shuffle on, taps refresh, and then waits for the host and the main looper before
 * it compares row counts, playlist size and shuffle mode.
 */
package com.mivorio.dev295341.app289476;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.mivorio.dev295341.app289476.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Refresh of the screens whose playlist names a remote playlist: the playlist is expanded again. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RefreshScreenTest {

	/**
	 * The name pattern labels each run with its screen class, so a failure shows which screen
	 * broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][]{
				{Radio133896.class}, {Radio133906.class}, {Radio235799.class}, {Radio235801.class}, {Radio235803.class}, {Radio235805.class},
		});
	}

	private final Class<? extends MivorioActivity> screenClass;
	private StationServer[] stations;

	public RefreshScreenTest(Class<? extends MivorioActivity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void startStations() throws Exception {
		stations = StationServer.startAll();
	}

	@After
	public void stopStations() {
		for (StationServer station : stations)
			station.stop();
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		AppHost host = new AppHost();
		MivorioActivity activity = Robolectric.buildActivity(screenClass).setup().get();
		host.settle();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The baseline is counted after the first settle, so it already includes the playlist
		// expanded at start.
		int rows = list.getAdapter().getItemCount();

		// The station's lists gain a track each; refresh fetches them.
		stations[0].put("/lists/more.m3u", "audio/x-mpegurl", ("#EXTM3U\n" + stations[0].url("/files/track1.wav") + "\n"
				+ stations[0].url("/files/track2.wav") + "\n" + stations[0].url("/files/track3.wav") + "\n").getBytes(StandardCharsets.UTF_8));
		stations[0].put("/lists/more.pls", "audio/x-scpls", ("[playlist]\nFile1=" + stations[0].url("/files/track2.wav")
				+ "\nFile2=" + stations[0].url("/files/track3.wav") + "\nNumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8));
		// Shuffle is switched on before the refresh, so the last assertion checks that the rebuilt
		// playlist keeps the mode set before it.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		host.settle();
		// Main-looper work still pending after settle must run before the adapter is read, or the
		// old row count may still be seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rows + 1, list.getAdapter().getItemCount());
		// The adapter and the service must hold the same playlist length after the refresh.
		assertEquals(list.getAdapter().getItemCount(), host.service.getPlaylist().size());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getPlaylist().shuffleMode);
	}
}
