/*
 * Wraps the Mobile Ads native express view so each public call is logged and, when DexBridge
 * reports the "com.google.ads" SDK enabled, timed by StartTimeStats around the superclass call. A
 * public constructor logs, its private twin starts a measurement while building the super
 * arguments, and the public constructor stops it once the superclass constructor returns. With the
 * SDK disabled, lifecycle calls and setters still reach the superclass, loadAd is skipped, video
 * calls do nothing or return null, and getters return fallback values. The safedk_ prefixed
 * methods forward to the superclass or zzabf without logging or checks.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.RequiresPermission;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public final class NativeExpressAdView extends BaseAdView {
    /**
     * The trailing StartTimeStats parameter only gives each private constructor a signature
     * distinct from its public twin, which has the same leading parameters; its value is never
     * read.
     */
    private NativeExpressAdView(Context context, StartTimeStats startTimeStats) {
        // startMeasure runs while the super argument is evaluated, so timing begins before the
        // superclass constructor body and covers all of it.
        super(startMeasure(context, "Lcom/google/android/gms/ads/NativeExpressAdView;-><init>(Landroid/content/Context;)V"), 1);
    }

    private NativeExpressAdView(Context context, AttributeSet attrs, StartTimeStats startTimeStats) {
        super(startMeasure(context, "Lcom/google/android/gms/ads/NativeExpressAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"), attrs, 1);
    }

    /**
     * Same sequence as the shorter private constructors, with attrs and defStyle forwarded
     * unchanged.
     */
    private NativeExpressAdView(Context context, AttributeSet attrs, int defStyle, StartTimeStats startTimeStats) {
        super(startMeasure(context, "Lcom/google/android/gms/ads/NativeExpressAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"), attrs, defStyle, 1);
    }

    // No statement may precede this()/super(), so the SafeDK hooks run while the arguments are evaluated.
    private static Context logExecution(Context context, String signature) {
        // The signature is a method descriptor in Dalvik notation; the same string serves as the
        // log text and, in startMeasure, as part of the measurement key.
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> " + signature);
        // Returning the context unchanged is what lets this call sit inside a this() or super()
        // argument list.
        return context;
    }

    private static Context startMeasure(Context context, String signature) {
        // Public constructors already called logExecution, so each construction writes the same
        // Execution line twice: once there and once here.
        logExecution(context, signature);
        // The key joins the SDK id and the descriptor with a pipe, giving
        // "com.google.ads|Lcom/google/android/gms/ads/NativeExpressAdView;-><init>(Landroid/content/Context;)V"
        // for the one-argument constructor; DexBridge decides from the enabled state whether
        // timing starts.
        DexBridge.startMeasureIfSDKEnabled("com.google.ads|" + signature);
        return context;
    }

    /**
     * These safedk_ methods skip the Execution log, the enabled check and timing, so calling one
     * while the SDK is disabled still reaches zzabf or the ad library superclass.
     */
    public VideoController safedk_NativeExpressAdView_getVideoController_3752ae7f73ebcf7619e744a709bdb581() {
        return zzabf.getVideoController();
    }

    public void safedk_NativeExpressAdView_setVideoOptions_1f95bd5c001f2c5b8a223b4bd453e4c4(VideoOptions videoOptions) {
        zzabf.setVideoOptions(videoOptions);
    }

    public VideoOptions safedk_NativeExpressAdView_getVideoOptions_e70ce3d148e51bafd1225e6b1d80fbcb() {
        return zzabf.getVideoOptions();
    }

    public String safedk_NativeExpressAdView_getMediationAdapterClassName_a8457dc59a56d043831e6b0d49f28e55() {
        // The explicit super. is required: an unqualified call would dispatch to the final
        // override below and add logging and timing.
        return super.getMediationAdapterClassName();
    }

    public void safedk_NativeExpressAdView_setAdUnitId_1a4046870c43a7c56ba98e37cb427c68(String adUnitId) {
        super.setAdUnitId(adUnitId);
    }

    public void safedk_NativeExpressAdView_setAdSize_96ac1fcd919e671088a51c9387c6b393(AdSize adSize) {
        super.setAdSize(adSize);
    }

    public void safedk_NativeExpressAdView_setAdListener_898a042ebc78fb4e12716bcd5708b3b3(AdListener adListener) {
        super.setAdListener(adListener);
    }

    public boolean safedk_NativeExpressAdView_isLoading_b23157b4f61e2f4b3610717544ce0685() {
        return super.isLoading();
    }

    public void safedk_NativeExpressAdView_resume_90c4d80648b42e488b2a0bb4929ebfa2() {
        super.resume();
    }

    public void safedk_NativeExpressAdView_pause_ec0c9535e8ba377bfb1aaeb38cb29148() {
        super.pause();
    }

    /**
     * Carries the same INTERNET permission annotation as loadAd, so lint flags callers of this
     * direct path too.
     */
    @RequiresPermission("android.permission.INTERNET")
    public void safedk_NativeExpressAdView_loadAd_1411262bf825f4ccef788d9afcce6bac(AdRequest adRequest) {
        super.loadAd(adRequest);
    }

    public String safedk_NativeExpressAdView_getAdUnitId_dccf8d565af64aa354cc2d06d751c6d2() {
        return super.getAdUnitId();
    }

    public AdSize safedk_NativeExpressAdView_getAdSize_a300253da30362e0520146a03b7b7c40() {
        return super.getAdSize();
    }

    public AdListener safedk_NativeExpressAdView_getAdListener_bc1f6f3b8e75ecfdd378ff48607bceac() {
        return super.getAdListener();
    }

    public void safedk_NativeExpressAdView_destroy_50b16cbc99749609044976e7847245cd() {
        // Ends in the same superclass call as the instrumented destroy, but without its log line
        // or measurement.
        super.destroy();
    }

    public NativeExpressAdView(Context context) {
        // logExecution runs first as the this() argument; the private constructor then starts the
        // measurement; passing StartTimeStats.getInstance() only selects the private overload.
        this(logExecution(context, "Lcom/google/android/gms/ads/NativeExpressAdView;-><init>(Landroid/content/Context;)V"), StartTimeStats.getInstance());
        // Stops the measurement after the superclass constructor has returned, so the timed span
        // is the whole construction; if that constructor throws, this line is not reached.
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;-><init>(Landroid/content/Context;)V");
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        // Same three-step sequence as the one-argument constructor, with attrs forwarded.
        this(logExecution(context, "Lcom/google/android/gms/ads/NativeExpressAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"), attrs, StartTimeStats.getInstance());
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    public NativeExpressAdView(Context context, AttributeSet attrs, int defStyle) {
        // Same sequence again, with attrs and defStyle forwarded.
        this(logExecution(context, "Lcom/google/android/gms/ads/NativeExpressAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"), attrs, defStyle, StartTimeStats.getInstance());
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    /**
     * Teardown reaches the superclass whether or not the SDK is enabled; the check only decides
     * whether it is timed.
     */
    public final void destroy() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->destroy()V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->destroy()V");
            super.destroy();
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->destroy()V");
            // The early return keeps the second super.destroy() below from running after the timed
            // one.
            return;
        }
        super.destroy();
    }

    /**
     * When the SDK is disabled the superclass getter still runs, but its result is dropped and
     * null is returned, even if a listener was set.
     */
    public final AdListener getAdListener() {
        AdListener adListener = null;
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->getAdListener()Lcom/google/android/gms/ads/AdListener;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->getAdListener()Lcom/google/android/gms/ads/AdListener;");
            adListener = super.getAdListener();
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->getAdListener()Lcom/google/android/gms/ads/AdListener;");
            return adListener;
        }
        super.getAdListener();
        return adListener;
    }

    /**
     * Same shape as getAdListener: a disabled SDK yields null even though super.getAdSize() was
     * called.
     */
    public final AdSize getAdSize() {
        AdSize adSize = null;
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->getAdSize()Lcom/google/android/gms/ads/AdSize;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->getAdSize()Lcom/google/android/gms/ads/AdSize;");
            adSize = super.getAdSize();
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->getAdSize()Lcom/google/android/gms/ads/AdSize;");
            return adSize;
        }
        super.getAdSize();
        return adSize;
    }

    /**
     * Differs from getAdListener when disabled: the caller gets whatever
     * DexBridge.generateEmptyObject produces for the String descriptor instead of null.
     */
    public final String getAdUnitId() {
        String str = null;
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->getAdUnitId()Ljava/lang/String;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->getAdUnitId()Ljava/lang/String;");
            str = super.getAdUnitId();
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->getAdUnitId()Ljava/lang/String;");
            return str;
        }
        super.getAdUnitId();
        return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
    }

    /**
     * Same fallback as getAdUnitId: when disabled, the superclass result is discarded and
     * DexBridge.generateEmptyObject supplies the return value.
     */
    public final String getMediationAdapterClassName() {
        String str = null;
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->getMediationAdapterClassName()Ljava/lang/String;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->getMediationAdapterClassName()Ljava/lang/String;");
            str = super.getMediationAdapterClassName();
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->getMediationAdapterClassName()Ljava/lang/String;");
            return str;
        }
        super.getMediationAdapterClassName();
        return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
    }

    /**
     * Unlike the getters above, the disabled branch returns null before touching zzabf, so the
     * inherited field is not read at all.
     */
    public final VideoController getVideoController() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->getVideoController()Lcom/google/android/gms/ads/VideoController;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            return null;
        }
        StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->getVideoController()Lcom/google/android/gms/ads/VideoController;");
        // Reads through the inherited zzabf field rather than a superclass method, so the
        // measurement covers only that call.
        VideoController videoController = this.zzabf.getVideoController();
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->getVideoController()Lcom/google/android/gms/ads/VideoController;");
        return videoController;
    }

    public final VideoOptions getVideoOptions() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->getVideoOptions()Lcom/google/android/gms/ads/VideoOptions;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            return null;
        }
        StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->getVideoOptions()Lcom/google/android/gms/ads/VideoOptions;");
        VideoOptions videoOptions = this.zzabf.getVideoOptions();
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->getVideoOptions()Lcom/google/android/gms/ads/VideoOptions;");
        return videoOptions;
    }

    /**
     * A disabled SDK makes the view report false, as if idle; super.isLoading() is still invoked
     * and its answer ignored.
     */
    public final boolean isLoading() {
        boolean z = false;
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->isLoading()Z");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->isLoading()Z");
            z = super.isLoading();
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->isLoading()Z");
            return z;
        }
        super.isLoading();
        return false;
    }

    /**
     * Kept on the override so lint still requires the INTERNET permission of callers.
     */
    @RequiresPermission("android.permission.INTERNET")
    public final void loadAd(AdRequest adRequest) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->loadAd(Lcom/google/android/gms/ads/AdRequest;)V");
        // loadAd is the one lifecycle call that is fully suppressed: with the SDK disabled,
        // nothing reaches the superclass and nothing is logged beyond the Execution line.
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->loadAd(Lcom/google/android/gms/ads/AdRequest;)V");
            super.loadAd(adRequest);
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->loadAd(Lcom/google/android/gms/ads/AdRequest;)V");
        }
    }

    /**
     * Neither logged nor timed. Android requires onMeasure to set a measured size, directly or
     * through super, or it throws IllegalStateException; the disabled branch meets that with 0 by
     * 0, so the view takes no space in its parent.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    /**
     * Like destroy, pause and resume always reach the superclass; only the timing depends on the
     * enabled check.
     */
    public final void pause() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->pause()V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->pause()V");
            super.pause();
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->pause()V");
            return;
        }
        // Runs the pause untimed when the SDK is disabled.
        super.pause();
    }

    public final void resume() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->resume()V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->resume()V");
            super.resume();
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->resume()V");
            return;
        }
        // Runs the resume untimed when the SDK is disabled.
        super.resume();
    }

    /**
     * These three setters store their value in the superclass in both branches, so a value set
     * while disabled is kept even though the matching getter returns a fallback at that time.
     */
    public final void setAdListener(AdListener adListener) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->setAdListener(Lcom/google/android/gms/ads/AdListener;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->setAdListener(Lcom/google/android/gms/ads/AdListener;)V");
            super.setAdListener(adListener);
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->setAdListener(Lcom/google/android/gms/ads/AdListener;)V");
            return;
        }
        super.setAdListener(adListener);
    }

    public final void setAdSize(AdSize adSize) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->setAdSize(Lcom/google/android/gms/ads/AdSize;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->setAdSize(Lcom/google/android/gms/ads/AdSize;)V");
            super.setAdSize(adSize);
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->setAdSize(Lcom/google/android/gms/ads/AdSize;)V");
            return;
        }
        // Untimed path for a disabled SDK; the size still reaches the superclass.
        super.setAdSize(adSize);
    }

    public final void setAdUnitId(String adUnitId) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->setAdUnitId(Ljava/lang/String;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->setAdUnitId(Ljava/lang/String;)V");
            super.setAdUnitId(adUnitId);
            StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->setAdUnitId(Ljava/lang/String;)V");
            return;
        }
        // Untimed path for a disabled SDK; the unit id still reaches the superclass.
        super.setAdUnitId(adUnitId);
    }

    /**
     * Unlike the other setters, a disabled SDK means the options are never passed to zzabf; only
     * the Execution line is written.
     */
    public final void setVideoOptions(VideoOptions videoOptions) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/NativeExpressAdView;->setVideoOptions(Lcom/google/android/gms/ads/VideoOptions;)V");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.google.ads", "Lcom/google/android/gms/ads/NativeExpressAdView;->setVideoOptions(Lcom/google/android/gms/ads/VideoOptions;)V");
        // Goes through zzabf, matching getVideoOptions, rather than a superclass method.
        this.zzabf.setVideoOptions(videoOptions);
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/NativeExpressAdView;->setVideoOptions(Lcom/google/android/gms/ads/VideoOptions;)V");
    }
}
