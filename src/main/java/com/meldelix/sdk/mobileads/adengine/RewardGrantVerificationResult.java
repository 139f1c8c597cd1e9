package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

/**
 * Result of an AdEngine rewardedAdComplete call; its caller only looks at the http response.
 */
public class RewardGrantVerificationResult extends AdEngineResult {

    public RewardGrantVerificationResult(SimpleHttpResponse httpResponse) {
        super(httpResponse);
    }
}
