package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

/**
 * A service of the ad factory: started with the factory, paused and resumed with the app and destroyed with it.
 */
public interface AdService {

    void start(Context context, AdsDelegate adsDelegate, ClientConfigOptions clientConfigOptions);

    void destroy();

    void pause();

    void resume();

    void setAdsDelegate(AdsDelegate adsDelegate);
}
