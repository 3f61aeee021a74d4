package com.velrevel.utils.android;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryUtils
{
    /*
     * Get the amount memory which the device allows.
     */
    public static int getMemoryClass(Context ctxt) {
        final ActivityManager activityManager = (ActivityManager)ctxt.getSystemService(Context.ACTIVITY_SERVICE);
        // The value is in megabytes and is the per-app heap limit of the device.
        return activityManager.getMemoryClass();
    }
}
