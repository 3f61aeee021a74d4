/*
 * Starts UploadService on each alarm broadcast, but only while a network connection is present.
 */
package com.elvifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrevel.utils.android.AndroidUtilities;
import com.velrevel.utils.android.LogUtils;

/**
 * Starts the UploadService when an alarm fires and the network is connected.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = LogUtils.getLogTag(AlarmReceiver.class);

    public static final int REQUEST_CODE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "Received Alarm");
        // With no connection nothing is started or logged beyond the receipt, so this upload waits
        // for a later alarm.
        if (AndroidUtilities.isNetworkConnected(context)) {
            final Intent service = new Intent(context, UploadService.class);
            // startService returns null when the service cannot be found.
            if (context.startService(service) == null) {
                Log.e(LOG_TAG, "Couldn't start service=" + service);
            }
        }

    }

}
