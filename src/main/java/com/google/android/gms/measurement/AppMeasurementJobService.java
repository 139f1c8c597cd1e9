/*
 * Runs a JobScheduler job service for Firebase Analytics and wraps every lifecycle callback in
 * SafeDK instrumentation. Each public callback logs its entry, asks DexBridge whether the
 * analytics SDK is enabled, and if so times a matching safedk_ delegate between StartTimeStats
 * start and stop calls. Each delegate forwards to one shared zzji helper held in the zza field,
 * which is created on first use. When the SDK is disabled, the callbacks skip the helper and
 * return fixed results instead. The zzjm methods at the bottom are what the service supplies back
 * to that helper's interface.
 */
package com.google.android.gms.measurement;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.annotation.MainThread;

import com.google.android.gms.measurement.internal.zzji;
import com.google.android.gms.measurement.internal.zzjm;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * The API 24 target annotation lets the class call JobService methods, such as jobFinished,
 * without lint errors about the minimum API level.
 */
@TargetApi(24)
public final class AppMeasurementJobService extends JobService implements zzjm {

    /**
     * Stays null until the first delegate calls zza(); after that, every delegate shares this one
     * helper instance.
     */
    private zzji<AppMeasurementJobService> zza;

    // SafeDK constructor instrumentation: the public constructor logs and hands the
    // measurement instance to the private one, which starts measuring if the SDK is enabled.
    public AppMeasurementJobService() {
        this(logConstruction());
        // Closes the timing opened by startMeasureIfSDKEnabled in the private constructor, so the
        // order is log, then construct and start, then stop.
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/measurement/AppMeasurementJobService;-><init>()V");
    }

    /**
     * Runs as the argument to this(...), so its log line comes before the superclass constructor
     * runs; the private constructor does not read the instance it returns.
     */
    private static StartTimeStats logConstruction() {
        Logger.d("FirebaseAnalytics|SafeDK: Execution> Lcom/google/android/gms/measurement/AppMeasurementJobService;-><init>()V");
        return StartTimeStats.getInstance();
    }

