/*
 * Exposes the ads SDK to a Unity game as static calls and sends SDK events back to Unity. start
 * must run first, because it creates the shared helper activity and the ads delegate that most
 * later calls depend on. View and show work goes to the UI thread through runTask, which either
 * waits for the task or only posts it, depending on an SDK flag. Results go back to Unity as plain
 * strings, JSON, or a delimited list. Asynchronous events are sent to the MeldelixMobileAdsObject
 * receiver from a pool of background threads. Pending credits, loaded custom content and live
 * content delegates are kept in static collections between calls.
 */
package com.meldelix.sdk.mobileads.unity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.meldelix.sdk.mobileads.AdImpressionDetails;
import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.BaseBannerView;
import com.meldelix.sdk.mobileads.BrandedHudIcon;
import com.meldelix.sdk.mobileads.DAPView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.MeldelixPrivacyPolicy;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes only static members. The single instance is created inside start and serves only as the
 * activity whose UI thread runs the posted tasks.
 */
public class UnityHelper extends UnityPlayerActivity implements UnityNativeInterface {

    private static final String TAG = "UnityHelper";

    // Default wait time for this helper UI thread.
    private static final long BANNER_WAIT_TIMEOUT = 300L;
    /**
     * DAP views use the same 300 ms limit as banners, so a slow DAP create, hide or destroy gives
     * up waiting after the same time.
     */
    private static final long DAP_WAIT_TIMEOUT = BANNER_WAIT_TIMEOUT;
    /**
     * A wait of 0 selects the untimed FutureTask.get in waitForRunOnUiThread, so the caller blocks
     * until the task finishes, however long that takes.
     */
    private static final long DO_NOT_TIMEOUT = 0;

    /**
     * Name of the Unity object that every delegate built here and sendMessageInBackground address,
     * so all callbacks arrive at one Unity receiver.
     */
    private static final String MeldelixMobileAdsObject = "MeldelixMobileAdsObject";

    private static final MediatorType DEFAULT_MEDIATOR_TYPE = MediatorType.GAM;

    private static final String STAGING = "staging";
    private static final String PRODUCTION = "production";

    /**
     * Stays null until the task posted by start runs. Every later call that passes it to runTask
     * or waitForRunOnUiThread needs it set, because those methods call runOnUiThread on it.
     */
    private static UnityHelper sSharedHelper = null;

    /**
     * Pending incentivized credits keyed by impression id. saveCredit adds an entry,
     * validateCredit reads it, and notifyCreditProcessed removes it. ConcurrentHashMap rejects
     * null keys and values, so callers have to guard against both.
     */
    private static Map<String, IncentivizedCredit> sCreditMap = new ConcurrentHashMap<>();

    // Thread pool used to send messages to Unity in the background
    private static ThreadPoolExecutor threadPoolExecutor =
            (ThreadPoolExecutor) Executors.newFixedThreadPool(5);

    // CustomContentLineItemMap is the Hashmap that references the allocated CustomContent object
    // using the LineItemID as key.
    public static Hashtable<Long, CustomContent> sCustomContentLineItemMap = null;

    /**
     * Holds strong references to content delegates so they stay reachable while they wait for
     * asynchronous loads. The list is created lazily and changed only inside UI-thread tasks.
     */
    public static ArrayList<CustomContentDelegate> customContentDelegateArrayList = null;

    // Created in start() and passed to the SDK as its ads delegate.
    public static UnityAdsDelegate adsDelegate = null;

