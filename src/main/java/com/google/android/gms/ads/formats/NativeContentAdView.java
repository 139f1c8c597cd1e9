/*
 * Wraps a native content ad view so that each of its named getters, setters, constructors and its
 * measure pass is gated on DexBridge.isSDKEnabled for "com.google.ads" and, when the gate is open,
 * timed through StartTimeStats. Each public accessor logs its own signature, checks the gate, and
 * brackets a call to a matching safedk_ method between startMeasure and stopMeasure using the same
 * signature string. The safedk_ methods do the actual work: setters hand a view to super.zza under
 * a string key, and getters read it back with super.zzbk under the same key. Getters and setters
 * therefore share state only through the parent NativeAdView. When the gate is closed, setters
 * drop their argument, getters return placeholder objects instead of stored views, and onMeasure
 * reports a zero size.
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

@Deprecated
public final class NativeContentAdView extends NativeAdView {
    /**
     * Stores the view in the parent under key "1001". The headline getter's inner method reads the
     * same key, so changing one literal without the other breaks the round trip.
     */
    public void safedk_NativeContentAdView_setHeadlineView_06a4b1291a133a6333db9f0f99514209(View view) {
        super.zza("1001", view);
    }

    /**
     * Same pattern as the headline setter, under key "1002"; its getter counterpart must use the
     * same literal.
     */
    public void safedk_NativeContentAdView_setBodyView_022e9c5a07606546c6b3ea1e2ad6fa59(View view) {
        super.zza("1002", view);
    }

    /**
     * Stores under key "1003". Passing null is forwarded to super.zza unchanged; no check happens
     * here.
     */
    public void safedk_NativeContentAdView_setCallToActionView_b9e6a64b2be0dbc48590722aa7687b6e(View view) {
        super.zza("1003", view);
    }

    /**
     * Stores under key "1004". These keys are the only link between each setter and its getter.
     */
    public void safedk_NativeContentAdView_setAdvertiserView_99749ede76a08cebf5ccfbba81ffc06a(View view) {
        super.zza("1004", view);
    }

    /**
     * Stores under key "1005", paired with the image getter below.
     */
    public void safedk_NativeContentAdView_setImageView_6644ed905c92fdc7ad0d40583c638314(View view) {
        super.zza("1005", view);
    }

    /**
     * Stores under key "1006". Keys "1007" and "1008" are not used anywhere in this class.
     */
    public void safedk_NativeContentAdView_setLogoView_d8d75b4de51bc50eb2c3b052eea96630(View view) {
        super.zza("1006", view);
    }

    /**
     * Takes a MediaView rather than a plain View and stores it under "1009". Its getter still
     * re-checks the type, because zzbk hands back a plain View.
     */
    public void safedk_NativeContentAdView_setMediaView_f46a3bb998790118d6bf9532381b4422(MediaView mediaView) {
        super.zza("1009", mediaView);
    }

    /**
     * Returns whatever super.zzbk yields for "1001", including null when nothing was stored.
     * Unlike the media getter, no type check is done.
     */
    public View safedk_NativeContentAdView_getHeadlineView_2dfa4dde027b0b22409dc61b87983680() {
        return super.zzbk("1001");
    }

    public View safedk_NativeContentAdView_getBodyView_aa7830772bc709f3e1fe46f0362d0e56() {
        return super.zzbk("1002");
    }

    public View safedk_NativeContentAdView_getCallToActionView_132caed176fb01ff47512792f143406c() {
        return super.zzbk("1003");
    }

    public View safedk_NativeContentAdView_getAdvertiserView_45976872b028c324e0f48271820ffb65() {
        return super.zzbk("1004");
    }

    public View safedk_NativeContentAdView_getImageView_5153aeb43cb1db84d58742fe6ec58f31() {
        return super.zzbk("1005");
    }

    public View safedk_NativeContentAdView_getLogoView_c6585ebcd5587b1fb5658331f5742132() {
        return super.zzbk("1006");
    }

    /**
     * Reads key "1009" and narrows the result to MediaView, returning null whenever the stored
     * value is not a MediaView.
     */
    public MediaView safedk_NativeContentAdView_getMediaView_2e08da3b5a8baf4eb384a6831b0ec080() {
        View view = super.zzbk("1009");
        // instanceof is false for null, so an empty slot skips both branches and falls through to
        // return null without any message.
        if (view instanceof MediaView) {
            return (MediaView) view;
        }
        // A non-null view of another type is reported to zzaxi.zzdv and then treated as absent.
        // For example, a plain View stored under "1009" yields null, not the View.
        if (view != null) {
            zzaxi.zzdv("View is not an instance of MediaView");
        }
        return null;
    }

    // Logs the constructor call and starts its measurement before the super constructor runs
    private static StartTimeStats startConstructorMeasure(String signature) {
        // The signature is logged before the super constructor runs. Each public constructor
        // builds this helper's result inside its this(...) argument.
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> " + signature);
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> " + signature);
        // Here the start is conditional inside DexBridge, whereas the accessors below test
        // isSDKEnabled themselves before calling startMeasure.
        DexBridge.startMeasureIfSDKEnabled("com.google.ads|" + signature);
        return startTimeStats;
    }

    public NativeContentAdView(Context context) {
        // Java requires this(...) to be the first statement, so the measurement is started inside
        // the argument expression. That way the timing also covers the super constructor.
        this(context, startConstructorMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;-><init>(Landroid/content/Context;)V"));
    }

    /**
     * The extra StartTimeStats parameter keeps this private overload's signature distinct from the
     * public one-argument constructor.
     */
    private NativeContentAdView(Context context, StartTimeStats startTimeStats) {
        super(context);
        // The stop string must match the one given to startConstructorMeasure character for
        // character, or the two calls name different measurements.
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;-><init>(Landroid/content/Context;)V");
    }

    /**
     * Same start-then-delegate pattern as the one-argument constructor, with its own signature
     * string for the two-argument form.
     */
    public NativeContentAdView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, startConstructorMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"));
    }

    private NativeContentAdView(Context context, AttributeSet attributeSet, StartTimeStats startTimeStats) {
        super(context, attributeSet);
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    /**
     * Three-argument form; defStyleAttr is passed through unchanged to the parent constructor.
     */
    public NativeContentAdView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, startConstructorMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"));
    }

    private NativeContentAdView(Context context, AttributeSet attributeSet, int defStyleAttr, StartTimeStats startTimeStats) {
        super(context, attributeSet, defStyleAttr);
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    /**
     * Four-argument form; defStyleAttr and defStyleRes both pass straight through to the parent.
     */
    public NativeContentAdView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        this(context, attributeSet, defStyleAttr, defStyleRes, startConstructorMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V"));
    }

    private NativeContentAdView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes, StartTimeStats startTimeStats) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V");
    }

    /**
     * The outer accessor only logs, gates and times; the stored view comes from the safedk_ method
     * with the same name.
     */
    public final View getAdvertiserView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->getAdvertiserView()Landroid/view/View;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // A new View is built on each call and nothing is stored. The caller gets a non-null
            // view that differs between calls and is never the one passed to setAdvertiserView.
            return new View(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        // The start and the stop name the same signature string, so they bracket exactly the inner
        // lookup.
        startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->getAdvertiserView()Landroid/view/View;");
        View safedk_NativeContentAdView_getAdvertiserView_45976872b028c324e0f48271820ffb65 = safedk_NativeContentAdView_getAdvertiserView_45976872b028c324e0f48271820ffb65();
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->getAdvertiserView()Landroid/view/View;");
        return safedk_NativeContentAdView_getAdvertiserView_45976872b028c324e0f48271820ffb65;
    }

    public final View getBodyView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->getBodyView()Landroid/view/View;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // Same placeholder rule as the advertiser getter: with the gate closed the result is
            // never null and never a stored view.
            return new View(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->getBodyView()Landroid/view/View;");
        View safedk_NativeContentAdView_getBodyView_aa7830772bc709f3e1fe46f0362d0e56 = safedk_NativeContentAdView_getBodyView_aa7830772bc709f3e1fe46f0362d0e56();
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->getBodyView()Landroid/view/View;");
        return safedk_NativeContentAdView_getBodyView_aa7830772bc709f3e1fe46f0362d0e56;
    }

    public final View getCallToActionView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->getCallToActionView()Landroid/view/View;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // Returns a fresh placeholder View; any view set while the gate was open stays in the
            // parent but is hidden until the gate reopens.
            return new View(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->getCallToActionView()Landroid/view/View;");
        View safedk_NativeContentAdView_getCallToActionView_132caed176fb01ff47512792f143406c = safedk_NativeContentAdView_getCallToActionView_132caed176fb01ff47512792f143406c();
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->getCallToActionView()Landroid/view/View;");
        return safedk_NativeContentAdView_getCallToActionView_132caed176fb01ff47512792f143406c;
    }

    public final View getHeadlineView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->getHeadlineView()Landroid/view/View;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // Fresh placeholder per call. Callers comparing views by identity get false even on
            // two back-to-back calls.
            return new View(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->getHeadlineView()Landroid/view/View;");
        View safedk_NativeContentAdView_getHeadlineView_2dfa4dde027b0b22409dc61b87983680 = safedk_NativeContentAdView_getHeadlineView_2dfa4dde027b0b22409dc61b87983680();
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->getHeadlineView()Landroid/view/View;");
        return safedk_NativeContentAdView_getHeadlineView_2dfa4dde027b0b22409dc61b87983680;
    }

    public final View getImageView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->getImageView()Landroid/view/View;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // Placeholder path; the application context from SafeDK is used, not this view's own
            // context.
            return new View(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->getImageView()Landroid/view/View;");
        View safedk_NativeContentAdView_getImageView_5153aeb43cb1db84d58742fe6ec58f31 = safedk_NativeContentAdView_getImageView_5153aeb43cb1db84d58742fe6ec58f31();
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->getImageView()Landroid/view/View;");
        return safedk_NativeContentAdView_getImageView_5153aeb43cb1db84d58742fe6ec58f31;
    }

    public final View getLogoView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->getLogoView()Landroid/view/View;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // Placeholder path, as for the other plain View getters.
            return new View(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->getLogoView()Landroid/view/View;");
        View safedk_NativeContentAdView_getLogoView_c6585ebcd5587b1fb5658331f5742132 = safedk_NativeContentAdView_getLogoView_c6585ebcd5587b1fb5658331f5742132();
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->getLogoView()Landroid/view/View;");
        return safedk_NativeContentAdView_getLogoView_c6585ebcd5587b1fb5658331f5742132;
    }

    public final MediaView getMediaView() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->getMediaView()Lcom/google/android/gms/ads/formats/MediaView;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // The placeholder comes from DexBridge.generateEmptyObject and is cast to MediaView.
            // The inner method's null-on-mismatch rule does not apply on this path.
            return (MediaView) DexBridge.generateEmptyObject("Lcom/google/android/gms/ads/formats/MediaView;");
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->getMediaView()Lcom/google/android/gms/ads/formats/MediaView;");
        // With the gate open this result may be null, either when key "1009" is empty or when it
        // holds a non-MediaView.
        MediaView safedk_NativeContentAdView_getMediaView_2e08da3b5a8baf4eb384a6831b0ec080 = safedk_NativeContentAdView_getMediaView_2e08da3b5a8baf4eb384a6831b0ec080();
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->getMediaView()Lcom/google/android/gms/ads/formats/MediaView;");
        return safedk_NativeContentAdView_getMediaView_2e08da3b5a8baf4eb384a6831b0ec080;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measurement follows the same gate as the accessors, so a closed gate collapses the whole
        // ad view.
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // setMeasuredDimension fulfils onMeasure's duty to record a size, without asking the
            // parent to measure anything, so the view takes 0 by 0 pixels.
            setMeasuredDimension(0, 0);
        } else {
            // With the gate open, measuring is left entirely to NativeAdView using the caller's
            // specs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * With the gate closed the view is dropped rather than queued. After the gate reopens, the
     * getter returns whatever was stored earlier, possibly null.
     */
    public final void setAdvertiserView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->setAdvertiserView(Landroid/view/View;)V");
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->setAdvertiserView(Landroid/view/View;)V");
            safedk_NativeContentAdView_setAdvertiserView_99749ede76a08cebf5ccfbba81ffc06a(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->setAdvertiserView(Landroid/view/View;)V");
        }
    }

    public final void setBodyView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->setBodyView(Landroid/view/View;)V");
        // Same gate and timing pattern as setAdvertiserView. Nothing is logged beyond the entry
        // line when the gate is closed.
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->setBodyView(Landroid/view/View;)V");
            safedk_NativeContentAdView_setBodyView_022e9c5a07606546c6b3ea1e2ad6fa59(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->setBodyView(Landroid/view/View;)V");
        }
    }

    public final void setCallToActionView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->setCallToActionView(Landroid/view/View;)V");
        // The gate is checked on each call, so a view set while it is closed is never stored, even
        // if the gate reopens before the next call.
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->setCallToActionView(Landroid/view/View;)V");
            safedk_NativeContentAdView_setCallToActionView_b9e6a64b2be0dbc48590722aa7687b6e(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->setCallToActionView(Landroid/view/View;)V");
        }
    }

    public final void setHeadlineView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->setHeadlineView(Landroid/view/View;)V");
        // Timed only when enabled. The signature string in startMeasure and stopMeasure must stay
        // identical.
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->setHeadlineView(Landroid/view/View;)V");
            safedk_NativeContentAdView_setHeadlineView_06a4b1291a133a6333db9f0f99514209(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->setHeadlineView(Landroid/view/View;)V");
        }
    }

    public final void setImageView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->setImageView(Landroid/view/View;)V");
        // Forwards to the inner setter, which stores under "1005", the key read by the image
        // getter.
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->setImageView(Landroid/view/View;)V");
            safedk_NativeContentAdView_setImageView_6644ed905c92fdc7ad0d40583c638314(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->setImageView(Landroid/view/View;)V");
        }
    }

    public final void setLogoView(View view) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->setLogoView(Landroid/view/View;)V");
        // Forwards to the inner setter, which stores under "1006", the key read by the logo
        // getter.
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->setLogoView(Landroid/view/View;)V");
            safedk_NativeContentAdView_setLogoView_d8d75b4de51bc50eb2c3b052eea96630(view);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->setLogoView(Landroid/view/View;)V");
        }
    }

    public final void setMediaView(MediaView mediaView) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/formats/NativeContentAdView;->setMediaView(Lcom/google/android/gms/ads/formats/MediaView;)V");
        // Only this setter's inner method is typed to MediaView, which keeps values under "1009"
        // passing the getter's instanceof check as long as nothing else writes that key.
        if (DexBridge.isSDKEnabled("com.google.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.google.ads", "Lcom/google/android/gms/ads/formats/NativeContentAdView;->setMediaView(Lcom/google/android/gms/ads/formats/MediaView;)V");
            safedk_NativeContentAdView_setMediaView_f46a3bb998790118d6bf9532381b4422(mediaView);
            startTimeStats.stopMeasure("Lcom/google/android/gms/ads/formats/NativeContentAdView;->setMediaView(Lcom/google/android/gms/ads/formats/MediaView;)V");
        }
    }
}
