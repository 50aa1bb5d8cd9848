/*
 * Drives PlayerService through Host with a stream that prepares at 0 ms and records its local
 * broadcasts. The tests check the notification, the media session state, the shared playing flag
 * and the poller thread. Each test starts with INTENT_START and ends with task removal, so no
 * poller survives. idle runs posted work on the main looper, and Host.nextPoll reaches the
 * poller's next run 5 s on.
 */
package com.melnetor.m346e4605e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private PlayerService service;
    private List<String> broadcasts;

    @Before
    public void startService() {
        // A fresh ConfigSingleton, so the stream registered next is the one the service will open.
        ConfigSingleton.resetInstance();
        Host.registerStream(0);
        // Registered before the start, so no broadcast sent from then on is missed.
        broadcasts = Host.recordBroadcasts();
        service = Host.send(null, PlayerService.INTENT_START);
    }

    @After
    public void stopPoller() {
        // Runs even when the test fails, so no poller thread leaks into the next test.
        service.onTaskRemoved(null);
    }

    private int sessionState() {
        // The session is read by reflection from the mSession field; its state ints compare
        // directly with PlaybackState constants.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mSession");
        return session.getController().getPlaybackState().getState();
    }

    /** The poller sees a stop at its next run, 5 s on, and its thread then ends. */
    private static void assertEnds(Thread poller) throws InterruptedException {
        Host.nextPoll();
        // Allows up to 5 s for the thread to finish after the poll it was woken for.
        poller.join(5000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void startShowsForegroundNotificationWithPlay() {
        // The notification found under the host's id must be the same one the service made
        // foreground.
        assertEquals(Host.notification(), shadowOf(service).getLastForegroundNotification());
        assertEquals("Alarm, Play, Song History", Host.actions());
    }

    @Test
    public void playBuffersThenPlaysAndPauseStops() {
        Host.send(service, PlayerService.INTENT_PLAY);
        // The looper has not run yet, so preparation is unfinished and the notification still
        // shows buffering.
        assertEquals("Buffering...", Host.notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals(PlaybackState.STATE_BUFFERING, sessionState());

        // With a 0 ms preparation, one idle completes it, starts playback and updates both the
        // notification and the session.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Alarm, Pause, Song History", Host.actions());
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());

        Host.send(service, PlayerService.INTENT_PAUSE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Alarm, Play, Song History", Host.actions());
        assertEquals(PlaybackState.STATE_STOPPED, sessionState());
        // Exactly these three, in this order; any extra broadcast in the list, BROADCAST_UPDATE
        // included, fails the test.
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY,
                PlayerService.BROADCAST_AUDIO_STOP), broadcasts);
    }

    @Test
    public void streamThatCannotBeOpenedShowsPlayAgain() {
        // Makes setDataSource throw for the stream URL, sending startMedia down its IOException
        // branch, which posts the error to the main looper.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ConfigSingleton.getInstance().getStreamUrl()), new IOException("refused"));
        Host.send(service, PlayerService.INTENT_PLAY);
        // idle runs that posted connectionError; the notification must then offer Play and its Now
        // Playing text again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Alarm, Play, Song History", Host.actions());
        assertEquals("Now Playing", Host.notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
    }

    @Test
    public void quitStopsPlaybackAndService() throws InterruptedException {
        // Taken before the quit so the same thread can be checked after the service has gone.
        Thread poller = ReflectionHelpers.getField(service, "thread");
        Host.send(service, PlayerService.INTENT_PLAY);
        shadowOf(Looper.getMainLooper()).idle();
        Host.send(service, PlayerService.INTENT_QUIT);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNull(Host.notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Quit must unregister every receiver the service registered with the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertEnds(poller);
    }

    @Test
    public void taskRemovedTearsDownAndResetsConfig() throws InterruptedException {
        ConfigSingleton before = ConfigSingleton.getInstance();
        Thread first = ReflectionHelpers.getField(service, "thread");
        // The launcher opened again sends another start, whose poller replaces the first.
        Host.send(service, PlayerService.INTENT_START);
        // The replaced poller must end on its own at its next run.
        assertEnds(first);
        service.onTaskRemoved(null);
        assertNull(Host.notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // getInstance now returns a different object, so task removal discarded the shared config.
        assertNotSame(before, ConfigSingleton.getInstance());
        // The poller started by the second INTENT_START must end as well.
        assertEnds(ReflectionHelpers.getField(service, "thread"));
    }

    @Test
    public void taskRemovedAfterStickyRestartWithoutStart() {
        // Built without an intent, as after a sticky restart, so onStartCommand receives null and
        // INTENT_START never runs.
        PlayerService restarted = Robolectric.buildService(PlayerService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        restarted.onTaskRemoved(null);
        // Task removal must stop the service even without any earlier start.
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
