/*
 * Inflates activity_main and sets the play button to send INTENT_PLAY or INTENT_PAUSE, depending
 * on the shared playing flag at click time. Two more buttons swap SleepFragment or
 * SongHistoryContentFragment into the container. The button label tracks the service's local
 * broadcasts from onCreate until onDestroy. On first creation only, the start intent's action
 * chooses the first fragment and whether INTENT_START is sent.
 */
package com.melnetor.m346e4605e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The app's screen: a play/pause button, buttons for the sleep timer and the song history, and a
 * container that shows one of those two fragments. It talks to PlayerService through start
 * intents and follows its playback broadcasts.
 */
public class MainActivity extends AppCompatActivity {

    private Button playBtn;

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAY shows Pause and STOP shows Play; the only other action in the filter,
            // BUFFERING, shows Buffering....
            playBtn.setText(PlayerService.BROADCAST_AUDIO_PLAY.equals(action) ? "Pause"
                    : PlayerService.BROADCAST_AUDIO_STOP.equals(action) ? "Play" : "Buffering...");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        playBtn = findViewById(R.id.playBtn);
        // Seeded from the shared state, because local broadcasts sent before this screen existed
        // are not replayed to it.
        playBtn.setText(ConfigSingleton.getInstance().getIsMusicPlaying() ? "Pause" : "Play");
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While buffering the flag is still false, so a click then sends INTENT_PLAY again
                // rather than a pause.
                sendToPlayer(ConfigSingleton.getInstance().getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Paired with the unregister in onDestroy; the anonymous receiver holds this activity for
        // as long as it stays registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        // Skipped when the activity is recreated, because the fragment manager restores the shown
        // fragment itself.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            // Only the launcher starts the service: the notification reopens this screen with
            // its own actions while the service already runs.
            if (Intent.ACTION_MAIN.equals(action)) {
                sendToPlayer(PlayerService.INTENT_START);
            }
            // INTENT_ALARM opens the sleep timer; every other action, ACTION_MAIN included, opens
            // the song history.
            show(PlayerService.INTENT_ALARM.equals(action) ? new SleepFragment() : new SongHistoryContentFragment());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    /**
     * Every command to the player goes through startService, and the action string alone tells
     * PlayerService what to do.
     */
    private void sendToPlayer(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    private void show(Fragment fragment) {
        // replace removes whatever the container held. Without addToBackStack, Back does not
        // return to the previous fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
