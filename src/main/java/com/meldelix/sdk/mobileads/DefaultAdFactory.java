package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentController;
import com.meldelix.sdk.mobileads.customcontent.CustomContentControllerParameters;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default {@link AdFactory} which generates all the ad entities backed by local configuration and remote service.
 */
@SuppressWarnings("unused")
public class DefaultAdFactory implements AdFactory {
    @SuppressWarnings("FieldCanBeLocal")
    private final static String LOG_TAG = DefaultAdFactory.class.getSimpleName();

    private final IncentivizedCreditQueue mIncentivizedCreditQueue;
    private final AdConfiguration mConfiguration;
    private final AdLocalStorage mLocalStorage;
    private final AdRemoteService mRemoteService;
    private final AdReportService mReportService;
    private final AdStandInLoadService mStandInLoadService;
    private final ClientConfigOptions mClientConfigOptions;
    /**
     * Private copy of the caller's ad-service map, or null when none or an empty one was supplied.
     * modifyAdService treats null as having no optional services, and this same reference goes to
     * every slot controller through setCommonBaseParameters.
     */
    private final HashMap<String, AdService> mAdServiceMap;
    private final String mAppId;
    private final int mClientId;
    /**
     * Makes repeated pause or resume calls no-ops. It is set true before any service pauses and
     * cleared only after every service has resumed.
     */
    private boolean mPaused;
    /**
     * Not final because destroy quits the thread and then nulls this field.
     */
    private HandlerThread mHandlerThread;

    /**
     * Plain holder that the constructor reads once. Its fields are package-visible so code in this
     * package can fill them before the factory is built.
     */
    static class DefaultAdFactoryParameters {
        IncentivizedCreditQueue mIncentivizedCreditQueue;
        AdConfiguration mConfiguration;
        AdLocalStorage mLocalStorage;
        AdRemoteService mRemoteService;
        AdReportService mReportService;
        AdStandInLoadService mStandInLoadService;
        Map<String, AdService> mAdServices;
        ClientConfigOptions mClientConfigOptions;
        String mAppId;
        int mClientId;
        HandlerThread mHandlerThread;
    }

    /**
     * Only the ad-service map is copied. Every other value, including the handler thread, is kept
     * by reference.
     */
    DefaultAdFactory(DefaultAdFactoryParameters adFactoryParameters ) {
        mConfiguration = adFactoryParameters.mConfiguration;
        mIncentivizedCreditQueue = adFactoryParameters.mIncentivizedCreditQueue;
        mLocalStorage = adFactoryParameters.mLocalStorage;
        mRemoteService = adFactoryParameters.mRemoteService;
        mReportService = adFactoryParameters.mReportService;
        mClientConfigOptions = adFactoryParameters.mClientConfigOptions;
        mStandInLoadService = adFactoryParameters.mStandInLoadService;
        // Example: an empty map gives mAdServiceMap == null, the same result as passing null, so
        // later lookups return early without allocating.
        if (adFactoryParameters.mAdServices != null && !adFactoryParameters.mAdServices.isEmpty()) {
            mAdServiceMap = new HashMap<>();
            mAdServiceMap.putAll(adFactoryParameters.mAdServices);
        } else {
            mAdServiceMap = null;
        }
        mAppId = adFactoryParameters.mAppId;
        mClientId = adFactoryParameters.mClientId;
        mHandlerThread = adFactoryParameters.mHandlerThread;
    }

