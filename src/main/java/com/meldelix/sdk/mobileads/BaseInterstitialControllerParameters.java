package com.meldelix.sdk.mobileads;

/**
 * Parameters of a full-screen ad controller: the queue its reward credits go to.
 */
class BaseInterstitialControllerParameters extends BaseAdSlotControllerParameters {
    IncentivizedCreditQueue mIncentivizedCreditQueue;
}
