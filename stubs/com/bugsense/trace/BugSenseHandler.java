// Stand-in for BugSenseHandler of the BugSense crash-reporting SDK (crash-reporting service, not
// served): logs what it is given and sends nothing.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class BugSenseHandler {
    private static final String LOG_TAG = "BugSense-stand-in";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "initAndStartSession " + context);
    }

    public static void sendExceptionMap(HashMap<String, String> extraData, Exception exception) {
        Log.w(LOG_TAG, "sendExceptionMap " + extraData, exception);
    }
}
