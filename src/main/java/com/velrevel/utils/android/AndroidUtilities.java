/*
 * Static helpers for device state: soft keyboard control, network checks on the active
 * NetworkInfo, image rotation read from the media store or EXIF data, display dimensions and a
 * pictures directory. The methods share no state, and each takes the Context or Activity it needs.
 * rotationForImage picks a source by URI scheme and hands file URIs to rotationForImageFile, which
 * converts the EXIF orientation through exifOrientationToDegrees. Version checks go through
 * AppConfUtils.getApiLevel or Build.VERSION directly.
 */
package com.velrevel.utils.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;

public class AndroidUtilities
{

    /**
     * Returns true on API 10 and below, and asks ViewConfiguration on API 14 and up; API 11 to 13
     * matches neither branch and always yields false.
     */
    @SuppressLint("NewApi")
    public static boolean hasPermanentMenuKey(Context ctxt)
    {
        // Option is set from ICS SDK level upwards
        return (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
            || ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && ViewConfiguration.get(ctxt).hasPermanentMenuKey());
    }

    public static void showKeyboard(Activity activity, View v)
    {
        InputMethodManager inputManager = (InputMethodManager)activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the input method
        // may decline it; v is the view that is to receive the input.
        inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity)
    {
        // Sets the window's soft input state so the keyboard is hidden whenever the window
        // receives focus; unlike the overload below, it needs no view.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Hide the keyboard if it is visible.
     */
    public static void hideKeyboard(Activity activity, View v)
    {
        InputMethodManager inputManager = (InputMethodManager)activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED in place; the view
        // only supplies the window token.
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * @return true if the device is connected to a network.
     */
    public static boolean isNetworkConnected(Context ctxt)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ani =connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no default network, which counts as not connected.
        return ani != null && ani.isConnected();
    }

    public static boolean isWifiConnected(Context ctxt)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ani =connectivityManager.getActiveNetworkInfo();
        // A connected mobile network returns false here; only an active, connected Wi-Fi network
        // counts.
        return ani != null && ani.isConnected() && ani.getType() == (ConnectivityManager.TYPE_WIFI);
    }

    /**
     * @return true if there is no active network or the active network is roaming
     */
    public static boolean isRoaming(Context ctxt)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ani =connectivityManager.getActiveNetworkInfo();
        // With no active network this reports roaming, so a caller testing for not roaming also
        // gets false when offline.
        return ani == null ? true : ani.isRoaming();
    }

    /**
     * Placeholder for enabling "Strict Mode"; currently does nothing.
     */
    @SuppressLint("NewApi")
    public static void  enableStrictMode(Context ctxt)
    {
        if (AppConfUtils.getApiLevel() > Build.VERSION_CODES.FROYO) {
        }
    }

    /**
     * Given the URI of an image returns the desired rotation in degrees.
     * 
     * @param context
     *            Context
     * @param uri
     *            Uri to image
     */
    public static float rotationForImage(Context context, Uri uri) throws IOException
    {
        // Content URIs read the orientation column from the media store and file URIs read EXIF
        // data. Any other scheme, a null cursor or an empty result yields 0.
        if (uri.getScheme().equals("content"))
        {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            if (c != null)
            {
                try
                {
                    if (c.moveToFirst())
                    {
                        // Only the first row is used, and the column already holds degrees, so no
                        // EXIF conversion is needed.
                        return c.getInt(0);
                    }
                }
                finally
                {
                    // Closes the cursor both on the early return and when the code falls through
                    // to 0.
                    c.close();
                }
            }
        }
        else if (uri.getScheme().equals("file"))
        {
            return rotationForImageFile(new File(uri.getPath()));
        }
        return 0;
    }

    /**
     * Only the three pure rotations map to degrees. NORMAL, UNDEFINED and the flip and transpose
     * orientations all give 0.
     */
    private static float exifOrientationToDegrees(int exifOrientation)
    {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        return 0;
    }

    public static int rotationForImageFile(File imageFile) throws IOException
    {
        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
        // A missing orientation tag defaults to ORIENTATION_NORMAL and gives 0. The float degrees
        // are cast back to int, so ROTATE_270 gives 270.
        int rotation = (int)exifOrientationToDegrees(exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL));
        return rotation;
    }
    
    public static int getCurrentDisplayWidth(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        // The metrics follow the current orientation, so this width changes when the device
        // rotates.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
    
    public static int getMaxDisplayWidth(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Gives the longer side whatever the orientation: 1080x1920 in portrait and 1920x1080 in
        // landscape both give 1920.
        return (dm.widthPixels > dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
    }
    
    public static int getMinDisplayWidth(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Gives the shorter side, so the same screen gives 1080 in either orientation.
        return (dm.widthPixels < dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
    }

    public static File getPictureDir(String appName) throws IOException {
        File dirOut = null;
        // From API 8 on, the public pictures directory is used, and older devices use a fixed
        // external storage path; in both cases appName becomes a subdirectory.
        if (AppConfUtils.getApiLevel() >= Build.VERSION_CODES.FROYO) {
            dirOut = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
        } else {
            dirOut = new File("/sdcard/Pictures/" + appName);
        }
        // An existing directory is returned as it is. Otherwise mkdirs also creates any missing
        // parents, and a false result becomes an IOException.
        if (!dirOut.exists()) {
            if (!dirOut.mkdirs()) {
                throw new IOException("failed to create directory: " + dirOut);
            }
        }
        return dirOut;
    }

}
