/*
 * Categories passed as the first classification of WSAnalytics.trackEvent calls.
 */
package com.elvifen;

public enum EventCategory {
	APP, DB, ERROR, FACEBOOK, INSTALL, SERVER, PURCHASE, UI;
}
