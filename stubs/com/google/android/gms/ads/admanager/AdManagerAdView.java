/*
 * Stand-in for com.google.android.gms.ads.admanager.AdManagerAdView of Google Mobile Ads (Google Ad Manager): a banner
 * view. loadAd() answers its AdListener on the main thread: loaded when the ad unit id is an ad unit path ("/" then the
 * network's path) and at least one valid size is set (the ad takes the first valid size and is served by Google's own
 * demand, AdMobAdapter), failed with a LoadAdError (invalid request) otherwise. The loaded ad's impression happens when
 * the view is in a window: then the OnPaidEventListener gets its AdValue, an estimate that is lower for a
 * non-personalised request (AdMobAdapter extras "npa" = "1"). A tap on a loaded ad is reported as a click. After
 * destroy() nothing is reported.
 */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.UUID;

public class AdManagerAdView extends View {

    private static final String TAG = "AdManagerAdView";
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    // value of one impression in micros of USD (an eCPM of $1.00, or $0.50 when not personalised)
    private static final long VALUE_MICROS_PERSONALIZED = 1000;
    private static final long VALUE_MICROS_NON_PERSONALIZED = 500;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdSize[] mAdSizes;
    private String mAdUnitId;
    private AdListener mAdListener;
    private OnPaidEventListener mOnPaidEventListener;
    private AdSize mAdSize;
    private ResponseInfo mResponseInfo;
    private AdValue mUnpaidValue;
    private boolean mDestroyed;

    public AdManagerAdView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mResponseInfo != null && mAdListener != null) {
                    mAdListener.onAdClicked();
                }
            }
        });
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mOnPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void loadAd(final AdManagerAdRequest request) {
        final String adUnitId = mAdUnitId;
        AdSize validSize = null;
        if (mAdSizes != null) {
            for (AdSize size : mAdSizes) {
                if (size != null && size.getWidth() > 0 && size.getHeight() > 0) {
                    validSize = size;
                    break;
                }
            }
        }
        final AdSize size = validSize;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                mAdSize = null;
                mResponseInfo = null;
                mUnpaidValue = null;
                if (TextUtils.isEmpty(adUnitId) || !adUnitId.startsWith("/") || size == null) {
                    final String message = TextUtils.isEmpty(adUnitId) ? "Invalid request: the ad unit id is not set"
                            : size == null ? "Invalid request: no valid ad size is set"
                            : "Invalid request: " + adUnitId + " is not an ad unit path";
                    Log.d(TAG, message);
                    if (mAdListener != null) {
                        mAdListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST, message));
                    }
                    return;
                }

                final Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
                final boolean nonPersonalized = extras != null && "1".equals(extras.getString("npa"));
                mAdSize = size;
                mResponseInfo = new ResponseInfo(AdMobAdapter.class.getName(), UUID.randomUUID().toString());
                mUnpaidValue = new AdValue(AdValue.PrecisionType.ESTIMATED, "USD",
                        nonPersonalized ? VALUE_MICROS_NON_PERSONALIZED : VALUE_MICROS_PERSONALIZED);
                Log.d(TAG, "Loaded a " + size + " ad for " + adUnitId + ", targeting " + request.getCustomTargeting());
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
                recordImpressionIfShown();
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mMainHandler.removeCallbacksAndMessages(null);
        mResponseInfo = null;
        mUnpaidValue = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpressionIfShown();
    }

    private void recordImpressionIfShown() {
        if (mDestroyed || mUnpaidValue == null || !isAttachedToWindow()) {
            return;
        }
        final AdValue value = mUnpaidValue;
        mUnpaidValue = null;
        // reported after the view is in place, as the impression happens once it is shown
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnPaidEventListener != null) {
                    mOnPaidEventListener.onPaidEvent(value);
                }
            }
        });
    }
}
