/*
 * Runs the download service against a local StationServer and checks which of its broadcasts
 * arrive. setUp starts the server and registers a receiver that collects every PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR intent into a shared list. Each test builds a download intent
 * and runs it, then idles the main looper so queued broadcasts reach the receiver, and finally
 * inspects the list and the target file. The cancel test runs onHandleIntent on its own thread, so
 * the test thread can wait for progress and send CANCEL while the transfer is still running.
 */
package com.mivorio.dev295341.app289476;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;


import com.mivorio.dev295341.app289476.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Every action and extra name below is this prefix plus a fixed suffix; a mismatch makes the
	 * filter or the extras miss without any error.
	 */
	private static final String PREFIX = "com.mivorio.dev295341.app289476.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the receiver adds to it while received() scans it; received() also
	 * holds the list's lock for the whole iteration, which the wrapper alone does not give.
	 */
	private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
	private StationServer server;

	@Before
	public void setUp() throws Exception {
		server = new StationServer(StationServer.basePort() + 10);
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
			filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
		// The receiver only records intents; they reach it when the main looper is idled, so every
		// assertion follows an idle.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The intent AudioCacheService.download starts. */
	private Intent downloadIntent(String url, File to) {
		// OVERWRITE is false and text/html is the one unacceptable type; the error test relies on
		// that list.
		Intent intent = new Intent(app, FileDownloader.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", url);
		intent.putExtra(PREFIX + "extra.TO_PATH", to.getPath());
		intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(PREFIX + "extra.OVERWRITE", false);
		intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
		return intent;
	}

	/**
	 * True if any collected broadcast has this action suffix; order and count are ignored.
	 */
	private boolean received(String action) {
		synchronized (broadcasts) {
			for (Intent intent : broadcasts)
				if ((PREFIX + "FileDownloader.broadcast." + action).equals(intent.getAction()))
					return true;
		}
		return false;
	}

	@Test
	public void cancelStopsTheDownloadAndBroadcastsCancelled() throws Exception {
		// 32 << 20 is 33,554,432 zero bytes (32 MiB), large enough that the transfer is still
		// under way when CANCEL arrives.
		server.put("/files/long.wav", "audio/wav", new byte[32 << 20]);
		String url = server.url("/files/long.wav");
		File to = new File(app.getCacheDir(), "long.wav");
		// Built without an intent, so onHandleIntent can be called directly on a worker thread
		// while onStartCommand is called from this thread.
		final FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
		final Intent download = downloadIntent(url, to);
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				service.onHandleIntent(download);
			}
		});
		worker.start();
		// Cancel as AudioCacheService.cancelDownload does, once the download is under way.
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the first PROGRESS; idling the main looper is what delivers
		// broadcasts, so without it the loop would always run to the timeout.
		while (!received("PROGRESS") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1);
		}
		Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		cancel.putExtra(PREFIX + "extra.FROM_URI", url);
		// The worker is still inside onHandleIntent, so CANCEL goes through onStartCommand (start
		// id 2) rather than waiting its turn in the queue.
		service.onStartCommand(cancel, 0, 2);
		// If the download ignored the cancel, the join gives up after 10 s and the isAlive
		// assertion fails.
		worker.join(10000);
		// The queue hands the CANCEL on to onHandleIntent too, where it is no download.
		service.onHandleIntent(cancel);
		// Delivers the broadcasts from both calls before the assertions.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(worker.isAlive());
		assertTrue(received("CANCELLED"));
		assertFalse(received("DOWNLOADED"));
		assertFalse(received("ERROR"));
		// No partly written file may remain after a cancel.
		assertFalse(to.exists());
	}

	@Test
	public void unacceptableContentTypeBroadcastsError() {
		// The type carries a charset parameter, and the test still expects it to match the
		// text/html entry.
		server.put("/files/page.wav", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
		String url = server.url("/files/page.wav");
		File to = new File(app.getCacheDir(), "page.wav");
		// handleIntent runs the intent synchronously on this thread, so there is no worker to wait
		// for.
		Robolectric.buildIntentService(FileDownloader.class, downloadIntent(url, to)).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one broadcast: a rejected type must produce the ERROR and no PROGRESS before it.
		assertEquals(1, broadcasts.size());
		Intent error = broadcasts.get(0);
		assertEquals(PREFIX + "FileDownloader.broadcast.ERROR", error.getAction());
		assertEquals(url, error.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertFalse(to.exists());
	}
}
