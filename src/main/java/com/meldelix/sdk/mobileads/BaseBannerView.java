/*
 * Hosts one banner's content as a RelativeLayout and turns view and screen events into visibility
 * callbacks on its BaseBannerController. The constructor wraps the view in a BannerViewProxy, and
 * initialize must then be called to attach the controller and register a receiver for screen-off
 * and user-present broadcasts. Window visibility, screen locks and unlocks become
 * onAdContainerVisible or onAdContainerHidden calls on the controller with the proxy. destroy
 * unregisters the receiver and destroys the controller.
 */
package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * This class is a base banner view which is used by mediators.
 */
public class BaseBannerView extends RelativeLayout implements BannerAd {
    private static final String LOG_TAG = BaseBannerView.class.getSimpleName();

    protected BaseBannerController mController;

    private View mContentView;

    private AdContainer mProxy;

    /**
     * Reacts to broadcasts only while the view is shown: screen-off runs the full hidden path, and
     * user-present (after unlock) reports the container visible again.
     */
    protected class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action) && isShown()) {
                if (AdLog.isEnabled()){
                    AdLog.d(LOG_TAG, "Rotation. Screen lock occurred");
                }
                onViewHidden();
            } else if (Intent.ACTION_USER_PRESENT.equals(action) && isShown()) {
                if (AdLog.isEnabled()){
                    AdLog.d(LOG_TAG, "Rotation. User is now present");
                }
                mController.onAdContainerVisible(mProxy);
            }
        }
    }

    ScreenReceiver mScreenReceiver;

    /**
     * The proxy is created here, so getAdContainer returns the same proxy for the view's whole
     * life.
     */
    BaseBannerView(Context context) {
        super(context);
        mProxy = new BannerViewProxy(this);
    }

    /**
     * Must run before any method that uses mController, since every delegating method here calls
     * it directly.
     */
    void initialize(BaseBannerController controller) {
        mController = controller;
        registerScreenReceiver();
    }

    AdContainer getAdContainer() {
        return mProxy;
    }

    /**
     * Removing the old content first keeps at most one content child; the new view fills the
     * banner and is brought in front of any other children.
     */
    void showAd(View content) {
        destroyPreviousViewIfExists();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mContentView = content;
        addView(content, layoutParams);
        mContentView.setVisibility(VISIBLE);
        mContentView.bringToFront();
    }

    private void destroyPreviousViewIfExists() {
        if (mContentView != null) {
            removeView(mContentView);
            mContentView = null;
        }
    }

    /**
     * Unregisters the screen receiver and destroys the banner controller.
     */
    public void destroy() {
        // The null check makes a second destroy skip unregistering, which would otherwise fail for
        // a receiver no longer registered.
        if (mScreenReceiver != null) {
            getContext().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }

        mController.destroy();
    }

    public void addTargetingParameter(String key, AdTargetingValue targetingValue) {
        mController.addTargetingParameter(key, targetingValue);
    }

    public void removeTargetingParameter(String key) {
        mController.removeTargetingParameter(key);
    }

    public void removeAllTargetingParameters() {
        mController.removeAllTargetingParameters();
    }

    /**
     * Notifies that the view is no longer visible.
     */
    public void onViewHidden() {
        mController.onViewHidden();
        mController.onAdContainerHidden(mProxy);
    }

    /**
     * Notifies that the view is visible.
     */
    public void onViewShown() {
        mController.onViewShown();
        mController.onAdContainerVisible(mProxy);
    }

    /**
     * Once set, onInterceptTouchEvent takes all touches from child views, so the content cannot be
     * interacted with and only this listener sees them.
     */
    public void disableWebViewInteraction() {
        mWebInteractionDisabled = true;

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every event other than ACTION_UP (including ACTION_DOWN) keeps the
                // gesture's later events coming, so ACTION_UP reaches this listener and triggers
                // an explicit click through the controller.
                boolean handled = true;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mController.doExplicitClick();
                    handled = false;
                }
                return handled;
            }
        });
    }

    private boolean mWebInteractionDisabled;

    /**
     * Intercepts every touch when web interaction is disabled, and none otherwise.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mWebInteractionDisabled) {
            return true;
        } else {
            return false;
        }
    }

    public void setFacebookDelegate(FacebookDelegate facebookDelegate) {
        mController.setFacebookDelegate(facebookDelegate);
    }

    /**
     * Becoming visible only reports the container visible, while any other visibility runs
     * onViewHidden, which also calls the controller's onViewHidden.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == VISIBLE) {
            mController.onAdContainerVisible(mProxy);
        } else {
            onViewHidden();
        }
    }

    private void registerScreenReceiver() {
        mScreenReceiver = new ScreenReceiver();
        // Listens for screen-off and user-present; the receiver is kept in mScreenReceiver so
        // destroy can unregister it.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        getContext().registerReceiver(mScreenReceiver, filter);
    }

}
