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

    void reportSSVOptions(final String adSlotName, final int optionsRequired, final int optionsSupported);

    void reportActivityRewardValidationStarted(final String adSlotName, final String transactionId);

    void reportActivityRewardValidationFailed(final String adSlotName, final String details);

    void reportActivityRewardValidationSuccess(final String adSlotName, final String transactionId);

    void reportActivityClientComplete(final LineItem lineItem);

    void reportActivityStopTime(final LineItem lineItem, final long stopTime);

    void reportActivityCancelDialog(final LineItem lineItem, final long startTime, final boolean shouldStop);

    void reportSkippedAd(final String adSlotName, final LineItem.AdSlotType adSlotType);

    void reportAttemptAd(final String adSlotName, final LineItem.AdSlotType adSlotType, final String requestId,
            long sequenceId, final int attemptCount, final String failedNetworkName, final String lineItemId,
            final String details);

    void reportFailedAd(final String adSlotName, final AdSlotResult adSlotResult, final LineItem.AdSlotType adSlotType,
            final String requestId, long startTime, int attemptCount, final AdEvent.FailedAdCause cause,
            final String lineItemRequestId, long sequenceId);

    void reportFailedAdDetails(final String adSlotName, final Double revenue, final String networkName,
            final String lineItemRequestId, final String details, long sequenceId);

    void reportDisplayedAd(LineItem lineItem, long sequenceId, long startTime, int forcedDelay);

    void reportStop(LineItem lineItem, long startTime, long sequenceId);

    void reportQuartile(LineItem lineItem, int eventStatus);

    void reportResumedAd(LineItem lineItem, AdEvent.DisplayState displayState, long displayLength, boolean rotating);

    void reportPrompted(LineItem lineItem, String details);

    void reportPromptAccept(LineItem lineItem, String details);

    void reportDismissedAd(LineItem lineItem, long displayLength);

    void reportSurfaced(LineItem lineItem, String details);

    void reportUnavailable(String adSlotName, String details, AdSlotResult adSlotResult,
            AdEvent.FailedAdCause failedAdCause);

    void reportContinueLoadAd(String adSlotName, AdSlotResult adSlotResult, LineItem.AdSlotType adSlotType, boolean aq,
            long messageId, AdEvent.FailedLoadAdCause failedLoadAdCause, String details, long startTime,
            AdEvent.DisplayState displayState, AdEvent.RestartState restartState, boolean rotating);

    void reportRestartLoadAd(LineItem lineItem, String adSlotName, LineItem.AdSlotType adSlotType, String details,
            long sequenceId);

    void reportSurfaceClick(LineItem lineItem, String details);

    void reportClick(LineItem lineItem, String details);

    void reportImpression(LineItem lineItem, String details, long sequenceId);

    void reportFailedLoadAd(String adSlotName, AdSlotResult adSlotResult, LineItem.AdSlotType adSlotType, boolean aq,
            long messageId, AdEvent.FailedLoadAdCause failedLoadAdCause, String details, long startTime,
            AdEvent.DisplayState displayState, AdEvent.RestartState restartState, String lineItemRequestId);

    void reportDiscardedAd(LineItem lineItem, long sequenceId, AdEvent.DiscardCause discardCause);

    void reportDisableRotation(String adSlotName, String adContentName, AdSlotResult adSlotResult, int erroredCount,
            long clientStartTime);

    void reportEnableRotation(String adSlotName, int enabledCount, long erroredCount);

    void reportStoppedRotation(String adSlotName, String details, AdSlotResult adSlotResult, String nextAdContentName,
            int erroredCount, long clientStartTime);

    void reportAqInitialized(long duration, boolean successful, AdQualityInitErrorCode errorCode);

    void reportClickDetails(LineItem lineItem, String adSlotName, String details, String lineItemRequestId);

    void reportImpressionDetails(String adSlotName, Double revenue, String networkName, String lineItemRequestId,
            String details, long clientStartTime);

    void reportClientAuction(String adSlotName, String otherDetails, int size, int allowedSize, String details);

    void reportClientAuctionResult(String adSlotName, String otherDetails, String details, String winnerNetworkName,
            int allowedSize, Double winnerOriginalRevenue);

    void reportInitializedDetails(String mediatorSdkName, String mediatorSdkVersion, String details, String appId,
            String adSlotNames);

    void reportInitialized(int duration);

    void reportLoadConfig(String adSlotNames, String details);

    void reportLoadedConfig(LineItem lineItem, long loadTime);

    void reportFailedLoadConfig(String adSlotNames, AdSlotResult adSlotResult, long loadTime,
            AdEvent.FailedLoadAdCause failedLoadAdCause, String details);

    void reportLoadAd(String adSlotName, LineItem.AdSlotType adSlotType, String details, boolean aq, Long loadTime);

    void reportLoadedAdDetails(LineItem lineItem, String adSlotName, String otherDetails, String lineItemRequestId,
            String details, Double revenue, Long duration);

    void reportLoadedAd(LineItem lineItem, boolean rotating, boolean cached, long messageId, long displayLength,
            long sequenceId, AdEvent.DisplayState displayState, AdEvent.RestartState restartState);

    void reportLoadLineItem(LineItem lineItem, long sequenceId, long startTime);

    void reportFailedLoadLineItem(LineItem lineItem, long loadTime, AdEvent.FailedLoadLineItemCause reason,
            String details);

    void reportFailedLoadLineItem(String adSlotName, String clientAuctionRequestId, LineItem lineItem, long loadTime,
            AdEvent.FailedLoadLineItemCause reason, String details);

    void reportHiddenImpression(LineItem lineItem, long sequenceId, String details);

    void reportImpressionSurfaced(LineItem lineItem, String details, String adSlotName, long clientStartTime);

    void reportIncentivizedCreditNotify(String adSlotName, int optionsSent, boolean success, boolean notifyAs);

    void reportIncentivizedCreditProcessed(String adSlotName, String details, String requestResponseJson);

    void reportMemoryStats(String adSlotName, String details, AdEvent.MemoryState memoryState, long totalMemory,
            long freeMemory, long maxMemory, long nativeAllocSize, long nativeAllocFreeBytes, String packageName);

    void reportMobileSessionStart();

    void reportNetworksInitialized(Map initializedCount, long initTime, MediatorType notInitializedCount);

    void reportNetworksInitialized(Map initializedCount, long initTime, MediatorType notInitializedCount,
            String notInitialized);

    void reportNetworksSkipped(String networksSkipped, int adSlotType, MediatorType count, String mediatorType);

    void reportNetworksFailed(String networksFailed, int adSlotType, MediatorType count, String mediatorType);

    void reportNetworksIncomplete(String networksIncomplete, int adSlotType, MediatorType count, String mediatorType);

    void reportBackgroundedAd(LineItem lineItem, AdEvent.DisplayState displayState, long displayLength,
            long startTime, long sequenceId);

    void reportBannerExpandDetails(LineItem lineItem, String adSlotName, String otherDetails, String details);

    void reportBannerCollapseDetails(LineItem lineItem, String adSlotName, String otherDetails, String details);

    void report(LineItem lineItem, String adSlotName, JSONObject details);

    void reportConsent(LineItem lineItem, JSONObject details);

    void reportImpressionIlrd(String adSlotName, String details, final CreativeAdapter adapter);

    void reportSelectAdsCacheRequest(String adSlotName, String details);

    void reportSelectAdsCacheRequestCompleted(String adSlotName, String requestId, long startTime, long duration,
            int count, String details);

    void reportSelectAdsCacheRequestFailed(String adSlotName, String requestId, long startTime, long duration,
            int count, String details);

    void reportSelectAdsCompleted(List<String> adSlotNames, String requestId, long startTime, long requestTime,
            long responseTime, long parseTime, long totalTime);

    void reportSelectAdsFailed(List<String> adSlotNames, String requestId, long startTime, long requestTime,
            long responseTime, long totalTime, AdEvent.FailedSelectAdsCause cause, String details);

    void reportShowLineItem(LineItem lineItem, long sequenceId);

    void reportUnfulfilled(String adSlotName, String details, String lineItemRequestId, String networkName);
}