    private AppMeasurementJobService(StartTimeStats startTimeStats) {
        super();
        Logger.d("FirebaseAnalytics|SafeDK: Execution> Lcom/google/android/gms/measurement/AppMeasurementJobService;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("com.google.firebase.analytics|Lcom/google/android/gms/measurement/AppMeasurementJobService;-><init>()V");
    }

    @Override
    @MainThread
    public final void onCreate() {
        Logger.d("FirebaseAnalytics|SafeDK: Execution> Lcom/google/android/gms/measurement/AppMeasurementJobService;->onCreate()V");
        // Only the enabled branch reaches the helper; the disabled branch below never creates zza.
        if (DexBridge.isSDKEnabled("com.google.firebase.analytics")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.firebase.analytics", "Lcom/google/android/gms/measurement/AppMeasurementJobService;->onCreate()V");
            safedk_AppMeasurementJobService_onCreate_a0cb298f05d9f5e6dc8d45d241fdb451();
            startTimeStats.stopMeasure("Lcom/google/android/gms/measurement/AppMeasurementJobService;->onCreate()V");
            return;
        }
        // With the SDK disabled, the service still completes its framework creation and then stops
        // itself at once, so no job work is done.
        super.onCreate();
        stopSelf();
    }

    @Override
    @MainThread
    public final void onDestroy() {
        Logger.d("FirebaseAnalytics|SafeDK: Execution> Lcom/google/android/gms/measurement/AppMeasurementJobService;->onDestroy()V");
        // A disabled SDK skips the helper's teardown; the helper was never created on that path,
        // so there is nothing to tear down.
        if (DexBridge.isSDKEnabled("com.google.firebase.analytics")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.firebase.analytics", "Lcom/google/android/gms/measurement/AppMeasurementJobService;->onDestroy()V");
            safedk_AppMeasurementJobService_onDestroy_f99155b1338d4608564c1f9563613e17();
            startTimeStats.stopMeasure("Lcom/google/android/gms/measurement/AppMeasurementJobService;->onDestroy()V");
            return;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        Logger.d("FirebaseAnalytics|SafeDK: Execution> Lcom/google/android/gms/measurement/AppMeasurementJobService;->onStartJob(Landroid/app/job/JobParameters;)Z");
        if (DexBridge.isSDKEnabled("com.google.firebase.analytics")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.firebase.analytics", "Lcom/google/android/gms/measurement/AppMeasurementJobService;->onStartJob(Landroid/app/job/JobParameters;)Z");
            // The delegate's boolean is passed through unchanged, so the helper decides whether
            // the job keeps running after this call returns.
            boolean safedk_AppMeasurementJobService_onStartJob_237a0a95bc65131d55eca492f946efde = safedk_AppMeasurementJobService_onStartJob_237a0a95bc65131d55eca492f946efde(jobParameters);
            startTimeStats.stopMeasure("Lcom/google/android/gms/measurement/AppMeasurementJobService;->onStartJob(Landroid/app/job/JobParameters;)Z");
            return safedk_AppMeasurementJobService_onStartJob_237a0a95bc65131d55eca492f946efde;
        }
        // Returning false tells JobScheduler that no work is still running, so it treats the job
        // as finished right away.
        return false;
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        Logger.d("FirebaseAnalytics|SafeDK: Execution> Lcom/google/android/gms/measurement/AppMeasurementJobService;->onStopJob(Landroid/app/job/JobParameters;)Z");
        if (DexBridge.isSDKEnabled("com.google.firebase.analytics")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.firebase.analytics", "Lcom/google/android/gms/measurement/AppMeasurementJobService;->onStopJob(Landroid/app/job/JobParameters;)Z");
            boolean safedk_AppMeasurementJobService_onStopJob_99bfb295483b91c4241cb0ffb66430f1 = safedk_AppMeasurementJobService_onStopJob_99bfb295483b91c4241cb0ffb66430f1(jobParameters);
            startTimeStats.stopMeasure("Lcom/google/android/gms/measurement/AppMeasurementJobService;->onStopJob(Landroid/app/job/JobParameters;)Z");
            return safedk_AppMeasurementJobService_onStopJob_99bfb295483b91c4241cb0ffb66430f1;
        }
        // False here means the stopped job is not asked to be rescheduled; the delegate also
        // returns false, so both branches give the same answer.
        return false;
    }

    /**
     * Lazy getter for the shared helper: the first call builds it with this service as its owner,
     * and later calls return the same object.
     */
    private final zzji<AppMeasurementJobService> zza() {
        if (this.zza == null) {
            this.zza = new zzji<>(this);
        }
        return this.zza;
    }

    @Override // com.google.android.gms.measurement.internal.zzjm
    @TargetApi(24)
    public final void zza(JobParameters jobParameters, boolean z) {
        // The boolean argument is ignored, and reschedule is always false, so a job finished
        // through this callback is never retried by JobScheduler.
        jobFinished(jobParameters, false);
    }

    @Override // com.google.android.gms.measurement.internal.zzjm
    public final boolean zza(int i) {
        // Any caller reaching this method through the service gets an
        // UnsupportedOperationException, whatever the argument.
        throw new UnsupportedOperationException();
    }

    @Override
    @MainThread
    public final void onRebind(Intent intent) {
        Logger.d("FirebaseAnalytics|SafeDK: Execution> Lcom/google/android/gms/measurement/AppMeasurementJobService;->onRebind(Landroid/content/Intent;)V");
        // When the SDK is disabled, a rebind does nothing at all, not even a superclass call.
        if (DexBridge.isSDKEnabled("com.google.firebase.analytics")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.firebase.analytics", "Lcom/google/android/gms/measurement/AppMeasurementJobService;->onRebind(Landroid/content/Intent;)V");
            safedk_AppMeasurementJobService_onRebind_5cdbc1b839e2e5dda2156d6984e5b8ab(intent);
            startTimeStats.stopMeasure("Lcom/google/android/gms/measurement/AppMeasurementJobService;->onRebind(Landroid/content/Intent;)V");
        }
    }

    @Override
    @MainThread
    public final boolean onUnbind(Intent intent) {
        Logger.d("FirebaseAnalytics|SafeDK: Execution> Lcom/google/android/gms/measurement/AppMeasurementJobService;->onUnbind(Landroid/content/Intent;)Z");
        if (DexBridge.isSDKEnabled("com.google.firebase.analytics")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.firebase.analytics", "Lcom/google/android/gms/measurement/AppMeasurementJobService;->onUnbind(Landroid/content/Intent;)Z");
            boolean safedk_AppMeasurementJobService_onUnbind_d7390d708985bfdfe89eeb9e7f89047d = safedk_AppMeasurementJobService_onUnbind_d7390d708985bfdfe89eeb9e7f89047d(intent);
            startTimeStats.stopMeasure("Lcom/google/android/gms/measurement/AppMeasurementJobService;->onUnbind(Landroid/content/Intent;)Z");
            return safedk_AppMeasurementJobService_onUnbind_d7390d708985bfdfe89eeb9e7f89047d;
        }
        // With the SDK disabled, unbinding returns false, so onRebind will not be called for later
        // binds.
        return false;
    }

    @Override // com.google.android.gms.measurement.internal.zzjm
    public final void zza(Intent intent) {
    }

    /**
     * The framework's onCreate runs before the helper starts, so the service is fully set up when
     * the helper begins work.
     */
    @MainThread
    public void safedk_AppMeasurementJobService_onCreate_a0cb298f05d9f5e6dc8d45d241fdb451() {
        super.onCreate();
        zza().zza();
    }

    /**
     * The teardown order is the reverse of onCreate: the helper is shut down first, while the
     * service is still alive, and only then is the superclass destroyed.
     */
    @MainThread
    public void safedk_AppMeasurementJobService_onDestroy_f99155b1338d4608564c1f9563613e17() {
        zza().zzb();
        super.onDestroy();
    }

    public boolean safedk_AppMeasurementJobService_onStartJob_237a0a95bc65131d55eca492f946efde(JobParameters jobParameters) {
        return zza().zza(jobParameters);
    }

    /**
     * Always returns false, whatever the parameters, so stopped jobs are never rescheduled on this
     * path.
     */
    public boolean safedk_AppMeasurementJobService_onStopJob_99bfb295483b91c4241cb0ffb66430f1(JobParameters jobParameters) {
        return false;
    }

    @MainThread
    public void safedk_AppMeasurementJobService_onRebind_5cdbc1b839e2e5dda2156d6984e5b8ab(Intent intent) {
        // The rebind intent is passed to the helper, which may create it here if no earlier
        // callback has.
        zza().zzc(intent);
    }

    @MainThread
    public boolean safedk_AppMeasurementJobService_onUnbind_d7390d708985bfdfe89eeb9e7f89047d(Intent intent) {
        // The helper's answer becomes onUnbind's return value, which decides whether the framework
        // will later call onRebind.
        return zza().zzb(intent);
    }
}
