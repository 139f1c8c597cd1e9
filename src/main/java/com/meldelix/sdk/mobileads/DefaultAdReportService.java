/*
 * Turns ad lifecycle calls into named AdEvent records with key/value fields and queues them for
 * upload on a supplied handler thread. Each public report method builds an event, often copies
 * identifiers from a LineItem or AdSlotResult through the add…FieldsToEvent helpers, and passes it
 * to reportEvent, catching and logging any Exception raised along the way so the caller never sees
 * it. Until start runs, events are buffered in mStartupEvents. start creates the uploader and
 * handler, posts a storage reset, replays the buffer and asks the uploader to send. On the handler
 * thread an event is stored only if the configuration allows reporting, and events queued with
 * shouldFlush trigger an immediate upload request.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.adquality.AdQualityInitErrorCode;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ClientParameters;
import com.meldelix.sdk.mobileads.util.TrackingUrlList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Instances hold no lock of their own; ordering between stored events comes from the single looper
 * of the supplied handler thread, which runs posted tasks one at a time in the order they were
 * posted.
 */
class DefaultAdReportService
    implements AdReportService
{
    /**
     * Text that doubleToStringDefaultZero returns for a null value, so a missing revenue is still
     * sent as "0" rather than left out.
     */
    private static final String ZERO = "0";

    /**
     * Used as the AdLog tag and also handed to TrackingUrlList in pingTrackingUrls.
     */
    private static final String LOG_TAG = DefaultAdReportService.class.getSimpleName();

    /**
     * The remote service, local storage and configuration are all passed to AdEventUploader in
     * start; storage and configuration are also used directly by the tasks that reportEvent posts.
     */
    private final AdRemoteService mRemoteService;
    private final AdLocalStorage mLocalStorage;
    /**
     * Read on the handler thread for every event through shouldReportEvents, and on the caller's
     * thread by reportClick for the redirector host.
     */
    private final AdConfiguration mConfig;
    /**
     * Created in start and set back to null in destroy; pause, resume and destroy check for null,
     * so they do nothing before start or after destroy. flush uses it without a check, and flush
     * only runs from tasks posted through mHandler, which start assigns after creating the
     * uploader.
     */
    private AdEventUploader mEventUploader;
    /**
     * start calls getLooper on this thread; HandlerThread.getLooper returns null for a thread that
     * was never started and waits for the looper of a thread that is still starting, so the thread
     * must be started before start is called.
     */
    private final HandlerThread mHandlerThread;
    /**
     * Null until start; reportEvent treats null as not started and buffers the event instead of
     * posting it.
     */
    private Handler mHandler;

    /**
     * Holds events reported before start, in report order, so they can be replayed once a handler
     * exists.
     */
    private List<AdEvent> mStartupEvents;

    public interface MediatorInitializedKeys {
        String SDK_VERSION = "sdkVersion";
        String ADAPTER_VERSION = "adapterVersion";
    }

    /**
     * Field names written into events. The colon-joined names such as adGroupId:adGroupName,
     * precision:country and networkName:adUnitFormat pair with values that reportImpressionIlrd
     * joins with ':' in the same order, so a key and its value format have to change together.
     */
    private interface EventKeys {
        String ACTIVITY_ID = "activityId";
        String AD_GROUP_ID = "adGroupId";
        String AD_GROUP_ID_AD_GROUP_NAME = "adGroupId:adGroupName";
        String AD_SLOT_NAME = "adSlotName";
        String AD_SLOT_TYPE = "adSlotType";
        String AD_SLOT_NAMES = "adSlotNames";
        String AD_TRACKING_STATUS = "ad.tracking.status";
        String APP_VERSION = "app.version";
        String ATTEMPT_MS = "attemptMs";
        String AUTH_MS = "authMs";
        String AVAILABLE_MB = "availableMB";
        String BACKGROUND_MS = "backgroundMs";
        String BANNER_SIZE = "bannerSize";
        String CACHED_RESULT_DURATION = "cachedResultDuration";
        String CANCELLED = "cancelled";
        String CACHED_MS = "cachedMs";
        String CAUSE = "cause";
        String CLIENT_VERSION = "client.version";
        String COUNTRY = "country";
        String CONFIRMED = "confirmed";
        String CREATIVE_ID = "creativeId";
        String CREATIVE_TYPE = "creativeType";
        String CUSTOM_DATA_LENGTH = "customDataLength";
        String DEVICE_MAKE_MODEL = "device.make.model";
        String DEVICE_THRESHOLD_MB = "deviceThresholdMB";
        String DISPLAY_MS = "displayMs";
        String DISPLAY_STATE = "displayState";
        String DURATION = "duration";
        String DURATION_MS = "durationMs";
        String FAILED_COUNT = "failed.count";
        String FAILURE_CAUSE = "failureCause";
        String FIRST_REPORT = "firstReport";
        String GDPR_STATUS = "gdpr.status";
        String HAS_DELEGATE = "hasDelegate";
        String HELIUM_SESSION_ID = "helium.session_id";
        String IMPRESSION_COUNT = "impressionCount";
        String IMPRESSION_ID = "impressionId";
        String INITIALIZED = "initialized";
        String IN_PROGRESS_COUNT = "in_progress.count";
        String IS_PRECACHE = "isPrecache";
        String IS_REUSE = "isReuse";
        String LAST_PROVIDER_ERROR = "lastProviderError";
        String LINE_ITEMS_ATTEMPTED = "lineItemsAttempted";
        String LINE_ITEM_ID = "lineItemId";
        String LOADED_ITEMS_SIZE = "loadedItemsSize";
        String LOAD_CREATIVE_MS = "loadCreativeMs";
        String LOAD_MS = "loadMs";
        String LOAD_STATE = "loadState";
        String MESSAGE = "message";
        String NETWORK_LINE_ITEM_ID = "networkLineItemId";
        String NETWORK_NAME_AD_UNIT_FORMAT = "networkName:adUnitFormat";
        String NETWORK_REQUEST_ID = "networkRequestId";
        String NETWORK_TYPE = "networkType";
        String NETWORK_SDKS = "networkSDKs";
        String NOTIFY_COUNT = "notifyCount";
        String PARTNER_FAILURE = "partner.failure";
        String PARTNER_INCOMPLETE = "partner.incomplete";
        String PARTNER_SKIPPED = "partner.skipped";
        String PAUSE_MS = "pauseMs";
        String PRECISION_COUNTRY = "precision:country";
        String PREPARE_SELECT_ADS_MS = "prepareSelectAdsMs";
        String PREVIOUS_IMPRESSION_ID = "previousImpressionId";
        String PRECACHE_MS = "precacheMs";
        String PROVIDER_ID = "providerId";
        String REMAINING = "remaining";
        String REQUEST_ID = "requestId";
        String RESTART_STATE = "restartState";
        String REVENUE = "revenue";
        String RETRIES = "retries";
        String RETRY_LIMIT = "retryLimit";
        String ROTATION_COUNT = "rotationCount";
        String ROTATION_MS = "rotationMs";
        String SDK_MEDIATOR = "sdk.mediator";
        String SDK_VERSION = "sdk.version";
        String SECOND_AD_SLOT_NAME = "secondAdSlotName";
        String SECOND_BID = "secondBid";
        String SELECT_ADS_MS = "selectAdsMs";
        String SHOW_CREATIVE_MS = "showCreativeMs";
        String SIZE = "size";
        String SKIPPED_COUNT = "skipped.count";
        String SLOT_COUNT = "slotCount";
        String START_COUNT = "startCount";
        String START_MS = "startMs";
        String SURFACE_NAME = "surfaceName";
        String THRESHOLD_MB = "thresholdMB";
        String TOTAL_DEVICE_MB = "totalDeviceMB";
        String UDID = "udid";
        String UNFULFILLED_CAUSE = "unfulfilledCause";
        String UNITY_VERSION = "unityVersion";
        String URL = "url";
        String USED_MB = "usedMB";
        String USER_ID_LENGTH = "userIdLength";
        String WINNING_AD_SLOT_NAME = "winningAdSlotName";
        String WINNING_REASON = "winningReason";
        String ZADE_EXPERIMENT = "zade.experiment";
    }

    /**
     * Event type strings passed to the AdEvent constructor; they are sent exactly as written, so
     * the mix of camelCase and snake_case names is part of the reported data.
     */
    private interface EventNames {
        String LOAD_LINE_ITEM = "loadLineItem";
        String FAILED_LOAD_LINE_ITEM = "failedLoadLineItem";
        String LOADED_AD = "loadedAd";
        String LOADED_AD_DETAILS = "loadedAdDetails";
        String FAILED_LOAD_AD = "failedLoadAd";
        String CONTINUE_LOADING_AD = "continueLoadingAd";
        String LOAD_AD = "loadAd";
        String RESTART_LOAD_AD = "restartLoadAd";
        String ATTEMPT_AD = "attemptAd";
        String SKIPPED_AD = "skippedAd";
        String FAILED_AD = "failedAd";
        String FAILED_AD_DETAILS = "failedAdDetails";
        String BACKGROUNDED_AD = "backgroundedAd";
        String RESUMED_AD = "resumedAd";
        String DISPLAYED_AD = "displayedAd";
        String DISMISSED_AD = "dismissedAd";
        String ENABLE_ROTATION = "enableRotation";
        String DISABLE_ROTATION = "disableRotation";
        String STOPPED_ROTATION = "stoppedRotation";
        String CLICK = "click";
        String CLIENT_AUCTION = "clientAuction";
        String CLIENT_AUCTION_RESULT = "clientAuctionResult";
        String CLICK_DETAILS = "click_details";
        String BANNER_EXPAND_DETAILS = "banner_expand_details";
        String BANNER_COLLAPSE_DETAILS = "banner_collapse_details";
        String CONSENT = "gdpr_consent";
        String INITIALIZED = "initialized";
        String INITIALIZED_DETAILS = "initializedDetails";
        String NETWORKS_INITIALIZED = "networksInitialized";
        String MOBILE_SESSION_START = "mobileSessionStart";
        String NETWORKS_FAILED = "networks_failed";
        String NETWORKS_SKIPPED = "networks_skipped";
        String NETWORKS_INCOMPLETE = "networks_incomplete";
        String UNFULFILLED = "unfulfilled";
        String UNAVAILABLE = "unavailable";
        String SELECT_ADS_COMPLETED = "selectAdsCompleted";
        String SELECT_ADS_FAILED = "selectAdsFailed";
        String HIDDEN_IMPRESSION = "hiddenImpression";
        String IMPRESSION = "impression";
        String IMPRESSION_DETAILS = "impression_details";
        String IMPRESSION_SURFACED = "impression_surfaced";
        String IMPRESSION_ILRD = "impression_ilrd";
        String DISCARDED_AD = "discardedAd";
        String SELECT_ADS_CACHE_REQUEST = "selectAdsCacheRequest";
        String SELECT_ADS_CACHE_REQUEST_COMPLETED = "selectAdsCacheRequestCompleted";
        String SELECT_ADS_CACHE_REQUEST_FAILED = "selectAdsCacheRequestFailed";
        String ACTIVITY_CANCEL_DIALOG = "activity_cancel_dialog";
        String ACTIVITY_STOP_TIME = "activity_stop_time";
        String ACTIVITY_REWARD_VALIDATION_STARTED = "activity_reward_validation_started";
        String ACTIVITY_REWARD_VALIDATION_SUCCESS = "activity_reward_validation_success";
        String ACTIVITY_REWARD_VALIDATION_FAILED = "activity_reward_validation_failed";
        String ACTIVITY_CLIENT_COMPLETE = "activity_client_complete";
        String ACTIVITY_STARTED = "activity_started";

        /**
         * START through COMPLETE are chosen by reportQuartile for quartile values 0 to 4, in that
         * order.
         */
        String START = "start";
        String FIRST_QUARTILE = "firstQuartile";
        String MIDPOINT = "midpoint";
        String THIRD_QUARTILE = "thirdQuartile";
        String COMPLETE = "complete";
        String SHOW_LINE_ITEM = "showLineItem";
        String PROMPTED = "prompted";
        String PROMPT_ACCEPT = "prompt_accept";
        String SURFACED = "surfaced";
        String SURFACE_CLICK = "surface_click";
        String INCENTIVIZED_CREDIT_NOTIFY = "incentivizedCreditNotify";
        String INCENTIVIZED_CREDIT_PROCESSED = "incentivizedCreditProcessed";
        String STOP = "stop";
        String REWARD_SSV_OPTIONS = "rewardSSVOptions";
        String LOAD_CONFIG = "loadConfig";
        String FAILED_LOAD_CONFIG = "failedLoadConfig";
        String LOADED_CONFIG = "loadedConfig";
        String MEMORY_STAT = "memoryStat";
        String AD_QUALITY_INITIALIZED = "aqInitialized";
    }

    /**
     * The constructor for this class.
     * @param remoteService AdRemoteService
     * @param localStorage AdLocalStorage
     * @param config AdConfiguration
     * @param handlerThread thread whose looper runs the event reporting
     */
    DefaultAdReportService(final AdRemoteService remoteService, final AdLocalStorage localStorage, final AdConfiguration config,
                           final HandlerThread handlerThread) {
        mRemoteService = remoteService;
        mLocalStorage = localStorage;
        mConfig = config;
        mHandlerThread = handlerThread;
        // A synchronized list lets report calls from different threads append before start without
        // corrupting the list's internal state.
        mStartupEvents = Collections.synchronizedList(new ArrayList<AdEvent>());
    }


    @Override
    public void start(final Context context, final AdsDelegate adsDelegate, final ClientConfigOptions clientConfigOptions) {
        // The uploader and the handler both get the same handler thread's looper. The uploader is
        // built before mHandler is assigned, so any task posted through mHandler finds
        // mEventUploader already set when it calls flush.
        mEventUploader = new AdEventUploader(mRemoteService, mLocalStorage, mConfig, mHandlerThread.getLooper());
        // Assigning mHandler switches reportEvent from buffering to posting; from here on, new
        // reports go straight to the looper and are never added to mStartupEvents.
        mHandler = new Handler(mHandlerThread.getLooper());

        // Resets the locally stored events before the pre-start events are reported again below
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLocalStorage.resetAllEvents();
            }
        });

        // mStartupEvents holds the events reported before start
        for (AdEvent adEvent : mStartupEvents) {
            reportEvent(adEvent);
        }
        // With mHandler now set, reportEvent never adds to this list again, so after this clear it
        // stays empty.
        mStartupEvents.clear();

        // Let's send the ones just cached above
        mEventUploader.sendEventsImmediately();

    }

    @Override
    public void destroy() {
        // The null check makes a destroy before start, or a second destroy, do nothing; only the
        // uploader is shut down and released here.
        if (null != mEventUploader) {
            mEventUploader.shutdown();
            mEventUploader = null;
        }
    }

    /**
     * Queues the event without forcing a flush
     * @param event to be recorded
     */
    private void reportEvent(AdEvent event) {
        // Default path for most report methods: the event is stored without asking the uploader
        // for an immediate send.
        reportEvent(event, false);
    }

    /**
     * Optionally flush the event (most critical events should be flushed) */
    private void reportEvent(final AdEvent event, final boolean shouldFlush) {
        // Reads the field once, so the null check and the post below use the same Handler
        // reference.
        final Handler handler = mHandler;
        // Buffered events skip the shouldReportEvents check and the verbose log here; both happen
        // later, when start replays them through this method.
        if (handler == null) {
            // if event tracking happens before start, let's store them here
            mStartupEvents.add(event);
            return;
        }
        // The event object is captured by the task and stored on the handler thread, so the caller
        // should not keep changing it after the report call returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the handler thread when the task runs, so a configuration change
                // between posting and running applies to events already queued.
                boolean shouldReport = mConfig.shouldReportEvents();
                if (shouldReport) {
                    mLocalStorage.addEvent(event);
                    // flush runs only when the event was stored, so with reporting turned off even
                    // a flushed event type causes no upload request.
                    if (shouldFlush) {
                        flush(); // Try to send all stored events
                    }
                }

                // Logging happens whether or not the event was stored; an event that was not
                // stored gets the "(NOT UPLOADED) " prefix in the log line.
                if (AdLog.isEnabled()) {
                    String prefix = (shouldReport ? "" : "(NOT UPLOADED) "); // Log if not uploaded!
                    AdLog.v(LOG_TAG, prefix + event.toString());
                }
            }
        });
    }
    /**
     * Flushes all events
     */
    private void flush() {
        // Always reached from inside a task on the handler thread, after the event that requested
        // it has been added to storage.
        if (AdLog.isEnabled()) {
            AdLog.v(LOG_TAG, "Forcing flush of Report Events");
        }
        mEventUploader.sendEventsImmediately();
    }
    //************************************************************
    // Cached event helper methods
    //************************************************************


    private static void addSelectAdsResultFieldsToEvent(AdEvent event, AdSlotResult adSlotResult) {
        // Shorthand that copies creative-specific fields as well; reportFailedLoadAd and
        // reportContinueLoadAd call the three-argument form with false instead.
        addSelectAdsResultFieldsToEvent(event, adSlotResult, true);
    }

    /**
     * Copies fields from adSlotResult.ad first, then fills slot name, message and request id from
     * the result itself only where the event has none. Because the line item goes first, a slot
     * name or request id found on the ad takes precedence over the one on the result. A null event
     * or null result leaves the event unchanged.
     */
    private static void addSelectAdsResultFieldsToEvent(AdEvent event, AdSlotResult adSlotResult, boolean includeCreativeSpecifics) {
        if (event != null) {
            if (adSlotResult != null) {
                addAdModelFieldsToEvent(event, adSlotResult.ad, includeCreativeSpecifics);
                if (!event.hasKey(EventKeys.AD_SLOT_NAME) && (adSlotResult.adSlotName != null)) {
                    event.set(EventKeys.AD_SLOT_NAME, adSlotResult.adSlotName);
                }

                // Callers such as reportFailedAd and reportFailedLoadConfig set MESSAGE before
                // calling here, so the result's errorMessage is used only where no message was set
                // earlier.
                if (!event.hasKey(EventKeys.MESSAGE) && (adSlotResult.errorMessage != null)) {
                    event.set(EventKeys.MESSAGE, adSlotResult.errorMessage);
                }

                if (!event.hasKey(EventKeys.REQUEST_ID) && (adSlotResult.requestId != null)) {
                    event.set(EventKeys.REQUEST_ID, adSlotResult.requestId);
                }
            }
        }
    }

    /**
     * Helper function that checks and adds if needed the following fields to the event
     *      adSlotName, impressionId, providerId, activityId, creativeId, lineItemId, creativeType, adSlotType, requestId is present.
     * Update the list below to add fields.
     */
    private static void addAdModelFieldsToEvent(AdEvent event, LineItem ad) {
        addAdModelFieldsToEvent(event, ad, true);
    }

    /**
     * surfaceName is set before the line item copy and outside its null check, so the surface name
     * is written even when ad is null; the event itself must be non-null here.
     */
    private static void addAdModelFieldsToEvent(AdEvent event, LineItem ad, String surfaceName) {
        event.set(EventKeys.SURFACE_NAME, surfaceName);
        addAdModelFieldsToEvent(event, ad, true);
    }
    /**
     * Each field is written only when the event has no value for that key yet and the line item
     * has one; null strings and, for the numeric ids, 0 count as having no value. With
     * includeCreativeSpecifics false, only slot name, impression id, request id and slot type are
     * copied. Example: an event that already holds adSlotName "x" keeps "x" even when
     * ad.getAdSlotName() returns "y".
     */
    private static void addAdModelFieldsToEvent(AdEvent event, LineItem ad, boolean includeCreativeSpecifics) {
        if ((event != null) && (ad != null)) {
            if (!event.hasKey(EventKeys.AD_SLOT_NAME) && (ad.getAdSlotName() != null)) {
                event.set(EventKeys.AD_SLOT_NAME, ad.getAdSlotName());
            }
            if (!event.hasKey(EventKeys.IMPRESSION_ID) && (ad.getImpressionId() != null)) {
                event.set(EventKeys.IMPRESSION_ID, ad.getImpressionId());
            }
            if (!event.hasKey(EventKeys.REQUEST_ID) && (ad.getRequestId() != null)) {
                event.set(EventKeys.REQUEST_ID, ad.getRequestId());
            }
            // Provider, activity, creative and line item fields describe the specific creative;
            // reportRestartLoadAd and the load-failure events turn them off and keep only the
            // slot-level ids.
            if (includeCreativeSpecifics) {
                if (!event.hasKey(EventKeys.PROVIDER_ID) && (ad.getProviderId() != null)) {
                    event.set(EventKeys.PROVIDER_ID, ad.getProviderId());
                }
                if (!event.hasKey(EventKeys.ACTIVITY_ID) && (ad.getW2EActivityId() != null)) {
                    event.set(EventKeys.ACTIVITY_ID, ad.getW2EActivityId());
                }
                // A creative id of 0 is treated as no id and is not written; the same rule applies
                // to the line item id below.
                if (!event.hasKey(EventKeys.CREATIVE_ID) && (ad.getCreativeId() != 0)) {
                    event.set(EventKeys.CREATIVE_ID, ad.getCreativeId());
                }
                if (!event.hasKey(EventKeys.CREATIVE_TYPE) && (ad.getAdCreativeType() != null)) {
                    // The type's getKey() string is stored, not the enum value itself; slot type
                    // below is stored the same way.
                    event.set(EventKeys.CREATIVE_TYPE, ad.getAdCreativeType().getKey());
                }
                if (!event.hasKey(EventKeys.LINE_ITEM_ID) && (ad.getLineItemId() != 0)) {
                    event.set(EventKeys.LINE_ITEM_ID, ad.getLineItemId());
                }
            }
            // Outside the includeCreativeSpecifics block, so slot type is copied even when
            // creative fields are turned off.
            if (!event.hasKey(EventKeys.AD_SLOT_TYPE) && (ad.getAdSlotType() != null)) {
                event.set(EventKeys.AD_SLOT_TYPE, ad.getAdSlotType().getKey());
            }
        }
    }

    //************************************************************
    // Cached event helper methods END
    //************************************************************

    //************************************************************
    //Implementation for interface AdReportService
    //************************************************************

    @Override
    public void report(final LineItem ad, final String eventType, final JSONObject json) {
        // Builds the event from the caller's event type and JSON, adds the line item fields, and
        // queues it without flush. Any exception, including one thrown by the AdEvent constructor,
        // is logged and the event is dropped.
        try {
            AdEvent event = new AdEvent(eventType, json);
            addAdModelFieldsToEvent(event, ad);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.report", e);
        }
    }

    @Override
    public void reportConsent(final LineItem ad, final JSONObject json) {
        try {
            // ad may be null, in which case the event carries only the JSON. Consent is queued
            // with flush, so once stored it also triggers an immediate upload request.
            AdEvent event = new AdEvent(EventNames.CONSENT, json);
            if (null != ad) {
                addAdModelFieldsToEvent(event, ad);
            }
            reportEvent(event,true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.report", e);
        }
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
        // Nothing to do!
    }
    
    @Override
    public void reportInitialized(int gdprStatus) {
        try {
            // Mediator type, SDK version and app version are read from the MeldelixAdsManager
            // singleton at the time of the call, not when the event is uploaded.
            MeldelixAdsManager zmgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParameters = zmgr.getClientParameters();

            AdEvent initializedEvt = new AdEvent(EventNames.INITIALIZED);
            initializedEvt.set(EventKeys.SDK_MEDIATOR, zmgr.getMediatorType().toString());
            initializedEvt.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            // App version is added only when both the client parameters and the version are
            // non-null; otherwise the key is left off.
            if (clientParameters != null && clientParameters.getAppVersion() != null) {
                initializedEvt.set(EventKeys.APP_VERSION, clientParameters.getAppVersion());
            }
            // The integer status is stored as given, with no mapping to a name.
            initializedEvt.set(EventKeys.GDPR_STATUS, gdprStatus);
            reportEvent(initializedEvt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportInitialized", e);
        }

    }

    @Override
    public void reportInitializedDetails(String deviceInfo, String country, String eosExperiments,
                                         String udid, String adTrackingStatus) {
        try {
            AdEvent event = new AdEvent(EventNames.INITIALIZED_DETAILS);
            // Every argument is written under its key as passed, including nulls; there is no line
            // item to copy from for this event.
            event.set(EventKeys.DEVICE_MAKE_MODEL, deviceInfo);
            event.set(EventKeys.COUNTRY, country);
            event.set(EventKeys.ZADE_EXPERIMENT, eosExperiments);
            event.set(EventKeys.UDID, udid);
            event.set(EventKeys.AD_TRACKING_STATUS, adTrackingStatus);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportInitializedDetails", e);
        }
    }

    /**
     * Reports initialization of the different networks with pertinent information
     * regarding initialization success and duration
     *
     * @param networksInfo networks and their corresponding sdk and adapter versions.
     * @param durationMs The time taken to initialize the networks.
     * @param mediatorType The mediator type. Which is currently used.
     * @param heliumSessionId The helium mediation ID of current session.
     */
    @Override
    public void reportNetworksInitialized(Map networksInfo, long durationMs, MediatorType mediatorType, String heliumSessionId) {
        try {

            // The manager is read only for client parameters here; mediator type comes from the
            // argument rather than from the manager.
            MeldelixAdsManager zmgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParameters = zmgr.getClientParameters();

            AdEvent networksInitializedEvt = new AdEvent(EventNames.NETWORKS_INITIALIZED);
            networksInitializedEvt.set(EventKeys.DURATION, durationMs);
            networksInitializedEvt.set(EventKeys.SDK_MEDIATOR, mediatorType.toString());
            networksInitializedEvt.set(EventKeys.HELIUM_SESSION_ID, heliumSessionId);
            // The value stored under the map key "networksInfo" is cast by mediator: a String for
            // Helium and a Map otherwise. A value of the other type throws ClassCastException,
            // which the catch logs with the event name, and the event is not queued.
            if(mediatorType.isHelium()) {
            	networksInitializedEvt.set(EventKeys.NETWORK_SDKS, (String) networksInfo.get("networksInfo"));
            } else {
            	networksInitializedEvt.set(EventKeys.NETWORK_SDKS, (Map) networksInfo.get("networksInfo"));
            }
            if (clientParameters != null && clientParameters.getAppVersion() != null) {
                networksInitializedEvt.set(EventKeys.APP_VERSION, clientParameters.getAppVersion());
            }
            reportEvent(networksInitializedEvt);

        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportNetworksInitialized for event: " + EventNames.NETWORKS_INITIALIZED, e);

        }

    }

    @Override
    public void reportNetworksInitialized(Map networksInfo, long durationMs, MediatorType mediatorType) {

        // Delegates with a null Helium session id, which is then set on the event under
        // helium.session_id.
        this.reportNetworksInitialized(networksInfo, durationMs, mediatorType, null);

    }

    @Override
    public void reportNetworksFailed(String networksInfo, int failedCount, MediatorType mediatorType, String heliumSessionId) {

        try {

            MeldelixAdsManager zmgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParameters = zmgr.getClientParameters();

            // networksFailed, networksSkipped and networksIncomplete share one shape: a count, a
            // partner string, mediator, optional app version, session id and SDK version. Only the
            // event name and the count and partner keys differ.
            AdEvent networksFailedEvt = new AdEvent(EventNames.NETWORKS_FAILED);
            networksFailedEvt.set(EventKeys.FAILED_COUNT, failedCount);
            networksFailedEvt.set(EventKeys.PARTNER_FAILURE, networksInfo);
            // mediatorType must be non-null here; toString on null throws, the catch logs it, and
            // no event is queued.
            networksFailedEvt.set(EventKeys.SDK_MEDIATOR, mediatorType.toString());
            if (clientParameters != null && clientParameters.getAppVersion() != null) {
                networksFailedEvt.set(EventKeys.APP_VERSION, clientParameters.getAppVersion());
            }
            networksFailedEvt.set(EventKeys.HELIUM_SESSION_ID, heliumSessionId);
            networksFailedEvt.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            reportEvent(networksFailedEvt);


        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportNetworksFailed", e);
        }

    }

    @Override
    public void reportNetworksSkipped(String networksInfo, int skippedCount, MediatorType mediatorType, String heliumSessionId) {

        try {

            MeldelixAdsManager zmgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParameters = zmgr.getClientParameters();

            // Same field layout as reportNetworksFailed, with the skipped count and partner list
            // under their own keys.
            AdEvent networksSkippedEvt = new AdEvent(EventNames.NETWORKS_SKIPPED);
            networksSkippedEvt.set(EventKeys.SKIPPED_COUNT, skippedCount);
            networksSkippedEvt.set(EventKeys.PARTNER_SKIPPED, networksInfo);
            networksSkippedEvt.set(EventKeys.SDK_MEDIATOR, mediatorType.toString());
            if (clientParameters != null && clientParameters.getAppVersion() != null) {
                networksSkippedEvt.set(EventKeys.APP_VERSION, clientParameters.getAppVersion());
            }
            networksSkippedEvt.set(EventKeys.HELIUM_SESSION_ID, heliumSessionId);
            networksSkippedEvt.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            reportEvent(networksSkippedEvt);


        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportNetworksSkipped", e);
        }

    }

    @Override
    public void reportNetworksIncomplete(String networksInfo, int inProgressCount, MediatorType mediatorType, String heliumSessionId) {

        try {

            MeldelixAdsManager zmgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParameters = zmgr.getClientParameters();

            // Same field layout again, with the count of networks still in progress under
            // in_progress.count.
            AdEvent networksIncompleteEvt = new AdEvent(EventNames.NETWORKS_INCOMPLETE);
            networksIncompleteEvt.set(EventKeys.IN_PROGRESS_COUNT, inProgressCount);
            networksIncompleteEvt.set(EventKeys.PARTNER_INCOMPLETE, networksInfo);
            networksIncompleteEvt.set(EventKeys.SDK_MEDIATOR, mediatorType.toString());
            if (clientParameters != null && clientParameters.getAppVersion() != null) {
                networksIncompleteEvt.set(EventKeys.APP_VERSION, clientParameters.getAppVersion());
            }
            networksIncompleteEvt.set(EventKeys.HELIUM_SESSION_ID, heliumSessionId);
            networksIncompleteEvt.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            reportEvent(networksIncompleteEvt);


        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportNetworksIncomplete", e);
        }

    }

    /**
     * Reports the start of a mobile session,
     * adding the app version and the Unity version when they are known.
     */
    @Override
    public void reportMobileSessionStart() {
        try {
            MeldelixAdsManager mgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParameters = mgr.getClientParameters();
            AdEvent sessionStartEvent = new AdEvent(EventNames.MOBILE_SESSION_START);

            // Both app version and Unity version are optional; each key is added only when client
            // parameters exist and that version is non-null.
            if (clientParameters != null) {
                if (clientParameters.getAppVersion() != null) {
                    sessionStartEvent.set(EventKeys.APP_VERSION, clientParameters.getAppVersion());
                }
                if (clientParameters.getUnityVersion() != null) {
                    sessionStartEvent.set(EventKeys.UNITY_VERSION, clientParameters.getUnityVersion());
                }
            }
            reportEvent(sessionStartEvent);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportMobileSessionStart", e);
        }
    }

    /**
     * Sends an aqInitialized event.
     * @param initTime The amount of time time AQ took to initialize.
     * @param success True if AQ successfully initialized.
     * @param failureCause The failure reason if init failed, or null.
     */
    @Override
    public void reportAqInitialized(long initTime, boolean success,
                                    AdQualityInitErrorCode failureCause) {

        try {
            MeldelixAdsManager zmgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParameters = zmgr.getClientParameters();

            AdEvent evt = new AdEvent(EventNames.AD_QUALITY_INITIALIZED);

            evt.set(EventKeys.SDK_MEDIATOR, MeldelixAdsManager.getInstance().getMediatorType().toString());
            evt.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            // initTime goes under the shared duration key and success under initialized as a
            // boolean.
            evt.set(EventKeys.DURATION, initTime);
            evt.set(EventKeys.INITIALIZED, success);

            if (clientParameters != null) {
                evt.set(EventKeys.APP_VERSION, clientParameters.getAppVersion());
            }

            // The cause's causeString is sent only on failure; a successful init has no
            // failureCause key.
            if (failureCause != null) {
                evt.set(EventKeys.FAILURE_CAUSE, failureCause.causeString);
            }

            reportEvent(evt);
        } catch (Exception e) {
            // This method logs at warning level with the exception text appended to the message,
            // while the other report methods log the exception object at error level.
            AdLog.w(LOG_TAG, "Exception in DefaultAdReportService.reportAqInitialized: " + e);
        }
    }

    @Override
    public void reportMemoryStats(String adSlotName, String impressionId, AdEvent.MemoryState state,
                                  long usedMb, long availableMb, long threshold, long deviceThresholdMb, long totalDeviceMem,
                                  String message) {
        try {
            AdEvent evt = new AdEvent(EventNames.MEMORY_STAT);

            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            evt.set(EventKeys.IMPRESSION_ID, impressionId);
            // state must be non-null because its memoryString is read; a null state ends in the
            // catch and the event is dropped. The megabyte figures are stored as passed, with no
            // unit conversion.
            evt.set(EventKeys.CAUSE, state.memoryString);
            evt.set(EventKeys.USED_MB, usedMb);
            evt.set(EventKeys.DEVICE_THRESHOLD_MB, deviceThresholdMb);
            evt.set(EventKeys.TOTAL_DEVICE_MB, totalDeviceMem);
            evt.set(EventKeys.AVAILABLE_MB, availableMb);
            evt.set(EventKeys.THRESHOLD_MB, threshold);
            evt.set(EventKeys.MESSAGE, message);

            reportEvent(evt);
        }
        catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportMemoryStats", e);
        }
    }

    //LoadEvents
    /**
     * Reports that a line item started loading.
     */
    @Override
    public void reportLoadLineItem(LineItem ad, long startMs, long lineItemsAttempted) {
        try {
            // startMs and the number of line items tried so far are set before the line item copy;
            // the copy cannot overwrite them since it only writes slot, id, type and creative
            // keys.
            AdEvent evt = new AdEvent(EventNames.LOAD_LINE_ITEM);
            evt.set(EventKeys.START_MS, startMs);
            evt.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadLineItem", e);
        }
    }

    @Override
    public void reportFailedLoadLineItem(
            final String adSlotName, final String requestId, LineItem ad, long loadCreativeMs, AdEvent.FailedLoadLineItemCause failedLoadLineItemCause, String message) {

        try {
            // Slot name and request id are set explicitly first, so the line item copy only fills
            // them when they were not set here.
            final AdEvent evt = new AdEvent(EventNames.FAILED_LOAD_LINE_ITEM);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            evt.set(EventKeys.REQUEST_ID, requestId);
            evt.set(EventKeys.LOAD_CREATIVE_MS, loadCreativeMs);
            // For ProviderFailed the cause also carries the message, joined with a colon; for a
            // message "timeout" the cause becomes the causeString followed by ":timeout". Other
            // causes send only causeString. The message is also stored on its own under message in
            // both cases.
            if (failedLoadLineItemCause == AdEvent.FailedLoadLineItemCause.ProviderFailed) {
                evt.set(EventKeys.CAUSE, new StringBuilder().append(failedLoadLineItemCause.causeString).append(":").append(message).toString());
            } else {
                evt.set(EventKeys.CAUSE, failedLoadLineItemCause.causeString);
            }
            evt.set(EventKeys.MESSAGE, message);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadLineItem", e);
        }

    }

    @Override
    public void reportFailedLoadLineItem(
            LineItem ad, long loadCreativeMs, AdEvent.FailedLoadLineItemCause failedLoadLineItemCause, String message) {
        // Delegates with a null slot name and request id, which the six-argument form still passes
        // to set before copying the line item fields.
        reportFailedLoadLineItem(null, null, ad, loadCreativeMs, failedLoadLineItemCause, message);
    }

    @Override
    public void reportLoadedAd(LineItem ad, boolean isPrecache, boolean isReuse, long loadMs, long loadCreativeMs, long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState) {
        try {
            AdEvent evt = new AdEvent(EventNames.LOADED_AD);
            // displayState and restartState must both be non-null, since their stateString is
            // read; a null ends in the catch and the event is dropped.
            evt.set(EventKeys.IS_PRECACHE, isPrecache);
            evt.set(EventKeys.IS_REUSE, isReuse);
            evt.set(EventKeys.LOAD_MS, loadMs);
            evt.set(EventKeys.LOAD_CREATIVE_MS, loadCreativeMs);
            evt.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            evt.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            evt.set(EventKeys.RESTART_STATE, restartState.stateString);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadedAd", e);
        }
    }

    @Override
    public void reportLoadedAdDetails(LineItem ad, String requestID, String networkRequestId,
                                      String networkType, String networkLineItemId,
                                      Double revenue, Long bannerSize) {
        try {
            AdEvent evt = new AdEvent(EventNames.LOADED_AD_DETAILS);
            evt.set(EventKeys.REQUEST_ID, requestID);
            evt.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            evt.set(EventKeys.NETWORK_TYPE, networkType);
            evt.set(EventKeys.NETWORK_LINE_ITEM_ID, networkLineItemId);
            // Revenue is formatted to five decimals, or "0" when null; for example 0.0123456
            // becomes "0.01235".
            evt.set(EventKeys.REVENUE, doubleToStringDefaultZero(revenue));
            // Banner size is added only for a non-null value, so non-banner loads send no
            // bannerSize key.
            setBannerAdSizeToAdEvent(evt, bannerSize);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadedAdDetails", e);
        }
    }

    /**
     * Reports a load ad that has failed.
     */
    @Override
    public void reportFailedLoadAd(final String adSlotName, final AdSlotResult adSlotResult, final LineItem.AdSlotType adSlotType,
                                   boolean isPrecache, long loadMs, final AdEvent.FailedLoadAdCause failedLoadAdCause,
                                   String message, long lineItemsAttempted, final AdEvent.DisplayState displayState,
                                   final AdEvent.RestartState restartState, String lastProviderError) {

        try {
            AdEvent evt = new AdEvent(EventNames.FAILED_LOAD_AD);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            // Slot type is optional here; when null, the slot type may still be filled from
            // adSlotResult.ad by the copy below.
            if (adSlotType != null) {
                evt.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            }
            evt.set(EventKeys.IS_PRECACHE, isPrecache);
            evt.set(EventKeys.LOAD_MS, loadMs);
            evt.set(EventKeys.CAUSE, failedLoadAdCause.causeString);
            evt.set(EventKeys.MESSAGE, message);
            evt.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            evt.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            evt.set(EventKeys.RESTART_STATE, restartState.stateString);
            evt.set(EventKeys.LAST_PROVIDER_ERROR, lastProviderError);
            // Creative specifics are turned off, so only slot name, impression id, request id and
            // slot type come from the result's line item, plus the result's own message and
            // request id where missing.
            addSelectAdsResultFieldsToEvent(evt, adSlotResult, false);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadAd", e);
        }

    }

    /**
     * Similar to failedLoadAd, reported while the loading of the ad continues.
     */
    @Override
    public void reportContinueLoadAd(final String adSlotName, final AdSlotResult adSlotResult, final LineItem.AdSlotType adSlotType,
                                     boolean isPrecache, long loadMs, final AdEvent.FailedLoadAdCause failedLoadAdCause,
                                     String message, long lineItemsAttempted, final AdEvent.DisplayState displayState,
                                     final AdEvent.RestartState restartState, boolean isFirstReport) {
        try {
            // Same fields as failedLoadAd except lastProviderError, plus firstReport to tell the
            // first of these reports for a load from later ones.
            AdEvent evt = new AdEvent(EventNames.CONTINUE_LOADING_AD);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            if(adSlotType != null) {
                evt.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            }
            evt.set(EventKeys.IS_PRECACHE, isPrecache);
            evt.set(EventKeys.LOAD_MS, loadMs);
            evt.set(EventKeys.CAUSE, failedLoadAdCause.causeString);
            evt.set(EventKeys.MESSAGE, message);
            evt.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            evt.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            evt.set(EventKeys.RESTART_STATE, restartState.stateString);
            evt.set(EventKeys.FIRST_REPORT, isFirstReport);
            addSelectAdsResultFieldsToEvent(evt, adSlotResult, false);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportContinueLoadAd", e);
        }
    }

    /**
     * Generated when the client calls loadAd for the specific adSlotName.
     *
     * @param adSlotName
     * @param adSlotType
     * @param requestId
     * @param isPrecache
     * @param bannerSize
     */
    @Override
    public void reportLoadAd(final String adSlotName, final LineItem.AdSlotType adSlotType, final String requestId, boolean isPrecache, Long bannerSize) {
        try {
            AdEvent evt = new AdEvent(EventNames.LOAD_AD);
            // The client.version key carries the SDK version from MeldelixAdsManager.version().
            evt.set(EventKeys.CLIENT_VERSION, MeldelixAdsManager.version());
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            // adSlotType is used without a null check here, unlike reportFailedLoadAd; a null type
            // ends in the catch and no loadAd event is queued.
            evt.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            evt.set(EventKeys.REQUEST_ID, requestId);
            evt.set(EventKeys.IS_PRECACHE, isPrecache);
            setBannerAdSizeToAdEvent(evt, bannerSize);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadAd", e);
        }

    }

    /**
     * restartLoadAd sent  for any full restart
     *
     * @param ad - AdModel
     * @param adSlotName - String
     * @param adSlotType - AdSlotType
     * @param loadState - String
     * @param precacheMs - long
     */
    @Override
    public void reportRestartLoadAd(LineItem ad, String adSlotName, LineItem.AdSlotType adSlotType, String loadState, long precacheMs) {
        try {
            AdEvent event = new AdEvent(EventNames.RESTART_LOAD_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            event.set(EventKeys.LOAD_STATE, loadState);
            event.set(EventKeys.PRECACHE_MS, precacheMs);
            // Creative specifics are off, so the line item contributes only slot-level ids;
            // adSlotType must be non-null because getKey is called on it directly.
            addAdModelFieldsToEvent(event, ad, false);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportRestartLoadAd", e);
        }
    }

    //Hits stats
    /**
     * Generated when the client calls attemptAd to show the Ad Creative for the adSlotName.
     *
     * @param adSlotName
     * @param adSlotType
     * @param loadState
     * @param precacheMs
     * @param rotationCount
     * @param impressionId
     * @param networkName mediator
     * @param adGroupId network line item Id
     */
    @Override
    public void reportAttemptAd(final String adSlotName, final LineItem.AdSlotType adSlotType, final String loadState,
                                long precacheMs, int rotationCount, final String impressionId,
                                final String networkName, final String adGroupId) {
        try {
            // No line item is copied here, so every field comes from the arguments. networkName is
            // stored under networkType and adGroupId under adGroupId.
            AdEvent evt = new AdEvent(EventNames.ATTEMPT_AD);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            evt.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            evt.set(EventKeys.LOAD_STATE, loadState);
            evt.set(EventKeys.PRECACHE_MS, precacheMs);
            evt.set(EventKeys.ROTATION_COUNT, rotationCount);
            evt.set(EventKeys.IMPRESSION_ID, impressionId);
            evt.set(EventKeys.NETWORK_TYPE, networkName);
            evt.set(EventKeys.AD_GROUP_ID, adGroupId);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportAttemptAd", e);
        }
    }

    @Override
    public void reportSkippedAd(String adSlotName, LineItem.AdSlotType adSlotType) {
        try {
            // Only slot name and slot type are sent; adSlotType must be non-null.
            AdEvent event = new AdEvent(EventNames.SKIPPED_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSkippedAd", e);
        }
    }

    @Override
    public void reportFailedAd(String adSlotName, AdSlotResult adSlotResult, LineItem.AdSlotType adSlotType, String surfaceName, long attemptMs,
                               int rotationCount, AdEvent.FailedAdCause failedAdCause, String message, long showCreativeMs) {
        try {
            AdEvent evt = new AdEvent(EventNames.FAILED_AD);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            // Slot type is optional; surface name, timings, rotation count, cause and message are
            // written before the result copy, which then fills only keys still missing.
            if(adSlotType != null) {
                evt.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            }
            evt.set(EventKeys.SURFACE_NAME, surfaceName);
            evt.set(EventKeys.ATTEMPT_MS, attemptMs);
            evt.set(EventKeys.ROTATION_COUNT, rotationCount);
            // failedAdCause must be non-null because its causeString is read.
            evt.set(EventKeys.CAUSE, failedAdCause.causeString);
            evt.set(EventKeys.MESSAGE, message);
            evt.set(EventKeys.SHOW_CREATIVE_MS, showCreativeMs);
            addSelectAdsResultFieldsToEvent(evt, adSlotResult);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedAd", e);
        }
    }

    @Override
    public void reportFailedAdDetails(String impressionId, Double revenue,
                                      String networkRequestId, String networkType,
                                      String networkLineItemId, long cachedMs) {
        try {
            AdEvent evt = new AdEvent(EventNames.FAILED_AD_DETAILS);
            // networkLineItemId is stored under the adGroupId key, matching how the click and
            // banner detail events store their adGroupId argument.
            evt.set(EventKeys.IMPRESSION_ID, impressionId);
            evt.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            evt.set(EventKeys.NETWORK_TYPE, networkType);
            evt.set(EventKeys.AD_GROUP_ID, networkLineItemId);
            // Revenue is written only when non-null, so this event has no revenue key instead of
            // "0"; reportImpressionDetails always writes one.
            if (revenue != null) {
                evt.set(EventKeys.REVENUE, doubleToStringDefaultZero(revenue));
            }
            // cachedMs is written only when positive; 0 or a negative value leaves the key off.
            if (cachedMs > 0 ) {
                evt.set(EventKeys.CACHED_MS, cachedMs);
            }
            // Queued with flush, so once stored it triggers an immediate upload request.
            reportEvent(evt, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedAdDetails", e);
        }
    }

    @Override
    public void reportBackgroundedAd(LineItem ad, AdEvent.DisplayState displayState, long loadMs, long displayMs, long backgroundMs) {
        try {
            AdEvent evt = new AdEvent(EventNames.BACKGROUNDED_AD);
            // Timings are stored as given before the line item copy; displayState must be
            // non-null.
            evt.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            evt.set(EventKeys.LOAD_MS, loadMs);
            evt.set(EventKeys.DISPLAY_MS, displayMs);
            evt.set(EventKeys.BACKGROUND_MS, backgroundMs);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportBackgroundedAd", e);
        }
    }

    @Override
    public void reportResumedAd(LineItem ad, AdEvent.DisplayState displayState, long backgroundMs, boolean cancelled) {
        try {
            // cancelled is stored as a boolean, unlike the cancel dialog's confirmed flag, which
            // is stored as 1 or 0.
            AdEvent evt = new AdEvent(EventNames.RESUMED_AD);
            evt.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            evt.set(EventKeys.BACKGROUND_MS, backgroundMs);
            evt.set(EventKeys.CANCELLED, cancelled);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportResumedAd", e);
        }
    }

    @Override
    public void reportDisplayedAd(LineItem ad, long attemptMs, long showCreativeMs, int rotationCount) {
        try {
            // The line item supplies the ids; the timing and rotation values come only from the
            // arguments.
            AdEvent evt = new AdEvent(EventNames.DISPLAYED_AD);
            evt.set(EventKeys.ATTEMPT_MS, attemptMs);
            evt.set(EventKeys.SHOW_CREATIVE_MS, showCreativeMs);
            evt.set(EventKeys.ROTATION_COUNT, rotationCount);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDisplayedAd", e);
        }
    }

    @Override
    public void reportDismissedAd(LineItem ad, long displayMs) {
        try {
            AdEvent evt = new AdEvent(EventNames.DISMISSED_AD);
            evt.set(EventKeys.DISPLAY_MS, displayMs);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDismissedAd", e);
        }
    }

    @Override
    public void reportUnfulfilled(String adSlotName, String impressionId, String unfulfilledCause, String lastProviderError) {
        try {
            // All four fields are written as passed, and the event is queued with flush.
            AdEvent evt = new AdEvent(EventNames.UNFULFILLED);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            evt.set(EventKeys.IMPRESSION_ID, impressionId);
            evt.set(EventKeys.UNFULFILLED_CAUSE, unfulfilledCause);
            evt.set(EventKeys.LAST_PROVIDER_ERROR, lastProviderError);
            reportEvent(evt, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportUnfulfilled", e);
        }
    }

    @Override
    public void reportUnavailable(String adSlotName, String impressionId, AdSlotResult adSlotResult, AdEvent.FailedAdCause failedAdCause) {
        try {
            // The result fields are copied before slot name and impression id are set here, so the
            // two explicit set calls run after any values copied from the result.
            AdEvent evt = new AdEvent(EventNames.UNAVAILABLE);
            addSelectAdsResultFieldsToEvent(evt, adSlotResult);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            evt.set(EventKeys.IMPRESSION_ID, impressionId);
            // failedAdCause must be non-null; the event is queued with flush.
            evt.set(EventKeys.CAUSE, failedAdCause.causeString);
            reportEvent(evt, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportUnavailable", e);
        }
    }

    @Override
    public void reportClick(LineItem ad, String redirectUrl) {
        try {
            // When a redirector host is configured and the redirect URL contains "://" followed by
            // that host, the method returns without building an event. An empty host or an empty
            // URL always reports the click.
            String redirectorHost = mConfig.getRedirectorHost();
            // Clicks that go through the redirector host are not reported here
            if (!TextUtils.isEmpty(redirectorHost) && !TextUtils.isEmpty(redirectUrl)
                    && redirectUrl.contains("://" + redirectorHost)) {
                return;
            }
            AdEvent evt = new AdEvent(EventNames.CLICK);
            addAdModelFieldsToEvent(evt, ad);
            // The URL is set after the line item copy; the copy never writes url, so the argument
            // value is the one sent.
            evt.set(EventKeys.URL, redirectUrl);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClick", e);
        }
    }

    @Override
    public void reportClickDetails(LineItem ad, String networkRequestId, String networkType, String adGroupId) {
        try {
            // Click details, banner expand and banner collapse all share this shape: line item
            // fields, then network request id, network type and ad group id.
            AdEvent evt = new AdEvent(EventNames.CLICK_DETAILS);
            addAdModelFieldsToEvent(evt, ad);
            evt.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            evt.set(EventKeys.NETWORK_TYPE, networkType);
            evt.set(EventKeys.AD_GROUP_ID, adGroupId);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClickDetails", e);
        }
    }

    @Override
    public void reportBannerExpandDetails(LineItem ad, String networkRequestId, String networkType, String adGroupId) {
        try {
            AdEvent evt = new AdEvent(EventNames.BANNER_EXPAND_DETAILS);
            addAdModelFieldsToEvent(evt, ad);
            evt.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            evt.set(EventKeys.NETWORK_TYPE, networkType);
            evt.set(EventKeys.AD_GROUP_ID, adGroupId);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportBannerExpandDetails", e);
        }
    }

    @Override
    public void reportBannerCollapseDetails(LineItem ad, String networkRequestId, String networkType, String adGroupId) {
        try {
            AdEvent evt = new AdEvent(EventNames.BANNER_COLLAPSE_DETAILS);
            addAdModelFieldsToEvent(evt, ad);
            evt.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            evt.set(EventKeys.NETWORK_TYPE, networkType);
            evt.set(EventKeys.AD_GROUP_ID, adGroupId);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportBannerCollapseDetails", e);
        }
    }

    @Override
    public void reportImpression(LineItem ad, String sdkNetwork, long cachedMs) {
        try {
            // cachedMs is written only when positive. The event is queued with flush, then
            // tracking URLs are pinged on the caller's thread. A null ad still queues the event
            // but makes the ping throw, which the catch logs.
            AdEvent evt = new AdEvent(EventNames.IMPRESSION);
            addAdModelFieldsToEvent(evt, ad);
            evt.set(EventKeys.NETWORK_TYPE, sdkNetwork);
            if (cachedMs > 0) {
                evt.set(EventKeys.CACHED_MS, cachedMs);
            }
            reportEvent(evt, true);
            pingTrackingUrls(ad);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpression", e);
        }

    }

    @Override
    public void reportImpressionDetails(String impressionId, Double revenue,
                                        String networkRequestId, String networkType,
                                        String networkLineItemId, long cachedMs) {
        try {
            // Revenue always gets a value here: null becomes "0" through
            // doubleToStringDefaultZero.
            AdEvent evt = new AdEvent(EventNames.IMPRESSION_DETAILS);
            evt.set(EventKeys.IMPRESSION_ID, impressionId);
            evt.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            evt.set(EventKeys.NETWORK_TYPE, networkType);
            evt.set(EventKeys.AD_GROUP_ID, networkLineItemId);
            evt.set(EventKeys.REVENUE, doubleToStringDefaultZero(revenue));
            if (cachedMs > 0 ) {
                evt.set(EventKeys.CACHED_MS, cachedMs);
            }
            reportEvent(evt, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpressionDetails", e);
        }
    }

    @Override
    public void reportImpressionSurfaced(LineItem ad, String sdkNetwork, String surfaceName, long cachedMs) {
        try {
            // Same as reportImpression plus surface name; tracking URLs are pinged here too, after
            // the flushed event is queued.
            AdEvent evt = new AdEvent(EventNames.IMPRESSION_SURFACED);
            addAdModelFieldsToEvent(evt, ad);
            evt.set(EventKeys.NETWORK_TYPE, sdkNetwork);
            evt.set(EventKeys.SURFACE_NAME, surfaceName);
            if (cachedMs > 0) {
                evt.set(EventKeys.CACHED_MS, cachedMs);
            }
            reportEvent(evt, true);
            pingTrackingUrls(ad);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpressionSurfaced", e);
        }
    }

    @Override
    public void reportImpressionIlrd(String impressionId, String adUnitFormat, CreativeAdapter creativeAdapter) {
        // Creating separate strings for individual values
        try {
            // All values come from the adapter; a null creativeAdapter ends in the catch before
            // any event is built.
            String creativeId = creativeAdapter.getCreativeId();
            String adGroupId = creativeAdapter.getAdGroupId();
            String adGroupName = creativeAdapter.getAdGroupName();
            String precision = creativeAdapter.getPrecision();
            String country = creativeAdapter.getCountry();
            String networkType = creativeAdapter.getNetworkType();
            Double revenue = creativeAdapter.getRevenue();

            // With a creative id the first key holds three parts, for example creativeId "c",
            // adGroupId "g" and name "n" give "c:g:n"; without one it is "g:n". String
            // concatenation writes any remaining null as the text "null".
            if(creativeId != null)
                adGroupId = creativeId + ':' + adGroupId;

            AdEvent evt = new AdEvent(EventNames.IMPRESSION_ILRD);
            evt.set(EventKeys.IMPRESSION_ID, impressionId);
            // Revenue is added only when non-null, then formatted to five decimals.
            if (revenue != null) {
                evt.set(EventKeys.REVENUE, doubleToStringDefaultZero(revenue));
            }
            evt.set(EventKeys.AD_GROUP_ID_AD_GROUP_NAME, adGroupId + ':' + adGroupName);
            evt.set(EventKeys.PRECISION_COUNTRY, precision + ':' + country);
            evt.set(EventKeys.NETWORK_NAME_AD_UNIT_FORMAT, networkType + ':' + adUnitFormat);
            // Queued with flush, like the other impression events.
            reportEvent(evt, true);

        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpressionIlrd", e);
        }
    }

    @Override
    public void reportStoppedRotation(String adSlotName, String requestId, AdSlotResult adSlotResult, String unfulfilledCause,
                                      int totalImpressions, long durationMs) {
        try {
            // The unfulfilled cause is stored under cause; the result copy fills only ids and
            // message not already set here.
            AdEvent evt = new AdEvent(EventNames.STOPPED_ROTATION);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            evt.set(EventKeys.REQUEST_ID, requestId);
            evt.set(EventKeys.CAUSE, unfulfilledCause);
            evt.set(EventKeys.IMPRESSION_COUNT, totalImpressions);
            evt.set(EventKeys.ROTATION_MS, durationMs);
            addSelectAdsResultFieldsToEvent(evt, adSlotResult);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportStoppedRotation", e);
        }
    }

    @Override
    public void reportDiscardedAd(LineItem ad, long dataTime, AdEvent.DiscardCause discardCause) {
        try {
            // dataTime is stored under cachedMs, and discardCause must be non-null because its
            // causeString is read.
            AdEvent evt = new AdEvent(EventNames.DISCARDED_AD);
            addAdModelFieldsToEvent(evt, ad);
            evt.set(EventKeys.CACHED_MS, dataTime);
            evt.set(EventKeys.CAUSE, discardCause.causeString);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDiscardedAd", e);
        }
    }

    @Override
    public void reportHiddenImpression(LineItem ad, long creativeLoadTimeMs, String state) {
        try {
            // Creative load time goes under loadCreativeMs and the state string under loadState.
            AdEvent evt = new AdEvent(EventNames.HIDDEN_IMPRESSION);
            evt.set(EventKeys.LOAD_CREATIVE_MS, creativeLoadTimeMs);
            evt.set(EventKeys.LOAD_STATE, state);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportHiddenImpression", e);
        }
    }

    //Reward/activity events
    /**
     * Reports that the ad started an activity
     *
     * @param ad
     */
    @Override
    public void reportActivityStarted(LineItem ad) {
        try {
            // Only the line item fields are sent; a null ad yields an event with just its name.
            AdEvent evt = new AdEvent(EventNames.ACTIVITY_STARTED);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityStarted", e);
        }
    }
    /**
     * Reports a notification of incentivized credit
     *
     * @param adSlotName
     */
    @Override
    public void reportIncentivizedCreditNotify(final String adSlotName, int notifyCount, boolean retryLimit, boolean hasDelegate) {
        try {
            // retryLimit is a boolean flag stored under retryLimit, not a count.
            AdEvent evt = new AdEvent(EventNames.INCENTIVIZED_CREDIT_NOTIFY);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            evt.set(EventKeys.NOTIFY_COUNT, notifyCount);
            evt.set(EventKeys.RETRY_LIMIT, retryLimit);
            evt.set(EventKeys.HAS_DELEGATE, hasDelegate);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportIncentivizedCreditNotify", e);
        }
    }

    /**
     * reports that the incentivized credit has been processed
     *
     * @param adSlotName
     */
    @Override
    public void reportIncentivizedCreditProcessed(String adSlotName, String impressionId, String surfaceName) {
        try {
            // Slot, impression and surface name are written as passed; there is no line item copy.
            AdEvent evt = new AdEvent(EventNames.INCENTIVIZED_CREDIT_PROCESSED);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            evt.set(EventKeys.IMPRESSION_ID, impressionId);
            evt.set(EventKeys.SURFACE_NAME, surfaceName);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportIncentivizedCreditProcessed", e);
        }
    }

    /**
     * Generated when the client enables content rotation.
     *
     * @param adSlotName
     * @param startCount
     * @param pauseMs
     */
    @Override
    public void reportEnableRotation(String adSlotName, int startCount, long pauseMs) {
        try {
            // startCount and pauseMs are stored as given under their own keys.
            AdEvent evt = new AdEvent(EventNames.ENABLE_ROTATION);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            evt.set(EventKeys.START_COUNT, startCount);
            evt.set(EventKeys.PAUSE_MS, pauseMs);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportEnableRotation", e);
        }
    }



    /**
     * Generated when the client disables content rotation.
     *
     * @param adSlotName
     * @param requestId
     * @param adSlotResult
     * @param impressionCount
     * @param rotationDurationMs
     */
    @Override
    public void reportDisableRotation(String adSlotName, String requestId, AdSlotResult adSlotResult, int impressionCount, long rotationDurationMs) {
        try {
            // Same shape as reportStoppedRotation without the cause; the explicit slot name and
            // request id come first, and the result copy fills only what is missing.
            AdEvent evt = new AdEvent(EventNames.DISABLE_ROTATION);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);
            evt.set(EventKeys.REQUEST_ID, requestId);
            evt.set(EventKeys.IMPRESSION_COUNT, impressionCount);
            evt.set(EventKeys.ROTATION_MS, rotationDurationMs);
            addSelectAdsResultFieldsToEvent(evt, adSlotResult);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDisableRotation", e);
        }
    }

    /**
     * Reports the position at which the activity was stopped
     *
     * @param wait position in seconds
     */
    @Override
    public void reportActivityStopTime(final LineItem ad,final long wait) {
        try {
            // The stop position goes under the shared duration key.
            AdEvent event = new AdEvent(EventNames.ACTIVITY_STOP_TIME);
            event.set(EventKeys.DURATION, wait);
            addAdModelFieldsToEvent(event, ad);
            reportEvent(event);
        }
        catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityStopTime", e);
        }
    }

    /**
     * Reports the result of the activity cancel dialog
     *
     * @param time position in seconds
     */
    @Override
    public void reportActivityCancelDialog(final LineItem ad,final long time, final boolean confirmed) {
        try {
            AdEvent event = new AdEvent(EventNames.ACTIVITY_CANCEL_DIALOG);
            event.set(EventKeys.DURATION, time);
            // confirmed is sent as a long, so true is 1 and false is 0.
            event.set(EventKeys.CONFIRMED, confirmed ? 1L : 0L);
            addAdModelFieldsToEvent(event, ad);
            reportEvent(event);
        }
        catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityCancelDialog", e);
        }
    }

    /**
     * Reward Validation for the rewarded impressions START
     * @param adSlotName
     * @param impressionId
     */
    @Override
    public void reportActivityRewardValidationStarted(final String adSlotName, final String impressionId) {
        try {
            // Started and success are queued without flush; only the failed variant below requests
            // an immediate upload.
            AdEvent event = new AdEvent(EventNames.ACTIVITY_REWARD_VALIDATION_STARTED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            reportEvent(event);
        }
        catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityRewardValidationStarted", e);
        }
    }

    /**
     * Reward Validation for the rewarded impressions SUCCESS
     * @param adSlotName
     * @param impressionId
     */
    @Override
    public void reportActivityRewardValidationSuccess(final String adSlotName, final String impressionId) {
        try {
            AdEvent event = new AdEvent(EventNames.ACTIVITY_REWARD_VALIDATION_SUCCESS);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            reportEvent(event);
        }
        catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityRewardValidationSuccess", e);
        }
    }

    /**
     * Reward Validation for the rewarded impressions Failed
     * @param adSlotName
     * @param impressionId
     */
    @Override
    public void reportActivityRewardValidationFailed(final String adSlotName, final String impressionId) {
        try {
            AdEvent event = new AdEvent(EventNames.ACTIVITY_REWARD_VALIDATION_FAILED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            // Queued with flush, so a failed reward validation triggers an immediate upload
            // request once stored.
            reportEvent(event, true);
        }
        catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityRewardValidationFailed", e);
        }
    }

    /**
     * Reports that the client completed the activity
     * @param ad
     */
    @Override
    public void reportActivityClientComplete(final LineItem ad) {
        try {
            // Only line item fields are added; the event has no other payload.
            AdEvent event = new AdEvent(EventNames.ACTIVITY_CLIENT_COMPLETE);
            addAdModelFieldsToEvent(event, ad);
            reportEvent(event);
        }
        catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityClientComplete", e);
        }
    }

    //Reward events

    @Override
    public void reportPrompted(LineItem ad, String surfaceName) {
        try {
            // prompted, prompt_accept, surfaced and surface_click all use the surface-name helper,
            // which always sets surfaceName and then copies the line item fields when ad is
            // non-null.
            AdEvent event = new AdEvent(EventNames.PROMPTED);
            addAdModelFieldsToEvent(event, ad, surfaceName);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPrompted", e);
        }
    }

    @Override
    public void reportPromptAccept(LineItem ad, String surfaceName) {
        try {
            AdEvent event = new AdEvent(EventNames.PROMPT_ACCEPT);
            addAdModelFieldsToEvent(event, ad, surfaceName);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPromptAccept", e);
        }
    }

    @Override
    public void reportSurfaced(LineItem ad, String surfaceName) {
        try {
            AdEvent event = new AdEvent(EventNames.SURFACED);
            addAdModelFieldsToEvent(event, ad, surfaceName);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSurfaced", e);
        }
    }

    @Override
    public void reportSurfaceClick(LineItem ad, String surfaceName) {
        try {
            AdEvent event = new AdEvent(EventNames.SURFACE_CLICK);
            addAdModelFieldsToEvent(event, ad, surfaceName);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSurfaceClick", e);
        }
    }

    //Reward Timing events
    @Override
    public void reportShowLineItem(LineItem ad, long showTimeMs) {
        try {
            AdEvent event = new AdEvent(EventNames.SHOW_LINE_ITEM);
            // The show time is stored under startMs, the same key reportLoadLineItem uses for its
            // start time.
            event.set(EventKeys.START_MS, showTimeMs);
            addAdModelFieldsToEvent(event, ad);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportShowLineItem", e);
        }
    }

    //SelectAds events

    /**
     * At start of clientAuction
     * @param adSlotName  : first adSlotName in the auction
     * @param impressionId : the impressionId of first auction message
     * @param auctionSize : size of the auction
     * @param loadedItemsSize : number of loaded items
     * @param previousImpressionId
     */
    @Override
    public void reportClientAuction(String adSlotName, String impressionId, int auctionSize, int loadedItemsSize, String previousImpressionId) {
        try {
            final AdEvent evt = new AdEvent(EventNames.CLIENT_AUCTION);
            // A single slot name is stored under the plural adSlotNames key, and auctionSize under
            // size.
            evt.set(EventKeys.AD_SLOT_NAMES, adSlotName);
            evt.set(EventKeys.IMPRESSION_ID, impressionId);
            evt.set(EventKeys.SIZE, auctionSize);
            evt.set(EventKeys.LOADED_ITEMS_SIZE, loadedItemsSize);
            evt.set(EventKeys.PREVIOUS_IMPRESSION_ID, previousImpressionId);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClientAuction", e);
        }
    }

    /**
     * clientAuctionResult event
     *
     * @param winningAdSlot
     * @param adImpressionId
     * @param secondAdSlotName
     * @param winningReason
     * @param loadedItemsSize
     * @param secondBid
     */
    @Override
    public void reportClientAuctionResult(String winningAdSlot, String adImpressionId, String secondAdSlotName, String winningReason, int loadedItemsSize, Double secondBid) {
        try {
            final AdEvent evt = new AdEvent(EventNames.CLIENT_AUCTION_RESULT);
            evt.set(EventKeys.WINNING_AD_SLOT_NAME, winningAdSlot);
            evt.set(EventKeys.IMPRESSION_ID, adImpressionId);
            evt.set(EventKeys.SECOND_AD_SLOT_NAME, secondAdSlotName);
            evt.set(EventKeys.WINNING_REASON, winningReason);
            evt.set(EventKeys.LOADED_ITEMS_SIZE, loadedItemsSize);
            // secondBid is sent with Double.toString, so 1.5 becomes "1.5", without the
            // five-decimal formatting used for revenue; null stays null.
            evt.set(EventKeys.SECOND_BID, secondBid == null ? null : secondBid.toString());
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClientAuctionResult", e);
        }
    }

    /**
     * Reported every 25% of progress and at the end of the progress bar
     * @param ad
     * @param quartile 0 for start up to 4 for complete
     */
    @Override
    public void reportQuartile(final LineItem ad, int quartile) {
        String eventName = "";
        try {
            // 0 maps to start, 1 to firstQuartile, 2 to midpoint, 3 to thirdQuartile and 4 to
            // complete.
            switch (quartile) {
                case 0:
                    eventName = EventNames.START;
                    break;
                case 1:
                    eventName = EventNames.FIRST_QUARTILE;
                    break;
                case 2:
                    eventName = EventNames.MIDPOINT;
                    break;
                case 3:
                    eventName = EventNames.THIRD_QUARTILE;
                    break;
                case 4:
                    eventName = EventNames.COMPLETE;
                    break;
            }

            AdEvent evt = new AdEvent(eventName);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        }
        catch(Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportQuartile", e);
        }
    }

    @Override
    public void reportStop(final LineItem ad,final long progress,final long remaining) {
        try {
            // progress goes under duration and remaining under remaining, both as passed.
            AdEvent evt = new AdEvent(EventNames.STOP);
            evt.set(EventKeys.DURATION, progress);
            evt.set(EventKeys.REMAINING, remaining);
            addAdModelFieldsToEvent(evt, ad);
            reportEvent(evt);
        }
        catch(Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportStop", e);
        }
    }

    @Override
    public void reportSSVOptions(String networkRequestId, int userIdLength, int customDataLength) {
        try {
            // Only the lengths of the user id and custom data are sent, not their values.
            final AdEvent evt = new AdEvent(EventNames.REWARD_SSV_OPTIONS);
            evt.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            evt.set(EventKeys.USER_ID_LENGTH, userIdLength);
            evt.set(EventKeys.CUSTOM_DATA_LENGTH, customDataLength);
            reportEvent(evt);
        }
        catch(Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSSVOptions", e);
        }
    }

    //************************************************************
    //Implementation for interface AdReportService END
    //************************************************************

    /**
     * Sends ping for all tracking urls
     */
    private void pingTrackingUrls(final LineItem ad) {
        // A new TrackingUrlList is built from the line item's tracking URLs and asked to request
        // them on each call; ad must be non-null.
        new TrackingUrlList(ad.getTrackingUrls(), LOG_TAG).requestUrls();
    }

    @Override
    public void reportSelectAdsCompleted(List<String> allAdSlotNames, String requestId, 
            long durationMs, long selectAdsMs, long authMs, long prepareMs, long cachedResultDuration) {
        try {
            final AdEvent evt = new AdEvent(EventNames.SELECT_ADS_COMPLETED);
            // Slot names are joined with single spaces, so ["a", "b"] becomes "a b". slotCount
            // reads size() directly, so a null list ends in the catch and no event is queued.
            evt.set(EventKeys.AD_SLOT_NAMES, buildSlotNameString(allAdSlotNames));
            evt.set(EventKeys.REQUEST_ID, requestId);
            evt.set(EventKeys.SLOT_COUNT, allAdSlotNames.size());
            evt.set(EventKeys.DURATION_MS, durationMs);
            evt.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            evt.set(EventKeys.AUTH_MS, authMs);
            evt.set(EventKeys.PREPARE_SELECT_ADS_MS, prepareMs);   
            // cachedResultDuration is sent only on the completed event; the failed variant carries
            // cause and message instead.
            evt.set(EventKeys.CACHED_RESULT_DURATION, cachedResultDuration); 
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCompleted", e);
        }
    }

    @Override
    public void reportSelectAdsFailed(List<String> allAdSlotNames, String requestId, 
            long durationMs, long selectAdsMs, long authMs, long prepareMs, AdEvent.FailedSelectAdsCause failedSelectAdsCause, String message) {
        try {
            final AdEvent evt = new AdEvent(EventNames.SELECT_ADS_FAILED);
            // Same slot string and timing fields as selectAdsCompleted; failedSelectAdsCause must
            // be non-null because its causeString is read.
            evt.set(EventKeys.AD_SLOT_NAMES, buildSlotNameString(allAdSlotNames));
            evt.set(EventKeys.REQUEST_ID, requestId);
            evt.set(EventKeys.SLOT_COUNT, allAdSlotNames.size());
            evt.set(EventKeys.DURATION_MS, durationMs);
            evt.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            evt.set(EventKeys.AUTH_MS, authMs);
            evt.set(EventKeys.PREPARE_SELECT_ADS_MS, prepareMs);    
            evt.set(EventKeys.CAUSE, failedSelectAdsCause.causeString);
            evt.set(EventKeys.MESSAGE, message);   
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsFailed", e);
        }
    }

    @Override
    public void reportSelectAdsCacheRequest(String adSlotName, String requestId) {
        try {
            final AdEvent evt = new AdEvent(EventNames.SELECT_ADS_CACHE_REQUEST);
            // The single slot name is stored under the plural adSlotNames key, like the other
            // cache-request events.
            evt.set(EventKeys.AD_SLOT_NAMES, adSlotName);
            evt.set(EventKeys.REQUEST_ID, requestId);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCacheRequest", e);
        }
    }

    @Override
    public void reportSelectAdsCacheRequestCompleted(String adSlotName, String requestId, 
            long durationMs, long selectAdsMs, int retries, String message) {
        try {
            // retries and the message are stored as passed, alongside the two timings.
            final AdEvent evt = new AdEvent(EventNames.SELECT_ADS_CACHE_REQUEST_COMPLETED);
            evt.set(EventKeys.AD_SLOT_NAMES, adSlotName);
            evt.set(EventKeys.REQUEST_ID, requestId);
            evt.set(EventKeys.DURATION_MS, durationMs);
            evt.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            evt.set(EventKeys.RETRIES, retries);
            evt.set(EventKeys.MESSAGE, message);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCacheRequestCompleted", e);
        }
    }

    @Override
    public void reportSelectAdsCacheRequestFailed(String adSlotName, String requestId,
            long durationMs, long selectAdsMs, int retries, String cause) {
        try {
            final AdEvent evt = new AdEvent(EventNames.SELECT_ADS_CACHE_REQUEST_FAILED);
            evt.set(EventKeys.AD_SLOT_NAMES, adSlotName);
            evt.set(EventKeys.REQUEST_ID, requestId);
            evt.set(EventKeys.DURATION_MS, durationMs);
            evt.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            evt.set(EventKeys.RETRIES, retries);
            // Here cause is a plain string from the caller rather than an enum's causeString.
            evt.set(EventKeys.CAUSE, cause);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCacheRequestFailed", e);
        }
    }

    @Override
    public void reportLoadConfig(String adSlotName, String requestId) {
        try {
            final AdEvent evt = new AdEvent(EventNames.LOAD_CONFIG);
            // Only slot name and request id are sent when a config load starts.
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);   
            evt.set(EventKeys.REQUEST_ID, requestId);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadConfig", e);
        }
    }

    @Override
    public void reportFailedLoadConfig(String adSlotName, AdSlotResult adSlotResult, long durationMs, AdEvent.FailedLoadAdCause failedLoadAdCause, String message) {
        try {
            final AdEvent evt = new AdEvent(EventNames.FAILED_LOAD_CONFIG);
            evt.set(EventKeys.AD_SLOT_NAME, adSlotName);         
            // The duration goes under loadMs. The explicit fields are set before the result copy,
            // so the copy fills only missing ids and message.
            evt.set(EventKeys.LOAD_MS, durationMs);
            evt.set(EventKeys.CAUSE, failedLoadAdCause.causeString);
            evt.set(EventKeys.MESSAGE, message);
            addSelectAdsResultFieldsToEvent(evt, adSlotResult);
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadConfig", e);
        }
    }

    @Override
    public void reportLoadedConfig(LineItem ad, long durationMs) {
        try {
            final AdEvent evt = new AdEvent(EventNames.LOADED_CONFIG);                
            // loadMs is set first; the line item copy never writes that key.
            evt.set(EventKeys.LOAD_MS, durationMs);
            addAdModelFieldsToEvent(evt, ad);   
            reportEvent(evt);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadedConfig", e);
        }
    }

    /**
     * Returns "0" for null; otherwise five decimals with Locale.US, so the decimal mark is always
     * '.' whatever the device locale. For example 2.0 becomes "2.00000".
     */
    private String doubleToStringDefaultZero(final Double dbl) {
        String result = ZERO;
        if (dbl != null) {
            result = String.format(Locale.US, "%.5f", dbl);
        }
        return result;
    }

    /**
     * Unboxes only a non-null size, so callers can pass null for non-banner ads without a
     * NullPointerException.
     */
    private void setBannerAdSizeToAdEvent(AdEvent ev, Long bannerAdSize) {
        if (bannerAdSize != null) {
            ev.set(EventKeys.BANNER_SIZE, bannerAdSize.longValue());
        }
    }

    /**
     * Null becomes an empty string; otherwise the names are joined with single spaces in list
     * order.
     */
    private static String buildSlotNameString(final List<String> adSlotNamesList) {
        return adSlotNamesList == null ? "" : TextUtils.join(" ", adSlotNamesList.toArray());
    }

    @Override
    public void pause() {
        // Before start or after destroy the uploader is null, so pause and resume do nothing then.
        if(null != mEventUploader) {
            mEventUploader.pause();
        }
    }

    @Override
    public void resume() {
        if(null != mEventUploader) {
            mEventUploader.resume();
        }
    }

}
