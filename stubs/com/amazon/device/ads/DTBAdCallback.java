/*
 * Stand-in for com.amazon.device.ads.DTBAdCallback of the Amazon Publisher Services SDK: the answer to a bid request.
 */
package com.amazon.device.ads;

public interface DTBAdCallback {

    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
