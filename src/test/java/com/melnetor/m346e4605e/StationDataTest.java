/*
 * Tests the now-playing poll, the song history and ImageLoader under Robolectric against a
 * RadioServer bound to the port of ConfigSingleton's API URL and fed a temporary playlist file.
 * Each test resets the config first. Teardown clears the radio.live property, removes the
 * service's task and stops the server, so none of these carry over to the next test. Poll tests
 * start PlayerService and read the notification, history tests build MainActivity with the history
 * intent and read its ListView, and the loader test calls DisplayImage directly.
 */
package com.melnetor.m346e4605e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.RadioServer;

/**
 * The now-playing poll and the song history against stubs/RadioServer on the settings' port.
 */
@RunWith(RobolectricTestRunner.class)
public class StationDataTest {

    /**
     * Set only by startServer; it stays null in serverDownGivesNoUpdate, hence the null check in
     * stop.
     */
    private HttpServer server;
    /**
     * Set by tests that start PlayerService, so that stop can call onTaskRemoved on it.
     */
    private PlayerService service;

    @Before
    public void resetConfig() {
        // ConfigSingleton is a shared instance, so resetting it here keeps one test's
        // configuration out of the next.
        ConfigSingleton.resetInstance();
    }

    @After
    public void stop() {
        // Two tests set radio.live to "false"; clearing it keeps the value from reaching later
        // tests in the same JVM.
        System.clearProperty("radio.live");
        if (service != null) {
            service.onTaskRemoved(null);
        }
        if (server != null) {
            // A zero delay closes the listener at once, freeing the port for the next startServer,
            // which binds the same one.
            server.stop(0);
        }
    }

    private void startServer(String... playlist) throws Exception {
        // RadioServer.start reads its playlist from a path, one track a line, so the arguments go
        // to a temporary file.
        Path file = Files.createTempFile("playlist", ".txt");
        Files.write(file, Arrays.asList(playlist));
        // The port comes from the app's own API URL so its requests reach this server. With
        // 3600-second tracks, the current index moves only at an hour boundary of the epoch clock.
        server = RadioServer.start(new URL(ConfigSingleton.getInstance().getApiUrl()).getPort(), file.toString(), 3600);
    }

    private Notification poll() throws InterruptedException {
        service = Host.send(null, PlayerService.INTENT_START);
        // The title starts empty, as serverDownGivesNoUpdate shows, so a non-empty title means a
        // poll result has reached the notification.
        Host.waitFor(() -> Host.notification().extras.getCharSequence(Notification.EXTRA_TITLE).length() > 0);
        return Host.notification();
    }

