/*
 * Restores the wine database, the image database and the shared preferences from a zip backup
 * given as the intent's data URI. onStart refuses to run while the database is open and shows a
 * confirmation dialog once per saved state; confirming shows a progress dialog and runs restoreDb
 * in the background. restoreDb unzips the three entries into a temporary directory, checks free
 * space and that each file is non-empty, then loads the preferences and copies both databases over
 * their live paths. Every outcome ends in showMessage on the UI thread, whose OK button returns
 * home, and the temporary files are deleted in the finally block.
 */
package com.elvifen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Build;

import com.velrevel.utils.android.AppConfUtils;
import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.SharedPrefUtils;
import com.velrevel.utils.java.ZipUtils;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.apache.commons.io.FileUtils;

@EActivity(R.layout.restore_activity)
public class RestoreActivity extends BaseActivity implements ISimpleDialogListener {

	private static final String LOG_TAG = LogUtils.getLogTag(RestoreActivity.class);
	/**
	 * Created in onPositiveButtonClicked before restoreDb starts; showMessage dismisses it, so
	 * every showMessage call depends on it being set.
	 */
	private ProgressDialog mProgressDialog;
	// Kept in the saved state: the restore dialog is shown once, not again on each return.
	@InstanceState
	boolean mRestoreDialogShown;

	@Override
	protected void onStart() {
		super.onStart();

		DatabaseManager dbm = DatabaseManager.getInstance();
		// The restore overwrites the database files, so it throws rather than start while
		// DatabaseManager still counts open connections.
		if (dbm.getOpenCount() != 0) {
			throw new IllegalStateException("Database not closed, unable to restore. openCounter: " + dbm.getOpenCount());
		}

		if (mRestoreDialogShown) {
			return;
		}
		mRestoreDialogShown = true;
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
		.setTitle(R.string.restore_dialog_title)
		.setMessage(R.string.restore_dialog_message_normal)
		.setCancelable(false)
		.setPositiveButtonText(R.string.Restore)
		.setNegativeButtonText(android.R.string.cancel) 
		.setRequestCode(RESTORE_DIALOG)
		.show();
	}

	/**
	 * These request codes tell the confirmation and result dialogs apart in
	 * onPositiveButtonClicked.
	 */
	private static final int RESTORE_DIALOG = 1;
	private static final int OK_DIALOG = 2;

