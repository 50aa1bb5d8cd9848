/*
 * Reads EXTRA_NO_CONNECTIVITY, treating a missing extra as connected, and stops only while music
 * is playing, so the stop listener fires only when something actually stops.
 */
package com.melnetor.m346e4605e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops playback when the connectivity broadcast says there is no connection.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
