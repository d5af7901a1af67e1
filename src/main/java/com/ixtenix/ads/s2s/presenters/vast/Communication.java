/*
 * Keeps two static maps keyed by an ad instance's hash: the presenter side (MainCommunication) and
 * the screen side (VASTCommunication). Map access is synchronized on the class, and lookups of the
 * presenter go through main. submitCallAsync runs calls on one background thread.
 * removeInstanceMapping drops both sides at once.
 */
package com.ixtenix.ads.s2s.presenters.vast;

import com.ixtenix.ads.s2s.presenters.vast.interfaces.MainCommunication;
import com.ixtenix.ads.s2s.presenters.vast.interfaces.VASTCommunication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * Joins a VAST presenter and the VAST screen showing it, under the ad instance's hash (the
 * activity's "adInstance" extra).
 */
public class Communication {

    /**
     * Work to run against the presenter on the executor thread.
     */
    public interface CommRunnable {
        void run(MainCommunication mainCommunication);
    }

    /**
     * One thread, so async calls run one at a time in submit order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Plain HashMaps, touched only inside the class-synchronized methods.
     */
    private static final Map<String, MainCommunication> instances = new HashMap<>();
    private static final Map<String, VASTCommunication> targets = new HashMap<>();

    public static synchronized void registerInstance(String hash, MainCommunication instance) {
        instances.put(hash, instance);
    }

    public static synchronized void removeInstanceMapping(String hash) {
        instances.remove(hash);
        targets.remove(hash);
    }

    public static synchronized void registerTarget(String hash, VASTCommunication target) {
        targets.put(hash, target);
    }

    public static synchronized VASTCommunication getTarget(String hash) {
        return targets.get(hash);
    }

    /**
     * Null for a hash never registered or already removed.
     */
    private static synchronized MainCommunication main(String hash) {
        return instances.get(hash);
    }

    /**
     * Dropped silently when no presenter is registered.
     */
    public static void execJS(String hash, String javascript) {
        MainCommunication main = main(hash);
        if (main != null) {
            main.execJS(javascript);
        }
    }

    public static void submitCallAsync(String hash, final CommRunnable runnable) {
        // The presenter is looked up at submit time; the task still runs with it if the mapping is
        // removed before the thread reaches it.
        final MainCommunication main = main(hash);
        if (main != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    runnable.run(main);
                }
            });
        }
    }

    /**
     * These getters require a registered hash, as they call straight into main's result.
     */
    public static VASTModel getVastModel(String hash) {
        return main(hash).getVastModel();
    }

    public static String getMediaUrl(String hash) {
        return main(hash).getMediaUrl();
    }

    public static boolean closeUponCompletion(String hash) {
        return main(hash).closeUponCompletion();
    }

    public static String getClickUrl(String hash) {
        return main(hash).getClickUrl();
    }

    public static int getFingerprint(String hash) {
        return main(hash).getFingerprint();
    }

    public static boolean getUseExtendedBarcode(String hash) {
        return main(hash).getUseExtendedBarcode();
    }

    public static boolean isRewarded(String hash) {
        return main(hash).isRewarded();
    }

    public static int getPayload(String hash) {
        return main(hash).getPayload();
    }

    public static long getTimestamp(String hash) {
        return main(hash).getTimestamp();
    }
}
