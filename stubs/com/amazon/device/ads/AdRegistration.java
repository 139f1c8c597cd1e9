/*
 * Stand-in for com.amazon.device.ads.AdRegistration of the Amazon Publisher Services SDK (DTB): registers the app's
 * Amazon app key; bid requests need a registered app.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.text.TextUtils;

public class AdRegistration {

    private static AdRegistration sInstance;

    private final String mAppKey;
    private final Context mContext;

    private AdRegistration(String appKey, Context context) {
        mAppKey = appKey;
        mContext = context.getApplicationContext();
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (sInstance == null || !TextUtils.equals(sInstance.mAppKey, appKey)) {
            sInstance = new AdRegistration(appKey, context);
        }
        return sInstance;
    }

    static synchronized String getRegisteredAppKey() {
        return sInstance != null ? sInstance.mAppKey : null;
    }
}
