/*
 * A broadcast receiver whose onReceive does nothing, so every broadcast delivered to it is
 * accepted and dropped.
 */
package com.elvifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts and currently ignores them.
 */
public class DefaultUpdateReceiver extends BroadcastReceiver {

    public DefaultUpdateReceiver() {
    }

    @Override
    public void onReceive(Context ctxt, Intent intent) {
    }
}
