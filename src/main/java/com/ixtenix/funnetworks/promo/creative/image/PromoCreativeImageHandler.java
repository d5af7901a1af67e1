package com.ixtenix.funnetworks.promo.creative.image;

import android.os.Looper;

import com.ixtenix.funnetworks.promo.news.OnNewsPreparer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Responsible for {@link PromoCreativeImageCache} management, downloads image 
 * if necessary and holds downloaded data.
 * @see PromoCreativeImageCache
 * @see PromoCreativeImageDownloader
 */
public class PromoCreativeImageHandler {

	protected final String TAG = getClass().getSimpleName();

	protected final PromoCreativeImageCachePool cachePool;
	protected final String cacheDirPath;
	protected final String url;
	
	protected PromoCreativeImageCache cache;
	protected PromoCreativeImageDownloader downloader;
	protected volatile boolean preparing;
	protected volatile boolean done;
	protected byte[] imageData;

	private final List<OnNewsPreparer> callbacks = new ArrayList<OnNewsPreparer>();

	
	/**
	 * @param cachePool pool of image caches
	 * @param cacheDirPath image cache directory path
	 * @param url image URL
	 */
	public PromoCreativeImageHandler(
			PromoCreativeImageCachePool cachePool,
			String cacheDirPath,
			String url) {	
		
		Assert.notNull(cachePool, "cachePool must not be null");
		Assert.hasText(cacheDirPath, "cacheDirPath must not be empty");
		Assert.hasText(url, "url must not be empty");
		
		this.cachePool = cachePool;
		this.cacheDirPath = cacheDirPath;
		this.url = url;
	}