	/**
	 * Perform action when the Positive (OK) button is clicked.
	 * 
	 * @param requestCode The code set when the dialog was created.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch (requestCode) {
		case RESTORE_DIALOG:
			// Indeterminate and not cancelable, so it stays up until showMessage dismisses it.
			mProgressDialog = ProgressDialog.show(this, null, null, true, false);
			restoreDb(getIntent().getData());
			break;
		case OK_DIALOG:
			WineSecretaryActivity.returnToHome(this);
			break;
		default:
			throw new RuntimeException("Unknown dialog request code:" + requestCode);
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// Only the confirmation dialog has a negative button; declining closes the activity
		// without touching any data.
		finish();
	}

	/**
	 * NewApi is suppressed because getFreeSpace is used only behind an API-level check.
	 */
	@SuppressLint("NewApi")
	@Background
	public void restoreDb(Uri dataUri) {
		WSAnalytics.trackEvent(this, EventCategory.UI, EventName.BUTTON_PRESS, EventLabel.RESTORE);
		ImageDb imageDb = ImageDb.getInstance(this);
		ErrorReport errorReport = new ErrorReport();
		// The external files dir can be null when storage is unavailable; that case and an
		// unwritable dir fall back to internal storage.
		File tmpDir = getExternalFilesDir(null);
		if (tmpDir == null || !tmpDir.canWrite()) {
            // Don't use a cache folder. This code deletes the temp files and
            // adds them to the errorReport.
			tmpDir = getFilesDir();
		}
		// Maps each zip entry name to the temporary file it is unpacked into.
		Map<String, File> destFiles = new HashMap<String, File>();

		final File backupWineDbFile = new File(tmpDir, WineDb.getDatabaseName());
		destFiles.put(WineDb.getDatabaseName(), backupWineDbFile);
		addFileData(errorReport, "db", backupWineDbFile);

		final File backupImageDbFile = new File(tmpDir, imageDb.getDatabaseName());
		destFiles.put(imageDb.getDatabaseName(), backupImageDbFile);
		addFileData(errorReport, "img", backupImageDbFile);

		final File backupSharedPrefFile = new File(tmpDir, "SHARED_PREFS");
		destFiles.put("SHARED_PREFS", backupSharedPrefFile);
		addFileData(errorReport, "sharedPrefs", backupSharedPrefFile);

		// A file URI is read directly after a readable, non-empty check; any other scheme is
		// opened through the content resolver.
		String scheme = dataUri.getScheme();
		try {
			if ("file".equals(scheme)) {
				File zipFile = new File(dataUri.getPath());
				addFileData(errorReport, "zipFile", zipFile);
				if (!zipFile.canRead() || zipFile.length() <= 0) {
					errorReport.sendSilent(LOG_TAG, "RESTORE_UNREADABLE_ZIP", new IOException());
					showMessage(R.string.restore_failed, R.string.unreadable_backup_message);
					// Returning here still runs the finally block, so temporary files are removed.
					return;
				} else {
					ZipUtils.unzip(zipFile, destFiles);
				}
			} else {
				InputStream zip = getContentResolver().openInputStream(dataUri);
				ZipUtils.unzipStream(zip, destFiles);
			}

			File wineDbFile = getDatabasePath(WineDb.getDatabaseName());
			addFileData(errorReport, "dbFile", wineDbFile);

			File imageDbFile = getDatabasePath(imageDb.getDatabaseName());
			addFileData(errorReport, "dbImageFile", imageDbFile);

			// Net growth of internal storage: with prefs 2 KB, backup wine db 500 KB over a live
			// 300 KB, and backup image db 1000 KB over a live 800 KB, 2 + 200 + 200 = 402 KB are
			// needed.
			long bytesRequired = backupSharedPrefFile.length() + backupWineDbFile.length() - wineDbFile.length() + backupImageDbFile.length() - imageDbFile.length();
			// The space check runs only above FROYO because getFreeSpace needs a later API; on
			// older devices it is skipped.
			if (AppConfUtils.getApiLevel() > Build.VERSION_CODES.FROYO && bytesRequired > getFilesDir().getFreeSpace()) {
				errorReport.sendSilent(LOG_TAG, "RESTORE_INSUFFICIENT_SPACE", new IOException());
				showMessage(R.string.restore_failed, R.string.restore_insufficent_space_message); 
			} else if (!fileLooksOk(backupSharedPrefFile) || ! fileLooksOk(backupWineDbFile) || !fileLooksOk(backupImageDbFile)) {
				showMessage(R.string.restore_failed, R.string.unreadable_backup_message);
			} else {
				// Preferences load first, and the image database is closed before its file is
				// overwritten; both copies then replace the live files.
				SharedPrefUtils.loadSharedPreferencesFromFile(this, backupSharedPrefFile);
				imageDb.close();
				FileUtils.copyFile(backupWineDbFile, wineDbFile);
				FileUtils.copyFile(backupImageDbFile, imageDbFile);
				WSAnalytics.trackEvent(this, EventCategory.DB, EventName.UPDATE, EventLabel.RESTORE);
				showMessage(R.string.Restore, R.string.restore_succesfull);
			}
		} catch (UTFDataFormatException udfe) {
			errorReport.sendSilent(LOG_TAG, "RESTORE_INVALID_UTF", udfe);
			showMessage(R.string.restore_failed, R.string.invalid_zip_archive);
		} catch (FileNotFoundException fnfe) {
			errorReport.sendSilent(LOG_TAG, "RESTORE_FILE_NOT_FOUND", fnfe);
			showMessage(R.string.restore_failed, R.string.unreadable_backup_message);
		} catch (IOException ioe) {
			errorReport.sendSilent(LOG_TAG, "RESTORE_IOEXCEPTION", ioe);
			showMessage(R.string.restore_failed, R.string.unreadable_backup_message);
		} catch (ClassNotFoundException cnfe) {
			errorReport.sendSilent(LOG_TAG, "RESTORE_CNFEXCEPTION", cnfe);
			showMessage(R.string.restore_failed, R.string.unreadable_backup_message);
		} finally {
			// BE SURE TO DELETE ALL TEMP FILES.
			backupWineDbFile.delete();
			backupImageDbFile.delete();
			backupSharedPrefFile.delete();
		}
	}

	/**
	 * Does a quick check.
	 * @return true if the file seems like a valid file. False otherwise.
	 */
	private boolean fileLooksOk(File f) {
		// A missing file has length 0, so it also returns false.
		return f.canRead() && f.length() > 0;
	}

	private void addFileData(ErrorReport errorReport, String fileType, File f) {
		// Keys look like "WS.db.size"; a missing file reports false for exists and 0 for size.
		String prefix = "WS." + fileType;
		errorReport.addData(prefix + ".absolutePath", f.getAbsolutePath());
		errorReport.addData(prefix + ".exists", Boolean.toString(f.exists()));
		errorReport.addData(prefix + ".size", Long.toString(f.length()));
	}

	/**
	 * restoreDb calls this from a background thread; the annotation runs it on the UI thread, and
	 * the OK button's OK_DIALOG code returns home.
	 */
	@UiThread
	void showMessage(int title, int message) {
		mProgressDialog.dismiss();
		SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager());
		builder.setTitle(title).setMessage(message)
		.setCancelable(true)
		.setRequestCode(OK_DIALOG)
		.setPositiveButtonText(android.R.string.ok)
		.show();		
	} 
}