    /**
     * Invoke a task to be run on the UI thread and then wait for that task to finish and return the
     * result.  This method is blocking, so it should not be called on the UI thread itself.
     * Returns null on timeout or error.
     */
    public static <T> T waitForRunOnUiThread(final Activity activity, final Callable<T> callable,
                                             long waitMS) {
        // Wrap the task in a future task and then pass it off to the UI thread
        final FutureTask<T> futureTask = new FutureTask<T>(callable);

        // runOnUiThread checks if you are on the UI thread and then runs it if so
        activity.runOnUiThread(futureTask);

        // Now block and wait for the response.
        T result = null;
        // Any failure is reduced to a null result, so callers cannot tell a timeout from a thrown
        // error or from a task that returned null.
        try {
            // With a 300 ms limit, a task still running after 300 ms makes get throw
            // TimeoutException. The task is not cancelled and still finishes later on the UI
            // thread, but its result is dropped.
            result = (waitMS == DO_NOT_TIMEOUT) ? futureTask.get() :
                    futureTask.get(waitMS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException tex) {
            Log.e(TAG, "Timeout while waiting for future task.", tex);
        } catch (Exception e) {
            // An exception thrown by the callable reaches here wrapped in ExecutionException. An
            // interrupt of the waiting thread also ends up here.
            Log.e(TAG, "There was an error waiting for future result.", e);
        }
        return result;
    }

    /**
     * Invoke a task to be run on the UI thread and then wait for that task to finish.
     * This method is blocking, so it should not be called on the UI thread itself.
     */
    public static <T> T waitForRunOnUiThread(final Activity activity, final Runnable runnable,
                                             long waitMs) {
        // Make the task a callable so we can return a response
        Callable<T> callable = new Callable<T>() {
            @Override
            public T call() throws Exception {
                // The wrapper always returns null, so callers of this overload use it only to wait
                // for the runnable, never for a value.
                runnable.run();
                return null;
            }
        };
        return waitForRunOnUiThread(activity, callable, waitMs);
    }

    /**
     * Waits with no time limit.
     */
    public static <T> T waitForRunOnUiThread(final Activity activity, final Callable<T> callable) {
        return waitForRunOnUiThread(activity, callable, DO_NOT_TIMEOUT);
    }

    /**
     * Posts without waiting. When called on the UI thread, Activity.runOnUiThread runs the task at
     * once instead of queuing it.
     */
    public static void runOnUiThread(final Activity activity, final Runnable runnable) {
        // runOnUiThread checks if you are on the UI thread and then runs it if so
        activity.runOnUiThread(runnable);
    }

    /**
     * Returns the shared UnityHelper activity instance.
     */
    public static Activity getSharedHelper() {
        // Returns null until the task posted by start has run.
        return sSharedHelper;
    }

    public static void start(final Activity context, final ZadeContext zadeContext,
                             final AnonymousAuthorizationProvider authProvider,
                             final String appId, final int clientId,
                             final ClientConfigOptions options,
                             final String unityVersion,
                             final String appVersion) {
        // Each guard returns without starting the SDK or logging anything, so a null argument
        // makes start a silent no-op.
        if (context == null) {
            return;
        }

        if (authProvider == null) {
            return;
        }

        if (appId == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                sSharedHelper = new UnityHelper(); // shared instance handed out by getSharedHelper()
                // The track callback and the ads delegate address the same Unity object.
                // adsDelegate is kept in a static field so that startStandInAdLoad can pass the
                // same instance later.
                MeldelixAdsManager.setTrackCallback(new UnityAdsTrackDelegate(MeldelixMobileAdsObject));
                adsDelegate = new UnityAdsDelegate(MeldelixMobileAdsObject);
                // Development mode can only turn logging on here. enableLog is the only call in
                // this class that can turn it off.
                if (options.isDevelopmentModeEnabled()) {
                    AdLog.setEnabled(true);
                }
                MeldelixAdsManager.start(context, zadeContext, authProvider, appId, clientId,
                                      adsDelegate, options,
                                      unityVersion, appVersion);
            }
        };

        // The passed activity is used here, not sSharedHelper, because sSharedHelper is assigned
        // only inside this task. When the SDK asks for blocking UI calls, start waits with no time
        // limit.
        runTask(context, task);
    }

    /**
     * Passes the adsDelegate created by start, so a call made before start hands the SDK a null
     * delegate. The activity argument is only checked and passed on; the task itself is posted
     * through sSharedHelper.
     */
    public static void startStandInAdLoad(final Activity activity) {
        if (activity == null) {
            return;
        }
        Runnable task = new Runnable() {
            public void run() {
                MeldelixAdsManager.startStandInAdLoad(activity, adsDelegate);
            }
        };
        runTask(sSharedHelper, task);
    }

    /**
     * pause and resume go through the UI thread like the other SDK calls and wait for completion
     * only when the SDK asks for blocking UI calls.
     */
    public static void pause(final Context context) {
        Runnable task = new Runnable() {
            public void run() {
                MeldelixAdsManager.pause(context);
            }
        };
        runTask(sSharedHelper, task);
    }

    public static void resume(final Context context) {
        Runnable task = new Runnable() {
            public void run() {
                MeldelixAdsManager.resume(context);
            }
        };
        runTask(sSharedHelper, task);
    }

    public static boolean isStarted() {
        return MeldelixAdsManager.wasStarted();
    }

    public static boolean isPaused() {
        return MeldelixAdsManager.isPaused();
    }

    /**
     * "staging" selects the staging ad-engine plugin name. Any other value, including an unknown
     * one, selects the production name.
     */
    public static void setEnvironment(final String environmentType) {
        switch (environmentType) {
            case STAGING:
                AdEngineMethodCall.setPluginName("adEngine-staging");
                break;
            case PRODUCTION:
                AdEngineMethodCall.setPluginName("adEngine");
                break;
            default:
                AdEngineMethodCall.setPluginName("adEngine");
                break;
        }
    }

    /**
     * An id that findByStringValue does not recognise leaves the SDK's current default mediator
     * unchanged.
     */
    public static void setDefaultMediator(final String mediatorId) {
        MediatorType mediatorType = MediatorType.findByStringValue(mediatorId);
        if (mediatorType != null) {
            MeldelixAdsManager.setDefaultMediator(mediatorType);
        }
    }

    public static String version() {
        return MeldelixAdsManager.version();
    }

    /**
     * Returns an empty string rather than null when there is no banner impression, so the Unity
     * side always receives a string.
     */
    public static String getLastBannerImpressionDetails(final Context context) {
        AdImpressionDetails adImpressionDetails = MeldelixAdsManager.getLastBannerImpressionDetails(
                context);
        return adImpressionDetails == null ? "" : adImpressionDetails.toString();
    }

    /**
     * Same contract as the banner variant: an empty string when there is no full-screen impression
     * yet.
     */
    public static String getLastFullScreenImpressionDetails(final Context context) {
        AdImpressionDetails adImpressionDetails = MeldelixAdsManager.getLastFullScreenImpressionDetails(
                context);
        return adImpressionDetails == null ? "" : adImpressionDetails.toString();
    }

