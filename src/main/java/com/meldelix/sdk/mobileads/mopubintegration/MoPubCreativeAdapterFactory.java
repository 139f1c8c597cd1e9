/*
 * Creates the MoPub creative adapter that matches a CreativeAdapterType, taking its collaborators
 * from a parameter map under fixed string keys. Banner, interstitial and rewarded types each get
 * their own adapter class, and any other type produces null, which callers have to check.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.mopub.common.MoPub;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

/**
 * The Meldelix Ads SDK CreativeAdapter factory implementation specific to MoPub.
 * This factory creates the correct MoPub CreativeAdapter subclass specific to
 * the incoming creativeAdapterType parameter of the instantiate method
 * implementation.
 * 
 */
public class MoPubCreativeAdapterFactory extends CreativeAdapterFactory {

	public static CreativeAdapter instantiate(CreativeAdapterType creativeAdapterType,
										      Map<String, Object> parameters) {
		// Runs on every call before the type is examined, so even an unsupported type turns this
		// global MoPub setting to DISABLED.
		MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);
		// The casts are unchecked: a missing key gives null, while a value of another type throws
		// ClassCastException.
		LineItem ad = (LineItem) parameters.get("CreativeAdapterFactoryAd");
		CreativeAdapterDelegate delegate = (CreativeAdapterDelegate) parameters.get("CreativeAdapterFactoryDelegate");
		AdReportService adReportService = (AdReportService) parameters.get("CreativeAdapterFactoryReportService");
		AdTargetingParameters adTargetingParameters = (AdTargetingParameters) parameters.get("CreativeAdapterFactoryAdImpressionDetails");
		AdConfiguration adConfiguration = (AdConfiguration) parameters.get("CreativeAdapterFactoryAdConfiguration");

		// Supported creative types: interstitial, rewarded and banner.
		CreativeAdapter creativeAdapter = null;
		switch (creativeAdapterType) {
			case CreativeBannerAdapter:
				Integer maxAdWidth = (Integer) parameters.get("CreativeAdapterFactoryMaxAdWidth");
				Integer maxAdHeight = (Integer) parameters.get("CreativeAdapterFactoryMaxAdHeight");
				// -1 marks a size that was not supplied; for example, a map holding only a height
				// of 50 yields width -1 and height 50.
				int max_width = -1;
				int max_height = -1;
				if (maxAdWidth != null) {
					max_width = maxAdWidth.intValue();
				}
				if (maxAdHeight != null) {
					max_height = maxAdHeight.intValue();
				}
				creativeAdapter = new MoPubBannerCreativeAdapter(ad, delegate, adReportService, adTargetingParameters, max_width, max_height);
				break;
			case CreativeInterstitialAdapter:
				creativeAdapter = new MoPubInterstitialCreativeAdapter(ad, delegate, adReportService, adTargetingParameters);
				break;
			case CreativeRewardedAdapter:
				// Only the rewarded adapter receives the AdConfiguration.
				creativeAdapter = new MoPubRewardedCreativeAdapter(ad, delegate, adReportService, adTargetingParameters, adConfiguration);
				break;
		    default:
		    	break;
		}
		return creativeAdapter;
	}
}
