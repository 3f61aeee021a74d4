/*
 * Immutable column descriptor holding a numeric id, a name and the SQL type fragment used when
 * defining the column.
 */
package com.elvifen;

public class SqlColumn {

    private final int mId;
    private final String mName;
    private final String mSchemaSQL;

    public SqlColumn(final int id, final String name, final String schemaSQL) {
        mId = id;
        mName = name;
        mSchemaSQL = schemaSQL;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSchemaSQL() {
        return mSchemaSQL;
    }

    /**
     * Returns only the name, so a column prints as its name in strings.
     */
    public String toString() {
        return mName;
    }
}
