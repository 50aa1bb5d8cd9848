/*
 * Runs radio playback as a started service that keeps one media notification up to date. onCreate
 * registers the network and phone-state receivers, builds the pending intents, the notification
 * channel, a media session and one shared notification builder. onStartCommand then acts on the
 * intent's action: INTENT_START goes foreground, starts the now-playing poller and binds
 * ConfigSingleton's playback listeners; INTENT_PLAY and INTENT_PAUSE start or stop media;
 * INTENT_QUIT tears everything down. The listeners redraw the notification with a Play or Pause
 * button and send local broadcasts. The poller thread fetches "NowPlaying" every 5000 ms, splits
 * the title into artist and track, loads artwork through a memory cache and posts the update.
 */
package com.melnetor.m346e4605e;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * ACTION_MAIN is set on the content intent that opens MainActivity. PLAY, PAUSE, START and
     * QUIT are handled by this service in onStartCommand. ALARM and HISTORY are sent to
     * MainActivity from the notification buttons. The BROADCAST_* values are sent through
     * LocalBroadcastManager.
     */
    public static final String ACTION_MAIN = "com.melnetor.m346e4605e.player.action.main";
    public static final String INTENT_PLAY = "com.melnetor.m346e4605e.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.m346e4605e.player.intent.pause";
    public static final String INTENT_START = "com.melnetor.m346e4605e.player.intent.start";
    public static final String INTENT_QUIT = "com.melnetor.m346e4605e.player.intent.quit";
    public static final String INTENT_ALARM = "com.melnetor.m346e4605e.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.m346e4605e.player.intent.history";
    public static final String BROADCAST_UPDATE = "com.melnetor.m346e4605e.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.m346e4605e.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.m346e4605e.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.m346e4605e.player.broadcast.audio.buffering";

    /**
     * Receiver
     */

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    /**
     * Thread and CO
     */
    private Thread thread;
    /**
     * Taken in onCreate, so it is set before any onStartCommand or listener callback uses it.
     */
    private ConfigSingleton configSingleton;
    private NotificationManager notificationManager;
    /**
     * The same id is used for startForeground, every notify and the cancel, so each post replaces
     * the single playback notification.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * One builder is reused by every notification variant. Title, text and artwork set by a
     * now-playing update stay on it, so later Play or Pause redraws keep the last track shown.
     */
    private NotificationCompat.Builder builder;

    /**
     * Built once in onCreate and reused as the first and third action of every variant.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    /**
     * Keyed by artwork URL, so repeated polls of the same track skip the download.
     */
    private MemoryCache cache = new MemoryCache();

    public PlayerService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task. It stops playback, clears the notification,
        // ends the poller, drops foreground and stops the service.
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        // The poller checks this flag before posting its next run. A sticky restart without
        // INTENT_START has no poller.
        if (thread != null) {
            thread.interrupt();
        }
        // unregisterReceiver throws for a receiver that is already unregistered, for example after
        // an earlier INTENT_QUIT. The catch keeps the rest of the teardown running.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        // Runs after stopMedia, which still needs the current instance.
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
    }

    private MediaSessionCompat mSession;

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Both receivers stay registered for the life of the service and are unregistered in
        // onTaskRemoved or on INTENT_QUIT.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Must be set here before the listeners in bindAudioEvents or the poller read it.
        configSingleton = ConfigSingleton.getInstance();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every pending intent here uses request code 0. They stay distinct because their actions
        // or target components differ, and PendingIntent matching compares both.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent qIntent = new Intent(this, PlayerService.class);
        qIntent.setAction(INTENT_QUIT);
        PendingIntent pquitIntent = PendingIntent.getService(this, 0, qIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent aIntent = new Intent(this, MainActivity.class);
        aIntent.setAction(INTENT_ALARM);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent hIntent = new Intent(this, MainActivity.class);
        hIntent.setAction(INTENT_HISTORY);
        hIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, hIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        int icon = configSingleton.getIsMusicPlaying() ? R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_play_arrow_white_24dp;

        String NOTIFICATION_CHANNEL_ID = "media_playback_channel";

        // Notification channels exist only from API 26. IMPORTANCE_LOW posts without sound, and
        // the channel is created before the builder refers to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Playback Notification";
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The session token is attached to MediaStyle so the system draws media controls. Playback
        // state is pushed to the session later, on play, stop and buffering.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);


        // Ongoing and not auto-cancelled, so the user cannot swipe it away. The compact view shows
        // actions 0, 1 and 2, which are the three actions each variant adds: Alarm, Play or Pause,
        // and Song History. The cancel button sends INTENT_QUIT back to this service.
        builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(pquitIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Now Playing")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Rebuilds the actions on the shared builder and returns the builder unbuilt; the caller calls
     * build and notify. It holds the object lock so the poller's update cannot interleave with
     * clearing and re-adding actions.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent si = new Intent(this, PlayerService.class);
        si.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, si, 0);

        builder.mActions.clear();
        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History",historyIntent);
        return builder.setContentInfo("Now Playing");
    }

    /**
     * Same actions as the play variant. Only the content info changes, to a bold "Buffering..."
     * label.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent si = new Intent(this, PlayerService.class);
        si.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, si, 0);

        builder.mActions.clear();
        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History",historyIntent);
        return builder.setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }


    /**
     * The middle action sends INTENT_PAUSE to this service, which leads to stopMedia.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent si = new Intent(this, PlayerService.class);
        si.setAction(INTENT_PAUSE);
        PendingIntent pIntent = PendingIntent.getService(this, 0, si, 0);
        builder.mActions.clear();
        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_pause_white, "Pause", pIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History",historyIntent);
        return builder.setContentInfo("Now Playing");
    }

    /**
     * Not synchronized itself. Its only caller, updateNowPlaying, already holds the lock.
     */
    private NotificationCompat.Builder getUpdatedNotification(String track, String artist, Bitmap artwork) {
        return builder
                .setContentTitle(track)
                .setContentText(artist)
                .setLargeIcon(artwork);
    }

    /**
     * Called from the poller thread, so it shares the builder with the main thread's variants
     * through this object's lock. Posting under NOTIFICATION_ID replaces the current notification.
     */
    private synchronized void updateNowPlaying(String track, String artist, Bitmap artwork) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(track, artist, artwork).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which skips every branch. Each action is
        // compared in its own if, and at most one matches.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(INTENT_START)) {
                // Goes foreground before the poller and listeners start, so the service is
                // foreground as soon as playback can begin.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }

            if (intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
                // The media session reports buffering, with position 0 and speed 0, until the play
                // listener replaces the state with playing.
                playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.build()));
                configSingleton.startMedia();
                // Posts the buffering variant after startMedia returns. The later onPlay callback
                // replaces it with the Pause variant.
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            if (intent.getAction().equals(INTENT_PAUSE)) {
                // Only stops media. The notification and session updates come from the stop
                // listener set in bindAudioEvents.
                configSingleton.stopMedia();
            }

            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                if (thread != null) {
                    thread.interrupt();
                }
                // Not wrapped like onTaskRemoved. If the task is removed later, the unregister
                // calls there throw and its catch absorbs the error.
                unregisterReceiver(networkStateReceiver);
                unregisterReceiver(phoneStateReceiver);
                stopForeground(true);
                stopSelf();
            }
        }


        // After the system restarts the service with a null intent, only onCreate runs. The
        // service then has no foreground status and no bound listeners until another INTENT_START
        // arrives.
        return START_STICKY;
    }

    private void bindAudioEvents() {
        // One state builder is shared by both listeners. Each callback sets its state just before
        // building.
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                // Shows the Play variant first, then stopForeground(false) drops foreground status
                // but leaves that notification on screen.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // On a connection error the notification returns to the Play variant and
                // foreground is dropped. Unlike onStop, it sends no broadcast and no session
                // state.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
    }

    /**
     * Polls on its own thread so the network calls stay off the main thread. The first poll runs
     * after 5000 ms and then repeats every 5000 ms. A repeated start replaces the running poller.
     */
    private void startUpdaterThread() {
        // Interrupting only sets a flag on the old thread. That thread sees the flag at the end of
        // its next poll and quits its looper, so for up to one poll both pollers can run.
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread() {
            @Override
            public void run() {
                // Looper.prepare gives this plain thread a message queue, which the Handler
                // created next posts to.
                Looper.prepare();
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // A blocking network call on this thread. A null result skips the update
                        // but still reschedules the next poll.
                        JSONObject json = APIManager.getDataFromServer("NowPlaying");

                        if (json != null) {
                            try {
                                JSONObject tracks = json.getJSONObject("current_track");
                                String title;
                                String artist;
                                // For "Artist - Song", split gives ["Artist", "Song"], so the
                                // title is "Song" and the artist is "Artist". A title without " -
                                // " is used whole, with an empty artist. For "A - B - C", the
                                // title is "B", the artist is "A", and "C" is not used.
                                if (!tracks.getString("title").contains(" - ")) {
                                    title = tracks.getString("title");
                                    artist = "";
                                } else {
                                    String[] separated = tracks.getString("title").split(" - ", -1);
                                    title = separated[1];
                                    artist = separated[0];
                                }

                                // Track artwork is used only when the stream is live and the
                                // configured artwork is non-null and not "none". Otherwise the
                                // logo image is used. A failed download gives a null bitmap, which
                                // is set as the large icon.
                                if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                    updateNowPlaying(title, artist, getBitmapFromURL(tracks.getString("artwork_url_large")));
                                } else {
                                    updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                }
                                // Sent after the notification is posted.
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The poll reschedules itself by posting this same runnable again.
                        // Quitting the looper makes Looper.loop return, and the thread then ends.
                        if (!Thread.currentThread().isInterrupted()) {
                            h.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);

                // Blocks and runs the posted polls until the looper quits.
                Looper.loop();
            }

        };
        thread.start();
    }

    /**
     * Does blocking network I/O, so it is called only from the poller thread. A cached URL returns
     * without any download. Any IOException, including a malformed URL, gives null and adds
     * nothing to the cache.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap = cache.get(strURL);
        try {
            if( bitmap == null) {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();

                cache.put(strURL, bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
