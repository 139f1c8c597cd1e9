/*
 * Stand-in for com.amazon.device.ads.DTBAdRequest of the Amazon Publisher Services SDK: a bid request for the sizes
 * set. loadAd() answers its callback on the main thread: onFailure with an AdError when no app is registered
 * (AdRegistration.getInstance) or no size with a slot UUID is set, else onSuccess with a DTBAdResponse for those sizes.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DTBAdRequest {

    private final List<DTBAdSize> mSizes = new ArrayList<>();

    public void setSizes(DTBAdSize... sizes) {
        mSizes.clear();
        for (DTBAdSize size : sizes) {
            if (size != null && !TextUtils.isEmpty(size.getSlotUUID())) {
                mSizes.add(size);
            }
        }
    }

    public void loadAd(final DTBAdCallback callback) {
        final List<DTBAdSize> sizes = new ArrayList<>(mSizes);
        final String appKey = AdRegistration.getRegisteredAppKey();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appKey)) {
                    callback.onFailure(new AdError(AdError.ErrorCode.INTERNAL_ERROR, "No app is registered with an app key"));
                } else if (sizes.isEmpty()) {
                    callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "No ad size with a slot UUID is set"));
                } else {
                    callback.onSuccess(new DTBAdResponse(UUID.randomUUID().toString(), sizes));
                }
            }
        });
    }
}
