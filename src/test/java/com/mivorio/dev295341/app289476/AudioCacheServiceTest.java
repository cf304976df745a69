/*
 * Tests AudioCacheService under Robolectric against a local StationServer, with a receiver
 * collecting every AudioCache broadcast so tests can read the status sequence and the last action.
 * Robolectric only records the services a service starts, so helpers pull that intent and run
 * FileDownloader, AudioCacheSaver or AudioCacheLoader by hand, then idle the main looper so their
 * results come back. Cases: download then delete, a delete whose task ends after onDestroy, and a
 * cache saved by one service and loaded by another.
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

import com.mivorio.dev295341.app289476.CacheItem.CacheState;
import com.mivorio.dev295341.app289476.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.mivorio.dev295341.app289476.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private StationServer server;

	@Before
	public void setUp() throws Exception {
		server = new StationServer(StationServer.basePort() + 11);
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "SAVED", "LOADED"})
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		// Registered on the application, so broadcasts from any service instance in a test land in
		// the same list.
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

	private AudioCacheService startCacheService(String action, String extra, String value) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra." + extra, value);
		// Runs create, then startCommand with flags 0 and start id 1; the returned instance is the
		// one the tests query.
		return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
	}

	/**
	 * STATUS extras of STATUS_CHANGE broadcasts in arrival order, e.g. [QUEUED, DOWNLOADING,
	 * DOWNLOADED] after one download.
	 */
	private List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts)
			if ((PREFIX + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction()))
				statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
		return statuses;
	}

	private String lastAction() {
		// Throws IndexOutOfBoundsException while no broadcast has arrived, since size() - 1 is
		// then -1.
		return broadcasts.get(broadcasts.size() - 1).getAction();
	}

	/** DOWNLOAD of the url, with the FileDownloader the service starts run as the system runs it. */
	private AudioCacheService downloaded(String url) {
		AudioCacheService service = startCacheService("DOWNLOAD", "FROM_URI", url);
		// The intent the service started for FileDownloader; nothing runs it unless the test does.
		Intent download = shadowOf(service).getNextStartedService();
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
		// Delivers what the download posted to the main thread, such as its status broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** DELETE of the url, then the main looper run until the deletion task has reported back. */
	private void delete(AudioCacheService service, String url, boolean destroyFirst) throws InterruptedException {
		Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
		delete.putExtra(PREFIX + "extra.FROM_URI", url);
		service.onStartCommand(delete, 0, 2);
		if (destroyFirst)
			service.onDestroy();
		long end = System.currentTimeMillis() + 5000;
		// Polls every 5 ms for up to 5 s, idling the looper so the DELETED broadcast gets
		// delivered; on timeout it simply returns and the caller's lastAction check fails.
		while (!lastAction().endsWith("DELETED") && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadCachesTheFileAndDeleteRemovesIt() throws Exception {
		byte[] wav = StationServer.silentWav(500);
		server.put("/files/show.wav", "audio/wav", wav);
		String url = server.url("/files/show.wav");
		AudioCacheService service = downloaded(url);

		File file = new File(service.getFilePath(url));
		// A length equal to the served bytes means the whole body was written to the cache path.
		assertEquals(wav.length, file.length());
		assertTrue(service.hasFile(url));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses().toString());
		assertEquals(PREFIX + "AudioCache.broadcast.DOWNLOADED", lastAction());

		delete(service, url, false);
		assertEquals(PREFIX + "AudioCache.broadcast.DELETED", lastAction());
		assertFalse(file.exists());
		assertFalse(service.hasFile(url));
		// After deletion the status for the URL reads READY again.
		assertEquals(CacheState.READY, service.getStatus(url));
	}

	@Test
	public void deleteThatEndsAfterTheServiceIsDestroyedStillReportsDeleted() throws Exception {
		server.put("/files/show.wav", "audio/wav", StationServer.silentWav(500));
		String url = server.url("/files/show.wav");
		AudioCacheService service = downloaded(url);
		File file = new File(service.getFilePath(url));

		// destroyFirst calls onDestroy right after the DELETE command, before any looper idle.
		delete(service, url, true);
		assertEquals(PREFIX + "AudioCache.broadcast.DELETED", lastAction());
		assertFalse(file.exists());
	}

	@Test
	public void savedCacheLoadsIntoANewService() {
		String url = server.url("/files/track1.wav");
		// A START command with an empty FILENAME yields a created service whose entries are then
		// set directly.
		AudioCacheService first = startCacheService("START", "FILENAME", "");
		first.setPath(url, "/cache/track1.wav");
		first.setDownloaded(url, true);
		first.setStatus(url, CacheState.READY);
		// SAVE_CACHE names the file; the service starts AudioCacheSaver, which the test runs two
		// lines below.
		first.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
				.putExtra(PREFIX + "extra.FILENAME", "test_cache.dat"), 0, 2);
		Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(first).getNextStartedService()).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PREFIX + "AudioCache.broadcast.SAVED", lastAction());

		// A separate service instance, so everything asserted below must come from the saved file.
		AudioCacheService second = startCacheService("LOAD_CACHE", "FILENAME", "test_cache.dat");
		Robolectric.buildIntentService(AudioCacheLoader.class, shadowOf(second).getNextStartedService()).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PREFIX + "AudioCache.broadcast.LOADED", lastAction());
		assertTrue(second.containsItem(url));
		assertTrue(second.hasFile(url));
		// Path and status come back as set on the first service; /cache/track1.wav is never
		// written to disk here.
		assertEquals("/cache/track1.wav", second.getFilePath(url));
		assertEquals(CacheState.READY, second.getStatus(url));
	}
}
