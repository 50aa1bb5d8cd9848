/*
 * Repeats a one-second round for seconds + 1 rounds. Each round hands queued service intents to
 * PlayerService, sleeps one real second so background threads can work, and moves the Robolectric
 * clock one second so their posted work runs. It then builds a snapshot from the texts of all
 * visible TextViews plus the notification's title, text, info text and action titles, and prints
 * the snapshot only when it differs from the last one printed.
 */
package com.melnetor.m346e4605e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): opens MainActivity as the launcher does,
 * plays the host's part for -Dseconds seconds (default 20), handing each service intent the app
 * starts to PlayerService, and prints the screen and the notification whenever they change.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // A 500 ms preparation means pressing play passes through buffering before playback
        // starts, as a real stream would.
        Host.registerStream(500);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Stays null until the first delivered intent, which Host.deliver uses to build and create
        // the service.
        PlayerService service = null;
        String shown = "";
        // Integer.getInteger reads -Dseconds. The bound is inclusive, so the default of 20 gives
        // 21 rounds, numbered 0 to 20.
        for (int second = 0; second <= Integer.getInteger("seconds", 20); second++) {
            service = Host.deliver(service);
            // Real time lets pool and poller threads progress; idleFor then runs whatever they
            // posted to the main looper.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StringBuilder now = new StringBuilder("screen:");
            texts(activity.findViewById(android.R.id.content), now);
            Notification notification = Host.notification();
            if (notification != null) {
                now.append("\nnotification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(" / ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
                        .append(" / ").append(notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT))
                        .append(" [").append(Host.actions()).append(']');
            }
            if (!now.toString().equals(shown)) {
                shown = now.toString();
                System.out.println("--- " + second + " s\n" + shown);
            }
        }
    }

    private static void texts(View view, StringBuilder out) {
        // Skips invisible or gone views along with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each list row starts a new indented line, so rows print one per line.
        if (view.getParent() instanceof AbsListView) {
            out.append("\n   ");
        }
        if (view instanceof TextView) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
