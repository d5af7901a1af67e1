/*
 * Extends the shared news interaction hooks with manual-news behaviour: counting opens,
 * remembering which creative was last shown as the upcoming one, and picking the next creative and
 * its button. opened increments the context's open count through the manager. shown records the
 * upcoming creative's position when that creative is shown and the policy is not NONE. closed
 * starts a cache-only preparation of the next button so it can be loaded before the next show. The
 * upcoming creative is the one after the recorded position in handler order, wrapping back to the
 * first.
 */
package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.news.NewsContext;
import com.ixtenix.funnetworks.promo.news.NewsCreativeHandler;
import com.ixtenix.funnetworks.promo.news.NewsInteraction;
import com.ixtenix.funnetworks.util.Log;

import java.util.List;

import org.springframework.util.Assert;

public class ManualNewsInteraction extends NewsInteraction {
	
	
	/**
	 * Asserts the handler belongs to this context's button preparer, then asks the manager whether
	 * the context should be reset. The failure is reported together with that answer, which is
	 * also returned.
	 */
	public boolean buttonTextureLoadFailed(NewsContext context, ManualNewsButtonHandler buttonHandler) {
		Log.d(TAG, "News UI button texture loading failed handler: " + buttonHandler);
		validateNewsButtonHandler(context, buttonHandler);
		
		boolean attemptingReset = getNewsManager().validateNewsContext(context);
		ManualNewsEventReporter er = (ManualNewsEventReporter)getNewsEventReporter();
		er.onButtonTextureError(context, buttonHandler, attemptingReset);
		
		return attemptingReset;
	}
	
	
	@Override
	public boolean opened(NewsContext context) {
		boolean isValid = super.opened(context);
		
		if(!isValid) {
			return false;
		}
		
		ManualNewsManager manager = (ManualNewsManager)getNewsManager();
		ManualNewsContext manualNewsContext = (ManualNewsContext)context;
		// The new count is written through the manager rather than on the context directly; a
		// count above zero changes what getRecommendedUpcomingButtonHandler returns.
		manager.setContextOpenCount(manualNewsContext, manualNewsContext.getOpenCount() + 1);
		
		return isValid;
	}
	
	
	@Override
	public boolean shown(NewsContext context, NewsCreativeHandler creativeHandler) {
		boolean isValid = super.shown(context, creativeHandler);
		
		if(!isValid) {
			return false;
		}
		
		ManualNewsData data = (ManualNewsData)context.getData();
		
		if(data.getShowPolicy() == ManualNewsShowPolicy.NONE) {
			return isValid;
		}
		
		ManualNewsContext manualNewsContext = (ManualNewsContext)context;
		NewsCreativeHandler nextCreative = getUpcomingCreativeHandler(manualNewsContext);
		
		// Only a creative matching the current upcoming one advances the sequence; showing any
		// other creative leaves the recorded position unchanged.
		if(nextCreative == creativeHandler) {
			ManualNewsManager m = (ManualNewsManager)getNewsManager();
			// Storing this position makes the next findNextCreativeHandler call return the
			// creative after it.
			m.setContextLastNextShownCreativePosition(manualNewsContext, creativeHandler.getCreativeData().getPosition());
		}
		
		return isValid;
	}
	
	
	@Override
	public boolean closed(NewsContext context) {
		boolean isValid = super.closed(context);
		
		if(!isValid) {
			return false;
		}
		
		// Null when the upcoming creative's advertised app is installed, since no button handler
		// exists for it.
		ManualNewsButtonHandler upcomingButton = getUpcomingButtonHandler(context);
		
		if(upcomingButton == null) {
			return isValid;
		}
		
		ManualNewsContext manualNewsContext = (ManualNewsContext)context;
		// Cache-only with no callback; the result is seen later through the handler's state flags.
		manualNewsContext.getButtonsPreparer().startPreparingHandlerForShow(upcomingButton, null);
		
		return isValid;
	}
	
	
	
	/**
	 * Assert.isTrue throws IllegalArgumentException when the handler is not in this context's
	 * list. indexOf compares with equals, which the handler does not override, so the exact
	 * instance must be present.
	 */
	protected int validateNewsButtonHandler(NewsContext context, ManualNewsButtonHandler buttonHandler) {
		ManualNewsContext manualContext = (ManualNewsContext)context;
		List<ManualNewsButtonHandler> buttonHandlers = manualContext.getButtonsPreparer().getButtonHandlers();
		int index = buttonHandlers.indexOf(buttonHandler);
		Assert.isTrue(index != -1, String.format("Handler %s not found in context %s", buttonHandler, context));
		
		return index;
	}
	
	
	