    @Override
    public void start(final Context context, AdsDelegate adsDelegate, ClientConfigOptions clientConfigOptions) {
        // The thread is started before any service starts, so a service given this HandlerThread
        // can get its looper; HandlerThread.getLooper returns null for a thread that was never
        // started. Thread.start also throws if it is called twice, so start may run only once per
        // factory.
        mHandlerThread.start();
        mConfiguration.start(context, adsDelegate, clientConfigOptions);
        mLocalStorage.start(context, adsDelegate, clientConfigOptions);
        mIncentivizedCreditQueue.start(context, adsDelegate, clientConfigOptions);
        mRemoteService.start(context, adsDelegate, clientConfigOptions);
        mReportService.start(context, adsDelegate, clientConfigOptions);
        if ((clientConfigOptions != null) && clientConfigOptions.isStandInAdLoadEnabled()
                && mStandInLoadService != null) {
            mStandInLoadService.start(context, adsDelegate, clientConfigOptions);
        }
        // Call start method on the custom Ad Services
        modifyAdService(context, adsDelegate, clientConfigOptions, "gam", 1);
        // Posted to the main looper, so the configuration update begins on the main thread after
        // start has returned and every service above has been started.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConfiguration.beginUpdatingConfig();
            }
        });
    }

    /**
     * Method to modify ad services during lifecycle of the ad factory
     * @param context client context
     * @param adsDelegate SDK's delegate
     * @param clientConfigOptions config options
     * @param adServiceKey name of the ad service
     * @param operation lifecycle operation: 1 start, 2 set delegate, 3 pause, 4 resume, 5 destroy
     */
    private void modifyAdService(Context context, AdsDelegate adsDelegate, ClientConfigOptions clientConfigOptions, String adServiceKey, int operation) {
        // if the client sets a valid ad identifier and its corresponding ad service, then
        // modify the AdService as part of the lifecycle of the ad factory
        if (mAdServiceMap == null || mAdServiceMap.isEmpty() || adServiceKey == null  ||
                operation > 5 || operation < 1 ||
                !mAdServiceMap.containsKey(adServiceKey)) {
            // Nothing happens for a missing map, null key, unknown key or an operation code
            // outside 1–5. Example: modifyAdService(..., "gam", 6) returns here before any lookup.
            return;
        }
        AdService adService = mAdServiceMap.get(adServiceKey);
        // containsKey can be true for a key mapped to null, so the value is checked again.
        if (adService == null) {
            return;
        }
        // Based on lifecycle operation, make corresponding call to the ad service
        switch (operation) {
            // Start needs a context. Calls that pass null, such as the lifecycle methods other
            // than start, skip this branch.
            case 1:
                if (context != null) {
                    adService.start(context, adsDelegate, clientConfigOptions);
                }
                break;
            // A delegate is forwarded only when non-null. A null delegate leaves the service's
            // current delegate as it is.
            case 2:
                if (adsDelegate != null) {
                    adService.setAdsDelegate(adsDelegate);
                }
                break;
            case 3:
                adService.pause();
                break;
            case 4:
                adService.resume();
                break;
            case 5:
                adService.destroy();
                break;
            default:
                break;
        }
    }

    @Override
    public void destroy() {
        // Each core service is torn down first, then the optional keyed services, and only then
        // the handler thread, so nothing is left running on the thread when it stops.
        mConfiguration.destroy();
        mLocalStorage.destroy();
        mRemoteService.destroy();
        mReportService.destroy();
        if (mStandInLoadService != null) {
            mStandInLoadService.destroy();
        }
        mIncentivizedCreditQueue.destroy();
        // destroy custom adservices
        modifyAdService(null, null, null, "standInAd", 5);
        modifyAdService(null, null, null, "gam", 5);
        // quit stops the looper, and messages still queued are dropped.
        mHandlerThread.quit();
        // After this the factory cannot be started again, since start dereferences this field.
        mHandlerThread = null;
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
        // The same delegate goes to each service, so all of them report to one place after the
        // switch.
        mConfiguration.setAdsDelegate(adsDelegate);
        mLocalStorage.setAdsDelegate(adsDelegate);
        mRemoteService.setAdsDelegate(adsDelegate);
        mReportService.setAdsDelegate(adsDelegate);
        if (mStandInLoadService != null) {
            mStandInLoadService.setAdsDelegate(adsDelegate);
        }
        mIncentivizedCreditQueue.setAdsDelegate(adsDelegate);
        // set delegate to the custom adservices
        modifyAdService(null, null, null, "standInAd", 2);
        modifyAdService(null, adsDelegate, null, "gam", 2);
    }

    @Override
    public AdConfiguration getConfiguration() {
        return mConfiguration;
    }

    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {
        mRemoteService.addGlobalContextParameter(key, value);
    }

    @Override
    public void removeGlobalContextParameter(String key) {
        mRemoteService.removeGlobalContextParameter(key);
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mRemoteService.removeAllGlobalContextParameters();
    }

    @Override
    public BannerView createBannerView(Activity activity, String adSlotName, int maxAdWidth, int maxAdHeight) {

        // The container is taken from the new view before the controller is built, so the
        // controller renders into that view's container.
        BannerView bannerView = new BannerView(activity);
        BannerControllerParameters bannerControllerParameters = createBannerParameters(adSlotName, bannerView.getAdContainer());

        BannerController bannerController = new BannerController(activity, bannerControllerParameters);
        // The maximum size is set before initialize links the view and controller.
        bannerController.setMaxAdSize(maxAdWidth, maxAdHeight);

        bannerView.initialize(bannerController);
        return bannerView;
    }

    @Override
    public DAPView createDAPView(Activity activity, String adSlotName, String parentSurface, int maxAdWidth, int maxAdHeight) {
        DAPView dapView = new DAPView(activity);
        // DAP views reuse banner parameters and the Banner slot type. Only the parent surface,
        // passed to the DAPController, sets them apart.
        BannerControllerParameters dapControllerParameters = new BannerControllerParameters();
        setCommonBaseParameters(dapControllerParameters, adSlotName, LineItem.AdSlotType.Banner);
        dapControllerParameters.mAdContainer = dapView.getAdContainer();
        DAPController dapController = new DAPController(activity, dapControllerParameters, parentSurface);
        dapView.initialize(dapController);
        return dapView;
    }

    @Override
    public PrestitialAd createPrestitialAd(Activity activity, String adSlotName) {
        return new PrestitialController(activity, createPrestitialParameters(adSlotName));
    }

    @Override
    public InterstitialAd createInterstitialAd(Activity activity, String adSlotName) {
        return new InterstitialController(activity, createInterstitialParameters(adSlotName));
    }


    @Override
    public InterstitialAd createInterstitialAd(Activity activity, String... adSlotNames) {
        // A single name skips the parallel wrapper and returns the plain controller. The cast in
        // createInterstitialAds relies on this overload returning an InterstitialController.
        if (adSlotNames.length == 1) { // a single slot uses the plain interstitial controller
            return createInterstitialAd(activity, adSlotNames[0]);
        }
        // The HashSet drops duplicate slot names. Example: ("a", "b", "a") gives two controllers.
        // With zero names, the set and the list are empty.
        final List<InterstitialController> interstitialAds =
                createInterstitialAds(activity, new HashSet<>(Arrays.asList(adSlotNames)));
        // The parallel controller receives the same shared remote, report and configuration
        // services as its child controllers.
        return new ParallelInterstitialController(interstitialAds, mRemoteService, mReportService, mConfiguration);
    }

    @Override
    public RewardedAd createRewardedAd(Activity activity, String adSlotName) {
        return new RewardedController(activity, createRewardedParameters(adSlotName));
    }

    @Override
    public IncentivizedCreditQueue getIncentivizedCreditQueue() {
        return mIncentivizedCreditQueue;
    }

    @Override
    public void pause() {
        // A second pause is ignored, so services never see nested pause calls.
        if (mPaused) {
            return;
        }

        mPaused = true;

        mConfiguration.pause();
        mLocalStorage.pause();
        mRemoteService.pause();
        mReportService.pause();
        if (mStandInLoadService != null) {
            mStandInLoadService.pause();
        }
        mIncentivizedCreditQueue.pause();
        // pause any custom adservices
        modifyAdService(null, null, null, "gam", 3);
    }

    @Override
    public void resume() {
        // resume only acts after a pause; calling it on a running factory does nothing.
        if (!mPaused) {
            return;
        }

        mConfiguration.resume();
        mLocalStorage.resume();
        mRemoteService.resume();
        mReportService.resume();
        if (mStandInLoadService != null) {
            mStandInLoadService.resume();
        }
        mIncentivizedCreditQueue.resume();
        // resume any custom adservices
        modifyAdService(null, null, null, "gam", 4);
        // The flag is cleared last, so isPaused stays true until every service, including the
        // optional one, has resumed.
        mPaused = false;
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void setAdEngineUrlOverride(String adEngineUrlOverride) {
        mRemoteService.setAdEngineUrlOverride(adEngineUrlOverride);
    }

    @Override
    public void startStandInAdLoad(Context context, AdsDelegate originatingDelegate) {
        if (mStandInLoadService != null) {
            mStandInLoadService.start(context, originatingDelegate, mClientConfigOptions);
        }
    }

    @Override
    public void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener) {
        mRemoteService.completeActivity(context, credit, listener);
    }

    @Override
    public void loadCustomContent(Activity activity, CustomContentDelegate delegate, String adSlotName) {
        // The controller is built and told to load at once, and it is not returned; the caller
        // keeps only the delegate it passed in.
        final CustomContentControllerParameters controllerParameters = new CustomContentControllerParameters();
        controllerParameters.mRemoteService = mRemoteService;
        controllerParameters.mReportService = mReportService;
        controllerParameters.mConfiguration = mConfiguration;
        controllerParameters.mSlotName = adSlotName;
        controllerParameters.mSlotType = LineItem.AdSlotType.CustomContent;
        controllerParameters.mAppId = mAppId;
        controllerParameters.mClientId = mClientId;
        controllerParameters.delegate = delegate;
        controllerParameters.mClientConfigurationOptions = mClientConfigOptions;

        final CustomContentController customContentController = new CustomContentController(activity, controllerParameters);
        customContentController.loadCustomContent();
    }

    /**
     * Banners get the common fields plus the view's container. Unlike the full-screen kinds, they
     * get no incentivized credit queue.
     */
    private BannerControllerParameters createBannerParameters(String adSlotName, AdContainer adContainer) {
        BannerControllerParameters bannerParams = new BannerControllerParameters();
        setCommonBaseParameters(bannerParams, adSlotName, LineItem.AdSlotType.Banner);
        bannerParams.mAdContainer = adContainer;

        return bannerParams;
    }

    private PrestitialControllerParameters createPrestitialParameters(String adSlotName) {
        PrestitialControllerParameters prestitialParams = new PrestitialControllerParameters();
        setCommonBaseParameters(prestitialParams, adSlotName, LineItem.AdSlotType.Prestitial);
        // Prestitial, interstitial and rewarded slots share the factory's single credit queue, so
        // credits from each kind end up in one queue.
        prestitialParams.mIncentivizedCreditQueue = mIncentivizedCreditQueue;

        return prestitialParams;
    }

    private InterstitialControllerParameters createInterstitialParameters(String adSlotName) {
        final InterstitialControllerParameters interstitialParams = new InterstitialControllerParameters();
        setCommonBaseParameters(interstitialParams, adSlotName, LineItem.AdSlotType.Interstitial);
        interstitialParams.mIncentivizedCreditQueue = mIncentivizedCreditQueue;

        return interstitialParams;
    }

    private RewardedControllerParameters createRewardedParameters(String adSlotName) {
        RewardedControllerParameters rewardedParams = new RewardedControllerParameters();
        setCommonBaseParameters(rewardedParams, adSlotName, LineItem.AdSlotType.Rewarded);
        rewardedParams.mIncentivizedCreditQueue = mIncentivizedCreditQueue;

        return rewardedParams;
    }

    /**
     * Fills the fields every slot controller needs. The slot type passed in is the only value that
     * differs between the create paths.
     */
    private void setCommonBaseParameters(BaseAdSlotControllerParameters baseParams, String adSlotName, LineItem.AdSlotType slotType) {
        baseParams.mAppId = mAppId;
        baseParams.mClientId = mClientId;
        baseParams.mRemoteService = mRemoteService;
        baseParams.mReportService = mReportService;
        baseParams.mConfiguration = mConfiguration;
        baseParams.mAdServiceMap = mAdServiceMap;
        baseParams.mClientConfigurationOptions = mClientConfigOptions;
        baseParams.mSlotName = adSlotName;
        baseParams.mSlotType = slotType;
    }

    /**
     * Method to create multiple interstitial controllers
     * @param activity activity context of the client
     * @param adSlotNames Set of valid adSlot identifiers
     * @return List of Interstitial Ad controllers, one per ad slot
     */
    private List<InterstitialController> createInterstitialAds(Activity activity, Set<String> adSlotNames) {
        // Controllers are added in the set's iteration order, which need not match the order of
        // the caller's arguments.
        final List<InterstitialController> interstitialAds = new ArrayList<>();
        for (String adSlotName : adSlotNames) {
            interstitialAds.add((InterstitialController)createInterstitialAd(activity, adSlotName));
        }
        return interstitialAds;
    }
}
