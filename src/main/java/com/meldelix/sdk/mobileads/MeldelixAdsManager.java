/*
 * Acts as the SDK's single process-wide entry point. It checks the start call, builds the ad
 * factory and its services, runs anonymous authentication and the experiment assignment fetch, and
 * only then finishes startup. Control runs from the static start through initialize and
 * initializeAuthSession to EOSManager.start, which calls onFetchAssignmentsComplete on this
 * instance. That method applies experiment variables to the mediator, prebid, network, banner and
 * threading settings, then calls start(), which starts the factory, privacy consent, ad quality
 * and the mediator, and reports initialization before setting mStarted. Static fields hold
 * settings that other classes read through static getters; the targeting methods need only a
 * factory, while the ad creation methods need the whole sequence to have finished.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapter;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapterFactory;
import com.meldelix.sdk.mobileads.adquality.AdQualityConstants;
import com.meldelix.sdk.mobileads.adquality.AdQualityInitErrorCode;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthManager;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.config.AmazonPrebidContext;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.eos.EOSManager;
import com.meldelix.sdk.mobileads.eos.FetchAssignmentsListener;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.mediator.Mediator;
import com.meldelix.sdk.mobileads.mediator.MediatorFactory;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ClientParameters;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MeldelixAdsManager is the public static interface to the SDK. All public API for
 * the SDK should be exposed by this class of methods. Methods that are not
 * available until the manager starts check that the manager has been started.
 */
public final class MeldelixAdsManager implements FetchAssignmentsListener {
    private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();
    /**
     * Keys of the map built by retrieveAdvertiserInfo; reportInitializedDetails reads the values
     * back under the same keys.
     */
    public static final String ADVERTISER_ID = "advertiserId";
    public static final String LIMITED_AD_TRACKING_ENABLED = "limitedAdTrackingEnabled";

    /**
     * Targeting key under which start() records the chosen mediator type, so every later ad
     * request carries it.
     */
    private static final String CLIENT_MEDIATOR_KEY = "client.mediator";

    // EOS
    private String eosAssignments;
    /**
     * The only entry createAdServiceClassNameByKeyMap adds; setupAdServices loads this class by
     * reflection and files the resulting service under this key.
     */
    private static final String GAM_AD_SERVICE_KEY = "gam";
    private static final String GAM_AD_SERVICE_CLASS_NAME = "com.meldelix.sdk.mobileads.gamintegration.GAMService";

    /**
     * Experiment names sent to EOSManager after authentication; onFetchAssignmentsComplete looks
     * each one up by the same literal string, so renaming one here means renaming its lookup too.
     */
    private static final String[] EOS_EXPERIMENTS = {
        "zade_amazon",
        "zade_mediator",
        "zade_network_init",
        "zade_banner",
        "zade_config",
        "zade_expiredads_retry"
    }; 

    // public static container
    static final MeldelixAdsManager INSTANCE = new MeldelixAdsManager();

    /**
     * Fallback mediator. initialize copies it into mMediatorContext, and updateMediatorContext
     * uses its string as the default variable value, so changing it after start does not change
     * the running mediator type.
     */
    private static MediatorType DEFAULT_MEDIATOR = MediatorType.GAM;

    /**
     * Has no initializer, so the MediatorContext the constructor assigns while INSTANCE is being
     * created survives class initialization; an explicit initializer here would run after the
     * constructor and replace it.
     */
    private static MediatorContext mMediatorContext;

    private static ZadeContext mZadeContext;

    /**
     * Set only from the ISAdQuality block of the network-init experiment, and cleared again when
     * no adapter can be created; start() reads it to choose between starting ad quality and
     * reporting it as disabled.
     */
    private static boolean isISAdQualityEnabled = false;
    private static AdQualityAdapter mAdQualityAdapter;

    /**
     * Reset to false at the top of setupAmazonPrebidData and set true only after every ad unit
     * entry validates, so a failed setup leaves it false and amazonPrebidData null.
     */
    private static boolean isAmazonPrebidEnabled = false;
    /**
     * Keyed by ad unit id; the first entry for an id wins and later duplicates are reported and
     * dropped.
     */
    private static HashMap<String, AmazonPrebidConfigData> amazonPrebidData = null;

    /**
     * Plain settings with no validation; start() reads memoryThresholdEnabled only to log, and
     * other readers use the static getters.
     */
    private static boolean memoryThresholdEnabled;
    private static long memoryThreshold;

    public static boolean memoryFeatureEnabled;

    public static boolean gamTrackingEnabled;

    /**
     * Game-supplied analytics sink; makeTrackCall drops every call while it is null.
     */
    static AdsTrackDelegate mTrackCallback;
    
    /**
     * Created once in initialize and reused on later calls; stop clears it so the next initialize
     * builds fresh parameters.
     */
    private ClientParameters mClientParameters;

    private Context mContext;
    private AdsDelegate mAdsDelegate;
    private AuthManager mAuthManager;
    private EOSManager mEOSManager;
    private AdFactory mFactory;
    /**
     * mStarted turns true only at the end of start(); mInitializing is true from the static start
     * call until then. Together they make repeated start calls return early.
     */
    private AtomicBoolean mStarted;
    private AtomicBoolean mInitializing;
    public ClientConfigOptions mOptions;
    /**
     * Empty until setAdEngineUrlOverride is called; createDefaultAdFactory hands the current value
     * to the remote service.
     */
    private String mAdEngineUrlOverride;
    private Mediator mMediator;
    private boolean mBannerAdaptiveRotateEnabled;
    private boolean mBannerHiddenLoadEnabled;
    private boolean mBannerSideLoadEnabled;
    private boolean mEagerReloadExpiredAdsEnabled;
    /**
     * Lower-cased network keys whose initialization is to be skipped; setUpNetworksToDisable
     * replaces the whole list rather than merging into it.
     */
    private List<String> networkDisableList = new ArrayList<>();
    /**
     * Starts true here; a zade_config assignment replaces it with the parsed variable.
     */
    private boolean mUseBlockingUiThread;

    /**
     * Runs during class initialization when INSTANCE is created, and assigns static fields too, so
     * these values hold after loading unless a later static initializer reassigns them.
     */
    private MeldelixAdsManager() {
        mTrackCallback = null;
        mUseBlockingUiThread = true;
        mMediatorContext = new MediatorContext();
        mStarted = new AtomicBoolean(false);
        mInitializing = new AtomicBoolean(false);
        mAdEngineUrlOverride = "";
        memoryThresholdEnabled = false;
        memoryThreshold = 0;
        memoryFeatureEnabled = false;
        gamTrackingEnabled = false;
        isAmazonPrebidEnabled = false;
        amazonPrebidData = null;
    }

    /**
     * Reads the live mediator context, which an experiment may have changed; DEFAULT_MEDIATOR is
     * used only if the context is null.
     */
    public MediatorType getMediatorType() {
        MediatorType mediatorType = DEFAULT_MEDIATOR;
        if (mMediatorContext != null) {
            mediatorType = mMediatorContext.getMediatorType();
        }

        return mediatorType;
    }

