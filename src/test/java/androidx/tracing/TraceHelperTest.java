/*
 * Checks that ApiModelOutline.jobFinished reaches the job service. The Robolectric shadow records
 * the finished flag and, because true is passed, the reschedule request.
 */
package androidx.tracing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceHelperTest {

    @Test
    public void jobFinishedReachesTheSchedulerService() {
        PlatformScheduler.PlatformSchedulerService service = Robolectric.buildService(PlatformScheduler.PlatformSchedulerService.class).create().get();
        // A null JobParameters is passed through to the service unchanged.
        ApiModelOutline.jobFinished(service, null, true);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
    }
}
