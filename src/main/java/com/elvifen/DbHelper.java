/*
 * Owns the SQLite schema for the wine and tasting tables. getDbHelper hands out one helper for the
 * whole process, and onCreate builds both tables and their indexes in a single transaction.
 * onUpgrade walks a chain of steps from the stored version up to DATABASE_VERSION, and each step
 * commits its own transaction only by calling setTransactionSuccessful itself. Table and column
 * definitions come from WineDb, SQL for added columns and indexes comes from SqliteUtils, and
 * restore hands backup replacement to the MySQLiteOpenHelper base class.
 */
package com.elvifen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.MySQLiteOpenHelper;

import java.io.IOException;

public class DbHelper extends MySQLiteOpenHelper {
    private static final String LOG_TAG = LogUtils.getLogTag(DbHelper.class);

    // WARNING: If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 8;
    // Database name.
    public static final String DATABASE_NAME = "WineSecretary";
    private static DbHelper sInstance;

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the helper with the context passed on the first call; contexts passed on later calls
     * are ignored.
     */
    public static synchronized DbHelper getDbHelper(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created in one transaction, so a failure in either leaves neither table
        // behind.
        db.beginTransaction();
        try {
            createTastingTable(db);

            createWineTable(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void createTastingTable(SQLiteDatabase db) {
        WineDb.TASTING_TABLE.createTable(db);
        SqlColumn[] tastingIndexColumns = {
                WineDb.TASTING_TABLE.getColumn("WINE_ID"),
                WineDb.TASTING_TABLE.getColumn("STATE"),
                WineDb.TASTING_TABLE.getColumn("UPLOADED"),
                WineDb.TASTING_TABLE.getColumn("PRICE"),
                WineDb.TASTING_TABLE.getColumn("RATING"),
                WineDb.TASTING_TABLE.getColumn("DELETED"),
                WineDb.TASTING_TABLE.getColumn("CREATE_TIME"),
                WineDb.TASTING_TABLE.getColumn("UPDATE_TIME"),
                };
        // The table must exist before its indexes are created, which is why createTable runs
        // first.
        SqliteUtils.createIndexes(db, "TASTING", tastingIndexColumns);
    }

    private void createWineTable(SQLiteDatabase db) {
        WineDb.WINE_TABLE.createTable(db);
        // Includes every column that the upgrade steps index, such as DESIGNATION, DRINK_SOONEST
        // and WINE_BUY_LIST, so a fresh install ends up with the same indexes as an upgraded
        // database.
        SqlColumn[] indexColumns = {
                WineDb.WINE_TABLE.getColumn("STATE"),
                WineDb.WINE_TABLE.getColumn("UPLOADED"),
                WineDb.WINE_TABLE.getColumn("NAME"),
                WineDb.WINE_TABLE.getColumn("REGION"),
                WineDb.WINE_TABLE.getColumn("TYPE"),
                WineDb.WINE_TABLE.getColumn("YEAR"),
                WineDb.WINE_TABLE.getColumn("GRAPES"),
                WineDb.WINE_TABLE.getColumn("GRAPES2"),
                WineDb.WINE_TABLE.getColumn("GRAPES3"),
                WineDb.WINE_TABLE.getColumn("CREATE_TIME"),
                WineDb.WINE_TABLE.getColumn("UPDATE_TIME"),
                WineDb.WINE_TABLE.getColumn("DESIGNATION"),
                WineDb.WINE_TABLE.getColumn("WINE_BUY_LIST"),
                WineDb.WINE_TABLE.getColumn("WINE_WISH_LIST"),
                WineDb.WINE_TABLE.getColumn("DRINK_SOONEST"),
        };
        SqliteUtils.createIndexes(db, "WINE", indexColumns);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion);
        // version records how far the chain has got. Each block advances it by one only if its
        // step returns normally, so a stored version of 4 runs the 4-to-5, 5-to-6, 6-to-7 and
        // 7-to-8 steps in that order and ends at 8.
        int version = oldVersion;
        if (version == 1) {
            // Migrate the data from version 1 to version 2
            db.beginTransaction();
            try {
                // Perform data migration during the transaction so the transaction
                // is rolled back if an error occurs.
                migrate1to2(db);
                version = 2;
            } finally {
                // endTransaction rolls back unless the migrate method has called
                // setTransactionSuccessful. If a step throws, version is not advanced and the
                // exception leaves onUpgrade.
                db.endTransaction();
            }
        }
        if (version == 2) {
            // Migrate the data from version 2 to version 3
            db.beginTransaction();
            try {
                // Perform data migration during the transaction so the transaction
                // is rolled back if an error occurs.
                migrate2to3(db);
                version = 3;
            } finally {
                db.endTransaction();
            }
        }
        if (version == 3) {
            // Version 4 has no database changes compared to version 3.
            version = 4;
        }

        if (version == 4) {
            // Migrate the data from version 4 to version 5
            db.beginTransaction();
            try {
                // Perform data migration during the transaction so the transaction
                // is rolled back if an error occurs.
                migrate4to5(db);
                version = 5;
            } finally {
                db.endTransaction();
            }
        }

        if (version == 5) {
            // Migrate the data from version 5 to version 6
            db.beginTransaction();
            try {
                // Perform data migration during the transaction so the transaction
                // is rolled back if an error occurs.
                migrate5to6(db);
                version = 6;
            } finally {
                db.endTransaction();
            }
        }

        if (version == 6) {
            // Migrate the data from version 6 to version 7
            db.beginTransaction();
            try {
                // Perform data migration during the transaction so the transaction
                // is rolled back if an error occurs.
                migrate6to7(db);
                version = 7;
            } finally {
                db.endTransaction();
            }
        }

        if (version == 7) {
            // Migrate the data from version 7 to version 8
            db.beginTransaction();
            try {
                // Perform data migration during the transaction so the transaction
                // is rolled back if an error occurs.
                migrate7to8(db);
                version = 8;
            } finally {
                db.endTransaction();
            }
        }

        // A mismatch remains when oldVersion falls outside 1 to 7 or newVersion is not 8. For
        // example, an upgrade from 8 to 9 leaves version at 8 and throws.
        if (version != newVersion) {
            // If we ended up here then we did not upgrade to the desired version.
            throw new RuntimeException("Unable to upgrade DB from "
                    + version + " to " + newVersion);
        }

    }


    /**
     * Adds the buy-list and wish-list columns to WINE and indexes both. The transaction is marked
     * successful only after every statement has run.
     */
    private void migrate7to8(SQLiteDatabase db) {
        String sql;
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("WINE_BUY_LIST"));
        db.execSQL(sql);

        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("WINE_WISH_LIST"));
        db.execSQL(sql);

        SqlColumn[] newIndexColumns = {
                WineDb.WINE_TABLE.getColumn("WINE_BUY_LIST"),
                WineDb.WINE_TABLE.getColumn("WINE_WISH_LIST"),
        };
        SqliteUtils.createIndexes(db, "WINE", newIndexColumns);

        db.setTransactionSuccessful();
    }

