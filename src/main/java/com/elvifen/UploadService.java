/*
 * Copies every label image whose uploaded flag is 0 out of ImageDb into a temporary cache file,
 * sends it with UploadClient and sets the flag once the client reports success. start asks Android
 * to run the service, and onHandleIntent runs one full pass. Images left at 0 after a failure are
 * picked up again on the next start.
 */
package com.elvifen;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class UploadService extends IntentService {

    public static final String ENTRY_GUID = "ENTRY_GUID";
    public static final String STATE_CHANGED = "STATE_CHANGED";
    public static final String IMAGE_UPLOADED = "IMAGE_UPLOADED";
    public static final String CHOSEN_CANDIDATE = "CHOSEN_CANDIDATE";

    public static final int IMAGE_SAVED = 0;
    public static final int CANDIDATES_RECEIVED = 1;
    public static final int FEEDBACK_SENT = 2;
    public static final int WINE_MATCHED = 4;

    private static final String LOG_TAG = LogUtils.getLogTag(UploadService.class);

    public static void start(Activity activity) {
        Intent i = new Intent(activity, UploadService.class);
        // startService returns null when no matching service can be found; that case only produces
        // a silent error report, with the NullPointerException serving as a marker.
        ComponentName c = activity.startService(i);
        if (c == null) {
            new ErrorReport().sendSilent(LOG_TAG,"START_SERVICE", new NullPointerException());
        }
    }

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(LOG_TAG, "UploadService started");
        syncWithCloud();

    }

    /**
     * Sends each label image not yet uploaded to the server named by the system property
     * upload.host (port: upload.port, default Common.getPort()) and marks it uploaded on "OK".
     */
    private void syncWithCloud() {
        ImageDb imageDb = ImageDb.getInstance(this);
        for (String imageId : imageDb.getImageIds(ImageDb.IMAGE_UPLOADED.getName() + " = ?", new String[] { "0" })) {
            // The temporary file is named after the image id inside the app cache directory, and
            // the finally block deletes it whether or not the upload succeeded.
            File file = new File(getCacheDir(), imageId);
            Cursor c = imageDb.getReadableDatabase().query(ImageDb.IMAGE_TABLE_NAME, new String[] { ImageDb.IMAGE_BLOB.getName() },
                    ImageDb.IMAGE_ID.getName() + " = ?", new String[] { imageId }, null, null, null);
            try {
                c.moveToFirst();
                FileUtils.writeByteArrayToFile(file, c.getBlob(0));
                UploadClient client = new UploadClient(System.getProperty("upload.host"), Integer.getInteger("upload.port", Common.getPort()));
                client.doUpload(imageId, file);
                // Only a successful client result flips the flag; any other outcome leaves the
                // image pending for a later pass.
                if (client.isSuccess()) {
                    imageDb.setUploaded(imageId, true);
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, "Upload failed, imageId: " + imageId, e);
            } finally {
                c.close();
                file.delete();
            }
        }
    }
}
