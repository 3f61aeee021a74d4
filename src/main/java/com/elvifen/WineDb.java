/*
 * Stores and reads wines and their tastings in two SQLite tables, WINE and TASTING, and keeps a
 * backup counter and timestamp in shared preferences. The static initializer fills one TableSchema
 * per table and a third, WT_TABLE, that holds the tasting columns followed by the wine columns.
 * Most reads go through WT_TABLE_JOIN with the WT_TABLE projection, and getTasting and cursor2Wine
 * turn a joined row back into objects by looking up qualified WT_* names in that schema. Writes go
 * through insertOrUpdate*, which check whether the row exists and then either insert it, stamping
 * id, NEW state, not-uploaded and creation time, or update it, clearing the uploaded flag. Tasting
 * and count helpers open and close the shared database through DatabaseManager themselves, while
 * the wine write methods and the cursor builders use a db owned by the caller. The suggestion
 * helpers split stored text into words for auto-complete.
 */
package com.elvifen;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;
import android.util.TimingLogger;

import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.SharedPrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class WineDb {

    private static final String LOG_TAG = LogUtils.getLogTag(WineDb.class);

    public static final String WINE_TABLE_NAME = "WINE";
    /**
     * Filled with its column definitions by the static initializer; the WINE_* constants below are
     * the column names used in that schema and in ContentValues keys.
     */
    public static TableSchema WINE_TABLE = new TableSchema(WINE_TABLE_NAME);

    /**
     * Both tables name their key "_id", and several other names repeat across the two tables, so
     * joined queries must use the table-qualified WT_* forms.
     */
    public static final String WINE_ID = "_id";
    public static final String WINE_STATE = "STATE";
    public static final String WINE_UPLOADED = "UPLOADED";
    /**
     * The producer is stored in a column literally named NAME; code and SQL in this class refer to
     * it only through this constant.
     */
    public static final String WINE_PRODUCER = "NAME";
    public static final String WINE_REGION = "REGION";
    public static final String WINE_TYPE = "TYPE";
    public static final String WINE_YEAR = "YEAR";
    public static final String WINE_GRAPES = "GRAPES";
    public static final String WINE_GRAPES_PERCENTAGE = "GRAPES_PERCENTAGE";
    public static final String WINE_GRAPES2 = "GRAPES2";
    public static final String WINE_GRAPES_PERCENTAGE2 = "GRAPES_PERCENTAGE2";
    public static final String WINE_GRAPES3 = "GRAPES3";
    public static final String WINE_GRAPES_PERCENTAGE3 = "GRAPES_PERCENTAGE3";
    public static final String WINE_CREATE_TIME = "CREATE_TIME";
    public static final String WINE_UPDATE_TIME = "UPDATE_TIME";
    public static final String WINE_DESIGNATION = "DESIGNATION";
    public static final String WINE_ALCOHOL_PERCENTAGE = "ALCOHOL_PERCENTAGE";
    public static final String WINE_BOTTLE_COUNT = "BOTTLE_COUNT";
    public static final String WINE_DRINK_SOONEST = "DRINK_SOONEST";
    public static final String WINE_DRINK_LATEST = "DRINK_LATEST";
    public static final String WINE_BUY_LIST = "WINE_BUY_LIST";
    public static final String WINE_WISH_LIST = "WINE_WISH_LIST";

    public static final String TASTING_TABLE_NAME = "TASTING";
    /**
     * Column definitions for this schema are added in the static initializer, in the same way as
     * for WINE_TABLE.
     */
    public static TableSchema TASTING_TABLE = new TableSchema(TASTING_TABLE_NAME);

    public static final String TASTING_ID = "_id";
    public static final String TASTING_WINE_ID = "WINE_ID";
    public static final String TASTING_STATE = "STATE";
    public static final String TASTING_UPLOADED = "UPLOADED";
    public static final String TASTING_PRICE = "PRICE";
    public static final String TASTING_RATING = "RATING";
    public static final String TASTING_CREATE_TIME = "CREATE_TIME";
    public static final String TASTING_UPDATE_TIME = "UPDATE_TIME";
    public static final String TASTING_DELETED = "DELETED";
    public static final String TASTING_LATITUDE = "LATITUDE";
    public static final String TASTING_LONGITUDE = "LONGITUDE";
    /**
     * The private comments live in a column named COMMENTS; the shareable ones have their own
     * column.
     */
    public static final String TASTING_PRIVATE_COMMENTS = "COMMENTS";
    public static final String TASTING_SHAREABLE_COMMENTS = "SHAREABLE_COMMENTS";

    /**
     * Describes the joined rows; queries select FROM WT_TABLE_JOIN, and this schema only supplies
     * the projection and the column indexes used when reading those rows back.
     */
    public static TableSchema WT_TABLE = new TableSchema("WINE_TASTING");

    static {

        // Several numeric columns default to an empty string rather than NULL, so a row inserted
        // without them holds ''; the in-cellar filter in getTastingCursor tests BOTTLE_COUNT <> ''
        // for this reason. BOOLEAN columns hold 0 or 1.
        WINE_TABLE.addColumn(WINE_ID, " TEXT PRIMARY KEY");
        WINE_TABLE.addColumn(WINE_STATE, " TEXT NOT NULL");
        WINE_TABLE.addColumn(WINE_UPLOADED, " BOOLEAN NOT NULL");
        WINE_TABLE.addColumn(WINE_PRODUCER, " TEXT");
        WINE_TABLE.addColumn(WINE_REGION, " TEXT");
        WINE_TABLE.addColumn(WINE_TYPE, " TEXT");
        WINE_TABLE.addColumn(WINE_YEAR, " INTEGER");
        WINE_TABLE.addColumn(WINE_GRAPES, " TEXT");
        WINE_TABLE.addColumn(WINE_CREATE_TIME, " TEXT NOT NULL");
        WINE_TABLE.addColumn(WINE_UPDATE_TIME, " TEXT NOT NULL");
        WINE_TABLE.addColumn(WINE_GRAPES_PERCENTAGE, " INTEGER");
        WINE_TABLE.addColumn(WINE_GRAPES2, " TEXT");
        WINE_TABLE.addColumn(WINE_GRAPES_PERCENTAGE2, " INTEGER");
        WINE_TABLE.addColumn(WINE_GRAPES3, " TEXT");
        WINE_TABLE.addColumn(WINE_GRAPES_PERCENTAGE3, " INTEGER");
        WINE_TABLE.addColumn(WINE_DESIGNATION, " TEXT DEFAULT '' ");
        WINE_TABLE.addColumn(WINE_ALCOHOL_PERCENTAGE, " NUMERIC DEFAULT '' ");
        WINE_TABLE.addColumn(WINE_BOTTLE_COUNT, " INTEGER DEFAULT '0' ");
        WINE_TABLE.addColumn(WINE_DRINK_SOONEST, " INTEGER DEFAULT '' ");
        WINE_TABLE.addColumn(WINE_DRINK_LATEST, " INTEGER DEFAULT '' ");
        WINE_TABLE.addColumn(WINE_BUY_LIST, " BOOLEAN NOT NULL DEFAULT '0' ");
        WINE_TABLE.addColumn(WINE_WISH_LIST, " BOOLEAN NOT NULL DEFAULT '0' ");

        // Each tasting points to its wine through WINE_ID; the join matches that column against
        // WINE._id.
        TASTING_TABLE.addColumn(TASTING_ID, " TEXT PRIMARY KEY");
        TASTING_TABLE.addColumn(TASTING_WINE_ID, " TEXT NOT NULL");
        TASTING_TABLE.addColumn(TASTING_STATE, " TEXT NOT NULL");
        TASTING_TABLE.addColumn(TASTING_UPLOADED, " BOOLEAN NOT NULL");
        TASTING_TABLE.addColumn(TASTING_PRICE, " NUMERIC");
        TASTING_TABLE.addColumn(TASTING_RATING, " NUMERIC");
        TASTING_TABLE.addColumn(TASTING_DELETED, " BOOLEAN NOT NULL");
        TASTING_TABLE.addColumn(TASTING_CREATE_TIME, " TEXT NOT NULL");
        TASTING_TABLE.addColumn(TASTING_UPDATE_TIME, " TEXT NOT NULL");
        TASTING_TABLE.addColumn(TASTING_LATITUDE, " NUMERIC");
        TASTING_TABLE.addColumn(TASTING_LONGITUDE, " NUMERIC");
        TASTING_TABLE.addColumn(TASTING_PRIVATE_COMMENTS, " TEXT");
        TASTING_TABLE.addColumn(TASTING_SHAREABLE_COMMENTS, " TEXT DEFAULT '' ");

        // Tasting columns are added before wine columns. The projection returned by getColumns and
        // the indexes looked up by getTasting and cursor2Wine both come from this one schema, so
        // adding or renaming a column here affects both at once.
        WT_TABLE.addAll(TASTING_TABLE);
        WT_TABLE.addAll(WINE_TABLE);
    }

    /**
     * An inner join, so only wines that have at least one tasting appear, and only tastings whose
     * wine row exists. This is why getWineById returns null for a wine that has no tasting yet.
     */
    private static final String WT_TABLE_JOIN =
            WINE_TABLE_NAME
                    + " INNER JOIN "
                    + TASTING_TABLE_NAME
                    + " ON "
                    + WINE_TABLE.getQualifiedName(WINE_ID)
                    + " = "
                    + TASTING_TABLE.getQualifiedName(TASTING_WINE_ID);

    /**
     * Qualified names such as TASTING._id and WINE._id keep columns that exist in both tables
     * (_id, STATE, UPLOADED, CREATE_TIME, UPDATE_TIME) unambiguous inside the join.
     */
    public static final String WT_TASTING_ID = TASTING_TABLE_NAME + "." + TASTING_ID;
    public static final String WT_TASTING_WINE_ID = TASTING_TABLE_NAME + "." + TASTING_WINE_ID;
    public static final String WT_TASTING_STATE = TASTING_TABLE_NAME + "." + TASTING_STATE;
    public static final String WT_TASTING_UPLOADED = TASTING_TABLE_NAME + "." + TASTING_UPLOADED;
    public static final String WT_TASTING_PRICE = TASTING_TABLE_NAME + "." + TASTING_PRICE;
    public static final String WT_TASTING_RATING = TASTING_TABLE_NAME + "." + TASTING_RATING;
    public static final String WT_TASTING_UPDATE_TIME = TASTING_TABLE_NAME + "." + TASTING_UPDATE_TIME;
    public static final String WT_TASTING_CREATE_TIME = TASTING_TABLE_NAME + "." + TASTING_CREATE_TIME;
    public static final String WT_TASTING_DELETED = TASTING_TABLE_NAME + "." + TASTING_DELETED;
    public static final String WT_TASTING_LATITUDE = TASTING_TABLE_NAME + "." + TASTING_LATITUDE;
    public static final String WT_TASTING_LONGITUDE = TASTING_TABLE_NAME + "." + TASTING_LONGITUDE;
    public static final String WT_TASTING_PRIVATE_COMMENTS = TASTING_TABLE_NAME + "." + TASTING_PRIVATE_COMMENTS;
    public static final String WT_TASTING_SHAREABLE_COMMENTS = TASTING_TABLE_NAME + "." + TASTING_SHAREABLE_COMMENTS;
    public static final String WT_WINE_ID = WINE_TABLE_NAME + "." + WINE_ID;
    public static final String WT_WINE_STATE = WINE_TABLE_NAME + "." + WINE_STATE;
    public static final String WT_WINE_UPLOADED = WINE_TABLE_NAME + "." + WINE_UPLOADED;
    public static final String WT_WINE_PRODUCER = WINE_TABLE_NAME + "." + WINE_PRODUCER;
    public static final String WT_WINE_REGION = WINE_TABLE_NAME + "." + WINE_REGION;
    public static final String WT_WINE_TYPE = WINE_TABLE_NAME + "." + WINE_TYPE;
    public static final String WT_WINE_YEAR = WINE_TABLE_NAME + "." + WINE_YEAR;
    public static final String WT_WINE_GRAPES = WINE_TABLE_NAME + "." + WINE_GRAPES;
    public static final String WT_WINE_GRAPES_PERCENTAGE = WINE_TABLE_NAME + "." + WINE_GRAPES_PERCENTAGE;
    public static final String WT_WINE_GRAPES2 = WINE_TABLE_NAME + "." + WINE_GRAPES2;
    public static final String WT_WINE_GRAPES_PERCENTAGE2 = WINE_TABLE_NAME + "." + WINE_GRAPES_PERCENTAGE2;
    public static final String WT_WINE_GRAPES3 = WINE_TABLE_NAME + "." + WINE_GRAPES3;
    public static final String WT_WINE_GRAPES_PERCENTAGE3 = WINE_TABLE_NAME + "." + WINE_GRAPES_PERCENTAGE3;
    public static final String WT_WINE_CREATE_TIME = WINE_TABLE_NAME + "." + WINE_CREATE_TIME;
    public static final String WT_WINE_UPDATE_TIME = WINE_TABLE_NAME + "." + WINE_UPDATE_TIME;
    public static final String WT_WINE_DESIGNATION = WINE_TABLE_NAME + "." + WINE_DESIGNATION;
    public static final String WT_WINE_ALCOHOL_PERCENTAGE = WINE_TABLE_NAME + "." + WINE_ALCOHOL_PERCENTAGE;
    public static final String WT_BOTTLE_COUNT = WINE_TABLE_NAME + "." + WINE_BOTTLE_COUNT;
    public static final String WT_DRINK_SOONEST = WINE_TABLE_NAME + "." + WINE_DRINK_SOONEST;
    public static final String WT_DRINK_LATEST = WINE_TABLE_NAME + "." + WINE_DRINK_LATEST;
    public static final String WT_BUY_LIST = WINE_TABLE_NAME + "." + WINE_BUY_LIST;
    public static final String WT_WISH_LIST = WINE_TABLE_NAME + "." + WINE_WISH_LIST;

    // Be careful with ambiguous column names.
    private static final String WT_NOT_DELETED = WT_TASTING_DELETED.toString() + " = 0";

    /**
     * Shared-preference keys, not table columns; -1 is the "missing" value read back by the
     * getters near the end of the class.
     */
    private static final String LAST_BACKUP_TIME = "LAST_BACKUP_TIME";
    private static final String UPDATES_SINCE_LAST_BACKUP = "UPDATES_SINCE_LAST_BACKUP";
    /**
     * Counts directly on TASTING without the join, so tastings whose wine row is missing are still
     * counted.
     */
    private static final String SELECT_COUNT_NOT_DELETED = "select count(*) from " + TASTING_TABLE_NAME + " where " + TASTING_DELETED + " = 0";

    /**
     * The existence check goes through getTastingById, which reads the wine join, so a tasting is
     * seen as present only when its wine row exists as well. Both paths write the caller's
     * ContentValues, adding keys to it.
     */
    public static void insertOrUpdateTasting(Context ctxt, String guid, ContentValues cv) {
        WsTasting tasting = getTastingById(ctxt, guid);
        if (tasting == null) {
            insertTasting(guid, cv);
        } else {
            updateTasting(guid, cv);
        }
    }

    /**
     * Adds the key, NEW state, DELETED 0, UPLOADED 0 and the creation time to the caller's cv.
     * UPDATE_TIME is NOT NULL but is not set here, so the caller must supply it; saveTasting does
     * this.
     */
    public static void insertTasting(String tastingGuid, ContentValues cv) {

        cv.put(TASTING_ID, tastingGuid);
        cv.put(TASTING_STATE, WsTasting.TastingState.NEW.toString());
        cv.put(TASTING_DELETED, 0);
        cv.put(TASTING_UPLOADED, 0);

        // A Time in the device's default zone; format3339(false) gives a full date and time with
        // offset, not a date-only value.
        final Time createTime = new Time();
        createTime.setToNow();
        cv.put(TASTING_CREATE_TIME, createTime.format3339(false));

        Log.d(LOG_TAG, "Inserting tasting: " + tastingGuid + " with values " + cv);
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openDatabase();
        try {
            // insertOrThrow raises an SQLException instead of returning -1, for example when the
            // _id already exists; the finally releases the shared database either way.
            db.insertOrThrow(TASTING_TABLE_NAME, null, cv);
        } finally {
            dbManager.closeDatabase();
        }
    }

    /**
     * Resetting UPLOADED to 0 marks the row as needing upload again. Unlike updateWine,
     * UPDATE_TIME is not stamped here and comes from the caller's values.
     */
    public static void updateTasting(String tastingGuid, ContentValues cv) {

        cv.put(TASTING_UPLOADED, 0);

        updateLocalTasting(tastingGuid, cv);
    }

    private static void updateLocalTasting(String tastingGuid, ContentValues cv) {

        Log.d(LOG_TAG, "Updating tasting: " + tastingGuid + " with values " + cv);
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openDatabase();
        // Matches on the primary key, so at most one row changes; an unknown guid changes nothing
        // and raises no error.
        db.update(TASTING_TABLE_NAME, cv, TASTING_ID + " = ?", new String[]{tastingGuid});
        dbManager.closeDatabase();
    }

    /**
     * Returns null when no joined row matches. Because _id is the primary key, moveToFirst sees at
     * most one row.
     */
    public static WsTasting getTastingById(Context ctxt, String tastingGuid) {

        String selection = WT_TASTING_ID + " = ?";
        String[] selectionArgs = {tastingGuid};
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openDatabase();
        Cursor c = getTastingCursor(db, selection, selectionArgs, null);

        WsTasting item = null;

        try {
            if (c.moveToFirst()) {
                // getTasting reads the cursor's current row, so it must come after moveToFirst has
                // returned true.
                item = getTasting(c);
            }
        } finally {
            c.close();
            dbManager.closeDatabase();
        }
        return item;
    }

    /**
     * Returns all non-deleted tastings with the given state.
     */
    public Cursor getTastingCursorByState(SQLiteDatabase db, String tastingState, String sortOrder) {

        // DELETED exists only in TASTING, so it can stay unqualified, but STATE exists in both
        // tables and must be qualified.
        String selection = TASTING_DELETED + " = 0" + " AND " + WT_TASTING_STATE + " = ?";
        String[] selectionArgs = {tastingState};

        return getTastingCursor(db, selection, selectionArgs, sortOrder);
    }

    /**
     * The caller owns both db and the returned cursor. A null selection returns every joined row,
     * deleted tastings included.
     */
    public static Cursor getTastingCursor(SQLiteDatabase db, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(WT_TABLE_JOIN);

        return queryBuilder.query(db, WT_TABLE.getColumns(),
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
    }

    public static Cursor getTastingCursor(SQLiteDatabase db,
                                   String searchText,
                                   WineType wineType,
                                   String vintage,
                                   int rating,
                                   float priceMin,
                                   float priceMax,
                                   int smartFilter,
                                   SqlColumn sortColumn, SqlOrder sortOrder) {

        Log.d(LOG_TAG, "getTastingCursor");
        // TimingLogger records and prints splits only when verbose logging is enabled for the tag;
        // the rest of the method runs the same either way.
        TimingLogger timings = new TimingLogger(LOG_TAG, "Building tasting cursor");

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(WT_TABLE_JOIN);

        // appendWhere concatenates raw text with no separators, so every filter added below begins
        // with " AND " and its own spacing.
        queryBuilder.appendWhere(WT_NOT_DELETED);

        // searchText must not be null. After trimming and removing double quotes, sqlEscapeString
        // wraps the pattern in single quotes and doubles any inner single quote; for example,
        // "Syrah" becomes LIKE '%Syrah%' against each listed column.
        searchText = searchText.trim().replace("\"", "");
        if (!searchText.equals("")) {
            String sqlStringCompare = " LIKE " + DatabaseUtils.sqlEscapeString("%" + searchText + "%");
            // The parentheses keep the OR chain a single term after the AND, so a match in any one
            // of the eight columns is enough.
            queryBuilder.appendWhere(" AND ( ");
            queryBuilder.appendWhere(WT_WINE_PRODUCER.toString());
            queryBuilder.appendWhere(sqlStringCompare);
            queryBuilder.appendWhere(" OR ");
            queryBuilder.appendWhere(WT_WINE_DESIGNATION);
            queryBuilder.appendWhere(sqlStringCompare);
            queryBuilder.appendWhere(" OR ");
            queryBuilder.appendWhere(WT_TASTING_PRIVATE_COMMENTS.toString());
            queryBuilder.appendWhere(sqlStringCompare);
            queryBuilder.appendWhere(" OR ");
            queryBuilder.appendWhere(WT_TASTING_SHAREABLE_COMMENTS.toString());
            queryBuilder.appendWhere(sqlStringCompare);
            queryBuilder.appendWhere(" OR ");
            queryBuilder.appendWhere(WT_WINE_GRAPES.toString());
            queryBuilder.appendWhere(sqlStringCompare);
            queryBuilder.appendWhere(" OR ");
            queryBuilder.appendWhere(WT_WINE_GRAPES2.toString());
            queryBuilder.appendWhere(sqlStringCompare);
            queryBuilder.appendWhere(" OR ");
            queryBuilder.appendWhere(WT_WINE_GRAPES3.toString());
            queryBuilder.appendWhere(sqlStringCompare);
            queryBuilder.appendWhere(" OR ");
            queryBuilder.appendWhere(WT_WINE_REGION.toString());
            queryBuilder.appendWhere(sqlStringCompare);
            queryBuilder.appendWhere(" )");
        }

        // The type filter compares against the numeric code from getDbCode, written straight into
        // the SQL; UNDEFINED adds no filter.
        if (wineType != WineType.UNDEFINED) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(WT_WINE_TYPE.toString());
            queryBuilder.appendWhere(" = ");
            queryBuilder.appendWhere(Integer.toString(wineType.getDbCode()));
        }

        // A null vintage adds no filter. Otherwise the value is quoted as an SQL string literal;
        // SQLite applies the INTEGER column's numeric affinity to it, so '2010' matches a stored
        // 2010.
        if (vintage != null) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(WT_WINE_YEAR.toString());
            queryBuilder.appendWhere(" = ");
            queryBuilder.appendWhereEscapeString(vintage);
        }

        // The rating argument is scaled by 20 before comparing; for example, rating 4 keeps
        // tastings with RATING >= 80. Zero or less adds no filter.
        if (rating > 0) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(WT_TASTING_RATING.toString());
            queryBuilder.appendWhere(" >= ");
            queryBuilder.appendWhere(Integer.toString(rating * 20));
        }

        // Both bounds are applied only when priceMax is positive; with min 10 and max 25 the
        // clause is PRICE >= 10.0 AND PRICE <= 25.0. A priceMax of 0 disables the price filter
        // even when priceMin is set, and rows with NULL price fail the comparison when it is
        // active.
        if (priceMax > 0.0f) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(WT_TASTING_PRICE.toString());
            queryBuilder.appendWhere(" >= ");
            queryBuilder.appendWhere(Float.toString(priceMin));
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(WT_TASTING_PRICE.toString());
            queryBuilder.appendWhere(" <= ");
            queryBuilder.appendWhere(Float.toString(priceMax));
        }

        // smartFilter holds a view id; any value other than the three listed adds no filter. The
        // in-cellar case excludes both the '' default and zero counts.
        if (smartFilter == R.id.smart_filter_in_cellar) {
            String bcWhere = WT_BOTTLE_COUNT.toString();
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(bcWhere);
            queryBuilder.appendWhere(" <> ''");
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(bcWhere);
            queryBuilder.appendWhere(" > 0");
        } else if (smartFilter == R.id.smart_filter_buy_list) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(WT_BUY_LIST.toString());
            queryBuilder.appendWhere(" = 1");
        } else if (smartFilter == R.id.smart_filter_wish_list) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(WT_WISH_LIST.toString());
            queryBuilder.appendWhere(" = 1");
        }
        timings.addSplit("Tasting query built");

        // The selection is null because every condition is already in the builder's where text.
        Cursor c = queryBuilder.query(db,
                WT_TABLE.getColumns(),
                null, /* all */
                null,
                null, // group
                null, // having
                getSortOrder(sortColumn, sortOrder));

        timings.addSplit("Tasting cursor built");
        // getCount makes the query run now rather than on first access, so the timing split
        // measures the actual query cost.
        int rows = c.getCount();
        timings.addSplit("Tasting cursor rows:" + rows);
        timings.dumpToLog();

        return c;
    }

    /**
     * Reads the cursor's current row, which must have the WT_TABLE projection from the wine join.
     * valueOf throws IllegalArgumentException if the stored STATE is not a TastingState name.
     * RATING is read with getInt, so a stored 87.5 comes back as 87.
     */
    public static WsTasting getTasting(final Cursor tastingCsr) {

        Time createTime = stringToTime(tastingCsr.getString(WT_TABLE.getIndex(WT_TASTING_CREATE_TIME)));
        Time updateTime = stringToTime(tastingCsr.getString(WT_TABLE.getIndex(WT_TASTING_UPDATE_TIME)));
        WsTasting.TastingState state = WsTasting.TastingState.valueOf(tastingCsr.getString(WT_TABLE.getIndex(WT_TASTING_STATE)));

        WsWine wine = cursor2Wine(tastingCsr);

        final WsTasting tasting = new WsTasting(
                tastingCsr.getString(WT_TABLE.getIndex(WT_TASTING_ID)),
                tastingCsr.getString(WT_TABLE.getIndex(WT_TASTING_WINE_ID)),
                createTime,
                updateTime,
                tastingCsr.getDouble(WT_TABLE.getIndex(WT_TASTING_LATITUDE)),
                tastingCsr.getDouble(WT_TABLE.getIndex(WT_TASTING_LONGITUDE)),
                state,
                tastingCsr.getInt(WT_TABLE.getIndex(WT_TASTING_DELETED)) == 1,
                tastingCsr.getString(WT_TABLE.getIndex(WT_TASTING_PRIVATE_COMMENTS)),
                tastingCsr.getInt(WT_TABLE.getIndex(WT_TASTING_RATING)),
                tastingCsr.getString(WT_TABLE.getIndex(WT_TASTING_PRICE)),
                tastingCsr.getInt(WT_TABLE.getIndex(WT_TASTING_UPLOADED)) == 0,
                tastingCsr.getString(WT_TABLE.getIndex(WT_TASTING_SHAREABLE_COMMENTS)),
                wine
        );
        return tasting;
    }

    /**
     * Returns all non-deleted tastings whose wines belong to the given wine type, as joined rows
     * with the WT_TABLE projection, so the sort order can name wine columns.
     */
    public Cursor getTastingCursorByWineType(SQLiteDatabase db, WineType wineType, SqlColumn sortColumn, SqlOrder sortOrder) {
        // DELETED and WINE_ID exist only in TASTING, and inside the subquery _id refers to WINE,
        // so none of these names is ambiguous. The query itself runs over the join, so each row
        // still carries the wine columns.
        String selection = TASTING_DELETED + " = 0" + " AND " + TASTING_WINE_ID + " IN ( " +
                "SELECT " + WINE_ID + " FROM " + WINE_TABLE_NAME + " WHERE " + WINE_TYPE + " = ?" +
                " )";
        // The code is bound as a string. TYPE has TEXT affinity, so integer codes written by
        // saveWine are stored as text and compare equal to it, for example "3".
        String[] selectionArgs = {Integer.toString(wineType.getDbCode())};
        return db.query(WT_TABLE_JOIN,
                WT_TABLE.getColumns(),
                selection,
                selectionArgs,
                null,
                null,
                getSortOrder(sortColumn, sortOrder));
    }

    private static String getSortOrder(SqlColumn sortColumn, SqlOrder sortOrder) {
        // Produces "<column> <order>, NAME COLLATE NOCASE, DESIGNATION COLLATE NOCASE", so rows
        // that tie on the chosen column are ordered by producer and then designation, ignoring
        // case. NAME and DESIGNATION exist only in WINE, which lets this string work both with the
        // join and with WINE alone. The column given by sortColumn must itself be unambiguous in
        // the query.
        return sortColumn.getName() + " " + sortOrder.toString() + ", " + WINE_PRODUCER.toString() + " COLLATE NOCASE, " + WINE_DESIGNATION + " COLLATE NOCASE";
    }

    /**
     * Returns the wines matching the given where clause, sorted by the given column,
     * then by producer and designation.
     */
    public Cursor getWineCursor(SQLiteDatabase db, final String wineWhereClause,
                              final String[] whereArgs, SqlColumn sortColumn, SqlOrder sortOrder) {
        // Queries WINE alone without the join, so wines that have no tasting are included here.
        return db.query(WINE_TABLE_NAME, WINE_TABLE.getColumns(), wineWhereClause, whereArgs,
                null, null, getSortOrder(sortColumn, sortOrder));
    }

    /**
     * Queries TASTING alone, so the selection must use unqualified tasting column names. Guids are
     * returned newest first by the CREATE_TIME text, and the list is empty when nothing matches.
     */
    public static List<String> getTastingGuids(
            final String selection,
            final String[] selectionArgs) {
        Log.d(LOG_TAG, "Getting tasting guids"
                + "selection: " + selection
                + " args: " + Arrays.toString(selectionArgs));

        final List<String> result = new ArrayList<String>();
        final DatabaseManager dbManager = DatabaseManager.getInstance();
        final SQLiteDatabase db = dbManager.openDatabase();
        final Cursor c = db.query(TASTING_TABLE_NAME,
                new String[]{TASTING_ID},
                selection, selectionArgs, null, null, TASTING_CREATE_TIME + " desc");
        try {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            c.close();
            dbManager.closeDatabase();
        }
        return result;
    }

    /**
     * Uses the join, so a wine with no tasting yields null. Every joined row for the wine repeats
     * the same wine columns, so taking the first one is enough. The caller owns db; only the
     * cursor is closed here.
     */
    public static WsWine getWineById(SQLiteDatabase db, String wineGuid) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String[] selectionArgs = {wineGuid};
        queryBuilder.setTables(WT_TABLE_JOIN);
        String selection = WT_WINE_ID + " = ?";

        Cursor c = queryBuilder.query(db, WT_TABLE.getColumns(),
                selection,
                selectionArgs,
                null,
                null,
                null);

        WsWine wine = null;
        try {
            if (c.moveToFirst()) {
                wine = cursor2Wine(c);
            }
        } finally {
            c.close();
        }

        return wine;
    }

    /**
     * Reads wine fields from a joined row positioned by the caller. UPLOADED and TYPE are read as
     * strings and parsed with Integer.valueOf, which throws NumberFormatException on a null or
     * non-numeric value. The three grape and percentage slots are passed as arrays of length 3,
     * and empty slots hold "" when written by saveWine.
     */
    public static WsWine cursor2Wine(final Cursor csr) {
        Time createTime = stringToTime(csr.getString(WT_TABLE.getIndex(WT_WINE_CREATE_TIME)));
        Time updateTime = stringToTime(csr.getString(WT_TABLE.getIndex(WT_WINE_UPDATE_TIME)));
        WsWine.WineState state = WsWine.WineState.valueOf(csr.getString(WT_TABLE.getIndex(WT_WINE_STATE)));
        String[] grapes = {
                csr.getString(WT_TABLE.getIndex(WT_WINE_GRAPES)),
                csr.getString(WT_TABLE.getIndex(WT_WINE_GRAPES2)),
                csr.getString(WT_TABLE.getIndex(WT_WINE_GRAPES3))};
        String[] percentages = {
                csr.getString(WT_TABLE.getIndex(WT_WINE_GRAPES_PERCENTAGE)),
                csr.getString(WT_TABLE.getIndex(WT_WINE_GRAPES_PERCENTAGE2)),
                csr.getString(WT_TABLE.getIndex(WT_WINE_GRAPES_PERCENTAGE3))};

        boolean uploaded = Integer.valueOf(csr.getString(WT_TABLE.getIndex(WT_WINE_UPLOADED))) == 1;
        final WsWine wine = new WsWine(
                csr.getString(WT_TABLE.getIndex(WT_WINE_ID)),
                createTime,
                updateTime,
                state,
                csr.getString(WT_TABLE.getIndex(WT_WINE_PRODUCER)),
                csr.getString(WT_TABLE.getIndex(WT_WINE_YEAR)),
                Integer.valueOf(csr.getString(WT_TABLE.getIndex(WT_WINE_TYPE))),
                grapes,
                csr.getString(WT_TABLE.getIndex(WT_WINE_REGION)),
                uploaded,
                percentages,
                csr.getString(WT_TABLE.getIndex(WT_WINE_DESIGNATION)),
                csr.getString(WT_TABLE.getIndex(WT_WINE_ALCOHOL_PERCENTAGE)),
                csr.getString(WT_TABLE.getIndex(WT_BOTTLE_COUNT)),
                csr.getString(WT_TABLE.getIndex(WT_DRINK_SOONEST)),
                csr.getString(WT_TABLE.getIndex(WT_DRINK_LATEST)),
                csr.getInt(WT_TABLE.getIndex(WT_BUY_LIST)) == 1,
                csr.getInt(WT_TABLE.getIndex(WT_WISH_LIST)) == 1
        );

        return wine;
    }

    /**
     * Always returns a Time. When parse3339 rejects the text, the failure is logged and reported
     * silently, and the Time is returned without the parsed value.
     */
    private static Time stringToTime(String timeString) {
        Time time = new Time(Time.TIMEZONE_UTC);
        try {
            time.parse3339(timeString);
        } catch (TimeFormatException tfe) {
            Log.d(LOG_TAG, "stringToTime_parse3339: " + timeString);
            final ErrorReport report = new ErrorReport();
            report.sendSilent(LOG_TAG, "stringToTime_parse3339", tfe);
        }
        return time;
    }

    /**
     * The caller owns db. The existence check reads the WINE table alone, so a wine that has no
     * tasting yet is updated too.
     */
    public static void insertOrUpdateWine(SQLiteDatabase db, String guid, ContentValues cv) {
        if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + WINE_TABLE_NAME + " WHERE " + WINE_ID + " = ?", new String[]{guid}) == 0) {
            insertWine(db, guid, cv);
        } else {
            updateWine(db, guid, cv);
        }
    }

    /**
     * Adds NEW state, the key, UPLOADED 0 and the same creation and update time to the caller's
     * cv. insertOrThrow raises an SQLException on failure, such as a duplicate _id. The caller
     * owns db, so nothing is closed here.
     */
    public static void insertWine(SQLiteDatabase db, String wineGuid, ContentValues cv) {
        cv.put(WINE_STATE, WsWine.WineState.NEW.toString());
        cv.put(WINE_ID, wineGuid);
        cv.put(WINE_UPLOADED, 0);
        final Time createTime = new Time();
        createTime.setToNow();
        cv.put(WINE_CREATE_TIME, createTime.format3339(false));
        cv.put(WINE_UPDATE_TIME, createTime.format3339(false));
        Log.d(LOG_TAG, "Inserting wine: " + wineGuid + " with values " + cv);
        db.insertOrThrow(WINE_TABLE_NAME, null, cv);
    }

    /**
     * Goes through updateWine, so the wine is also marked not uploaded and its UPDATE_TIME is
     * refreshed. Within this class, this is the only place that increments the update count since
     * the last backup.
     */
    public static void updateBottleCount(Context ctxt, WsWine wine, int bottleCount) {
        ContentValues cv = new ContentValues();
        cv.put(WINE_BOTTLE_COUNT, bottleCount);

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openDatabase();
        updateWine(db, wine.getId(), cv);
        dbManager.closeDatabase();

        incrementUpdatesSinceLastBackup(ctxt);
    }

    /**
     * Clearing UPLOADED marks the wine for upload again; updateLocalWine then stamps UPDATE_TIME.
     */
    public static void updateWine(SQLiteDatabase db, String guid, ContentValues cv) {
        cv.put(WINE_UPLOADED, 0);
        updateLocalWine(db, guid, cv);
    }

    private static void updateLocalWine(SQLiteDatabase db, String guid, ContentValues cv) {

        final Time now = new Time();
        now.setToNow();

        // UPDATE_TIME is overwritten with the current local time even if the caller's cv already
        // holds one.
        cv.put(WINE_UPDATE_TIME, now.format3339(false));

        Log.d(LOG_TAG, "Updating wine: " + guid + " with values " + cv);
        // Updates by _id only; an unknown guid changes no row and raises no error.
        db.update(WINE_TABLE_NAME, cv, WINE_ID + " = ?", new String[]{guid});
    }

    public static long getTastingCount() {
        long count;
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openDatabase();
            // Counts only tastings with DELETED = 0.
            count = DatabaseUtils.longForQuery(db, SELECT_COUNT_NOT_DELETED, null);
        dbManager.closeDatabase();
        return count;
    }

    /**
     * Used to auto-suggest fields related to searching the Tastings.
     */
    public static Set<String> getSearchSuggestions() {
        // Merges into one set the words from six wine columns and from both comment columns of
        // every tasting, deleted tastings included.
        Set<String> result = new HashSet<String>();

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openDatabase();

        try {
            Cursor c = db.query(WINE_TABLE_NAME,
                    new String[]{WINE_PRODUCER, WINE_DESIGNATION, WINE_REGION, WINE_GRAPES, WINE_GRAPES2, WINE_GRAPES3}, null, null, null, null, null);
            try {
                result.addAll(uniqueWords(c));
            } finally {
                c.close();
            }

            c = db.query(TASTING_TABLE_NAME,
                    new String[]{TASTING_PRIVATE_COMMENTS, TASTING_SHAREABLE_COMMENTS}, null, null, null, null, null);
            try {
                result.addAll(uniqueWords(c));
            } finally {
                c.close();
            }
        } finally {
            dbManager.closeDatabase();
        }
        return result;
    }

    /**
     * Splits on runs of whitespace, optionally preceded by a period or comma, and at a final
     * period or comma. For example, "Dry, fruity. Long." becomes Dry, fruity and Long. A comma
     * without following space, as in "a,b", does not split, and words keep their case.
     */
    private static final Pattern seps = Pattern.compile("[\\.,]?([\\s]+|$)"); // whitespace separated, optional period or comma

    /**
     * Flattens the per-column sets into one set, so a word found in several columns appears once.
     */
    private static Set<String> uniqueWords(Cursor cursor) {
        Set<String> result = new HashSet<String>();
        List<HashSet<String>> uniqueWordsPerColumn = uniqueWordsPerColumn(cursor);
        for (HashSet<String> words : uniqueWordsPerColumn) {
            result.addAll(words);
        }
        return result;
    }

    /**
     * @return One set per column with the unique words, separated by whitespace, of all records in a cursor.
     */
    private static List<HashSet<String>> uniqueWordsPerColumn(Cursor cursor) {
        // One empty set is created per column before any row is read, so set i always matches
        // column i of the projection.
        List<HashSet<String>> result = new ArrayList<HashSet<String>>(cursor.getColumnCount());

        for (int i = 0; i < cursor.getColumnCount(); i++) {
            result.add(new HashSet<String>());
        }
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String text = cursor.getString(i);
                // Null cells are skipped, but an empty string still splits to a single "" word,
                // which then enters the set.
                if (text != null) {
                    String[] words = seps.split(cursor.getString(i));
                    result.get(i).addAll(Arrays.asList(words));
                }
            }
        }
        return result;
    }

    /**
     * notes is a List, so a word that appears both in the standard list and in stored comments is
     * kept twice. The other fields are sets of whole column values, not split into words. The
     * fields are package-private and filled only by getEditSuggestions.
     */
    public static class Suggestions {
        List<String> notes;
        Set<String> producer;
        Set<String> region;
        Set<String> grape;
        Set<String> designation;
    }

    /**
     * Used to auto-suggest fields related to editing Wines and Tastings.
     */
    public static Suggestions getEditSuggestions(Context ctxt) {
        Suggestions result = new Suggestions();

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openDatabase();

        try {
            Cursor c = db.query(TASTING_TABLE_NAME,
                    new String[]{TASTING_PRIVATE_COMMENTS, TASTING_SHAREABLE_COMMENTS}, null, null, null, null, null);

            try {
                Resources res = ctxt.getResources();
                Set<String> uniqueCommentsFromDb = WineDb.uniqueWords(c);
                // The standard suggestions from resources come first in notes, ahead of the words
                // found in stored comments.
                List<String> canonical = Arrays.asList(res.getStringArray(R.array.standard_suggestions));
                result.notes = new ArrayList<String>();
                result.notes.addAll(canonical);
                result.notes.addAll(uniqueCommentsFromDb);
            } finally {
                c.close();
            }

            result.producer = new HashSet<String>();
            result.designation = new HashSet<String>();
            result.region = new HashSet<String>();
            result.grape = new HashSet<String>();
            // The indexes 0 to 5 in the loop below follow this projection order. Whole values are
            // added, so the sets can hold null and "".
            c = db.query(WINE_TABLE_NAME, new String[]{WINE_PRODUCER, WINE_DESIGNATION, WINE_REGION, WINE_GRAPES, WINE_GRAPES2, WINE_GRAPES3}, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    result.producer.add(c.getString(0));
                    result.designation.add(c.getString(1));
                    result.region.add(c.getString(2));
                    result.grape.add(c.getString(3));
                    result.grape.add(c.getString(4));
                    result.grape.add(c.getString(5));
                }
            } finally {
                c.close();
            }
        } finally {
            dbManager.closeDatabase();
        }
        return result;
    }

    /**
     * Index-aligned pairs: slot i stores its grape name in GRAPE_FIELD_NAMES[i] and its percentage
     * in GRAPE_PERCENTAGE_FIELD_NAMES[i].
     */
    private static final String[] GRAPE_FIELD_NAMES = {WINE_GRAPES, WINE_GRAPES2, WINE_GRAPES3};
    private static final String[] GRAPE_PERCENTAGE_FIELD_NAMES = {WINE_GRAPES_PERCENTAGE, WINE_GRAPES_PERCENTAGE2, WINE_GRAPES_PERCENTAGE3};

    public static void saveWine(
            SQLiteDatabase db, Context ctxt, String wineId,
            String producer,
            String designation,
            String vintage,
            WineType wineType,
            String region,
            Grapes grapes,
            String alcoholString,
            String count,
            String drinkStart,
            String drinkEnd,
            boolean buyList, boolean wishList) {
        // Every String argument is trimmed, so none may be null. Values are written even when
        // unchanged, because insertOrUpdateWine sends the whole cv on both the insert and the
        // update path.
        ContentValues cv = new ContentValues();
        cv.put(WINE_PRODUCER, producer.trim());
        cv.put(WINE_DESIGNATION, designation.trim());
        cv.put(WINE_YEAR, vintage.trim());
        cv.put(WINE_TYPE, wineType.getDbCode());
        cv.put(WINE_REGION, region.trim());
        int i;
        // grapes.size() must not exceed 3, the number of slots. With two grapes, slots 0 and 1 are
        // filled and the loop below sets slot 2 to "". With null grapes, all three slots become
        // "".
        if (grapes != null) {
            for (i = 0; i < grapes.size(); i++) {
                GrapePercentage grapePercentage = grapes.get(i);
                cv.put(GRAPE_FIELD_NAMES[i], grapePercentage.mName);
                cv.put(GRAPE_PERCENTAGE_FIELD_NAMES[i], grapePercentage.mPercentage);
            }
        } else {
            i = 0;
        }
        // Clear the remaining grape slots
        for (; i < GRAPE_FIELD_NAMES.length; i++) {
            cv.put(GRAPE_FIELD_NAMES[i], "");
            cv.put(GRAPE_PERCENTAGE_FIELD_NAMES[i], "");
        }
        cv.put(WINE_ALCOHOL_PERCENTAGE, alcoholString.trim());
        // An empty count is stored as "", which the in-cellar filter treats the same as no
        // bottles.
        cv.put(WINE_BOTTLE_COUNT, count.trim());
        cv.put(WINE_DRINK_SOONEST, drinkStart.trim());
        cv.put(WINE_DRINK_LATEST, drinkEnd.trim());
        cv.put(WINE_BUY_LIST, buyList);
        cv.put(WINE_WISH_LIST, wishList);

        WineDb.insertOrUpdateWine(db, wineId, cv);
    }

    public static void saveTasting(
            Context ctxt,
            String tastingId, String wineId,
            float rating,
            Double priceValue,
            String commentPublic,
            String commentPrivate, WsDate wsDate) {
        // A null date is replaced by a new WsDate before formatting. Its formatted value becomes
        // UPDATE_TIME, which insertTasting requires.
        if (wsDate == null) {
            wsDate = new WsDate();
        }
        ContentValues cv = new ContentValues();
        cv.put(TASTING_WINE_ID, wineId);
        cv.put(TASTING_RATING, rating);
        // A null priceValue stores SQL NULL, which the price filter in getTastingCursor excludes
        // whenever that filter is active.
        cv.put(TASTING_PRICE, priceValue);
        cv.put(TASTING_PRIVATE_COMMENTS, commentPrivate.trim());
        cv.put(TASTING_SHAREABLE_COMMENTS, commentPublic.trim());
        cv.put(TASTING_UPDATE_TIME, wsDate.format3339());

        WineDb.insertOrUpdateTasting(ctxt, tastingId, cv);
    }

    public static long getUpdatesSinceLastBackup(Context ctxt) {
        // -1 marks a missing preference. Resetting stores 0 here and the current time as the last
        // backup time, so the first call normally returns 0. If the value still reads -1, the
        // problem is reported silently and -1 is returned.
        long result = SharedPrefUtils.getLong(ctxt, UPDATES_SINCE_LAST_BACKUP, -1);
        if (result == -1) {
            resetBackupData(ctxt);
            result = SharedPrefUtils.getLong(ctxt, UPDATES_SINCE_LAST_BACKUP, -1);
            if (result == -1) {
                final ErrorReport report = new ErrorReport();
                report.sendSilent(LOG_TAG, "getUpdatesSinceLastBackup", new RuntimeException());
            }
        }

        return result;
    }

    public static void incrementUpdatesSinceLastBackup(Context ctxt) {
        // Defaults to 0 rather than -1, so the first increment stores 1 without setting
        // LAST_BACKUP_TIME.
        long updatesSinceLastBackup = SharedPrefUtils.getLong(ctxt, UPDATES_SINCE_LAST_BACKUP, 0);
        updatesSinceLastBackup++;
        SharedPrefUtils.setLong(ctxt, UPDATES_SINCE_LAST_BACKUP, updatesSinceLastBackup);
    }

    public static long getLastBackupTime(Context ctxt) {
        // Behaves like getUpdatesSinceLastBackup. When the time is missing, the reset also sets
        // the update counter back to 0.
        long result = SharedPrefUtils.getLong(ctxt, LAST_BACKUP_TIME, -1);
        if (result == -1) {
            resetBackupData(ctxt);
            result = SharedPrefUtils.getLong(ctxt, LAST_BACKUP_TIME, -1);
            if (result == -1) {
                final ErrorReport report = new ErrorReport();
                report.sendSilent(LOG_TAG, "getLastBackupTime", new RuntimeException());
            }
        }

        return result;
    }

    public static void resetBackupData(Context ctxt) {
        // Stores wall-clock milliseconds since the epoch as the backup time and sets the update
        // counter to 0.
        SharedPrefUtils.setLong(ctxt, LAST_BACKUP_TIME, System.currentTimeMillis());
        SharedPrefUtils.setLong(ctxt, UPDATES_SINCE_LAST_BACKUP, 0);
    }

    public static String getDatabaseName() {
        return "WineSecretary";
    }

}
