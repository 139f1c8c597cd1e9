/*
 * Stand-in for com.amazon.device.ads.DTBAdResponse of the Amazon Publisher Services SDK: a won bid, with its id and
 * the key-values to pass to the ad server's request: "amzn_b" (the bid id) and "amznslots" (one entry per size bid
 * for, "<width>x<height>" or "interstitial").
 */
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {

    private final String mBidId;
    private final Map<String, List<String>> mCustomParams = new HashMap<>();

    DTBAdResponse(String bidId, List<DTBAdSize> sizes) {
        mBidId = bidId;
        final List<String> slots = new ArrayList<>();
        for (DTBAdSize size : sizes) {
            slots.add(size.isInterstitial() ? "interstitial" : size.getWidth() + "x" + size.getHeight());
        }
        mCustomParams.put("amzn_b", Collections.singletonList(bidId));
        mCustomParams.put("amznslots", slots);
    }

    public String getBidId() {
        return mBidId;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return mCustomParams;
    }
}
