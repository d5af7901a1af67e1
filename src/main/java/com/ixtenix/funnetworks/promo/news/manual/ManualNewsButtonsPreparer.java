/*
 * Builds one button handler per manual news creative whose advertised app is not installed, and
 * starts preparing their button images, reporting each handler's end through a done callback. The
 * public fields must be set, directly or through the setters, before init runs. init creates the
 * handlers and, when an event reporter is present, hooks each image handler's events to it. After
 * init, startPreparingHandlers starts full preparation for every handler that can prepare, while
 * startPreparingHandlerForShow starts a cache-only preparation for one handler. The done callback
 * fires on finish, cancel or error, not on start.
 */
package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandler;
import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.funnetworks.promo.news.NewsCreativeData;
import com.ixtenix.funnetworks.promo.news.NewsData;
import com.ixtenix.funnetworks.promo.news.OnNewsPreparer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;

public class ManualNewsButtonsPreparer {
	
	protected final String TAG = getClass().getSimpleName();
	
	
	public NewsData newsData;
	public PromoCreativeImageHandlerPool imageHandlerPool;
	public ManualNewsEventReporter eventReporter;
	public String cacheDirPath;
	
	
	/**
	 * Filled by init; it can be shorter than the creatives list, so its indexes do not line up
	 * with creative indexes.
	 */
	public List<ManualNewsButtonHandler> buttonHandlers;
	
	
	public void init() {
		// Requires newsData to be set; the capacity counts every creative even though skipped ones
		// are never added.
		buttonHandlers = new ArrayList<ManualNewsButtonHandler>(newsData.getCreatives().size());
		
		for(int i=0; i<newsData.getCreatives().size(); ++i) {
			// Each creative must be a ManualNewsCreativeData, or the cast in createHandler throws
			// ClassCastException.
			ManualNewsButtonHandler handler = createHandler((NewsCreativeData)newsData.getCreatives().get(i));
			
			// In this class a null handler means the creative was skipped because its advertised
			// app is installed.
			if(handler == null) {
				continue;
			}
			
			buttonHandlers.add(handler);
		}
	}
	
	
	protected ManualNewsButtonHandler createHandler(NewsCreativeData data) {
		if(data.isAdvertisedAppInstalled()) {
			return null;
		}
		
		ManualNewsCreativeData manualData = (ManualNewsCreativeData)data;
		ManualNewsButtonHandler buttonHandler = new ManualNewsButtonHandler(manualData, imageHandlerPool, cacheDirPath);
		// Events are wired only if eventReporter is already set at this point; setting a reporter
		// after init attaches nothing to existing handlers.
		registerHandlerEvents(buttonHandler);
		
		return buttonHandler;
	}
	
	
	protected void registerHandlerEvents(final ManualNewsButtonHandler handler) {
		if(eventReporter == null) {
			return;
		}
		
		// Each image handler event is forwarded with the button handler instead of the image
		// handler, so the reporter sees which button it belongs to.
		handler.getButtonImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
			
			@Override
			public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
				eventReporter.onButtonImageCacheReadError(handler, e);
			}
			
