/*
 * Reads radio.properties once into a single shared instance, then drives one MediaPlayer and one
 * CountDownTimer for the whole process. startMedia throws away any earlier player and prepares a
 * new one. Its prepared callback sets the playing flag and calls the play listener. The error
 * callback and a failed setDataSource both reach connectionError. connectionError and stopMedia
 * both end in releasePlayer, so the flag is false after either. The sleep timer stores its end on
 * the elapsed-realtime clock, so a rebuilt screen can read what remains.
 */
package com.melnetor.m346e4605e;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * App-wide state: the station settings from radio.properties, the MediaPlayer that plays the
 * stream, and the sleep timer. Playback changes are reported through the listeners.
 */
public class ConfigSingleton {

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    /**
     * Created lazily by getInstance; resetInstance drops it, so the next call rereads the settings
     * and starts with no player, timer or listeners.
     */
    private static ConfigSingleton instance;

    /**
     * Filled once in the constructor. An IOException while reading is only printed and leaves the
     * keys missing, so the getters return null and getLive returns false.
     */
    private final Properties settings = new Properties();
    private MediaPlayer mediaPlayer;
    /**
     * True only from the prepared callback until the next releasePlayer; while the stream is
     * buffering it is still false.
     */
    private boolean isMusicPlaying;
    private CountDownTimer countDownTimer;
    /**
     * Elapsed-realtime millisecond at which the current timer ends. It is not cleared on cancel or
     * finish, so read it together with getCountDownTimer.
     */
    private long countDownEnd;

    /**
     * Each slot holds at most one listener: a later setter replaces the earlier one, and a null
     * slot silences that event.
     */
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    private ConfigSingleton() {
        try (InputStream in = ConfigSingleton.class.getResourceAsStream("/radio.properties")) {
            settings.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that threads racing on the first call still share one instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * Only forgets the reference: a player or timer held by the old instance is neither released
     * nor cancelled here.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * A JVM system property named radio.<key> overrides the file, for example -Dradio.stream_url;
     * with neither set, the result is null.
     */
    private String setting(String key) {
        return System.getProperty("radio." + key, settings.getProperty(key));
    }

    public String getStreamUrl() {
        return setting("stream_url");
    }

    public String getApiUrl() {
        return setting("api_url");
    }

    public String getLogoImage() {
        return setting("logo_image");
    }

    public String getArtwork() {
        return setting("artwork");
    }

    /**
     * parseBoolean gives true only for "true" in any letter case; a missing or any other value
     * gives false.
     */
    public boolean getLive() {
        return Boolean.parseBoolean(setting("live"));
    }

    public boolean getIsMusicPlaying() {
        return isMusicPlaying;
    }

    /**
     * Prepares the stream asynchronously. OnPlayMediaListener fires once it plays, and
     * OnConnectionErrorListener when it can't be opened.
     */
    public void startMedia() {
        // Releasing first means a second play request restarts the stream instead of opening a
        // second one beside it.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                isMusicPlaying = true;
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                connectionError();
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(getStreamUrl());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Reported after this call returns, like a failure while preparing.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connectionError();
                }
            });
        }
    }

    /**
     * Releases the failed player before notifying, so the error listener already sees
     * isMusicPlaying as false.
     */
    private void connectionError() {
        releasePlayer();
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared even when there was no player, so a stop after a failed start still leaves the
        // flag false.
        isMusicPlaying = false;
    }

    /**
     * Fires the stop listener even when nothing was playing.
     */
    public void stopMedia() {
        releasePlayer();
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    /**
     * Example: a timer set for 5 400 000 ms (1 h 30 min) returns 4 800 000 after 600 000 ms have
     * passed.
     */
    public long getCountDownRemains() {
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    /**
     * Starts the sleep timer, replacing a running one. When it runs out, the context sends
     * INTENT_PAUSE to PlayerService.
     */
    public void setCountDownTimer(long millis, Context context) {
        // Cancelling the old timer first ensures only one onFinish can send the pause.
        cancelCountDownTimer();
        // The application context outlives the screen that started the timer, so onFinish can
        // still start the service after that screen is gone.
        final Context appContext = context.getApplicationContext();
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // onTick does nothing; the remaining time is read through getCountDownRemains instead.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before the pause is sent, so anything checking getCountDownTimer already
                // sees no timer.
                countDownTimer = null;
                appContext.startService(new Intent(appContext, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
