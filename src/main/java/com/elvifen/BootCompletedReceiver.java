/*
 * When the device finishes booting, schedules a repeating, non-waking inexact alarm that
 * broadcasts to AlarmReceiver, so its periodic work resumes after a restart clears earlier alarms.
 */
package com.elvifen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.velrevel.utils.android.LogUtils;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String LOG_TAG  = LogUtils.getLogTag(BootCompletedReceiver.class);
    @Override
    public void onReceive(Context ctxt, Intent receivedIntent) {
        Log.i(LOG_TAG, "Received Boot Completed");
        Intent alarmReceiverIntent = new Intent(ctxt, AlarmReceiver.class);
        // With the same request code and FLAG_UPDATE_CURRENT, this yields one shared
        // PendingIntent, so scheduling again replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, AlarmReceiver.REQUEST_CODE, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);

        // This creates a repeating alarm that doesn't wake from sleep. It first fires after
        // 15 minutes and then repeats roughly every 15 minutes.
        long updateInterval = 1000 * 60 * 15;
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updateInterval, updateInterval, pendingIntent);
    }
}
