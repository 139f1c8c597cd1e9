package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * Preloads the stand-in ad the configuration names.
 */
public interface AdStandInLoadService extends AdService {

    void loadAd(Context context);
}
