// Stand-in for FlurryAgent of the Flurry analytics SDK (analytics service, not served): logs what
// it is given and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String LOG_TAG = "Flurry-stand-in";

    public static void setReportLocation(boolean reportLocation) {
        Log.d(LOG_TAG, "setReportLocation " + reportLocation);
    }

    public static void setContinueSessionMillis(long millis) {
        Log.d(LOG_TAG, "setContinueSessionMillis " + millis);
    }

    /**
     * The apiKey is ignored and nothing is sent, unlike Flurry, which opens a reporting session.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "onStartSession " + context);
    }

    public static void onEndSession(Context context) {
        Log.d(LOG_TAG, "onEndSession " + context);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(LOG_TAG, "logEvent " + eventId + " " + parameters);
    }
}