    public static MeldelixAdsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Affects only the value initialize copies into the mediator context, so it must be called
     * before start to change the starting mediator.
     */
    public static void setDefaultMediator(MediatorType type) {
        DEFAULT_MEDIATOR = type;
    }

    /**
     * The JSON string goes straight into the shared mediator context, but a mediator experiment
     * applied later overwrites it with its own context variable, which may be null.
     */
    public static void setDefaultMediator(MediatorType type, String contextJsonString) {
        DEFAULT_MEDIATOR = type;
        mMediatorContext.setContextJsonString(contextJsonString);
    }

    /**
     * Empty until a network-init experiment marks networks as disabled for the current mediator.
     */
    public List<String> getNetworkDisableList() {
        return networkDisableList;
    }

    private void setNetworkDisableList(List<String> networkDisableList) {
        this.networkDisableList = networkDisableList;
    }

    public static boolean isHelium() {
        return getInstance().getMediatorType().isHelium();
    }

    public static boolean getIsISAdQualityEnabled() {
        return isISAdQualityEnabled;
    }

    public static AdQualityAdapter getAdQualityAdapter() {
        return mAdQualityAdapter;
    }

    /**
     * Null until reportInitializedDetails has run on the pool thread after start, because only
     * getEosExperimentsAndVariants fills the field.
     */
    public static String getEOSAssignments() {
        return getInstance().eosAssignments;
    }

