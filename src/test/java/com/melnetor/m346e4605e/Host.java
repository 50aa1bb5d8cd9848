package com.melnetor.m346e4605e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the tests and the launcher: hands the app's started service intents to
 * PlayerService as Android would, and reads what the notification shows.
 */
class Host {

    /** Tells Robolectric's media player of the stream URL; it prepares after the given delay. */
    static void registerStream(int preparationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConfigSingleton.getInstance().getStreamUrl()),
                new ShadowMediaPlayer.MediaInfo(3600000, preparationMs));
    }

    /** Delivers each intent the app has started, creating the service for the first one. */
    static PlayerService deliver(PlayerService service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
        return service;
    }

    static PlayerService send(PlayerService service, String action) {
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), PlayerService.class).setAction(action));
        return deliver(service);
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1337);
    }

    static String actions() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            titles.append(titles.length() > 0 ? ", " : "").append(action.title);
        }
        return titles.toString();
    }

    static List<String> recordBroadcasts() {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_UPDATE);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        return seen;
    }

    /** Lets a new poller post its first run from its own thread, then moves the clock on to it. */
    static void nextPoll() throws InterruptedException {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Runs the clock and the main looper while background threads work, until the condition holds
     * or 10 s pass.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
