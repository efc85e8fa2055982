// Stand-in for Google Analytics' Tracker (no loadable play-services-analytics is served): logs each hit and keeps the last one.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds its own fields (tracking id, screen name) to each hit, logs the hit and keeps it as the
 * last hit so it can be inspected.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    private final Map<String, String> mParams = new HashMap<String, String>();
    private Map<String, String> mLastHit;

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mParams);
        if (params != null) {
            hit.putAll(params);
        }
        mLastHit = hit;
        Log.i(TAG, "hit " + hit);
    }

    /**
     * The fields of the last hit sent, or null before the first one.
     */
    public Map<String, String> getLastHit() {
        return mLastHit;
    }
}
