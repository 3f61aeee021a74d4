package com.elvifen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.actionbarsherlock.app.ActionBar;
import com.velrevel.utils.android.DialogUtils;
import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.SharedPrefUtils;
import com.velrevel.utils.java.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

/**
 * Create a backup database file and transfer the file to another app.
 */
@EActivity(R.layout.backup_activity)
public class BackupActivity extends BaseActivity {

    private static final String LOG_TAG = LogUtils.getLogTag(BackupActivity.class);
    public static final String SHARED_PREFS = "SHARED_PREFS";

    /**
     * The MIME type of a Wine Secretary (WS) backup.
     */
    
    public static final String WS_BACKUP_MIME_TYPE = "application/vnd.winesecretary.com.backup"; 

    /**
     * Written by createBackupFile on the background thread and read by sendBackup on the UI
     * thread. A non-null mBackupException means the last attempt failed and mBackupFile is not
     * offered to other apps.
     */
    private File mBackupFile;
    private Exception mBackupException;
    private ProgressDialog mProgressDialog;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case R.id.dialog_backup_impossible_cant_write_sdcard:
                dialog = DialogUtils.createOkDialog(this, R.string.backup_error, R.string.sd_card_not_available);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @AfterViews
    void afterViews() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
    }

    @Click(R.id.button_make_database_backup)
    public void onDbBackup() {
        WSAnalytics.trackEvent(this, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.BACKUP);
        // The backup file is written to external storage, so it must be mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Indeterminate and cancelable by the user. sendBackup dismisses it after the attempt
            // ends in success or an IOException.
            mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.backing_up_wine_collection), null, true, true);
            // Returns at once; the zip is built on a background thread.
            createBackupFile();
        } else {
            showDialog(R.id.dialog_backup_impossible_cant_write_sdcard);
        }
    }

    /**
     * Create a backup zip file in the external files directory.
     * This code is run in a background thread.
     */
    @SuppressLint("NewApi") // Suppress warnings about passing null to getExternalFilesDir()
    @Background
    void createBackupFile() {
        ImageDb imageDb = ImageDb.getInstance(this);
        imageDb.getReadableDatabase(); // force image database upgrade
        // Cleared first so an error from an earlier attempt is not reported for this one.
        mBackupException = null;

        ErrorReport errorReport = new ErrorReport();

        try {
            // files[0] must stay the preferences file, because the preferences are saved into
            // files[0] below.
            File[] files = new File[]{
                new File(getFilesDir(), SHARED_PREFS),
                getDatabasePath(WineDb.getDatabaseName()),
                getDatabasePath(imageDb.getDatabaseName())
            };

            // Recorded before the preferences are saved, so the report shows that file as it was
            // before this backup rewrote it.
            for (File f : files) {
                addFileData(errorReport, f);
            }

            // Save all preferences to the file included in the backup
            SharedPrefUtils.saveSharedPreferencesToFile(BackupActivity.this, files[0]);

            WsDate now = new WsDate();
            // The name depends only on WsDate.format(). Two backups with the same formatted date
            // get the same name, and the later one overwrites the earlier.
            String backupFileName = String.format("Wine Secretary Backup %s.wsctry", now.format());
            mBackupFile = new File(getExternalFilesDir(null), backupFileName);
            errorReport.addData("mBackupFile", mBackupFile.toString());
            File externalFilesDir = getExternalFilesDir(null);
            errorReport.addData("externalFilesDir", externalFilesDir == null ? "null" : externalFilesDir.toString());
            errorReport.addData("getExternalStorageState", Environment.getExternalStorageState());
            errorReport.addData("getExternalStorageDirectory", Environment.getExternalStorageDirectory().toString());
            // Closed after the forced upgrade and before zipping, so the archive copies a database
            // file this activity no longer holds open.
            imageDb.close();
            ZipUtils.zip(files, mBackupFile);
        } catch (FileNotFoundException fnfe) {
            mBackupException = fnfe;
            errorReport.sendSilent(LOG_TAG, "BACKUP_FNFE", fnfe);
        } catch (IOException ex) {
            mBackupException = ex;
            errorReport.sendSilent(LOG_TAG, "BACKUP_IOE", ex);
        }

        // Called on both outcomes. It runs on the UI thread, where it either shows the error or
        // offers the file.
        sendBackup();
    }

    /**
     * Runs on the UI thread.
     * This is required to, for example, display a dialog.
     */
    @UiThread
    void sendBackup() {
        mProgressDialog.dismiss();
        if (mBackupException != null) {
            showDialog(R.id.dialog_error);
            WSAnalytics.trackEvent(this, EventCategory.UI, EventName.SHOW_DIALOG, EventLabel.BACKUP_ERROR);
        } else {
            // Show a list of apps that can handle the backup file.
            WSAnalytics.trackEvent(this, EventCategory.UI, EventName.SHOW_CHOOSER, EventLabel.BACKUP);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mBackupFile));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mBackupFile.getName());
            sendIntent.setType(WS_BACKUP_MIME_TYPE);
            Intent chooserIntent = Intent.createChooser(sendIntent, getResources().getText(R.string.backup_send_to));
            // Request code 0. onActivityResult ignores the code and finishes on any result,
            // including a cancelled chooser.
            startActivityForResult(chooserIntent, 0);
        }
    }

    /**
     * Called when the chooser returns. Resets the backup data and closes this activity.
     *
     * @param requestCode the requestCode passed to startActivityForResult(), i.e. 0.
     * @param data the result data, not used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whether or not an app accepted the file.
        WineDb.resetBackupData(this);
        finish();
    }

    private void addFileData(ErrorReport errorReport, File f) {
        String fileName = f.getName();
        errorReport.addData(fileName + ".absolutePath", f.getAbsolutePath());
        errorReport.addData(fileName + ".exists", Boolean.toString(f.exists()));
        errorReport.addData(fileName + ".size", Long.toString(f.length()));
    }
}
