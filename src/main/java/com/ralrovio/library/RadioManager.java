/*
 * Keeps one playback manager per application and links it to RadioPlayerService through a binding
 * in the same process. connect() binds the service, and the connection callback stores it. From
 * then on, startRadio, stopRadio, reconnect and the notification calls go straight to the service.
 * A URL given before that waits in pendingUrl. The service reads the listener lists and the fore,
 * keepAppOnAutoStop and extraNotificationButtons flags from this object. It calls dispatchAction,
 * dispatchState and log to pass player events on to the listeners.
 */
package com.ralrovio.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import listeners.PlayerListener;

/**
 * The process's one playback manager. It binds RadioPlayerService, hands it the stream to play and
 * passes the player's events on to every registered RadioListener and PlayerListener.
 */
public class RadioManager implements IRadioManager {

    /**
     * Shared by with() and the static getService(); it is replaced whenever with() sees a
     * different application context.
     */
    private static RadioManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let the service iterate them during a dispatch while a listener
     * registers or unregisters, without a ConcurrentModificationException.
     */
    final List<RadioListener> radioListeners = new CopyOnWriteArrayList<>();
    final List<PlayerListener> playerListeners = new CopyOnWriteArrayList<>();
    private RadioPlayerService service;
    /**
     * Only the latest startRadio before the connection is kept; stopRadio clears it.
     */
    private String pendingUrl;
    private boolean bound;
    private boolean logging;
    /**
     * Read by RadioPlayerService.showNotification: the service goes to the foreground only when
     * this is true and the player is playing.
     */
    boolean fore;
    boolean keepAppOnAutoStop;
    boolean extraNotificationButtons;
    /**
     * Set once by setClosed(); nothing here sets it back to false.
     */
    private boolean closed;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only holds for a binder returned by RadioPlayerService.onBind in this
            // process.
            service = ((RadioPlayerService.LocalBinder) binder).getService();
            log("Service connected");
            // Listeners hear about the connection before a queued URL starts. So "onConnected"
            // precedes "onPlay" in the PlayerListener event order.
            for (RadioListener listener : radioListeners) listener.onRadioConnected();
            dispatchAction("onConnected");
            if (pendingUrl != null) {
                service.play(pendingUrl);
                pendingUrl = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Leaving service null makes the commands queue or no-op until a new connection
            // arrives.
            service = null;
        }
    };

    private RadioManager(Context context) {
        this.context = context;
    }

    /**
     * One manager per application: callers pass an activity or the application, and the manager
     * keeps the application context.
     */
    public static RadioManager with(Context context) {
        Context application = context.getApplicationContext();
        // A new instance starts with empty listener lists and default flags, so listeners
        // registered on the old one stop receiving events.
        if (instance == null || instance.context != application) {
            instance = new RadioManager(application);
        }
        return instance;
    }

    /**
     * The bound playback service, or null before connect() has reached it.
     */
    public static RadioPlayerService getService() {
        return instance == null ? null : instance.service;
    }

    @Override
    public void registerListener(RadioListener listener) {
        // contains() guards against duplicates, so a listener added twice is still called once per
        // event.
        if (!radioListeners.contains(listener)) radioListeners.add(listener);
    }

    @Override
    public void unregisterListener(RadioListener listener) {
        radioListeners.remove(listener);
    }

    public void registerListener(PlayerListener listener) {
        if (!playerListeners.contains(listener)) playerListeners.add(listener);
    }

    public void unregisterListener(PlayerListener listener) {
        playerListeners.remove(listener);
    }

    /**
     * Plays the URL now, or once the service is connected.
     */
    @Override
    public void startRadio(String streamURL) {
        log("Start " + streamURL);
        // Before the connection, a second call overwrites the first URL instead of queueing both.
        if (service == null) {
            pendingUrl = streamURL;
        } else {
            service.play(streamURL);
        }
    }

    /**
     * After setClosed() the stop also removes the notification and ends the service.
     */
    @Override
    public void stopRadio() {
        log("Stop");
        // Cleared first, so a stop issued before the connection stops a queued URL from playing
        // once the service connects.
        pendingUrl = null;
        if (service == null) return;
        if (closed) {
            service.close();
        } else {
            service.stop();
        }
    }

    @Override
    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    /**
     * Starts the last stream again; false when there is none or no service.
     */
    public boolean reconnect() {
        // service.url is the last URL passed to play(). For example, after a failed stream this
        // plays the same failing URL again.
        if (service == null || service.url == null) return false;
        service.play(service.url);
        return true;
    }

    @Override
    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /**
     * May be called from any thread; the notification is built on the main thread.
     */
    @Override
    public void updateNotification(String title, String text, int number, Bitmap bmp) {
        // Even on the main thread the update is posted, so it runs after the current message and
        // not inside this call.
        mainHandler.post(() -> {
            if (service != null) service.updateNotification(title, text, bmp);
        });
    }

    public void cancelNotification() {
        if (service != null) service.cancelNotification();
    }

    @Override
    public void setFore(boolean isfore) {
        fore = isfore;
    }

    public void setKeepAppOnAutoStop(boolean keep) {
        keepAppOnAutoStop = keep;
    }

    public void setExtraNotificationButtons(boolean extra) {
        extraNotificationButtons = extra;
    }

    @Override
    public void connect() {
        // bindService returns false when the binding cannot be made, and disconnect() then skips
        // unbindService.
        bound = context.bindService(new Intent(context, RadioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnect() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, hence the
        // flag.
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
    }

    @Override
    public void setClosed() {
        closed = true;
    }

    void dispatchAction(String action) {
        for (PlayerListener listener : playerListeners) listener.onPlayerAction(action);
    }

    void dispatchState(String state, boolean value) {
        for (PlayerListener listener : playerListeners) listener.onPlayerState(state, value);
    }

    void log(String message) {
        if (logging) Log.d("RadioManager", message);
    }
}
