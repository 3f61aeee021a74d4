package com.elvifen;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.velrevel.utils.android.LogUtils;

import java.util.List;

/**
 * Wraps a delegate listener. It keeps the best fix seen so far and forwards every callback to the
 * delegate.
 */
public class ElvifenLocationListener implements LocationListener {

    private static final String LOG_TAG = LogUtils.getLogTag(ElvifenLocationListener.class);

    private static final int MINUTE = 1000 * 60;
    private static final int TIME_THRESHOLD = 2 * MINUTE; // 2 minutes in milliseconds.

    private Activity mActivity;
    private LocationListener mLocationListener;
    private NotificationManager mNotificationManager;
    private LocationManager mLocManager;
    private List<String> mProviders;

	private Location mCurrentLocation;

	private ElvifenLocationListener() {
	}

	public static ElvifenLocationListener create(Activity activity, LocationListener locationListener) {
        Log.d (LOG_TAG, "Creating Listener");
        final ElvifenLocationListener locListener = new ElvifenLocationListener();
        locListener.mActivity = activity;
        locListener.mLocationListener = locationListener;
        locListener.mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        locListener.mLocManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only providers enabled at this moment are kept; providers enabled later are never
        // requested in onResume.
        locListener.mProviders = locListener.mLocManager.getProviders(true);
        // Get best last know location and init current location
        Location bestLastKnownLoc= null;
        for (final String providerName : locListener.mProviders) {
            final Location loc = locListener.mLocManager.getLastKnownLocation(providerName);
            // loc is null when a provider has no last fix; isBetterLocation rejects it unless
            // nothing has been chosen yet.
            if (isBetterLocation(loc, bestLastKnownLoc)) {
                bestLastKnownLoc = loc;
            }
        }
        // check timestamp of the location: If older than TIME_THRESHOLD (2 min) discard...
        boolean isRecentEnoughToBeUseful = (bestLastKnownLoc != null) &&
                ((System.currentTimeMillis() - bestLastKnownLoc.getTime()) < TIME_THRESHOLD);
        // A last fix three minutes old is discarded, so getCurrentLocation returns null until the
        // first update arrives.
        if (isRecentEnoughToBeUseful) {
            locListener.mCurrentLocation = bestLastKnownLoc;
        }
        return locListener;
    }


	public void onDestroy() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	/**
	 * Registers for every stored provider with minTime 60000 ms and minDistance 0. Must be paired
	 * with onPause, whose removeUpdates(this) unregisters all providers at once.
	 */
	public void onResume() {
	    for (final String providerName : mProviders) {
	        mLocManager.requestLocationUpdates(providerName,
	                MINUTE, 0f, this);
        }
		showNotification("Listening for location updates...");
	}

	public void onPause() {
	    Log.d (LOG_TAG, "Removing Listener");
		mLocManager.removeUpdates(this);
		Log.i(LOG_TAG, "Stopped listening to location updates...");
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i(LOG_TAG, "Updating location:" + location);
        // The delegate gets every fix, including ones not kept as current.
        if (isBetterLocation(location, mCurrentLocation)) {
            mCurrentLocation = location;
        }
		mLocationListener.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		showNotification("Provider Disabled:"+provider);
		mLocationListener.onProviderDisabled(provider);
	};

	@Override
	public void onProviderEnabled(String provider) {
		showNotification("Provider Enabled:"+provider);
		mLocationListener.onProviderEnabled(provider);
	};

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		showNotification("Provider Status Changed provider:" + provider + " status:" + status);
		mLocationListener.onStatusChanged(provider, status, extras);
	};

	public Location getCurrentLocation() {
	    Log.d (LOG_TAG, "Returning current location:" + mCurrentLocation);
		return mCurrentLocation;
	}


    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Null-safe: two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }

	/**
	 * Only logs the message.
	 */
	private void showNotification(String msg) {
		Log.i(LOG_TAG, msg);
	}
    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // A null current fix always loses. A fix more than 2 minutes newer wins and one more than
        // 2 minutes older loses. Otherwise the new fix wins if it is more accurate, if it is newer
        // and not less accurate, or if it is newer, from the same provider and at most 30 m less
        // accurate.
        boolean isBetterLocation;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetterLocation = true;
        } else if (location == null) {
            isBetterLocation = false;
        } else {
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // A fix 150000 ms newer exceeds 120000 and wins regardless of accuracy.
        boolean isSignificantlyNewer = timeDelta > TIME_THRESHOLD;
        boolean isSignificantlyOlder = timeDelta < -TIME_THRESHOLD;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            isBetterLocation = true;
        // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            isBetterLocation = false;
        } else {
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 30;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            isBetterLocation = true;
        } else if (isNewer && !isLessAccurate) {
            isBetterLocation = true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            isBetterLocation = true;
        } else {
        isBetterLocation = false;
        }
        }
        }
        return isBetterLocation;
    }

}