    /**
     * Builds an object with gdprConsent, ccpaConsent, isSubjectToGDPR and timestamp. If a put
     * fails, the failure is only logged and the keys added before it are still returned.
     */
    public static String getPrivacyPolicy() {
        JSONObject jsonObject = new JSONObject();
        MeldelixPrivacyPolicy meldelixPrivacyPolicy = MeldelixAdsManager.getPrivacyPolicy();
        try {
            jsonObject.put("gdprConsent", meldelixPrivacyPolicy.isPlayerGDPRConsent());
            jsonObject.put("ccpaConsent", meldelixPrivacyPolicy.isPlayerCCPAConsent());
            jsonObject.put("isSubjectToGDPR", meldelixPrivacyPolicy.isSubjectToGDPR());
            jsonObject.put("timestamp", meldelixPrivacyPolicy.getGDPRTimestamp());
        } catch (JSONException jex) {
            Log.w(TAG, "Failure creating JSON for PrivacyConsent", jex);
        }
        return jsonObject.toString();
    }

    /*
        Banner Ad
     */

    /**
     * Creates the banner on the UI thread and waits for it.
     * Returns null if there's an error or the wait times out.
     */
    public static BannerView createBannerView(final Context context, final String id,
                                              final int aw, final int ah) {
        // Creation runs as a Callable so that the new view can be handed back to the calling
        // thread.
        Callable<BannerView> task = new Callable<BannerView>() {
            @Override
            public BannerView call() throws Exception {
                // The context must be an Activity. Otherwise the cast throws inside the callable,
                // waitForRunOnUiThread catches the exception, and this method returns null.
                BannerView instance = MeldelixAdsManager.createBannerView((Activity) context, id, aw, ah);
                UnityBannerAdDelegate delegate = new UnityBannerAdDelegate(instance,
                                                                           MeldelixMobileAdsObject);
                instance.setDelegate(delegate);
                // The banner starts invisible. setupView copies this state to its container, so
                // nothing shows until showBannerAd makes both visible.
                instance.setVisibility(View.INVISIBLE);
                return instance;
            }
        };
        // Waits at most 300 ms. A create that takes longer returns null to Unity even though the
        // banner is still built afterwards on the UI thread.
        return waitForRunOnUiThread(sSharedHelper, task, BANNER_WAIT_TIMEOUT);
    }

    /**
     * Returns the container only when the banner's direct parent is a RelativeLayout. The
     * instanceof test also covers a null parent, so a banner not yet shown gives null.
     */
    private static RelativeLayout getBannerParent(BaseBannerView banner) {
        ViewParent parent = banner.getParent();
        if (parent != null && parent instanceof RelativeLayout) {
            return (RelativeLayout) parent;
        }
        return null;
    }

    /**
     * Moves an already attached container without re-adding it. For x=10, y=50, width=320,
     * height=50, the container gets a 320x50 box offset 10 from the left and 50 from the top of
     * its FrameLayout parent.
     */
    private static void setFrameInternal(BaseBannerView banner, int x, int y, int width,
                                         int height) {
        RelativeLayout bannerParent = getBannerParent(banner);
        if (bannerParent != null) {
            // FrameLayout params are used because the container sits in the activity content frame
            // that addContentView attaches it to. Nothing changes when the banner has no
            // RelativeLayout parent.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.setMargins(x, y, 0, 0);
            bannerParent.setLayoutParams(lp);
        }
    }

    /**
     * Wraps the banner in a RelativeLayout and adds that container to the activity's content view
     * at the given offset and size. It returns the container so callers can set its visibility.
     */
    private static RelativeLayout setupView(Context context, BaseBannerView banner, int x, int y,
                                            int width, int height) {
        RelativeLayout parent = getBannerParent(banner);
        if (parent == null) {
            parent = new RelativeLayout(context);
        } else {
            // Both detachments are needed before re-adding. addView and addContentView throw
            // IllegalStateException when the child being added already has a parent.
            parent.removeAllViews();
            ViewParent grandParent = parent.getParent();
            if (grandParent instanceof ViewGroup) {
                // detach the old container from its parent before it is added again
                ((ViewGroup) grandParent).removeView(parent);
            }
        }
        // In showBannerAd and showDAP this method is reached only when getBannerParent returned
        // null, so there a fresh container is always created.
        parent.addView(banner);
        // Same layout as setFrameInternal: the margins place the container's top-left corner at x,
        // y and the other two margins stay 0.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.setMargins(x, y, 0, 0);
        ((Activity) context).addContentView(parent, lp);
        // The container copies the banner's visibility, so a banner created invisible does not
        // flash into view before the caller makes it visible.
        parent.setVisibility(banner.getVisibility());
        return parent;
    }

