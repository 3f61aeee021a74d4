package com.callafen.location_best_practices.utils.base;

import android.location.Location;
import android.location.LocationListener;

/**
 * Finds the best location fix already known to the device.
 */
public interface ILastLocationFinder {

    /**
     * @param minDistance the accuracy, in metres, a fix needs to be good enough.
     * @param minTime the time, in milliseconds since the epoch, a fix needs to be newer than.
     * @return the most accurate fix newer than minTime, else the newest fix, or null if there is
     *         none. When it falls short of minDistance or minTime, one new fix is requested and
     *         passed to the changed-location listener.
     */
    Location getLastBestLocation(int minDistance, long minTime);

    void setChangedLocationListener(LocationListener l);

    /**
     * Stops waiting for the requested fix.
     */
    void cancel();
}
