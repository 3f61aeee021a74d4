package com.elvifen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.velrevel.utils.android.AndroidUtilities;
import com.velrevel.utils.android.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * Static helpers for taking wine label photos with the system camera app; the class holds no
 * state.
 */
public class CameraActivity {

    private static final String LOG_TAG = LogUtils.getLogTag(CameraActivity.class);

    /**
     * Start a default Android camera activity to get an image from the user. The image is
     * written to the given file.
     *
     * @param activity the activity to be notified when the camera is done.
     * @param requestCode the request code passed to startActivityForResult().
     * @param imageFile The file to store the image in.
     */
    public static void startCameraActivity(Activity activity, int requestCode, File imageFile) {
        Uri imageFileUri = Uri.fromFile(imageFile);
        Log.d(LOG_TAG, "Image will be stored in " + imageFileUri);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
        // The camera app writes the full image to imageFile. The caller learns of completion in
        // its onActivityResult, under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Get a File to store an image to. Note: This does not create the file!
     *
     * Files are stored in the application's picture directory.
     *
     * @param context the Context
     * @param name Path-ified name for the image
     * @return A file to store the image in.
     */
    public static File getImageFile(Context context, String name) throws IOException {
        String appName = context.getResources().getString(R.string.app_name);
        File pictureDir = AndroidUtilities.getPictureDir(appName);
        // For name "abc" the file is WineLabel-abc.jpg inside the picture directory named after
        // app_name.
        return new File(pictureDir, "WineLabel-" + name + ".jpg");
    }

    public static File getImageFile(Context context, String guid, ImageDb.ImageSide imageSide) throws IOException {
        // Gives WineLabel-<guid>-<imageSide>.jpg, with the side written as its toString() gives
        // it.
        return getImageFile(context, guid + "-" + imageSide);
    }
}
