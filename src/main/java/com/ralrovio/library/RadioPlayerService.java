/*
 * Plays a single stream URL with ExoPlayer and mirrors the player's state into a media session and
 * one notification. Player callbacks go out to RadioManager's listeners and, for a stream end or
 * an error, may close the service. Media-session buttons, notification PendingIntents and
 * phone-call changes all come back to play, stop, resume or close. It reads the flags it obeys
 * (fore, keepAppOnAutoStop, extraNotificationButtons) from the RadioManager instance it fetches in
 * onCreate. Playback needs play() once before resume() can do anything, because resume reuses the
 * stored url.
 */
package com.ralrovio.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.ralrovio.player.R;

/**
 * Plays one stream with ExoPlayer, shows the player notification and pauses for phone calls.
 * RadioManager binds it and receives its events.
 */
public class RadioPlayerService extends Service implements ServiceReceiver.CallBack {

    /**
     * One id for every notify, startForeground and cancel, so each update replaces the same
     * notification.
     */
    static final int NOTIFICATION_ID = 24;

    private final IBinder binder = new LocalBinder();
    private final NotificationProvider notificationProvider = new NotificationProvider();
    /**
     * Set in onCreate; every listener callback and showNotification dereference it.
     */
    private RadioManager manager;
    private ExoPlayer player;
    private MediaSessionCompat mediaSession;
    private NotificationManager notificationManager;
    private ServiceReceiver serviceReceiver;
    /**
     * Left package-visible so RadioManager.reconnect can replay the last stream.
     */
    String url;
    private String title = "";
    private String text = "";
    private Bitmap bitmap;
    /**
     * Marks a stop caused by a call, so returning to idle resumes only playback the call
     * interrupted.
     */
    private boolean pausedByCall;

    public class LocalBinder extends Binder {
        RadioPlayerService getService() {
            return RadioPlayerService.this;
        }
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            manager.log("isPlaying " + isPlaying);
            // Each change fires exactly one of onRadioStarted or onRadioStopped per RadioListener.
            for (RadioListener listener : manager.radioListeners) {
                if (isPlaying) listener.onRadioStarted(); else listener.onRadioStopped();
            }
            manager.dispatchState("isPlaying", isPlaying);
            // Runs on every start and stop, so the notification's play state and foreground status
            // follow the player.
            showNotification();
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            manager.dispatchState("isLoading", isLoading);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            manager.dispatchState("isPlayWhenReady", playWhenReady);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            for (RadioListener listener : manager.radioListeners) {
                // onRadioLoading fires only for buffering, while onExoplayerStateChange receives
                // every state. For example, buffering gives 2 and ready gives 3.
                if (state == Player.STATE_BUFFERING) listener.onRadioLoading();
                listener.onExoplayerStateChange(state);
            }
            manager.dispatchState("isBuffering", state == Player.STATE_BUFFERING);
            // A live stream that ends is handled like an error, through autoStop.
            if (state == Player.STATE_ENDED) autoStop();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            manager.log("Error " + error);
            for (RadioListener listener : manager.radioListeners) listener.onError();
            manager.dispatchAction("onError");
            // After the error has been reported, autoStop closes the service unless
            // keepAppOnAutoStop is set.
            autoStop();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // with() swaps in the application context, so this is the same manager the app uses when
        // both pass the same application.
        manager = RadioManager.with(this);
        player = new ExoPlayer.Builder(this).build();
        player.addListener(playerListener);

        mediaSession = new MediaSessionCompat(this, "RadioPlayer");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                resume();
            }

            @Override
            public void onPause() {
                // Pause is treated as a full stop, so a later play goes through resume(), which
                // prepares again.
                stop();
            }

            @Override
            public void onStop() {
                stop();
            }

            @Override
            public void onSkipToPrevious() {
                manager.dispatchAction("onPrev");
            }

