/*
 * Connects a native SDK controller to a JavaScript SDK page that runs inside a WebView. Outbound
 * calls from the controller are turned into JSON or "true"/"false" strings and passed to the
 * bridge handler. Inbound YuMeJSToNL_ callbacks from the page are mapped to enums and forwarded to
 * the controller or the asset handler. Before the page can run, YuMeJSSDKHandler_GetJSSDKResources
 * compares stored version strings in SharedPreferences and downloads the resource files when they
 * differ. It tracks each download in resourceInfos under a one-shot timeout timer, then rewrites
 * index.html into modified.html with script tags and loads that page. In this class the bridge
 * handler is created only in loadJSSDKInBrowser, so calls that go through the bridge need the page
 * to have been loaded first.
 */
package com.calrefen.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the handler interface that the controller calls. Its public YuMeJSToNL_ methods are
 * the entry points reached from the page side through the bridge.
 */
public class YuMeJSSDKHandlerInterfaceImpl implements YuMeJSSDKHandlerInterface {	
	Logger2 logger = Logger2.getInstance();
	/**
	 * Owning controller, supplied by the constructor. The page callbacks check it for null before
	 * using it, but most outbound methods use it directly.
	 */
	SdkController sdkController = null;
	
	/**
	 * Non-null only while a resource-download timeout is pending. startJSSdkAssetTimeoutTimer
	 * checks it for null, so at most one timer runs at a time.
	 */
	private Timer timeoutTimer;
	 
	/**
	 * Created lazily in YuMeJSToNL_NotifyAdParams the first time the page reports prefetch usage
	 * mode, and dropped by YuMeJSSDK_ForceStop. Each asset-related callback is a no-op while it is
	 * null.
	 */
	private YuMeJSSDKAssetHandlerInterfaceImpl assetHandler = null;
		
	/**
	 * Saved by YuMeJSSDKHandler_GetJSSDKResources. It is later read for the version strings,
	 * script paths and timeout, and by buildCustomParams for js_sdk_version, so it must be set
	 * before init parameters are built.
	 */
	private JSSdkConfig jsSdkConfig = null;
	/**
	 * Pending resource downloads. It is null until addResource runs and is set back to null by
	 * clearResources after success, failure or timeout.
	 */
	private List<ResourceInfo> resourceInfos = null;
	/**
	 * Last availability value reported by the page through YuMeJSToNL_SetAdAvailabilityStatus.
	 * YuMeJSSDKHandler_IsAdAvailable returns it.
	 */
	private boolean adAvailable = false;
		
	/**
	 * Created once by loadJSSDKInBrowser and reused on later loads. It is set back to null only
	 * when the page path cannot be produced.
	 */
	YuMeWebViewHandler webViewHandler = null;
	private YuMeWebPlayer webPlayer = null;
	/**
	 * Carries every outbound call to the page. It is created after the web view in
	 * loadJSSDKInBrowser because its constructor takes that web view.
	 */
	YuMeJSSDKBridgeHandler bridgeHandler = null;
	
	/**
	 * Context string held between YuMeJSToNL_GetUpdatedReqInfoWithCntxtData and the JS_SDK branch
	 * of YuMeJSSDK_FrameRequestCallback. That branch sends it once and resets it to "".
	 */
	private String contextData = "";
		
	public YuMeJSSDKHandlerInterfaceImpl(SdkController controller) {
		sdkController = controller;		
	}
	
