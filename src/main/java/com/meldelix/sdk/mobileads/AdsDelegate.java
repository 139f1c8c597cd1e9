package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * Callbacks implemented by the app. It also inherits the ILRD callbacks from AdsILRDDelegate.
 */
public interface AdsDelegate extends AdsILRDDelegate{
    /**
     * This callback is responsible for notifying the app when incentive credits have been processed for it.
     * 
     * @param incentivizedCredit The IncentivizedCredit which was just accredited for the player.
     * @see IncentivizedCredit
     */
    void processCredit(final IncentivizedCredit incentivizedCredit);

    /**
     * This callback allows the app to have the ability to take action when Ads SDK has finished initializing
     * mediators.
     */
    void mediatorSdkInitializationFinished(String mediatorName, String appId);

    /**
     * Paired with sessionStartFailure. Both carry the mediator name and app id of the session.
     */
    void sessionStartSuccessful(String mediatorName, String appId);

    void sessionStartFailure(String mediatorName, String appId);
}
