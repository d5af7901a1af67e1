/*
 * Abstract base that turns news data from a grid data proxy into a prepared news context and
 * tracks whether news is ready to show. Subclasses implement initNewsData, which init calls with
 * data the proxy already holds and onDataLoad calls again on every later load.
 * prepareNewsCreatives runs the context's preparer on a worker thread and posts completion to the
 * main thread, where onNewsDone marks the news ready only if that context is still current. Any
 * context other than currentNewsContext is treated as stale, so callbacks from an older run are
 * ignored. The Android context, parser, reporter and proxy must be set before init.
 */
package com.ixtenix.funnetworks.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;
import org.springframework.util.StringUtils;

public abstract class NewsManager implements OnDataLoad {

	protected final String TAG = getClass().getSimpleName();
	
	/**
	 * Name of the cache folder inside the app's files directory.
	 */
	protected final String cacheDirName = "promocreatives";
	
	/**
	 * Null until init computes it.
	 */
	private String cacheDirPath;
	
	private Context context;
	
	private NewsDataParser newsDataParser;
	
	private NewsEventReporter newsEventReporter;
	
	/**
	 * The only context whose callbacks count; cleared by clear and replaced through
	 * setCurrentNewsContext.
	 */
	private NewsContext currentNewsContext;
	
	private PromoCreativeImageHandlerPool imageHandlerPool;
	
	private boolean isNewsReady;
	
	private NewsGridDataProxy newsGridDataProxy;
	
	/**
	 * The order matters: the reporter is registered with both parsers before any parsing, an app
	 * update wipes the cache before existing data is loaded, and the listener is added last so
	 * later loads arrive through onDataLoad.
	 */
	public void init() {
		cacheDirPath = createCacheDirPath();
		
		newsDataParser.addNewsDataParserCallback(newsEventReporter);
		newsDataParser.getCreativeDataParser().addCreativeDataParserCallback(newsEventReporter);
		
		if (newsGridDataProxy.isAppUpdate()) {
			clear(true);
		}
		
		if (newsGridDataProxy.getData() != null) {
			initNewsData(newsGridDataProxy.getData(), newsGridDataProxy.getDataTime(), newsGridDataProxy.isFreshData());
		}

		newsGridDataProxy.addOnDataLoadCallback(this);
	}
	
	/**
	 * With the context set to null, setNewsReady(null, ...) passes its identity check because both
	 * sides are null, and it fires an event only if news was previously ready.
	 */
	public void clear(boolean clearCache) {
		if (clearCache)  {
			deleteCacheDir();
		}
		
		currentNewsContext = null;
		setNewsReady(currentNewsContext, false, true);
	}
	
	/**
	 * Deletes only the cache folder; the current context and the ready flag are left unchanged.
	 */
	public void clearPrefs() {
		deleteCacheDir();
	}
	
	protected String createCacheDirPath() {
		File cacheDirFile = new File(context.getFilesDir().getPath(), cacheDirName);
		return cacheDirFile.getPath();
	}
	
	/**
	 * Recomputes the path instead of using cacheDirPath, so this also works before init has run. A
	 * failure is logged, not thrown.
	 */
	protected void deleteCacheDir() {
		try {
			Util.deleteRecursive(createCacheDirPath());
		} catch(Exception e) {
			Log.w(TAG, "Cannot delete cache: " + createCacheDirPath(), e);
		}
	}

	/**
	 * Null input reports missing data to the reporter and returns null.
	 */
	protected NewsData parseNewsData(JSONObject json) {
		if (json == null) {
			Log.i(TAG, "No news data");
			newsEventReporter.onMissingNewsData();
			
			return null;
		}
		
		return newsDataParser.parseData(json);
	}
	
	/**
	 * Marks each creative whose advertised app is installed, and fails only when every creative is
	 * marked. Example: 3 creatives with 2 installed gives 3 != 2, so it returns true. An empty
	 * creative list gives 0 == 0, so it returns false and reports no valid creatives.
	 */
	protected boolean validateNewsData(NewsData newsData) {
		int installedAppCounter = 0;
		
		for (int i = 0; i < newsData.getCreatives().size(); i++) {
			NewsCreativeData oneData = (NewsCreativeData) newsData.getCreatives().get(i);
			
			if (StringUtils.hasText(oneData.getAdvertisedAppId()) && 
			        Util.isAppInstalled(context, oneData.getAdvertisedAppId())) {
				Log.d(TAG, "Advertised app '" + oneData.getAdvertisedAppId() + "' is already installed");
				
				oneData.setIsAdvertisedAppInstalled(true);
				
				installedAppCounter++;
			}
		}
		
		if (newsData.getCreatives().size() == installedAppCounter) {
			Log.w(TAG, "All advertised apps are already installed");
			
			newsEventReporter.onNoValidCreatives(newsData);
			
			return false;
		}
		
		return true;
	}
	
