/*
 * Declares, as an extension of AdService, a reporting interface made up only of void report
 * methods. Each method takes some mix of slot names, request and impression IDs, LineItem objects,
 * millisecond timings, counts and cause or state enums from AdEvent. Because every method returns
 * void and declares no checked exception, a caller gets no result, status or acknowledgement back
 * from any report call. Several methods come as overloads or as pairs with matching parameter
 * lists, so a change to one signature usually has to be checked against its twin.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.adquality.AdQualityInitErrorCode;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface AdReportService extends AdService {
    void reportActivityStarted(final LineItem lineItem);

    /**
     * Takes only the lengths of the user ID and the custom data, as ints, so the strings
     * themselves are not passed through this method.
     */
    void reportSSVOptions(final String networkRequestId, final int userIdLength, final int customDataLength);

    void reportActivityRewardValidationStarted(final String adSlotName, final String impressionId);

    void reportActivityRewardValidationFailed(final String adSlotName, final String impressionId);

    void reportActivityRewardValidationSuccess(final String adSlotName, final String impressionId);

    void reportActivityClientComplete(final LineItem lineItem);

    void reportActivityStopTime(final LineItem lineItem, final long wait);

    void reportActivityCancelDialog(final LineItem lineItem, final long time, final boolean confirmed);

    void reportSkippedAd(final String adSlotName, final LineItem.AdSlotType adSlotType);

    /**
     * The load state arrives as a free-form String rather than an enum, so the caller decides its
     * exact wording.
     */
    void reportAttemptAd(final String adSlotName, final LineItem.AdSlotType adSlotType, final String loadState,
            long precacheMs, final int rotationCount, final String impressionId, final String networkName,
            final String adGroupId);

    /**
     * The FailedAdCause enum gives the category of the failure, while message carries free text;
     * attemptMs and showCreativeMs are separate long timings.
     */
    void reportFailedAd(final String adSlotName, final AdSlotResult adSlotResult, final LineItem.AdSlotType adSlotType,
            final String surfaceName, long attemptMs, int rotationCount, final AdEvent.FailedAdCause failedAdCause,
            final String message, long showCreativeMs);

    /**
     * Has the same parameter list as reportImpressionDetails; revenue is a boxed Double, so the
     * type allows null when no revenue figure is known.
     */
    void reportFailedAdDetails(final String impressionId, final Double revenue, final String networkRequestId,
            final String networkType, final String networkLineItemId, long cachedMs);

    /**
     * Unlike reportFailedAd, this takes the LineItem itself instead of a slot name and slot type.
     */
    void reportDisplayedAd(LineItem lineItem, long attemptMs, long showCreativeMs, int rotationCount);

    void reportStop(LineItem lineItem, long progress, long remaining);

    void reportQuartile(LineItem lineItem, int quartile);

    void reportResumedAd(LineItem lineItem, AdEvent.DisplayState displayState, long backgroundMs, boolean cancelled);

    void reportPrompted(LineItem lineItem, String surfaceName);

    void reportPromptAccept(LineItem lineItem, String surfaceName);

    void reportDismissedAd(LineItem lineItem, long displayMs);

    void reportSurfaced(LineItem lineItem, String surfaceName);

    void reportUnavailable(String adSlotName, String impressionId, AdSlotResult adSlotResult,
            AdEvent.FailedAdCause failedAdCause);

    /**
     * Shares its first ten parameters, in the same order, with reportFailedLoadAd; only the last
     * one differs, a boolean isFirstReport here against a lastProviderError String there.
     */
    void reportContinueLoadAd(String adSlotName, AdSlotResult adSlotResult, LineItem.AdSlotType adSlotType,
            boolean isPrecache, long loadMs, AdEvent.FailedLoadAdCause failedLoadAdCause, String message,
            long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState,
            boolean isFirstReport);

    void reportRestartLoadAd(LineItem lineItem, String adSlotName, LineItem.AdSlotType adSlotType, String loadState,
            long precacheMs);

    void reportSurfaceClick(LineItem lineItem, String surfaceName);

    void reportClick(LineItem lineItem, String redirectUrl);

    void reportImpression(LineItem lineItem, String sdkNetwork, long cachedMs);

    /**
     * Any caller switching between this and reportContinueLoadAd must supply the differing last
     * argument, since the two signatures are not interchangeable.
     */
    void reportFailedLoadAd(String adSlotName, AdSlotResult adSlotResult, LineItem.AdSlotType adSlotType,
            boolean isPrecache, long loadMs, AdEvent.FailedLoadAdCause failedLoadAdCause, String message,
            long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState,
            String lastProviderError);

    void reportDiscardedAd(LineItem lineItem, long dataTime, AdEvent.DiscardCause discardCause);

    /**
     * rotationDurationMs and impressionCount describe the rotation being turned off, while
     * reportEnableRotation takes only a start count and a pause length.
     */
    void reportDisableRotation(String adSlotName, String requestId, AdSlotResult adSlotResult, int impressionCount,
            long rotationDurationMs);

    void reportEnableRotation(String adSlotName, int startCount, long pauseMs);

    void reportStoppedRotation(String adSlotName, String requestId, AdSlotResult adSlotResult, String unfulfilledCause,
            int totalImpressions, long durationMs);

    /**
     * failureCause is an AdQualityInitErrorCode object, so the type allows null when success is
     * true.
     */
    void reportAqInitialized(long initTime, boolean success, AdQualityInitErrorCode failureCause);

    void reportClickDetails(LineItem lineItem, String networkRequestId, String networkType, String adGroupId);

    void reportImpressionDetails(String impressionId, Double revenue, String networkRequestId, String networkType,
            String networkLineItemId, long cachedMs);

    void reportClientAuction(String adSlotName, String impressionId, int auctionSize, int loadedItemsSize,
            String previousImpressionId);

    /**
     * secondBid is a boxed Double, so the type lets it be null, for example when loadedItemsSize
     * is 1 and there is no second entry.
     */
    void reportClientAuctionResult(String winningAdSlot, String adImpressionId, String secondAdSlotName,
            String winningReason, int loadedItemsSize, Double secondBid);

    void reportInitializedDetails(String deviceInfo, String country, String eosExperiments, String udid,
            String adTrackingStatus);

    /**
     * The GDPR status is passed as a plain int, not an enum, so the valid values are not enforced
     * by this signature.
     */
    void reportInitialized(int gdprStatus);

    void reportLoadConfig(String adSlotName, String requestId);

    void reportLoadedConfig(LineItem lineItem, long durationMs);

    void reportFailedLoadConfig(String adSlotName, AdSlotResult adSlotResult, long durationMs,
            AdEvent.FailedLoadAdCause failedLoadAdCause, String message);

    /**
     * bannerSize is a boxed Long, so the type allows null for slots that have no banner size; the
     * same holds in reportLoadedAdDetails.
     */
    void reportLoadAd(String adSlotName, LineItem.AdSlotType adSlotType, String requestId, boolean isPrecache,
            Long bannerSize);

    void reportLoadedAdDetails(LineItem lineItem, String requestID, String networkRequestId, String networkType,
            String networkLineItemId, Double revenue, Long bannerSize);

    void reportLoadedAd(LineItem lineItem, boolean isPrecache, boolean isReuse, long loadMs, long loadCreativeMs,
            long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState);

    void reportLoadLineItem(LineItem lineItem, long startMs, long lineItemsAttempted);

    /**
     * This overload takes only the LineItem, while the next one also takes the slot name and
     * request ID as separate arguments.
     */
    void reportFailedLoadLineItem(LineItem lineItem, long loadCreativeMs,
            AdEvent.FailedLoadLineItemCause failedLoadLineItemCause, String message);

    void reportFailedLoadLineItem(String adSlotName, String requestId, LineItem lineItem, long loadCreativeMs,
            AdEvent.FailedLoadLineItemCause failedLoadLineItemCause, String message);

    void reportHiddenImpression(LineItem lineItem, long creativeLoadTimeMs, String state);

    void reportImpressionSurfaced(LineItem lineItem, String sdkNetwork, String surfaceName, long cachedMs);

    void reportIncentivizedCreditNotify(String adSlotName, int notifyCount, boolean retryLimit, boolean hasDelegate);

    void reportIncentivizedCreditProcessed(String adSlotName, String impressionId, String surfaceName);

    void reportMemoryStats(String adSlotName, String impressionId, AdEvent.MemoryState state, long usedMb,
            long availableMb, long threshold, long deviceThresholdMb, long totalDeviceMem, String message);

    void reportMobileSessionStart();

    /**
     * networksInfo is a raw Map, so no key or value types are checked at compile time; the second
     * overload adds heliumSessionId.
     */
    void reportNetworksInitialized(Map networksInfo, long durationMs, MediatorType mediatorType);

    void reportNetworksInitialized(Map networksInfo, long durationMs, MediatorType mediatorType,
            String heliumSessionId);

    /**
     * Unlike reportNetworksInitialized, the skipped, failed and incomplete variants take
     * networksInfo as a String together with a count.
     */
    void reportNetworksSkipped(String networksInfo, int skippedCount, MediatorType mediatorType,
            String heliumSessionId);

    void reportNetworksFailed(String networksInfo, int failedCount, MediatorType mediatorType, String heliumSessionId);

    void reportNetworksIncomplete(String networksInfo, int inProgressCount, MediatorType mediatorType,
            String heliumSessionId);

    void reportBackgroundedAd(LineItem lineItem, AdEvent.DisplayState displayState, long loadMs, long displayMs,
            long backgroundMs);

    void reportBannerExpandDetails(LineItem lineItem, String networkRequestId, String networkType, String adGroupId);

    void reportBannerCollapseDetails(LineItem lineItem, String networkRequestId, String networkType, String adGroupId);

    /**
     * Generic entry point: the event type is a free-form String and the payload an arbitrary
     * JSONObject, so nothing in the signature checks either of them.
     */
    void report(LineItem lineItem, String eventType, JSONObject json);

    void reportConsent(LineItem lineItem, JSONObject json);

    /**
     * Receives the CreativeAdapter itself rather than values taken from it, so the implementation
     * reads whatever it needs from the adapter.
     */
    void reportImpressionIlrd(String impressionId, String adUnitFormat, final CreativeAdapter creativeAdapter);

    void reportSelectAdsCacheRequest(String adSlotName, String requestId);

    void reportSelectAdsCacheRequestCompleted(String adSlotName, String requestId, long durationMs, long selectAdsMs,
            int retries, String message);

    void reportSelectAdsCacheRequestFailed(String adSlotName, String requestId, long durationMs, long selectAdsMs,
            int retries, String cause);

    /**
     * Takes the list of all slot names in one request together with separate auth, prepare and
     * select timings; the failed variant swaps cachedResultDuration for a cause enum and a
     * message.
     */
    void reportSelectAdsCompleted(List<String> allAdSlotNames, String requestId, long durationMs, long selectAdsMs,
            long authMs, long prepareMs, long cachedResultDuration);

    void reportSelectAdsFailed(List<String> allAdSlotNames, String requestId, long durationMs, long selectAdsMs,
            long authMs, long prepareMs, AdEvent.FailedSelectAdsCause failedSelectAdsCause, String message);

    void reportShowLineItem(LineItem lineItem, long showTimeMs);

    void reportUnfulfilled(String adSlotName, String impressionId, String unfulfilledCause, String lastProviderError);
}
