package com.elvifen;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Column order in mColumnList fixes the order in the CREATE TABLE statement and in getColumns().
 */
public class TableSchema {

    private static final String LOG_TAG = LogUtils.getLogTag(TableSchema.class);

    private List<SqlColumn> mColumnList = new ArrayList<SqlColumn>();
    /**
     * Only columns added through addColumn are registered here. Columns passed to add() are in the
     * list but are not found by getColumn() or getIndex().
     */
    private Map<String, SqlColumn> mColumnHash = new HashMap<String, SqlColumn>();
    private final String mTableName;

    public TableSchema(String tableName) {
        mTableName = tableName;
    }

    public void add(final SqlColumn column) {
        mColumnList.add(column);
    }

    public void addColumn(final String uniqueName, final String sql) {
        // The id is the list size before insertion, so it equals the column's position unless
        // add() has inserted columns with other ids.
        final SqlColumn column = new SqlColumn(mColumnList.size(), uniqueName, sql);
        mColumnList.add(column);
        // A repeated name replaces the map entry, but the list keeps both, so createTable would
        // declare the column twice.
        mColumnHash.put(uniqueName, column);
    }

    /**
     * Adds all columns from the given table to this table.
     * This is useful to use when a table is constructed from multiple joined table.
     *
     * @param otherTable Table to be added.
     */
    public void addAll(final TableSchema otherTable) {
        // Each column is added under its qualified name, so it is also registered in mColumnHash.
        for (final SqlColumn column : otherTable.mColumnList) {
            // For example, column YEAR of table WINE is added as "WINE.YEAR". Ids are renumbered
            // by position in this table.
            addColumn(otherTable.getQualifiedName(column.getName()), column.getSchemaSQL());
        }
    }

    public void createTable(SQLiteDatabase db) {
        String sql = "create table %s (%s)";
        // For example, "create table WINE (_ID  INTEGER PRIMARY KEY, YEAR  TEXT)". An empty column
        // list yields "()", which SQLite rejects.
        sql = String.format(sql, mTableName, StringUtil.join(", ", creationSql()));
        Log.d(LOG_TAG, sql);
        db.execSQL(sql);
    }

    private String[] creationSql() {
        final String[] result = new String[mColumnList.size()];
        for (int i = 0; i < result.length; i++) {
            SqlColumn schema = mColumnList.get(i);
            result[i] = schema.getName() + " " + schema.getSchemaSQL();
        }
        return result;
    }

    public String[] getColumns() {
        final String[] result = new String[mColumnList.size()];
        for (int i = 0; i < result.length; i++) {
            SqlColumn schema = mColumnList.get(i);
            result[i] = schema.getName();
        }
        return result;
    }

    public SqlColumn getColumn(final String uniqueColumnName) {
        // Returns null for a name that was not registered through addColumn.
        return mColumnHash.get(uniqueColumnName);
    }

    public String getName() {
        return mTableName;
    }

    public int getIndex(final String uniqueName) {
        // An unregistered name causes a NullPointerException rather than returning a sentinel.
        return mColumnHash.get(uniqueName).getId();
    }

    /**
     * Creates a copy of the given column name (e.g. "YEAR"), qualified with the table name.
     * E.g. "WINE.YEAR"
     */
    public String getQualifiedName(final String columnName) {
        final StringBuilder sb = new StringBuilder(mTableName);
        sb.append(".").append(columnName);
        return sb.toString();
    }
}