			@Override
			public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
				eventReporter.onButtonImageZeroCacheReadError(handler);
			}
			
			@Override
			public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int attempts, Exception e) {
				eventReporter.onButtonImageCacheWriteError(handler, attempts, e);
			}
			
			@Override
			public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
				eventReporter.onButtonImageDownloadStart(handler);
			}
			
			@Override
			public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
				eventReporter.onButtonImageDownloadError(handler, e);
			}
			
			@Override
			public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
				eventReporter.onButtonImagePrepareStart(handler);
			}
			
			@Override
			public void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean changesMade) {
				eventReporter.onButtonImagePrepareFinish(handler, changesMade);
			}
			
		});
	}
	
	
	/**
	 * Uses full preparation. Handlers that cannot prepare are skipped without a done callback, so
	 * fewer callbacks than handlers may arrive.
	 */
	public void startPreparingHandlers(OnButtonPreparer doneCallback) {
		for(int i=0; i<buttonHandlers.size(); ++i) {
			checkAndStartPreparingHandler(buttonHandlers.get(i), doneCallback, false);
		}
	}
	
	
	/**
	 * Passes cacheOnly true, which canPrepare allows unless the image is already ready.
	 */
	public void startPreparingHandlerForShow(ManualNewsButtonHandler handler, OnButtonPreparer doneCallback) {
		checkAndStartPreparingHandler(handler, doneCallback, true);
	}
	
	
	/**
	 * The same check runs again inside handler.prepareAsync under its lock. If the state changes
	 * in between, the handler reports start then cancel, which still reaches the done callback.
	 * Returns true whenever prepareAsync was called, not whether preparation succeeded.
	 */
	protected boolean checkAndStartPreparingHandler(final ManualNewsButtonHandler handler, final OnButtonPreparer doneCallback, final boolean cacheOnly) {
		if(!handler.canPrepare(cacheOnly)) {
			return false;
		}
		
		handler.prepareAsync(new TaskFeedback() {
			
			@Override
			public void onStart() {
				onHandlerPreparingStart(handler);
			}
			
			@Override
			public void onCancel() {
				onHandlerPreparingCancel(handler, doneCallback);
			}
			
			@Override
			public void onFinish(Object arg) {
				onHandlerPreparingFinish(handler, doneCallback);
			}
			
			@Override
			public void onError(Exception e) {
				onHandlerPreparingError(e, handler, doneCallback);
			}
			
		}, cacheOnly);
		
		return true;
	}
	
	
	protected void onHandlerPreparingStart(ManualNewsButtonHandler handler) {
		Log.d(TAG, "Started button: " + handler);
	}
	
	
	protected void onHandlerPreparingCancel(ManualNewsButtonHandler handler, OnButtonPreparer doneCallback) {
		Log.d(TAG, "Canceled button: " + handler);
		callDoneCallback(doneCallback, handler);
	}
	
	
	protected void onHandlerPreparingFinish(ManualNewsButtonHandler handler, OnButtonPreparer doneCallback) {
		Log.d(TAG, "Finished button: " + handler);
		callDoneCallback(doneCallback, handler);
	}
	
	
	protected void onHandlerPreparingError(Exception e, ManualNewsButtonHandler handler, OnButtonPreparer doneCallback) {
		Log.w(TAG, "Error button: " + handler, e);
		callDoneCallback(doneCallback, handler);
	}
	
	
	/**
	 * A null callback is allowed and simply skipped, as when a button is prepared for show without
	 * a listener.
	 */
	protected void callDoneCallback(OnButtonPreparer doneCallback, ManualNewsButtonHandler handler) {
		if(doneCallback == null) {
			return;
		}
		
		doneCallback.onButtonPreparerDone(handler);
	}
	
	
	
	/**
	 * Must run after init. Matching is by reference, so the exact data instance the handler holds
	 * must be passed. Returns null for creatives skipped in init or not found.
	 */
	public ManualNewsButtonHandler getButtonHandler(ManualNewsCreativeData data) {
		for(int i=0; i<buttonHandlers.size(); ++i) {
			ManualNewsButtonHandler handler = buttonHandlers.get(i);
			
			if(handler.getCreativeData() == data) {
				return handler;
			}
		}
		
		return null;
	}
	
	
	public List<ManualNewsButtonHandler> getButtonHandlers() {
		return buttonHandlers;
	}
	
	
	
	public void setNewsData(NewsData data) {
		newsData = data;
	}
	
	public void setEventReporter(ManualNewsEventReporter er) {
		eventReporter = er;
	}
	
	public void setImageHandlerPool(PromoCreativeImageHandlerPool pool) {
		imageHandlerPool = pool;
	}
	
	public void setCacheDirPath(String path) {
		cacheDirPath = path;
	}
	
	
}
