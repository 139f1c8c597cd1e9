/*
 * Maps a requested creative adapter type to the matching Helium adapter, taking its inputs from a
 * parameter map under fixed string keys. Each value is cast to its expected type, so a value of
 * the wrong type under a key throws ClassCastException, while a missing key gives null. Banners
 * also receive a maximum width and height passed through intOrDefault.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

/**
 * The CreativeAdapter factory of the Helium mediator, loaded by name and called through
 * reflection by BaseAdSlotController: a banner, interstitial or rewarded Helium adapter
 * for the requested type.
 */
public class HeliumCreativeAdapterFactory extends CreativeAdapterFactory {

    public static CreativeAdapter instantiate(final CreativeAdapterType creativeAdapterType,
                                              final Map<String, Object> parameters) {
        // These four are read before the switch because every adapter type needs the ad, delegate
        // and report service; only banner and rewarded use the ad configuration.
        final LineItem ad = (LineItem) parameters.get("CreativeAdapterFactoryAd");
        final CreativeAdapterDelegate delegate = (CreativeAdapterDelegate) parameters.get("CreativeAdapterFactoryDelegate");
        final AdReportService reportService = (AdReportService) parameters.get("CreativeAdapterFactoryReportService");
        final AdConfiguration adConfiguration = (AdConfiguration) parameters.get("CreativeAdapterFactoryAdConfiguration");

        switch (creativeAdapterType) {
            case CreativeBannerAdapter:
                return new HeliumBannerCreativeAdapter(ad, delegate, reportService, adConfiguration,
                        intOrDefault(parameters.get("CreativeAdapterFactoryMaxAdWidth")),
                        intOrDefault(parameters.get("CreativeAdapterFactoryMaxAdHeight")));
            // The interstitial adapter is the only one built without the ad configuration.
            case CreativeInterstitialAdapter:
                return new HeliumInterstitialCreativeAdapter(ad, delegate, reportService);
            case CreativeRewardedAdapter:
                return new HeliumRewardedCreativeAdapter(ad, delegate, reportService, adConfiguration);
            // Every other type gives null, so callers must handle a null adapter.
            default:
                return null;
        }
    }
}
