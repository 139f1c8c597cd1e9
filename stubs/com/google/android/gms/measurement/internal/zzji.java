/*
 * Stand-in for zzji, an obfuscated class of Firebase Analytics (com.google.android.gms:play-services-measurement): the
 * work of a measurement service, which hands it its lifecycle calls. A started job is run after the current work of the
 * main thread and then finished through the service; there is no analytics data to upload here.
 */
package com.google.android.gms.measurement.internal;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class zzji<T extends zzjm> {

    private static final String TAG = "FA";

    private final T zza;

    public zzji(T service) {
        zza = service;
    }

    /** The service is created. */
    public final void zza() {
        Log.v(TAG, "Local AppMeasurementService is starting up");
    }

    /** The service is destroyed. */
    public final void zzb() {
        Log.v(TAG, "Local AppMeasurementService is shutting down");
    }

    /** A job starts: runs it and finishes it through the service; true, as it goes on after this call. */
    public final boolean zza(final JobParameters jobParameters) {
        Log.v(TAG, "Local AppMeasurementJobService called. job id: " + jobParameters.getJobId());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                zza.zza(jobParameters, false);
            }
        });
        return true;
    }

    /** A client binds again. */
    public final void zzc(Intent intent) {
        Log.v(TAG, "onRebind called. action: " + intent.getAction());
    }

    /** The last client unbinds: true, so that a new binding is a rebind. */
    public final boolean zzb(Intent intent) {
        Log.v(TAG, "onUnbind called for intent. action: " + intent.getAction());
        return true;
    }
}