	@Override
	public NewsCreativeHandler getUpcomingCreativeHandler(NewsContext context) {
		ManualNewsData data = (ManualNewsData)context.getData();
		List<NewsCreativeHandler> creativeHandlers = context.getPreparer().getCreativeHandlers();
		
		if(data.getShowPolicy() == ManualNewsShowPolicy.NONE) {
			return creativeHandlers.get(0);
		}
		
		ManualNewsContext manualContext = (ManualNewsContext)context;
		NewsCreativeHandler handler = findNextCreativeHandler(manualContext);
		
		if(handler == null) {
			handler = creativeHandlers.get(0);
		}
		
		return handler;
	}
	
	
	public ManualNewsButtonHandler getUpcomingButtonHandler(NewsContext context) {
		ManualNewsContext manualContext = (ManualNewsContext)context;
		NewsCreativeHandler upcomingCreative = getUpcomingCreativeHandler(context);
		// The upcoming creative's data must be ManualNewsCreativeData, and the preparer looks up
		// its button by reference.
		ManualNewsCreativeData creativeData = (ManualNewsCreativeData)upcomingCreative.getCreativeData();
		return manualContext.getButtonsPreparer().getButtonHandler(creativeData);
	}
	
	
	/**
	 * On the first open (count zero) a button is recommended only if its image handler is done.
	 * After any open the upcoming button is returned as is, possibly null or not yet prepared.
	 */
	public ManualNewsButtonHandler getRecommendedUpcomingButtonHandler(NewsContext context) {
		ManualNewsButtonHandler upcomingButton = getUpcomingButtonHandler(context);
		
		ManualNewsContext manualContext = (ManualNewsContext)context;
		
		if(manualContext.getOpenCount() > 0) {
			return upcomingButton;
		}
		
		// No button handler exists for creatives whose advertised app is installed
		if(upcomingButton == null || !upcomingButton.isDone()) {
			return null;
		}
		
		return upcomingButton;
	}
	
	
	
	/**
	 * A recorded position of 0 means nothing recorded yet. With positions 1, 2, 3 in list order:
	 * recorded 0 gives position 1, recorded 2 gives 3, recorded 3 gives null for the caller to
	 * wrap, and a recorded 5 not in the list gives position 1.
	 */
	protected NewsCreativeHandler findNextCreativeHandler(ManualNewsContext context) {
		List<NewsCreativeHandler> creativeHandlers = context.getPreparer().getCreativeHandlers();
		
		if(context.getLastNextShownCreativePosition() == 0) {
			return creativeHandlers.get(0);
		}
		
		NewsCreativeHandler nextCreative;
		
		for(int i=0; i<creativeHandlers.size(); ++i) {
			if(creativeHandlers.get(i).getCreativeData().getPosition() == context.getLastNextShownCreativePosition()) {
				if(i == creativeHandlers.size()-1) {
					nextCreative = null;
				}
				else {
					nextCreative = creativeHandlers.get(i+1);
				}
				
				return nextCreative;
			}
		}
		
		nextCreative = creativeHandlers.get(0);
		
		return nextCreative;
	}
	
	
	
	/**
	 * Logs manager readiness, the context's counters, the upcoming creative and button, then the
	 * status of each creative and button handler; returns early with a warning when there is no
	 * current context.
	 */
	@Override
	public void dumpAllStatus() {
		Log.i(TAG, "Manual news ready: " + getNewsManager().isNewsReady());
		
		ManualNewsContext context = (ManualNewsContext)getNewsManager().getCurrentNewsContext();
		
		if(context == null) {
			Log.w(TAG, "No context");
			return;
		}
		
		Log.i(TAG, "Open count: " + context.getOpenCount());
		Log.i(TAG, "Last next-shown creative position: " + context.getLastNextShownCreativePosition());
		Log.i(TAG, "Upcoming creative: " + getUpcomingCreativeHandler(context));
		Log.i(TAG, "Upcoming button: " + getUpcomingButtonHandler(context));
		
		List<NewsCreativeHandler> creativeHandlers = context.getPreparer().getCreativeHandlers();
		
		if((creativeHandlers == null) || (creativeHandlers.size() == 0)) {
			Log.w(TAG, "No creative handlers");
		}
		else {
			for(NewsCreativeHandler handler : creativeHandlers) {
				dumpCreativeHandlerStatus(handler);
			}
		}
		
		List<ManualNewsButtonHandler> buttonHandlers = context.getButtonsPreparer().getButtonHandlers();
		
		if((buttonHandlers == null) || (buttonHandlers.size() == 0)) {
			Log.w(TAG, "No button handlers");
		}
		else {
			for(ManualNewsButtonHandler handler : buttonHandlers) {
				dumpButtonHandlerStatus(handler);
			}
		}
	}
	
	
	public void dumpButtonHandlerStatus(ManualNewsButtonHandler handler) {
		Log.i(TAG, "Checking button handler: " + handler);
		
		ManualNewsCreativeData creativeData = handler.getCreativeData();
		
		Log.i(TAG, "* Data: " + creativeData);
		Log.i(TAG, "* Button Image Url: " + creativeData.getButtonImageUrl());
		
		if(handler.isReady()) {
			Log.i(TAG, "** Ready");
			
			// The size is whole kilobytes by integer division, so 2047 bytes logs as 1 kB.
			Log.i(TAG, String.format("*** Cache: %d kB %s", 
					handler.getButtonImageData().length / 1024, 
					handler.getButtonImageHandler().getCache().getFilePath()));
		}
		else if(handler.isPreparing()) {
			Log.w(TAG, "** Preparing...");
		}
		else {
			Log.w(TAG, "** Not prepared / Error");
		}
	}
	
	
	
}
