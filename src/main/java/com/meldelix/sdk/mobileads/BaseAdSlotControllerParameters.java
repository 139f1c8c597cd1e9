/*
 * Groups the services, identity and slot data handed to an ad slot controller's constructor.
 * Subclasses add the banner container or the reward credit queue. Fields are public and unchecked,
 * so a missing value surfaces only when the controller uses it.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

/**
 * What every ad slot controller is built with; filled by {@link DefaultAdFactory}.
 */
public class BaseAdSlotControllerParameters {
    public String mAppId;
    public int mClientId;
    public AdRemoteService mRemoteService;
    public AdReportService mReportService;
    public AdConfiguration mConfiguration;
    public Map<String, AdService> mAdServiceMap;
    public ClientConfigOptions mClientConfigurationOptions;
    public String mSlotName;
    public LineItem.AdSlotType mSlotType;
}
