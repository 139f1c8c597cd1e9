/*
 * Stand-in for zzjm, an obfuscated interface of Firebase Analytics (com.google.android.gms:play-services-measurement):
 * what a measurement service does for zzji, which drives it (finish a job, stop itself for a start id, complete a
 * wakeful intent).
 */
package com.google.android.gms.measurement.internal;

import android.app.job.JobParameters;
import android.content.Intent;

public interface zzjm {

    void zza(JobParameters jobParameters, boolean needsReschedule);

    boolean zza(int startId);

    void zza(Intent intent);
}
