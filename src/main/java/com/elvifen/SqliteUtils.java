/*
 * Static helpers that build SQLite statements for schema work: indexes, foreign-key clauses, added
 * columns and whole-table updates. createIndex and createIndexes log and run their statement on
 * the given database; the other helpers only return text for the caller to execute.
 */
package com.elvifen;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrevel.utils.android.LogUtils;

public class SqliteUtils {

    /**
     * Integers used as boolean values, since SQLite keeps no separate boolean storage class.
     */
    public static final int FALSE = 0;
    public static final int TRUE = 1;

    private static final String LOG_TAG = LogUtils.getLogTag(SqliteUtils.class);

    public static void createIndex(final SQLiteDatabase db, final String table, final String indexColumn) {
        // The index name comes from table and column, e.g. table WINE and column YEAR give
        // WINE_YEAR_index; calling twice for the same pair fails because that name already exists.
        final String indexName = table + "_" + indexColumn + "_index";
        final String sqlString = String.format("create index %s on %s(%s)", indexName, table, indexColumn);
        Log.d(LOG_TAG, sqlString);
        db.execSQL(sqlString);
    }

    public static void createIndexes(final SQLiteDatabase db, final String tableName,
                                     final SqlColumn[] indexColumns) {
        for (final SqlColumn column : indexColumns) {
            // Uses the bare column name, so each column gets its own index named after it.
            createIndex(db, tableName, column.getName());
        }
    }

    public static String foreignKey(final String foreignKey, final String foreignTable, final String foreignColumn) {
        return "FOREIGN KEY(" + foreignKey + ") REFERENCES " + foreignTable + " (" + foreignColumn + ")";
    }

    /**
     * Creates a SQL ALTER TABLE statement to add a column.
     */
    public static String addColumn(final String tableName, final SqlColumn column) {
        // The schema fragment supplies type and constraints, e.g. a column NOTE with Sql.TEXT adds
        // NOTE followed by TEXT.
        return String.format("ALTER TABLE %s ADD COLUMN %s %s",
                             tableName, column.getName(), column.getSchemaSQL());
    }

    /**
     * Creates a SQL UPDATE statement.
     */
    public static String updateColumnValue(final String tableName, final SqlColumn column, final String value) {
        // sqlEscapeString() already wraps the value in single quotes
        return String.format("UPDATE %s SET %s = %s", tableName, column.getName(),
                             DatabaseUtils.sqlEscapeString(value));
    }

    /**
     * These constants correspond to the SQL strings needed to create a single column in a table.
     */
    public class Sql {
        /**
         * Each fragment starts with a space, so fragments can be concatenated directly into one
         * column definition.
         */
        public static final String NOT_NULL = " NOT NULL";
        public static final String AUTOINCREMENT = " AUTOINCREMENT";
        public static final String PRIMARY_KEY = " PRIMARY KEY";
        public static final String INTEGER = " INTEGER";
        public static final String TEXT = " TEXT";
        public static final String NUMERIC = " NUMERIC";
        public static final String BOOLEAN = " BOOLEAN";
        public static final String NONE = " NONE";
        public static final String UNIQUE = " UNIQUE";
    }

}
