/*
 * Implements the last-location finder interface; the constructor accepts a context but stores
 * nothing, so an instance holds no state.
 */
package com.callafen.location_best_practices.utils;

import android.content.Context;

import com.callafen.location_best_practices.utils.base.ILastLocationFinder;

/**
 * Finds the last best fix by asking every provider for its last known location.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {

    public LegacyLastLocationFinder(Context context) {
    }
}
