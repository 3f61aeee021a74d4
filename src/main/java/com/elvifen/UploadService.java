package com.elvifen;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;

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

    private void syncWithCloud() {
    }
}
