/*
 * Callbacks from the bottle count popup, each given the chosen tasting.
 */
package com.elvifen;

public interface BottleCountMenuListener {
	public void onIncrementBottleCount(WsTasting tasting);
	public void onDecrementBottleCount(WsTasting tasting);
}
