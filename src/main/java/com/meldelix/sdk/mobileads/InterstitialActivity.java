package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android {@link Activity} responsible for presenting {@link AdContainer} implementations on screen
 * when {@link InterstitialAd#show(boolean, String)} has been called.
 */
public class InterstitialActivity extends Activity implements AdContainer {

    /**
     * Holds the id InterstitialAdContainerDelegateProvider assigned, which is used to find the
     * delegate.
     */
    static final String INTENT_EXTRA_DELEGATE_ID = "DELEGATE_ID";
    /**
     * The value is a JSON string that may carry allowOrientationChange and forceOrientation.
     */
    public static final String INTENT_EXTRA_ORIENTATION_KEY = "orientationProperties";

    public static final String MRAID_ALLOW_ORIENTATION_CHANGES_KEY = "allowOrientationChange";
    public static final String MRAID_FORCE_ORIENTATION_KEY = "forceOrientation";

    /**
     * Set when focus is lost, for example under a dialog, and cleared when focus returns. It stops
     * onResume and the focus change from both reporting visibility.
     */
    private boolean mReceivedWindowFocusChangedFalse = false;

    private RelativeLayout mContainerLayout;
    private InterstitialAdContainerDelegate mAdContainerDelegate;
    private View mProgressBackgroundView;
    private ImageButton mCloseButton;
    private RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;
    private RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;
    private boolean mPaused;
    private boolean mClosed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the hardware volume keys change media volume while the ad is on screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mContainerLayout = new InterstitialContainerLayout(this);
        final RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.setContentView(mContainerLayout, rootLayoutParams);

        mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The close button goes in first; showAd later brings it back above the ad.
        setupCloseButton();

        // Show the progress bar while we're waiting to load content.
        showWaitingView(mMatchParentCenteredLayoutParams);

        final Bundle extras = getIntent().getExtras();
        int delegateId = extras.getInt(INTENT_EXTRA_DELEGATE_ID);
        mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(delegateId);

        if(extras.containsKey(INTENT_EXTRA_ORIENTATION_KEY)) {
            try {
                JSONObject orientationProperties = new JSONObject(extras.getString(INTENT_EXTRA_ORIENTATION_KEY));

                if(orientationProperties.has(MRAID_ALLOW_ORIENTATION_CHANGES_KEY)) {
                    Boolean allowOrientationChanges = orientationProperties.getBoolean(MRAID_ALLOW_ORIENTATION_CHANGES_KEY);
                    // getString throws if forceOrientation is absent. The catch then skips every
                    // orientation step, including the no-sensor one.
                    String forceOrientation = orientationProperties.getString(MRAID_FORCE_ORIENTATION_KEY);

                    if (!TextUtils.isEmpty(forceOrientation)) {
                        // load up an orientation enum to use, or just allow all orientations
                        switch (forceOrientation) {
                            case "portrait":
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case "landscape":
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                        }
                    }

                    // if it is set to not allow any changes, then ignore the sensor
                    if (allowOrientationChanges == false) {
                        // This runs after the forced orientation, so a false flag replaces any
                        // portrait or landscape request.
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With no delegate nothing could fill or close the ad, so the activity finishes at once.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerCreated(this);
        } else {
            closeAd();
        }
    }

    @Override
    public void onDestroy() {

        if (this.mContainerLayout != null) {
            this.mContainerLayout.removeAllViews();
        }

        // We only need to tell the delegate that we're destroyed if the ad has
        // been closed, ie: If another Activity was launched it may be displaying
        // the ad while this activity is being destroyed so we can't let the
        // delegate know that the ad is destroyed.
        if (mClosed && mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerDestroyed(this);
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(!hasFocus) {
            mReceivedWindowFocusChangedFalse = true;
        } else if(!mPaused && mReceivedWindowFocusChangedFalse) {
            if(mAdContainerDelegate != null) {
                mAdContainerDelegate.onAdContainerVisible(this);
            }

            mReceivedWindowFocusChangedFalse = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;

        // if onWindowFocusChanged's last call was true (this includes if it was never called since the
        // activity was created) and the visible listener hasn't been called since then, call the listeners.
        // This is because onResume is traditionally a reflection of onScreenVisible. However, if a dialog has
        // opened up while this activity is still onscreen, onWindowFocus(false) will be called. If then the
        // dialog is removed and this activity is revealed again, onResume will be called as well, which is why
        // we make sure we didn't receive a focus change that's 'false'.
        if(!mReceivedWindowFocusChangedFalse && mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerVisible(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, regaining focus reports nothing; onResume reports instead.
        mPaused = true;

        if(mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerHidden(this);
        }
    }

    private void showWaitingView(final RelativeLayout.LayoutParams layoutParams) {
        // A black background with a centred spinner. showAd removes it when content arrives.
        mProgressBackgroundView = progressLayout();
        mProgressBackgroundView.setVisibility(View.VISIBLE);
        mContainerLayout.addView(mProgressBackgroundView, layoutParams);
    }

    private void setupCloseButton() {
        mCloseButton = new ImageButton(this);

        // setBackground only exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            mCloseButton.setBackground(closeButton());
        } else {
            mCloseButton.setBackgroundDrawable(closeButton());
        }

        // Hidden until showCloseButton. GONE means it takes no layout space until then.
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdContainerDelegate.onUserRequestedClose(InterstitialActivity.this);
            }
        });

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mContainerLayout.addView(mCloseButton, layoutParams);
    }

    private Drawable closeButton() {
        final Drawable pressedDrawable = getResources().getDrawable(AdResource.drawable.btn_close_on.id(this));
        final Drawable normalDrawable = getResources().getDrawable(AdResource.drawable.btn_close_off.id(this));

        final StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so pressed must come before the
        // wildcard. Focused and default both show the normal image.
        sld.addState(new int[]{
                android.R.attr.state_pressed
        }, pressedDrawable);
        sld.addState(new int[]{
                android.R.attr.state_focused
        }, normalDrawable);
        sld.addState(StateSet.WILD_CARD, normalDrawable);

        return sld;
    }

    private RelativeLayout progressLayout() {
        final RelativeLayout progressBackgroundLayout = new RelativeLayout(this);
        progressBackgroundLayout.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backgroundParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBackgroundLayout.setLayoutParams(backgroundParams);

        final ProgressBar progressSpinner = new ProgressBar(this);
        progressSpinner.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBackgroundLayout.addView(progressSpinner, spinnerParams);

        return progressBackgroundLayout;
    }

    @Override
    public void showAd(final View adView) {
        // Remove the splash background view.
        if (mProgressBackgroundView != null) {
            ViewGroup parent = (ViewGroup) mProgressBackgroundView.getParent();
            if (parent != null) {
                parent.removeView(mProgressBackgroundView);
            }
            mProgressBackgroundView = null;
        }

        // Always reset the interstitial container's contents so that #showAd
        // can be called multiple times to update the content being displayed.
        resetContainerContent();

        // The ad fills the container, while the close button stays above it.
        mContainerLayout.addView(adView, mMatchParentCenteredLayoutParams);

        // Unconditionally bring the close button to front.
        mContainerLayout.bringChildToFront(mCloseButton);
    }

    private void resetContainerContent() {
        // Removes every child except the close button, including overlays and the progress view.
        if (mContainerLayout == null || mContainerLayout.getChildCount() == 0) {
            return;
        }

        final int childCount = mContainerLayout.getChildCount();
        // Children are gathered first because removing while indexing would shift the remaining
        // indexes.
        final ArrayList<View> views = new ArrayList<View>();

        // Cache the children that we want to remove.
        for (int i = 0; i < childCount; i++) {
            final View childView = mContainerLayout.getChildAt(i);

            // We want to keep the close button.
            if (childView != mCloseButton) {
                views.add(childView);
            }
        }

        // Loop over the filtered children and remove them.
        for (View view : views) {
            mContainerLayout.removeView(view);
        }
    }

    @Override
    public void closeAd() {
        // Guards against finishing twice. mClosed is only set here, so onDestroy only reports
        // destruction after closeAd.
        if (!isFinishing()) {
            mClosed = true;
            finish();
        }
    }

    @Override
    public void showCloseButton() {
        mCloseButton.setVisibility(View.VISIBLE);
        mCloseButton.bringToFront();
    }

    @Override
    public void hideCloseButton() {
        // INVISIBLE keeps its layout space; showCloseButton makes it visible again.
        mCloseButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; the delegate decides. With no delegate, back
        // is ignored.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onUserRequestedClose(this);
        }
    }

    @Override
    public void showAdOverlay(final View adOverlayView) {
        // bringToFront puts the overlay above the close button as well.
        mContainerLayout.addView(adOverlayView);
        adOverlayView.bringToFront();
    }

    @Override
    public void showAdOverlayCentred(final View adOverlayView) {
        mContainerLayout.addView(adOverlayView, mWrapContentCenteredLayoutParams);
        adOverlayView.bringToFront();
    }

    @Override
    public void hideOverlay(final View adOverlayView) {
        // Views that are not direct children of this container are ignored.
        if (adOverlayView != null && adOverlayView.getParent() == mContainerLayout) {
            mContainerLayout.removeView(adOverlayView);
        }
    }

    @Override
    public Activity getContext() {
        return this;
    }
}
