/*
 * A job service whose start handler only logs the parameters when Utile.isDebug() is true.
 * Returning false from onStartJob tells the system the job is already finished, and the false from
 * onStopJob asks for no rescheduling.
 */
package com.privotix.unityplugin;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class MyJobService extends JobService {
    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStartJob, jobParameters: " + jobParameters.toString());
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
