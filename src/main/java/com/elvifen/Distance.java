/*
 * Computes distances between two latitude/longitude points given in degrees. A haversine
 * great-circle distance, truncated to whole metres, is formatted either as an exact metre count or
 * as a coarse band. A separate cheap squared-degree measure avoids the full formula where only
 * relative nearness matters.
 */
package com.elvifen;

import android.location.Location;

public class Distance {

	/**
	 * Haversine: a is the squared half-chord between the points and c the central angle in
	 * radians. Multiplying by a 6371 km radius gives metres. The int cast truncates, so 49.9 m
	 * becomes 49.
	 */
	private static int distanceBetween (
			double pLatitude1,
			double pLongitude1,
			double pLatitude2,
			double pLongitude2)
	{
	    double f1 = Math.toRadians(pLatitude1);
	    double f2 = Math.toRadians(pLatitude2);
	    double df = f2 - f1;
	    double dl = Math.toRadians(pLongitude2 - pLongitude1);
	    double a = Math.pow(Math.sin(df/2), 2) + Math.pow(Math.sin(dl/2), 2) * Math.cos(f1) * Math.cos(f2);
	    double c = 2 * Math.atan2( Math.sqrt(a), Math.sqrt(1-a) );
	    double d = c * 6.371e6;  // convert from radians to metres (Earth's radius)
	    return (int)d;
	}

	/**
	 * Not a distance in metres, only a value for ordering. Longitude difference is scaled by cos²
	 * of the first latitude because meridians converge. At 60° that factor is 0.25, so 1° of
	 * longitude weighs as a quarter of 1° of latitude.
	 */
	public static double deltaDegreesSquared (
			double pLatitude1,
			double pLongitude1,
			double pLatitude2,
			double pLongitude2)
	{
		final double degreeCorrection =  Math.pow(Math.cos(Math.toRadians( pLatitude1 )),2);
		final double latDegrees = pLatitude1-pLatitude2;
		final double longDegrees = pLongitude1-pLongitude2;
		return latDegrees*latDegrees + longDegrees*longDegrees*degreeCorrection;
	}

	public static String getPreciseDistance(double pLatitude1, double pLongitude1, double pLatitude2, double pLongitude2) {
		return distanceBetween(pLatitude1, pLongitude1, pLatitude2, pLongitude2) + " m";
	}

	public static String getPreciseDistance(Location pLocation1, Location pLocation2) {
		return Integer.toString(Distance.distanceBetween(pLocation1.getLatitude(), pLocation1.getLongitude(), pLocation2.getLatitude(), pLocation2.getLongitude()))
    			+ " m";
	}

	public static String getHumanDistance (double pLatitude1, double pLongitude1, double pLatitude2, double pLongitude2) {
		String formattedDistance = "loin";
		// Bands are exclusive upper bounds: 49 gives "< 50 m", 50 gives "< 100 m", and 1000 or
		// more keeps "loin".
		int distanceAsInt = distanceBetween(pLatitude1, pLongitude1, pLatitude2, pLongitude2);
		if (distanceAsInt < 50) {
			formattedDistance = "< 50 m";
		} else if (distanceAsInt < 100) {
			formattedDistance = "< 100 m";
		} else if (distanceAsInt < 250) {
			formattedDistance = "< 250 m";
		} else if (distanceAsInt < 500) {
			formattedDistance = "< 500 m";
		} else if (distanceAsInt < 1000) {
			formattedDistance = "< 1 km";
		}
		return formattedDistance;
	}
}
