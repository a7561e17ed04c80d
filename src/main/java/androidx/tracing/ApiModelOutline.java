/*
 * Static helpers that forward each call, with its arguments unchanged, to a method on the given
 * scheduler service or recycler view; they hold no state.
 */
package androidx.tracing;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.recyclerview.widget.RecyclerView;

public final class ApiModelOutline {
    /**
     * Tells the job scheduler this job is done; wantsReschedule asks it to run the job again
     * later.
     */
    public static void jobFinished(PlatformScheduler.PlatformSchedulerService platformSchedulerService, JobParameters jobParameters, boolean wantsReschedule) {
        platformSchedulerService.jobFinished(jobParameters, wantsReschedule);
    }

    /**
     * The view itself records the styled attribute values; this only relays them.
     */
    public static void saveAttributeDataForStyleable(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }
}
