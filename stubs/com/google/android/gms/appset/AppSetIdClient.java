/*
 * Stand-in for Google Play services' AppSetIdClient (com.google.android.gms:play-services-appset). The device keeps one
 * App Set ID per app: made on the first request and stored in the app's preferences, then returned through a real Task.
 */
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class AppSetIdClient {

    private final Context mContext;

    AppSetIdClient(Context context) {
        mContext = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences("com.google.android.gms.appset", 0);
        String id = prefs.getString("appSetId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("appSetId", id).apply();
        }
        TaskCompletionSource<AppSetIdInfo> source = new TaskCompletionSource<>();
        source.setResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
        return source.getTask();
    }
}
