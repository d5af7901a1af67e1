/*
 * Receives the news UI's lifecycle callbacks (open, show, texture failure, click, close), checks
 * each against the manager's current news context, and passes it on to the event reporter together
 * with that validity result. Two fields hold per-session state: the close-on-pause flag and a bit
 * set of creative positions whose impression has already been sent, and both are reset on open and
 * on close. Creative preparation and backend HTTP calls run on newly started threads, so the
 * callbacks return without waiting for them. The manager and reporter are used without null
 * checks, so both setters must be called before any callback arrives.
 */
package com.ixtenix.funnetworks.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

/**
 * Interaction between UI and internal logic.
 */
public class NewsInteraction {

	/**
	 * Taken from the runtime class, so a subclass logs under its own simple name.
	 */
	protected final String TAG = getClass().getSimpleName();
	
	private NewsManager newsManager;
	
	private NewsEventReporter newsEventReporter;
	
	/**
	 * Set from the context data on a click and cleared by open, show and close; shouldCloseOnPause
	 * returns it.
	 */
	private boolean shouldUiCloseOnPause;
	
	/**
	 * Applied to both the connect and the read timeout in callBackend: 30 * 1000 = 30000 ms.
	 */
	private int backendCallTimeoutMs = 30 * 1000;
	
	/**
	 * Bit n is set once the impression for the creative at position n has been sent in the current
	 * session.
	 */
	private int creativeImpressionCallBits;
	
	/**
	 * Validity is only reported back: the event is sent and preparation starts even when the
	 * context is stale.
	 */
	public boolean opened(final NewsContext context) {
		Log.d(TAG, "News UI opened");
		
		boolean valid = newsManager.validateNewsContext(context);
		
		shouldUiCloseOnPause = false;
		creativeImpressionCallBits = 0;
		
		newsEventReporter.onNewsOpen(context, valid);
		
		// The callback returns before preparation finishes, and the result does not depend on it.
		new Thread(new Runnable() {
			public void run() {
				context.getPreparer().startPreparingHandlersForOpen();				
			}
		}).start();
		
		return valid;
	}
	
	public boolean textureLoadFailed(NewsContext context, NewsCreativeHandler creativeHandler, boolean isBackgroundImage) {
		Log.d(TAG, "News UI texture loading failed handler: " + creativeHandler);
		
		// This assertion runs before the context check, so a handler missing from the preparer's
		// list throws even when the context is stale.
		validateNewsCreativeHandler(context, creativeHandler);
		
		boolean valid = newsManager.validateNewsContext(context);
		
		newsEventReporter.onCreativeTextureError(context, creativeHandler, isBackgroundImage, valid);
		
		return valid;
	}
	
	public boolean shown(final NewsContext context, final NewsCreativeHandler creativeHandler) {
		Log.d(TAG, "News UI shown handler: " + creativeHandler);
		
		validateNewsCreativeHandler(context, creativeHandler);
		
		boolean valid = newsManager.validateNewsContext(context);
		
		// A show clears any close-on-pause request left by an earlier click.
		shouldUiCloseOnPause = false;
		
		newsEventReporter.onCreativeShow(context, creativeHandler, valid);
		
		new Thread(new Runnable() {
			public void run() {
				context.getPreparer().startPreparingHandlerForShow(creativeHandler);				
			}
		}).start();
		
        // The impression is attempted whether or not the context is valid.
        checkAndMakeImpressionToBackend(creativeHandler.getCreativeData());
		
		return valid;
	}
	
    /**
     * Returns false when there is no impression URL or this position was already sent. Example:
     * position 3 gives bit 8; with bits at 0, 0 & 8 != 8, so the call is made and bits becomes 8;
     * a second show at position 3 then returns false.
     */
    protected boolean checkAndMakeImpressionToBackend(PromoCreativeData data) {
        if (! StringUtils.hasText(data.getImpressionUrl()))
            return false;
            
        int bit = 1 << data.getPosition();
        boolean callBackend = (creativeImpressionCallBits & bit) != bit;
        
        if (! callBackend)
            return false;
            
        makeImpressionToBackend(data.getImpressionUrl());
        // The bit is set as soon as the request thread starts, so a request that fails is not
        // repeated in the same session.
        creativeImpressionCallBits |= bit;
        
        return true;
    }
	
    protected void makeImpressionToBackend(String urlString) {
        Log.d(TAG, "Making impression to BE with URL: " + urlString);
        callBackend(urlString, "Error in impression response");
    }
    
	/**
	 * When an action URL is present, the click URL is sent to the backend and the action URL is
	 * opened; otherwise the click URL itself is opened and no backend call is made.
	 */
	public boolean clicked(NewsContext context, NewsCreativeHandler creativeHandler, Context androidContext) {
		Log.d(TAG, "News UI was clicked inside from handler: " + creativeHandler);
		
		validateNewsCreativeHandler(context, creativeHandler);
		
		boolean valid = newsManager.validateNewsContext(context);
		
		shouldUiCloseOnPause = context.getData().isShouldCloseOnClick();
		
		newsEventReporter.onCreativeClick(context, creativeHandler, valid);
		
		String clickUrl = creativeHandler.getCreativeData().getClickUrl();
		String actionUrl = creativeHandler.getCreativeData().getActionUrl();
		
		if (StringUtils.hasText(actionUrl)) {
		    makeClickToBackend(clickUrl);
	        makeAction(actionUrl, androidContext);
		} else {
		    makeAction(clickUrl, androidContext);
		}
		
		return valid;
	}
	
