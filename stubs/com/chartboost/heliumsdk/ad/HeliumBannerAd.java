/*
 * Stand-in for com.chartboost.heliumsdk.ad.HeliumBannerAd of Chartboost Mediation (Helium): a banner view of a set
 * size. load() answers onAdCached on the main thread with the winning bid info, or with an error (see HeliumAuction).
 * The loaded ad's impression happens when the view is in a window: onAdImpressionRecorded, and its ILRD is
 * published. clearAd() drops the loaded ad so it can be loaded again; a tap on a loaded ad is a click; after
 * destroy() nothing is reported.
 */
package com.chartboost.heliumsdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.chartboost.heliumsdk.domain.Keywords;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HeliumBannerAd extends View implements HeliumAd {

    public enum HeliumBannerSize {
        STANDARD(320, 50),
        MEDIUM(300, 250),
        LEADERBOARD(728, 90);

        private final int mWidth;
        private final int mHeight;

        HeliumBannerSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementName;
    private final HeliumBannerSize mSize;
    private final HeliumBannerAdListener mListener;
    private final Keywords mKeywords = new Keywords();
    private Map<String, String> mWinningBidInfo;
    private boolean mImpressionRecorded;
    private boolean mDestroyed;

    public HeliumBannerAd(Context context, String placementName, HeliumBannerSize size, HeliumBannerAdListener listener) {
        super(context);
        mPlacementName = placementName;
        mSize = size;
        mListener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWinningBidInfo != null) {
                    mListener.onAdClicked(mPlacementName);
                }
            }
        });
    }

    @Override
    public void load() {
        final ChartboostMediationAdException error = HeliumAuction.loadError(mPlacementName);
        final Map<String, String> winningBidInfo =
                error == null ? HeliumAuction.run(mPlacementName, HeliumAuction.BANNER, mKeywords) : null;
        final String loadId = UUID.randomUUID().toString();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                mWinningBidInfo = winningBidInfo;
                mImpressionRecorded = false;
                mListener.onAdCached(mPlacementName, loadId,
                        winningBidInfo != null ? new HashMap<>(winningBidInfo) : new HashMap<String, String>(), error);
                recordImpressionIfShown();
            }
        });
    }

    public void clearAd() {
        mWinningBidInfo = null;
    }

    public HeliumBannerSize getSize() {
        return mSize;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mWinningBidInfo = null;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public Keywords getKeywords() {
        return mKeywords;
    }

    @Override
    public String getPlacementName() {
        return mPlacementName;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpressionIfShown();
    }

    private void recordImpressionIfShown() {
        if (mDestroyed || mWinningBidInfo == null || mImpressionRecorded || !isAttachedToWindow()) {
            return;
        }
        mImpressionRecorded = true;
        final Map<String, String> winningBidInfo = mWinningBidInfo;
        // reported after the view is in place, as the impression happens once it is shown
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdImpressionRecorded(mPlacementName);
                HeliumAuction.publishIlrd(mPlacementName, HeliumAuction.BANNER, winningBidInfo);
            }
        });
    }
}
