/*
 * Runs an Android service that owns an in-memory audio cache map, answers CacheSession calls by
 * delegating to it, and drives three helper services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver) by starting them with intents. Results come back as broadcasts to three inner
 * receivers registered in onCreate, which update item status in the map and re-broadcast them as
 * AudioCache events for the rest of the app. The map is persisted under a file name, and four name
 * fields track which file is loaded, loading, being saved, or waiting to be opened. Switching to
 * another cache file saves the current one first and loads the waiting one only after the saver
 * reports back. onDestroy unregisters the receivers, saves the loaded file and drops the map, so
 * the delegate methods fall back to neutral values.
 */
package com.calvetix.elisa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {
	private final Handler handler = new Handler();
	/**
	 * Name of the cache file whose contents the map currently holds; set only when the loader
	 * reports LOADED for loadingFileName, and while it is empty openCache loads directly instead
	 * of saving first.
	 */
	private String loadedFileName = "";
	/**
	 * File to open once the current save finishes; cleared when that load is started or the same
	 * file is requested again.
	 */
	private String pendingFileName = "";
	/**
	 * Replaced by the map the loader sends back and set to null in onDestroy, which is why every
	 * delegate method checks for null.
	 */
	private CacheSession cache = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean saving;
	private boolean loading;
	/**
	 * Matched against the saver's broadcasts so only results for this save are handled, and used
	 * to skip a second save of the same file while one is running.
	 */
	private String savingFileName;
	/**
	 * Matched against the loader's broadcasts in the same way, and blocks a second load of the
	 * same file while one is running.
	 */
	private String loadingFileName;
	/**
	 * External listener told about status changes after the STATUS_CHANGE broadcast has gone out.
	 */
	private StatusListener listener;

	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final CacheItem.Status getStatus(String filename) {
		// These delegate methods return NONE, false, an empty item or an empty string once the map
		// is gone, so bound clients can keep calling them after onDestroy.
		return this.cache != null ? this.cache.getStatus(filename)
				: CacheItem.Status.NONE;
	}

	@Override
	public final boolean containsItem(String filename) {
		return this.cache != null ? this.cache.containsItem(filename) : false;
	}

	@Override
	public final boolean hasCachedFile(String filename) {
		return this.cache != null ? this.cache.hasCachedFile(filename) : false;
	}

	@Override
	public final CacheItem getItem(String filename) {
		return this.cache != null ? this.cache.getItem(filename)
				: CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return this.cache != null ? this.cache.getCacheDirectory() : "";
	}

	@Override
	public final void setProgress(String filename, int progress) {
		if (this.cache != null) {
			this.cache.setProgress(filename, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String filename, int progress,
			CacheItem.Status status) {
		if (this.cache != null) {
			this.cache.setProgressAndStatus(filename, progress, status);
		}
	}

	@Override
	public final void setStatus(String filename, CacheItem.Status status) {
		if (this.cache != null) {
			this.cache.setStatus(filename, status);
		}
	}

	@Override
	public final String getPath(String filename) {
		return this.cache != null ? this.cache.getPath(filename) : "";
	}

	@Override
	public final void setPath(String filename, String path) {
		if (this.cache != null) {
			this.cache.setPath(filename, path);
		}
	}

	@Override
	public final String getExtension(String url) {
		return this.cache != null ? this.cache.getExtension(url) : "";
	}

	@Override
	public final String generateFileName(String url) {
		return this.cache != null ? this.cache.generateFileName(url) : "";
	}

	@Override
	public final void setComplete(String filename, boolean complete) {
		if (this.cache != null) {
			this.cache.setComplete(filename, complete);
		}
	}

	/**
	 * Items are keyed by URL. Returns true when the file is already on disk or a download was
	 * started, and false for a missing map, an empty URL, or caching turned off.
	 */
	public final boolean download(final String url, boolean overwrite,
			final boolean autoplay) {
		if (this.cache == null || url == null || url.length() <= 0) {
			return false;
		}
		// A map entry alone is not enough; the file must still exist, otherwise the code falls
		// through and downloads it again to the same key.
		if (!overwrite && this.cache.hasCachedFile(url)) { // file is in cache
			String topath = this.cache.getPath(url);
			File file = new File(topath);
			if (file.exists()) {					
				this.cache.setStatus(url, CacheItem.Status.READY);
				
				Intent i = new Intent();
				i.setAction("com.calvetix.elisa.AudioCache.broadcast.ALREADY_IN_CACHE");
			    i.addCategory(Intent.CATEGORY_DEFAULT);
			    i.putExtra("com.calvetix.elisa.extra.FROM_URI", url);
			    i.putExtra("com.calvetix.elisa.extra.TO_PATH", topath);
			    i.putExtra("com.calvetix.elisa.extra.AUTOPLAY", autoplay);
				
				this.sendBroadcast(i);
				return true;
			}
		}
		
		// This check comes after the cache hit, so a file already on disk is still reported as
		// ALREADY_IN_CACHE while caching is turned off.
		if (!CachePreferences.isCacheEnabled())
			return false;
			
		// QUEUED until the downloader broadcasts DOWNLOADING; cancelDownload ignores items in this
		// state.
		this.cache.setStatus(url, CacheItem.Status.QUEUED);
		File dir = new File(this.cache.getCacheDirectory());
		// Creates the cache directory and any parents before the downloader writes into it; the
		// result is not checked.
		dir.mkdirs();
		String fn = this.cache.generateFileName(url);
		this.cache.setPath(url, fn);		
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.calvetix.elisa.extra.FROM_URI", url);
		// TO_PATH reads back the path just stored, so the downloader writes to the same path the
		// map reports.
		i.putExtra("com.calvetix.elisa.extra.TO_PATH", this.cache.getPath(url));
		i.putExtra("com.calvetix.elisa.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.calvetix.elisa.extra.AUTOPLAY", autoplay);
		i.putExtra("com.calvetix.elisa.extra.OVERWRITE", overwrite);		
		// Tells the downloader to reject text/html responses, such as an HTML page served where
		// audio was expected.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		i.putStringArrayListExtra("com.calvetix.elisa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);		
		
		this.startService(i);
		return true;
	}

	/**
	 * Example: with "a.dat" loaded, openCache("b.dat") stores "b.dat" as pending and saves
	 * "a.dat"; when the saver reports SAVED, CANCELLED or ERROR, the saver receiver loads "b.dat".
	 * With nothing loaded the file is loaded at once, and asking again for the loaded file only
	 * clears any pending name.
	 */
	public final void openCache(String filename) {
		if (filename.length() > 0) {			
			if (this.loadedFileName != null && this.loadedFileName.length() != 0) {
				if (!filename.equals(this.loadedFileName)) {
					// wait for this file to save before opening new file
					this.pendingFileName = filename;
					this.saveCache(this.loadedFileName);
				}
				else {					
					this.pendingFileName = "";
				}
			}
			else {
				this.loadCache(filename);
			}
		}
	}

	/**
	 * Loads run in AudioCacheLoader; the result arrives at AudioCacheLoaderReceiver, which swaps
	 * in the new map. A request for the file already loading is dropped.
	 */
	final void loadCache(final String filename) {
		if ((filename == null) || (filename.length() <= 0) || this.cache == null 
				|| filename.equals(this.loadingFileName)) {
			return;
		}		
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.calvetix.elisa.extra.FILENAME", filename);
		this.loading = true;
		this.loadingFileName = filename;
		this.startService(i);
		
		// if the intent filename being requested is also the pendingFileName, reset pendingFileName
		if (filename.equals(this.pendingFileName)) {
			this.pendingFileName = "";						
		}
	}

	/**
	 * Sends the whole map as an extra, which relies on the cache being an AudioCacheMap; the save
	 * runs in AudioCacheSaver and reports back to AudioCacheSaverReceiver.
	 */
	private void saveCache(final String filename) {
		if (filename == null || filename.length() <= 0 || this.cache == null 
				|| filename.equals(this.savingFileName)) {
			return;
		}
		
		Intent i = new Intent(this, AudioCacheSaver.class);
		i.putExtra("com.calvetix.elisa.extra.AUDIO_CACHE",
				(AudioCacheMap) this.cache);
		i.putExtra("com.calvetix.elisa.extra.FILENAME", filename);
		this.saving = true;
		this.savingFileName = filename;
		this.startService(i);
	}

	/**
	 * Broadcasts the status by its enum name, e.g. DOWNLOADING, along with the file key.
	 */
	final void broadcastStatus(String filename, CacheItem.Status status) {
		Intent i = new Intent();
		i.setAction("com.calvetix.elisa.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calvetix.elisa.extra.STATUS", status.name());
		i.putExtra("com.calvetix.elisa.extra.FILE", filename);
		this.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.calvetix.elisa.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calvetix.elisa.extra.FILENAME", filename);
		this.sendBroadcast(i);
	}

	/**
	 * Sent with an empty FILE extra, so receivers learn only that something failed.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.calvetix.elisa.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calvetix.elisa.extra.FILE", "");
		this.sendBroadcast(i);
	}

	/**
	 * Only a DOWNLOADING item gets a CANCEL intent; QUEUED and every other status return without
	 * action. The downloader's CANCELLED broadcast later sets the item to CANCELLED.
	 */
	public final void cancelDownload(String filename) {
		if (this.cache == null || filename == null || filename.length() <= 0) {
			return;
		}
		CacheItem.Status status = this.cache.getStatus(filename);
		if (status == CacheItem.Status.QUEUED) {
			return;
		}
		if (status == CacheItem.Status.DOWNLOADING) {
			Intent i = new Intent("com.calvetix.elisa.FileDownloader.action.CANCEL", null,
					this.getApplicationContext(), FileDownloader.class);
			i.putExtra("com.calvetix.elisa.extra.FROM_URI", filename);
			this.startService(i);
		}
	}

	/**
	 * Returns false when caching is off or the item has no cached file, and true otherwise,
	 * including when the stored path is empty and nothing is done. A delete that fails later is
	 * reported by an ERROR broadcast, not by the return value.
	 */
	public final boolean deleteCachedFile(final String filename) {
		if (this.cache == null || filename == null || filename.length() <= 0
				|| !CachePreferences.isCacheEnabled() || !this.cache.hasCachedFile(filename)) {
			return false;
		}
		final String path = this.cache.getPath(filename);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			// An existing file is removed by FileDeleteTask, and the map is updated only in its
			// callback once the outcome is known.
			if (file.exists()) {
				FileDeleteTask deleteFileTask = new FileDeleteTask(
						new FileDeleteTask.DeleteCallback() {

							@Override
							public final void onDeleted(boolean deleted) {
								// The item stays in the map, marked incomplete and READY, so it
								// can be downloaded again under the same key.
								if (deleted) {									
									AudioCacheService.this.cache.setComplete(
											filename, false);
									AudioCacheService.this.cache.setStatus(
											filename, CacheItem.Status.READY);
									Intent i = new Intent();
									i.setAction("com.calvetix.elisa.AudioCache.broadcast.DELETED");
									i.addCategory(Intent.CATEGORY_DEFAULT);
									i.putExtra(
											"com.calvetix.elisa.extra.FROM_URI",
											filename);
									i.putExtra(
											"com.calvetix.elisa.extra.TO_PATH",
											path);
									AudioCacheService.this.sendBroadcast(i);
								} else {
									Intent i = new Intent();
									i.setAction("com.calvetix.elisa.AudioCache.broadcast.ERROR");
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// The message names the path that could not be deleted, and
									// FILE carries the URL key.
									i.putExtra(
											"com.calvetix.elisa.extra.ERROR_MESSAGE",
											AudioCacheService.this.getString(
													R.string.unable_to_delete_file,
													path));
									i.putExtra(
											"com.calvetix.elisa.extra.FILE",
											filename);
									AudioCacheService.this.sendBroadcast(i);
								}
							}
						});
				deleteFileTask.execute(path);
			} else {
				// The file is already gone, so only the map is updated; no DELETED broadcast is
				// sent.
				this.cache.setComplete(filename, false);
				this.cache.setStatus(filename, CacheItem.Status.READY);
			}
		}
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM do nothing beyond getting the service running.
		if (action.equals("com.calvetix.elisa.AudioCache.action.START")) {			
		} else if (action.equals("com.calvetix.elisa.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.calvetix.elisa.extra.FILENAME");
			if ((filename == null || filename.length() == 0)) {
				// Used when the intent names no file; LOAD_CACHE falls back to the same name, so a
				// default save and a default load use one file.
				filename = "com.calvetix.elisa_cache.dat";
			}
			this.saveCache(filename);
		} else if (action.equals("com.calvetix.elisa.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.calvetix.elisa.extra.FILENAME");
			if ((filename == null || filename.length() == 0)) {
				filename = "com.calvetix.elisa_cache.dat";
			}
			this.loadCache(filename);
		} else if (action.equals("com.calvetix.elisa.AudioCache.action.SET_ITEM")) {			
		} else if (action.equals("com.calvetix.elisa.AudioCache.action.DOWNLOAD")) {
			String fromuri = intent.getStringExtra("com.calvetix.elisa.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.calvetix.elisa.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.calvetix.elisa.extra.AUTOPLAY", false);
			this.download(fromuri, overwrite, autoplay);
		} else if (action.equals("com.calvetix.elisa.AudioCache.action.DELETE")) {
			// DELETE reads FROM_URI because cache items are keyed by URL.
			String filename = intent.getStringExtra("com.calvetix.elisa.extra.FROM_URI");
			this.deleteCachedFile(filename);
		}
		// The system does not restart the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this service as a CacheSession through the binder.
		return new ServiceBinder<CacheSession>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}

	/**
	 * Turns FileDownloader broadcasts into status updates and AudioCache broadcasts; a URI that
	 * has no entry in the map is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvetix.elisa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("com.calvetix.elisa.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					if (AudioCacheService.this.cache.containsItem(from_uri)) {
						String path = intent.getStringExtra("com.calvetix.elisa.extra.TO_PATH");
						AudioCacheService.this.cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
						Intent i = new Intent();
						i.setAction("com.calvetix.elisa.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.calvetix.elisa.extra.FROM_URI", from_uri);
						i.putExtra("com.calvetix.elisa.extra.TO_PATH", path);
						AudioCacheService.this.sendBroadcast(i);
					}
				}
			}
			if ("com.calvetix.elisa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from_uri = intent.getStringExtra("com.calvetix.elisa.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					if (AudioCacheService.this.cache.containsItem(from_uri)) {
						String path = intent.getStringExtra("com.calvetix.elisa.extra.TO_PATH");
						// Marks the item complete, so hasCachedFile can report it and a later
						// download without overwrite reuses it.
						AudioCacheService.this.cache.setComplete(from_uri, true);
						AudioCacheService.this.cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);						
						// The autoplay flag set in download travels through the downloader and
						// back out here, so listeners know whether to start playback.
						boolean autoplay = intent.getBooleanExtra("com.calvetix.elisa.extra.AUTOPLAY", false);						
						Intent i = new Intent();
						i.setAction("com.calvetix.elisa.AudioCache.broadcast.DOWNLOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.calvetix.elisa.extra.FROM_URI", from_uri);
						i.putExtra("com.calvetix.elisa.extra.TO_PATH", path);
						i.putExtra("com.calvetix.elisa.extra.AUTOPLAY", autoplay);
						AudioCacheService.this.sendBroadcast(i);
					}
				}
			} else if ("com.calvetix.elisa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.calvetix.elisa.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (AudioCacheService.this.cache.containsItem(uri)) {
						AudioCacheService.this.cache.setStatus(uri,
								CacheItem.Status.CANCELLED);
					}
				}
			} else if ("com.calvetix.elisa.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.calvetix.elisa.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (AudioCacheService.this.cache.containsItem(uri)) {
						AudioCacheService.this.cache.setStatus(uri,
								CacheItem.Status.ERROR);
						// When the downloader supplies a message, it is forwarded in the FILE
						// extra; otherwise the generic error with an empty FILE is sent.
						String error_message = intent
								.getStringExtra("com.calvetix.elisa.extra.ERROR_MESSAGE");
						if (error_message != null && error_message.length() > 0) {
							Intent i = new Intent();
							i.setAction("com.calvetix.elisa.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.calvetix.elisa.extra.FILE", error_message);
							AudioCacheService.this.sendBroadcast(i);
						} else {
							AudioCacheService.this.broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results only for loadingFileName, so a result for an earlier or different
	 * request is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvetix.elisa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename;
				filename = intent.getStringExtra("com.calvetix.elisa.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.loadedFileName = filename;
					// The loaded map replaces the current one, so a listener has to be attached to
					// it here for status changes to keep being broadcast.
					AudioCacheService.this.cache = 
							(AudioCacheMap) intent.getParcelableExtra("com.calvetix.elisa.extra.AUDIO_CACHE");					
					if (filename.equals(AudioCacheService.this.pendingFileName)) {
						AudioCacheService.this.pendingFileName = "";						
					}					
					AudioCacheService.this.cache.setListener(new StatusListener() {
						@Override
						public final void onStatusChanged(String filename,CacheItem.Status status) {
							Intent i = new Intent();
							i.setAction("com.calvetix.elisa.AudioCache.broadcast.STATUS_CHANGE");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.calvetix.elisa.extra.STATUS", status.name());
							i.putExtra("com.calvetix.elisa.extra.FILE", filename);
							AudioCacheService.this.sendBroadcast(i);
							
							if (AudioCacheService.this.listener != null) {
								AudioCacheService.this.listener.onStatusChanged(filename, status);
							}
						}
					});
					Intent i = new Intent();
					i.setAction("com.calvetix.elisa.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.calvetix.elisa.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(i);
					
					// Loading state is cleared only after LOADED goes out, so a new load of the
					// same file is refused until then.
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			} else {
				if ("com.calvetix.elisa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra("com.calvetix.elisa.extra.FILENAME");
					if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
						// On cancel or error the previous map and loadedFileName are kept.
						broadcastCancelled(filename);							
						AudioCacheService.this.loading = false;
						AudioCacheService.this.loadingFileName = "";							
					}
				}
				if ("com.calvetix.elisa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
					String filename = intent.getStringExtra("com.calvetix.elisa.extra.FILENAME");
					if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
						broadcastError();
						AudioCacheService.this.loading = false;
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Every outcome for savingFileName (saved, cancelled or error) clears the save state and
	 * starts the pending load, so a switch begun by openCache goes ahead even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvetix.elisa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.calvetix.elisa.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
					Intent i = new Intent();
					i.setAction("com.calvetix.elisa.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.calvetix.elisa.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(i);
					
					// Clearing savingFileName before loading lets a later save of the same file go
					// through.
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";					
					
					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else {

				if ("com.calvetix.elisa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra("com.calvetix.elisa.extra.FILENAME");
					if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
						AudioCacheService.this.broadcastCancelled(filename);
						AudioCacheService.this.saving = false;
						AudioCacheService.this.savingFileName = "";						
						if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
							AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
							AudioCacheService.this.pendingFileName = "";
						}
					}
				}

				if ("com.calvetix.elisa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
					String filename = intent.getStringExtra("com.calvetix.elisa.extra.FILENAME");
					if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.saving = false;
						AudioCacheService.this.savingFileName = "";						
						if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
							AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
							AudioCacheService.this.pendingFileName = "";
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		// Makes sure a fresh map is in use before the directory and listener are set on it.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		((AudioCacheMap) this.cache).setCacheDirectory(AudioCacheMap.directoryIn(this));
		// Each status change in the map becomes a STATUS_CHANGE broadcast and then a call to the
		// external listener, if one is set.
		this.cache.setListener(new StatusListener() {
			@Override
			public final void onStatusChanged(String filename,
					CacheItem.Status status) {
				AudioCacheService.this.broadcastStatus(filename, status);
				if (AudioCacheService.this.listener != null)
					AudioCacheService.this.listener.onStatusChanged(filename,
							status);
			}
		});
		// Each receiver is created and registered only once, guarded by its null field, so
		// onDestroy can unregister each one once.
		if (this.downloaderReceiver == null) {
			IntentFilter localAudioCacheFilter = new IntentFilter(
					"com.calvetix.elisa.FileDownloader.broadcast.DOWNLOADED");
			localAudioCacheFilter
					.addAction("com.calvetix.elisa.FileDownloader.broadcast.DOWNLOADING");
			localAudioCacheFilter
					.addAction("com.calvetix.elisa.FileDownloader.broadcast.CANCELLED");
			localAudioCacheFilter
					.addAction("com.calvetix.elisa.FileDownloader.broadcast.ERROR");
			localAudioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.registerLocalReceiver(this.downloaderReceiver,
						localAudioCacheFilter);
			}
		}
		if (this.saverReceiver == null) {
			IntentFilter localAudioCacheFilter = new IntentFilter(
					"com.calvetix.elisa.AudioCacheSaver.broadcast.SAVED");
			localAudioCacheFilter
					.addAction("com.calvetix.elisa.AudioCacheSaver.broadcast.CANCELLED");
			localAudioCacheFilter
					.addAction("com.calvetix.elisa.AudioCacheSaver.broadcast.ERROR");
			localAudioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.registerLocalReceiver(this.saverReceiver, localAudioCacheFilter);
				// Save and load state start cleared when their receiver is registered, so leftover
				// names cannot match a new broadcast.
				this.saving = false;
				this.savingFileName = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter localAudioCacheFilter = new IntentFilter("com.calvetix.elisa.AudioCacheLoader.broadcast.LOADED");
			localAudioCacheFilter.addAction("com.calvetix.elisa.AudioCacheLoader.broadcast.CANCELLED");
			localAudioCacheFilter.addAction("com.calvetix.elisa.AudioCacheLoader.broadcast.ERROR");
			localAudioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.registerLocalReceiver(this.loaderReceiver, localAudioCacheFilter);
				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 on, receivers are registered as not exported, so broadcasts from other apps do
	 * not reach them.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so helper results that arrive after this point are not
		// handled.
		if (this.downloaderReceiver != null) {  
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			// Clearing savingFileName here keeps the duplicate check in saveCache from blocking
			// the final save below.
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}
		// Saves the loaded map while it still exists; with nothing loaded the name is empty and
		// saveCache returns at once.
		this.saveCache(this.loadedFileName);
		if (this.cache != null) {
			// The listener is removed and the map dropped, so later calls to the delegate methods
			// return their fallback values.
			this.cache.setListener(null);
		}
		this.cache = null;
	}

}
