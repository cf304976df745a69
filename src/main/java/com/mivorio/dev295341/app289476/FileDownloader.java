/*
 * Downloads a URL to a file on the IntentService worker thread and reports through broadcasts:
 * DOWNLOADING at the start, PROGRESS from the listener, then DOWNLOADED, ERROR or CANCELLED.
 * onStartCommand runs before queueing and handles cancel actions. A matching cancel sets the
 * volatile cancelled flags on the service and on the current ProgressReporter, whose
 * shouldContinue then returns false to HttpDownloader. currentUrl is shared between the two
 * threads so that cancel requests can be matched to the running download. A Wi-Fi lock is held for
 * the length of the transfer.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy write it while the worker thread reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Set on the worker thread and read by onStartCommand to match cancel requests.
	 */
	private volatile String currentUrl;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * One reporter is made per download, and its own cancelled flag is how a cancel reaches the
     * running transfer.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
    	private String fromUri;
    	private long downloadedBytes;
    	volatile boolean cancelled;

    	ProgressReporter(String fromUri) {
    		this.fromUri = fromUri;
    	}

    	@Override
    	public boolean shouldContinue(long byteCount) {
        	if (!cancelled) {
        		Intent intent = new Intent();
        		intent.setAction("com.mivorio.dev295341.app289476.FileDownloader.broadcast.PROGRESS");
        		intent.addCategory("android.intent.category.DEFAULT");
        		intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", fromUri);
        		intent.putExtra("com.mivorio.dev295341.app289476.extra.PROGRESS_BYTES", byteCount);
        		intent.putExtra("com.mivorio.dev295341.app289476.extra.TOTAL_BYTES", downloadedBytes);
        		FileDownloader.this.sendBroadcast(intent);
        	}
    		return !cancelled;
    	}

		@Override
		public void addBytes(long byteCount) {
			downloadedBytes += byteCount;
		}
    }
    
    ProgressReporter progressListener;

    private void broadcastCancelled(String fromUri) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev295341.app289476.FileDownloader.broadcast.CANCELLED");
    	intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", fromUri);
    	intent.addCategory("android.intent.category.DEFAULT");
    	sendBroadcast(intent);
    }
    
    private void broadcastError(String fromUri, String errorMessage) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev295341.app289476.FileDownloader.broadcast.ERROR");
    	intent.addCategory("android.intent.category.DEFAULT");
    	intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", fromUri);
    	intent.putExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE", errorMessage);
    	sendBroadcast(intent);
    }
    
    /**
     * Returns null when either argument is null or an IOException occurs, after broadcasting
     * ERROR. When overwrite is off and the file exists, it returns the file without downloading. A
     * directory target gets a file name guessed from the URL, so "…/Download" with a URL ending in
     * song.mp3 becomes "…/Download/song.mp3".
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite) {
		File toFile = null;
    	if (fromUri != null && toPath != null) {
    		toFile = new File(toPath);
    		if (toFile.isDirectory()) {
        		final String filename = URLUtil.guessFileName(fromUri, null, null);
    			if (filename != null) {
        			toFile = new File(toFile, filename);
    			}
    			else {
    				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
    			}
    		}
    		
    		if (overwrite || !toFile.exists()) {
                // Keep Wi-Fi awake while downloading
                WifiManager wm = (WifiManager)getApplicationContext().getSystemService("wifi");
                WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

				try {
					if (lock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it; a failed acquire is logged and the download goes ahead.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
	    			String finalToPath = toFile.getAbsolutePath();
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev295341.app289476.FileDownloader.broadcast.DOWNLOADING");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev295341.app289476.extra.TO_PATH", finalToPath);
					sendBroadcast(intent);

					progressListener = new ProgressReporter(fromUri);
					ProgressReporter listener = progressListener;
					if (fromUri == null) {
						throw new IllegalArgumentException("spec cannot be null");
					}
					HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
					if (connection != null) {
						// A response whose content type is on the rejected list is dropped and
						// raised as FileNotFoundException, an IOException, so the catch below
						// broadcasts ERROR and returns null.
						if (unacceptableContentTypes != null && HttpDownloader.hasContentType(connection, unacceptableContentTypes)) {
							connection.disconnect();
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						HttpDownloader.saveToFile(connection, toFile, listener);
					}
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage());
					toFile = null;
				} finally {
                    // The lock is released only if it is actually held, including when the
                    // download fails.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
    		}
    	}
    	return toFile;
    }

	@Override
    public void onDestroy () {
        // Marking cancellation lets a running transfer stop at its next progress check.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Cancel actions are acted on in onStartCommand, so they are ignored when they reach the
    	// worker queue.
    	if ("com.mivorio.dev295341.app289476.FileDownloader.action.CANCEL".equals(intent.getAction())) {
    		return;
    	}
    	currentUrl = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FROM_URI");
    	String toPath = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.TO_PATH");
    	String acceptHeader = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ACCEPT_HEADER");
    	ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev295341.app289476.extra.UNACCEPTABLE_MIME_TYPES");
    	boolean overwrite = intent.getBooleanExtra("com.mivorio.dev295341.app289476.extra.OVERWRITE", true);

    	// A missing URL or target path is reported as an error, and no download starts.
    	if (currentUrl == null || toPath == null) {
    		broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
    	}
    	else {
    		File toFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableContentTypes, overwrite);
    		// Cancellation takes priority, so CANCELLED is sent even if a file came back.
    		if (cancelled) {
    			broadcastCancelled(currentUrl);
    		}
    		else if (toFile != null) {
    			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
    			String fromUri = currentUrl;
    			String absolutePath = toFile.getAbsolutePath();
    			Intent downloaded = new Intent();
    			downloaded.setAction("com.mivorio.dev295341.app289476.FileDownloader.broadcast.DOWNLOADED");
    			downloaded.addCategory("android.intent.category.DEFAULT");
    			downloaded.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", fromUri);
    			downloaded.putExtra("com.mivorio.dev295341.app289476.extra.TO_PATH", absolutePath);
    			downloaded.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", autoplay);
    			sendBroadcast(downloaded);
    		}
    	}
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev295341.app289476.FileDownloader.action.CANCEL")) {
				boolean shouldCancel = false;
				
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FROM_URI");
				// A cancel with no FROM_URI stops the current download, one equal to currentUrl
				// stops it, and an empty or different URI is ignored.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUrl))) {
					shouldCancel = true;
				}
				
				if (shouldCancel) {
					cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
					broadcastCancelled(currentUrl);
					stopSelf();
				}
			}
		}
		
		// The intent is still passed to the superclass, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