    @Test
    public void pollPutsArtistTitleAndArtworkIntoNotification() throws Exception {
        // With a one-line playlist, the current track is this line whatever the clock says.
        startServer("Night Owls - Midnight Signal");
        // Recording starts before the service, so the update broadcast from the first poll is
        // captured.
        List<String> broadcasts = Host.recordBroadcasts();
        Notification notification = poll();
        assertEquals("Midnight Signal", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Night Owls", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The stub's large artwork is 40 px square, its logo 24.
        assertEquals(40, notification.getLargeIcon().getBitmap().getWidth());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_UPDATE));
    }

    @Test
    public void pollOfTitleAloneWhenNotLiveShowsLogo() throws Exception {
        // When not live, the logo is expected instead of the track artwork, and a line without a
        // separator leaves the text empty.
        System.setProperty("radio.live", "false");
        startServer("Station Jingle");
        Notification notification = poll();
        assertEquals("Station Jingle", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(24, notification.getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void serverDownGivesNoUpdate() throws Exception {
        List<String> broadcasts = Host.recordBroadcasts();
        service = Host.send(null, PlayerService.INTENT_START);
        // Nothing listens on the port here, so this poll's request fails. The sleep gives the
        // failure time to finish off the main thread, and idling runs anything it posted before
        // the checks.
        Host.nextPoll();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Host.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(broadcasts.contains(PlayerService.BROADCAST_UPDATE));
    }

    @Test
    public void titleEndingWithSeparatorIsArtistAlone() throws Exception {
        // The line is kept because it is not blank after trimming; the artist is expected both in
        // the notification text and in the first history Song.
        startServer("Night Owls - ");
        List<String> broadcasts = Host.recordBroadcasts();
        service = Host.send(null, PlayerService.INTENT_START);
        Host.waitFor(() -> broadcasts.contains(PlayerService.BROADCAST_UPDATE));
        assertEquals("Night Owls", Host.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With one track, every History entry is index floorMod(0 - back, 1) = 0, the same line.
        assertEquals("Night Owls", ((Song) history().getAdapter().getItem(0)).artist);
    }

    private ListView history() throws InterruptedException {
        return history(Robolectric.buildActivity(MainActivity.class, new Intent(PlayerService.INTENT_HISTORY)));
    }

    private ListView history(ActivityController<MainActivity> screen) throws InterruptedException {
        // setup runs the activity's lifecycle up to resumed; the wait then holds until the fetched
        // history has filled the adapter.
        ListView list = screen.setup().get().findViewById(R.id.lvMain);
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static Bitmap image(View view) {
        // Accepts either an ImageView itself or a row holding R.id.songImage, and expects a
        // BitmapDrawable in it.
        ImageView image = view instanceof ImageView ? (ImageView) view : (ImageView) view.findViewById(R.id.songImage);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static Bitmap avatar() {
        return ((BitmapDrawable) RuntimeEnvironment.getApplication().getDrawable(R.drawable.avatar)).getBitmap();
    }

    @Test
    public void historyListsTracksNewestFirst() throws Exception {
        startServer("Night Owls - Midnight Signal", "Station Jingle");
        ListView list = history();
        View row = list.getAdapter().getView(0, null, list);
        // RadioServer always returns ten tracks, looping over the playlist, so a two-line list
        // alternates.
        assertEquals(10, list.getAdapter().getCount());
        // The newest is the track before the current one, the other line of a two-line playlist.
        String current = APIManager.getDataFromServer("NowPlaying").getJSONObject("current_track").getString("title");
        // If the current index is 1 ("Station Jingle"), the newest is index 0, giving title
        // "Midnight Signal" and artist "Night Owls"; otherwise the newest is "Station Jingle" with
        // an empty artist.
        assertEquals(current.equals("Station Jingle") ? "Midnight Signal" : "Station Jingle",
                ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        assertEquals(current.equals("Station Jingle") ? "Night Owls" : "",
                ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
        Host.waitFor(() -> image(row) != avatar());
        assertNotSame(avatar(), image(row));
    }

    @Test
    public void historyRefreshChangesListOnUiThread() throws Exception {
        startServer("Station Jingle");
        // The controller is kept so the same screen can be paused and resumed after the server
        // changes.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(PlayerService.INTENT_HISTORY));
        ListView list = history(screen);
        // The new server binds the same port with another single track; pause then resume makes
        // the screen fetch again.
        server.stop(0);
        startServer("Night Owls - Midnight Signal");
        screen.pause().resume();
        // The fetch ends on its own thread; the list changes only when the UI thread runs.
        Thread.sleep(1000);
        assertEquals("Station Jingle", ((Song) list.getAdapter().getItem(0)).title);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Midnight Signal", ((Song) list.getAdapter().getItem(0)).title);
    }

    @Test
    public void imageLoaderKeepsRecycledRowOnItsNewImage() throws Exception {
        startServer("Station Jingle");
        // RadioServer answers any .png path, here with 32 px images, since these paths contain
        // neither "large" nor "logo".
        String art = ConfigSingleton.getInstance().getApiUrl() + "artwork/";
        ImageLoader loader = new ImageLoader();
        ImageView row = new ImageView(RuntimeEnvironment.getApplication());
        ImageView probe = new ImageView(RuntimeEnvironment.getApplication());
        // Once the probe shows image 1, that image has been loaded and can be served from the
        // cache.
        loader.DisplayImage(art + "1.png", probe, R.drawable.avatar);
        Bitmap avatar = avatar();
        Host.waitFor(() -> image(probe) != avatar);

        // The row waits for image 0, then is reused for image 1, which is cached.
        loader.DisplayImage(art + "0.png", row, R.drawable.avatar);
        loader.DisplayImage(art + "1.png", row, R.drawable.avatar);
        // When the probe shows image 0, that download has finished; the sleep and idle let any
        // display still pending for the row run.
        loader.DisplayImage(art + "0.png", probe, R.drawable.avatar);
        Host.waitFor(() -> image(probe) != avatar);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(avatar, image(row));
        loader.DisplayImage(art + "1.png", probe, R.drawable.avatar);
        // The assertion passes only if the row holds the same bitmap that cached image 1 gives, so
        // the late image 0 did not replace it.
        assertSame(image(probe), image(row));
    }

    @Test
    public void historyWhenNotLiveKeepsAvatar() throws Exception {
        System.setProperty("radio.live", "false");
        startServer("Station Jingle");
        ListView list = history();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Station Jingle", ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        // The sleep and idle give any artwork load time to land, so keeping the avatar shows that
        // none was applied.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(avatar(), image(row));
    }
}