    /**
     * The first call attaches the banner through setupView. Later calls only move and resize the
     * existing container, so changing x, y, width or height re-positions the banner in place.
     */
    public static void showBannerAd(final Context context, final BannerView instance,
                                    final int x, final int y, final int width, final int height,
                                    final int maxAdWidth, final int maxAdHeight) {
        if (instance == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "showBannerAd");
                // The maximum ad size is applied before layout and is independent of the
                // container's width and height.
                instance.setMaxAdSize(maxAdWidth, maxAdHeight);
                RelativeLayout parent = getBannerParent(instance);
                if (parent != null) {
                    setFrameInternal(instance, x, y, width, height);
                } else {
                    parent = setupView(context, instance, x, y, width, height);
                }
                // The container must become visible as well, because hide sets only the container
                // to GONE and leaves the banner's own visibility unchanged.
                parent.setVisibility(View.VISIBLE);
                instance.setVisibility(View.VISIBLE);
                // onViewShown runs last, after the view is attached and visible.
                instance.onViewShown();
            }
        };
        runTask(sSharedHelper, runnable);
    }

    /**
     * Hiding keeps the banner attached, so a later showBannerAd reuses the same container instead
     * of creating a new one.
     */
    public static void hide(final BannerView instance) {
        if (instance == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "hide Banner Ad");
                // The banner is told it is hidden before its container disappears.
                instance.onViewHidden();
                RelativeLayout parent = getBannerParent(instance);
                if (parent != null) {
                    parent.setVisibility(View.GONE);
                }
            }
        };

        // When blocking, the wait is limited to 300 ms. A call that times out still hides the
        // banner later on the UI thread.
        runTask(sSharedHelper, runnable, BANNER_WAIT_TIMEOUT);
    }

    public static void destroyBannerAd(final BannerView instance) {
        // Can not send null instance to MeldelixAdsManager to destroy.
        if (instance == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "destroy Banner Ad");
                // The banner is destroyed first. getBannerParent can still find the container
                // afterwards, because destroy is followed here by an explicit detach.
                instance.destroy();
                RelativeLayout parent = getBannerParent(instance);
                if (parent != null) {
                    // Removing the banner from its container and the container from the content
                    // view drops both from the view tree. A later show of the same instance would
                    // start again through setupView.
                    parent.removeAllViews();
                    ViewParent superObj = parent.getParent();

                    if (superObj instanceof ViewGroup) {
                        ViewGroup pv = (ViewGroup) superObj;
                        pv.removeView(parent);
                    }

                }
            }
        };

        runTask(sSharedHelper, runnable, BANNER_WAIT_TIMEOUT);
    }

    /**
     * Creates the DAP view on the UI thread and waits for it.
     * Returns null if there's an error or the wait times out.
     */
    public static DAPView createDAPView(final Context context, final String id,
                                        final String surface, final int w, final int h) {
        // Works like createBannerView: the view is built on the UI thread and starts invisible.
        // This method returns null when the 300 ms wait expires or creation throws.
        Callable<DAPView> task = new Callable<DAPView>() {
            @Override
            public DAPView call() throws Exception {
                DAPView instance = MeldelixAdsManager.createDAPView(
                        (Activity) context, id, surface, w, h);
                UnityDAPDelegate delegate = new UnityDAPDelegate(instance,
                                                                 MeldelixMobileAdsObject);
                instance.setDelegate(delegate);
                instance.setVisibility(View.INVISIBLE);
                return instance;
            }
        };
        return waitForRunOnUiThread(sSharedHelper, task, DAP_WAIT_TIMEOUT);
    }

    /**
     * Uses the same container handling as showBannerAd, but sets no maximum ad size.
     */
    public static void showDAP(final Context context, final DAPView instance, final int x,
                               final int y, final int w, final int h) {
        if (instance == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "showDAP");
                RelativeLayout parent = getBannerParent(instance);
                if (parent != null) {
                    setFrameInternal(instance, x, y, w, h);
                } else {
                    parent = setupView(context, instance, x, y, w, h);
                }
                parent.setVisibility(View.VISIBLE);
                instance.setVisibility(View.VISIBLE);
                instance.onViewShown();
            }
        };
        runTask(sSharedHelper, runnable);
    }

    /**
     * Sets only the container to GONE, so a later showDAP reuses the container.
     */
    public static void hideDAP(final DAPView instance) {
        if (instance == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "hide DAP");
                instance.onViewHidden();
                RelativeLayout parent = getBannerParent(instance);
                if (parent != null) {
                    parent.setVisibility(View.GONE);
                }
            }
        };

        runTask(sSharedHelper, runnable, DAP_WAIT_TIMEOUT);
    }

    /**
     * Destroys the view, then detaches the banner and its container the same way destroyBannerAd
     * does.
     */
    public static void destroyDAP(final DAPView instance) {
        // Can not send null instance to MeldelixAdsManager to destroy.
        if (instance == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "destroy DAP");
                instance.destroy();
                RelativeLayout parent = getBannerParent(instance);
                if (parent != null) {
                    parent.removeAllViews();
                    ViewParent superObj = parent.getParent();

                    if (superObj instanceof ViewGroup) {
                        ViewGroup pv = (ViewGroup) superObj;
                        pv.removeView(parent);
                    }

                }
            }
        };

        runTask(sSharedHelper, runnable, DAP_WAIT_TIMEOUT);
    }

    /**
     * Does NOT wait for UI thread.
     */
    public static InterstitialAd createInterstitialAd(final Context context, final String id) {
        // A null id returns null before the SDK is called. Creation and setDelegate run on the
        // calling thread, and the context must be an Activity for the cast.
        if (id == null) {
            return null;
        }
        // The delegate is attached right after creation, so events from this instance go to the
        // shared Unity object.
        InterstitialAd instance = MeldelixAdsManager.createInterstitialAd((Activity) context, id);
        UnityInterstitialAdDelegate delegate = new UnityInterstitialAdDelegate(instance,
                                                                               MeldelixMobileAdsObject);
        instance.setDelegate(delegate);
        return instance;
    }

    /**
     * precache, availability checks and destroy call the instance directly on the calling thread.
     * Only show is posted to the UI thread.
     */
    public static void precacheInterstitialAd(final InterstitialAd instance) {
        if (instance != null) {
            instance.precache();
        }
    }

    /**
     * A null instance counts as not available.
     */
    public static boolean isInterstitialAdAvailable(final InterstitialAd instance) {
        if (instance != null && instance.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Display is posted to the UI thread. When the SDK asks for blocking UI calls, the caller
     * waits for show to return, with no time limit.
     */
    public static void showInterstitialAd(final InterstitialAd instance, final String surface) {
        if (instance == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                instance.show(surface);
            }
        };
        runTask(sSharedHelper, runnable);
    }

    /**
     * Destroys the InterstitialAd instance when it is no longer used.
     */
    public static void destroyInterstitialAd(final InterstitialAd instance) {
        if (instance != null) {
            instance.destroy();
        }
    }

    /**
     * Returns null when the instance is null, which the caller cannot tell apart from the SDK
     * returning null.
     */
    public static String getOfferImageURL(final InterstitialAd instance) {
        if (instance != null) {
            return instance.offerImageUrl();
        } else {
            return null;
        }
    }

    /**
     * Returns null both when the instance is null and when the ad has no branded HUD icon.
     */
    public static String getBrandedHudIcon(final InterstitialAd instance) {
        if (instance != null) {
            return getBrandedHudIconJsonString(instance.getBrandedHudIcon());
        } else {
            return null;
        }
    }

    /*
        Prestitial Ad
     */

    /**
     * Does NOT wait for UI thread.
     */
    public static PrestitialAd createPrestitialAd(final Context context, final String id) {
        // Same construction as createInterstitialAd: null for a null id, created on the calling
        // thread, delegate attached immediately.
        if (id == null) {
            return null;
        }
        PrestitialAd instance = MeldelixAdsManager.createPrestitialAd((Activity) context, id);
        UnityPrestitialAdDelegate delegate = new UnityPrestitialAdDelegate(instance,
                                                                           MeldelixMobileAdsObject);
        instance.setDelegate(delegate);
        return instance;
    }

    public static void precachePrestitialAd(final PrestitialAd instance) {
        if (instance != null) {
            instance.precache();
        }
    }

    public static boolean isPrestitialAdAvailable(final PrestitialAd instance) {
        if (instance != null && instance.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the display is posted to the UI thread. What showIfAvailable does when nothing is
     * available is decided by the SDK.
     */
    public static void showIfAvailable(final PrestitialAd instance) {
        if (instance == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                instance.showIfAvailable();
            }
        };
        runTask(sSharedHelper, runnable);
    }

    /**
     * Destroys the PrestitialAd instance when it is no longer used.
     */
    public static void destroyPrestitialAd(final PrestitialAd instance) {
        // A null instance is ignored.
        if (instance != null) {
            instance.destroy();
        }
    }

    /*
        Rewarded Ad
     */

    /**
     * Does NOT wait for UI thread.
     */
    public static RewardedAd createRewardedAd(final Context context, final String id) {
        // Same construction path as the other full-screen ads: null for a null id, and a delegate
        // that reports to the shared Unity object.
        if (id == null) {
            return null;
        }
        RewardedAd instance = MeldelixAdsManager.createRewardedAd((Activity) context, id);
        UnityRewardedAdDelegate delegate = new UnityRewardedAdDelegate(instance,
                                                                       MeldelixMobileAdsObject);
        instance.setDelegate(delegate);
        return instance;
    }

    public static void precacheRewardedAd(final RewardedAd instance) {
        if (instance != null) {
            instance.precache();
        }
    }

    public static boolean isRewardedAdAvailable(final RewardedAd instance) {
        if (instance != null && instance.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the interstitial, show receives the activity passed in by the caller, not the shared
     * helper. Only the posting goes through sSharedHelper.
     */
    public static void showRewardedAd(final RewardedAd instance,
                                      final Activity activity, final String surfacePoint) {
        if (instance == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                instance.show(activity, surfacePoint);
            }
        };
        runTask(sSharedHelper, runnable);
    }

    /**
     * Destroys the RewardedAd instance when it is no longer used.
     */
    public static void destroyRewardedAd(final RewardedAd instance) {
        if (instance != null) {
            instance.destroy();
        }
    }

    /**
     * Returns null for a null instance, just like the interstitial overload.
     */
    public static String getOfferImageURL(final RewardedAd instance) {
        if (instance != null) {
            return instance.offerImageUrl();
        } else {
            return null;
        }
    }

    public static String getBrandedHudIcon(final RewardedAd instance) {
        if (instance != null) {
            return getBrandedHudIconJsonString(instance.getBrandedHudIcon());
        } else {
            return null;
        }
    }

    /**
     * Shared by both getBrandedHudIcon overloads. The Unity side receives the icon's toString
     * text, or null when there is no icon.
     */
    public static String getBrandedHudIconJsonString(BrandedHudIcon brandedHudIcon) {
        if (brandedHudIcon != null) {
            return brandedHudIcon.toString();
        }
        return null;
    }

    /**
     * Each one-argument surface or prompt overload forwards a null surface point to its
     * two-argument form. A null instance is ignored everywhere.
     */
    public static void didSurface(final RewardedAd instance) {
        didSurface(instance, null);
    }

    public static void didSurface(final RewardedAd instance, final String surfacePoint) {
        if (instance != null) {
            instance.didSurface(surfacePoint);
        }
    }

    public static void didSurfaceClick(final RewardedAd instance) {
        didSurfaceClick(instance, null);
    }

    public static void didSurfaceClick(final RewardedAd instance, final String surfacePoint) {
        if (instance != null) {
            instance.didSurfaceClick(surfacePoint);
        }
    }

    public static void didPrompt(final RewardedAd instance) {
        didPrompt(instance, null);
    }

    public static void didPrompt(final RewardedAd instance, final String surfacePoint) {
        if (instance != null) {
            instance.didPrompt(surfacePoint);
        }
    }

    public static void didPromptAccept(final RewardedAd instance) {
        didPromptAccept(instance, null);
    }

    public static void didPromptAccept(final RewardedAd instance, final String surfacePoint) {
        if (instance != null) {
            instance.didPromptAccept(surfacePoint);
        }
    }

    /**
     * Called directly on the calling thread, like the other surface and prompt notifications.
     */
    public static void didNotOfferAd(final RewardedAd instance) {
        if (instance != null) {
            instance.didNotOfferAd();
        }
    }

    /**
     * Produces {"impressionId": id, "reward": reward.toJson()}. A JSONException propagates to the
     * caller, which catches it.
     */
    private static String serializeUnityRewardMsg(final String id, final IncentivizedReward reward) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("impressionId", id);
        jsonObj.put("reward", reward.toJson());

        return jsonObj.toString();
    }

    /**
     * JSONObject.put removes the key when the value is null, so a null errorCode or errorMsg is
     * left out of the message.
     */
    private static String serializeUnityRewardErrorMsg(final String impressionId, final String errorCode, final String errorMsg) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("impressionId", impressionId);
        jsonObj.put("errorCode", errorCode);
        jsonObj.put("errorMsg", errorMsg);

        return jsonObj.toString();
    }

    /**
     * Each credit field becomes one key. Any field that is null is left out, because
     * JSONObject.put drops null values.
     */
    public static String serializeUnityCredit(final IncentivizedCredit credit) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("impressionId", credit.getImpressionId());
        jsonObj.put("slotName", credit.getAdSlotName());
        jsonObj.put("surfaceName", credit.getSurfaceName());
        jsonObj.put("providerPayloadSignature", credit.getProviderPayloadSignature());
        jsonObj.put("providerPayload", credit.getProviderPayload());
        jsonObj.put("rewardClaim", credit.getRewardClaim());
        jsonObj.put("rewardClaimSignature", credit.getRewardClaimSignature());

        return jsonObj.toString();
    }

    /**
     * The credit is expected to come from an earlier saveCredit with the same impression id. The
     * outcome reaches Unity later, through OnValidationSuccess or OnValidationFailure.
     */
    public static void validateCredit(final Context context, final String impressionId) {
        // isEmpty covers both null and "", so the map lookup below never gets a null key, which
        // ConcurrentHashMap would reject.
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "validateCredit(), impressionId is empty");
            return;
        }

        // The credit is null when none was saved for this id or notifyCreditProcessed already
        // removed it. It is passed on to the SDK either way.
        final IncentivizedCredit credit = sCreditMap.get(impressionId);
        // The credit stays in the map after validation. Only notifyCreditProcessed removes it, so
        // a validated credit can be validated again.
        MeldelixAdsManager.completeActivity((Activity) context, credit,
                                         new CompleteActivityListener() {
                                             @Override
                                             public void onCompleteActivitySuccess(
                                                     IncentivizedReward reward) {
                                                 // A reward missing its value or type sends nothing
                                                 // to Unity, so the Unity side receives neither a
                                                 // success nor a failure for that impression.
                                                 if (reward != null && reward.getValue() != null && reward.getType() != null) {
                                                     try {
                                                         String msg = serializeUnityRewardMsg(impressionId, reward);
                                                         Log.i(TAG, "completeActivity successful with impressionId=" + impressionId);
                                                         // The Unity message is sent from the thread pool, so
                                                         // the listener thread is not blocked while Unity
                                                         // handles it.
                                                         sendMessageInBackground(MeldelixMobileAdsObject, "OnValidationSuccess", msg);
                                                     } catch (Throwable ex) {
                                                         Log.e(TAG, "Failed to invoke completeActivity due to " + ex
                                                                 .getMessage() + " with impressionId " + impressionId);
                                                     }
                                                 }
                                             }

                                             @Override
                                             public void onCompleteActivityFailure(String errorCode,
                                                                                   String errorMsg) {
                                                 // Every failure is logged first. Unity then gets a
                                                 // JSON message with impressionId, errorCode and
                                                 // errorMsg.
                                                 Log.e(TAG, "completeActivity Failed. impressionId:"
                                                         + impressionId + " Error: [" + errorCode +
                                                         "-" + errorMsg + "]");
                                                 String jsonString = null;
                                                 try {
                                                     jsonString = serializeUnityRewardErrorMsg(impressionId, errorCode, errorMsg);
                                                     sendMessageInBackground(MeldelixMobileAdsObject, "OnValidationFailure", jsonString);
                                                 } catch (JSONException e) {
                                                     Log.e(TAG, String.format("completeActivity " +
                                                             "Failed. impressionId:{0} Error:{1}" +
                                                                     " errorMsg:{2} Failed to " +
                                                                     "create json string, ex={3}",
                                                                     impressionId, errorCode,
                                                                     errorMsg, e));
                                                 } catch (Throwable e1) {
                                                     Log.e(TAG, "Failed to send Unity message " +
                                                             "onCompleteActivityFailure due to "
                                                                   + e1.getMessage());
                                                 }
                                             }
                                         }
        );
    }

    /**
     * Reports the credit to the SDK as processed, then forgets it. Unknown or already removed ids
     * do nothing.
     */
    public static void notifyCreditProcessed(final String impressionId) {
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "notifyCreditProcessed(), impressionId is empty");
            return;
        }

        final IncentivizedCredit credit = sCreditMap.get(impressionId);
        if (credit != null) {
            MeldelixAdsManager.onProcessedCredit(credit);
            // Removal happens after onProcessedCredit, so an exception there leaves the credit in
            // the map.
            sCreditMap.remove(impressionId);
        }
    }

    /**
     * A repeated impression id replaces the earlier credit. A null credit makes
     * ConcurrentHashMap.put throw NullPointerException.
     */
    public static void saveCredit(final String impressionId, final IncentivizedCredit credit) {
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "saveCredit(), impressionId is null");
            return;
        }
        sCreditMap.put(impressionId, credit);
    }

    /*
        Custom Content Ad
     */

    /**
     * This is called from Unity API, to create a new customContentDelegate and keep
     * a reference to it.
     */
    public static UnityCustomContentDelegate createCustomContentLoader() {
        // The list is created and changed inside the UI-thread task, so every change to it happens
        // on one thread.
        Callable<UnityCustomContentDelegate> task = new Callable<UnityCustomContentDelegate>() {
            @Override
            public UnityCustomContentDelegate call() throws Exception {
                if (customContentDelegateArrayList == null) {
                    customContentDelegateArrayList = new ArrayList<CustomContentDelegate>();
                }

                UnityCustomContentDelegate delegate =
                        new UnityCustomContentDelegate(MeldelixMobileAdsObject);

                // The list reference keeps the delegate alive until destroyCustomContentLoader
                // removes it.
                customContentDelegateArrayList.add(delegate);
                AdLog.d(TAG, "custom content delegate created");
                return delegate;
            }
        };
        // Waits with no time limit for the delegate to be created.
        return waitForRunOnUiThread(sSharedHelper, task);
    }

    /**
     * This actually calls loadCustomContent from MeldelixAdsManager,
     * the delegate which was passed in is asynchronously filled out from the endpoint.
     * @param context
     * @param delegate
     * @param slotName
     */
    public static void loadCustomContent(final Context context,
                                         final UnityCustomContentDelegate delegate,
                                         final String slotName) {
        // The delegate must come from createCustomContentLoader. Results arrive later through the
        // delegate, not through this method.
        Runnable runnable = new Runnable() {
            public void run() {
                MeldelixAdsManager.loadCustomContent((Activity) context, delegate, slotName);
                AdLog.d(TAG, "load custom content called");
            }
        };
        runTask(sSharedHelper, runnable);
    }

    /**
     * The custom content is looked up by its line item id, parsed as a long.
     * @param lineItemID
     * @param message
     */
    public static void trackFailedToDisplayCustomContent(final String lineItemID,
                                                         final String message) {
        // The lookup runs on the UI thread. It needs the map filled by
        // addToCustomContentHashMapAndReturnMessage for this line item id, and an id with no entry
        // is only logged.
        Runnable trackFailToDisplay = new Runnable() {
            @Override
            public void run() {
                // The string id is parsed with Long.parseLong, because the map keys are the Long
                // line item ids.
                CustomContent customContent =
                        sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if (customContent != null) {
                    customContent.trackFailedToDisplay(AdEvent.FailedAdCause.DisplayFailed, message);
                    AdLog.d(TAG, "custom content track failed to display called");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };
        runTask(sSharedHelper, trackFailToDisplay);
    }

    /**
     * The custom content is looked up by its line item id, parsed as a long.
     * @param lineItemID
     */
    public static void trackDisplayedCustomContent(final String lineItemID) {
        // Same lookup as the failed-to-display call. The content is marked as displayed only when
        // the id is present.
        Runnable trackDisplayed = new Runnable() {
            @Override
            public void run() {
                CustomContent customContent =
                        sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if (customContent != null) {
                    customContent.trackDisplayed();
                    AdLog.d(TAG, "custom content track displayed called");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };
        runTask(sSharedHelper, trackDisplayed);
    }

    /**
     * The custom content is looked up by its line item id, parsed as a long.
     * @param lineItemID
     * @param clickUrl
     */
    public static void trackAndHandleClickedCustomContent(final String lineItemID,
                                                          final String clickUrl) {
        // Passes the click URL to trackAndHandleClicked. trackClickedCustomContent below passes it
        // to trackClicked.
        Runnable trackAndHandleClick = new Runnable() {
            @Override
            public void run() {
                CustomContent customContent =
                        sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if (customContent != null) {
                    customContent.trackAndHandleClicked(clickUrl);
                    AdLog.d(TAG, "custom content tracked and handled");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };
        runTask(sSharedHelper, trackAndHandleClick);
    }

    /**
     * The custom content is looked up by its line item id, parsed as a long.
     * @param lineItemID
     * @param clickUrl
     */
    public static void trackClickedCustomContent(final String lineItemID, final String clickUrl) {
        // Same lookup as the other tracking calls. The entry stays in the map until
        // destroyCustomContent removes it.
        Runnable trackClicked = new Runnable() {
            @Override
            public void run() {
                CustomContent customContent =
                        sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if (customContent != null) {
                    customContent.trackClicked(clickUrl);
                    AdLog.d(TAG, "custom content track clicked");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };
        runTask(sSharedHelper, trackClicked);
    }

    /**
     * Removes the delegate from the delegate list so it can be garbage collected.
     * @param customContentDelegate
     */
    public static void destroyCustomContentLoader(final UnityCustomContentDelegate customContentDelegate) {
        // A null delegate returns before anything is posted.
        if (customContentDelegate == null) {
            return;
        }
        Runnable removeDelegate = new Runnable() {
            @Override
            public void run() {
                // The list is null when no loader was ever created, so there is nothing to remove.
                // Removing a delegate that is not in the list changes nothing.
                if (customContentDelegateArrayList != null) {
                    customContentDelegateArrayList.remove(customContentDelegate);
                }
                AdLog.d(TAG, "Custom Content delegate was removed from " +
                        "delegate arraylist, should be GC'd");
            }
        };
        runTask(sSharedHelper, removeDelegate);
    }

    /**
     * Stores each item by its line item id and builds entries of the form id:slot:base64, joined
     * by "|". Two items 12 in slot "a" and 34 in slot "b" give "12:a:<payload>|34:b:<payload>". An
     * empty list gives "".
     */
    public static String addToCustomContentHashMapAndReturnMessage(
            List<CustomContent> customContentList) {
        StringBuilder stringBuilder = new StringBuilder();

        // The map is created lazily here. Until this method first runs, the tracking and destroy
        // methods find it null.
        if (sCustomContentLineItemMap == null) {
            sCustomContentLineItemMap = new Hashtable<Long, CustomContent>();
        }
        for(CustomContent customContent:customContentList) {
            // A repeated line item id replaces the earlier map entry, but both entries still
            // appear in the returned string.
            sCustomContentLineItemMap.put(customContent.getLineItemID(),customContent);
            byte[] encodedValue = null;
            try {
                // The payload is Base64-encoded so that its JSON text adds no ':' or '|' to the
                // string. With DEFAULT flags, Android inserts line breaks into the encoded text.
                encodedValue = Base64.encode(customContent.getJsonPayload().toString().getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                AdLog.e(TAG, "Base64 encoding JSON payload failed due to Unsupported Encoding Exception");
            }
            // Only the first entry is written without a leading "|", because at that point the
            // builder is still empty.
            if (stringBuilder.equals("") || stringBuilder.length() == 0) {
                stringBuilder.append(customContent.getLineItemID() + ":" + customContent.getAdSlotName() + ":" + new String(encodedValue));
            }else{
                stringBuilder.append("|" + customContent.getLineItemID() + ":" + customContent.getAdSlotName() + ":" + new String(encodedValue));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Removing an id that is not in the map changes nothing.
     */
    public static void destroyCustomContent(final String lineItemID) {
        Runnable removeCustomContent = new Runnable() {
            @Override
            public void run() {
                // A non-numeric id is only logged, so Unity never sees a failure from this call.
                try {
                    // the map is keyed by the numeric line item id
                    sCustomContentLineItemMap.remove(Long.parseLong(lineItemID));
                } catch (NumberFormatException e) {
                    AdLog.d(TAG, "custom content line item id is not a number");
                }
            }
        };
        runTask(sSharedHelper, removeCustomContent);
    }

    /**
     * Turns SDK logging on or off at any time, independent of the development-mode setting used in
     * start.
     */
    public static void enableLog(final boolean enabled) {
        AdLog.setEnabled(enabled);
    }

    public static void enableMemoryLog(final boolean enabled) {
        AdLog.setMemoryLogEnabled(enabled);
    }

    /**
     * Switches memory-threshold checks in the SDK. setMemoryThresholdValue sets the limit, in
     * megabytes.
     */
    public static void enableMemoryThreshold(final boolean enabled) {
        MeldelixAdsManager.setMemoryThresholdEnabled(enabled);
    }

    public static String getAnonymousZid() {
        return ZapAnonymousAuthorization.getAnonymousZid();
    }

    public static String getPlayerId(final Context context) {
        return ZapAnonymousAuthorization.getPlayerId(context);
    }

    public static void setMemoryThresholdValue(final long thresholdValueMB) {
        MeldelixAdsManager.setMemoryThreshold(thresholdValueMB);
    }

    /**
     * Returns the SDK's validation result so the caller can see whether the id was accepted.
     */
    public static ZadeAppLoadId.ValidationResult setZadeAppLoadId(final long value) {
        return MeldelixAdsManager.setAppLoadId(value);
    }

    /**
     * Wraps the raw string in an AdTargetingValue before adding it, so Unity can pass plain
     * strings.
     */
    public static void addCustomTargetingParameterToUserContext(UserContext userContext,
                                                                String paramName,
                                                                String paramValue) {
        userContext.addCustomTargetingParameter(paramName,
                                                new AdTargetingValue(paramValue));
    }

    /**
     * Send message from a non-UI thread to Unity
     * This is threaded to avoid blocking the UI thread
     * @param objectName
     * @param methodName
     * @param message
     */
    public static void sendMessageInBackground(final String objectName, final String methodName,
                                               final String message) {
        // Up to five pool threads send messages at once, so messages sent close together can reach
        // Unity in a different order than they were sent.
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(objectName, methodName, message);
            }
        });
    }

    /**
     * Waits with no time limit when the SDK asks for blocking UI calls.
     */
    private static void runTask(final Activity activity, final Runnable runnable) {
        runTask(activity, runnable, DO_NOT_TIMEOUT);
    }

    /**
     * This is the single point that decides whether UI work is waited for or only posted. In
     * blocking mode waitMs limits the wait, and 0 means no limit.
     */
    private static void runTask(final Activity activity, final Runnable runnable, long waitMs) {
        // The flag is read on every call, so changing it in the SDK takes effect on the next call.
        if (MeldelixAdsManager.getInstance().useBlockingUiThread()) {
            waitForRunOnUiThread(activity, runnable, waitMs);
        } else {
            runOnUiThread(activity, runnable);
        }
    }
}
