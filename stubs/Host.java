/*
 * The Android host's part that Robolectric leaves out, as a device would do it: the stand-in
 * server up, the manifest's Picasso provider created, and RadioPlayerService created for the
 * app's bindService. Also runs the main looper while waiting, as a device's would run.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.ralrovio.library.RadioPlayerService;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class Host {

    private static ServiceController<RadioPlayerService> service;

    public static RadioPlayerService start() throws Exception {
        StandInServer.start();
        Page.scripts.clear();
        MediaCodecUtil.clearDecoderInfoCache();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(RadioPlayerService.class).create();
        Intent intent = new Intent(app, RadioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RadioPlayerService.class), service.get().onBind(intent));
        return service.get();
    }

    /** Ends the service, so its player lets the stream go. */
    public static void stop() {
        service.destroy();
    }

    /** Runs the main looper until the condition holds or the time is up; says whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    /** Title and text of each notification shown, as "title / text". */
    public static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder text = new StringBuilder();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            text.append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return text.toString();
    }
}
