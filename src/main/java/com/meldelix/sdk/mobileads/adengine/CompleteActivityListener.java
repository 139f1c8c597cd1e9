package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * Told the outcome of a completeActivity call: the granted reward, or the error code and description.
 */
public interface CompleteActivityListener {

    void onCompleteActivitySuccess(IncentivizedReward reward);

    void onCompleteActivityFailure(String errorCode, String errorDescription);
}
