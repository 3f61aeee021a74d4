package com.velrevel.utils.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

public class AppConfUtils
{
    private static final String FIRST_RUN           = "firstRun";

    private static final String LOG_TAG = LogUtils.getLogTag(AppConfUtils.class);

    /**
     * @param clazz the instance is used to create the log Tag
     * @return the log tag used to identify a section of log messages.
     */
    public static String getLogTag(Class<?> clazz) 
    {
        // Unlike LogUtils, no prefix is added. A 30-character simple name keeps its first 23
        // characters.
        return getLogTag(clazz.getSimpleName());
    }

    /**
     * @param shortTagName used to create the log tag.
     * @return the log tag used to identify a section of log messages.
     */
    public static String getLogTag(String shortTagName)
    {
        // Log Tag must be 23 or fewer characters
        String tag = shortTagName;
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }
        return tag;
    }

    /**
     * @return true if this is the first run of the application
     */
    public static boolean isFirstRun(Context ctxt)
    {
        // Marking the current version here keeps isFirstRunThisVersion false on a later call
        // during the very first launch.
        boolean firstRun = isFirstTime(ctxt, FIRST_RUN);
        if (firstRun)
        {
            // also touch the first run version setting
            isFirstTime(ctxt, getVersionFirstRunConf(ctxt));
        }
        return firstRun;
    }

    /**
     * @return true if this is the first run of the application this version
     * excludes first run! So if it both IS first run and first run this version
     * then false is returned
     */
    public static boolean isFirstRunThisVersion(Context ctxt)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        // This read does not write, so checking it does not mark the app as run.
        boolean firstRun = prefs.getString(FIRST_RUN, "").equals(""); // true if the app has never run

        // isFirstTime is evaluated first, so the version key is marked even when false is
        // returned.
        return isFirstTime(ctxt, getVersionFirstRunConf(ctxt)) && !firstRun;
    }

    private static String getVersionFirstRunConf(Context ctxt)
    {
        return "run.version-" + AppConfUtils.getAppVersionName(ctxt);
    }

    /**
     * Returns true once per key. The first call stores "true", and later calls see a non-empty
     * value. commit() writes synchronously before returning.
     */
    private static boolean isFirstTime(Context ctxt, String key)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctxt);
        boolean result = false;
        if (settings.getString(key, "").equals(""))
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, "true");
            editor.commit();
            result = true;
        }
        return result;
    }

    /**
     * @param ctxt - used to get application info
     * @return The version name from the "AndroidManifest.xml"
     */
    public static String getAppVersionName(Context ctxt)
    {
        // After the lookup failure is reported, "0.0.0" is returned, giving the version key
        // "run.version-0.0.0".
        String versionName = "0.0.0";
        PackageInfo pInfo;
        try
        {
            pInfo = ctxt.getPackageManager()
                    .getPackageInfo(ctxt.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            // report the missing package info and fall back to a default version
            new ErrorReport().sendSilent(LOG_TAG, "APP_VERSION_NO_PACKAGE_INFO_" + ctxt.getPackageName(), nnfe);
            return versionName;
        }
        versionName = pInfo.versionName;
        return versionName;
    }

    /**
     * @return the API level of the current device
     */
    public static int getApiLevel() 
    {
        return Build.VERSION.SDK_INT;
    }
}