	protected abstract void initNewsData(JSONObject json, Date dataTime, boolean freshData);
	
	/**
	 * The done callback comes on the preparer's thread, so it is posted back to the main thread
	 * before any state is changed.
	 */
	protected void prepareNewsCreatives(final NewsContext newsContext) {
		Log.d(TAG, "Preparing news creatives...");
		
		newsEventReporter.onPrepareCreativesStart(newsContext.getData());
		
		new Thread(new Runnable() { 
			public void run() {
				newsContext.getPreparer().startPreparingHandlers(
						new OnNewsPrepared() {			
							public void onPreparerDone() {
								
								// Get back to UI Thread
								Util.postOnMainThread(
										new Runnable() {			
											public void run() {
												onNewsDone(newsContext);
											}
										});
							}
						});							
			}
		}).start();
	}

	/**
	 * A stale context is dropped silently. A current context with no handlers is reported as
	 * having no valid creatives and stays not ready.
	 */
	protected void onNewsDone(NewsContext newsContext) {
		boolean valid = validateNewsContext(newsContext);
		
		if (! valid) return;
		
		if (newsContext.getPreparer().getCreativeHandlers().size() == 0) {
			
			Log.d(TAG, "News not ready to show: no valid creatives: " + newsContext);
			
			newsEventReporter.onNoValidCreatives(newsContext.getData());
			
		} else {
			
			Log.d(TAG, "News ready to show: " + newsContext);
				
			onNewsReady(newsContext, null);
			
		}
	}
	
	protected void onNewsReady(NewsContext newsContext, String debugStr) {
		newsEventReporter.onNewsReady(newsContext.getData(), debugStr);
		
		setNewsReady(newsContext, true, true);
	}
	
	/**
	 * Returns true only when the context is current and the flag actually changes. Example: when
	 * news is already ready, a call with true returns false and fires no event.
	 */
	public boolean setNewsReady(NewsContext newsContext, boolean ready, boolean fireEvent) {
		if (newsContext != currentNewsContext)
			return false;
		
		if (ready == isNewsReady)
			return false;

		isNewsReady = ready; 

		Log.v(TAG, "News set to ready: " + isNewsReady);
		
		if (fireEvent) {
			EventBus.getInstance().fireEvent(-23, Boolean.valueOf(ready));
		}
		
		return true;
	}
	
	/**
	 * Compares by identity, so an equal but different context object is still treated as old.
	 */
	public boolean validateNewsContext(NewsContext newsContext) {
		if (currentNewsContext == null) {
			Log.d(TAG, "Old news context. No current news");
			return false;
		}
		
		if (newsContext != currentNewsContext) {
			Log.d(TAG, "Old news context. Another news is on way");
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onDataLoad(JSONObject json, Date dataTime, boolean freshData) {
		initNewsData(json, dataTime, freshData);
	}
	
	public NewsGridDataProxy getNewsGridDataProxy() {
		return newsGridDataProxy;
	}

	public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataProxy) {
		this.newsGridDataProxy = newsGridDataProxy;
	}
	
	public void setNewsDataParser(NewsDataParser newsDataParser) {
		this.newsDataParser = newsDataParser;
	}

	public NewsEventReporter getNewsEventReporter() {
		return newsEventReporter;
	}
	
	public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
		this.newsEventReporter = newsEventReporter;
	}

	public PromoCreativeImageHandlerPool getImageHandlerPool() {
		return imageHandlerPool;
	}

	public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
		this.imageHandlerPool = imageHandlerPool;
	}

	public boolean isNewsReady() {
		return isNewsReady;
	}

	public NewsContext getCurrentNewsContext() {
		return currentNewsContext;
	}

	public void setCurrentNewsContext(NewsContext currentNewsContext) {
		this.currentNewsContext = currentNewsContext;
	}

	public String getCacheDirPath() {
		return cacheDirPath;
	}

	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
}
