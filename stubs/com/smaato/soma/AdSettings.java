package com.smaato.soma;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Smaato's ad request settings (not the real SDK). It also plays Smaato's ad server:
 * each request is recorded in {@link #requests} and answered on the main looper with a fill,
 * unless a test sets {@link #answerNoFill}.
 */
public class AdSettings {

    /** Set by a test so that every load answers no-fill. */
    public static boolean answerNoFill;

    /** The requests the ad server got ("publisher/adspace user settings"), oldest first. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private long mPublisherId;
    private long mAdspaceId;
    private AdDimension mAdDimension = AdDimension.DEFAULT;

    public void setAdDimension(AdDimension dimension) {
        mAdDimension = dimension;
    }

    public AdDimension getAdDimension() {
        return mAdDimension;
    }

    public void setPublisherId(long publisherId) {
        mPublisherId = publisherId;
    }

    public void setAdspaceId(long adspaceId) {
        mAdspaceId = adspaceId;
    }

    /** Records the request and posts its answer: filled unless no-fill is set. */
    public void answerLoad(Object userSettings, Runnable filled, Runnable noFill) {
        requests.add(mPublisherId + "/" + mAdspaceId + " " + userSettings);
        new Handler(Looper.getMainLooper()).postDelayed(answerNoFill ? noFill : filled, 100);
    }
}
