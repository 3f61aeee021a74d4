package com.velrevel.utils.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public abstract class MySQLiteOpenHelper extends SQLiteOpenHelper
{
    private String mName;

    public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
        // The name is kept so backup finds the same file that getDatabaseName reports.
        mName = name;
    }

    /**
     * Copy the database to a backup file. The database is closed first.
     * 
     * @param ctxt
     *            Context
     * @param backupFile
     *            Backed up database will be written to this file.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void backup(Context ctxt, File backupFile) throws FileNotFoundException, IOException
    {
        // The database is closed first so the file is not copied while this helper holds it open.
        // A later get*Database call reopens it.
        File currentDB = ctxt.getDatabasePath(mName);
        // Close the DB before copying it
        close();
        FileUtils.copyFile(currentDB, backupFile);
    }

    /**
     * Restore this database from "restoreData"
     * @param ctxt - used to get the application instance
     * @param dbName
     *            Application's current database. In case we need to restore to a different file than in use.
     * @param restoreData
     *            Uri to file that is the replacement database
     * @throws IOException
     */
    public void restore(Context ctxt, String dbName, Uri restoreData) throws IOException
    {
        // Make sure the current database is not open.
        close();

        // Only the URI's path is used, so it must name a local file. A missing file throws before
        // anything is overwritten.
        File dbToRestore = new File(restoreData.getPath());
        File appDb = ctxt.getDatabasePath(dbName);

        if (!dbToRestore.exists())
        {
            throw new IOException("Can't restore backup " + dbToRestore);
        }

        // This overwrites the file named by dbName, which may differ from this helper's own name.
        FileUtils.copyFile(dbToRestore, appDb);
        // Open once so any create/upgrade steps run, then close again.
        getWritableDatabase().close();
    }

    @Override
    public String getDatabaseName()
    {
        return mName;
    }
}