	public YuMeJSSDKAssetHandlerInterfaceImpl getAssetHandler() {
		return assetHandler;
	}
	
	
	/**
	 * Builds the combined parameter JSON and sends it to the page's init entry point. It returns
	 * false only when the bridge throws; the outcome of init itself arrives later through
	 * YuMeJSToNL_NotifyOperationStatus with opName "init".
	 */
	@Override
	public boolean YuMeJSSDKHandler_InitSDK(YuMeAdParams params) throws YuMeJSSDKHandlerException {
			
		try {
			// buildSdkParams returns null when JSON building fails, and that null is passed to the
			// bridge unchanged.
			String sdkParams = buildSdkParams(params);
			
			// Notify JS SDK Init.
			bridgeHandler.YuMeJSSDK_Init(sdkParams);
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;		
	}

	/**
	 * Sends the same JSON shape as init, so the page can replace its whole parameter set rather
	 * than apply individual changes.
	 */
	@Override
	public boolean YuMeJSSDKHandler_ModifyAdParams(YuMeAdParams params) throws YuMeJSSDKHandlerException {
			
		try {
			String adParams = buildSdkParams(params);
			
			// Notify JS SDK Ad Params Modified.
			bridgeHandler.YuMeJSSDK_ModifyAdParams(adParams);
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Only asks the page to de-initialise; the result comes back as the "deinit" operation status.
	 */
	@Override
	public boolean YuMeJSSDKHandler_DeInitSDK() throws YuMeJSSDKHandlerException {
		
		try {	
			bridgeHandler.YuMeJSSDK_DeInit();
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Does not talk to the bridge directly. It asks the BSP layer to refresh the advertising id,
	 * tagged SHOW_AD, and the adslot and params arguments are not used here. When
	 * YuMeJSSDK_FrameRequestCallback is invoked with that tag, its SHOW_AD branch sends the
	 * request to the page.
	 */
	@Override
	public boolean YuMeJSSDKHandler_ShowAd(String adslot, YuMeAdParams params) throws YuMeJSSDKHandlerException {
		
		try {
			sdkController.bspInterface.YuMeBSP_UpdateAdvertisingIdInfo(0, RequestCaller.SHOW_AD);
			return true;
		} catch (YuMeBSPException e) {
			String errorMessage = e.getMessage();
			logger.debug("YuMeSDK_ShowAd(): Getting Advertising Id Error: " + errorMessage);
		}
		
		return false;
	}
		
	@Override
	public boolean YuMeJSSDKHandler_StopAd() throws YuMeJSSDKHandlerException {
		
		try {	
			bridgeHandler.YuMeJSSDK_StopAd();
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * The bridge takes the flag as text, so the boolean is converted to "true" or "false".
	 */
	@Override
	public boolean YuMeJSSDKHandler_SetControlBarToggle(boolean enable) throws YuMeJSSDKHandlerException {
			
		try {
			String action = "false";
			if(enable) {
				action = "true";
			}
						
			bridgeHandler.YuMeJSSDK_SetControlBarToggle(action);
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The event reaches the page as the enum's toString() form.
	 */
	@Override
	public boolean YuMeJSSDKHandler_HandleEvent(YuMeEventType eventType) throws YuMeJSSDKHandlerException {
				
		try {	
			bridgeHandler.YuMeJSSDK_HandleEvent(eventType.toString());
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Called once per resource URL as each download finishes. A single failure cancels the whole
	 * batch: the timer is stopped, every download is aborted, the list is cleared and init is
	 * reported as failed. On success the matching entry is marked fetched. When none remain
	 * unfetched, the versions are saved and the page is loaded.
	 */
	@Override
	public void YuMeJSSDKHandler_HandleJSSdkAssetDownloadResponse(String url, boolean response) {
		//if all downloads complete setup saved resources
		//else notify SdkController of failure.
		
		if(!response) {
			//stop timer.
			stopTimeoutTimer();
			
			//abort downloads.
			sdkController.getDownloadManager().abortDownloads();
			
			clearResources();
			sdkController.notifyInitStatus(false, "JS SDK Resources Fetching Failed, Abort Downloads...");	
			return;
		}
		
		// URLs are compared ignoring case, and only the first match is marked. A URL that is not
		// in the list changes nothing, but allResourcesFetched is still checked afterwards.
		for(int i = 0; i < resourceInfos.size(); i++) {
			ResourceInfo resource = resourceInfos.get(i);
			if(url.equalsIgnoreCase(resource.url)) {
				resource.fetched = true;
				String message = "JS SDK Resource Fetched: " + StringUtils2.formatUrl(url);
				logger.info(message);
				break;
			}
		}
				
		// With three resources, for example, the first two responses leave one entry unfetched and
		// nothing happens. The third response makes the check true and triggers the steps below.
		if(allResourcesFetched()) {
			//stop timer.
			stopTimeoutTimer();
			
			// Versions are stored only after every file has arrived. A later run therefore skips
			// downloading only when a complete set from the same versions was saved.
			logger.info("Setting JS SDK Version In Preferences..");
			//set sdk version details in preferences.
			String mainPageVersion = jsSdkConfig.mainPageVersion;
			String sdkVersion = jsSdkConfig.sdkVersion;
			
			if(sdkController != null) {
				Context context = sdkController.getAppContext();
				if(context != null) {
					// Mode 0 is Context.MODE_PRIVATE. The same preference file and keys are read
					// back in YuMeJSSDKHandler_GetJSSDKResources.
					SharedPreferences preferences = context.getSharedPreferences("YuMeJSSDKPreferences", 0);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("mainPageVersion", mainPageVersion);
					editor.putString("sdkVersion", sdkVersion);
					// commit() writes synchronously, so the versions are on disk before the page
					// load starts.
					editor.commit();
				}
			}
			
			//clear resources
			clearResources();
			
			//load JS SDK
			loadJSSDKInBrowser();
							
			logger.info("All JS SDK Resources Fetched, Attempting to load JS SDK in Internal Browser...");
		}
	}
	
	/**
	 * Returns false for a null config, for a failure to clear the old files, or when a download
	 * cannot be started. It returns true either when the page is loaded straight from cached files
	 * or when all downloads have been queued with the timeout running.
	 */
	@Override
	public boolean YuMeJSSDKHandler_GetJSSDKResources(JSSdkConfig config) throws YuMeJSSDKHandlerException {
			
		if(config == null) {
			return false;
		}
		
		//save 
		jsSdkConfig = config;
		
		//check if sdk version match in preferences.
		String mainPageVersion = jsSdkConfig.mainPageVersion;
		String sdkVersion = jsSdkConfig.sdkVersion;
		
		boolean match = false;
		
		SharedPreferences preferences = null;
		if(sdkController != null) {
			Context context = sdkController.getAppContext();
			if(context != null) {
				preferences = context.getSharedPreferences("YuMeJSSDKPreferences", 0);
				
				// Both keys must exist. If either is missing, the stored data is treated as absent
				// and a full download follows.
				if(!preferences.contains("mainPageVersion") ||
						!preferences.contains("sdkVersion")){
					preferences = null;
				}
			}
		}
		
		if(preferences != null) {
			String storedMainPageVersion = preferences.getString("mainPageVersion", "");
			String storedSdkVersion = preferences.getString("sdkVersion", "");
			
			// Both versions must match, ignoring case. For example, stored "2.1"/"5.0" against
			// config "2.1"/"5.0" loads the cached page, while any difference in either value
			// forces a fresh download.
			if(storedMainPageVersion.equalsIgnoreCase(mainPageVersion) && 
					storedSdkVersion.equalsIgnoreCase(sdkVersion)) {
				logger.info("JS SDK Version In Preferences Match..");
				match = true;
			}
		}
		
		if(match) {
			//versions match, need not download jssdk resources.
			loadJSSDKInBrowser();
			return true;
		}
		
		try {
			// Old files are deleted before the new download, so files from two versions are never
			// mixed in the storage directory. If deleting fails, init fails here.
			sdkController.getBspInterface().YuMeBSP_ClearJSSdkFiles();
		} catch (YuMeBSPException e) {
			e.printStackTrace();
			
			sdkController.notifyInitStatus(false, "JS SDK Resources Clear Failed...");
			return false;
		}
				
		//proceed with downloading each resource in the list.
		if((jsSdkConfig.coreResources) != null) {
			//populate saved resources
			for(int i = 0; i < (jsSdkConfig.coreResources).size(); i++) {
				addResource((jsSdkConfig.coreResources).get(i));
			}
		}
		
		if((jsSdkConfig.extraResources) != null) {
			//populate saved resources
			for(int i = 0; i < (jsSdkConfig.extraResources).size(); i++) {
				addResource((jsSdkConfig.extraResources).get(i));
			}
		}
		
		if((jsSdkConfig.scriptPaths) != null) {
			//populate saved resources
			for(int i = 0; i < (jsSdkConfig.scriptPaths).size(); i++) {
				addResource((jsSdkConfig.scriptPaths).get(i));
			}
		}
		
		// A download request is issued for every queued URL. If any request throws, the ones
		// already started are aborted and init is reported as failed before the timer exists.
		for(int i = 0; i < resourceInfos.size(); i++) {
			try {
				sdkController.getDownloadManager().download(resourceInfos.get(i).url);
				
			} catch (YuMeBSPException e) {
				e.printStackTrace();
				
				//on failure,
				//abort any downloads.
				sdkController.getDownloadManager().abortDownloads();
				
				//clear saved resources.
				clearResources();
				
				sdkController.notifyInitStatus(false, "JS SDK Resources Fetching Failed, Abort Downloads...");				
				return false;
			}
		}
		
		//start time out timer for downloads to finish.
		startJSSdkAssetTimeoutTimer();
				
		return true;	
	}

	/**
	 * Relays a native operation result to the page. Bridge errors are only printed.
	 */
	@Override
	public void YuMeJSSDKHandler_NotifyOperationStatus(String operation, String status, String msg) throws YuMeJSSDKHandlerException {
			
		try {	
			bridgeHandler.YuMeJSSDK_NotifyOperationStatus(operation, status, msg);
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the page to re-check availability but returns the value already held. Any answer to
	 * this request changes the field only when YuMeJSToNL_SetAdAvailabilityStatus is invoked.
	 */
	@Override
	public boolean YuMeJSSDKHandler_IsAdAvailable() throws YuMeJSSDKHandlerException {
			
		try {	
			bridgeHandler.YuMeJSSDK_IsAdAvailable();
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return adAvailable;
	}
	
	/**
	 * Like YuMeJSSDKHandler_ShowAd, this only triggers an advertising-id refresh. The INIT_AD tag
	 * selects the INIT_AD branch of YuMeJSSDK_FrameRequestCallback.
	 */
	@Override
	public boolean YuMeJSSDKHandler_InitAd(String adslot, YuMeAdParams params) throws YuMeJSSDKHandlerException {
		
		try {
			sdkController.bspInterface.YuMeBSP_UpdateAdvertisingIdInfo(0, RequestCaller.INIT_AD);
			return true;
		} catch (YuMeBSPException e) {
			String errorMessage = e.getMessage();
			logger.debug("YuMeSDK_InitAd(): Getting Advertising Id Error: " + errorMessage);
		}
		
		return false;
	}

	/**
	 * The flag is sent as "true"/"false" text. The result returns through the "set_auto_prefetch"
	 * operation status.
	 */
	@Override
	public boolean YuMeJSSDKHandler_SetAutoPrefetchEnabled(boolean enable) throws YuMeJSSDKHandlerException {
			
		try {
			String action = "false";
			if(enable) {
				action = "true";
			} 
			
			bridgeHandler.YuMeJSSDK_SetAutoPrefetchEnabled(action);
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * The flag is sent as "true"/"false" text. The result returns through the "set_cache_enabled"
	 * operation status.
	 */
	@Override
	public boolean YuMeJSSDKHandler_SetCacheEnabled(boolean enable) throws YuMeJSSDKHandlerException {
			
		try {
			String action = "false";
			if(enable) {
				action = "true";
			} 
			
			bridgeHandler.YuMeJSSDK_SetCacheEnabled(action);
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Cache clearing is requested from the page. The page may call back into YuMeJSToNL_ClearCache
	 * to clear the native asset cache.
	 */
	@Override
	public boolean YuMeJSSDKHandler_ClearCache() throws YuMeJSSDKHandlerException {
		
		try {	
			bridgeHandler.YuMeJSSDK_ClearCache();
			
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * The pause request goes to the page first. Native downloads are paused through
	 * YuMeJSToNL_PauseDownload.
	 */
	@Override
	public boolean YuMeJSSDKHandler_PauseDownload() throws YuMeJSSDKHandlerException {
		try {	
			bridgeHandler.YuMeJSSDK_PauseDownload();
			
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public boolean YuMeJSSDKHandler_ResumeDownload() throws YuMeJSSDKHandlerException {
		try {	
			bridgeHandler.YuMeJSSDK_ResumeDownload();
			
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public boolean YuMeJSSDKHandler_AbortDownload() throws YuMeJSSDKHandlerException {
		try {	
			bridgeHandler.YuMeJSSDK_AbortDownload();
			
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Reports NONE while no asset handler exists, which is the case until the page reports
	 * prefetch mode.
	 */
	@Override
	public YuMeDownloadStatus YuMeJSSDKHandler_GetDownloadStatus() throws YuMeJSSDKHandlerException {
				
		YuMeDownloadStatus status = YuMeDownloadStatus.NONE;
		
		if(assetHandler != null) {
			status = assetHandler.downloadStatus;
		}
		
		return status;
	}

	/**
	 * Reports 0 while no asset handler exists.
	 */
	@Override
	public float YuMeJSSDKHandler_GetDownloadPercentage() throws YuMeJSSDKHandlerException {
				
		float downloadPercentage = 0;
		
		if(assetHandler != null) {
			downloadPercentage = assetHandler.getDownloadedPercentage();
		}
		
		return downloadPercentage;
	}
	
	/**
	 * Passes the asset handler's fetched-asset result string back to the page.
	 */
	@Override
	public boolean YuMeJSSDKHandler_GetAssetsComplete(String assets) throws YuMeJSSDKHandlerException {
			
		try {	
			bridgeHandler.YuMeJSSDK_GetAssetsComplete(assets);
			
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public boolean YuMeJSSDKHandler_GetAssetsSizeComplete(String assets) throws YuMeJSSDKHandlerException {
		
		try {	
			bridgeHandler.YuMeJSSDK_GetAssetsSizeComplete(assets);
			
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Reports a single asset failure to the page, keyed by URL.
	 */
	@Override
	public boolean YuMeJSSDKHandler_GetAssetFailed(String url, String message) throws YuMeJSSDKHandlerException {
				
		try {	
			bridgeHandler.YuMeJSSDK_GetAssetFailed(url, message);
			
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public boolean YuMeJSSDKHandler_GetAssetSizeFailed(String url, String message) throws YuMeJSSDKHandlerException {
				
		try {	
			bridgeHandler.YuMeJSSDK_GetAssetSizeFailed(url, message);
			
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns the space-check result computed natively to the page.
	 */
	@Override
	public boolean YuMeJSSDKHandler_CheckSpaceAvailabilityComplete(String assets) throws YuMeJSSDKHandlerException {
			
		try {	
			bridgeHandler.YuMeJSSDK_CheckSpaceAvailabilityComplete(assets);
			
			return true;
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Builds the ad request JSON and sends it to the page entry point chosen by callType. adParams
	 * must be non-null, since its fields are read first.
	 */
	public void YuMeJSSDK_FrameRequestCallback(RequestCaller callType, String adId, YuMeAdParams adParams) {
		
		try {
			//Construct request info.
			JSONFramer requestInfo = new JSONFramer(sdkController);
			boolean creative = false;
			// Creative content is requested only in prefetch mode; streaming mode builds a request
			// without it.
			if(adParams.eSdkUsageMode == YuMeSdkUsageMode.PREFETCH_MODE) {
				creative = true;
			}
			JSONObject requestObject = requestInfo.buildRequest(adParams.eAdBlockType, creative);
			String requestInfoString = null;
			// A null request object is passed on as a null string, not as "null".
			if(requestObject != null) {
				requestInfoString = requestObject.toString();
			}
			
			// The INIT_AD and SHOW_AD branches send "" when adId is null. The JS_SDK branch uses
			// adId as given.
			String assetInfoList = "";
			if(adId != null) {
				assetInfoList = adId;				
			}
			
			switch(callType) {
				case INIT_AD:
					String status = "false";
					
					// The page receives "true" only when both storage paths resolve. This lets it
					// decide whether caching can be used for this init.
					if(isStorageReady()) {
						status = "true";
					}
					
					bridgeHandler.YuMeJSSDK_InitAd(assetInfoList, requestInfoString, status);
				break;
				
				case SHOW_AD:
					bridgeHandler.YuMeJSSDK_ShowAd(assetInfoList, requestInfoString);
				break;				
				
				case JS_SDK:
					// The context data saved by YuMeJSToNL_GetUpdatedReqInfoWithCntxtData is sent
					// once and then reset. A second JS_SDK call without a new callback sends "".
					bridgeHandler.YuMeJSSDK_SetUpdatedReqInfoWithCntxtData(adId, requestInfoString, contextData);
					contextData = "";
				break;
			}
		} catch (YuMeJSSDKBridgeHandlerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the config and references to the player, bridge and asset handler. Clearing the
	 * WebView is posted to the UI thread because views must be changed there. The Activity cast
	 * requires the controller's activity context to be an Activity.
	 */
	public void YuMeJSSDK_ForceStop() {
		
		jsSdkConfig = null;
		
		//clear WebView.
		if(sdkController != null &&
				webViewHandler != null) {
			
			logger.debug("Clearing WebView");
			
			Context context = sdkController.getActivityContext();
			if(context != null) {
				((Activity) context).runOnUiThread(new ClearWebViewTask(this));
			}
		}
		
		webPlayer = null;
		bridgeHandler = null;
		assetHandler = null;
	}
	
	//called by bridge interface.
	public void YuMeJSToNL_JSSDKPageLoaded() {
		logger.debug("YuMeJSToNL_JSSDKPageLoaded Invoked");
		
		if(sdkController == null) {
			logger.error("YuMe SDK Not Initialized");
			return;
		}
		
		// Notify event to SDK Controller.
		sdkController.onJSSDKPageLoaded();
	}
	
	//called by bridge interfaces.
	public void YuMeJSToNL_NotifyOperationStatus(String opName, String opStatus, String userMessage) {
		
		logger.debug("YuMeJSToNL_NotifyOperationStatus invoked: " + opName + ", " + opStatus + ", " + userMessage);
		
		if(sdkController == null) {
			logger.error("YuMe SDK Not Initialized");
			return;
		}
		
		boolean status = false;
		if(opStatus.equalsIgnoreCase("success")) {
			status = true;
		}
					
		if(opName.equalsIgnoreCase("init")) {
			if(sdkController != null) {
				sdkController.notifyInitStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("deinit")) {
			if(sdkController != null) {
				sdkController.notifyDeInitStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("modify_params")) {
			if(sdkController != null) {
				sdkController.notifyModifyParamsStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("set_cb_toggle")) {
			if(sdkController != null) {
				sdkController.notifySetControlBarToggleStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("show_ad")) {
			if(sdkController != null) {
				sdkController.notifyShowAdStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("stop_ad")) {
			if(sdkController != null) {
				sdkController.notifyStopAdStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("handle_event")) {
			if(sdkController != null) {
				sdkController.notifyHandleEventStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("is_ad_available")) {
			if(sdkController != null) {
				sdkController.notifyIsAdAvailableStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("init_ad")) {
			if(sdkController != null) {
				sdkController.notifyInitAdStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("set_cache_enabled")) {
			if(sdkController != null) {
				sdkController.notifySetCacheEnabledStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("set_auto_prefetch")) {
			if(sdkController != null) {
				sdkController.notifySetAutoPrefetchStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("clear_cache")) {
			if(sdkController != null) {
				sdkController.notifyClearCacheStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("pause_downloads")) {
			if(sdkController != null) {
				sdkController.notifyPauseDownloadsStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("resume_downloads")) {
			if(sdkController != null) {
				sdkController.notifyResumeDownloadsStatus(status, userMessage);
			}
		} else if(opName.equalsIgnoreCase("abort_downloads")) {
			if(sdkController != null) {
				sdkController.notifyAbortDownloadsStatus(status, userMessage);
			}
		}
	}
	
	//called by bridged interface.
	public void YuMeJSToNL_NotifyEvent(String adSlot, String eventType, String eventStatus) {
		
		logger.debug("YuMeJSToNL_NotifyEvent invoked: " + adSlot + ", " + eventType + ", " + eventStatus);
		
		if(sdkController == null) {
			logger.error("YuMe SDK Not Initialized");
			return;
		}

		YuMeAdEvent adEvent = YuMeAdEvent.NONE;
		YuMeAdStatus adStatus = YuMeAdStatus.NONE;
		
		YuMeAdBlockType adSlotType = parseAdBlockType(adSlot);
				
		if(StringUtils2.isNotEmpty(eventType)) {
			if(eventType.equalsIgnoreCase("init_success")) {
				adEvent = YuMeAdEvent.INIT_SUCCESS;
			} else if(eventType.equalsIgnoreCase("init_failed")) {
				adEvent = YuMeAdEvent.INIT_FAILED;
			} else if(eventType.equalsIgnoreCase("ad_ready_to_play")) {
				adEvent = YuMeAdEvent.AD_READY_TO_PLAY;
			} else if(eventType.equalsIgnoreCase("ad_not_ready")) {
				adEvent = YuMeAdEvent.AD_NOT_READY;
			} else if(eventType.equalsIgnoreCase("ad_playing")) {
				adEvent = YuMeAdEvent.AD_PLAYING;
			} else if(eventType.equalsIgnoreCase("ad_completed")) {
				adEvent = YuMeAdEvent.AD_COMPLETED;
			} else if(eventType.equalsIgnoreCase("ad_clicked")) {
				adEvent = YuMeAdEvent.AD_CLICKED;
			} else if(eventType.equalsIgnoreCase("ad_stopped")) {
				adEvent = YuMeAdEvent.AD_STOPPED;
			}
		}
		
		if(StringUtils2.isNotEmpty(eventStatus)) {
			//get status here..
			if(eventStatus.equalsIgnoreCase("request_failed")) {
				adStatus = YuMeAdStatus.REQUEST_FAILED;
			} else if(eventStatus.equalsIgnoreCase("request_timed_out")) {
				adStatus = YuMeAdStatus.REQUEST_TIMED_OUT;
			} else if(eventStatus.equalsIgnoreCase("playback_success")) {
				adStatus = YuMeAdStatus.PLAYBACK_SUCCESS;
			} else if(eventStatus.equalsIgnoreCase("playback_timed_out")) {
				adStatus = YuMeAdStatus.PLAYBACK_TIMED_OUT;
			} else if(eventStatus.equalsIgnoreCase("playback_failed")) {
				adStatus = YuMeAdStatus.PLAYBACK_FAILED;
			} else if(eventStatus.equalsIgnoreCase("playback_interrupted")) {
				adStatus = YuMeAdStatus.PLAYBACK_INTERRUPTED;
			} else if(eventStatus.equalsIgnoreCase("cached_ad_expired")) {
				adStatus = YuMeAdStatus.CACHED_AD_EXPIRED;
			} else if(eventStatus.equalsIgnoreCase("empty_ad_in_cache")) {
				adStatus = YuMeAdStatus.EMPTY_AD_IN_CACHE;
			} else if(eventStatus.equalsIgnoreCase("caching_in_progress")) {
				adStatus = YuMeAdStatus.CACHING_IN_PROGRESS;
			} else if(eventStatus.equalsIgnoreCase("caching_failed")) {
				adStatus = YuMeAdStatus.CACHING_FAILED;
			}
						
		}
		
		sdkController.notifyAdEvent(adSlotType, adEvent, adStatus);
	}
	
	//called by bridged interface.
	public void YuMeJSToNL_NotifyAdParams(String adParams) {
		logger.debug("YuMeJSToNL_NotifyAdParams Invoked: " + adParams);
		
		if(sdkController == null) {
			logger.error("YuMe SDK Not Initialized");
			return;
		}
		
		// parseAdParams returns the controller's own params object, so a parse failure still
		// returns it with whatever fields were applied.
		YuMeAdParams params = parseAdParams(adParams);
		
		if(params != null) {
			sdkController.updateAdParams(params);
			
			//create the asset handler if needed.
			if((params.eSdkUsageMode).equals(YuMeSdkUsageMode.PREFETCH_MODE)) {
				if(assetHandler == null) {
					assetHandler = new YuMeJSSDKAssetHandlerInterfaceImpl(sdkController, this);
				}
			} 
		}
	}
		
	//called by bridged interface.
	public void YuMeJSToNL_InitiatePrefetch() {
		logger.debug("YuMeJSToNL_InitiatePrefetch Invoked");
		
		if(sdkController != null) {
			try {
				sdkController.initiatePrefetch();
			} catch (YuMeException e) {
				e.printStackTrace();
			}
		}
	}
	
	//called by bridged interface.
	public void YuMeJSToNL_ClearCache() {
		logger.debug("YuMeJSToNL_ClearCache Invoked");
		
		if(assetHandler != null) {
			assetHandler.clearCache();
		}
	}
	
	//called by bridged interface.
	public void YuMeJSToNL_PauseDownload() {
		logger.debug("YuMeJSToNL_PauseDownload Invoked");
		
		if(assetHandler != null) {
			assetHandler.pauseDownloads();
		}
	}
	
	//called by bridged interface.
	public void YuMeJSToNL_ResumeDownload() {
		logger.debug("YuMeJSToNL_ResumeDownload Invoked");
		
		if(assetHandler != null) {
			assetHandler.resumeDownloads();
		}
	}
	
	//called by bridged interface
	public void YuMeJSToNL_AbortDownload() {
		logger.debug("YuMeJSToNL_AbortDownload Invoked");
		
		if(assetHandler != null) {
			assetHandler.abortDownloads();
		}
	}
	
	//called by bridged interface.
	public void YuMeJSToNL_SetAdAvailabilityStatus(String adAvailable) { 
		logger.debug("YuMeJSToNL_SetAdAvailabilityStatus Invoked: " + adAvailable);
		
		if(StringUtils2.isNotEmpty(adAvailable)) {
			if(adAvailable.equalsIgnoreCase("true")) {
				this.adAvailable = true;
			} else if(adAvailable.equalsIgnoreCase("false")) {
				this.adAvailable = false;
			}
		
			logger.info("Setting AdAvailability Status : " + this.adAvailable);
		}
	}
	
	//called by bridged interface.
	public void YuMeJSToNL_SetDownloadStatus(String status) {
		logger.debug("YuMeJSToNL_SetDownloadStatus Invoked: " + status);
		
		YuMeDownloadStatus downloadStatus = YuMeDownloadStatus.NONE; 
		
		if(assetHandler != null) {						
			if(StringUtils2.isNotEmpty(status)) {
				if(status.equalsIgnoreCase("downloads_in_progress")) {
					downloadStatus = YuMeDownloadStatus.DOWNLOADS_IN_PROGRESS;
				} else if(status.equalsIgnoreCase("downloads_not_in_progress")) {
					downloadStatus = YuMeDownloadStatus.DOWNLOADS_NOT_IN_PROGRESS;
				} else if(status.equalsIgnoreCase("downloads_paused")) {
					downloadStatus = YuMeDownloadStatus.DOWNLOADS_PAUSED;
				}
			}
			
			assetHandler.downloadStatus = downloadStatus;			
			logger.info("Setting Download Status to: " + (assetHandler.downloadStatus).toString().toUpperCase());
		}
	}
	
	//called by bridged interface.
	public void YuMeJSToNL_SetAdOrientation(final String adOrientation) {
		logger.debug("YuMeJSToNL_SetAdOrientation Invoked: " + adOrientation);
		
		if(sdkController != null) {
			Context context = sdkController.getActivityContext();
			if(context != null) {
				Activity activity = (Activity)context;
				
				if(activity != null) {
					int orientation = -1; // Auto
					if(adOrientation.equalsIgnoreCase("portrait")) {
						orientation = 1;
					} else if(adOrientation.equalsIgnoreCase("landscape")) {
						orientation = 0;
					}
					
					activity.setRequestedOrientation(orientation);
				}
			}
		}
		
	}
	
	//called by bridged interface.
	public void YuMeJSToNL_SetAllDownloadsCompleted(String allDownloadsCompleted) {
		logger.debug("YuMeJSToNL_SetAllDownloadsCompleted Invoked: " + allDownloadsCompleted);
		
		if(assetHandler != null) {
			assetHandler.allDownloadsCompleted = Boolean.parseBoolean(allDownloadsCompleted);
			logger.info("***** Setting All Downloads Completed to: " + assetHandler.allDownloadsCompleted + " *****");
		}
	}
	
	// called by bridged interface.
	public void YuMeJSToNL_GetAssets(String assetList) {
		logger.debug("YuMeJSToNL_GetAssets Invoked");
		
		if(assetHandler != null) {
			assetHandler.getAssets(assetList);
		}
	}
	
	// called by bridged interface.
	public void YuMeJSToNL_GetAssetsSize(String assetList) {
		logger.debug("YuMeJSToNL_GetAssetsSize Invoked");
		
		if(assetHandler != null) {
			assetHandler.getAssetsSize(assetList);
		}
	}
	
	// called by bridged interface
	public void YuMeJSToNL_CheckSpaceAvailability(String assetSizes) {
		logger.debug("YuMeJSToNL_CheckSpaceAvailability Invoked: " + assetSizes);
		
		if(assetHandler != null) {
			try {
				assetHandler.checkSpaceAvailability(assetSizes);
			} catch (YuMeJSSDKAssetHandlerException e) {
				e.printStackTrace();
			} catch (YuMeJSSDKHandlerException e) {
				e.printStackTrace();
			}
		}
	}
	
	//called by bridged interface.
	public void YuMeJSToNL_GetUpdatedReqInfoWithCntxtData(String cntxtData) {
		logger.debug("YuMeJSToNL_GetUpdatedReqInfoWithCntxtData Invoked: " + cntxtData);
		contextData = cntxtData;
		// Get Advertising Id.
		try {
			sdkController.bspInterface.YuMeBSP_UpdateAdvertisingIdInfo(0, RequestCaller.JS_SDK);
		} catch (YuMeBSPException e) {
			String errorMessage = e.getMessage();
			logger.debug("YuMeJSToNL_GetUpdatedReqInfoWithCntxtData(): Getting Advertising Id Error: " + errorMessage);
		}
	}
			
	/**
	 * Storage counts as ready only when both the temporary and persistent paths are non-null. A
	 * BSP exception or missing controller gives false.
	 */
	private boolean isStorageReady() {
		if(sdkController != null &&
				sdkController.bspInterface != null) {
			//check whether storage path is ready.
			try {
				String tempStoragePath = sdkController.bspInterface.YuMeBSP_GetTempStoragePath();
				String persistentStoragePath = sdkController.bspInterface.YuMeBSP_GetPersistentStoragePath();
				
				if(tempStoragePath != null &&
						persistentStoragePath != null) {
					return true;
				}
			} catch (YuMeBSPException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Resolves a relative resource path against the controller's JS SDK base URL and queues it.
	 * Uri.Builder.appendPath encodes the path as one segment, so a base ending in "/sdk" plus
	 * "main.js" becomes ".../sdk/main.js". Without a controller the URL stays null and nothing is
	 * queued.
	 */
	private void addResource(String resourceUrl) {
		if(resourceInfos == null) {
			resourceInfos = new ArrayList<ResourceInfo>();
		}
		
		ResourceInfo resource = new ResourceInfo(this);
		
		//Appending the resource path to the base url.
		
		String cdnUrl = null;
		
		if(sdkController != null) {
			Uri.Builder builder = Uri.parse(sdkController.jsSdkBaseUrl).buildUpon();
			builder.appendPath(resourceUrl);
			cdnUrl = builder.build().toString();
		}
		
				
		resource.url = cdnUrl;
		logger.debug("JS SDK Resource URL: " + resource.url);
		
		if(resource.url != null) {
			resourceInfos.add(resource);
		}
	}
	
	/**
	 * Ends with the field set to null, so the next addResource starts a fresh list.
	 */
	final void clearResources() {
		//EMPTY LIST & RESET.
		if(resourceInfos != null) {
			for(int i = 0; i < resourceInfos.size(); i++) {
				resourceInfos.remove(i);
			}
			resourceInfos = null;
		}
	}
	
	/**
	 * Returns true as soon as no unfetched entry is found. An empty list therefore counts as all
	 * fetched.
	 */
	private boolean allResourcesFetched() {
		boolean allFetched = true;
		
		for(int i = 0; i < resourceInfos.size(); i++) {
			ResourceInfo resource = resourceInfos.get(i);
			if(resource.fetched == false) {
				allFetched = false;
				break;
			}
		}
		
		return allFetched;
	}
	
	private String getModifiedPagePath() {
		
		try {
			if(sdkController != null) {
				String storagePath = sdkController.getBspInterface().YuMeBSP_GetPersistentJSSdkStoragePath();										
										
				String indexPath = storagePath + "/index.html";
				String modified = storagePath + "/modified.html";
				
				logger.debug("JSSDK Resource Modified Page: " + modified);
				
				BufferedReader bufferedReader = new BufferedReader(new FileReader(indexPath));
				PrintWriter writer = new PrintWriter(new File(modified));
				
				String currentLine = "";
				
				while((currentLine = bufferedReader.readLine()) != null) {					
					// The match is exact, so a line with leading spaces or extra content is copied
					// unchanged and gets no script tags.
					if("</body>".equals(currentLine)) {
						if(jsSdkConfig.scriptPaths != null) {
							for(int i = 0; i < (jsSdkConfig.scriptPaths).size(); i++) {							
								String scriptLink = "<script type=\"text/javascript\" src=";
								
								Uri.Builder builder = Uri.parse("file://" + storagePath).buildUpon();
								builder.appendPath((jsSdkConfig.scriptPaths).get(i));
								
								scriptLink += builder.build().toString();
								scriptLink += "></script>";
								scriptLink += " " + "</body>";
								
								//write link to file.
								writer.println(scriptLink);
							}
						}
					} else writer.println(currentLine);
				}
				
				bufferedReader.close();
				
				writer.flush();
				writer.close();
			} else {
				logger.error("YuMe SDK Not Initialized");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		 		
		// The returned URI is built in a second step from the storage path, separately from the
		// rewrite above.
		String modifiedPath = null;
		try {
			if(sdkController != null) {
				String storagePath = sdkController.getBspInterface().YuMeBSP_GetPersistentJSSdkStoragePath();
				
				Uri.Builder builder = Uri.parse("file://" + storagePath).buildUpon();
				builder.appendPath("modified.html");
				modifiedPath = builder.build().toString();
			} else {
				logger.error("YuMe SDK Not Initialized");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return modifiedPath;
	}
	
	/**
	 * Needs an activity context; without one it logs and returns. It puts the player on standby,
	 * creates the web view, player and bridge once each, and loads the rewritten page. When no
	 * page path can be produced, it drops those objects, aborts downloads and reports init
	 * failure.
	 */
	private void loadJSSDKInBrowser() {	
		Context context = sdkController.getActivityContext();
		if(context == null) {
			logger.error("loadJSSDKInInternalBrowser(): Invalid Activity Context.");
			return;
		} 
		
		//notify player to keep in standby mode.
		sdkController.setPlayerStandby();
		
		if(webViewHandler == null) {
			webViewHandler = new YuMeWebViewHandler(context);
							
			webPlayer = new YuMeWebPlayer();
			
			// The web view fills its parent in both directions.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
									  												   RelativeLayout.LayoutParams.FILL_PARENT);
			webViewHandler.setLayoutParams(layoutParams);		
			// The web view is given the player's handler, linking the two objects created together
			// here.
			webViewHandler.setHandler((webPlayer.handler));
		}
								
		if(bridgeHandler == null) {
			bridgeHandler = new YuMeJSSDKBridgeHandler(webViewHandler, this, sdkController);
		}
		
		
		String modifiedPath = getModifiedPagePath();
		
		if(modifiedPath != null) {
			webViewHandler.loadMainPage(modifiedPath, bridgeHandler);
		} else {
			webViewHandler = null;
			webPlayer = null;
			bridgeHandler = null;
			
			//abort downloads
			sdkController.getDownloadManager().abortDownloads();
			sdkController.notifyInitStatus(false, "JS SDK Page Load Failed...");
		}
	}
	
	
		
	/**
	 * Updates the controller's current params object in place and returns it. Fields are assigned
	 * in order, and org.json getters throw on a missing key. If "ad_server_url" were absent, for
	 * example, the usage mode, slot, timeouts and formats before it would be updated while that
	 * field and the ones after it kept their old values.
	 */
	private YuMeAdParams parseAdParams(String adParamString) {
		
		YuMeAdParams adParams = sdkController.getAdParams();
		
		try {			
			JSONObject adParamsJson = new JSONObject(adParamString);

			JSONObject adParamsObject = adParamsJson.getJSONObject("ad_params");
			
			if(adParamsObject != null) {
				 
				 
				 String sdkUsageModeStr = adParamsObject.getString("sdk_usage_mode"); 
				 YuMeSdkUsageMode sdkUsageMode = YuMeSdkUsageMode.NONE;
				 // Unknown or empty mode text maps to NONE, which YuMeJSToNL_NotifyAdParams treats
				 // as not prefetch.
				 if(StringUtils2.isNotEmpty(sdkUsageModeStr)) {
					 if(sdkUsageModeStr.equalsIgnoreCase("streaming")) {
						 sdkUsageMode = YuMeSdkUsageMode.STREAMING_MODE;
					 } else if(sdkUsageModeStr.equalsIgnoreCase("prefetch")) {
						 sdkUsageMode = YuMeSdkUsageMode.PREFETCH_MODE;
					 }
				 }
				 adParams.eSdkUsageMode = sdkUsageMode;
				 
				 adParams.eAdBlockType = parseAdBlockType(adParamsObject.getString("ad_slot"));
				 
				 adParams.videoTimeout = adParamsObject.getInt("streaming_timeout_seconds");
				 adParams.bSupportHighBitRate = adParamsObject.getBoolean("support_high_bitrate");
				 adParams.bSupportAutoNetworkDetect = adParamsObject.getBoolean("auto_detect_network");	 
				 
				 //Supported Video Formats
				 JSONArray supportedFormats = adParamsObject.getJSONArray("supported_video_formats");
				
				 if(supportedFormats != null) {
					 //parse formats.
					 List<YuMeVideoAdFormat> videoAdFormatsPriorityList = new ArrayList<YuMeVideoAdFormat>();
					 
					 // Each entry is matched ignoring case, and the array order becomes the
					 // priority order. For example, ["mp4", "hls", "webm"] gives [VIDEO_MP4,
					 // VIDEO_HLS], because unrecognised names are skipped.
					 for(int i = 0; i < supportedFormats.length(); i++) {
						 
						 if(supportedFormats.getString(i).equalsIgnoreCase("hls")) {
							 videoAdFormatsPriorityList.add(YuMeVideoAdFormat.VIDEO_HLS);
						 }
						 if(supportedFormats.getString(i).equalsIgnoreCase("mp4")) {
							 videoAdFormatsPriorityList.add(YuMeVideoAdFormat.VIDEO_MP4);
						 }
						 if(supportedFormats.getString(i).equalsIgnoreCase("3gpp")) {
							 videoAdFormatsPriorityList.add(YuMeVideoAdFormat.VIDEO_3GPP);
						 }
					 }
					 
					 adParams.videoAdFormatsPriorityList = videoAdFormatsPriorityList;
				 }
				 
				 adParams.adServerUrl = adParamsObject.getString("ad_server_url");
				 adParams.domainId = adParamsObject.getString("ad_domain");
				 
				 adParams.qsParams = adParamsObject.getString("additional_params");
				 				 
				 adParams.adTimeout = adParamsObject.getInt("request_timeout_seconds");
				 adParams.bEnableCBToggle = adParamsObject.getBoolean("enable_controlbar_toggle");
				 
				 String playTypeStr = adParamsObject.getString("play_type");
				 YuMePlayType playType = YuMePlayType.NONE;
				 if(StringUtils2.isNotEmpty(playTypeStr)) {
					 if(playTypeStr.equalsIgnoreCase("auto_play")) {
						 playType = YuMePlayType.AUTO_PLAY;
					 } else if(playTypeStr.equalsIgnoreCase("click_to_play")) {
						 playType = YuMePlayType.CLICK_TO_PLAY;
					 }
				 }
				 adParams.ePlayType = playType;
				 
				 adParams.bOverrideOrientation = adParamsObject.getBoolean("override_orientation");
				 
				 //Location Support
				 adParams.bEnableLocationSupport = adParamsObject.getBoolean("enable_location_support");
				 
				 adParams.bEnableFileLogging = adParamsObject.getBoolean("enable_file_logging");
				 adParams.bEnableConsoleLogging = adParamsObject.getBoolean("enable_console_logging");
				 adParams.bAutoPlayStreamingAds = adParamsObject.getBoolean("auto_play_streaming_ads");
				 
				 //caching details
				 adParams.bEnableCaching = adParamsObject.getBoolean("enable_caching");
				 adParams.bEnableAutoPrefetch = adParamsObject.getBoolean("enable_auto_prefetch");
				 adParams.storageSize = adParamsObject.getInt("storage_size_mb");
				 
				 String storageModeStr = adParamsObject.getString("storage_mode");
				 YuMeStorageMode storageMode = YuMeStorageMode.NONE;
				 if(StringUtils2.isNotEmpty(storageModeStr)) {
					 if(storageModeStr.equalsIgnoreCase("external")) {
						 storageMode = YuMeStorageMode.EXTERNAL_STORAGE;
					 } else if(storageModeStr.equalsIgnoreCase("internal")) {
						 storageMode = YuMeStorageMode.INTERNAL_STORAGE;
					 }
				 }
				 adParams.eStorageMode = storageMode;
				 
				 adParams.bAutoPlayStreamingAds = adParamsObject.getBoolean("auto_play_streaming_ads");
			}
		} catch(JSONException e) {
			e.printStackTrace();
			logger.error("JSON Exception Retrieve YuMe Ad Params JSON Object.");
		} catch(Exception e) {
			e.printStackTrace();
			logger.error("JSON Exception Retrieve YuMe Ad Params JSON Object.");
		}
		
		return adParams;	
	}
	
	/**
	 * Produces {"ad_params": ..., "native2js_custom_params": ...} as a string, or null if building
	 * the outer object throws. Each builder catches its own errors and returns null, and
	 * org.json's put with a null value removes the key, so the matching section is then left out.
	 */
	private String buildSdkParams(YuMeAdParams adParams) {

		JSONObject initParams = null;
		
		try {
			initParams = new JSONObject();
			
			JSONObject adParamsObject = buildAdParams(adParams);
			initParams.put("ad_params", adParamsObject);
			
			JSONObject customParamsObject = buildCustomParams();
			initParams.put("native2js_custom_params", customParamsObject);
			
		} catch(JSONException e) {
			e.printStackTrace();
			logger.error("JSON Exception creating JS SDK Params JSON Object.");
			initParams = null;
		} catch(Exception e) {
			e.printStackTrace();
			logger.error("JSON Exception creating JS SDK Params JSON Object.");
			initParams = null;
		}
		
		logger.debug("Final JS SDK Params JSON body created :" + initParams);
		
		return (initParams != null) ? initParams.toString() : null;
	}
	
	/**
	 * Serialises the params with the key names that parseAdParams reads back. Usage mode and
	 * storage mode become "streaming"/"prefetch" and "internal"/"external", or "none" for any
	 * other value.
	 */
	private JSONObject buildAdParams(YuMeAdParams adParams) {

		JSONObject adParamsObject = null;
		
		try { 
			adParamsObject = new JSONObject();
			
			YuMeSdkUsageMode sdkUsageMode = adParams.eSdkUsageMode;
			String sdkUsageModeStr = "none"; 
			if(sdkUsageMode == YuMeSdkUsageMode.STREAMING_MODE) {
				sdkUsageModeStr = "streaming";
			} else if(sdkUsageMode == YuMeSdkUsageMode.PREFETCH_MODE) {
				sdkUsageModeStr = "prefetch";
			}
			
			adParamsObject.put("sdk_usage_mode", sdkUsageModeStr);
			
			adParamsObject.put("ad_slot", adParams.eAdBlockType);
			adParamsObject.put("log_level", "none");
			adParamsObject.put("streaming_timeout_seconds", adParams.videoTimeout);
			adParamsObject.put("support_high_bitrate",adParams.bSupportHighBitRate);
			adParamsObject.put("auto_detect_network", adParams.bSupportAutoNetworkDetect);
								
			//Supported Video Formats
			JSONArray videoFormats = new JSONArray();
			if(adParams.videoAdFormatsPriorityList != null) {
				for(int i = 0; i < adParams.videoAdFormatsPriorityList.size(); i++) {
					videoFormats.put(adParams.videoAdFormatsPriorityList.get(i));
				}
			} 
			
			adParamsObject.put("supported_video_formats", videoFormats);
							
			adParamsObject.put("ad_server_url", adParams.adServerUrl);
			adParamsObject.put("ad_domain", adParams.domainId);
			
			// A null query string is sent as "" so the key is always present for the page.
			if(adParams.qsParams == null) {
				adParamsObject.put("additional_params", "");
			} else {
				adParamsObject.put("additional_params", adParams.qsParams);
			}
			
			adParamsObject.put("request_timeout_seconds", adParams.adTimeout);
			adParamsObject.put("enable_controlbar_toggle", adParams.bEnableCBToggle);
			adParamsObject.put("play_type", adParams.ePlayType);
			adParamsObject.put("override_orientation", adParams.bOverrideOrientation);
			
			// The tap-to-calendar feature is always sent as disabled here. Device capability is
			// reported separately as calendar_support in the custom params.
			adParamsObject.put("enable_tap_to_calendar", false);
						
			//Location Support
			adParamsObject.put("enable_location_support", adParams.bEnableLocationSupport);
			
			adParamsObject.put("enable_file_logging", adParams.bEnableFileLogging);
			adParamsObject.put("enable_console_logging", adParams.bEnableConsoleLogging);
			adParamsObject.put("auto_play_streaming_ads", adParams.bAutoPlayStreamingAds);
			
			//caching details
			adParamsObject.put("enable_caching", adParams.bEnableCaching);
			adParamsObject.put("enable_auto_prefetch", adParams.bEnableAutoPrefetch);
			adParamsObject.put("storage_size_mb", adParams.storageSize);
			
			YuMeStorageMode storageMode = adParams.eStorageMode;
			String storageModeStr = "none";	
			
			if(storageMode == YuMeStorageMode.INTERNAL_STORAGE) {
				storageModeStr = "internal";
			} else if(storageMode == YuMeStorageMode.EXTERNAL_STORAGE) {
				storageModeStr = "external";
			}
			
			adParamsObject.put("storage_mode", storageModeStr);
			adParamsObject.put("auto_play_streaming_ads", adParams.bAutoPlayStreamingAds);

			adParamsObject.put("cdn_url", adParams.cdnUrl);
			adParamsObject.put("use_https", adParams.bUseHttps);
		} catch(JSONException e) {
			e.printStackTrace();
			logger.error("JSON Exception creating AD Params JSON Object.");
			adParamsObject = null;
		} catch(Exception e) {
			e.printStackTrace();
			logger.error("JSON Exception creating Ad Params JSON Object.");
			adParamsObject = null;
		}
		
		logger.debug("Final Ad Params JSON body created :" + adParamsObject);
		
		return adParamsObject;
	}
	
	
	/**
	 * Describes the native side to the page: SDK versions, device type, connection, user agent and
	 * call and calendar capability. It reads jsSdkConfig.sdkVersion, so with no config the generic
	 * catch returns null and that section is dropped from the init JSON.
	 */
	private JSONObject buildCustomParams() {
		
		JSONObject customParamsObject = null;
		
		try {
		customParamsObject = new JSONObject();
																		
		boolean calendarSupported = false;
		// A failed calendar-capability query only reports false instead of aborting the whole
		// object.
		try {
			calendarSupported = sdkController.getBspInterface().YuMeBSP_IsTTCSupported();
		} catch (YuMeBSPException e) {
			e.printStackTrace();
		}
		
		customParamsObject.put("native_sdk_version", SdkVersion.getVersion());
		customParamsObject.put("js_sdk_version", jsSdkConfig.sdkVersion);
				
		YuMeDeviceType deviceType = sdkController.getBspInterface().YuMeBSP_GetDeviceType();
		// Any device type other than tablet or television is reported as "phone".
		String deviceStr = "phone";
		if(deviceType == YuMeDeviceType.TABLET) {
			deviceStr = "tablet";
		} else if(deviceType == YuMeDeviceType.TELEVISION) {
			deviceStr = "conn_tv";
		}
		
		customParamsObject.put("device_type", deviceStr);

		customParamsObject.put("device_dpi", "");
		customParamsObject.put("active_connection_type", sdkController.getBspInterface().YuMeBSP_GetConnectionType().toString());
		customParamsObject.put("yume_user_agent", sdkController.getBspInterface().YuMeBSP_GetYuMeUserAgent());		
		customParamsObject.put("call_support", sdkController.getBspInterface().YuMeBSP_IsCallOperationSupported());
		customParamsObject.put("calendar_support", calendarSupported);
		} catch(JSONException e) {
			e.printStackTrace();
			logger.error("JSON Exception creating Custom Params JSON Object.");
			customParamsObject = null;
		} catch(Exception e) {
			e.printStackTrace();
			logger.error("JSON Exception creating Custom Params JSON Object.");
			customParamsObject = null;
		}
		
		logger.debug("Final Custom Params JSON body created :" + customParamsObject);
		
		return customParamsObject;
	}
	
	/**
	 * Shared by the event and parameter parsers. Matching ignores case, and empty or unknown slot
	 * names map to NONE.
	 */
	private static YuMeAdBlockType parseAdBlockType(String adBlockType) {
		
		YuMeAdBlockType eAdBlockType = YuMeAdBlockType.NONE;
		
		if(StringUtils2.isNotEmpty(adBlockType)) {
			if(adBlockType.equalsIgnoreCase("preroll")) {
				eAdBlockType = YuMeAdBlockType.PREROLL;
			} else if(adBlockType.equalsIgnoreCase("midroll")) {
				eAdBlockType = YuMeAdBlockType.MIDROLL;
			} else if(adBlockType.equalsIgnoreCase("postroll")) {
				eAdBlockType = YuMeAdBlockType.POSTROLL;
			}
		}
		
		return eAdBlockType;
	}
	
	//TIME_OUT_TIMER:
	public void startJSSdkAssetTimeoutTimer() {
				
		if(timeoutTimer == null) {
			int timerInterval = (jsSdkConfig.timeoutSeconds > 0?(jsSdkConfig.timeoutSeconds):60) * 1000;
			logger.debug("Starting JS SDK Resources Fetching Timeout Timer (Seconds): " + timerInterval);
			timeoutTimer = new Timer();
			
			// java.util.Timer runs the task on its own background thread, so handleAssetTimeout
			// does not run on the UI thread.
			timeoutTimer.schedule(new AssetTimeoutTask(this), timerInterval);
		}
	}

	/**
	 * cancel() discards the scheduled task. The field is set back to null so that a later start
	 * can create a new timer.
	 */
	final void stopTimeoutTimer() {
		logger.debug("Stopping JS SDK Resources Fetching Timeout Timer.");
		if(timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
	
	//called by the timeout task when resources are not fetched in time.
	final void handleAssetTimeout() {
		stopTimeoutTimer();
		
		//abort downloads.
		sdkController.getDownloadManager().abortDownloads();
		
		clearResources();
		sdkController.notifyInitStatus(false, "JS SDK Resources Fetching Timeout Timer Expired.");
	}
}
