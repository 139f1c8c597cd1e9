/*
 * Stand-in for com.google.android.gms.ads.admanager.AdManagerAdRequest of Google Mobile Ads (Google Ad Manager): an ad
 * request with its custom targeting key-values and the extras bundles for mediation adapters, made by its Builder.
 */
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdManagerAdRequest {

    private final Bundle mCustomTargeting;
    private final Map<Class<?>, Bundle> mNetworkExtras;

    private AdManagerAdRequest(Builder builder) {
        mCustomTargeting = new Bundle(builder.mCustomTargeting);
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
    }

    public Bundle getCustomTargeting() {
        return mCustomTargeting;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return mNetworkExtras.get(adapterClass);
    }

    public static final class Builder {

        private final Bundle mCustomTargeting = new Bundle();
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.putString(key, value);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
