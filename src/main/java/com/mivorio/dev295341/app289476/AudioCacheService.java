/*
 * Keeps a map of cached audio items and drives separate services that download files, save the map
 * to a file and load it back, then turns their broadcasts into cache state changes and its own
 * AudioCache broadcasts. Callers reach it through onStartCommand actions, or bind through
 * ServiceBinder and use the CacheLoader methods, which pass through to the current cache object.
 * Status changes that the cache reports go out as a STATUS_CHANGE broadcast and to an optional
 * StatusListener. Saves and loads are tracked by savingFile and loadingFile, and pendingFile lets
 * switchCache start a load only after the save of the current file has ended. onDestroy
 * unregisters the three receivers and starts one last save of the loaded file.
 */
package com.mivorio.dev295341.app289476;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev295341.app289476.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoader {
    private final Handler handler = new Handler();

	/**
	 * The object every CacheLoader method passes through to. It is replaced as a whole when a load
	 * completes and set to null in onDestroy, so each delegate checks for null first.
	 */
	private CacheLoader cache;
    /**
     * loadedFile names the file whose contents are now in cache and stays empty until the first
     * LOADED broadcast. pendingFile names a file that switchCache wants loaded once the current
     * save is over.
     */
    private String loadedFile = "", pendingFile = "";

	private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
    /**
     * These flags are set and cleared together with loadingFile and savingFile. Only the file
     * names are compared by startSave, startLoad and the receivers, so a broadcast for any other
     * name is ignored.
     */
    private boolean loading, saving;
    private String loadingFile, savingFile;

	/**
	 * The single external listener, replaced by setListener. When it is null, status changes go
	 * out only as broadcasts.
	 */
	private StatusListener listener;

	public AudioCacheService() {
		// Creating the map here lets the delegate methods work even before onCreate runs.
		this.cache = new AudioCacheMap();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START has an empty body. Starting the service is enough to run onCreate, which registers
		// the receivers.
		if (action.equals("com.mivorio.dev295341.app289476.AudioCache.action.START")) {
		}
		else if (action.equals("com.mivorio.dev295341.app289476.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FILENAME");
            // A missing or empty name falls back to the default cache file. LOAD_CACHE below does
            // the same.
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev295341.app289476_cache.dat";
            }
            // startSave does nothing if a save to this same name is already in flight.
            startSave(filename);
		}
		else if (action.equals("com.mivorio.dev295341.app289476.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev295341.app289476_cache.dat";
            }
            startLoad(filename);
		}
		else if (action.equals("com.mivorio.dev295341.app289476.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.mivorio.dev295341.app289476.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev295341.app289476.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
			// Missing boolean extras count as false.
			download(from, overwrite, autoPlay);
		}
		else if (action.equals("com.mivorio.dev295341.app289476.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FROM_URI");
			deleteCachedFile(from);
		}
		// START_NOT_STICKY means the system does not recreate the service to redeliver commands
		// after it has been killed.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
        // The constructor normally sets cache already. This replaces a null map or the shared
        // EMPTY instance so the listener is not installed on either.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // One wrapper feeds both outputs: the STATUS_CHANGE broadcast first, then the bound
        // listener. The same wrapper is installed again when a loaded map replaces this one.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChange(String id, CacheState status) {
                broadcastStatus(id, status);
                if (listener != null)
                    listener.onStatusChange(id, status);
            }
        });

		// The null checks keep each receiver registered only once. onDestroy sets them back to
		// null after unregistering.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app289476.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app289476.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app289476.FileDownloader.broadcast.ERROR");
			// Every category on an incoming intent must appear in the filter, so listing DEFAULT
			// lets intents tagged with it match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev295341.app289476.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app289476.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
                // Registering the saver also resets save state, so a new instance starts with no
                // save in flight. The loader below does the same for load state.
                saving = false;
                savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app289476.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app289476.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app289476.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
			}
		}
        // Initialised here so the isConnected checks in download and deleteCachedFile have a
        // context.
        NetworkUtils.init(this);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the overload with flags is used, and RECEIVER_NOT_EXPORTED limits delivery
		// to broadcasts from this app. Older versions use the overload without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // The receivers are already unregistered, so this instance never handles the SAVED reply.
        // If nothing was loaded, loadedFile is empty and nothing happens. The save must come
        // before cache is set to null, because startSave needs a map.
        startSave(loadedFile);

        if (cache != null) {
            // Detaching the forwarding listener stops later status changes on this map from
            // broadcasting through a destroyed service.
            cache.setListener(null);
        }
        cache = null;
	}

    /**
     * SAVED, CANCELLED and ERROR are handled the same way. Each reports the outcome, clears the
     * save state and then starts any pending load. A switch requested through switchCache
     * therefore goes ahead whether or not the save succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FILENAME");
                // Comparing with savingFile drops broadcasts for saves this instance did not start
                // or has already seen finish.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        // startLoad has already cleared pendingFile when the names match. Clearing
                        // it here as well also covers the case where startLoad skipped a file that
                        // was already loading.
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev295341.app289476.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev295341.app289476.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // This error broadcast carries an empty FILE extra rather than the file name.
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

	/**
	 * Maps downloader broadcasts to cache states. It only acts for URIs the cache already
	 * contains, and ignores others and empty ones.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app289476.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.containsItem(from)) {
					String path = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.TO_PATH");
					// setStatus fires the listener, which sends STATUS_CHANGE, and then a separate
					// DOWNLOADING broadcast adds the target path.
					cache.setStatus(from, CacheState.DOWNLOADING);
					broadcastDownloading(from, path);
				}
			}
			if ("com.mivorio.dev295341.app289476.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.containsItem(from)) {
					String path = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.TO_PATH");
					// The downloaded flag is set before the status, so anyone reacting to
					// DOWNLOADED already sees the flag as true.
					cache.setDownloaded(from, true);
					cache.setStatus(from, CacheState.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", false);
					broadcastDownloaded(from, path, autoPlay);
				}
			}
			else if ("com.mivorio.dev295341.app289476.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.containsItem(from)) {
					// A cancellation only changes the status, so the only broadcast is the
					// STATUS_CHANGE from the listener.
					cache.setStatus(from, CacheState.CANCELLED);
				}
			}
			else if ("com.mivorio.dev295341.app289476.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.containsItem(from)) {
					cache.setStatus(from, CacheState.ERROR);
					// When the downloader supplies a message, it is forwarded with the URI in
					// FILE. Without one, the generic error goes out with an empty FILE.
					String message = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.mivorio.dev295341.app289476.extra.FILE", from);
						sendBroadcast(errorIntent);
					}
					else
						broadcastError();
				}
			}
		}
	}

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app289476.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The loaded map arrives as a Parcelable extra and replaces the whole cache.
                    // The previous map is no longer referenced by this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev295341.app289476.extra.AUDIO_CACHE");

                    // If this file was also waiting in pendingFile, clearing it stops a second
                    // load of the same file.
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // Without this wrapper, status changes after a load would reach neither the
                    // broadcasts nor the bound listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChange(String id, CacheState status) {
                            broadcastStatus(id, status);
                            if (listener != null)
                                listener.onStatusChange(id, status);
                        }
                    });

                    broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev295341.app289476.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // On cancel or error, loadedFile and cache keep their previous values, and
                    // only the load state is reset.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev295341.app289476.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

	@Override
	public CacheItem getItem(String uri) {
		// This delegate and those below return a neutral value (empty item, empty string, false or
		// NONE) when the cache has been set to null by onDestroy.
		if (cache != null)
			return cache.getItem(uri);
		return CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		if (cache != null)
			return cache.getCachePath();
		return "";
	}

	@Override
	public void setListener(StatusListener listener) {
		// The cache wrapper calls this listener after each STATUS_CHANGE broadcast.
		this.listener = listener;
	}

	@Override
	public void setProgress (String uri, int progress) {
		if (cache != null)
			cache.setProgress(uri, progress);
	}

	@Override
	public void setItemState(String uri, int progress, CacheState status) {
		if (cache != null)
			cache.setItemState(uri, progress, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		if (cache != null)
			cache.setStatus(uri, status);
	}

	@Override
	public void setPath(String uri, String path) {
		if (cache != null)
			cache.setPath(uri, path);
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	public boolean download(String from, boolean overwrite, boolean autoPlay) {
		// Returns true when a download was started or the file was already cached. It returns
		// false when there is no cache, the URI is null or empty, or the device is offline.
		if (cache != null && from != null && from.length() > 0) {
			// A download is needed when overwrite is asked for, when the item has no file, or when
			// its recorded file is gone from disk. For example, hasFile true but the file was
			// deleted outside the app leads to a fresh download.
			if (overwrite || cache.hasFile(from) == false || new File(cache.getFilePath(from)).exists() == false) {
				if (NetworkUtils.isConnected()) {
					// QUEUED is set first, and the downloader's DOWNLOADING broadcast later moves
					// the item on.
					cache.setStatus(from, CacheState.QUEUED);
					// Makes sure the cache directory exists before the downloader writes into it.
					// If it already exists, mkdirs returns false and nothing changes.
					new File(cache.getCachePath()).mkdirs();
                    String to = cache.generateFilePath(from);
					// Recording the generated path here is what makes getFilePath below return it
					// as TO_PATH.
					cache.setPath(from, to);

					Intent svcIntent = new Intent(this, FileDownloader.class);
					svcIntent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", from);
					svcIntent.putExtra("com.mivorio.dev295341.app289476.extra.TO_PATH", cache.getFilePath(from));
					svcIntent.putExtra("com.mivorio.dev295341.app289476.extra.ACCEPT_HEADER", "audio/*");
					svcIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", autoPlay);
					// The overwrite argument only decides above whether to start a download. The
					// downloader always receives false.
					svcIntent.putExtra("com.mivorio.dev295341.app289476.extra.OVERWRITE", false);
					ArrayList<String> bad = new ArrayList<>();
					bad.add("text/html");
					svcIntent.putStringArrayListExtra("com.mivorio.dev295341.app289476.extra.UNACCEPTABLE_MIME_TYPES", bad);
					startService(svcIntent);

					return true;
				}
			}
			else {
				// You already have this cached, so we can fire a broadcast immediately
				String to = cache.getFilePath(from);
				// The item is set to READY and the existing path is announced, with no download.
				cache.setStatus(from, CacheState.READY);
				broadcastAlreadyInCache(from, to, autoPlay);
				return true;
			}
		}
		return false;
	}

	public boolean deleteCachedFile(String from) {
		// Returns true whenever, while online, the cache has a file entry for the URI. That
		// includes an empty path, where nothing is deleted, and the actual removal finishes later
		// in the callback.
		if (cache != null && from != null && from.length() > 0) {
			if (NetworkUtils.isConnected()) {
				if (cache.hasFile(from)) {
					String path = cache.getFilePath(from);
					if (path != null && path.length() > 0) {
						final File file = new File(path);
						if (file.exists()) {
                            // The result arrives in the callback. Success clears the downloaded
                            // flag, sets READY and broadcasts DELETED. Failure broadcasts an error
                            // with a formatted message. cache is checked again because the service
                            // may have been destroyed before the callback runs.
                            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onDeleteResult(boolean deleteResult) {
                                    if (deleteResult) {
                                        if (cache != null) {
                                            cache.setDownloaded(from, false);
                                            cache.setStatus(from, CacheState.READY);
                                        }
                                        broadcastDeleted(from, path);
                                    }
                                    else {
                                        broadcastError(from, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // The file is already missing from disk, so only the item state is
                            // reset and no DELETED broadcast is sent.
                            cache.setDownloaded(from, false);
                            cache.setStatus(from, CacheState.READY);
                        }
					}
					return true;
				}
			}
		}
		return false;
	}

	public void cancelDownload(String uri) {
		// Only a DOWNLOADING item sends CANCEL to FileDownloader. QUEUED and every other state do
		// nothing here, and the downloader's CANCELLED broadcast sets the final status.
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState status = cache.getStatus(uri);
			if (status == CacheState.QUEUED) {
			}
			else if (status == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev295341.app289476.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", uri);
				startService(intent);
			}
		}
	}

	@Override
	public boolean containsItem(String uri) {
		if (cache != null)
			return cache.containsItem(uri);
		return false;
	}

	@Override
	public boolean hasFile(String uri) {
		if (cache != null)
			return cache.hasFile(uri);
		return false;
	}

	@Override
	public CacheState getStatus(String uri) {
		if (cache != null)
			return cache.getStatus(uri);
		return CacheState.NONE;
	}

	@Override
	public String getFilePath(String uri) {
		if (cache != null)
			return cache.getFilePath(uri);
		return "";
	}

    @Override
    public String getLocalName(String uri) {
        if (cache != null) {
            return cache.getLocalName(uri);
        }
        return "";
    }

	@Override
	public String generateFilePath(String uri) {
		if (cache != null)
			return cache.generateFilePath(uri);
		return "";
	}

	void broadcastCancelled(String file) {
		// Each broadcast helper sends an implicit intent tagged with CATEGORY_DEFAULT. Listeners
		// tell the events apart by action and read the listed extras.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.FILENAME", file);
		sendBroadcast(intent);
	}

	void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.FILENAME", file);
		sendBroadcast(intent);
	}

    void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app289476.extra.FILENAME", file);
        sendBroadcast(intent);
    }

	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is empty, unlike the two-argument overload that names the file.
		intent.putExtra("com.mivorio.dev295341.app289476.extra.FILE", "");
		sendBroadcast(intent);
	}

	void broadcastDownloaded(String from, String to, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.TO_PATH", to);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.TO_PATH", to);
		sendBroadcast(intent);
	}

	void broadcastError(String from, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.FILE", from);
		sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String from, String to, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.TO_PATH", to);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev295341.app289476.extra.TO_PATH", to);
		sendBroadcast(intent);
	}

	void broadcastStatus(String uri, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app289476.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum name, so receivers can rebuild it with
		// CacheState.valueOf.
		intent.putExtra("com.mivorio.dev295341.app289476.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev295341.app289476.extra.FILE", uri);
		sendBroadcast(intent);
	}

    private void startSave(String filename) {
        // Sends the whole map as an extra to AudioCacheSaver. It skips an empty name, a null
        // cache, or a save to the same name already in flight. A save to a different name can
        // start while one is running, and savingFile then tracks only the newest, so replies for
        // the earlier save are ignored.
        if (filename != null && filename.length() > 0) {
            if (cache != null && filename.equals(savingFile) == false) {
                Intent svcIntent = new Intent(this, AudioCacheSaver.class);
                svcIntent.putExtra("com.mivorio.dev295341.app289476.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                svcIntent.putExtra("com.mivorio.dev295341.app289476.extra.FILENAME", filename);

                saving = true;
                savingFile = filename;

                startService(svcIntent);
            }
        }
    }

    void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            // Unlike startSave, no map is sent. The result comes back inside the LOADED broadcast
            // and replaces cache.
            if (cache != null && filename.equals(loadingFile) == false) {
                Intent svcIntent = new Intent(this, AudioCacheLoader.class);
                svcIntent.putExtra("com.mivorio.dev295341.app289476.extra.FILENAME", filename);

                loading = true;
                loadingFile = filename;

                startService(svcIntent);

                // The file being loaded no longer needs to wait as pending.
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    public void switchCache(String filename) {
        // filename must not be null. With nothing loaded, the new file loads at once. With a
        // different file loaded, for example loadedFile a.dat and filename b.dat, b.dat is parked
        // in pendingFile and a.dat is saved, and the save reply then calls startLoad(b.dat). With
        // the same file loaded, any pending switch is cancelled.
        if (filename.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                startLoad(filename);
            }
            else if (filename.equals(loadedFile) == false) {
                this.pendingFile = filename;
                startSave(loadedFile);
            }
            else {
                this.pendingFile = "";
            }
        }
    }
}
