/*
 * Opens MainActivity with INTENT_ALARM so that SleepFragment is shown. Each test sets the hour and
 * minute pickers and clicks the timer button to start or stop the shared sleep timer.
 * Robolectric's paused main looper lets idleFor move both the clock and the CountDownTimer, so the
 * countdown text can be checked to the second. The last test plays a stream and checks that the
 * timer's end pauses it through PlayerService.
 */
package com.melnetor.m346e4605e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    private MainActivity activity;

    @Before
    public void openSleepTimer() {
        // Drops any timer or player left over from an earlier test.
        ConfigSingleton.resetInstance();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(PlayerService.INTENT_ALARM)).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void start(int hours, int minutes) {
        ((NumberPicker) activity.findViewById(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(minutes);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        // Runs what the click posted, including the timer's first tick, before any assertion reads
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsCountdownAndStopCancels() {
        start(1, 30);
        // Starting shows a dialog, found through Robolectric's record of the latest one.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Stop", text(R.id.sleepTimerBtn));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        // The display floors: the first tick comes a few milliseconds after the start.
        assertEquals("01:29:59", text(R.id.sleepTimerView));
        // 5 400 000 ms minus two seconds and a few milliseconds leaves about 5 397 99x ms, which
        // floors to 01:29:57.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("01:29:57", text(R.id.sleepTimerView));

        activity.findViewById(R.id.sleepTimerBtn).performClick();
        // Stop must clear the timer in ConfigSingleton, not just reset the fragment's display.
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Start", text(R.id.sleepTimerBtn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
    }

    @Test
    public void reopenedScreenResumesFromWhatRemains() {
        start(1, 30);
        // Ten minutes pass before the screen is rebuilt by switching to the history fragment and
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        activity.findViewById(R.id.historyBtn).performClick();
        activity.findViewById(R.id.sleepBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop", text(R.id.sleepTimerBtn));
        // The new fragment starts from getCountDownRemains: 5 400 000 − 600 000 − a few ms floors
        // to 01:19:59.
        assertEquals("01:19:59", text(R.id.sleepTimerView));
    }

    @Test
    public void timerEndStopsPlayback() {
        Host.registerStream(0);
        PlayerService service = Host.send(null, PlayerService.INTENT_START);
        Host.send(service, PlayerService.INTENT_PLAY);
        // The idle inside start also completes the 0 ms preparation, so playback is on before the
        // minute begins.
        start(0, 1);
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        // onFinish only queues INTENT_PAUSE as a started service; nothing stops until deliver
        // hands it to the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Host.deliver(service);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Alarm, Play, Song History", Host.actions());
        // The fragment still on screen must return to Start once the timer has ended.
        assertEquals("Start", text(R.id.sleepTimerBtn));
        service.onTaskRemoved(null);
    }
}
