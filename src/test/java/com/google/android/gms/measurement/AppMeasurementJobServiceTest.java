/*
 * Checks that AppMeasurementJobService treats a started job as ongoing work. It finishes the job
 * only once the main looper runs, and does not ask for a reschedule.
 */
package com.google.android.gms.measurement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.os.Looper;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMeasurementJobServiceTest {

    @Test
    public void startedJobRunsAndFinishes() {
        AppMeasurementJobService service = Robolectric.buildService(AppMeasurementJobService.class).create().get();
        // The parameters the system's JobScheduler hands over (its constructor is hidden from apps)
        JobParameters params = new JobParameters(null, null, 1, new PersistableBundle(), null, null, 0,
                false, false, false, null, null, null);

        // A true result from onStartJob means the job keeps running after the call, so the shadow
        // must not report it finished yet.
        assertTrue(service.onStartJob(params));
        assertFalse(shadowOf(service).getIsJobFinished());

        // Idling the main looper runs the queued work. The shadow then records the job as
        // finished, with no reschedule requested.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }
}
