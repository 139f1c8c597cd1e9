package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;

/**
 * Shares AdService with AdFactory. Several methods below have the same signatures as the ones in
 * AdFactory.
 */
public interface AdRemoteService extends AdService {

    /**
     * Choose ads based on provided request options
     * @param slotNames		names of the slots that we are requesting ads for
     * @param targetingParamOverrides	targeting identifiers & contextual information for the ads we need
     */
    void selectAds(List<String> slotNames, final String requestId, AdTargetingParameters targetingParamOverrides, int maxWaterfallLineItems, SelectAdsListener listener);

    /**
     * Report the given collection of events to the remote service
     * @param events	Events to report
     */
    void reportEvents(List<AdEvent> events, ReportEventsListener listener);


    /**
     * Set the service that assists with ad reporting
     * @param service	Reporting service
     */
    void setReportService(AdReportService service);

    /**
     * Same parameters as AdFactory.completeActivity.
     */
    void completeActivity(Context context,IncentivizedCredit ic, CompleteActivityListener listener);

    /**
     * Allows the remote service to set a different ad engine url.
     * @param url Ad engine URL override parameter.
     */
    void setAdEngineUrlOverride(String url);

    /**
     * These three global context parameter methods match the ones in AdFactory, which documents
     * them.
     */
    void addGlobalContextParameter(String key, AdTargetingValue adTargetingValue);

    void removeGlobalContextParameter(String key);

    void removeAllGlobalContextParameters();
  /**
   * Verifies incentivized ad completion with the ad service and tells it to grant the specified credit
   * @param context Android context
   * @param credit The incentivized credit instance to grant
   * @param adUnitId The ad unit the credit was earned on
   * @param attempt The number of earlier attempts for this credit
   */
  void verifyRewardGrant(final Context context, final IncentivizedCredit credit, final String adUnitId, final int attempt) ;
}
