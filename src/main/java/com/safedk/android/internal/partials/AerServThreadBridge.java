/*
 * Reports thread and AsyncTask launches by the com.aerserv.sdk package to ThreadBridge before
 * starting them. Unlike the other bridges there is no enabled check: every call is reported and
 * then always runs.
 */
package com.safedk.android.internal.partials;

import android.os.AsyncTask;

import com.safedk.android.utils.Logger;

import java.util.concurrent.Executor;

public class AerServThreadBridge {
    public static void threadStart(Thread targetInstance) {
        Logger.d("AerServThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/AerServThreadBridge;->threadStart(Ljava/lang/Thread;)V");
        // The report goes out before start, so it is sent even if start then throws for an
        // already-started thread.
        ThreadBridge.sendThreadReport("com.aerserv.sdk");
        targetInstance.start();
    }

    public static AsyncTask<Object,Object,Object> asyncTaskExecute(AsyncTask targetInstance, Object... args) {
        Logger.d("AerServThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/AerServThreadBridge;->asyncTaskExecute(Landroid/os/AsyncTask;[Ljava/lang/Object;)Landroid/os/AsyncTask;");
        ThreadBridge.sendThreadReport("com.aerserv.sdk");
        return targetInstance.execute(args);
    }

    public static AsyncTask<Object,Object,Object> asyncTaskExecuteOnExecutor(AsyncTask targetInstance, Executor exec, Object... args) {
        Logger.d("AerServThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/AerServThreadBridge;->asyncTaskExecuteOnExecutor(Landroid/os/AsyncTask;Ljava/util/concurrent/Executor;[Ljava/lang/Object;)Landroid/os/AsyncTask;");
        ThreadBridge.sendThreadReport("com.aerserv.sdk");
        // The caller-supplied executor and arguments are passed through unchanged; only the report
        // is added.
        return targetInstance.executeOnExecutor(exec, args);
    }
}
