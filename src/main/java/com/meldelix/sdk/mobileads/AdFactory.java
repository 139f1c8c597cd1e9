package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * Also redeclares pause, resume and setAdsDelegate, which override the declarations in AdService.
 */
public interface AdFactory extends AdService {

	// Public factory methods

	BannerView createBannerView(Activity activity, String adSlotName, int width, int height);

    DAPView createDAPView(Activity activity, String adSlotName, String parentSurface, int width, int height);

	InterstitialAd createInterstitialAd(Activity activity, String adSlotName);

	/**
	 * A call with a single slot name binds to the single-name overload, not to this varargs form.
	 */
	InterstitialAd createInterstitialAd(Activity activity, String... adSlotNames);

	RewardedAd createRewardedAd(Activity activity, String adSlotName);

	PrestitialAd createPrestitialAd(Activity activity, String adSlotName);

	void loadCustomContent(Activity activity, CustomContentDelegate delegate, String placementId);

    void startStandInAdLoad(Context context, AdsDelegate delegate);

	@Override
	void pause();

	@Override
	void resume();

	/**
	 * Check whether or not we paused the ad service
	 * @return whether we've paused it
	 */
	boolean isPaused();

	/**
	 * Get the configuration for these ads
	 * @return Ad configuration object
	 */
	AdConfiguration getConfiguration();

	/**
	 * Get the credit queue for handling incentivized ad credits
	 * @return IncentivizedCreditQueue the ad credit queue
	 */
	IncentivizedCreditQueue getIncentivizedCreditQueue();

	/**
	 * Has the same parameters as AdRemoteService.completeActivity.
	 */
	void completeActivity(Context context,IncentivizedCredit ic,CompleteActivityListener listener);

	/**
	 * Set the delegate that can respond when ads are paused or resumed
	 * @param delegate	Delegate object that now implements AdsDelegate
	 */
	@Override
	void setAdsDelegate(AdsDelegate delegate);

	/**
	 * Set from the engine server url override.
	 * @param url Server url.
	 */
	void setAdEngineUrlOverride(String url);

	/**
	 * Add the key-value pair to the global context parameters.
	 * @param key Key for the parameter.
     * @param adTargetingValue Value for the parameter.
     */
	void addGlobalContextParameter(String key, AdTargetingValue adTargetingValue);

	/**
	 * Remove the parameter which has the key from the global context parameters.
	 * @param key Key for the parameter which is removing from the dictionary.
     */
	void removeGlobalContextParameter(String key);

	/**
	 * Remove all the parameters from the global context parameters.
     */
	void removeAllGlobalContextParameters();

}
