/*
 * Stores image bytes in one SQLite table, keyed by a wine id joined to FRONT or BACK, with a flag
 * for whether the image was uploaded. getInstance creates one process-wide instance, and every
 * instance method reaches the database through that static instance, so getInstance must have run
 * first. Writes go through insertReplaceImage, which tries an insert and falls back to a replace.
 * Reads decode the blob through ScaledImage into a LabelImage. copyImages runs both copyImage
 * calls in one transaction, so an exception before setTransactionSuccessful rolls back both
 * copies.
 */
package com.elvifen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.MySQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageDb extends MySQLiteOpenHelper {

	public enum ImageSide {FRONT, BACK }

	private static final String LOG_TAG = LogUtils.getLogTag(ImageDb.class);

	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "IMAGES";
	public static final String IMAGE_TABLE_NAME = DATABASE_NAME;

	/**
	 * The first argument is the column's position. getImage reads cursor values by it, which
	 * relies on IMAGE_TABLE.getColumns() listing the columns in the order they are added below.
	 */
	public static final SqlColumn IMAGE_ID = new SqlColumn(0, "_id", " TEXT PRIMARY KEY");
	public static final SqlColumn IMAGE_BLOB = new SqlColumn(1, "BLOB", " NONE NOT NULL");
	public static final SqlColumn IMAGE_UPLOADED = new SqlColumn(2, "UPLOADED", " BOOLEAN NOT NULL");

	public static final TableSchema IMAGE_TABLE;
	static {
		IMAGE_TABLE = new TableSchema(DATABASE_NAME);
		IMAGE_TABLE.add(IMAGE_ID);
		IMAGE_TABLE.add(IMAGE_BLOB);
		IMAGE_TABLE.add(IMAGE_UPLOADED);
	}

	/**
	 * Set only by getInstance. getDb reads this field directly, so instance methods depend on
	 * getInstance having been called.
	 */
	private static ImageDb sInstance = null;

	private ImageDb(Context c) {
		super(c, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The context passed on
	 * the first call is the one kept, and later contexts are ignored.
	 */
	public synchronized static ImageDb getInstance(Context ctxt) {
		if (sInstance == null) {
			sInstance = new ImageDb(ctxt);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Table and index are created in one transaction, so a failure in either leaves neither
		// behind.
		db.beginTransaction();

		try {
			createImageTable(db);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	private static void createImageTable(SQLiteDatabase db) {
		IMAGE_TABLE.createTable(db);
		// Indexes the UPLOADED column for selections on the upload flag.
		SqliteUtils.createIndex(db, DATABASE_NAME, IMAGE_UPLOADED.getName());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Saves the bytes under the key "wineId-side" with the uploaded flag reset to 0. An insert is
	 * tried first. A SQLException, such as an existing primary key, leads to replaceOrThrow, which
	 * overwrites the row. Each path logs its own analytics event, INSERT or REPLACE.
	 */
	public void insertReplaceImage(Activity activity, String wineId, ImageSide imageSide, byte[] imageBytes) {
		ContentValues v = new ContentValues();
		v.put(IMAGE_ID.getName(), getKey(wineId, imageSide));
		v.put(IMAGE_BLOB.getName(), imageBytes);
		v.put(IMAGE_UPLOADED.getName(), 0);

		SQLiteDatabase db = getDb();

		try {
			Log.d(LOG_TAG, "Inserting image values: " + v);
			db.insertOrThrow(DATABASE_NAME, null, v);
			WSAnalytics.trackEvent(activity, EventCategory.DB, EventName.INSERT, EventLabel.IMAGE);
		}
		catch (SQLException e) {
			Log.d(LOG_TAG, "Replacing image values: " + v);
			db.replaceOrThrow(DATABASE_NAME, null, v);
			WSAnalytics.trackEvent(activity, EventCategory.DB, EventName.REPLACE, EventLabel.IMAGE);
		}
	}

	public static LabelImage getImage(Context ctxt, String wineId, ImageSide imageSide, int requiredSize) {
		ImageDb imageDb = getInstance(ctxt);
		return imageDb.getImage(ctxt, getKey(wineId, imageSide), requiredSize);
	}

	/**
	 * Joins the id and the enum name with a dash: wine "abc" with FRONT gives "abc-FRONT".
	 */
	private static String getKey(String wineGuid, ImageSide imageSide) {
		return wineGuid + "-" + imageSide;
	}

	/**
	 * Returns null when no row matches, or when the blob can't be decoded at requiredSize. A
	 * decode failure is also sent as a silent error report carrying the key and the size.
	 */
	private LabelImage getImage(Context ctxt, String imageId, int requiredSize) {
		Cursor c = getDb().query(DATABASE_NAME,
				IMAGE_TABLE.getColumns(),
				IMAGE_ID.getName() + " = ?",
				new String[] { imageId },
				null,
				null,
				null);

		LabelImage ret = null;
		try {
			if (c.moveToFirst()) {
				// UPLOADED is written as 0 or 1, and only exactly 1 counts as uploaded.
				boolean uploaded = (c.getInt(IMAGE_UPLOADED.getId()) == 1);
				byte[] imageBytes = c.getBlob(IMAGE_BLOB.getId());
				ScaledImage scaledImage = new ScaledImage(ctxt, imageBytes, requiredSize);
				Bitmap bm = scaledImage.getBitmap();
				if (bm == null) {
					ErrorReport errorReport = new ErrorReport();
					errorReport.addData("key", imageId);
					errorReport.addData("width", Integer.toString(requiredSize));
					errorReport.sendSilent(LOG_TAG, "ERROR_DECODING_BLOB", new Exception());
				}
				else {
					ret = new LabelImage(imageId, bm, uploaded);
				}
			}
		}
		finally {
			c.close();
		}
		return ret;
	}

	/**
	 * Passes selection and args straight to the query, so a null selection returns every id. Only
	 * the id column is fetched, which is why it is read at index 0.
	 */
	public List<String> getImageIds(String selection, String[] selectionArgs) {
		Log.d(LOG_TAG, "Getting image ids selection: " + selection + " args: " + Arrays.toString(selectionArgs));

		Cursor c = getDb().query(DATABASE_NAME,
				new String[] { IMAGE_ID.getName() },
				selection,
				selectionArgs,
				null,
				null,
				null);

		ArrayList<String> ret = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				String imageId = c.getString(0);
				ret.add(imageId);
			}
		}
		finally {
			c.close();
		}

		return ret;
	}

	/**
	 * Applies the values to the one row whose key equals imageId. If no row matches, nothing
	 * changes.
	 */
	public void updateImage(String imageId, ContentValues values) {
		Log.d(LOG_TAG, "Updating imageId: " + imageId + " with values " + values);
		getDb().update(DATABASE_NAME,
				values,
				IMAGE_ID.getName() + "= ?",
				new String[] { imageId });
	}

	/**
	 * imageGuid must be the full row key as built by getKey, not a bare wine id.
	 */
	public void setUploaded(String imageGuid, boolean value) {
		ContentValues values = new ContentValues();
		values.put(IMAGE_UPLOADED.getName(), value ? 1 : 0);
		updateImage(imageGuid, values);
	}

	/**
	 * Uses the static instance rather than this; the two are the same object once getInstance has
	 * run.
	 */
	private SQLiteDatabase getDb() {
		return sInstance.getWritableDatabase();
	}

	public void delete(String wineId, ImageSide side) {
		getDb().delete(DATABASE_NAME, IMAGE_ID.getName() + " = ?", new String[] { getKey(wineId, side) });
	}

	public void restore(Context ctxt, Uri restoreData) throws IOException {
		super.restore(ctxt, DATABASE_NAME, restoreData);
	}

	public void copyImages(Activity activity, String wineId, String newWineId) {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {

			copyImage(activity, wineId, ImageSide.FRONT, newWineId);
			copyImage(activity, wineId, ImageSide.BACK, newWineId);

			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Copies only the blob. insertReplaceImage sets the new row's uploaded flag to 0. A missing
	 * source side is skipped without error.
	 */
	private void copyImage(Activity activity, String wineId, ImageSide imageSide, String newWineId) {
		Cursor c = getDb().query(DATABASE_NAME,
				IMAGE_TABLE.getColumns(),
				IMAGE_ID.getName() + " = ?",
				new String[] { getKey(wineId, imageSide) },
				null,
				null,
				null);

		try {
			if (c.moveToFirst()) {
				byte[] imageBytes = c.getBlob(IMAGE_BLOB.getId());
				insertReplaceImage(activity, newWineId, imageSide, imageBytes);
			}
		}
		finally {
			c.close();
		}
	}

}
