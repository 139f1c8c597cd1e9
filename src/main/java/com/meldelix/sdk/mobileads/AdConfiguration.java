/*
 * Declares the SDK's configuration service, which also holds the remote and report services and
 * the app and player identity. After beginUpdatingConfig, values fetched from the server may
 * replace the local defaults. The load, retry, close, timeout and frequency getters feed the
 * full-screen controllers. InterstitialController reads many of them only as fallbacks, when a
 * line item or slot result gives no usable value of its own.
 */
package com.meldelix.sdk.mobileads;

import java.util.List;

/**
 * The SDK configuration: local defaults updated from the server's configuration slots.
 * Intervals, delays and timeouts are in seconds.
 */
public interface AdConfiguration extends AdService {

    void setRemoteService(AdRemoteService service);

    void setReportService(AdReportService service);

    AdRemoteService getRemoteService();

    AdReportService getReportService();

    /**
     * Starts fetching the configuration from the server and refreshing it periodically.
     */
    void beginUpdatingConfig();

    String getConfigVersion();

    double getIncentivizedCreditValidationInitialDelayInSeconds();

    double getIncentivizedCreditValidationRetryDelayBase();

    int getIncentivizedCreditValidationRetryLimit();

    /**
     * Interval before a failed reward credit is retried; the credit validation values above drive
     * the separate validation retries.
     */
    long getIncentivizedCreditRetryInterval();

    int getIncentivizedCreditRetryLimit();

    int getEventRetryLimit();

    long getEventRetryInterval();

    int getEventRecordMax();

    int getDefaultBannerRotationInterval();

    int getDefaultDapRotationInterval();

    int getDefaultInterstitialCloseDelaySeconds();

    int getDefaultInterstitialTimeoutSeconds();

    /**
     * InterstitialController lets one show request in this many through; 1 or less lets every
     * request through.
     */
    int getDefaultInterstitialAdFrequency();

    boolean shouldReportEvents();

    int getDefaultPrestitialLoadIntervalSeconds();

    /**
     * Used when a line item's provider timeout is negative; 0 disables the creative load timer.
     */
    int getProviderTimeout();

    int getMaxBannerLineItems();

    int getMaxInterstitialLineItems();

    int getMaxCustomContentLineItems();

    /**
     * Used when a line item's precache TTL is negative; 0 means a precached ad never expires.
     */
    int getPrecacheTTL();

    String getRedirectorHost();

    List<Long> getXPromoInstalledGames();

    boolean shouldRetryInterstitialLoad();

    boolean shouldRetryPrestitialLoad();

    boolean shouldRetryRewardedLoad();

    /**
     * Used by InterstitialController when the slot result's own load timeout is 0 or negative; the
     * retry duration and backoff exponent below follow the same rule.
     */
    long getLoadTimeoutSeconds();

    long getLoadRetryDurationSeconds();

    float getLoadRetryBackoffExponent();

    boolean isSelectAdsCacheEnabled();

    long getSelectAdsCacheTTL();

    List<String> getSelectAdsCacheBlacklist();

    int getSelectAdsRetryMax();

    long getSelectAdsRetryDelayInitial();

    double getSelectAdsRetryDelayMultiplier();

    int getSelectAdsCacheConnectionTimeout();

    String getStandInPayload();

    String getStandInPayloadType();

    String getPlayerId();

    void setPlayerId(String playerId);

    int getSnid();

    void setSnid(int snid);

    String getZid();

    void setZid(String zid);

    String getAppId();

    void setAppId(String appId);

    int getClientId();

    void setClientId(int clientId);
}
