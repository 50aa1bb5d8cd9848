/*
 * Opens MainActivity under Robolectric with different start intents and checks which fragment
 * fills the container and which service intent gets queued. The play-button test hands queued
 * intents to PlayerService through Host, then runs the main looper to follow the label through
 * buffering, playing and stopped.
 */
package com.melnetor.m346e4605e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void resetConfig() {
        // The singleton outlives a single test, so without this a player or listener from an
        // earlier test would carry over.
        ConfigSingleton.resetInstance();
    }

    private MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void launcherStartsPlayerAndShowsHistory() {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(PlayerService.INTENT_START, nextStartedService().getAction());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SongHistoryContentFragment);
    }

    @Test
    public void alarmFromNotificationShowsSleepTimerWithoutRestartingPlayer() {
        MainActivity activity = open(new Intent(PlayerService.INTENT_ALARM));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SleepFragment);
        // The alarm path must not send INTENT_START, so nothing is queued as a started service.
        assertNull(nextStartedService());
    }

    @Test
    public void playButtonDrivesPlayerAndFollowsItsState() {
        // The stream prepares 1000 ms after prepareAsync, leaving a window in which the label
        // reads Buffering....
        Host.registerStream(1000);
        TextView play = open(new Intent(PlayerService.ACTION_MAIN)).findViewById(R.id.playBtn);
        // Starts the service by hand, so the click below finds it already created.
        PlayerService service = Host.send(null, PlayerService.INTENT_START);

        play.performClick();
        Host.deliver(service);
        // idle runs the buffering broadcast without advancing the clock, so preparation is still
        // 1000 ms away.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buffering...", play.getText().toString());
        // Moving the clock 1 s completes preparation; playback starts and the PLAY broadcast turns
        // the label to Pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Pause", play.getText().toString());

        play.performClick();
        Host.deliver(service);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Play", play.getText().toString());
        // Tears the service down so its poller thread does not outlive the test.
        service.onTaskRemoved(null);
    }
}
