/*
 * Builds the Facebook37804 activity under Robolectric and checks its WebView screen: the asset
 * page and toolbar title, refresh, back navigation, the drawer of screens, and how the
 * WebViewClient, DownloadListener and WebChromeClient route links, downloads and location prompts.
 * Started activities are read back one per call through nextStarted. Tests that turn on
 * checkActivities make startActivity fail for intents no registered activity resolves, which
 * drives the fallback paths.
 */
package com.mivorio.dev295341.app289476;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookScreenTest {
	private Facebook37804 activity;
	private WebView webView;

	@Before
	public void setUp() {
		// setup() runs the activity through to resumed and visible, so views and clients exist
		// before each test.
		activity = Robolectric.buildActivity(Facebook37804.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView1);
	}

	private Intent nextStarted() {
		// Each call takes the next started activity off the application's queue, or null when none
		// is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void opensPageWithTitle() {
		assertEquals("file:///android_asset/Facebook37804/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals("Facebook", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
	}

	@Test
	public void refreshReloads() {
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void linksGoToMatchingIntents() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Returning false leaves web links to the WebView itself, so no intent is started.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/news"));
		assertNull(nextStarted());

		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100;ext=7"));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The ;ext=7 parameter is cut off, leaving only the number in the dial intent.
		assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

		client.shouldOverrideUrlLoading(webView, "mailto:studio@example.com");
		// filterEquals compares action, data, type, class and categories, not extras.
		assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:studio@example.com")).filterEquals(nextStarted()));

		client.shouldOverrideUrlLoading(webView, "sms:5550100");
		// sms: links go out as SENDTO, unlike the VIEW of mailto: and app links.
		assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());

		client.shouldOverrideUrlLoading(webView, "mivorio://station/1");
		assertEquals(Uri.parse("mivorio://station/1"), nextStarted().getData());
	}

	@Test
	public void unhandledAppLinkShowsToast() {
		// With checkActivities on, nothing resolves the mivorio link, so it is still reported
		// handled but a toast naming the link shows.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mivorio://station/1"));
		assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://station/1"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backGoesBackInPageHistory() {
		// Two history entries give back a page to return to; one goBack lands on the first.
		shadowOf(webView).pushEntryToHistory("file:///android_asset/Facebook37804/index.html");
		shadowOf(webView).pushEntryToHistory("file:///android_asset/Facebook37804/index.html#more");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals("file:///android_asset/Facebook37804/index.html", webView.getUrl());
	}

	@Test
	public void downloadGoesToViewIntent() {
		// Arguments are URL, user agent, content disposition, MIME type and length; the view
		// intent keeps the MIME type.
		shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:8765/files/track1.wav", "", "", "audio/wav", 100);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/wav", view.getType());
	}

	@Test
	public void downloadGoesToBrowserWhenNoAppTakesIt() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// A browser matching only untyped BROWSABLE http views; with checkActivities on, the typed
		// audio/wav intent finds no taker.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);

		shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:8765/files/track1.wav", "", "", "audio/wav", 100);
		Intent view = nextStarted();
		// The fallback carries no type and the BROWSABLE category, which the registered browser
		// accepts.
		assertNull(view.getType());
		assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void locationRequestAnsweredFalse() {
		// Starts true, so the check also fails if the callback is never invoked.
		final boolean[] answer = {true};
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answer[0] = allow;
			}
		});
		assertFalse(answer[0]);
	}

	@Test
	public void drawerListsScreensAndOpensOne() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.drawer_list);
		String[] screens = activity.getResources().getStringArray(R.array.activity_000_classes);
		// One drawer row per entry of activity_000_classes; the first row is Radio133866 and
		// clicking it starts that activity.
		assertEquals(screens.length, list.getAdapter().getItemCount());
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
		assertEquals(activity.getString(R.string.Radio133866_activity_title), ((TextView) row.itemView).getText().toString());
		row.itemView.performClick();
		assertEquals(Radio133866.class.getName(), nextStarted().getComponent().getClassName());
	}
}
