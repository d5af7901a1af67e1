/*
 * Wraps the image handler for one manual news creative's button image and exposes its preparation
 * state, taking the readiness flags and image bytes from that image handler. prepareAsync decides
 * under this object's lock whether a prepare may start. If it may, it passes the caller's feedback
 * through an adapter that logs each stage and forwards it, with a null result on finish, so
 * callers read the bytes through getButtonImageData afterwards. When preparation is refused, a
 * non-null caller feedback still receives onStart followed by onCancel, so the caller is told the
 * attempt ended.
 */
package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandler;
import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import org.springframework.util.Assert;

public class ManualNewsButtonHandler {
	
	protected final String TAG = getClass().getSimpleName();
	
	
	private ManualNewsCreativeData creativeData;
	private PromoCreativeImageHandler buttonImageHandler;
	
	
	
	public ManualNewsButtonHandler(ManualNewsCreativeData data, PromoCreativeImageHandlerPool imageHandlerPool, String cacheDirPath) {
		Assert.notNull(data, "data must not be null");
		
		creativeData = data;
		
		// The pool and cache path are not stored; only the image handler obtained from the pool
		// for this button URL is kept.
		buttonImageHandler = imageHandlerPool.getOrCreate(data.getButtonImageUrl(), cacheDirPath);
	}
	
	
	
	public byte[] getButtonImageData() {
		return buttonImageHandler.getImageData();
	}
	
	
	public boolean isPreparing() {
		return buttonImageHandler.isPreparing();
	}
	
	public boolean isDone() {
		return buttonImageHandler.isDone();
	}
	
	public boolean isReady() {
		return buttonImageHandler.isReady();
	}
	
	
	
	public void prepareAsync(final TaskFeedback feedback, final boolean cacheOnly) {
		synchronized(this) {
			// Keeps the check and the start together under this object's lock, so no other
			// prepareAsync call on this handler runs between them.
			if(canPrepare(cacheOnly)) {
				prepare(feedback, cacheOnly);
				return;
			}
		}
		
		if(feedback != null) {
			feedback.onStart();
			feedback.onCancel();
		}
	}
	
	
	/**
	 * Refuses once the image is ready. Otherwise a cache-only request is always allowed, while a
	 * full request needs the image handler to be not done; for example, not ready but done gives
	 * false with cacheOnly false and true with cacheOnly true.
	 */
	public boolean canPrepare(boolean cacheOnly) {
		synchronized(this) {
			if(isReady()) {
				return false;
			}
			
			if(cacheOnly) {
				return true;
			}
			
			return !isDone();
		}
	}
	
	
	/**
	 * Called from prepareAsync while this object's lock is held, and the image handler's
	 * prepareAsync is started inside that lock.
	 */
	protected void prepare(final TaskFeedback feedback, final boolean cacheOnly) {
		TaskFeedback<byte[]> imageFeedback = new TaskFeedback<byte[]>() {
			
			@Override
			public void onStart() {
				Log.d(TAG, "Started preparing button image: " + creativeData.getId() + " --- " + creativeData.getButtonImageUrl());
				checkStartedAndCallback(feedback);
			}
			
			@Override
			public void onCancel() {
				Log.d(TAG, "Canceled preparing button image: " + creativeData.getId() + " --- " + creativeData.getButtonImageUrl());
				checkCanceledAndCallback(feedback);
			}
			
			@Override
			public void onFinish(byte[] data) {
				Log.d(TAG, "Finished preparing button image: " + creativeData.getId() + " --- " + creativeData.getButtonImageUrl());
				checkFinishedAndCallback(feedback);
			}
			
			@Override
			public void onError(Exception e) {
				Log.w(TAG, "Error preparing button image: " + creativeData.getId() + " --- " + creativeData.getButtonImageUrl(), e);
				checkErrorAndCallback(feedback, e);
			}
			
		};
		
		buttonImageHandler.prepareAsync(imageFeedback, cacheOnly);
	}
	
	
	/**
	 * Each check-and-callback helper skips a null feedback, so preparation can run with no
	 * listener attached.
	 */
	protected void checkStartedAndCallback(TaskFeedback feedback) {
		if(feedback == null) {
			return;
		}
		
		feedback.onStart();
	}
	
	protected void checkCanceledAndCallback(TaskFeedback feedback) {
		if(feedback == null) {
			return;
		}
		
		feedback.onCancel();
	}
	
	protected void checkFinishedAndCallback(TaskFeedback feedback) {
		if(feedback == null) {
			return;
		}
		
		// The image bytes are not forwarded; listeners get null and read the data through
		// getButtonImageData.
		feedback.onFinish(null);
	}
	
	protected void checkErrorAndCallback(TaskFeedback feedback, Exception e) {
		if(feedback == null) {
			return;
		}
		
		feedback.onError(e);
	}
	
	
	
	/**
	 * Each state getter is called separately, so the three flags can come from different moments
	 * while preparation is running.
	 */
	@Override
	public String toString() {
		return String.format("[ManualNewsButtonHandler: CreativeData=%s, IsPreparing=%b, IsDone=%b, IsReady=%b]", 
				creativeData, isPreparing(), isDone(), isReady());
	}
	
	
	public ManualNewsCreativeData getCreativeData() {
		return creativeData;
	}
	
	
	public PromoCreativeImageHandler getButtonImageHandler() {
		return buttonImageHandler;
	}
	
	
}
