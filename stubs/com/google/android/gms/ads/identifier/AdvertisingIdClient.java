/*
 * Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient of Google Play services (the device's
 * advertising id). The id is a random UUID made the first time it is asked for and kept in the app's
 * SharedPreferences, so it stays the same for the device; the limit-ad-tracking flag is kept beside it (off unless
 * set there).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFERENCES_NAME = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "advertising_id";
    private static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

    public static Info getAdvertisingIdInfo(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = preferences.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id, preferences.getBoolean(KEY_LIMIT_AD_TRACKING, false));
        }
    }

    public static final class Info {

        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }
}
