/*
 * The Android host's part that Robolectric leaves out, as a device would do it: the stand-in
 * server up, the manifest's Picasso provider created, and RadioPlayerService created for the
 * app's bindService. Also runs the main looper while waiting, as a device's would run.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.ralrovio.library.RadioPlayerService;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {

    public static RadioPlayerService start() throws Exception {
        StandInServer.start();
        Page.scripts.clear();
        MediaCodecUtil.clearDecoderInfoCache();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        RadioPlayerService service = Robolectric.buildService(RadioPlayerService.class).create().get();
        Intent intent = new Intent(app, RadioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RadioPlayerService.class), service.onBind(intent));
        return service;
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
}