	/**
	 * Starts preparing data asynchronously.
	 * First tries to read data from cache file. If not successful, downloads the data
	 * from provided {@link #url}.
	 * If this {@link PromoCreativeImageHandler} is already preparing data or it
	 * already has data from previous preparing, and {@code forcePrepare} is not set 
	 * to <code>true</code>, preparing doesn't start and {@code feedback} gets
	 * <code>onStart()</code> followed by <code>onCancel()</code>.
	 * @param feedback the feedback that will be notified about preparing, may be <code>null</code>
	 * @param forcePrepare condition to force preparation even if preparing 
	 * is already finished
	 */
	public void prepareAsync(final TaskFeedback<byte[]> feedback, boolean forcePrepare) {
		Log.v(TAG, "PrepareAsync - force=" + forcePrepare + " - " + this);
		
		// Decide whether preparing starts; assume it won't and set the
		// flags inside synchronized if it does.
		boolean cancel = true;
		// The flag check and update happen under one lock, so only one caller can move the handler
		// from idle or done into preparing.
		synchronized (this) {
			// Starts only when nothing is running, and either forcePrepare is set or no earlier
			// run has finished. A running prepare is never restarted, even with forcePrepare.
			if (!preparing && (forcePrepare || !done)) {
				// We can start preparing
				cancel = false;
				
				preparing = true;
				done = false;
			} else {
				Log.d(TAG, String.format("Won't prepare - preparing=%b, done=%b, force=%b - %s",
						preparing, done, forcePrepare, this));
			}
		}

		// onStart is sent even when preparing is cancelled, so feedback always sees onStart before
		// onCancel.
		if (feedback != null) {
			feedback.onStart();
		}
		
		if (cancel) {
			if (feedback != null) {
				feedback.onCancel();
			}
			return;
		}
		
		// Build proper wrapper for callback
		final TaskFeedback<byte[]> feedbackWrapper;
		// Captured on the calling thread before the worker starts, because the worker thread has
		// no Looper of its own.
		if (Looper.myLooper() != null) {
			// Current thread has a Looper, deliver feedback
			// methods on this thread.
			feedbackWrapper = new HandlerTaskFeedbackWrapper<byte[]>(feedback);
		} else {
			feedbackWrapper = feedback;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Everything runs in separate thread
				prepare(feedbackWrapper);
			}
		}).start();
	}
	
	/**
	 * See {@link #prepareAsync(TaskFeedback, boolean)} for details.
	 * This method does the preparing work on the calling thread.
	 */
	protected void prepare(TaskFeedback<byte[]> feedback) {
		Log.d(TAG, "Preparing started... " + this);
		callOnPrepareStart();
		// The cache is tried first; any failure, including no file or an empty file, falls through
		// to a download.
		if (!tryPrepareFromCache(feedback)) {
			Log.d(TAG, "Cache not valid, downloading... " + this);
			
			startDownloading(feedback);
		}
	}
	
	protected boolean tryPrepareFromCache(TaskFeedback<byte[]> feedback) {		
		byte[] data;
		try {		
			data = getCache().readData();
		} catch (Exception e) {
			Log.w(TAG, "Cannot read data from cache: " + getCache().getFilePath() + " - " + this, e);

			callOnCacheReadError(e);

			return false;
		}
		
		if (data == null) {
			// No cache yet
			Log.d(TAG, "No cache: " + getCache().getFilePath() + " - " + this);
			return false;
		}
		
		// A zero-length file is treated as corrupt and triggers a new download instead of being
		// returned.
		if (data.length == 0) {
			// No or corrupted data
			Log.w(TAG, "Got zero data from cache: " + getCache().getFilePath() + " - " + this);
	
			callOnZeroCacheReadError();
			
			return false;
		}
		
		handleFinish(feedback, data, true);
		
		return true;
	}

	/**
	 * Download callbacks are routed through the handle methods so the state flags are reset on
	 * every outcome before the caller's feedback runs.
	 */
	protected void startDownloading(TaskFeedback<byte[]> feedback) {
		final TaskFeedback<byte[]> f = feedback;
		TaskFeedback<byte[]> downloadFeedback = new TaskFeedback<byte[]>() {
			
			@Override
			public void onStart() {
				handleDownloadStart(f);
			}
			
			@Override
			public void onFinish(byte[] data) {
				handleDownloadFinish(f, data);
			}
			
			@Override
			public void onError(Exception exception) {
				handleDownloadError(f, exception);
			}

			@Override
			public void onCancel() {
				handleDownloadCancel(f);
			}
		};
		
		getDownloader().downloadDataAsync(downloadFeedback);
	}

	protected void handleFinish(TaskFeedback<byte[]> feedback, byte[] data, boolean usedCache) {
		// The flags are cleared before callbacks and feedback run, so a listener calling
		// prepareAsync again is not refused as still preparing.
		setDone(data);
		
		if (usedCache) {
			Log.d(TAG, String.format("Preparing finished. Got data (%d B) from cache %s - %s", data.length, getCache().getFilePath(), this));
		} else {
			Log.d(TAG, String.format("Preparing finished. Downloaded data (%d B) & cached to %s - %s", data.length, getCache().getFilePath(), this));			
		}

		callOnPrepareFinish(usedCache);
		
		if (feedback != null) {
			feedback.onFinish(data);
		}
	}

	protected void handleDownloadStart(TaskFeedback<byte[]> feedback) {
		callOnDownloadStart();
	}

	protected void handleDownloadCancel(TaskFeedback<byte[]> feedback) {
		// Cancel and error both end with done true and no image data, so isDone can be true while
		// isReady is false.
		setDone(null);
		
		Log.d(TAG, "Preparing canceled. Downloading from: " + url + " - " + this);	
		
		if (feedback != null) {
			feedback.onCancel();
		}
	}
	
	protected void handleDownloadFinish(TaskFeedback<byte[]> feedback, byte[] data) {
		
		// An empty download is turned into an error and is never written to the cache.
		if (data.length == 0) {
			// Didn't download anything?
			handleDownloadError(feedback, new Exception("Downloaded zero data"));
			return;
		}
		
		// A failed cache write does not fail the prepare. The downloaded data is still delivered
		// and the error is only reported to callbacks.
		try {
			getCache().writeData(data);
		} catch (Exception e) {
			Log.w(TAG, String.format("Cannot write data (%d B) to cache %s - %s ", data.length, getCache().getFilePath(), this), e);
			
			callOnCacheWriteError(this, data.length, e);
		}

		handleFinish(feedback, data, false);
	}

	protected void handleDownloadError(TaskFeedback<byte[]> feedback, Exception e) {
		setDone(null);
		
		Log.w(TAG, "Preparing error. Downloading from: " + url + " - " + this, e);
		
		callOnDownloadError(e);
		
		if (feedback != null) {
			feedback.onError(e);
		}
	}
	
	protected void setDone(byte[] data) {
		// All three fields change under one lock, so prepareAsync never sees preparing cleared
		// with the old done value.
		synchronized (this) {
			imageData = data;
			preparing = false;
			done = true;
		}
	}

	/**
	 * @return cache for this {@link PromoCreativeImageHandler}
	 */
	public PromoCreativeImageCache getCache() {
		// Lazily initialized without locking. The pool returns the same instance for a path, so a
		// race here still ends with the same cache object.
		if (cache == null) {
			// The file name comes from a hash of the URL, so the same URL always maps to the same
			// cache file in cacheDirPath.
			String cacheFileName = Util.SHA1(url);
			
			String cacheFilePath = new File(cacheDirPath, cacheFileName).getPath();
			cache = cachePool.getOrCreate(cacheFilePath);
		}
		return cache;
	}

	public PromoCreativeImageDownloader getDownloader() {
		if (downloader == null) {
			downloader = new PromoCreativeImageDownloader(url);
		}
		return downloader;
	}
	
	/**
	 * @return <code>true</code> if preparing is in progress;
	 * otherwise <code>false</code>
	 */
	public boolean isPreparing() {
		return preparing;
	}
	
	/**
	 * @return <code>true</code> if preparing finished, was canceled or failed;
	 * otherwise <code>false</code>
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * @return <code>true</code> if this {@link PromoCreativeImageHandler} 
	 * has image data; otherwise <code>false</code>
	 */
	public boolean isReady() {
		// imageData is not volatile, so this read may not see a value just set by another thread
		// until that thread's lock is released and this thread synchronizes.
		return (imageData != null);
	}
	
	@Override
	public String toString() {
		return String.format("[PromoCreativeImageHandler: url=%s, FilePath=%s, IsPreparing=%b, IsDone=%b, IsReady=%b]", 
				url, getCache().getFilePath(), preparing, done, isReady());
	}
	
	/**
	 * @return the imageData
	 */
	public byte[] getImageData() {
		return imageData;
	}

	/**
	 * Adds a callback object {@link OnNewsPreparer} that will receive 
	 * notifications about preparing process.
	 * @param callback object for receiving information
	 */
	public void addCreativeHandlerCallback(OnNewsPreparer callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	/**
	 * See {@link #addCreativeHandlerCallback(OnNewsPreparer)}.
	 * @param callback the callback to be removed
	 */
	public void removeCreativeDataParserCallback(OnNewsPreparer callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}
	
	/**
	 * Callbacks are invoked on a copy taken under the lock, so they can add or remove callbacks
	 * without ConcurrentModificationException and without holding the lock.
	 */
	private ArrayList<OnNewsPreparer> copyListOfCallbacks() {
		ArrayList<OnNewsPreparer> list = new ArrayList<OnNewsPreparer>();
		synchronized (callbacks) {
			list.addAll(callbacks);
		}
		return list;
	}

	private void callOnPrepareStart() {
		for (OnNewsPreparer callback : copyListOfCallbacks()) {
			callback.onPrepareStart(this);
		}
	}

	private void callOnPrepareFinish(boolean fromCache) {
		for (OnNewsPreparer callback : copyListOfCallbacks()) {
			callback.onPrepareFinish(this, fromCache);
		}
	}
	
	private void callOnCacheReadError(Exception e) {
		for (OnNewsPreparer callback : copyListOfCallbacks()) {
			callback.onCacheReadError(this, e);
		}
	}
	
	private void callOnZeroCacheReadError() {
		for (OnNewsPreparer callback : copyListOfCallbacks()) {
			callback.onZeroCacheReadError(this);
		}
	}
	
	private void callOnCacheWriteError(
			PromoCreativeImageHandler handler, int bytesNotWritten, Exception e) {
		for (OnNewsPreparer callback : copyListOfCallbacks()) {
			callback.onCacheWriteError(handler, bytesNotWritten, e);
		}
	}

	private void callOnDownloadStart() {
		for (OnNewsPreparer callback : copyListOfCallbacks()) {
			callback.onDownloadStart(this);
		}
	}
	
	private void callOnDownloadError(Exception e) {
		for (OnNewsPreparer callback : copyListOfCallbacks()) {
			callback.onDownloadError(this, e);
		}
	}
}
