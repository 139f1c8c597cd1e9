/*
 * Part of the Chartboost Mediation (Helium) stand-in, no SDK API: what HeliumInterstitialAd and HeliumRewardedAd
 * share. load() answers onAdCached on the main thread with the winning bid info, or with an error (see HeliumAuction).
 * A loaded ad is ready to show until it is shown, cleared or destroyed. show() answers, on the main thread, onAdShown,
 * onAdImpressionRecorded (publishing the impression's ILRD), onAdRewarded for a rewarded ad, then onAdClosed; an ad
 * that is not ready answers onAdShown with an error.
 */
package com.chartboost.heliumsdk.ad;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.chartboost.heliumsdk.domain.ChartboostMediationError;
import com.chartboost.heliumsdk.domain.Keywords;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

abstract class HeliumFullscreenAd implements HeliumAd {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementName;
    private final String mPlacementType;
    private final HeliumFullscreenAdListener mListener;
    private final Keywords mKeywords = new Keywords();
    private Map<String, String> mWinningBidInfo;
    private boolean mDestroyed;

    HeliumFullscreenAd(String placementName, String placementType, HeliumFullscreenAdListener listener) {
        mPlacementName = placementName;
        mPlacementType = placementType;
        mListener = listener;
    }

    @Override
    public void load() {
        final ChartboostMediationAdException error = HeliumAuction.loadError(mPlacementName);
        final Map<String, String> winningBidInfo =
                error == null ? HeliumAuction.run(mPlacementName, mPlacementType, mKeywords) : null;
        final String loadId = UUID.randomUUID().toString();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                mWinningBidInfo = winningBidInfo;
                mListener.onAdCached(mPlacementName, loadId,
                        winningBidInfo != null ? new HashMap<>(winningBidInfo) : new HashMap<String, String>(), error);
            }
        });
    }

    public void clearLoaded() {
        mWinningBidInfo = null;
    }

    public boolean readyToShow() {
        return !mDestroyed && mWinningBidInfo != null;
    }

    public void show() {
        if (!readyToShow()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onAdShown(mPlacementName,
                            new ChartboostMediationAdException(ChartboostMediationError.CM_SHOW_FAILURE_AD_NOT_READY));
                }
            });
            return;
        }

        final Map<String, String> winningBidInfo = mWinningBidInfo;
        mWinningBidInfo = null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdShown(mPlacementName, null);
            }
        });
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdImpressionRecorded(mPlacementName);
                HeliumAuction.publishIlrd(mPlacementName, mPlacementType, winningBidInfo);
            }
        });
        if (HeliumAuction.REWARDED.equals(mPlacementType)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onAdRewarded(mPlacementName);
                }
            });
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdClosed(mPlacementName, null);
            }
        });
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mWinningBidInfo = null;
    }

    @Override
    public Keywords getKeywords() {
        return mKeywords;
    }

    @Override
    public String getPlacementName() {
        return mPlacementName;
    }
}
