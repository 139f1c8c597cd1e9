package com.meldelix.sdk.mobileads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

import java.util.ArrayList;

/**
 * Full-screen translucent dialog that hosts an interstitial. The delegate found for the controller
 * id decides when the ad is shown, collapsed or closed; this class only reports events to it and
 * arranges the views.
 */
public class InterstitialTranslucentDialog extends Dialog implements AdContainer {

    private RelativeLayout mContainerLayout;
    private View mProgressBackgroundView;
    private ImageButton mCloseButton;
    private RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;
    private RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;
    private boolean mClosed;
    private boolean mPaused;
    private InterstitialAdContainerDelegate mAdContainerDelegate;

    private boolean mReceivedWindowFocusChangedFalse = false;

    public InterstitialTranslucentDialog(Context context,
        int controllerId) {
        // The translucent full-screen theme lets a transparent creative show what lies behind the
        // dialog.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);


        // Volume control keys should only adjust media (music) volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create our layout and have the content view consist of only it.
        mContainerLayout = new InterstitialContainerLayout(context);
        setContentView(mContainerLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // Construct LayoutParams that center the view, either wrapping its
        // content or matching the size of the parent.
        mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);



        // The close button is added first and starts GONE, so the waiting view added next covers
        // the whole container until showAd() replaces it.
        this.setupCloseButton();
        this.showWaitingView(mMatchParentCenteredLayoutParams);
        // Obtain the appropriate AdContainerDelegate for the controller.
        mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(controllerId);

        // Without a delegate the dialog closes at once. onDestroy() then has no delegate to tell,
        // so no destroyed callback is sent.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerCreated(this);
        } else {
            // Called in a strange state, indicate so by closing ourselves.
            closeAd();
        }
    }

    @Override
    public void showAd(View adView) {

        // Hide the progress layout
        if(mProgressBackgroundView != null) {

            // The progress reference is cleared after removal, so a later showAd() call skips this
            // block.
            ViewGroup adViewParent = (ViewGroup) mProgressBackgroundView.getParent();

            if(adViewParent != null) {
                adViewParent.removeView(mProgressBackgroundView);
            }

            mProgressBackgroundView = null;
        }

        // Call the resetContainerContent() method to ensure that our content
        // gets removed before we add the next content.
        resetContainerContent();

        // Add this ad view to the container layout.
        mContainerLayout.addView(adView, mMatchParentCenteredLayoutParams);
        // The ad view was added after the close button and would otherwise be drawn over it.
        mContainerLayout.bringChildToFront(mCloseButton);

        if (adView instanceof MRAIDWebView) {
            MRAIDWebView webView = (MRAIDWebView)adView;

            // Only a transparent MRAID view clears the background. Nothing here sets it back for a
            // later opaque ad.
            if (webView.isTransparent()) {
                mContainerLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void showAdOverlay(View overlay) {
        // Overlays go on top of everything, the close button included. The next showAd() removes
        // them along with the old ad.
        mContainerLayout.addView(overlay);
        overlay.bringToFront();
    }

    @Override
    public void showAdOverlayCentred(View overlay) {
        mContainerLayout.addView(overlay, mWrapContentCenteredLayoutParams);
        overlay.bringToFront();
    }

    @Override
    public void hideOverlay(View overlay) {
        if (overlay != null) {
            ViewParent overlayParent = overlay.getParent();
            // A view held by some other parent is left alone, so this is a no-op for overlays not
            // shown here.
            if (overlayParent == mContainerLayout) {
                mContainerLayout.removeView(overlay);
            }
        }
    }

    @Override
    public void closeAd() {
        // Internal clean up/bookkeeping (e.g. tearing down a WebView) should
        // happen in this single place.
        mClosed = true;
        // mClosed must be set before onDestroy() so that it sends the destroyed callback. The
        // dialog is dismissed only after the delegate has been told.
        onDestroy();
        // Do this last.
        dismiss();
    }

    @Override
    public void showCloseButton() {
        mCloseButton.setVisibility(View.VISIBLE);
        // Overlays added after the ad may sit above the button, so it is raised again each time it
        // is shown.
        mCloseButton.bringToFront();
    }

    @Override
    public void hideCloseButton() {
        // Use INVISIBLE to ensure that the close button takes up the
        // same amount of space while hidden.
        mCloseButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Inform the delegate. Specifically, we do not call closeAd() here at
        // this time; the delegate is responsible for disposition of the ad,
        // which will likely involve collapsing the ad before eventually closing
        // it by calling the controller's or this class's closeAd() method.
        if (mAdContainerDelegate != null) {
            // With no delegate a back press does nothing and the dialog stays open.
            mAdContainerDelegate.onUserRequestedClose(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // onAdContainerVisible() fires only when focus comes back after a loss, never on the first
        // focus gain. While mPaused is true the flag stays set, so the call comes on the first
        // focus gain after unpausing.
        if (!hasFocus) {
            // Remember that focus was lost so that regaining it can be
            // reported in the branch below.
            mReceivedWindowFocusChangedFalse = true;
        } else {
            // We only generate an onAdContainerVisible() call if the dialog was
            // previously inactive. This behavior enables the dialog to
            // propogate the state of the interstitial being displayed since it
            // may not always be self evident (e.g. consider a video ad that is
            // playing in the window in front of the container while the
            // container fully occupies the whole screen; we wouldn't want to
            // start or resume playing the video ad if it wasn't visible).
            if (  !mPaused
                && mReceivedWindowFocusChangedFalse) {

                if(mAdContainerDelegate != null) {
                    mAdContainerDelegate.onAdContainerVisible(this);
                }

                mReceivedWindowFocusChangedFalse = false;
            }
        }
    }

    /**
     * This removes every child, the close button included. Called on its own without closeAd(), it
     * sends no destroyed callback.
     */
    public void onDestroy() {

        if (mContainerLayout != null) {
            mContainerLayout.removeAllViews();
        }

        if (mClosed) {
            if (mAdContainerDelegate != null) {
                mAdContainerDelegate.onAdContainerDestroyed(this);
            }
        }
    }

    // ------------------------------------------------------------------------
    // /INTERNAL/
    // ------------------------------------------------------------------------

    private void setupCloseButton() {
        mCloseButton = new ImageButton(getContext());
        // setBackground() exists only from API 16. Older versions use the deprecated
        // setBackgroundDrawable().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mCloseButton.setBackground(closeButton());
        } else {
            mCloseButton.setBackgroundDrawable(closeButton());
        }
        // The button stays hidden and takes no space until showCloseButton() is called.
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inform the delegate that the user requested to close us. Take
                // a very similar stance here as we do with
                // onBackPressed() above.
                mAdContainerDelegate.onUserRequestedClose(InterstitialTranslucentDialog.this);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // This pins the button to the top-right corner of the container.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mContainerLayout.addView(mCloseButton, layoutParams);
    }

    private Drawable closeButton() {
        Context context = getContext();
        Drawable buttonImage = context.getResources()
                .getDrawable(AdResource.drawable.btn_close_on.id(context));
        Drawable buttonImageFocused = context.getResources()
                .getDrawable(AdResource.drawable.btn_close_off.id(context));
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so pressed must come before
        // focused. The wildcard must stay last as the fallback.
        states.addState(new int[] { android.R.attr.state_pressed },
                buttonImage);
        states.addState(new int[] { android.R.attr.state_focused },
                buttonImageFocused);
        states.addState(StateSet.WILD_CARD,
                buttonImageFocused);
        return states;
    }

    private void showWaitingView (RelativeLayout.LayoutParams params) {

        // A black layout with a centred spinner fills the container while the ad loads.
        mProgressBackgroundView = progressLayout();
        mProgressBackgroundView.setVisibility(View.VISIBLE);
        mContainerLayout.addView(mProgressBackgroundView, params);
    }

    private RelativeLayout progressLayout() {
        RelativeLayout adsProgressLayout = new RelativeLayout(getContext());
        adsProgressLayout.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // addView() in showWaitingView() replaces these params with the ones passed in.
        adsProgressLayout.setLayoutParams(lp);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adsProgressLayout.addView(progressBar, progressBarLayoutParams);


        return adsProgressLayout;
    }

    /**
     * Resets the container content to summarily remove all views from our
     * content except for our close button.
     */
    private void resetContainerContent() {

        if (mContainerLayout != null) {

            if(mContainerLayout.getChildCount() != 0) {

                // We cannot simply use removeAllViews() here because we want to
                // keep our close button. Therefore, we use an ArrayList to
                // collect the list of child views to remove such that we are
                // disconnected from the collection we want to mutate (the
                // layout's collection of child views).
                int childCount = mContainerLayout.getChildCount();
                // Children are collected first because removing them inside the index loop would
                // shift the later indices and skip views.
                ArrayList<View> viewsToRemove = new ArrayList<View>();
                View view;
                int i;

                for (i = 0; i < childCount; i++) {
                    view = mContainerLayout.getChildAt(i);
                    if (view != mCloseButton) {
                        viewsToRemove.add(view);
                    }
                }

                // Iterate through the views to remove and remove each from
                // our layout.
                for (View viewToRemove : viewsToRemove) {
                    mContainerLayout.removeView(viewToRemove);
                }
            }
        }
    }

}