    /**
     * Rewrites TASTING prices that do not parse as a double by removing every character except
     * digits, dots and commas and then turning commas into dots. For example, "€12,50" becomes
     * "12,50" and then "12.50", which parses and is written back by _id.
     */
    private void migrate6to7(SQLiteDatabase db) {
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("TASTING");
        Cursor c = sqb.query(db,
                new String[]{"_id", "PRICE"}, //columns
                null, //selection
                null, //selectionArgs
                null, //groupBy
                null, //having
                null); //orderBy
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                String originalPrice = c.getString(1);
                // Null or empty prices, and prices that already parse, are left untouched.
                if (!TextUtils.isEmpty(originalPrice)) {
                    try {
                        Double.parseDouble(originalPrice);
                    } catch (NumberFormatException e) {
                        Log.d(LOG_TAG, "could not parse originalPrice: " + originalPrice);
                        String fixedPrice = originalPrice.replaceAll("[^0-9\\.,]", "").replace(',', '.');
                        Log.d(LOG_TAG, "fixedPrice: " + fixedPrice);
                        try {
                            Double.parseDouble(fixedPrice);
                            ContentValues values = new ContentValues();
                            values.put("PRICE", fixedPrice);
                            db.update("TASTING", values, "_id = ?", new String[]{id});
                        } catch (NumberFormatException nfe) {
                            ErrorReport report = new ErrorReport();
                            report.addData("originalPrice", originalPrice);
                            report.addData("fixedPrice", fixedPrice);
                            report.sendSilent(LOG_TAG, "migrate6o7", nfe);
                        }
                    }
                }
            }
        } finally {
            c.close();
        }
        db.setTransactionSuccessful();
    }

    /**
     * Makes the same pass as the 6-to-7 step but keeps commas. "$12.50" becomes "12.50" and is
     * saved, while "12,50" still fails to parse and is only reported.
     */
    private void migrate5to6(SQLiteDatabase db) {
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("TASTING");
        Cursor c = sqb.query(db,
                new String[]{"_id", "PRICE"}, //columns
                null, //selection
                null, //selectionArgs
                null, //groupBy
                null, //having
                null); //orderBy
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                String originalPrice = c.getString(1);
                if (!TextUtils.isEmpty(originalPrice)) {
                    try {
                        Double.parseDouble(originalPrice);
                    } catch (NumberFormatException e) {
                        Log.d(LOG_TAG, "could not parse originalPrice: " + originalPrice);
                        String fixedPrice = originalPrice.replaceAll("[^0-9\\.,]", "");
                        Log.d(LOG_TAG, "fixedPrice: " + fixedPrice);
                        try {
                            Double.parseDouble(fixedPrice);
                            ContentValues values = new ContentValues();
                            values.put("PRICE", fixedPrice);
                            db.update("TASTING", values, "_id = ?", new String[]{id});
                        } catch (NumberFormatException nfe) {
                            ErrorReport report = new ErrorReport();
                            report.addData("originalPrice", originalPrice);
                            report.addData("fixedPrice", fixedPrice);
                            report.sendSilent(LOG_TAG, "migrate5to6", nfe);
                        }
                    }
                }
            }
        } finally {
            c.close();
        }
        db.setTransactionSuccessful();

    }

    /**
     * Adds the bottle count and drink-window columns to WINE, and only DRINK_SOONEST is indexed.
     */
    private void migrate4to5(SQLiteDatabase db) {
        String sql;
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("BOTTLE_COUNT"));
        db.execSQL(sql);
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("DRINK_SOONEST"));
        db.execSQL(sql);
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("DRINK_LATEST"));
        db.execSQL(sql);

        SqlColumn[] newIndexColumns = {
                WineDb.WINE_TABLE.getColumn("DRINK_SOONEST"),
        };
        SqliteUtils.createIndexes(db, "WINE", newIndexColumns);

        db.setTransactionSuccessful();
    }

    /**
     * Changes both tables within one transaction, and only DESIGNATION is indexed.
     */
    private void migrate2to3(SQLiteDatabase db) {
        String sql;
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("DESIGNATION"));
        db.execSQL(sql);
        sql = SqliteUtils.addColumn("TASTING", WineDb.TASTING_TABLE.getColumn("SHAREABLE_COMMENTS"));
        db.execSQL(sql);
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("ALCOHOL_PERCENTAGE"));
        db.execSQL(sql);

        SqlColumn[] newIndexColumns = {
                WineDb.WINE_TABLE.getColumn("DESIGNATION"),
        };
        SqliteUtils.createIndexes(db, "WINE", newIndexColumns);

        db.setTransactionSuccessful();
    }

    /**
     * Adds the second and third grape columns with their percentage columns, and only the grape
     * columns are indexed.
     */
    private void migrate1to2(SQLiteDatabase db) {
        String sql;
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("GRAPES_PERCENTAGE"));
        db.execSQL(sql);
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("GRAPES2"));
        db.execSQL(sql);
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("GRAPES_PERCENTAGE2"));
        db.execSQL(sql);
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("GRAPES3"));
        db.execSQL(sql);
        sql = SqliteUtils.addColumn("WINE", WineDb.WINE_TABLE.getColumn("GRAPES_PERCENTAGE3"));
        db.execSQL(sql);

        SqlColumn[] newIndexColumns = {
                WineDb.WINE_TABLE.getColumn("GRAPES2"),
                WineDb.WINE_TABLE.getColumn("GRAPES3"),
        };
        SqliteUtils.createIndexes(db, "WINE", newIndexColumns);

        db.setTransactionSuccessful();

    }


    /**
     * Replace the local database with the specified back up file.
     */
    public void restore(Context ctxt, Uri restoreData) throws IOException {
        // Passes DATABASE_NAME so that the base class replaces the file this helper opens; an
        // IOException raised while restoring propagates to the caller.
        super.restore(ctxt, DATABASE_NAME, restoreData);
    }


}
