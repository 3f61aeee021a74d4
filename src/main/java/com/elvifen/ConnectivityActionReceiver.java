/*
 * Reacts to connectivity broadcasts by starting UploadService whenever the device reports a
 * connected network, and only logs when it does not.
 */
package com.elvifen;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrevel.utils.android.AndroidUtilities;
import com.velrevel.utils.android.LogUtils;

/*
 * Starts the upload service when the network becomes connected.
 */
public class ConnectivityActionReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = LogUtils.getLogTag(ConnectivityActionReceiver.class);

    public ConnectivityActionReceiver() {
    }

    /**
     * Runs for every broadcast delivered to it and never reads the intent. startService returns
     * null when the service cannot be found, and this is logged as an error rather than thrown.
     */
    public void onReceive(Context ctxt, Intent i) {
        Log.d(LOG_TAG, "Received Network CONNECTIVITY_CHANGE Broadcast");
        if (AndroidUtilities.isNetworkConnected(ctxt)) {
            Log.d(LOG_TAG, "Network is connected!");
            Intent serviceIntent = new Intent(ctxt, UploadService.class);
            ComponentName cn = ctxt.startService(serviceIntent);
            if (cn == null) {
                Log.e(LOG_TAG, "Couldn't start service=" + serviceIntent);
            }
        } else {
            Log.d(LOG_TAG, "No network connectivity.");
        }
    }
}
