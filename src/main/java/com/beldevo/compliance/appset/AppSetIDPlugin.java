/*
 * Fetches the Google Play services app set ID and its scope asynchronously and caches them in
 * static fields that callers poll. preLoad starts the request, and its success and failure
 * listeners later update the _loading, _loaded and _failed flags. Callers are expected to call
 * preLoad first, then poll isLoading, isLoaded or isFailed before reading getId and getScope,
 * which return null and 0 until a request has succeeded.
 */
package com.beldevo.compliance.appset;

import android.util.Log;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class AppSetIDPlugin {
    private static String TAG = "AppSetIDPlugin";
    private static String _id;
    private static int _scope;
    private static boolean _loaded;
    private static boolean _loading;
    private static boolean _failed;

    public static void preLoad() {
        // The guard tests _id, so once a request has stored an ID, every later call returns at
        // once and never refreshes it.
        if (_id != null) {
            Log.d(TAG, "AppSetID is already loaded.");
            // do nothing
            return;
        }

        // This stops a second request while one is in flight. The failure paths clear _loading, so
        // a later call can retry.
        if (_loading) {
            Log.d(TAG, "AppSetID plugin is loading already.");
            // do nothing
            return;
        }

        // Clearing the failure flag here means pollers do not see a failure left over from an
        // earlier attempt while this one runs.
        _failed = false;
        _loading = true;
        try {
            AppSetIdClient client = AppSet.getClient(UnityPlayer.currentActivity.getApplicationContext());
            Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo appSetIdInfo) {
                    _scope = appSetIdInfo.getScope();
                    _id = appSetIdInfo.getId();
                    Log.d(TAG, "AppSetID retrieval is success.");

                    _loaded = true;
                    _loading = false;
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Fail
                    Log.d(TAG, "AppSetID retrieval has failed.");

                    _loading = false;
                    _failed = true;
                }
            });
        } catch (Exception e) {
            // Fail
            e.printStackTrace();

            // This path covers synchronous errors, for example a null currentActivity. The
            // listeners are then never registered, so these flags are the only outcome.
            _loading = false;
            _failed = true;
        }
    }

    public static boolean isLoading() { return _loading; }
    public static boolean isLoaded() { return _loaded; }
    public static boolean isFailed() { return _failed; }
    public static String getId() { return _id; }
    public static int getScope() { return _scope; }
}
