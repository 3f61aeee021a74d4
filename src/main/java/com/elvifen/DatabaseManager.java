/*
 * Gives reference-counted access to one shared SQLiteDatabase. initializeInstance must run with an
 * open helper before getInstance is used, and after that each openDatabase call must be matched by
 * one closeDatabase. The first open obtains the writable database from the helper and the last
 * close closes it, so all concurrent users share one connection. Opening and closing are
 * synchronized on the instance, so the count and the database field change together.
 */
package com.elvifen;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Shares a single database connection, opened on first use and closed when the last user releases it.
 */
public class DatabaseManager {
    private static final String LOG_TAG = LogUtils.getLogTag(DatabaseManager.class);

    /**
     * Counts callers that currently hold the database; 0 means it is closed.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private static DatabaseManager sInstance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Only the first call has any effect, so the helper passed then stays in use and later helpers
     * are ignored.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (sInstance == null) {
            sInstance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return sInstance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        int openCounter = mOpenCounter.incrementAndGet();
        Log.i(LOG_TAG, "openDatabase openCounter:" + openCounter);
        // Only the step from 0 to 1 opens the database. For example, three opens give counts 1, 2
        // and 3, and all three return the same object.
        if (openCounter == 1) {
            Log.w(LOG_TAG, "DatabaseHelper.getWritableDatabase()");
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        int openCounter = mOpenCounter.decrementAndGet();
        Log.i(LOG_TAG, "closeDatabase openCounter: " + openCounter);
        // The database closes only when the count returns to exactly 0. An SQLiteException from
        // close is reported silently rather than thrown, and a negative count means there were
        // more closes than opens, which raises IllegalStateException.
        if (openCounter == 0) {
            Log.w(LOG_TAG, "Database.close()");
            try {
                mDatabase.close();
            } catch (SQLiteException se) {
                ErrorReport report = new ErrorReport();
                report.sendSilent(LOG_TAG, "SQLiteException when closing database", se);
            }
        } else if (openCounter < 0) {
            throw new IllegalStateException("openCounter: " + openCounter);
        }
    }

    /**
     * @return The number of times {@link #openDatabase()} was called minus the number of times
     * {@link #closeDatabase()} was called.
     */
    public int getOpenCount() {
        return mOpenCounter.get();
    }


}
