// Stand-in for Tracker of the Google Analytics v3 SDK (analytics service, not served): logs what
// it is given and sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String LOG_TAG = "GAv3-stand-in";

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void set(String key, String value) {
        Log.d(LOG_TAG, mTrackingId + " set " + key + "=" + value);
    }

    /**
     * Only logs; the SDK's Tracker queues the hit for dispatch.
     */
    public void send(Map<String, String> params) {
        Log.d(LOG_TAG, mTrackingId + " send " + params);
    }
}
