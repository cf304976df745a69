/*
 * Runs one set of UI tests for each radio screen class in screens(). setUp starts the local
 * stations and an AppHost, then builds and sets up the screen's activity. Tests act as a user
 * would, through row taps, the long-press menu, options items and the drawer, and check the
 * AudioService's playlist and playback state, shown texts and dialogs, started intents and stored
 * preferences. settle() follows each action, and awaitInfoDialogShown polls because the track-info
 * lookup finishes off the main thread. Resource names come from the screen's simple class name, so
 * each screen needs matching string and array resources.
 */
package com.mivorio.dev295341.app289476;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev295341.app289476.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the radio screens, driven through their UI, with the stations on localhost and the
 * host's part done by AppHost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RadioScreenTest {
	private static final String PREFIX = "com.mivorio.dev295341.app289476.";

	/**
	 * The name "{0}" labels each run with its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][]{
				{Radio133866.class}, {Radio133896.class}, {Radio133905.class}, {Radio133906.class}, {Radio133910.class}, {Radio235799.class},
				{Radio235800.class}, {Radio235801.class}, {Radio235802.class}, {Radio235803.class}, {Radio235804.class}, {Radio235805.class},
		});
	}

	private StationServer[] stations;

	private final Class<? extends MivorioActivity> screenClass;
	/**
	 * AppHost supplies the application and the AudioService the screens use.
	 */
	private AppHost host;
	private Application app;
	private AudioService service;
	private ActivityController<? extends MivorioActivity> controller;
	private MivorioActivity activity;

	public RadioScreenTest(Class<? extends MivorioActivity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() throws Exception {
		stations = StationServer.startAll();
		host = new AppHost();
		app = host.app;
		service = host.service;
		// setup() takes the activity through create, start and resume to visible before the first
		// settle().
		controller = Robolectric.buildActivity(screenClass).setup();
		activity = controller.get();
		settle();
	}

	@After
	public void stopStations() {
		for (StationServer station : stations)
			station.stop();
	}

	private void settle() {
		host.settle();
	}

	private int res(String type, String suffix) {
		// A resource named after the screen: for Radio133866 with "_track_files" this is the array
		// Radio133866_track_files; getIdentifier returns 0 if none exists.
		return app.getResources().getIdentifier(screenClass.getSimpleName() + suffix, type, app.getPackageName());
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private View row(int index) {
		// Scrolling and idling make the RecyclerView bind the row; an unbound row gives a null
		// holder and this throws.
		list().scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Playlist playlist() {
		return service.getPlaylist();
	}

	/** Index of the first track of the given kind in the screen's playlist. */
	private int indexOf(String kind) {
		for (int i = 0; i < playlist().size(); i++) {
			AudioItem item = playlist().getItem(i);
			// "stream" matches live streams, "asset" matches assets, and any other kind matches
			// downloadable items.
			if (kind.equals("stream") ? item.type.isLiveStream() : kind.equals("asset") ? item.isAsset() : item.isDownloadable())
				return i;
		}
		throw new AssertionError("no " + kind + " track");
	}

	/** Long-press menu of a row, built as the view builds it, then the item with the given title. */
	private void chooseContextItem(int index, int titleRes) {
		// The framework's internal menu class lets createContextMenu fill a real menu, as a long
		// press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		String title = app.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Matched by title text; the first item whose title equals the string is selected.
			if (title.contentEquals(item.getTitle())) {
				activity.onContextItemSelected(item);
				settle();
				return;
			}
		}
		throw new AssertionError("no context item " + title);
	}

	@Test
	public void opensWithTitleAndRowsAndPlaysFirstTrack() {
		assertEquals(app.getString(res("string", "_activity_title")), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(playlist().size(), list().getAdapter().getItemCount());
		// The playlist must hold at least one track per entry in the screen's track file array.
		assertTrue(playlist().size() >= app.getResources().getStringArray(res("array", "_track_files")).length);
		for (int i = 0; i < playlist().size(); i++)
			assertEquals(playlist().getItem(i).title, ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		// After setup the first track is current and playing without any tap.
		assertEquals(0, playlist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void tapPlaysTrackAndControlsFollow() {
		int index = indexOf("file");
		row(index).performClick();
		settle();
		assertEquals(index, playlist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(playlist().getItem(index).title, text(R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		// 3100 ms of looper time moves the shown position past three seconds, displayed as "0:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals("0:03", text(R.id.time_current));

		activity.findViewById(R.id.pause).performClick();
		settle();
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		// While paused the current-time view is expected to blink, so its visibility must differ
		// between two 600 ms steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals(shown, time.getVisibility());

		activity.findViewById(R.id.play).performClick();
		settle();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(View.VISIBLE, time.getVisibility());

		activity.findViewById(R.id.stop).performClick();
		settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoShowsStationStatus() throws Exception {
		// Opens track info for the first live stream through its long-press menu.
		chooseContextItem(indexOf("stream"), R.string.audio_context_menu_track_info);
		Dialog dialog = awaitInfoDialogShown();
		// The first dialog shown is a progress dialog while the lookup runs.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().contains("Station Song"));
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		// The counts 12 and 9 and the bitrate 128 go through the same string resources as the
		// screen uses, so the check does not depend on wording.
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void trackInfoShowsFileDetails() throws Exception {
		int asset = indexOf("asset");
		chooseContextItem(asset, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitInfoDialogShown();
		assertEquals(playlist().getItem(asset).title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(playlist().getItem(asset).description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void failingStationShowsNoStatusAndIsNotAskedAgain() throws Exception {
		// The track on stations[2], the station the test treats as failing.
		int broken = brokenStationIndex();
		chooseContextItem(broken, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitInfoDialogShown();
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		// Exactly one status request reached that station.
		assertEquals(1, stations[2].statusRequests);
		close(dialog);

		chooseContextItem(broken, R.string.audio_context_menu_track_info);
		assertTrue(awaitInfoDialogShown().isShowing());
		// Reopening shows the dialog without a second request, so the failure is kept and the
		// station is not asked again.
		assertEquals(1, stations[2].statusRequests);
	}

	/** Closes the info dialog with its button, as the user does. */
	private void close(Dialog dialog) {
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private int brokenStationIndex() {
		for (int i = 0; i < playlist().size(); i++) {
			if (playlist().getItem(i).uri.startsWith(stations[2].url("/")))
				return i;
		}
		throw new AssertionError("no track on the broken station");
	}

	/** Waits for the track-info lookup, which runs off the main thread, to show its dialog. */
	private Dialog awaitInfoDialogShown() throws InterruptedException {
		// Up to 250 rounds with a 20 ms sleep each, about 5 s plus settle time, before failing.
		for (int i = 0; i < 250; i++) {
			settle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// title_text tells the info dialog apart from the progress dialog shown first.
			if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null))
				return dialog;
			Thread.sleep(20);
		}
		throw new AssertionError("no track info dialog");
	}

	@Test
	public void shareSendsListeningText() {
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text must begin with listening_to formatted with an empty argument, and it must
		// contain the current item's uri.
		assertTrue(text, text.startsWith(app.getString(R.string.listening_to, "")));
		assertTrue(text, text.contains(service.getCurrentItem().uri));

		int file = indexOf("file");
		chooseContextItem(file, R.string.audio_context_menu_share);
		send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(playlist().getItem(file).title));
	}

	@Test
	public void menuSetsModesAndStops() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
		// The modes persist in the AudioActivity preferences under PLAYLIST_MODE and REPEAT_MODE.
		android.content.SharedPreferences prefs = app.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.stop);
		settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void indicatorsToggleShuffleAndCycleRepeat() {
		tapIndicator(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		tapIndicator(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
		// Each tap moves repeat to the next mode in this order, ending back at OFF.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			tapIndicator(R.id.indicator_repeat);
			assertEquals(mode, playlist().repeatMode);
		}
	}

	/** The layouts hold no indicator views, so a view with the indicator's id goes to the screen's click handler. */
	private void tapIndicator(int id) {
		View indicator = new View(activity);
		indicator.setId(id);
		((View.OnClickListener) activity).onClick(indicator);
	}

	@Test
	public void rotationKeepsState() throws Exception {
		String title = text(R.id.track_title);
		chooseContextItem(indexOf("stream"), R.string.audio_context_menu_track_info);
		awaitInfoDialogShown();

		// recreate() destroys and rebuilds the activity as a rotation does; the shown title and
		// the open info dialog must carry over to the new instance.
		activity = controller.recreate().get();
		settle();
		assertEquals(title, text(R.id.track_title));
		Dialog dialog = awaitInfoDialogShown();
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().contains("Station Song"));
	}

	@Test
	public void drawerListsScreensAndOpensThem() {
		// activity_000_classes holds the class names the drawer shows, one row each.
		String[] screens = app.getResources().getStringArray(R.array.activity_000_classes);
		RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawer_list);
		assertEquals(screens.length, drawer.getAdapter().getItemCount());
		// indexOf gives -1 if the screen's own class is missing, and the array access then throws.
		assertEquals(screenClass.getName(), screens[Arrays.asList(screens).indexOf(screenClass.getName())]);
		drawer.scrollToPosition(screens.length - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the last drawer row must start the activity class named in the assertion.
		drawer.findViewHolderForAdapterPosition(screens.length - 1).itemView.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Facebook37804.class.getName(), opened.getComponent().getClassName());
	}
}
