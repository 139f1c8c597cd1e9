package com.meldelix.sdk.mobileads.gamintegration;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

/**
 * The CreativeAdapter factory of the GAM mediator, loaded by name and called through
 * reflection by BaseAdSlotController. Only banners have a GAM creative adapter; any
 * other type gives null, which the controller treats as a failed load.
 */
public class GAMCreativeAdapterFactory extends CreativeAdapterFactory {

    public static CreativeAdapter instantiate(final CreativeAdapterType creativeAdapterType,
                                              final Map<String, Object> parameters) {
        final LineItem ad = (LineItem) parameters.get("CreativeAdapterFactoryAd");
        final CreativeAdapterDelegate delegate = (CreativeAdapterDelegate) parameters.get("CreativeAdapterFactoryDelegate");
        final AdReportService reportService = (AdReportService) parameters.get("CreativeAdapterFactoryReportService");
        final AdConfiguration adConfiguration = (AdConfiguration) parameters.get("CreativeAdapterFactoryAdConfiguration");

        switch (creativeAdapterType) {
            case CreativeBannerAdapter:
                return new GAMBannerCreativeAdapter(ad, delegate, reportService, adConfiguration,
                        intOrDefault(parameters.get("CreativeAdapterFactoryMaxAdWidth")),
                        intOrDefault(parameters.get("CreativeAdapterFactoryMaxAdHeight")));
            default:
                return null;
        }
    }
}
