/*
 * Supplies the location helpers for this package. getLastLocationFinder returns a new
 * LegacyLastLocationFinder for the given context at every SDK level, and SUPPORTS_GINGERBREAD is
 * computed once when the class loads.
 */
package com.callafen.location_best_practices.utils;

import android.content.Context;
import android.os.Build;

import com.callafen.location_best_practices.utils.base.ILastLocationFinder;

public class PlatformSpecificFactory {

    public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

	public static ILastLocationFinder getLastLocationFinder(Context context) {
		return new LegacyLastLocationFinder(context);
	}

}
