/*
 * Sends exceptions to BugSense together with key/value data, and logs them. Data from addData
 * builds up in one map per instance and goes with every later report. sendSilent also writes its
 * log tag and location into that map, replacing the earlier ones.
 */
package com.velrevel.utils.android;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;

public class ErrorReport
{
    private HashMap<String, String> mExtraData = new HashMap<String, String>();

    public void addData(String what, String data)
    {
        mExtraData.put(what, data);
    }

    public void send(String logTag, String whereErrorOccured,
                     Exception exception)
    {
        // send does not show anything to the user, it behaves like sendSilent
        sendSilent(logTag, whereErrorOccured, exception);
    }

    public void sendSilent(String logTag, String whereErrorOccured,
                           Exception exception)
    {
        mExtraData.put("logTag", logTag);
        mExtraData.put("where", whereErrorOccured);
        BugSenseHandler.sendExceptionMap(mExtraData, exception);

        // exception may be null
        if (exception == null)
        {
            Log.e(logTag, whereErrorOccured + ". " + mExtraData);
        }
        else
        {
            Log.e(logTag, whereErrorOccured, exception);
        }
    }

    /**
     * Reports with the current extra data only; unlike sendSilent, it writes no log entry and adds
     * no tag or location.
     */
    public void sendException(Exception exception)
    {
        BugSenseHandler.sendExceptionMap(mExtraData, exception);
    }

}
