/*
 * Keeps the SDK's runtime settings as one in-memory JSON object. At start it builds that object
 * from a bundled default settings asset, then layers on the values saved in two SharedPreferences
 * files. Later, a runnable on the supplied HandlerThread asks the remote service for two
 * configuration slots in one selectAds call. onSelectAdsComplete validates and parses each slot's
 * payload. It merges the payloads over a fresh copy of the defaults, saves each accepted payload,
 * and schedules the next fetch from the refresh interval. The typed getters read the current
 * object with fallbacks, so the call order matters: set both services, then start, then
 * beginUpdatingConfig.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Observer;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAdConfiguration implements AdConfiguration, SelectAdsListener {

    /**
     * Maps each setting to its key in the merged JSON. The three per-format retry keys are not
     * top-level keys: they are looked up inside the nested object stored under shouldRetryLoad.
     */
    enum ConfigKeys {
        CONFIG_VERSION("madConfiguration.version"),
        CONFIG_REFRESH_INTERVAL("madConfiguration.refreshInterval"),
        ZADE_SDK_VERSION("zadeSDKVersion"),
        INC_CREDIT_VALIDATION_INITIAL_DELAY("incentivizedCreditValidationInitialDelay"),
        INC_CREDIT_VALIDATION_RETRY_DELAY_BASE("incentivizedCreditValidationRetryDelayBase"),
        INC_CREDIT_VALIDATION_RETRY_LIMIT("incentivizedCreditValidationRetryLimit"),
        INC_CREDIT_RETRY_INTERVAL("incentivizedCreditRetryInterval"),
        INC_CREDIT_RETRY_LIMIT("incentivizedCreditRetryLimit"),
        EVENT_RETRY_INTERVAL("eventRetryInterval"),
        EVENT_RETRY_LIMIT("eventRetryLimit"),
        EVENT_RECORD_MAX("eventRecordMax"),
        CLIENT_STORAGE_EXPIRATION("clientSideStorageValueExpiration"),
        SELECT_ADS_OUTPUT_FORMAT("selectAdsOutputFormat"),
        SELECT_ADS_MAX_LINE_ITEMS("selectAdsMaxLineItems"),
        BANNER_ROTATION_INTERVAL("defaultBannerRotationInterval"),
        DAP_ROTATION_INTERVAL("defaultDapRotationInterval"),
        INTERSTITIAL_TIMEOUT("defaultInterstitialTimeout"),
        INTERSTITIAL_CLOSE_DELAY("defaultInterstitialCloseDelay"),
        INTERSTITIAL_AD_FREQUENCY("interstitialAdFrequency"),
        BANNER_LOAD_DELAY("defaultBannerLoadDelay"),
        BANNER_TIMEOUT("defaultBannerTimeout"),
        BANNER_EXPIRY("defaultBannerExpiry"),
        REPORT_EVENTS("shouldReportEvents"),
        PRESTITIAL_LOAD_INTERVAL("prestitialLoadInterval"),
        MAX_BANNER_LINE_ITEMS("maxBannerLineItems"),
        MAX_INTERSTITIAL_LINE_ITEMS("maxInterstitialLineItems"),
        MAX_CUSTOMCONTENT_LINE_ITEMS("maxCustomContentLineItems"),
        PROVIDER_TIMEOUT("providerTimeout"),
        PRECACHE_TTL("precacheTTL"),
        REDIRECTOR_HOST("redirectorHost"),
        SHOULD_LOG_MOAT("shouldLogMoat"),
        DEVELOPMENT_MODE_ENABLED("developmentModeEnabled"),
        SHOULD_RETRY_LOAD("shouldRetryLoad"),
        SHOULD_RETRY_INTERSTITIAL_LOAD("interstitial"),
        SHOULD_RETRY_PRESTITIAL_LOAD("prestitial"),
        SHOULD_RETRY_REWARDED_LOAD("rewarded"),
        LOAD_TIMEOUT_SECONDS("loadTimeoutSeconds"),
        LOAD_RETRY_DURATION_SECONDS("loadRetryDurationSeconds"),
        LOAD_RETRY_BACKOFF_EXPONENT("loadRetryBackoffExponent"),
        SELECT_ADS_CACHE_ENABLED("selectAdsCacheEnable"),
        SELECT_ADS_CACHE_TTL("selectAdsCacheTTL"),
        SELECT_ADS_CACHE_BLACKLIST("selectAdsCacheBlacklist"),
        SELECT_ADS_CACHE_RETRY_MAX("selectAdsRetryMax"),
        SELECT_ADS_CACHE_RETRY_DELAY_INITIAL("selectAdsRetryDelayInitial"),
        SELECT_ADS_CACHE_RETRY_DELAY_MULTIPLIER("selectAdsRetryDelayMultiplier"),
        SELECT_ADS_CACHE_CONNECTION_TIMEOUT("selectAdsCacheConnectionTimeout"),
        MEMORY_THRESHOLD("memoryThreshold"),
        MEMORY_THRESHOLD_ENABLED("memoryThresholdEnabled"),
        MEMORY_FEATURE_ENABLED("memoryFeatureEnabled"),
        STANDIN_PAYLOAD("standInPayload"),
        STANDIN_PAYLOAD_TYPE("standInPayloadType");

        private String key;

        ConfigKeys(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private static final String LOG_TAG = DefaultAdConfiguration.class.getSimpleName();
    /**
     * Each slot's accepted payload is kept in its own preferences file. A save clears the file
     * first, so each file holds only the last accepted payload for its slot.
     */
    private static final String ADS_CONFIG_SHARED_PREFS = "com.meldelix.sdk.mobileads.AdConfiguration";
    private static final String XPROMO_CONFIG_SHARED_PREFS = "com.meldelix.sdk.mobileads.XPromoConfiguration";

    /**
     * Its value is a JSON mapping, stored either as an object or as a string;
     * getXPromoInstalledGames parses it from its string form.
     */
    private static final String XPROMO_CONFIG_GAMES_KEY = "launchMappings";
    /**
     * Both slot names are requested in every fetch, and they also form the fallback list returned
     * by getSelectAdsCacheBlacklist.
     */
    private static final String CONFIG_AD_SLOT = "ZAP_MAD_CONFIGURATION";
    private static final String XPROMO_CONFIG_AD_SLOT = "ZAP_MAD_XPROMO_CONFIGURATION";

    /**
     * Delay before the first fetch after beginUpdatingConfig; user-context changes reschedule with
     * no delay instead.
     */
    private static final int DELAY_IN_SECONDS = 5;

    /**
     * The handler is built from this thread's looper in start. Fetch scheduling, the pause flags
     * and preference writes are all posted to that handler, which keeps them in order on one
     * thread.
     */
    private final HandlerThread mHandlerThread;
    private Context mContext;
    private Handler mHandler;
    /**
     * Set by destroy. A selectAds request already in flight still calls back, but
     * onSelectAdsComplete returns before merging or rescheduling.
     */
    private boolean mDead = false;

    private AdRemoteService mRemoteService;
    private AdReportService mReportService;
    private SharedPreferences mPersistentConfig;
    private SharedPreferences mXPromoPersistentConfig;
    /**
     * Every getter reads this object. After start it is replaced as a whole rather than edited in
     * place: a new object is built and assigned only once complete. It starts empty, so getters
     * called before start return their fallbacks.
     */
    private JSONObject mMemoryConfig;
    /**
     * Raw asset text, reparsed on every completion so each merge starts from untouched defaults. A
     * key that the server stops sending therefore falls back to its default once the new payload
     * replaces the saved one.
     */
    private String mSettingsJsonString;
    private SelectConfigAdSlotRunnable mSelectConfigRunnable;
    /**
     * Both flags are only read and written inside runnables run by mHandler, so they need no lock.
     * mPendingFetch records that a fetch was skipped while paused.
     */
    private boolean mPaused;
    private boolean mPendingFetch;

    /**
     * Start time of the latest selectAds request. Each report call subtracts it from the current
     * time to get elapsed milliseconds.
     */
    private final AtomicLong mSelectAdsStartTime = new AtomicLong();

    private String mPlayerId;
    private int mSnid;
    private String mZid;
    private String mAppId;
    private int mClientId;

    /**
     * A change in the user context schedules a fetch with zero delay. postDelayed first removes
     * any fetch already waiting, so the change replaces a scheduled refresh rather than adding a
     * second one.
     */
    private final Observer<String> userContextObserver = new Observer<String>() {
        @Override
        public void onChanged(String s) {
            postDelayed(0);
        }
    };

    /**
     * Only stores the thread. The thread must already be running by the time start is called,
     * because HandlerThread.getLooper returns null for a thread that is not alive.
     */
    public DefaultAdConfiguration(HandlerThread handlerThread) {
        mMemoryConfig = new JSONObject();
        mHandlerThread = handlerThread;
    }

    @Override
    public void setRemoteService(AdRemoteService service) {
        this.mRemoteService = service;
    }

    @Override
    public void setReportService(AdReportService service) {
        mReportService = service;
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {}

    public AdReportService getReportService() {
        return mReportService;
    }

    public AdRemoteService getRemoteService() {
        return mRemoteService;
    }

    /**
     * If either service is missing, it logs and returns. That leaves mHandler and the runnable
     * unset and the memory config empty.
     */
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions clientConfigOptions) {

        if (mRemoteService == null) {
            AdLog.e(LOG_TAG, "Cannot start: RemoteService has not been set!");
            return;
        }

        if (mReportService == null) {
            AdLog.e(LOG_TAG, "Cannot start: ReportService has not been set!");
            return;
        }

        mContext = context;
        mHandler = new Handler(mHandlerThread.getLooper());

        // If the asset cannot be parsed, createJSONObjectFromConfigJson falls back to an empty
        // object, so only the saved values and the getters' own fallbacks remain.
        mSettingsJsonString = ZMobileAdUtils.readAssetTextFile(context, "default_settings.json");

        JSONObject defaultSettings = createJSONObjectFromConfigJson(mSettingsJsonString);

        mPersistentConfig = context.getSharedPreferences(ADS_CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);

        // Layering order is defaults, then saved ad config, then saved cross-promo config. A later
        // put overwrites the same key: if both files store providerTimeout, the cross-promo file's
        // value wins.
        copyPersistentToMemoryConfig(mPersistentConfig, defaultSettings);

        mXPromoPersistentConfig = context.getSharedPreferences(XPROMO_CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);

        copyPersistentToMemoryConfig(mXPromoPersistentConfig, defaultSettings);

        // Assigned only after both layers are copied, so readers never see a half-built object.
        mMemoryConfig = defaultSettings;

        mSelectConfigRunnable = new SelectConfigAdSlotRunnable();
    }

    /**
     * Registers for user-context changes before the first fetch is scheduled five seconds out.
     * Both steps rely on start having created the handler and runnable.
     */
    public void beginUpdatingConfig() {
        observeUserContextChange();
        postDelayed(DELAY_IN_SECONDS);
    }

    /**
     * The removal and the re-post run together on the handler thread, so at most one fetch
     * runnable is waiting at a time. Example: seconds 5 becomes a 5000 ms delay, computed as a
     * long.
     */
    private void postDelayed(final int seconds) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mSelectConfigRunnable);
                mHandler.postDelayed(mSelectConfigRunnable, seconds * 1000L) ;
            }
        });
    }

    /**
     * When paused, it only marks a pending fetch and does not reschedule itself; resume restarts
     * the cycle.
     */
    private class SelectConfigAdSlotRunnable implements Runnable {

        public void run() {
            if (mPaused) {
                mPendingFetch = true;
                return;
            }
            // One request id covers both slots' load reports and the single selectAds call, so
            // their events share an identifier.
            String requestId = UUID.randomUUID().toString();

            mReportService.reportLoadConfig(CONFIG_AD_SLOT, requestId);
            mReportService.reportLoadConfig(XPROMO_CONFIG_AD_SLOT, requestId);

            // Recorded just before the request, so the elapsed times reported on completion cover
            // the network round trip.
            mSelectAdsStartTime.set(System.currentTimeMillis());

            mRemoteService.selectAds(Arrays.asList(CONFIG_AD_SLOT, XPROMO_CONFIG_AD_SLOT), requestId, null, 1, DefaultAdConfiguration.this);
        }
    }

    /**
     * Called by the remote service with this object as listener. It resolves both slots, merges,
     * publishes the result, updates the ads manager's memory settings and always schedules the
     * next refresh.
     */
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> slotResults) {

        if (mDead) {
            return;
        }

        AdSlotResult adSlotResult = null;
        AdSlotResult xpromoSlotResult = null;

        // Null entries are skipped. If a slot name appears twice, the later result is used; a slot
        // with no result stays null and is reported as missing by its handler.
        for (AdSlotResult result : slotResults) {
            if (result == null) {
                continue;
            }

            if (CONFIG_AD_SLOT.equals(result.adSlotName)) {
                adSlotResult = result;
            } else if (XPROMO_CONFIG_AD_SLOT.equals(result.adSlotName)) {
                xpromoSlotResult = result;
            }
        }

        JSONObject adConfigJsonObject = handleAdConfig(adSlotResult);

        JSONObject xpromoJsonObject = handleXPromoConfig(xpromoSlotResult);

        // A fresh copy of the defaults is the base, so the earlier mMemoryConfig is never edited.
        JSONObject defaultConfig = createJSONObjectFromConfigJson(mSettingsJsonString);

        try {
            JSONObject memoryConfig = defaultConfig;

            // A valid payload overwrites matching default keys and replaces that slot's saved
            // file. Otherwise the last saved payload is layered instead. Example: a payload of
            // {"providerTimeout":10} sets 10 in memory and leaves only that key saved.
            if (adConfigJsonObject != null) {
                Iterator<String> keys = adConfigJsonObject.keys();
                String key = null;

                while (keys.hasNext()) {
                    key = keys.next();
                    memoryConfig.put(key, adConfigJsonObject.get(key));
                }

                saveConfigPayload(adConfigJsonObject, mPersistentConfig);
            } else {
                copyPersistentToMemoryConfig(mPersistentConfig, memoryConfig);
            }

            // Applied after the ad config, matching the order used in start, so a key present in
            // both sources takes the cross-promo value.
            if (xpromoJsonObject != null) {
                Iterator<String> keys = xpromoJsonObject.keys();
                String key = null;

                while (keys.hasNext()) {
                    key = keys.next();
                    memoryConfig.put(key, xpromoJsonObject.get(key));
                }

                saveConfigPayload(xpromoJsonObject, mXPromoPersistentConfig);
            } else {
                copyPersistentToMemoryConfig(mXPromoPersistentConfig, memoryConfig);
            }

            // Published only when every put above succeeded. A JSONException skips this line and
            // keeps the previous config.
            mMemoryConfig = memoryConfig;

            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Fetched client config data from server: " + getConfigVersion());
            }

            Log.i("ZADE", "ZADE SDK version 11.2.1");
            // The manager keeps the larger of its current threshold and the config value, with a
            // missing key counting as 0. Example: current 200 and config "150" leaves 200.
            MeldelixAdsManager.setMemoryThreshold(Math.max(MeldelixAdsManager.getMemoryThreshold(), getMemoryThreshold() != null ? Long.parseLong(getMemoryThreshold()) : 0));

            MeldelixAdsManager.setMemoryThresholdEnabled(MeldelixAdsManager.isMemoryThresholdEnabled() && getMemoryThresholdEnabled() != null ? Boolean.parseBoolean(getMemoryThresholdEnabled()) : false);

            // Replaced outright on every completion, false when the key is absent.
            MeldelixAdsManager.memoryFeatureEnabled = getMemoryFeatureEnabled() != null ? Boolean.parseBoolean(getMemoryFeatureEnabled()) : false;

            // Compares the server-advertised SDK version case-insensitively with the built-in one,
            // and only logs when they differ.
            String latestZADEVersion = getLatestZADEVersion();
            if (latestZADEVersion != null && !latestZADEVersion.equalsIgnoreCase("11.2.1")) {
                Log.i("ZADE", "New ZADE SDK available. Please update to version " + latestZADEVersion);
            }

            // Checked on every completion, so development mode starts whenever a merged config has
            // the flag on.
            if (isDevelopmentModeEnabled()) {
                DevelopmentModeController.start();
            }
        } catch (JSONException jsonException) {
            AdLog.e(LOG_TAG,"JSONException updating config", jsonException);
        }

        // Reached on success and failure alike, so fetching continues after bad results. The
        // interval is in seconds, so a refreshInterval of 300 waits 300000 ms. A missing key reads
        // as 0, which posts the next fetch with no delay.
        mHandler.postDelayed(mSelectConfigRunnable, getConfigRefreshInterval() * 1000L);
    }

    /**
     * Pending fetches are dropped and user-context changes stop triggering new ones; mDead also
     * silences any callback that arrives later.
     */
    public void destroy() {
        mDead = true;
        mHandler.removeCallbacks(mSelectConfigRunnable);
        stopObservingUserContextChange();
    }

    /**
     * Like the getters below, it reads the current object at call time and falls back when the key
     * is missing or cannot be coerced. org.json's opt methods parse numeric strings, so numbers
     * saved as strings still read back as numbers.
     */
    public String getConfigVersion() {
        return mMemoryConfig.optString(ConfigKeys.CONFIG_VERSION.getKey(), "<unknown>");
    }

    int getConfigRefreshInterval() {
        return mMemoryConfig.optInt(ConfigKeys.CONFIG_REFRESH_INTERVAL.getKey(), 0);
    }

    /**
     * Default half a second.
     */
    public double getIncentivizedCreditValidationInitialDelayInSeconds() {
        return mMemoryConfig.optDouble(ConfigKeys.INC_CREDIT_VALIDATION_INITIAL_DELAY.getKey(),
                                      0.5d);
    }

    public double getIncentivizedCreditValidationRetryDelayBase() {
        return mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_VALIDATION_RETRY_DELAY_BASE.getKey(),
                                   2);
    }

    public int getIncentivizedCreditValidationRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_VALIDATION_RETRY_LIMIT.getKey(),
                                   3);
    }

    public long getIncentivizedCreditRetryInterval() {
        return mMemoryConfig.optLong(ConfigKeys.INC_CREDIT_RETRY_INTERVAL.getKey(), 0);
    }

    public int getIncentivizedCreditRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_RETRY_LIMIT.getKey(), 0);
    }

    public int getEventRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.EVENT_RETRY_LIMIT.getKey(), 0);
    }

    public long getEventRetryInterval() {
        return mMemoryConfig.optLong(ConfigKeys.EVENT_RETRY_INTERVAL.getKey(), 0);
    }

    /**
     * Default cap of 100 when unset.
     */
    public int getEventRecordMax() {
        return mMemoryConfig.optInt(ConfigKeys.EVENT_RECORD_MAX.getKey(), 100);
    }

    public int getClientSideStorageValueExpiration() {
        return mMemoryConfig.optInt(ConfigKeys.CLIENT_STORAGE_EXPIRATION.getKey(), 0);
    }

    public String getSelectAdsOutputFormat() {
        return mMemoryConfig.optString(ConfigKeys.SELECT_ADS_OUTPUT_FORMAT.getKey(), null);
    }

    public int getSelectAdsMaxLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_MAX_LINE_ITEMS.getKey(), 0);
    }

    public int getDefaultBannerRotationInterval() {
        return mMemoryConfig.optInt(ConfigKeys.BANNER_ROTATION_INTERVAL.getKey(), 0);
    }

    public int getDefaultDapRotationInterval() {
        return mMemoryConfig.optInt(ConfigKeys.DAP_ROTATION_INTERVAL.getKey(), 0);
    }

    public int getDefaultInterstitialCloseDelaySeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_CLOSE_DELAY.getKey(), 0);
    }

    public int getDefaultInterstitialTimeoutSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_TIMEOUT.getKey(), 0);
    }

    public int getDefaultInterstitialAdFrequency() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_AD_FREQUENCY.getKey(), 0);
    }

    public long getDefaultBannerLoadDelaySeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_LOAD_DELAY.getKey(), 0L);
    }

    public long getDefaultBannerTimeoutSeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_TIMEOUT.getKey(), 0L);
    }

    public long getDefaultBannerExpirySeconds() { return mMemoryConfig.optLong(ConfigKeys.BANNER_EXPIRY.getKey(), 0L);}

    public boolean shouldReportEvents() { return mMemoryConfig.optBoolean(ConfigKeys.REPORT_EVENTS.getKey(), true); }

    public int getDefaultPrestitialLoadIntervalSeconds() { return mMemoryConfig.optInt(ConfigKeys.PRESTITIAL_LOAD_INTERVAL.getKey(), 0); }

    public int getProviderTimeout() { return mMemoryConfig.optInt(ConfigKeys.PROVIDER_TIMEOUT.getKey(), 0); }

    public int getMaxBannerLineItems() { return mMemoryConfig.optInt(ConfigKeys.MAX_BANNER_LINE_ITEMS.getKey(), 0); }

    public int getMaxInterstitialLineItems() { return mMemoryConfig.optInt(ConfigKeys.MAX_INTERSTITIAL_LINE_ITEMS.getKey(), 0); }

    public int getMaxCustomContentLineItems() { return mMemoryConfig.optInt(ConfigKeys.MAX_CUSTOMCONTENT_LINE_ITEMS.getKey(), 0); }

    /**
     * Default 3600 when unset.
     */
    public int getPrecacheTTL() { return mMemoryConfig.optInt(ConfigKeys.PRECACHE_TTL.getKey(), 3600); }

    public String getRedirectorHost() { return mMemoryConfig.optString(ConfigKeys.REDIRECTOR_HOST.getKey(), null); }

    /**
     * optString returns a JSONObject value in its string form, so this parses whether the mapping
     * came fresh from the server or was saved as a string. The helper decides which ids to return
     * using mContext, so start must have run. A parse failure yields an empty list.
     */
    public List<Long> getXPromoInstalledGames() {
        List<Long> xpromoInstalledGames = new ArrayList<Long>();
        JSONObject launchMappingsJo = null;
        try {
            launchMappingsJo = new JSONObject(mMemoryConfig.optString(XPROMO_CONFIG_GAMES_KEY, "{}"));
            xpromoInstalledGames.addAll(ConfigHelper.getInstalledXPromoGames(mContext, launchMappingsJo));
        } catch (JSONException jsonException) {
            AdLog.e(LOG_TAG, "Unable to create JSON from stored XPromo Games", jsonException);
        }

        return xpromoInstalledGames;
    }

    public boolean isDevelopmentModeEnabled() {
        return mMemoryConfig.optBoolean(ConfigKeys.DEVELOPMENT_MODE_ENABLED.getKey(), false);
    }

    public String getLatestZADEVersion() { return mMemoryConfig.optString(ConfigKeys.ZADE_SDK_VERSION.getKey(), null); }

    public boolean shouldLogMoat() { return mMemoryConfig.optBoolean(ConfigKeys.SHOULD_LOG_MOAT.getKey(), false); }

    /**
     * The three retry flags read from the nested shouldRetryLoad object. If that object is absent,
     * an empty one is used, so each flag is false.
     */
    public boolean shouldRetryInterstitialLoad() {
        return getRetryLoadData().optBoolean(ConfigKeys.SHOULD_RETRY_INTERSTITIAL_LOAD.getKey(), false);
    }

    public boolean shouldRetryPrestitialLoad() {
        return getRetryLoadData().optBoolean(ConfigKeys.SHOULD_RETRY_PRESTITIAL_LOAD.getKey(), false);
    }

    public boolean shouldRetryRewardedLoad() {
        return getRetryLoadData().optBoolean(ConfigKeys.SHOULD_RETRY_REWARDED_LOAD.getKey(), false);
    }

    public long getLoadTimeoutSeconds() {
        return mMemoryConfig.optLong(ConfigKeys.LOAD_TIMEOUT_SECONDS.getKey(), 60);
    }

    public long getLoadRetryDurationSeconds() {
        return mMemoryConfig.optLong(ConfigKeys.LOAD_RETRY_DURATION_SECONDS.getKey(), 1);
    }

    /**
     * Stored as a double and narrowed to float; default 2.
     */
    public float getLoadRetryBackoffExponent() {
        return (float)mMemoryConfig.optDouble(ConfigKeys.LOAD_RETRY_BACKOFF_EXPONENT.getKey(), 2);
    }

    public boolean isSelectAdsCacheEnabled() {
        return mMemoryConfig.optBoolean(ConfigKeys.SELECT_ADS_CACHE_ENABLED.getKey(), false);
    }

    public long getSelectAdsCacheTTL() {
        return mMemoryConfig.optLong(ConfigKeys.SELECT_ADS_CACHE_TTL.getKey(), 60L);
    }

    /**
     * Null or empty names in the configured array are dropped. If the key is missing or not an
     * array, the two configuration slot names are returned as a fixed-size list.
     */
    public List<String> getSelectAdsCacheBlacklist() {
        JSONArray jsonArray = mMemoryConfig.optJSONArray(ConfigKeys.SELECT_ADS_CACHE_BLACKLIST.getKey());
        if (jsonArray != null) {
            final int len = jsonArray.length();
            final List<String> list = new ArrayList<>(len);
            String slotName;
            for (int i = 0; i < len; i++) {
                slotName = jsonArray.optString(i);
                if (slotName != null && !slotName.isEmpty()) {
                    list.add(slotName);
                }

            }
            return list;
        }

        return Arrays.asList(
                CONFIG_AD_SLOT,
                XPROMO_CONFIG_AD_SLOT
        );
    }

    public int getSelectAdsRetryMax() {
        return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_CACHE_RETRY_MAX.getKey(), 3);
    }

    public long getSelectAdsRetryDelayInitial() {
        return mMemoryConfig.optLong(ConfigKeys.SELECT_ADS_CACHE_RETRY_DELAY_INITIAL.getKey(), 5);
    }

    public double getSelectAdsRetryDelayMultiplier() {
        return mMemoryConfig.optDouble(ConfigKeys.SELECT_ADS_CACHE_RETRY_DELAY_MULTIPLIER.getKey(), 1.2d);
    }

    public int getSelectAdsCacheConnectionTimeout() {
        return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_CACHE_CONNECTION_TIMEOUT.getKey(), 0);
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public void setPlayerId(String uid) {
        mPlayerId = uid;
    }

    public int getSnid() {
        return mSnid;
    }

    public void setSnid(int snid) {
        mSnid = snid;
    }

    public String getZid() {
        return mZid;
    }

    public void setZid(String zid) {
        mZid = zid;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public int getClientId() {
        return mClientId;
    }

    public void setClientId(int clientId) {
        mClientId = clientId;
    }

    /**
     * Never returns null, so callers can read from the result directly.
     */
    private JSONObject getRetryLoadData() {
        JSONObject data = mMemoryConfig.optJSONObject(ConfigKeys.SHOULD_RETRY_LOAD.getKey());
        if (data == null) {
            data = new JSONObject();
        }
        return data;
    }

    /**
     * These values are returned as strings for the caller to parse; optString turns a numeric JSON
     * value such as 150 into "150".
     */
    public String getMemoryThresholdEnabled() {
        return mMemoryConfig.optString(ConfigKeys.MEMORY_THRESHOLD_ENABLED.getKey(), null);
    }

    public String getMemoryThreshold() {
        return mMemoryConfig.optString(ConfigKeys.MEMORY_THRESHOLD.getKey(), null);
    }

    public String getMemoryFeatureEnabled() {
        return mMemoryConfig.optString(ConfigKeys.MEMORY_FEATURE_ENABLED.getKey(), null);
    }

    public String getStandInPayload() {
        return mMemoryConfig.optString(ConfigKeys.STANDIN_PAYLOAD.getKey(), null);
    }

    public String getStandInPayloadType() {
        return mMemoryConfig.optString(ConfigKeys.STANDIN_PAYLOAD_TYPE.getKey(), null);
    }

    /**
     * The checks run in this order: missing result, non-empty unfulfilled bitmask, missing ad,
     * failed validation, JSON parse. Each failure is reported with elapsed milliseconds (start
     * 1000, now 1250 gives 250) and returns null, which makes the caller fall back to the saved
     * file. Only a successful parse reports a loaded config.
     */
    private JSONObject handleXPromoConfig(AdSlotResult adSlotResult) {

        if (adSlotResult == null) {
            // The result passed here is the null that was just tested.
            mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.NoSelectAdsResult,
                    "no select ads result"
            );

            return null;
        } else if (!TextUtils.isEmpty(adSlotResult.serverUnfulfilledBitmask)) {
            mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.Unfulfilled,
                    "config was unfulfilled"
            );

            return null;
        }

        if (adSlotResult.ad == null) {
                mReportService.reportFailedLoadConfig(
                        XPROMO_CONFIG_AD_SLOT,
                        adSlotResult,
                        System.currentTimeMillis() - mSelectAdsStartTime.get(),
                        AdEvent.FailedLoadAdCause.InvalidSelectAdsResult,
                        "select ads result was invalid"
                );

                return null;
        }

        AdValidation adValidation = validateConfigSlot(adSlotResult.ad);
        if (!adValidation.isValid()) {
            mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.LoadLineItemFailed,
                    adValidation.errorMessage
            );

            return null;
        }

        // Validation has already ensured the first content exists and has a non-empty payload.
        String payload = adSlotResult.ad.getFirstAdContent().getPayload();

        JSONObject newXPromoConfig = null;

        try {
            newXPromoConfig = new JSONObject(payload);
            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, newXPromoConfig.toString());
            }

            mReportService.reportLoadedConfig(adSlotResult.ad, System.currentTimeMillis() - mSelectAdsStartTime.get());
        } catch (JSONException jsonException) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG,"Failed to process config from server: " + adSlotResult.ad.getFirstAdContent().getPayload(), jsonException);
            }

            mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.LoadLineItemFailed,
                    jsonException.getMessage()
            );
        }

        // Null when parsing failed; the failure has already been reported.
        return newXPromoConfig;
    }

    /**
     * Runs the same checks, reports and fallback as handleXPromoConfig, but under the main
     * configuration slot name; its result is merged before the cross-promo one.
     */
    private JSONObject handleAdConfig(AdSlotResult adSlotResult) {

        if (adSlotResult == null) {
            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.NoSelectAdsResult,
                    "no select ads result"
            );

            return null;
        } else if (!TextUtils.isEmpty(adSlotResult.serverUnfulfilledBitmask)) {
            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.Unfulfilled,
                    "config was unfulfilled"
            );

            return null;
        }

        if (adSlotResult.ad == null) {
            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.InvalidSelectAdsResult,
                    "select ads result was invalid"
            );

            return null;
        }

        AdValidation adValidation = validateConfigSlot(adSlotResult.ad);
        if (!adValidation.isValid()) {
            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.LoadLineItemFailed,
                    adValidation.errorMessage
            );

            return null;
        }

        String payload = adSlotResult.ad.getFirstAdContent().getPayload();

        JSONObject newAdConfig = null;

        try {
            newAdConfig = new JSONObject(payload);

            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, newAdConfig.toString());
            }

            mReportService.reportLoadedConfig(adSlotResult.ad, System.currentTimeMillis() - mSelectAdsStartTime.get());
        } catch (JSONException jsonException) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG,"Failed to process config from server: " + adSlotResult.ad.getFirstAdContent().getPayload(), jsonException);
            }

            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.LoadLineItemFailed,
                    jsonException.getMessage()
            );
        }

        return newAdConfig;
    }

    /**
     * The checks form an else-if chain, so only the first failing check sets a message. The slot
     * type, creative type and payload are checked in that order.
     */
    private AdValidation validateConfigSlot(final LineItem ad) {
        AdValidation adValidation = new AdValidation();

        if (ad.getAdSlotType() != LineItem.AdSlotType.Configuration) {
            adValidation.errorMessage = "wrong ad slot type";
        } else if (ad.getAdCreativeType() != LineItem.AdCreativeType.Configuration) {
            adValidation.errorMessage = "wrong creative type";
        } else if (ad.getFirstAdContent() == null || TextUtils.isEmpty(ad.getFirstAdContent().getPayload())) {
            adValidation.errorMessage = "content payload is empty";
        }

        return adValidation;
    }


    /**
     * Never returns null: a parse failure is logged and replaced by an empty object, so callers
     * can merge into the result without checks.
     */
    private JSONObject createJSONObjectFromConfigJson(String jsonString) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException jsonException) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to parse config JSON", jsonException);
            }
        }

        if (json == null) {
            json = new JSONObject();
        }

        return json;
    }

    /**
     * Every saved entry is put into the target, overwriting keys already there. It locks the same
     * preferences object that saveConfigPayload locks while rewriting, so a copy cannot run
     * between a save's clear and its commit. An entry that JSON rejects is logged and skipped.
     */
    private void copyPersistentToMemoryConfig(SharedPreferences persistentConfig, JSONObject memoryConfig) {
        if (persistentConfig == null) {
            return;
        }

        synchronized(persistentConfig) {
            for (Map.Entry<String, ?> item : persistentConfig.getAll().entrySet()) {
                String key = item.getKey();
                Object value = item.getValue();

                try {
                    memoryConfig.put(key, value);
                } catch (JSONException jsonException) {
                    if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, String.format("Failed to store memory config %s=%s", key, value));
                    }
                }
            }
        }
    }

    /**
     * The write is posted to the handler thread, so it may finish after the merge that triggered
     * it. Clearing first drops keys the new payload lacks. Doubles, arrays and objects are saved
     * as strings, so they return as strings on the next copy; for example 1.5 is saved as "1.5"
     * and optDouble later reads 1.5.
     */
    private synchronized void saveConfigPayload(final JSONObject payload, final SharedPreferences config) {
        if (config == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(config) {
                    SharedPreferences.Editor editor = config.edit();
                    editor.clear();

                    Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = payload.opt(key);
                        if (value == null) {
                            // This should never get called since we are in the keys loop
                            continue;
                        } else if (value instanceof String) {
                            editor.putString(key, (String) value);
                        } else if (value instanceof Integer) {
                            editor.putInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            editor.putLong(key, (long) value);
                        } else if (value instanceof Boolean) {
                            editor.putBoolean(key, (boolean) value);
                        } else if (value instanceof Float) {
                            editor.putFloat(key, (float) value);
                        } else if (value instanceof Double) {
                            editor.putString(key, value.toString());
                        } else if (value instanceof JSONArray) {
                            editor.putString(key, value.toString());
                        } else if (value instanceof JSONObject) {
                            editor.putString(key, value.toString());
                        }
                    }

                    // commit writes to disk synchronously on the handler thread before the lock is
                    // released.
                    editor.commit();
                }
            }
        });
    }

    /**
     * Posted rather than set directly, so the flag changes in order with any fetch already queued
     * on the handler. It has no effect before start.
     */
    @Override
    public void pause() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPaused = true;
                }
            });
        }
    }

    /**
     * A fetch skipped while paused is run at once, replacing any scheduled one. Without a pending
     * fetch, the existing schedule is left as it is.
     */
    @Override
    public void resume() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If we have a pending fetch, execute select ads immediately
                    mPaused = false;

                    if (mPendingFetch) {
                        mPendingFetch = false;
                        mHandler.removeCallbacks(mSelectConfigRunnable);
                        mHandler.post(mSelectConfigRunnable);
                    }
                }
            });
        }
    }

    /**
     * Registers only if a user context exists at this moment; if none does yet, later changes are
     * not observed.
     */
    private void observeUserContextChange() {
        if (getUserContext() != null) {
            getUserContext().getOnChangedNotifier().observeForever(userContextObserver);
        }
    }

    private void stopObservingUserContextChange() {
        if (getUserContext() != null) {
            getUserContext().getOnChangedNotifier().removeObserver(userContextObserver);
        }
    }

    /**
     * Walks the manager's context on each call, returning null when either link is missing.
     */
    private UserContext getUserContext() {
        if (MeldelixAdsManager.getZadeContext() != null && MeldelixAdsManager.getZadeContext().getUserContext() != null) {
            return MeldelixAdsManager.getZadeContext().getUserContext();
        } else {
            return null;
        }
    }
}
