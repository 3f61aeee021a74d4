// Stand-in for GoogleAnalytics of the Google Analytics v3 SDK (analytics service, not served):
// hands out trackers that only log; nothing is sent.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
