/*
 * Each test starts the service, plays a stream that prepares at once, and then sends system
 * broadcasts to the whole application. Whether the playing flag survives shows which states stop
 * playback. The notification and the recorded broadcasts show that a stop from a receiver reaches
 * the service's listeners like any other stop.
 */
package com.melnetor.m346e4605e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Phone calls and lost connectivity stop playback through the receivers PlayerService registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private PlayerService service;
    private List<String> broadcasts;

    @Before
    public void play() {
        ConfigSingleton.resetInstance();
        Host.registerStream(0);
        service = Host.send(null, PlayerService.INTENT_START);
        Host.send(service, PlayerService.INTENT_PLAY);
        shadowOf(Looper.getMainLooper()).idle();
        // Recording starts after playback has begun, so the list holds only what the system
        // broadcasts cause.
        broadcasts = Host.recordBroadcasts();
    }

    @After
    public void stopPoller() {
        // Tears down the service and its poller even after a failed assertion.
        service.onTaskRemoved(null);
    }

    /**
     * sendBroadcast only queues delivery; idle runs the receivers, and any stop they cause, before
     * the flag is read.
     */
    private boolean playingAfter(Intent broadcast) {
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        return ConfigSingleton.getInstance().getIsMusicPlaying();
    }

    @Test
    public void callStopsPlaybackButIdleDoesNot() {
        Intent phone = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The same Intent is reused: putExtra overwrites EXTRA_STATE, so the second send carries
        // only RINGING.
        assertTrue(playingAfter(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE)));
        assertFalse(playingAfter(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)));
        assertEquals("Alarm, Play, Song History", Host.actions());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
    }

    @Test
    public void lostConnectionStopsPlaybackButConnectedDoesNot() {
        Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // false means connected and must leave playback running; the same intent with true must
        // stop it.
        assertTrue(playingAfter(network.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)));
        assertFalse(playingAfter(network.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)));
        // After the stop, the notification must offer Play again.
        assertEquals("Alarm, Play, Song History", Host.actions());
    }
}
