package com.elvifen;

import android.app.Activity;

import com.velrevel.utils.android.Analytics;

/**
 * Static wrapper around one shared Analytics instance. The activity passed on the first call is
 * the one used to build it; activities passed later are only handed to each call.
 */
public class WSAnalytics
{
    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    private static final String GA_API_KEY = "YOUR_GA_TRACKING_ID";
    private static final String GA_APP_NAME = "WineSecretary";
    private static Analytics mAnalytics;

    public static void activityStart(Activity activity) {
        getAnalytics(activity).activityStart(activity);
    }
    
    public static void activityStop(Activity activity) {
        getAnalytics(activity).activityStop(activity);
    }

    /**
     * 
     * Send an event to flurry and google with a value set.
     * 
     * @param activity
     * @param eventCategory the category of the event. Eg "Purchase"
     * @param eventName
     * @param eventLabel
     * @param eventValue
     */
    public static void trackEvent(Activity activity,
                                  EventCategory eventCategory,
                                  EventName eventName,
                                  EventLabel eventLabel,
                                  Long eventValue) {
        // Calls toString() on each argument, so a null category, name or label throws
        // NullPointerException before anything is sent.
        getAnalytics(activity).trackEvent(eventCategory.toString(),
                                          eventName.toString(),
                                          eventLabel.toString(),
                                          eventValue);
    }

    public static void trackEvent(Activity activity,
                                  EventCategory eventCategory,
                                  EventName eventName,
                                  String eventLabel) {
        // The label is already a String here, and this overload passes no value.
        getAnalytics(activity).trackEvent(eventCategory.toString(),
                                          eventName.toString(),
                                          eventLabel.toString());
    }

    /**
     * 
     * Send an event to flurry and google with a value of 0.
     * 
     * @param activity
     * @param eventCategory the category of the event. Eg "Purchase"
     * @param eventName
     * @param eventLabel
     */
    public static void trackEvent(Activity activity,
                                  EventCategory eventCategory,
                                  EventName eventName,
                                  EventLabel eventLabel) {
        // Sends a value of 0 so every event carries a number.
        trackEvent(activity, eventCategory, eventName, eventLabel, 0L);
    }

    /**
     * Synchronized so that two threads cannot each create an Analytics instance on the first call.
     */
    private static synchronized Analytics getAnalytics(Activity activity) {
        if (mAnalytics == null) {
            mAnalytics = new Analytics(activity, FLURRY_API_KEY, GA_API_KEY, GA_APP_NAME);
        }
        return mAnalytics;
    }
}
