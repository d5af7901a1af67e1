/*
 * Base class for a background worker that runs SDK tasks on its own looper thread. The context,
 * API key, database and state store must be set before init(), which checks them, resolves the
 * user agent and starts the thread. start() then needs the backend communication and builds the
 * TrackingEventHelper. Each post method queues a Runnable on the one Handler, so tasks run one at
 * a time in posting order. Config fetch, event sending and advertising lookups read and update the
 * shared state store, helper and backend communication. Subclasses supply config parsing, config
 * fetching, the user agent and Play Services failure reporting.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;

public abstract class AbstractWorker<T extends AbstractConfiguration> {

    /**
     * Uses the runtime class, so logs from a subclass carry the subclass's name, not this base
     * class.
     */
    protected final String TAG = getClass().getName();
    
    private String apiKey;
    private String advertisingId;
    private String testVendorId;
    private boolean advertisingOptOut;
    private Context context;
    private AbstractDatabase database;
    private AbstractStateStore stateStore;
    private AbstractBackendCommunication backendCommunication;
    
    /**
     * Starts from Utils.getPlatform() and can be replaced through setPlatform.
     */
    protected String platform = Utils.getPlatform();
    
    /**
     * Filled in by init(); it is never left null or over 10000 characters once init() has run.
     */
    protected String USER_AGENT;
        
    private boolean proxyEnabled = false;    
    
    /**
     * Null until init() runs, so calling stop() or any post method before init() throws a
     * NullPointerException.
     */
    protected Handler executor; 
    
    /**
     * Built in start(); posted tasks that use it (config fetch, event sending) must not run before
     * start() has finished.
     */
    protected TrackingEventHelper trackingEventHelper;

    
    /**
     * The four Assert checks cover what init() and later tasks need; backendCommunication is
     * checked in start() instead, so it may be set after init().
     */
    protected void init(String threadName) {
        Assert.notNull(this.context, "context must not be null");
        Assert.hasText(this.apiKey, "apiKey must not be empty");
        Assert.notNull(this.database, "database must not be null");
        Assert.notNull(this.stateStore, "stateStore must not be null");
        // user agent
        try {
        	this.USER_AGENT = System.getProperty("http.agent");
        } catch (Exception e) {
            Logger.debug(TAG, e, "Exception retrieving user agent: {0}", e.getMessage());
        } finally {
        	// The finally block applies the fallback in all three cases: the property is missing
        	// (null), reading it threw, or it is over 10000 characters.
        	if(this.USER_AGENT == null || this.USER_AGENT.length() > 10000) {
        		this.USER_AGENT = Utils.getPlatform();
        	}
        }            

        // A background-priority thread gives all posted work a single serial queue; getLooper()
        // waits until the thread has created its looper.
        HandlerThread eventLoopThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);        
        eventLoopThread.start();
        Looper eventLoop = eventLoopThread.getLooper();
        
        // Every post method and stop() use this Handler, which is why tasks never run at the same
        // time.
        this.executor = new Handler(eventLoop); 
    }
    
    protected void start() {
        Assert.notNull(this.backendCommunication, "backendCommunication must not be null");
        
        // The helper receives the advertising id at this moment; a later setAdvertisingId only
        // changes this class's field.
        this.trackingEventHelper = new TrackingEventHelper(getContext(), database, backendCommunication,
        		stateStore, getAdvertisingId());
    }    
    
    /**
     * Stop worker, closes executor and database connection
     */
    public void stop() {
        // stop() is queued like any other task, so work posted earlier finishes first. Tasks
        // posted after stop() are queued behind it and are not run once the looper quits.
        executor.post(new Runnable() {
            @Override
            public void run() {
            	Logger.debug(TAG, "Closing DB...");
                database.close();
                Logger.debug(TAG, "Closed DB");
                // quit() runs on the worker thread after the close, so earlier tasks and the close
                // have already run.
                executor.getLooper().quit();
            }
        });
    }
    
    /**
     * Fetch new configurtion from backend. Calls onFinish on provided feedback if configuration is
     * succesfully retrieved from backend
     *
     * @param conf current configuration
     * @param appFeedback task feedback ({@link TaskFeedback#onFinish(Object)} returns new {@link com.cybeto.sdk.common.AbstractConfiguration})
     */
    public void postFetchNewConfig(final T conf, final TaskFeedback<T> appFeedback) {        
        // All callbacks to the caller go through this wrapper instead of going to appFeedback
        // directly.
        final HandlerTaskFeedbackWrapper<T> feedback = new HandlerTaskFeedbackWrapper<T>(appFeedback);
        
        this.executor.post(new Runnable() {
            @Override
            public void run() {

            	Logger.debug(TAG, "Fetching new config...");
            	// After onStart, each run ends with exactly one of onError, onCancel or onFinish.
            	feedback.onStart();            	
            	
                AbstractConfiguration newConf;
                try {
                    // fetchNewConfig also saves the raw JSON and fetch time to the state store, so
                    // a failure here leaves the stored config unchanged.
                    newConf = fetchNewConfig(conf);
                } catch (Exception e) {
                    Logger.debug(TAG, e, "Error fetching new config");
                    feedback.onError(e);
                    return;
                }
                
                // A null config cancels the run before the helper or backend URL is touched.
                if (newConf == null) {
                	Logger.debug(TAG, "Fetching new config canceled: got null config");
                    feedback.onCancel();
                    return;
                }                

                Logger.debug(TAG, "Fetched new config {0}", newConf);

                // The new settings are applied to the helper and the events base URL before
                // onFinish, so the caller sees the worker already running on the new config.
                AbstractWorker.this.trackingEventHelper.setActiveGroupIds(newConf.getActiveEventGroups());
                AbstractWorker.this.trackingEventHelper.setEventsEnabled(newConf.isEventsEnabled());
                AbstractWorker.this.trackingEventHelper.setEventsIntervalSeconds(newConf.getEventsIntervalSeconds());    
                AbstractWorker.this.trackingEventHelper.setReportingId(newConf.getReportingId());
                AbstractWorker.this.trackingEventHelper.setEventsBatchSize(newConf.getEventsBatchSize());
                AbstractWorker.this.backendCommunication.setEventBaseUrl(newConf.getEventsBaseUrl());

                // The last argument is true only when the fetched config is a
                // PublisherConfiguration.
                TrackingEventHelper.storePT(AbstractWorker.this.context, newConf.getPassThrough(), newConf instanceof PublisherConfiguration);
                
                // The cast holds because fetchNewConfig returns T.
                feedback.onFinish((T)newConf);
            }
        });
    }

    /**
     * Does nothing and reports nothing unless the device is online and the config is enabled; the
     * retry interval comes from the config.
     */
    public void postPingRequest(final AbstractConfiguration conf) {
        this.executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Checking if we should ping the server");
                // ping the server
                if (Utils.isOnline(context) && conf.isEnabled()) {
                    backendCommunication.sendPingRequest(conf.getDefaultHttpRetryIntervalSecs());
                }
            }
        });
    }
    
    /**
     * Returns null when no config was ever stored. The stored fetch timestamp is passed to
     * createConfig, so a reloaded config keeps its original fetch time.
     */
    protected T loadConfig() throws Exception {
        JSONObject configJson = getStateStore().loadConfiguration();        
        if (configJson == null) return null;
        
        return createConfig(configJson, getStateStore().loadConfigurationFetchTimestamp());
    }
    
    protected T fetchNewConfig(T old) throws Exception {
        JSONObject configJson = fetchConfig(old);
        // The timestamp is taken after the network call returns, so it marks when the data
        // arrived.
        long fetched = System.currentTimeMillis();
        T conf = createConfig(configJson, fetched);
        // Saving happens only after createConfig succeeds, so a response that cannot be parsed
        // never overwrites the stored config.
        getStateStore().saveConfiguration(configJson);
        getStateStore().saveConfigurationFetchTimestamp(fetched);
        return conf;                
    }
            
    
    protected abstract T createConfig(JSONObject json, long fetchTime) throws Exception;
    
    public void postSendEventsToBackEnd() {
    	postSendEventsToBackEnd(false);
    }

    /**
     * Each run sends one batch through the helper. If a batch was sent, another send with
     * removeOne true is posted to the back of the queue, so other tasks can run between batches.
     * The loop stops when the helper returns false.
     */
    public void postSendEventsToBackEnd(boolean removeOne) {
    	final boolean removeOneFinal = removeOne;
        this.executor.post(new Runnable() {
            @Override
            public void run() {
            	boolean batchSent =  AbstractWorker.this.trackingEventHelper.sendEventsToBackend(removeOneFinal);
            	if (batchSent) {
            		// post another send request
            		postSendEventsToBackEnd(true);
            	}
            }
        });
    }
    
    protected abstract JSONObject fetchConfig(T conf) throws Exception;
    protected abstract void reportGMSFailure(int failure);

    /**
     * Order of sources: live Play Services info first, then the id saved in the state store. The
     * live id and opt-out flag are saved only when storeAdvertisingInfo is true. The run ends in
     * onCancel when no id is found, or in onError when an exception occurs and nothing is saved.
     */
    public void postRetrieveAdvertisingInfo(final boolean storeAdvertisingInfo, final TaskFeedback<AdvertisingIdClient.Info> appFeedback) {
        final HandlerTaskFeedbackWrapper<AdvertisingIdClient.Info> feedback = new HandlerTaskFeedbackWrapper<AdvertisingIdClient.Info>(appFeedback);
        
        this.executor.post(new Runnable() {
            @Override
            public void run() {
            	Logger.debug(TAG, "Retrieving advertising info...");
            	feedback.onStart();
                try {                	
                    int gmsStat = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                    if (gmsStat != ConnectionResult.SUCCESS) {
                        // After reporting the failure, control falls through to the saved-id
                        // fallback below.
                        reportGMSFailure(gmsStat);
                    } else {
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        if (info != null) {
                        	Logger.debug(TAG, "Retrieved advertising id: {0}", info.getId());

                            if (storeAdvertisingInfo) {
                                stateStore.saveAdvertisingId(info.getId());
                                stateStore.saveAdvertisingOptOut(info.isLimitAdTrackingEnabled());
                            }
                            feedback.onFinish(info);
                            return;
                        }
                    }
                    // Reached both when Play Services is unavailable and when it returned null
                    // info.
                    Logger.debug(TAG, "Google Play Service not available: {0}", gmsStat);
                    String savedAdvId = stateStore.loadAdvertisingId();
                    if (Utils.hasText(savedAdvId)) {
                        boolean savedOptOut = stateStore.loadAdvertisingOptOut();
                        // Rebuilds an Info object from the saved id and saved opt-out flag, so the
                        // caller gets the same type as a live lookup.
                        AdvertisingIdClient.Info info = new AdvertisingIdClient.Info(savedAdvId, savedOptOut);
                        feedback.onFinish(info);
                    } else {
                    	feedback.onCancel();
                    }

                } catch (Exception e) {
                    // Any exception in the lookup still gets the saved-id fallback before it is
                    // reported as an error.
                    Logger.debug(TAG, e, "Failed to get advertising info");
                    String savedAdvId = stateStore.loadAdvertisingId();
                    if (Utils.hasText(savedAdvId)) {
                        boolean savedOptOut = stateStore.loadAdvertisingOptOut();
                        AdvertisingIdClient.Info info = new AdvertisingIdClient.Info(savedAdvId, savedOptOut);
                        feedback.onFinish(info);
                    } else {
                        feedback.onError(e);
                    }
                }
            }
        });
    }
        
    public Context getContext() {
        return context;
    }
    public void setContext(Context context) {
        this.context = context;
    }
    public String getApiKey() {
        return apiKey;
    }
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    
    public abstract String getUserAgent();
    
    public String getAdvertisingId() {
        return advertisingId;
    }
    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }
    public boolean isAdvertisingOptOut() {
        return advertisingOptOut;
    }
    public void setAdvertisingOptOut(boolean advertisingOptOut) {
        this.advertisingOptOut = advertisingOptOut;
    }    
    public String getTestVendorId() {
        return testVendorId;
    }
    public void setTestVendorId(String testVendorId) {
        // The id is passed on only if backendCommunication is already set; setBackendCommunication
        // does not pass a stored id on later.
        this.testVendorId = testVendorId;
        if (backendCommunication != null) {
        	backendCommunication.setTestVendorId(testVendorId);
        }
    }
    public AbstractDatabase getDatabase() {
        return database;
    }
    public void setDatabase(AbstractDatabase database) {
        this.database = database;
    }
    public AbstractStateStore getStateStore() {
        return stateStore;
    }
    public void setStateStore(AbstractStateStore stateStore) {
        this.stateStore = stateStore;
    }
    public AbstractBackendCommunication getBackendCommunication() {
        return backendCommunication;
    }
    
    public void setBackendCommunication(AbstractBackendCommunication backendCommunication) {
        this.backendCommunication = backendCommunication;
    }
    
    public String getPlatform() {
        return platform;
    }
    
    public void setPlatform(String platform) {
        this.platform = platform;
    }
    
    public boolean isProxyEnabled() {
    	return proxyEnabled;
    }
    
    public void setProxyEnabled(boolean proxyEnabled) {
    	this.proxyEnabled = proxyEnabled;
    }

}
