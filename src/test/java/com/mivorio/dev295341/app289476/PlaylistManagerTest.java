/*
 * Exercises the playlist manager services through their LOAD, SAVE, EXPAND and CANCEL intents.
 * Each test checks the broadcast sent, the STATUS stored in shared preferences and the static
 * current playlist. setUp registers one receiver for the Radio133866 broadcasts and the
 * Radio133917 ERROR, and starts the local stations that EXPAND fetches lists from. Tests call
 * onHandleIntent directly; last() then idles the main looper and returns the newest broadcast.
 * Expansion reads its resource arrays through ArraysManager, and the cancel cases run EXPAND on a
 * worker thread against a socket that never answers, so CANCEL lands mid-request.
 */
package com.mivorio.dev295341.app289476;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import com.mivorio.dev295341.app289476.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Radio133866_PlaylistManager (and Radio133917's for a cancel) driven with the intents Radio133866 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are this prefix plus "action.", broadcasts plus "broadcast."; status() also derives
     * the preferences name from it.
     */
    private static final String PREFIX = "com.mivorio.dev295341.app289476.Radio133866.PlaylistManager.";
    private static final String PREFIX_133917 = "com.mivorio.dev295341.app289476.Radio133917.PlaylistManager.";
    /**
     * One extra prefix is shared by both managers.
     */
    private static final String EXTRA = "com.mivorio.dev295341.app289476.PlaylistManager.extra.";
    private static final String FILE = "Radio133866_playlist.json";
    /**
     * The playlist path; its first segment is expected back as the loaded playlist's folder.
     */
    private static final String ID = "Radio133866/radio_playlist_289476_295341_133866";

    /**
     * Filled only from the main looper and read after idling, so no locking is used.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;
    private StationServer[] stations;

    /**
     * The real manager with track arrays given by the test, so each case names its own lists.
     * The ids 1..4 index these arrays.
     */
    public static class ArraysManager extends Radio133866_PlaylistManager {
        /**
         * Static so expand() can set it before a service instance exists; both subclasses read it,
         * and each expand() call replaces it.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }

        /**
         * Wraps the real Resources and replaces only getStringArray: id n returns arrays[n-1], so
         * ids 1..4 give urls, titles, descriptions and types as expand() lays them out. Any other
         * id throws ArrayIndexOutOfBoundsException.
         */
        static Resources withArrays(Resources res) {
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    /**
     * The same array override for the Radio133917 manager, so its cancel test reads the arrays
     * that expand() sets.
     */
    public static class ArraysManager133917 extends Radio133917_PlaylistManager {
        @Override
        public Resources getResources() {
            return ArraysManager.withArrays(super.getResources());
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addAction(PREFIX_133917 + "broadcast.ERROR");
        // A filter with this category also matches broadcasts that carry CATEGORY_DEFAULT; a
        // filter without it would drop them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // EXPAND urls point at these stations; tearDown stops every one.
        stations = StationServer.startAll();
    }

    @After
    public void tearDown() {
        for (StationServer station : stations) {
            station.stop();
        }
    }

    private Radio133866_PlaylistManager manager(Class<? extends Radio133866_PlaylistManager> type) {
        // create() runs onCreate only; nothing is queued, and tests call onHandleIntent
        // themselves.
        return Robolectric.buildService(type).create().get();
    }

    private Intent action(String name) {
        // Targets the 133866 manager; every action carries the playlist file name.
        Intent intent = new Intent(PREFIX + "action." + name, null, context, Radio133866_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private Intent load(long maxAge) {
        Intent intent = action("LOAD");
        // Max age in milliseconds; the tests pass 86400000, one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** EXPAND as expandPlaylist() sends it, after handing over the skeleton playlist. */
    private Intent expand(String... listUrls) {
        // EXPAND works on the current playlist, so a skeleton holding only the path is installed
        // in both managers first.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = ID;
        Radio133866_PlaylistManager.setCurrentPlaylist(builder.build());
        Radio133917_PlaylistManager.setPlaylist(Radio133866_PlaylistManager.getCurrentPlaylist());
        String[] titles = new String[listUrls.length];
        String[] descriptions = new String[listUrls.length];
        String[] types = new String[listUrls.length];
        for (int i = 0; i < listUrls.length; i++) {
            titles[i] = "List " + i;
            descriptions[i] = "";
            types[i] = "playlist";
        }
        // The order matches resource ids 1..4 below: urls, titles, descriptions, types, with every
        // entry typed "playlist".
        ArraysManager.arrays = new String[][] {listUrls, titles, descriptions, types};
        Intent intent = action("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        // With this set, a successful expand is followed by PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED, as the expand test checks.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private String status(String prefix) {
        // The preferences name is the prefix without its trailing dot, e.g.
        // "com.mivorio.dev295341.app289476.Radio133866.PlaylistManager".
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private Intent last() {
        // Idles first so pending broadcasts arrive; throws IndexOutOfBoundsException if none did.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void savePlaylist(String... files) {
        String[] types = new String[files.length];
        // Each url also serves as its own title and description, and every track is typed "file"
        // before a real manager saves the list.
        java.util.Arrays.fill(types, "file");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Radio");
        Radio133866_PlaylistManager.setCurrentPlaylist(builder.addTracks(files, files, files, types).build());
        manager(Radio133866_PlaylistManager.class).onHandleIntent(action("SAVE"));
    }

    @Test
    public void saveThenLoadGivesTheSameTracks() {
        savePlaylist("http://localhost/a.mp3", "http://localhost/b.mp3");
        // Clears the in-memory playlist, so the asserted one can only come from the file.
        Radio133866_PlaylistManager.setCurrentPlaylist(null);

        manager(Radio133866_PlaylistManager.class).onHandleIntent(load(86400000L));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        // FRESH because the file was just written, well inside the one-day limit.
        assertEquals("FRESH", status(PREFIX));
        Playlist loaded = Radio133866_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("http://localhost/b.mp3", loaded.getItem(1).uri);
        // The folder is the first path segment of ID, not the "Radio" given to the builder.
        assertEquals("Radio133866", loaded.folder);
    }

    @Test
    public void loadOfAFileOlderThanMaxAgeIsStale() {
        savePlaylist("http://localhost/a.mp3");
        // Backdates the file two days: 2 * 86400000 = 172800000 ms, past the 86400000 ms limit, so
        // LOAD reports STALE.
        context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        manager(Radio133866_PlaylistManager.class).onHandleIntent(load(86400000L));

        Intent result = last();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithoutAFileIsNotFound() {
        manager(Radio133866_PlaylistManager.class).onHandleIntent(load(86400000L));

        Intent result = last();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAnUnreadableFileIsErrorLoading() throws Exception {
        java.io.OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        // A lone "{" is truncated JSON, so reading the file fails.
        out.write("{".getBytes("UTF-8"));
        out.close();

        manager(Radio133866_PlaylistManager.class).onHandleIntent(load(86400000L));

        Intent result = last();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        // The failure is stored as the status as well as broadcast.
        assertEquals("ERROR_LOADING", status(PREFIX));
    }

    @Test
    public void expandFetchesM3uAndPlsAndSaves() {
        manager(ArraysManager.class).onHandleIntent(
                expand(stations[0].url("/lists/more.m3u"), stations[0].url("/lists/more.pls")));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = Radio133866_PlaylistManager.getCurrentPlaylist();
        // Three tracks in total from the m3u and pls lists; the stations' list contents decide the
        // titles and urls checked below.
        assertEquals(3, expanded.size());
        assertEquals("Track One", expanded.getItem(0).title);
        assertEquals(stations[0].url("/files/track2.wav"), expanded.getItem(2).uri);
        assertTrue(expanded.getItem(2).isDownloadable());
        // last() here is PLAYLIST_SAVED, sent after the EXPANDED broadcast checked above.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals("SAVED", status(PREFIX));
        assertTrue(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandOfAMissingListIsAnError() {
        // A list the station does not serve, so EXPAND ends in ERROR_EXPANDING.
        manager(ArraysManager.class).onHandleIntent(expand(stations[0].url("/lists/none.m3u")));

        Intent result = last();
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringExpandIsCancelledExpanding() throws Exception {
        Radio133866_PlaylistManager manager = manager(ArraysManager.class);
        // The manager's own onHandleIntent is passed as a Consumer, so one helper serves both
        // manager classes.
        cancelDuringExpand(PREFIX, manager, manager::onHandleIntent);
    }

    @Test
    public void radio133917CancelDuringExpandIsCancelledExpanding() throws Exception {
        Radio133917_PlaylistManager manager = Robolectric.buildService(ArraysManager133917.class).create().get();
        cancelDuringExpand(PREFIX_133917, manager, manager::onHandleIntent);
    }

    @Test
    public void cancelBeforeExpandIsCancelledExpanding() {
        Radio133866_PlaylistManager manager = manager(ArraysManager.class);
        // CANCEL arrives before any EXPAND runs; the EXPAND that follows must still end as
        // CANCELLED_EXPANDING, so the cancel is kept rather than dropped.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand(stations[0].url("/lists/more.m3u")));
        assertCancelledOnce(PREFIX);
    }

    /** CANCEL while EXPAND waits on the list: exactly one error, CANCELLED_EXPANDING, which is the stored status. */
    private void cancelDuringExpand(String prefix, Service manager, final Consumer<Intent> handler) throws Exception {
        // A station that takes the request and never answers keeps the manager in EXPAND.
        final ServerSocket silent = new ServerSocket(0);
        // Port 0 lets the OS pick a free port; setAction swaps in the EXPAND action of the manager
        // under test.
        final Intent intent = expand("http://localhost:" + silent.getLocalPort() + "/list.m3u")
                .setAction(prefix + "action.EXPAND");
        Thread worker = new Thread() {
            @Override
            public void run() {
                handler.accept(intent);
            }
        };
        worker.start();
        // Accepting and reading one byte proves the manager has connected and sent its request
        // before CANCEL is issued.
        Socket request = silent.accept();
        request.getInputStream().read();

        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        // If CANCEL did not end the blocked request, the join gives up after 10 s and the error
        // count check fails.
        worker.join(10000);
        // The sockets are closed only after the join, so the CANCEL, not a dropped connection, is
        // what ends the request.
        request.close();
        silent.close();
        assertCancelledOnce(prefix);
    }

    /**
     * Counts ERROR broadcasts for this prefix only; a second error after the cancel would fail the
     * size check.
     */
    private void assertCancelledOnce(String prefix) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> errors = new ArrayList<Intent>();
        for (Intent broadcast : broadcasts) {
            if ((prefix + "broadcast.ERROR").equals(broadcast.getAction())) {
                errors.add(broadcast);
            }
        }
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNotNull(errors.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("CANCELLED_EXPANDING", status(prefix));
    }
}
