/*
 * Wraps each public entry point of a native app-install ad view in SafeDK logging, an on/off gate
 * and start/stop timing around the real work. Every setter and getter logs first, then checks
 * DexBridge.isSDKEnabled("com.google.ads"). Only when that check is true does it start a measure,
 * call its public safedk_ twin, and stop the measure. Each twin forwards to the parent's zza or
 * zzbk with a fixed string key, and each setter shares its key with the matching getter. When the
 * gate is off, setters do nothing, getters return placeholder objects and onMeasure reports a zero
 * size.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.internal.ads.zzaxi;
import com.safedk.android.SafeDK;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * View class whose constructors mirror the four standard Android View constructors and whose asset
 * accessors route through keyed calls on NativeAdView. It declares no fields of its own, so any
 * state behind the keyed calls belongs to NativeAdView.
 */
@Deprecated
public final class NativeAppInstallAdView extends NativeAdView {
    /**
     * Code-only constructor. The delegation runs the private overload first, which calls super and
     * may start the timing measure; only then do the log and stopMeasure below run, so any measure
     * started there is stopped here.
     */
    public NativeAppInstallAdView(Context context) {
        // Because this(...) must be the first statement, the start of the construction measure
        // sits in the private overload and the stop sits in this body, after the overload returns.
        this(context, StartTimeStats.getInstance());
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;)V");
        // The stop gets the bare signature string, while the start in the overload gets the same
        // string prefixed with "com.google.ads|". The two must stay identical apart from that
        // prefix for the pair to line up.
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;)V");
    }    private NativeAppInstallAdView(Context context, StartTimeStats startTimeStats) {
        // Parent construction happens before any logging, so NativeAdView is fully set up before
        // the measure can start.
        super(context);
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;)V");
        // The argument joins the tag "com.google.ads", a "|" separator and the signature string
        // that the public constructor later passes to stopMeasure without the prefix.
        DexBridge.startMeasureIfSDKEnabled("com.google.ads|Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;)V");
    }

    /**
     * Layout-inflation constructor. It follows the same split as the Context-only one: super and
     * the conditional start happen in the private overload, then the log and the stop happen here.
     */
    public NativeAppInstallAdView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, StartTimeStats.getInstance());
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }    private NativeAppInstallAdView(Context context, AttributeSet attributeSet, StartTimeStats startTimeStats) {
        // The AttributeSet reaches NativeAdView unchanged, and the parent reads it before this
        // class logs anything.
        super(context, attributeSet);
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
        DexBridge.startMeasureIfSDKEnabled("com.google.ads|Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    /**
     * Adds defStyleAttr with the same ordering. Its signature string ends in "I)V", so its timing
     * entry stays separate from the two-argument constructor's entry.
     */
    public NativeAppInstallAdView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, StartTimeStats.getInstance());
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }    private NativeAppInstallAdView(Context context, AttributeSet attributeSet, int defStyleAttr, StartTimeStats startTimeStats) {
        super(context, attributeSet, defStyleAttr);
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
        DexBridge.startMeasureIfSDKEnabled("com.google.ads|Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    /**
     * Four-argument form. Its descriptor ends in "II)V" for the two int style arguments, which
     * keeps its timing entry distinct from the other three constructors.
     */
    public NativeAppInstallAdView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        this(context, attributeSet, defStyleAttr, defStyleRes, StartTimeStats.getInstance());
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V");
    }    private NativeAppInstallAdView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes, StartTimeStats startTimeStats) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V");
        DexBridge.startMeasureIfSDKEnabled("com.google.ads|Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V");
    }

    /**
     * Registers the body asset view. The log line runs on every call, but the rest runs only while
     * the gate is on. With the gate off the view is silently not handed to the parent, and no
     * error is raised.
     */
    public final void setBodyView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setBodyView(Landroid/view/View;)V");
        // The gate is checked on each call here rather than once at construction, so the same
        // instance can forward some calls and drop others.
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            // The start and the stop bracket only the forwarding call; the tag is given on start,
            // and the stop takes just the signature. An exception from the inner call propagates
            // before stopMeasure runs.
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setBodyView(Landroid/view/View;)V");
            safedk_NativeAppInstallAdView_setBodyView_4168cf68c9d1a63456d348ba6615963e(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setBodyView(Landroid/view/View;)V");
        }
    }    public void safedk_NativeAppInstallAdView_setBodyView_4168cf68c9d1a63456d348ba6615963e(View view) {
        // Key "2004" is also what getBodyView's twin passes to zzbk. Change both together, or the
        // getter will ask for a different key than the setter used.
        super.zza("2004", view);
    }

    /**
     * Same gate, measure and forward shape as setBodyView. Its key "2002" is shared with
     * getCallToActionView.
     */
    public final void setCallToActionView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setCallToActionView(Landroid/view/View;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setCallToActionView(Landroid/view/View;)V");
            safedk_NativeAppInstallAdView_setCallToActionView_39c1080506ab8f1cea1666549343e4de(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setCallToActionView(Landroid/view/View;)V");
        }
    }    public void safedk_NativeAppInstallAdView_setCallToActionView_39c1080506ab8f1cea1666549343e4de(View view) {
        super.zza("2002", view);
    }

    /**
     * Headline asset. With the gate on, setHeadlineView(v) leads to zza("2001", v), and a later
     * getHeadlineView() calls zzbk("2001") with the same key.
     */
    public final void setHeadlineView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setHeadlineView(Landroid/view/View;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setHeadlineView(Landroid/view/View;)V");
            safedk_NativeAppInstallAdView_setHeadlineView_d420da5635663e4dfe8e19d9901fb0b2(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setHeadlineView(Landroid/view/View;)V");
        }
    }    public void safedk_NativeAppInstallAdView_setHeadlineView_d420da5635663e4dfe8e19d9901fb0b2(View view) {
        super.zza("2001", view);
    }

    /**
     * Icon asset. Its key "2003" is shared with getIconView; a gate-off call forwards nothing.
     */
    public final void setIconView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setIconView(Landroid/view/View;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setIconView(Landroid/view/View;)V");
            safedk_NativeAppInstallAdView_setIconView_2574daba02005356bfd790206332cb47(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setIconView(Landroid/view/View;)V");
        }
    }    public void safedk_NativeAppInstallAdView_setIconView_2574daba02005356bfd790206332cb47(View view) {
        super.zza("2003", view);
    }

    /**
     * Image asset. Its key "2007" matches the one used by getImageView's twin.
     */
    public final void setImageView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setImageView(Landroid/view/View;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setImageView(Landroid/view/View;)V");
            safedk_NativeAppInstallAdView_setImageView_38d3be6b6ec6aef2ce757059afd46eaf(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setImageView(Landroid/view/View;)V");
        }
    }    public void safedk_NativeAppInstallAdView_setImageView_38d3be6b6ec6aef2ce757059afd46eaf(View view) {
        super.zza("2007", view);
    }

    /**
     * Unlike the other setters, this one accepts only MediaView, so through this setter only a
     * MediaView reaches key "2011". getMediaView still checks the type, because zzbk returns a
     * plain View.
     */
    public final void setMediaView(MediaView mediaView) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setMediaView(Lcom/google/android/gms/ads/formats/MediaView;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setMediaView(Lcom/google/android/gms/ads/formats/MediaView;)V");
            safedk_NativeAppInstallAdView_setMediaView_1694b0f942d345041e7ebe0bf2aced5d(mediaView);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setMediaView(Lcom/google/android/gms/ads/formats/MediaView;)V");
        }
    }    public void safedk_NativeAppInstallAdView_setMediaView_1694b0f942d345041e7ebe0bf2aced5d(MediaView mediaView) {
        // zza is called here with the MediaView in the same argument position as the plain Views
        // in the other setters.
        super.zza("2011", mediaView);
    }

    /**
     * Price asset. Its key "2006" is shared with getPriceView.
     */
    public final void setPriceView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setPriceView(Landroid/view/View;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setPriceView(Landroid/view/View;)V");
            safedk_NativeAppInstallAdView_setPriceView_b6d6e662a4f4f1f952219ce36caf42d3(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setPriceView(Landroid/view/View;)V");
        }
    }    public void safedk_NativeAppInstallAdView_setPriceView_b6d6e662a4f4f1f952219ce36caf42d3(View view) {
        super.zza("2006", view);
    }

    /**
     * Star-rating asset. Its key "2008" is shared with getStarRatingView.
     */
    public final void setStarRatingView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setStarRatingView(Landroid/view/View;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setStarRatingView(Landroid/view/View;)V");
            safedk_NativeAppInstallAdView_setStarRatingView_680d9bd36cebf99c42d65f0dd8723e8a(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setStarRatingView(Landroid/view/View;)V");
        }
    }    public void safedk_NativeAppInstallAdView_setStarRatingView_680d9bd36cebf99c42d65f0dd8723e8a(View view) {
        super.zza("2008", view);
    }

    /**
     * Store asset. Its key "2005" is shared with getStoreView.
     */
    public final void setStoreView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setStoreView(Landroid/view/View;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setStoreView(Landroid/view/View;)V");
            safedk_NativeAppInstallAdView_setStoreView_9f169962e8e42aa71f85ce4bf5261707(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->setStoreView(Landroid/view/View;)V");
        }
    }    public void safedk_NativeAppInstallAdView_setStoreView_9f169962e8e42aa71f85ce4bf5261707(View view) {
        super.zza("2005", view);
    }

    /**
     * While the gate is on, this returns whatever zzbk yields for key "2004". With the gate off it
     * returns neither the registered view nor null but a brand-new empty View, so callers cannot
     * compare the result with the view they set.
     */
    public final View getBodyView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getBodyView()Landroid/view/View;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getBodyView()Landroid/view/View;");
            View view = safedk_NativeAppInstallAdView_getBodyView_a9ca0c814e775414d822922ac5464067();
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getBodyView()Landroid/view/View;");
            return view;
        }
        // A fresh View is built on each call from SafeDK's application context, so two gate-off
        // calls return two different objects, and none of them is attached to this layout.
        return new View(SafeDK.getInstance().getApplicationContext());
    }    public View safedk_NativeAppInstallAdView_getBodyView_a9ca0c814e775414d822922ac5464067() {
        // Whatever zzbk returns, null included, passes straight through. No type check is needed
        // because the declared type is View.
        return super.zzbk("2004");
    }

    /**
     * Same shape as getBodyView with key "2002". The gate-off result is again a new, detached
     * View.
     */
    public final View getCallToActionView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getCallToActionView()Landroid/view/View;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getCallToActionView()Landroid/view/View;");
            View view = safedk_NativeAppInstallAdView_getCallToActionView_32cf96a56db98ea8c9bcb20a7ec8ec86();
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getCallToActionView()Landroid/view/View;");
            return view;
        }
        return new View(SafeDK.getInstance().getApplicationContext());
    }    public View safedk_NativeAppInstallAdView_getCallToActionView_32cf96a56db98ea8c9bcb20a7ec8ec86() {
        return super.zzbk("2002");
    }

    /**
     * Key "2001", matching setHeadlineView. The gate-off result is a new View, not the headline
     * view that was set.
     */
    public final View getHeadlineView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getHeadlineView()Landroid/view/View;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getHeadlineView()Landroid/view/View;");
            View view = safedk_NativeAppInstallAdView_getHeadlineView_726ccd8e134443233ded73bc45c0fde4();
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getHeadlineView()Landroid/view/View;");
            return view;
        }
        return new View(SafeDK.getInstance().getApplicationContext());
    }    public View safedk_NativeAppInstallAdView_getHeadlineView_726ccd8e134443233ded73bc45c0fde4() {
        return super.zzbk("2001");
    }

    /**
     * Key "2003", matching setIconView, with the same new-View fallback.
     */
    public final View getIconView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getIconView()Landroid/view/View;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getIconView()Landroid/view/View;");
            View view = safedk_NativeAppInstallAdView_getIconView_a4974fbf254ac6ca4e9936ad6757f876();
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getIconView()Landroid/view/View;");
            return view;
        }
        return new View(SafeDK.getInstance().getApplicationContext());
    }    public View safedk_NativeAppInstallAdView_getIconView_a4974fbf254ac6ca4e9936ad6757f876() {
        return super.zzbk("2003");
    }

    /**
     * Key "2007", matching setImageView, with the same new-View fallback.
     */
    public final View getImageView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getImageView()Landroid/view/View;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getImageView()Landroid/view/View;");
            View view = safedk_NativeAppInstallAdView_getImageView_703372c3f5831fbb506052040e3b1848();
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getImageView()Landroid/view/View;");
            return view;
        }
        return new View(SafeDK.getInstance().getApplicationContext());
    }    public View safedk_NativeAppInstallAdView_getImageView_703372c3f5831fbb506052040e3b1848() {
        return super.zzbk("2007");
    }

    /**
     * On the gate-on path, this returns the key "2011" view only if it is a MediaView. The
     * gate-off path returns the object that DexBridge.generateEmptyObject yields for the MediaView
     * type descriptor, because a plain View cannot be cast to MediaView.
     */
    public final MediaView getMediaView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getMediaView()Lcom/google/android/gms/ads/formats/MediaView;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getMediaView()Lcom/google/android/gms/ads/formats/MediaView;");
            MediaView mediaView = safedk_NativeAppInstallAdView_getMediaView_fa1616ba792ed12b8cd164227301c20e();
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getMediaView()Lcom/google/android/gms/ads/formats/MediaView;");
            return mediaView;
        }
        // If the returned object is not a MediaView, this cast throws ClassCastException; a null
        // result passes the cast and is returned.
        return (MediaView) DexBridge.generateEmptyObject("Lcom/google/android/gms/ads/formats/MediaView;");
    }    public MediaView safedk_NativeAppInstallAdView_getMediaView_fa1616ba792ed12b8cd164227301c20e() {
        // zzbk is declared to return View, so the key "2011" entry is checked before it is
        // narrowed.
        View view = super.zzbk("2011");
        // There are three cases: a MediaView is returned as is, any other non-null View is
        // reported and dropped, and null is dropped silently. Both drops end in null.
        if (view instanceof MediaView) {
            return (MediaView) view;
        }
        if (view != null) {
            // The message goes to zzaxi.zzdv and nothing is thrown, so callers get null rather
            // than an exception.
            zzaxi.zzdv("View is not an instance of MediaView");
        }
        // This line is reached for both a missing view and a wrong-type view, so callers cannot
        // tell from the return value which one happened.
        return null;
    }

    /**
     * Key "2006", matching setPriceView, with the same new-View fallback.
     */
    public final View getPriceView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getPriceView()Landroid/view/View;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getPriceView()Landroid/view/View;");
            View view = safedk_NativeAppInstallAdView_getPriceView_2769749db7755a0159d5a18822b9263c();
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getPriceView()Landroid/view/View;");
            return view;
        }
        return new View(SafeDK.getInstance().getApplicationContext());
    }    public View safedk_NativeAppInstallAdView_getPriceView_2769749db7755a0159d5a18822b9263c() {
        return super.zzbk("2006");
    }

    /**
     * Key "2008", matching setStarRatingView, with the same new-View fallback.
     */
    public final View getStarRatingView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getStarRatingView()Landroid/view/View;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getStarRatingView()Landroid/view/View;");
            View view = safedk_NativeAppInstallAdView_getStarRatingView_ee43c0f128c836653818d066a1a356d6();
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getStarRatingView()Landroid/view/View;");
            return view;
        }
        return new View(SafeDK.getInstance().getApplicationContext());
    }    public View safedk_NativeAppInstallAdView_getStarRatingView_ee43c0f128c836653818d066a1a356d6() {
        return super.zzbk("2008");
    }

    /**
     * Key "2005", matching setStoreView, with the same new-View fallback.
     */
    public final View getStoreView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getStoreView()Landroid/view/View;");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getStoreView()Landroid/view/View;");
            View view = safedk_NativeAppInstallAdView_getStoreView_f3d9c6db07a9155cb5632f706c7d7060();
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeAppInstallAdView;->getStoreView()Landroid/view/View;");
            return view;
        }
        return new View(SafeDK.getInstance().getApplicationContext());
    }    public View safedk_NativeAppInstallAdView_getStoreView_f3d9c6db07a9155cb5632f706c7d7060() {
        return super.zzbk("2005");
    }

    /**
     * This is the only layout hook overridden here; unlike the accessors, it does no logging or
     * timing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With the gate on, measuring is left entirely to NativeAdView and the specs are passed
        // through untouched.
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Android requires onMeasure to record a size through setMeasuredDimension, or measure
            // throws IllegalStateException. Recording 0 by 0 satisfies that while ignoring both
            // specs, and super.onMeasure is skipped. So, for example, an EXACTLY 300-pixel width
            // spec still yields a measured width of 0.
            setMeasuredDimension(0, 0);
        }
    }
}
