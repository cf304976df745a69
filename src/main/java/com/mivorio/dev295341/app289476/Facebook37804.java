/*
 * Shows web content in a toolbar activity through a WebView and decides, link by link, whether the
 * WebView loads it or another app does. Taps pass through UrlLoadingClient.handleUrl. App, phone,
 * SMS, mail, map, store and video links go out as intents, and web links load in place. When
 * useDirectOpen is set, non-web links are turned into web addresses and opened in a browser
 * instead. Location prompts from pages are checked against the runtime location permissions. The
 * pending prompt is kept in pendingGeoCallback and pendingGeoOrigin until the dialog or
 * onRequestPermissionsResult answers it. Lifecycle callbacks forward pause and resume to the
 * WebView and to cookie syncing, and the refresh menu item is expanded while a page is loading.
 */
package com.mivorio.dev295341.app289476;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook37804 extends MivorioActivity {
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook37804_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activities are read from a string array resource rather than fixed in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the size the page asks for, so a request estimated at 5 MB receives a
			// 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is off, every prompt is refused; the final false in each invoke
			// means the decision is not remembered for the origin.
			if (geolocationEnabled) {
				// check status of location permissions
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook37804.this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook37804.this, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// Both fine and coarse location must already be granted for the page to get
					// location at once.
					callback.invoke(origin, true, false);
				} else {
					// request access now; callback will be invoked if granted/denied
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// The system dialog is shown directly unless Android asks for a rationale for
					// either permission, in which case the explanation dialog comes first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook37804.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook37804.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Facebook37804.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
					} else {
						String rationale = Facebook37804.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Facebook37804.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						// OK goes on to the system request, while Cancel or dismissing the dialog
						// refuses the pending prompt.
						new android.support.v7.app.AlertDialog.Builder(Facebook37804.this).setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class UrlLoadingClient extends WebViewClient {
		/**
		 * Holds the most recently handled link so that an about:blank load can reopen it.
		 */
		String lastUrl = "";

		/**
		 * The typeCode passed in is the link scheme; any failure to build or start the intent
		 * shows a toast and returns false.
		 */
		private boolean openUriWithApp(Uri uri, String typeCode) {
			lastUrl = uri.toString();
			try {
				Intent intent = UrlOpener.buildIntent(uri, typeCode);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// App links count as handled even when opening fails, so the WebView never tries to
			// render them.
			if (UriChecks.isAppUri(uri)) {
				if (!UrlOpener.tryOpen(Facebook37804.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone Links
				openUriWithAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriChecks.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useDirectOpen && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openUriWithApp(IntentBuilder.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				openUriWithAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				openUriWithAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				openUriWithAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				openUriWithAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useDirectOpen) {
				// If this is not a web (framework registered) link, open in a browser
				Uri webUri = null;
				String webUrl = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					// Force what we think should be a link to a web page to open outside of the web view in a web browser
					webUri = IntentBuilder.toWebUri(uri);
					webUrl = webUri.toString();
					// A missing browser is caught here, so lastUrl is still updated and the link
					// still counts as handled.
					try {
						UrlOpener.openInBrowser(view.getContext(), webUrl);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = webUrl;
					return true;
				} catch (Exception e) {
					// The link could not be opened; show an error to the user
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayName(UriChecks.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else {
						if (webUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(webUri)), Toast.LENGTH_SHORT).show();
							lastUrl = webUrl;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						}
					}
					return true;
				}
			} else {
				// Let the WebView load its internal webkit asset URL
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// Reopen the last tracked link instead of loading about:blank
					Uri lastUri = Uri.parse(lastUrl);
					boolean lastUriIsSupported = false;
					if (lastUri != null) {
						String lastUriScheme = lastUri.getScheme();
						if ("mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
							lastUriIsSupported = true;
						}
					}

					if (lastUriIsSupported) {
						// attempt to open in system
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// All other links are recorded and loaded by the WebView.
					lastUrl = url;
					return false;
				}
			}
		}

		/**
		 * errorCode is a string resource id for the toast, and 0 means fail silently.
		 */
		private boolean openUriWithAction(String action, Uri uri, int errorCode) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (errorCode != 0) {
					Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) { }

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the refresh item and flushes cookies once a page
			// completes.
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag lets onCreateOptionsMenu show the stop state again if the menu is built
			// while a page is still loading.
			pageLoading = true;
			showStopButton();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed without loading anything.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}
	}

	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null.
	 */
	MenuItem refreshMenuItem;
	int appNameId = -1;
	private int pendingState = -1;
	/**
	 * Chooses between loading web links in the WebView and routing non-web links to a browser.
	 */
	private boolean useDirectOpen = false;

	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	private static final String[] LOCATION_PERMISSIONS = { android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	WebView webView;

    /**
     * Calls a public no-argument WebView method by name; a missing method or a failed call is
     * ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
    	if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { }
    	}
    }

    @SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks the id as not yet resolved, so the lookup runs only once per instance.
		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		setToolbarTitle(R.string.Facebook37804_activity_title);

		// The cookie sync manager has to exist before getInstance is used in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
        
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlLoadingClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps web databases inside the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom settings all follow zoomEnabled, and the on-screen zoom buttons stay hidden while
		// pinch zoom keeps working.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
		   @Override
		   public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			   // open in system handler
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Downloads go to whichever app handles the MIME type; if there is none, the URL
				// opens in a browser.
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException ex) {
					UrlOpener.openInBrowser(webView.getContext(), url);
				}
		   }
		});

		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev295341.app289476.NAVIGATION_PAGE");
		}

		// An intent extra such as "/page.html" is appended to the bundled asset folder. Saved
		// WebView state is used only when no extra is given, and the string resource URL is the
		// last fallback.
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Facebook37804" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Facebook37804_webview_content));
		}

        // The content ad is loaded here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Restores the stop indicator if a load started before the menu existed.
        if (pageLoading) {
        	showStopButton();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first walks the WebView history and falls through to the default handling only when
	    // no earlier page exists.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
	            webView.reload();
			}
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume mirror each other: the WebView is paused and cookie syncing stops here,
		// and onResume restarts both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case LOCATION_PERMISSION_REQUEST_CODE:
				// hand the result to the pending geolocation prompt
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// Access counts as granted only if at least one result came back and every
					// result is granted. An empty array, as from an interrupted request, counts as
					// a denial, and [GRANTED, DENIED] gives false.
					boolean granted = grantResults.length > 0;
					for (int g : grantResults) {
						if (g != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					// Clearing the pending prompt sends later results without a prompt to the
					// superclass.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView history goes into the bundle so that onCreate can restore it when no page extra
		// is passed.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	protected final void showStopButton() {
		if (refreshMenuItem != null) {
			// The expanded action view serves as the stop indicator during loading.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
}