    /**
     * Does nothing before a factory exists. The context is cast to Activity, so passing an
     * application context throws ClassCastException.
     */
    public static void pause(Context context) {
        if ((INSTANCE != null) && (INSTANCE.mFactory != null)) {
            INSTANCE.mFactory.pause();
            MeldelixMediationSettingsManager.getInstance().pause((Activity) context);

            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Meldelix Ads Manager is paused.");
            }
        }
    }

    /**
     * Counterpart of pause, with the same no-op before a factory exists and the same Activity cast
     * requirement.
     */
    public static void resume(Context context) {
        if ((INSTANCE != null) && (INSTANCE.mFactory != null)) {
            INSTANCE.mFactory.resume();
            MeldelixMediationSettingsManager.getInstance().resume((Activity) context);

            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Meldelix Ads Manager has resumed.");
            }
        }
    }

    /**
     * Reports paused while no factory exists, so callers see true before initialization.
     */
    public static boolean isPaused() {
        boolean toRet = true;
        
        if ((INSTANCE != null) && (INSTANCE.mFactory != null)) {
            toRet = INSTANCE.mFactory.isPaused();
        }
        
        return toRet;
    }

    /**
     * Starts loading a stand-in ad through the ad factory, reporting to the given delegate.
     */
    public static void startStandInAdLoad(Context context, AdsDelegate delegate) {
        // Requires only a factory, not a finished start.
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.startStandInAdLoad(context, delegate);
    }
    
    /**
     * Weaker than assertStarted: the factory exists from initialize onward, well before mStarted
     * becomes true.
     */
    private void assertFactoryNotNull() {
        if (mFactory == null) {
            throw new IllegalStateException("MeldelixAdsManager has not been started");
        }
    }

    public static boolean wasStarted() {
        return INSTANCE.mStarted.get();
    }

    /**
     * Starts the Meldelix Ads SDK with your game or app ID and a version string.
     * @param context        (Context) The context of the start API can either be activity or application context
     * @param appId          (String)  MUST NOT be null or empty
     * @param clientId       (int)     The clientId received for this game during onboarding. 
     * @param delegate       (Object)  The primary notification source from the Ads SDK to your app. 
     * @param options        (Object)  A container for SDK options.
     * @param appVersion     (String)  The current version of your game, MUST NOT be null or empty
     */

    public static synchronized void start(final Context context,
                                          final ZadeContext zadeContext,
                                          final AnonymousAuthorizationProvider authProvider,
                                          final String appId,
                                          final int clientId,
                                          final AdsDelegate delegate,
                                          final ClientConfigOptions options,
                                          final String unityVersion,
                                          final String appVersion) {

        // Unlike an empty appId or appVersion, which only log and return, a null context throws.
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        // If appId is empty or null return right here.
        if (TextUtils.isEmpty(appId)) {
            Log.e(LOG_TAG, "Empty appID was passed.");
            return;
        }

        // If appVersion is null or empty, error.
        if (TextUtils.isEmpty(appVersion)) {
            Log.e(LOG_TAG, "Empty appVersion was passed.");
            return;
        }

        // If state of SDK is STARTED or INITIALIZING, log and get out of here.
        if (INSTANCE.wasStartedOrIsInitializing()) {
            return;
        }

        // Set before the synchronized method returns, so a second start call that arrives while
        // authentication and the experiment fetch are pending returns early; only start() or stop
        // clears it.
        INSTANCE.mInitializing.set(true);

        // Otherwise, save the main thread off and do the init process.
        ThreadChecker.MAIN_THREAD = Looper.getMainLooper().getThread();

        // The tracker receives the app id before any component is built.
        MeldelixAdsTracker.setAppId(appId);
        INSTANCE.initialize(context, appId, clientId, delegate, zadeContext, authProvider, options, unityVersion, appVersion);
    }

    /**
     * Reads INSTANCE rather than this; they are the same object because the constructor is private
     * and INSTANCE is the only instance created.
     */
    private boolean wasStartedOrIsInitializing() {
        if (INSTANCE.mStarted.get()) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Meldelix Ads Manager already started.");
            }

            return true;
        }
        if (INSTANCE.mInitializing.get()) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Meldelix Ads Manager is in initializing state.");
            }
            return true;
        }

        return false;
    }

    /**
     * Stores the caller's objects, builds the factory, seeds global targeting, then starts
     * authentication; the rest of startup waits for the experiment callback. ClientParameters,
     * AuthManager and EOSManager are created only when absent, so a repeated call reuses them,
     * while the factory is built anew.
     */
    private void initialize(Context context, 
                            String appId, 
                            int clientId, 
                            AdsDelegate adsDelegate, 
                            ZadeContext zadeContext, 
                            AnonymousAuthorizationProvider authProvider, 
                            ClientConfigOptions options, 
                            String unityVersion,
                            String appVersion) {
        
        if (mStarted.get()) {
            return;
        }

        // Resets the mediator type to the default for this initialization, before any experiment
        // can change it.
        mMediatorContext.setMediatorType(DEFAULT_MEDIATOR);
        mContext = context;
        mZadeContext = zadeContext;
        mAdsDelegate = adsDelegate;
        mOptions = options;

        if (mClientParameters == null) {
            mClientParameters = new ClientParameters(appId, appVersion, unityVersion, clientId);
        }

        if (mAuthManager == null) {
            mAuthManager = new AuthManager(authProvider);
        }

        if (mEOSManager == null) {
            mEOSManager = new EOSManager();
        }

        // zadeContext and its user context must be non-null here, since both are dereferenced
        // without a check.
        AdTargetingParameters params = mZadeContext.getUserContext().getActiveParameters();
        // The factory must exist before the targeting calls below, because
        // addGlobalTargetingParameter asserts it.
        mFactory = createDefaultAdFactory(appId, clientId, mAuthManager, params, mOptions);

        // Add in the game version to the factory context
        AdTargetingValue value = new AdTargetingValue(appVersion);
        addGlobalTargetingParameter("custom.game_version", value);

        // Add in the EOS Attributes to the factory context
        if(mZadeContext.getEOSContext() != null) {
            for(Map.Entry<String, String> entry : mZadeContext.getEOSContext().getAttributes().entrySet()) {
                // Each EOS attribute is prefixed with custom., so an attribute level with value 7
                // is sent as custom.level = 7.
                String attributeName = "custom." + entry.getKey();
                String attributeValue = entry.getValue();
                value = new AdTargetingValue(attributeValue);
                addGlobalTargetingParameter(attributeName, value);
            }
        }

        setZadeContext(mZadeContext);
        // The first attempt runs right away; each failure reschedules with scheduleLater set to
        // true.
        initializeAuthSession(false);
    }

    /**
     * Trigger AdsDelegate#sessionStartSuccessful if delegate is set
     */
    public void triggerSessionStartSuccessful() {
        final String PARTNER_NAME = "zade";
        final String STATUS = "Session start was successful!";
        // Without a delegate the success notification is skipped.
        if(mAdsDelegate != null)
            mAdsDelegate.sessionStartSuccessful(PARTNER_NAME, STATUS);
    }

    /**
     * Falls back to the anonymous ZID when the user context supplies no alternate id.
     */
    public String getAlternatePlayerId() {
        return getAlternatePlayerId(ZapAnonymousAuthorization.getZid());
    }

    private String getAlternatePlayerId(String defaultPlayerId) {
        if(mZadeContext != null && mZadeContext.getUserContext() != null && mZadeContext.getUserContext().getAlternatePlayerId() != null) {
            return mZadeContext.getUserContext().getAlternatePlayerId();
        }
        return defaultPlayerId;
    }

    /**
     * Starts anonymous authentication and, on success, the experiment fetch whose callback resumes
     * startup. On each error it calls itself with scheduleLater true, so attempts keep repeating
     * with no limit for as long as errors arrive.
     */
    private void initializeAuthSession(final boolean scheduleLater) {
        mAuthManager.start(mContext, scheduleLater, new AbstractAuthCallback(false) {
            @Override
            public void onSuccess(AnonymousSession session) {
                // Uses the EOS context's attribute map when present, otherwise a new empty map;
                // game_version is then added to whichever map was chosen.
                Map<String, String> eosAttributes =
                        (mZadeContext.getEOSContext() != null) ? mZadeContext.getEOSContext().getAttributes() : new HashMap<String, String>();

                if(mClientParameters != null) {
                    eosAttributes.put("game_version", mClientParameters.getAppVersion());
                }

                // This instance is the listener, so onFetchAssignmentsComplete continues startup;
                // the player id prefers the alternate id over the session ZID.
                mEOSManager.start(
                        mAuthManager,
                        (mClientParameters != null) ? mClientParameters.getAppId() : null,
                        getAlternatePlayerId(session.getZid()),
                        (mClientParameters != null) ? mClientParameters.getClientId() : null,
                        eosAttributes,
                        getZadeEOSAttributes(),
                        Arrays.asList(EOS_EXPERIMENTS),
                        INSTANCE);
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("ZID: %s", session.getZid()));
                }
            }

            @Override
            public void onError(String errorMessage) {
                // if we fail, we'll retry
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("Initialize Auth Manager failed. Error Message: %s", errorMessage));
                }
                // retry, scheduled for later
                initializeAuthSession(true);
            }
        });
    }

    /**
     * Applies each known experiment, then calls start(), so startup finishes with defaults even
     * when the map is null or lacks entries. The mediator assignment goes first because the prebid
     * and network-init handlers look up their JSON by the lower-cased current mediator type.
     * Mediator, prebid and network-init assignments also need eosAssignmentEnabled; banner,
     * expired-ads and zade_config assignments are applied whenever present.
     */
    @Override
    public void onFetchAssignmentsComplete(Map<String, EOSAssignment> eosAssignments) {
        if(eosAssignments != null) {
            // A missing experiment gives null here and its handler below is skipped.
            EOSAssignment amazonAssignment = eosAssignments.get("zade_amazon");
            EOSAssignment mediatorAssignment = eosAssignments.get("zade_mediator");
            EOSAssignment networkInitAssignment = eosAssignments.get("zade_network_init");
            EOSAssignment bannerConfigAssignment = eosAssignments.get("zade_banner");
            EOSAssignment zadeConfigAssignment = eosAssignments.get("zade_config");
            EOSAssignment eagerReloadExpiredAdsAssignment = eosAssignments.get("zade_expiredads_retry");

            if (mediatorAssignment != null && mediatorAssignment.eosAssignmentEnabled()) {
                updateMediatorContext(mediatorAssignment);
            }

            if (amazonAssignment != null && amazonAssignment.eosAssignmentEnabled()) {
                setUpAmazonPrebidContext(amazonAssignment);
            }

            if (networkInitAssignment != null && networkInitAssignment.eosAssignmentEnabled()) {
                setUpNetworksToDisable(networkInitAssignment);
            }
	    //Retrieve EOS assignment for banner
            if (bannerConfigAssignment != null ) {
                updateBannerConfig(bannerConfigAssignment);
            }

            if(eagerReloadExpiredAdsAssignment != null) {
                updateEagerReloadExpiredAdsEnabled(eagerReloadExpiredAdsAssignment);
            }

            //Retrieve EOS assignment for zade
            if (zadeConfigAssignment != null) {
                updateZadeConfig(zadeConfigAssignment);
            }
        }

        // Reached on every callback; start() returns at once if startup already finished.
        start();
    }

    /**
     * Boolean.parseBoolean gives true only for the text true in any letter case, so a missing
     * variable or any other value turns that banner feature off.
     */
    private void updateBannerConfig(EOSAssignment bannerConfigAssignment) {
        mBannerAdaptiveRotateEnabled = Boolean.parseBoolean((
                bannerConfigAssignment.getVariable("adaptiveBannerRotateEnabled")));
        mBannerHiddenLoadEnabled = Boolean.parseBoolean((
                bannerConfigAssignment.getVariable("bannerHiddenLoadEnabled")));
        mBannerSideLoadEnabled = Boolean.parseBoolean((
                bannerConfigAssignment.getVariable("bannerSideLoadEnabled")));
    }

    /**
     * Same parsing rule: only a true value enables eager reload of expired ads.
     */
    private void updateEagerReloadExpiredAdsEnabled(EOSAssignment eagerReloadExpiredAdsAssignment) {
        mEagerReloadExpiredAdsEnabled = Boolean.parseBoolean((
                eagerReloadExpiredAdsAssignment.getVariable("eagerReloadExpiredAdsEnabled")));
    }

    public static boolean isEagerReloadExpiredAdEnabled() {
      return getInstance().mEagerReloadExpiredAdsEnabled;
    }

    public static boolean isAdaptiveRotateEnabled() {
        return getInstance().mBannerAdaptiveRotateEnabled;
    }

    public static boolean isBannerHiddenLoadEnabled() {
        return getInstance().mBannerHiddenLoadEnabled;

    }
    public static boolean isBannerSideLoadEnabled() {
        return getInstance().mBannerSideLoadEnabled;
    }

    public boolean useBlockingUiThread() {
        return mUseBlockingUiThread;
    }

    /**
     * Because the field starts true, a zade_config assignment that lacks useBlockingUiThread
     * switches it to false.
     */
    private void updateZadeConfig(EOSAssignment zadeConfigAssignment) {
        mUseBlockingUiThread = Boolean.parseBoolean(zadeConfigAssignment.getVariable("useBlockingUiThread"));
    }

    /**
     * An unknown mediator name is logged and the type is left unchanged, for example as the
     * default copied in initialize. The context JSON is always replaced, with null when the
     * assignment has no context variable.
     */
    private void updateMediatorContext(EOSAssignment mediatorAssignment) {

        String mediatorString = mediatorAssignment.getVariable("mediator", DEFAULT_MEDIATOR.toString());
        MediatorType mediatorType = MediatorType.findByStringValue(mediatorString);
        if (mediatorType != null) {
            mMediatorContext.setMediatorType(mediatorType);
        } else {
            AdLog.e(LOG_TAG, String.format("Invalid mediator type: %s", mediatorString));
        }

        String contextJsonString = mediatorAssignment.getVariable("context", null);
        mMediatorContext.setContextJsonString(contextJsonString);


        AdLog.d(LOG_TAG, "Finished updating MediatorContext. Mediator context: " + mMediatorContext);
    }

    /**
     * Needs both a context variable and an AmazonPrebidContext on the ZadeContext; otherwise it
     * changes nothing. The parsed array is stored on that context and read later by
     * setupWithOptionalContexts during start().
     */
    private void setUpAmazonPrebidContext(EOSAssignment amazonAssignment) {
        if(!amazonAssignment.variableExists("context")) {
            AdLog.d(LOG_TAG, "Failed to set prebidSlotData of AmazonPrebidContext - 'context' does not exist in EOS assignment");
            return;
        }

        if(mZadeContext.getAmazonPrebidContext() == null) {
            AdLog.d(LOG_TAG, "Failed to set prebidSlotData of AmazonPrebidContext - AmazonPrebidContext was not initialized");
            return;
        }

        AdLog.d(LOG_TAG, "Setting prebidSlotData of AmazonPrebidContext");
        String eosContextJsonString = amazonAssignment.getVariable("context", null);
        JSONArray prebidSlotData = loadAmazonPrebidJsonConfig(eosContextJsonString);
        mZadeContext.getAmazonPrebidContext().setPrebidSlotData(prebidSlotData);
        AdLog.d(LOG_TAG, "Finished setting prebidSlotData of AmazonPrebidContext");
    }

    /**
     * Picks the array under the lower-cased current mediator type name: with type GAM and context
     * {"gam":[...]} it returns that array. Malformed JSON or a missing or non-array key is caught
     * and yields null, which setupAmazonPrebidData later reports as missing config data.
     */
    private JSONArray loadAmazonPrebidJsonConfig(String contextJsonString) {
        JSONArray amazonAdUnitData = null;
        try {
            // Look for amazonAdUnitData for the corresponding mediator
            String currentMediatorType = mMediatorContext.getMediatorType().name().toLowerCase();

            JSONObject json = new JSONObject(contextJsonString);
            amazonAdUnitData = json.getJSONArray(currentMediatorType);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Failed to get amazonAdUnitData", e);
        }

        return amazonAdUnitData;
    }

    /**
     * Expects the json variable to hold an object with an optional ISAdQuality block and one
     * object per mediator name that maps network keys to settings. Example: with mediator GAM and
     * {"gam":{"NetA":{"enabled":false},"NetB":{}}}, NetB defaults to enabled, so the list becomes
     * [neta].
     */
    private void setUpNetworksToDisable(EOSAssignment networkInitAssignment) {
        if(!networkInitAssignment.variableExists("json")) {
            AdLog.e(LOG_TAG, "Failed to disable network initialization - 'json' does not exist in EOS assignment");
            return;
        }
      
        try {
            // Build the JSON Object from the string from the EOS experiment
            String eosConfigString = networkInitAssignment.getVariable("json");
            JSONObject json = new JSONObject(eosConfigString);

            // First, check if ISAdQuality is enabled
            boolean hasAdQualityJson = json.has("ISAdQuality");
            if(hasAdQualityJson) {
                JSONObject adQualityBlock = json.getJSONObject("ISAdQuality");
                // The ad quality flag is set before the network list is parsed, so it stays set
                // even if that parsing later throws.
                isISAdQualityEnabled = adQualityBlock.optBoolean("enabled", false);
                String adQualityMessage = "EOS Setting - ISAdQuality is ";
                adQualityMessage += isISAdQualityEnabled ? "enabled" : "disabled";
                AdLog.d(LOG_TAG, adQualityMessage);
            }
                // Then, check disable list for the corresponding mediator
                String currentMediatorType = getMediatorType().name().toLowerCase();
                List<String> networksToDisable = new ArrayList<>();

                boolean hasJsonArrayForMediator = json.has(currentMediatorType);
                if (hasJsonArrayForMediator) {
                    JSONObject networksJsonObject = json.getJSONObject(currentMediatorType);
                    // An empty mediator object returns early and keeps the previous disable list.
                    if(networksJsonObject.length() == 0) {
                        AdLog.e(LOG_TAG, "No networks listed in JSON from network_init EOS experiment");
                        return;
                    }

                    Iterator<String> keys = networksJsonObject.keys();

                    while(keys.hasNext()) {
                        String key = keys.next();
                        JSONObject networkJsonObject = networksJsonObject.getJSONObject(key);
                        boolean enabled = networkJsonObject.optBoolean("enabled", true);

                        if(!enabled) {
                            networksToDisable.add(key.toLowerCase());
                        }
                    }

                    AdLog.d(LOG_TAG, String.format("Disabling network initialization for - %s", TextUtils.join(",", networksToDisable)));
                    // Stored only after the whole loop succeeds; an entry that is not an object
                    // throws JSONException and leaves the old list in place.
                    setNetworkDisableList(networksToDisable);
                    AdLog.d(LOG_TAG, "Finished setting the list of networks to be disabled");
                }

        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Failed to parse JSON from network_init EOS experiment");
        }
    }

    /**
     * Device and SDK attributes passed to EOSManager alongside the game's attributes; the values
     * come from android.os.Build and the default Locale at call time.
     */
    private static Map<String, String> getZadeEOSAttributes() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("zade_version", version());
        attributes.put("zade_device.os", "Android");
        attributes.put("zade_device.osVersion", Build.VERSION.RELEASE);
        attributes.put("zade_device.manufacturer", Build.MANUFACTURER);
        attributes.put("zade_device.model", Build.MODEL);
        attributes.put("zade_device.locale", Locale.getDefault().toString());
        attributes.put("zade_device.country", Locale.getDefault().getCountry());
        return attributes;
    }

    public static ZadeContext getZadeContext() {
        return mZadeContext;
    }

    private void setZadeContext(ZadeContext zadeContext) {
        mZadeContext = zadeContext;
    }

    public ClientParameters getClientParameters() {
        return this.mClientParameters;
    }

    /**
     * Sets the AdsDelegate on the ad factory.
     *
     * @param delegate - the primary notification source from the Ads SDK to your app.
     */

    public static void setAdsDelegate(AdsDelegate delegate) {

        // Needs only the factory, so it also works between initialize and the end of start.
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.setAdsDelegate(delegate);
    }

    public static void setMemoryThresholdEnabled(boolean enabled) {
       memoryThresholdEnabled = enabled;
    }

    /**
     * No range check: any long, including zero or a negative value, is stored as is.
     */
    public static void setMemoryThreshold(long threshold) {
        memoryThreshold = threshold;
    }

    public static boolean isMemoryThresholdEnabled() {
        return memoryThresholdEnabled;
    }

    public static long getMemoryThreshold() {
        return memoryThreshold;
    }
    /**
     * Method to provide Banner Ad Instance
     *
     * @param activityContext *Mandatory* It represents the activity where the ad is served on and displayed.
     * @param slotName *Mandatory* Slot name of the Banner Ad.
     * @param maxAdWidth - Maximum ad width.
     * @param maxAdHeight - Maximum ad height.
     *
     * @return BannerView Instance.
     */
    public static BannerView createBannerView(Activity activityContext, String slotName, int maxAdWidth, int maxAdHeight) {
        // Throws IllegalStateException before the argument checks, so a call made before startup
        // completes fails even with valid arguments.
        INSTANCE.assertStarted();
        AdLog.d(LOG_TAG, String.format("createBannerView called with activityContext: %s, slotName %s, maxAdSize (%d, %d)", activityContext, slotName, maxAdWidth, maxAdHeight));
        if(activityContext == null) {
            throw new NullPointerException("activityContext == null");
        }
        if(slotName == null) {
            throw new NullPointerException("slotName == null");
        }
        
        return INSTANCE.mFactory.createBannerView(activityContext, slotName, maxAdWidth, maxAdHeight);
    }

    /**
     * Same checks as createBannerView, except that surfaceName is passed on unchecked and nothing
     * is logged.
     */
    public static DAPView createDAPView(Activity activityContext, String slotName, String surfaceName, int maxAdWidth, int maxAdHeight) {
        INSTANCE.assertStarted();
        if(activityContext == null) {
            throw new NullPointerException("activityContext == null");
        }
        if(slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createDAPView(activityContext, slotName, surfaceName, maxAdWidth, maxAdHeight);
    }

    /**
     * Creates a prestitial ad for the given slot.
     *
     * @param activityContext - Activity where the ad needs to be displayed.
     * @param slotName - Slot name of the prestitial Ad.
     *
     *
     * @return PrestitialAd Object.
     */
    public static PrestitialAd createPrestitialAd(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createPrestitialAd called with activityContext: " + activityContext + " and slotName: " + slotName);

        // Only slotName is checked here; the activity goes to the factory as given.
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }
        return INSTANCE.mFactory.createPrestitialAd(activityContext, slotName);
    }

    public static InterstitialAd createInterstitialAd(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createInterstitialAd called with activityContext: " + activityContext + " and slotName: " + slotName);

        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }
        return INSTANCE.mFactory.createInterstitialAd(activityContext, slotName);
    }

    /**
     * This varargs overload does no null checks on the slot names before handing them to the
     * factory.
     */
    public static InterstitialAd createInterstitialAd(Activity activityContext, String... adSlotNames) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createInterstitialAd called with activityContext: " + activityContext + " and slotName: " + TextUtils.join(",", adSlotNames));

        return INSTANCE.mFactory.createInterstitialAd(activityContext, adSlotNames);
    }

    /**
     * Loads a custom content whose ad unit is setup on this slot.
     * @param activityContext      *Mandatory*  The activity that is creating this instance
     * @param customContentDelegate     *Mandatory*  An implementation of CustomContentDelegate
     * @param slotName             *Mandatory*  Customized slot name.
     */
    public static void loadCustomContent(Activity activityContext, CustomContentDelegate customContentDelegate, String slotName) {
        INSTANCE.assertStarted();

        // Unlike the create methods, a null slot is logged and ignored instead of throwing.
        if (slotName == null) {
            AdLog.e(LOG_TAG, "slotName for loadCustomContent == null");
            return;
        }
        
        INSTANCE.mFactory.loadCustomContent(activityContext, customContentDelegate, slotName);
    }

    public static RewardedAd createRewardedAd(Activity activity, String slotName) {
        INSTANCE.assertStarted();
        AdLog.d(LOG_TAG, "createRewardedAd called with Activity: " + activity + " and slotName: " + slotName);

        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }
        return INSTANCE.mFactory.createRewardedAd(activity, slotName);
    }

    /**
     * Only the credit is required; the listener is passed on as given.
     */
    public static void completeActivity(Activity activity, final IncentivizedCredit credit, CompleteActivityListener rewardedAdActivityCompleteListener) {
        INSTANCE.assertStarted();
        if (credit == null) {
            throw new NullPointerException("credit == null");
        }
        INSTANCE.mFactory.completeActivity(activity, credit, rewardedAdActivityCompleteListener);
    }

    /**
     * Returns the credit to the factory's incentivized credit queue, reached through the factory,
     * so startup must have finished.
     */
    public static void onProcessedCredit(IncentivizedCredit incentivizedCredit) {
        INSTANCE.assertStarted();
        if (incentivizedCredit == null) {
            throw new NullPointerException("credit == null");
        }
        INSTANCE.mFactory.getIncentivizedCreditQueue().onCreditProcessed(incentivizedCredit);
    }

    /**
     * Invoked after completing credit was processed by game.
     */
    public static void onProcessedCredit(
            String slotName,
            String rewardedClaim,
            String rewardedClaimSignature,
            String providerPayload,
            String providerPayloadSignature) {

        // The credit built here is never null, so the overload it calls can only fail its started
        // check.
        IncentivizedCredit incentivizedCredit = new IncentivizedCredit(
                slotName,
                rewardedClaim,
                rewardedClaimSignature,
                providerPayload,
                providerPayloadSignature);
        onProcessedCredit(incentivizedCredit);
    }

    /* Allows a game to set a callback to receive tracking information for analytics integration */
    public static void setTrackCallback(AdsTrackDelegate incoming) {
        // Kept here for makeTrackCall and also handed to the tracker, so both paths reach the same
        // callback.
        mTrackCallback = incoming;
        MeldelixAdsTracker.setTrackCallback(incoming);
    }

    /* Forwards a track call to the game's tracking callback, if one is set */
    public static void makeTrackCall( String counter,
            String zkingdom,
            String zphylum,
            String zclass,
            String zfamily,
            String zgenus,
            String zvalue,
            String zmilestone)  {
        if ( mTrackCallback != null ) {
            mTrackCallback.makeTrackCall(counter, zkingdom, zphylum, zclass, zfamily, zgenus, zvalue, zmilestone);
        }
    }

    public static void setGamTrackingEnabled(boolean gamEventTrackingEnabled) {
        gamTrackingEnabled = gamEventTrackingEnabled;
    }

    public static boolean isGamTrackingEnabled() {
        return gamTrackingEnabled;
    }

    public static boolean isAmazonPrebidEnabled() {
        return isAmazonPrebidEnabled;
    }

    /**
     * Null until setupAmazonPrebidData succeeds during start(), and null after any failed setup.
     */
    public static HashMap<String, AmazonPrebidConfigData> getAmazonPrebidConfigData() {
        return amazonPrebidData;
    }

    /**
     * Add a key/value pair to the CONTEXT (i.e. targeting) section
     * of ad request from this game.
     *
     * @param key (String)        For any targeting parameter other than the standards built into base targeting,
     * format should be "custom.GAME-SPECIFIC-CUSTOM-TARGETING-KEY" signaling that this will be transmitted as a custom
     */
    public static void addGlobalTargetingParameter(String key, AdTargetingValue value) {
        // Logs before the factory check, so a call made before initialize is logged and then
        // throws IllegalStateException.
        AdLog.d(LOG_TAG, "addGlobalTargetingParameter called with key: " + key + "and value: " + value);

        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.addGlobalContextParameter(key,value);
    }
    
    /**
     * Remove a global context parameter previously added by addGlobalContextParameter
     * 
     * @param key of global context parameter to remove
     */
    public static void removeGlobalTargetingParameter(String key) {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.removeGlobalContextParameter(key);
    }
    
    /**
     * Remove all global context parameters previously added by addGlobalContextParameter 
     */
    public static void removeAllGlobalTargetingParameters() {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.removeAllGlobalContextParameters();
    }
    
    /**
     * Overrides the ad engine url used for ad requests.
     *
     * @param url String
     */
    public static void setAdEngineUrlOverride(String url) {
        // Stored even without a factory so createDefaultAdFactory uses it later; with a factory it
        // is also applied right away.
        INSTANCE.mAdEngineUrlOverride = url;
        if (INSTANCE.mFactory != null) {
            INSTANCE.mFactory.setAdEngineUrlOverride(url);
        }
    }

    /**
     * Reads local storage directly, so it works without a started manager.
     */
    public static AdImpressionDetails getLastFullScreenImpressionDetails(Context activity) {
        return DefaultAdLocalStorage.getLastFullScreenAdImpressionDetails(activity);
    }

    public static AdImpressionDetails getLastBannerImpressionDetails(Context activity) {
        return DefaultAdLocalStorage.getLastBannerAdImpressionDetails(activity);
    }

    /**
     * Sets an AppLoadId that will be attached to this instance of your
     * running game.
     *
     * @param appLoadId
     * @return        the validation result of the given id.
     *
     */
    public static ZadeAppLoadId.ValidationResult setAppLoadId(Long appLoadId) {
        return ZadeAppLoadId.INSTANCE.set(appLoadId);
    }

    /**
     * Builds the default factory and its services around one HandlerThread and links the
     * configuration to both the remote and the report service. Null options are replaced by a
     * fresh ClientConfigOptions for the factory only, while mOptions keeps the caller's value.
     * Throws if the manager is already started.
     */
    private static AdFactory createDefaultAdFactory(String appId, int clientId, AuthProvider authProvider, AdTargetingParameters targetingParams, ClientConfigOptions options) {
        if (INSTANCE.mStarted.get()) {
            throw new IllegalStateException("MeldelixAdsManager has already been started - cannot created default factory");
        }

        // the handler thread is shared by the helper elements of the default ad factory
        HandlerThread featureThread = new HandlerThread("AdsPeriodicTasks");
        AdConfiguration defaultConfiguration = new DefaultAdConfiguration(featureThread);
        DefaultAdLocalStorage localStorage = new DefaultAdLocalStorage(defaultConfiguration, featureThread);
        // The URL override is read here at construction, so later overrides reach the service only
        // through the factory's setAdEngineUrlOverride.
        DefaultCacheableAdRemoteService remoteService = new DefaultCacheableAdRemoteService(authProvider, defaultConfiguration, clientId, targetingParams, INSTANCE.mAdEngineUrlOverride);
        DefaultAdReportService reportService = new DefaultAdReportService(remoteService, localStorage, defaultConfiguration, featureThread);
        DefaultIncentivizedCreditQueue creditQueue = new DefaultIncentivizedCreditQueue(reportService, defaultConfiguration);
        DefaultAdStandInLoadService standInLoadService = new DefaultAdStandInLoadService(defaultConfiguration);

        // The remote service and the report service reference each other; link them here and
        // register both with the configuration.
        remoteService.setReportService(reportService);
        defaultConfiguration.setRemoteService(remoteService);
        defaultConfiguration.setReportService(reportService);

        DefaultAdFactory.DefaultAdFactoryParameters parameters = new DefaultAdFactory.DefaultAdFactoryParameters();
        parameters.mConfiguration = defaultConfiguration;
        parameters.mLocalStorage = localStorage;
        parameters.mRemoteService = remoteService;
        parameters.mIncentivizedCreditQueue = creditQueue;
        parameters.mReportService = reportService;
        // Service discovery happens here, so a missing integration class yields an empty service
        // map rather than an error.
        parameters.mAdServices = setupAdServices(defaultConfiguration, options);
        parameters.mStandInLoadService = standInLoadService;
        parameters.mHandlerThread = featureThread;
        if (options != null) {
            parameters.mClientConfigOptions = options;
        } else {
            parameters.mClientConfigOptions = new ClientConfigOptions();
        }
        parameters.mAppId = appId;
        parameters.mClientId = clientId;

        return new DefaultAdFactory(parameters);
    }

    /**
     * Any class that cannot be turned into an AdService is logged and left out, so the returned
     * map may be empty and the factory then has no service for that mediator key.
     */
    private static Map<String, AdService> setupAdServices(AdConfiguration configuration, ClientConfigOptions optionsTemp) {
        Map<String, AdService> adServicesByMediatorKey = new HashMap<>();
        Map<String, String> adServiceClassNamesByKey = createAdServiceClassNameByKeyMap(optionsTemp);

        for (Map.Entry<String, String> entry: adServiceClassNamesByKey.entrySet()) {
            String key = entry.getKey();
            String className = entry.getValue();
            AdService service = createAdService(className, configuration);

            if (service != null) {
                adServicesByMediatorKey.put(key, service);
            } else {
                Log.w(LOG_TAG, "Warning: " + className + " could not be found and the mediator will not be started. If your game is not integrated with this mediator, please ignore this message");
            }
        }

        return adServicesByMediatorKey;
    }

    /**
     * Returns a map holding the single GAM key and its class name.
     */
    private static Map<String, String> createAdServiceClassNameByKeyMap(ClientConfigOptions optionsTemp) {
        Map<String, String> adServiceClassNameByKey = new HashMap<>();
        adServiceClassNameByKey.put(GAM_AD_SERVICE_KEY, GAM_AD_SERVICE_CLASS_NAME);

        return adServiceClassNameByKey;
    }

    /**
     * Looks for a constructor that takes an AdConfiguration; any result that is not an AdService
     * instance, null included, becomes null.
     */
    private static AdService createAdService(String className, AdConfiguration configuration) {
        Class<?> clazz = ReflectionClass.load(className);
        ReflectionConstructor constructor = new ReflectionConstructor(clazz, AdConfiguration.class);
        
        Object ob = constructor.invoke(configuration);
        
        return (ob instanceof  AdService) ? (AdService)ob : null;
    }

    /**
     * Passes the negated CCPA consent to the mediator's CCPA toggle, then creates the mediator for
     * the chosen type, initializes it and pre-initializes network SDKs on the calling thread.
     * initializeSdkIfNecessary is posted to the main looper, so it runs on the main thread after
     * the current message.
     */
    private void initializeMediator(Context context, AdsDelegate adsDelegate, AdReportService reportService, MediatorContext mediatorContext) {
        MeldelixFacebookMediator.toggleCCPAStatus(!PrivacyConsent.getInstance().isPlayerCCPAConsent());

        mMediator = MediatorFactory.create(mediatorContext.getMediatorType());
        if(mMediator != null ) {
            mMediator.initialize(context, adsDelegate, reportService, mediatorContext);
            mMediator.preInitializeNetworkSdks();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mMediator.initializeSdkIfNecessary();
                }
            });
        } else {
            AdLog.e(LOG_TAG, "Failed to initialize " + mediatorContext.getMediatorType().toString() + " mediator");
        }
    }

    public static MeldelixPrivacyPolicy getPrivacyPolicy() {
        return PrivacyConsent.getInstance();
    }

    public static MeldelixTimeNetworksData getTimeAndNetworks() { return MeldelixTimeNetworksData.getInstance(); }

    AdFactory getAdFactory() {
        return mFactory;
    }

    /**
     * Finishes startup after the experiment callback: starts the factory, privacy consent and
     * impression tracking, then ad quality, development mode, optional prebid data and the
     * mediator, and reports initialization. mStarted is set only after all of these, so the create
     * and load methods keep throwing until this returns.
     */
    void start() {
        if (mStarted.get()) {
            return;
        }

        mFactory.start(mContext, mAdsDelegate, mOptions);

        // Add in the mediator to the factory context - this is done after mFactory.start() so that
        // the mediator is part of the factory context during the reporting process below
        mFactory.addGlobalContextParameter(CLIENT_MEDIATOR_KEY, new AdTargetingValue(mMediatorContext.getMediatorType().toString()));

        // Test mode is on only when options exist and request it; null options leave it off.
        toggleNetworksTestMode((mOptions != null) && mOptions.isNetworksTestModeEnabled());
        PrivacyConsent.getInstance().initialize(mContext);
        MeldelixAdsImpressionTracker.getInstance().initialize(mAdsDelegate);

        // The report service is available only after mFactory.start, and every report below uses
        // it.
        AdReportService reportService = mFactory.getConfiguration().getReportService();

        // Now that we have a report service, let's go ahead and initialize ISAdQuality
        if(isISAdQualityEnabled) {
            AdLog.d(LOG_TAG, "ISAdQuality - initializing");
            initializeAdQualitySDK("ISAdQuality", reportService);
        } else {
            // AdQuality is not enabled
            AdLog.d(LOG_TAG, "ISAdQuality - will not be initialized");
            // The disabled case is still reported, with the not-attempted duration and
            // DisabledByNetworkInitEos as the reason.
            reportService.reportAqInitialized(
                    AdQualityConstants.AQ_INIT_NOT_ATTEMPTED_DURATION, // durationInMs
                    false, // isSuccess
                    AdQualityInitErrorCode.DisabledByNetworkInitEos); // errorCode
        }

        if ((mOptions != null) && mOptions.isDevelopmentModeEnabled()) {
            DevelopmentModeController.start();
        }

        // Setup with optional contexts e.g. AmazonPrebidContext
        setupWithOptionalContexts(mZadeContext);

        // Initialize the proper mediator
        initializeMediator(mContext, mAdsDelegate, reportService, mMediatorContext);

        MeldelixMediationSettingsManager.getInstance().initialize(mContext);

        reportService.reportInitialized(PrivacyConsent.getInstance().isConsentExplicitlyYesAsInt());
        // Runs asynchronously, so start() returns before the details report is sent.
        reportInitializedDetails(reportService);

        // mStarted is set before mInitializing is cleared, so at every moment at least one flag is
        // true and a concurrent start call returns early.
        mStarted.set(true);
        mInitializing.set(false);

        if(memoryThresholdEnabled) {
            String str = "Initializing ZADEAdsManager with MemoryThreshold Enabled";
            AdLog.m(LOG_TAG, str, mContext);
        }
        // Reward support and the sendRequest optional feature are set on the user context after
        // the started flag is raised.
        mZadeContext.getUserContext().setRewardEnabled(true);
        List<String> oFeatures = new ArrayList<>();
        String sendRequest = "sendRequest";
        oFeatures.add(sendRequest);
        mZadeContext.getUserContext().setOptionalFeatures(oFeatures);
        // The delegate hears of success only after everything above has run.
        triggerSessionStartSuccessful();

        AdLog.d(LOG_TAG, "MeldelixAdsManager started with context: " + mContext + ", mediatorType: " + mMediatorContext.getMediatorType() + ", zadeContext: " + mZadeContext + ", factory: " + mFactory +", delegate: " + mAdsDelegate + ", options: " + mOptions);
    }

    /**
     * When the factory returns no adapter, the enabled flag is cleared and a ReflectionError
     * failure is reported, so getIsISAdQualityEnabled then returns false.
     */
    private void initializeAdQualitySDK(String adQualityType, AdReportService reportService) {
        mAdQualityAdapter = AdQualityAdapterFactory.createAdQualityAdapterFactory(adQualityType);
        if(mAdQualityAdapter != null) {
            mAdQualityAdapter.start(mContext, reportService);
        } else {
            isISAdQualityEnabled = false;
            AdLog.d(LOG_TAG, "mAdQualityAdapter is null, hence Ad Quality will not be initialized.");
            // Report initialization failure
            reportService.reportAqInitialized(
                    AdQualityConstants.AQ_INIT_NOT_ATTEMPTED_DURATION, // durationInMs
                    false, // isSuccess
                    AdQualityInitErrorCode.ReflectionError);
        }
    }

    /**
     * Collects the device model as MANUFACTURER:MODEL, the country, the experiment variants and
     * advertising info on the shared thread pool, keeping the advertising id lookup off the
     * calling thread, then reports them.
     */
    private void reportInitializedDetails(final AdReportService reportService) {
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
               String deviceModel = Build.MANUFACTURER + ":" + Build.MODEL;
               String deviceCountry = Locale.getDefault().getCountry();
               String eosInformation = getEosExperimentsAndVariants();
               final Map<String, String> advertiserInfo = retrieveAdvertiserInfo();
                // retrieveAdvertiserInfo never returns null; when its map is empty both values
                // become null.
                String advertisingIdentifier = (advertiserInfo == null) ? null : advertiserInfo.get(ADVERTISER_ID);
                String limitedAdTrackingEnabled = (advertiserInfo == null) ? null : advertiserInfo.get(LIMITED_AD_TRACKING_ENABLED);
                reportService.reportInitializedDetails(deviceModel, deviceCountry, eosInformation, advertisingIdentifier, limitedAdTrackingEnabled);
            }
        });
    }

    /**
     * Joins assignments as name:variant pairs separated by semicolons, in the map's iteration
     * order. Example: zade_banner with variant b and zade_config with variant a give
     * ;zade_banner:b;zade_config:a, and substring(1) drops the leading semicolon. The result is
     * also cached for getEOSAssignments; with no assignments it returns null and leaves the cache
     * unchanged.
     */
    private String getEosExperimentsAndVariants() {
        StringBuilder result = new StringBuilder();
        Map<String, EOSAssignment> assignments = mEOSManager.getAssignments();
        if(assignments != null && !assignments.isEmpty()) {
            for (Map.Entry<String, EOSAssignment> entry : assignments.entrySet()) {
                result.append(";");
                result.append(entry.getKey());
                result.append(":");
                result.append(entry.getValue().getVariant());
            }

            eosAssignments = result.substring(1); // remove the first ;
            return eosAssignments;
        } else {
            return null;
        }
    }

    /**
     * Returns an empty map when the proxy is missing or the Google Play services classes are
     * absent; otherwise both keys are filled, the tracking flag as the text true or false.
     */
    private Map<String, String> retrieveAdvertiserInfo() {
        final Map<String, String> results = new HashMap<>();
        final GooglePlayServicesProxy integration = GooglePlayServicesProxy.getInstance();
        if (integration == null)
            return results;

        try {
            integration.loadAdvertisingInfo(mContext);
        } catch (ClassNotFoundException cnfe) {
            AdLog.e(LOG_TAG, "The GooglePlayServices SDK was not included", cnfe);
            return results;
        }

        results.put(ADVERTISER_ID, integration.getAdId());
        results.put(LIMITED_AD_TRACKING_ENABLED, Boolean.toString(integration.getLimitedAdTracking()));
        return results;
    }

    /**
     * Clears both flags, destroys the factory, then shuts down authentication. The factory and
     * client parameters are dropped so a new initialize rebuilds them, while the AuthManager and
     * EOSManager objects are kept for reuse.
     */
    private void stop(Context context) {
        mStarted.set(false);
        mInitializing.set(false);
        if (mFactory != null) {
            mFactory.destroy();
        }

        mAuthManager.shutdown();


        mFactory = null;
        mClientParameters = null;
    }

    /**
     * Checks the flag that start() sets last, so it is stricter than assertFactoryNotNull.
     */
    private void assertStarted() {
        if (!INSTANCE.mStarted.get()) {
            throw new IllegalStateException("MeldelixAdsManager has not been started");
        }
    }

    /**
     * Handles only the prebid context; without an AmazonPrebidContext nothing runs and the prebid
     * flag keeps its previous value. The wrapper itself must be non-null.
     */
    private void setupWithOptionalContexts(ZadeContext contextWrapper) {
        // Setup AmazonPrebidContext if it is not null
        AmazonPrebidContext amazonPrebidContext = contextWrapper.getAmazonPrebidContext();
        if (amazonPrebidContext != null) {
            boolean setupSuccess = setupAmazonPrebidData(amazonPrebidContext.getAmazonAppId(),amazonPrebidContext.getPrebidSlotData());
            if (!setupSuccess) {
                AdLog.e(LOG_TAG, "Failed to setup Amazon Prebid config data.");
            }
        }
    }

    /**
     * Validates each ad unit entry and fills amazonPrebidData keyed by ad unit id, enabling prebid
     * only when every entry passes. Each failure is reported through makeTrackCall with source
     * amazon: followed by the app id, clears the map and returns false.
     */
    private boolean setupAmazonPrebidData(String amazonAppId, JSONArray adUnitsData) {
        // ensure that if we're bailing out early that we set it to disabled.
        isAmazonPrebidEnabled = false;

        JSONObject unitData;

        String source = "amazon:" + amazonAppId;

        amazonPrebidData = new HashMap<>();

        // A null or empty array counts as missing config, before any entry is read.
        if (adUnitsData == null || adUnitsData.length() == 0) {
            makeTrackCall("ads_prebid", "initialize_library", "failed", "zade: config-data missing", source, null, null, null );
            amazonPrebidData = null;
            return false;
        }

        try {
            // getString and getInt throw JSONException for a missing or ill-typed field, which the
            // catch below turns into a parsing failure.
            for (int i = 0, n = adUnitsData.length(); i < n ; ++i) {
                unitData = adUnitsData.getJSONObject(i);

                String meldelixId = unitData.getString("name");
                String amazonId = unitData.getString("ad_unit");
                String amazonUUID = unitData.getString("amazon_uuid");
                int height  = unitData.getInt("height");
                int width  = unitData.getInt("width");

                // check for invalid config
                if ((TextUtils.isEmpty(meldelixId))  || TextUtils.isEmpty(amazonId) || TextUtils.isEmpty(amazonUUID) ||  ( height < 0 ) || (width < 0 )) {
                    makeTrackCall("ads_prebid", "initialize_library", "failed", "zade: config-data invalid", source, null, null, null );
                    amazonPrebidData = null;
                    return false;
                }

                // fill in the adunit -> configdata map
                AmazonPrebidConfigData configData = new AmazonPrebidConfigData(meldelixId, amazonId, amazonAppId, amazonUUID, height, width );
                // A repeated ad unit id keeps the first entry and only emits a warning, so setup
                // still succeeds.
                if (!amazonPrebidData.containsKey(amazonId)) {
                    amazonPrebidData.put(amazonId, configData);
                } else {
                   makeTrackCall("ads_prebid", "initialize_library", "warning", "zade: duplicate adUnit entry", source, null, null, null );
                }
            }
        } catch (JSONException e) {
            makeTrackCall("ads_prebid", "initialize_library", "failed", "zade: config-data parsing exception", source, null, null, null );
            amazonPrebidData = null;
            return false;
        }

        isAmazonPrebidEnabled = true;
        return true;
    }

    private void toggleNetworksTestMode(boolean enabled) {
        MeldelixFacebookMediator.toggleFacebookTestMode(enabled);
    }

    /**
     * Returns the SDK version string 
     */
    public static String version() {
        // Also sent to EOS as zade_version through getZadeEOSAttributes.
        return "11.2.1";
    }
}