	protected void makeClickToBackend(String urlString) {
	    Log.d(TAG, "Making click to BE with URL: " + urlString);
	    callBackend(urlString, "Error in click response");
	}
	
	protected void makeAction(String urlString, Context androidContext) {
	    Log.d(TAG, "Opening URL: " + urlString);
        Util.openURL(urlString, androidContext);
	}
	
	public boolean shouldCloseOnPause(NewsContext context) {
		Log.d(TAG, "News UI should close itself on pause: " + shouldUiCloseOnPause);
		
		return shouldUiCloseOnPause;
	}
	
	/**
	 * Resetting the impression bits means the next session sends impressions again for every
	 * position.
	 */
	public boolean closed(NewsContext context) {
		Log.d(TAG, "News UI close/back button clicked");
		
		boolean valid = newsManager.validateNewsContext(context);
		
		shouldUiCloseOnPause = false;
		creativeImpressionCallBits = 0;
		
		newsEventReporter.onNewsClose(context, valid);
		
		return valid;
	}
	
	/**
	 * indexOf compares with equals. Spring's Assert.isTrue throws IllegalArgumentException with
	 * the formatted message when the handler is absent; otherwise the handler's index is returned.
	 */
	protected int validateNewsCreativeHandler(NewsContext context, NewsCreativeHandler creativeHandler) {
		int position = context.getPreparer().getCreativeHandlers().indexOf(creativeHandler);
		
		Assert.isTrue(position != -1,
				String.format("Handler %s not found in context %s", creativeHandler, context));
		
		return position;
	}
	
	/**
	 * List.get(0) throws IndexOutOfBoundsException when the preparer has no handlers.
	 */
	public NewsCreativeHandler getUpcomingCreativeHandler(NewsContext context) {
		return context.getPreparer().getCreativeHandlers().get(0);
	}
	
    /**
     * Each call starts its own thread and reports nothing back to the caller. The body is read
     * only for response codes above 400; any exception is logged as a warning and not rethrown.
     */
    protected void callBackend(final String urlString, final String errorMsg) {
        new Thread(new Runnable() { 
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(backendCallTimeoutMs);
                    urlConnection.setConnectTimeout(backendCallTimeoutMs);
                    urlConnection.setRequestProperty("USER-AGENT", "");
                    
                    if (urlConnection.getResponseCode() > 400) {
                        InputStream es = urlConnection.getErrorStream();
                        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
                        
                        FileCopyUtils.copy(es, errorStream);
                        // Decoded with the platform default charset, and logged only when
                        // non-empty.
                        String errorString = new String(errorStream.toByteArray());
                        
                        if (! errorString.isEmpty())
                            Log.w(TAG, errorMsg + ": " + errorString);
                    }
                    
                } catch (Exception e) {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                    
                    Log.w(TAG, errorMsg, e);
                    
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
        }).start();
    }
	
	public NewsManager getNewsManager() {
		return newsManager;
	}

	public void setNewsManager(NewsManager newsManager) {
		this.newsManager = newsManager;
	}

	public NewsEventReporter getNewsEventReporter() {
		return newsEventReporter;
	}

	public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
		this.newsEventReporter = newsEventReporter;
	}
	
	/**
	 * Stops with a warning when there is no current context or its handler list is null or empty.
	 */
	public void dumpAllStatus() {
		NewsContext context = newsManager.getCurrentNewsContext();
		
		if (context == null) {
			Log.w(TAG, "No context");
			return;
		}
		
		List<NewsCreativeHandler> list = context.getPreparer().getCreativeHandlers();
		
		if (list == null || list.isEmpty()) {
			Log.w(TAG, "No handlers");
			return;
		}
		
		for (NewsCreativeHandler h : list) {
			dumpCreativeHandlerStatus(h);
		}
	}
	
	/**
	 * Image details are logged only for a ready handler, and overlay details only when the handler
	 * reports it uses an overlay image.
	 */
	public void dumpCreativeHandlerStatus(NewsCreativeHandler creativeHandler) {
		Log.i(TAG, "Checking creative handler: " + creativeHandler);
		
		NewsCreativeData data = creativeHandler.getNewsCreativeData();

		Log.i(TAG, "* Data: " + data);
		
		Log.i(TAG, "* Button: " + data.getButtonType() + " text: " + data.getButtonText());
		
		if (creativeHandler.isReady()) {
			Log.i(TAG, "** Ready");
			Log.i(TAG, "** Background Image: " + data.getBackgroundImagePosition());
			Log.i(TAG, "*** Url: " + data.getBackgroundImageUrl());
			// Integer division rounds down, so 2500 bytes of cached data log as 2 kB.
			Log.i(TAG, "*** Cache: " + creativeHandler.getBackgroundImageData().length / 1024 + 
					" kB " + creativeHandler.getBackgroundImageHandler().getCache().getFilePath());
			
			if (creativeHandler.shouldUseOverlayImage()) {
				Log.i(TAG, "** Overlay Image: " + data.getOverlayImagePosition());
				Log.i(TAG, "*** Url: " + data.getOverlayImageUrl());
				Log.i(TAG, "*** Cache: " + creativeHandler.getOverlayImageData().length / 1024 + 
						" kB " + creativeHandler.getOverlayImageHandler().getCache().getFilePath());
			}
		} else {
			if (creativeHandler.isPreparing()) {
				Log.w(TAG, "** Preparing...");
			} else {
				Log.w(TAG, "** Not prepared / Error");
			}
		}
	}

}
