package com.velrevel.utils.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Map;

/**
 * This class uses both Google analytics and Flurry.
 * <p>
 * {@link #isAnalyticsOn()} controls whether anything is sent; it currently always returns true.
 * <p>
 * On each activity start the local class name of the activity is set as the
 * screen name ("&cd") of the GA tracker and an app view is sent.
 */
public class Analytics
{
    private static final String LOG_TAG = LogUtils.getLogTag(Analytics.class);
    
    private String mFlurryAppId;

    private Tracker mGaTracker;

    private Context  mCtxt;

    public Analytics(Activity activityStartContxt, String flurryAppId, String gAnalyticsAppId,
                     String appName)
    {
        // The application context is kept instead of the activity, so this object does not hold
        // the starting activity alive.
        mCtxt = activityStartContxt.getApplicationContext();
        mFlurryAppId = flurryAppId;

        GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(mCtxt);
        mGaTracker = gaInstance.getTracker(gAnalyticsAppId);

        mGaTracker.set("&an", appName);
        // Note: be careful when you change the app name, the stats are
        // grouped by this name.
        
        String version = "N/A";
        // If the package lookup fails, version stays "N/A", so "&av" is always set.
        try
        {
            PackageInfo pInfo = mCtxt.getPackageManager().getPackageInfo(
                    mCtxt.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // its ok version is set to N/A
        }

        mGaTracker.set("&av", version);

        // send an event for each app start
        mGaTracker.send(MapBuilder.createEvent("UX", "appstart", null, null).set("&sc", "start")
                .build());
    }

    public void activityStart(Activity activity)
    {
        Log.d(LOG_TAG, "activityStart:" + activity.getLocalClassName());

        if (isAnalyticsOn())
        {
            // The screen name must be set *before* the app view is sent.
            mGaTracker.set("&cd", activity.getLocalClassName());
            mGaTracker.send(MapBuilder.createAppView().build());
            
            // These Flurry settings are reapplied before every session start. Location reporting
            // stays off, and a return within 30000 ms (30 s) continues the previous session.
            FlurryAgent.setReportLocation(false);
            FlurryAgent.setContinueSessionMillis(30000);
            FlurryAgent.onStartSession(activity, mFlurryAppId);
        }
    }

    public void activityStop(Activity activity)
    {
        Log.d(LOG_TAG, "activityStop:" + activity.getLocalClassName());

        if (isAnalyticsOn())
        {
            mGaTracker.send(MapBuilder.createEvent("", "", "", null).build());
            FlurryAgent.onEndSession(activity);
        }
    }

    public void trackEvent(String category, String name, String label)
    {
        // A missing value is sent as 0.
        trackEvent(category, name, label, 0l);
    }

    public void trackEvent(String category, String name, String label, Long value)
    {
        // No Flurry parameter map is passed, so the value is not added as a Flurry parameter.
        trackEvent(category, name, label, value, null);
    }

    public void trackEvent(String category, String name, String label,
                           Map<String, String> parameters)
    {
        trackEvent(category, name, label, 0l, parameters);
    }

    /**
     * The event ID joins the parts with dots: ("UX", "share", "mail") gives "UX.share.mail". A
     * null name or label appears as "null", but category must not be null.
     */
    public void trackEvent(String category, String name, String label,
                           Long value, Map<String, String> parameters)
    {
        // the Flurry event ID is built from category, name and label
        String eventId = new StringBuilder(category).append(".")
                .append(name).append(".")
                .append(label).toString();
        Log.d(LOG_TAG, "trackEvent " + eventId + " value=" + value);

        if (isAnalyticsOn())
        {
            mGaTracker.send(MapBuilder.createEvent(category, name, label, value).build());

            // The caller's map is modified in place.
            if (parameters != null && value != null)
            {
                // Flurry has no event value, so pass it along as a parameter
                parameters.put("GoogleAnalyticsValue", value.toString());
            }

            FlurryAgent.logEvent(eventId, parameters);
        }
    }

    private boolean isAnalyticsOn()
    {
        return true;
    }
}
