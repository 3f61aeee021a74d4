package com.elvifen;

/**
 * Build configuration constants.
 */
public class Config {
    /**
     * Compile-time constant, so branches guarded by it compile out when false.
     */
    public static final boolean TEST_MENU = false;

    // Enables debug logging of in-app billing.
    public static final boolean IAB_DEBUG_LOGGING = false;

}
