package com.callafen.location_best_practices.utils.base;

/**
 * Finds the best location fix already known to the device.
 */
public interface ILastLocationFinder {
}
