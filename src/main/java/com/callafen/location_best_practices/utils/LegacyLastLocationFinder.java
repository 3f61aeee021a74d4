package com.callafen.location_best_practices.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.callafen.location_best_practices.utils.base.ILastLocationFinder;
import com.velrevel.utils.android.LogUtils;

/**
 * Finds the last best fix by asking every provider for its last known location.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {

    private static final String LOG_TAG = LogUtils.getLogTag(LegacyLastLocationFinder.class);

    private final LocationManager mLocationManager;
    private final Criteria mCriteria = new Criteria();
    private LocationListener mLocationListener;

    public LegacyLastLocationFinder(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
    }

    public Location getLastBestLocation(int minDistance, long minTime) {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;
        for (String provider : mLocationManager.getAllProviders()) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
                boolean fresh = location.getTime() > minTime;
                boolean bestFresh = bestTime > minTime;
                // A fresh fix wins over a stale one, then on accuracy; among stale fixes the
                // newest wins.
                if (fresh ? !bestFresh || location.getAccuracy() < bestAccuracy
                        : !bestFresh && location.getTime() > bestTime) {
                    bestResult = location;
                    bestAccuracy = location.getAccuracy();
                    bestTime = location.getTime();
                }
            }
        }
        if (mLocationListener != null && (bestTime <= minTime || bestAccuracy > minDistance)) {
            String provider = mLocationManager.getBestProvider(mCriteria, true);
            if (provider != null) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, mSingleUpdateListener);
            }
        }
        return bestResult;
    }

    public void setChangedLocationListener(LocationListener l) {
        mLocationListener = l;
    }

    public void cancel() {
        mLocationManager.removeUpdates(mSingleUpdateListener);
    }

    /**
     * Passes the first new fix on to the changed-location listener, then stops listening.
     */
    private final LocationListener mSingleUpdateListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.d(LOG_TAG, "Single location update: " + location);
            if (mLocationListener != null && location != null) {
                mLocationListener.onLocationChanged(location);
            }
            mLocationManager.removeUpdates(this);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };
}
