/*
 * Reads the device's advertising ID and limit-ad-tracking flag from the Google Play Services
 * identifier library through reflection, with no compile-time reference to that library.
 * getInstance hands out one shared proxy, and its constructor looks up the three reflective
 * methods once. loadAdvertisingInfo must run off the main thread before getAdId and
 * getLimitedAdTracking return anything but null and false. After the first attempt that reaches
 * the reflective call, later calls return at once, even if that attempt failed.
 */
package com.meldelix.sdk.mobileads.googleplayservices;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;

/**
 * This is a proxy for the GooglePlayServices function
 */
public class GooglePlayServicesProxy {
    private static final String TAG = "GooglePlayServicesProxy";

    /**
     * Created lazily by getInstance while holding the class lock.
     */
    private static GooglePlayServicesProxy INSTANCE = null;

    /**
     * Interface fields are implicitly static final, so both classes are looked up by name once,
     * when the interface is first used; a null handle means the library is absent.
     */
    interface GooglePlayServicesClass {
        Class<?> AdvertisingIdClient = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Class<?> Info = ReflectionClass.load(
                "com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
    }

    /**
     * Set only after an attempt reaches the reflective call. The null-context and main-thread
     * early returns leave it false, so a later call can still load.
     */
    private boolean mLoaded = false;
    private String mAdId = null;
    private boolean mLimitedAdTracking = false;

    private ReflectionMethod mGetAdvertisingIdInfoMethod;
    private ReflectionMethod mGetIdMethod;
    private ReflectionMethod mIsLimitedAdTrackingEnabledMethod;

    public synchronized static GooglePlayServicesProxy getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GooglePlayServicesProxy();
        }

        return INSTANCE;
    }

    private GooglePlayServicesProxy() {
        try {
            // If any lookup throws NoSuchMethodException, this and the remaining method fields
            // stay null, and the failure is only logged.
            mGetAdvertisingIdInfoMethod = new ReflectionMethod(
                    GooglePlayServicesClass.AdvertisingIdClient, "getAdvertisingIdInfo", Context.class);

            // This is available via AdvertisingIdClient.Info.class
            mGetIdMethod = new ReflectionMethod(GooglePlayServicesClass.Info, "getId");
            // This is available via AdvertisingIdClient.Info.class
            mIsLimitedAdTrackingEnabledMethod = new ReflectionMethod(GooglePlayServicesClass.Info, "isLimitAdTrackingEnabled");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Could not perform reflection inside GooglePlayServicesProxy with message: " + e.toString());
        }
    }

    /*
     * Attempt to load GPS 'advertising info' class via reflection
     */
    public synchronized void loadAdvertisingInfo(Context context) throws ClassNotFoundException {
        // The loaded check comes first, so the missing-library exception is thrown only while
        // nothing has been loaded.
        if (mLoaded) {
            return;
        }

        if (GooglePlayServicesClass.AdvertisingIdClient== null) {
            throw new ClassNotFoundException("AdvertisingIdClient not found.  The GooglePlayServices SDK is missing!");
        }

        if (context == null) {
            Log.e(TAG, "Load Adveriting Info failed, context is null");
            return;
        }

        // Returns without marking the info as loaded, so the same call made later from a
        // background thread can succeed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "Load Advertising Info failed: attempting to fetch in main thread");
            return;
        }

        try {
            // getAdvertisingIdInfo is static, so the receiver is null and the context is the only
            // argument.
            Object advertingInfo = mGetAdvertisingIdInfoMethod.invokeObject(null, context);
            if (advertingInfo != null) {
                mAdId = mGetIdMethod.invokeString(advertingInfo, null);
                Log.d(TAG, "Ad ID:" + mAdId);

                // Falls back to false if the call yields no value
                mLimitedAdTracking = mIsLimitedAdTrackingEnabledMethod.invokeBoolean(advertingInfo, false);
                Log.d(TAG, "Limited Ad Tracking:" + mLimitedAdTracking);
            } else {
                Log.d(TAG, "Failed to fetch advertising info, advertingInfo object is null");
            }
        } catch (Exception ex) {
            Log.e(TAG,"Advertising info is unavailable", ex);
        }
        mLoaded = true;
    }

    /**
     * Not synchronized; this is null until a load succeeds.
     */
    public String getAdId() {
        return mAdId;
    }

    public boolean getLimitedAdTracking() {
        return mLimitedAdTracking;
    }
}