            @Override
            public void onSkipToNext() {
                manager.dispatchAction("onNext");
            }
        });
        mediaSession.setActive(true);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26, and notifications there need one. The channel
        // id comes from the provider.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(notificationProvider.NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The telephony callback is registered only from API 31. Without the phone-state
        // permission, the SecurityException leaves serviceReceiver null, and calls do not pause
        // playback.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                serviceReceiver = new ServiceReceiver(this);
                serviceReceiver.registerCustomTelephonyCallback(this, this);
            } catch (SecurityException e) {
                Log.e("RadioPlayerService", "No phone state permission: " + e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The null check matches the API-31 and permission cases in onCreate where no receiver was
        // made.
        if (serviceReceiver != null) serviceReceiver.unregisterCustomTelephonyCallback(this);
        player.release();
        mediaSession.release();
        super.onDestroy();
    }

    void play(String streamUrl) {
        url = streamUrl;
        // A new media item replaces whatever was playing. prepare() then play() start it, and
        // "onPlay" is sent right away, before any isPlaying change.
        player.setMediaItem(MediaItem.fromUri(streamUrl));
        player.prepare();
        player.play();
        manager.dispatchAction("onPlay");
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void stop() {
        // A stopped ExoPlayer keeps its media item but must be prepared again, which resume()
        // does.
        player.stop();
    }

    /**
     * Plays the last stream again.
     */
    public void resume() {
        // Nothing has been played yet, so there is no media item to restart.
        if (url == null) return;
        player.prepare();
        player.play();
    }

    /**
     * The notification's stop: playback ends, the notification goes and the screens close.
     */
    public void stopFromNotification() {
        // close() runs before the listeners hear "onClose", so by then playback and the
        // notification are gone.
        close();
        for (RadioListener listener : manager.radioListeners) listener.onRadioClosed();
        manager.dispatchAction("onClose");
    }

    void close() {
        stop();
        cancelNotification();
        // stopSelf only ends the service once no client is still bound.
        stopSelf();
    }

    /**
     * Playback stopped by itself, at the stream's end or on an error.
     */
    private void autoStop() {
        // With keepAppOnAutoStop set, the player stays stopped and the notification remains.
        if (!manager.keepAppOnAutoStop) stopFromNotification();
    }

    void cancelNotification() {
        // The foreground state is dropped together with its notification before the plain
        // notification is cancelled too, whichever way it was posted.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    void updateNotification(String title, String text, Bitmap bitmap) {
        this.title = title;
        this.text = text;
        this.bitmap = bitmap;
        showNotification();
    }

    private void showNotification() {
        boolean playing = player.isPlaying();
        // Play, pause, play/pause and stop are always offered. Previous and next are added only
        // when extraNotificationButtons is set.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP;
        if (manager.extraNotificationButtons) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // Any non-playing state, including buffering, is shown as stopped, with position unknown
        // and normal speed.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());

        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setTitle(title).setSubtitle(text).setIconBitmap(bitmap).build();
        NotificationModel model = new NotificationModel(broadcast("com.ralrovio.library.notification.radio.INTENT_OPENPLAYER"),
                broadcast("com.ralrovio.library.notification.radio.INTENT_PLAYPAUSE"),
                broadcast("com.ralrovio.library.notification.radio.INTENT_CANCEL"),
                description, mediaSession, playing);
        // Media-style controls are drawn by the system from API 21.
        Notification notification = Build.VERSION.SDK_INT >= 21
                ? notificationProvider.getNotification11(model, this)
                : notificationProvider.getNotificationKitkat(model, this);
        // Foreground only while playing with fore set. Otherwise the foreground state is dropped
        // but the notification is detached and re-posted, so it stays visible.
        if (manager.fore && playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(this, PlayerControllerBroadcast.class).setAction(action);
        // All three intents share request code 0 and differ only by action. Because the action
        // takes part in intent matching, they stay separate PendingIntents. FLAG_UPDATE_CURRENT
        // refreshes their extras, and FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void callStateChanged(int state) {
        // Trace: ringing while playing sets the flag and stops. Off-hook then finds nothing
        // playing and leaves the flag set. Idle clears the flag and resumes the last url.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (pausedByCall) {
                pausedByCall = false;
                resume();
            }
        } else if (isPlaying()) {
            pausedByCall = true;
            stop();
        }
    }
}
