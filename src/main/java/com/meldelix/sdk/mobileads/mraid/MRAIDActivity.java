/*
 * Shows an HTML ad as an interstitial activity: an MRAIDWebView sits behind a loading spinner and
 * a close button that appears after a delay, and lifecycle events are reported to ENGINE. Callers
 * use launchActivity, which checks its inputs, parks the delegate in a static registry keyed by an
 * int id, and passes every option as an intent extra. onCreate reads the extras back, takes the
 * delegate out of the registry, builds the layouts and starts the load-timeout and close-delay
 * timers. Web view callbacks arrive through the inner MRAIDBaseDelegate subclass and are forwarded
 * to this activity's package-level methods. loadComplete acts only once, and
 * notifyDelegateAdFinished sends one dismissed or failed callback and event, however many of
 * close, onStop and onDestroy reach it.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEventFactory;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDBaseDelegate;
import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;
import com.meldelix.sdk.mobileads.resource.ZAPImage;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MRAIDActivity extends Activity {
    /**
     * Shared by the report-parameter parsing and by the report completion logging.
     */
    private static final String LOG_TAG = MRAIDActivity.class.getSimpleName();

    // Default load timeout.
    private static final int DEFAULT_LOAD_TIMEOUT = 12;

    // Default close button delay.
    private static final int DEFAULT_CLOSE_DELAY = 0;

    // Default alpha value for background.
    private static final int DEFAULT_ALPHA = 0x66;

    // Default margin.
    private static final int DEFAULT_MARGIN = 20;

    // Delegate methods used when events from the activity.
    public interface MRAIDActivityDelegate {
        /**
         * Called from loadComplete after the web view has been added to the layout, at most once
         * per activity.
         */
        void onDisplayed();

        /**
         * Called instead of onDismissed when mFailed was set, i.e. after a load failure or
         * timeout.
         */
        void onFailedToDisplay();

        /**
         * Called when the activity finishes without mFailed, including when the user leaves before
         * loading finished.
         */
        void onDismissed();

        /**
         * Called only when URLRedirect.open reports success, before the click event is reported.
         */
        void onWillOpenExternalURL();

        /**
         * Forwarded on every credit call from the ad, although the matching report event is sent
         * only once.
         */
        void credit(final String rewards,final String receipt);
    }

    // Bundle key constants used to pass the launch options to the activity.
    interface MRAIDActivityBundle {
        /** Bundle key for a URL to load. */
        String URL = "com.meldelix.sdk.mobileads.mraid.URL";

        /** Bundle key for HTML content to load. */
        String HTML = "com.meldelix.sdk.mobileads.mraid.HTML";

        /** Bundle key for the base URL of the content. */
        String BaseUrl = "com.meldelix.sdk.mobileads.mraid.BaseUrl";

        /** Load timeout seconds. */
        String LoadTimeoutSeconds = "com.meldelix.sdk.mobileads.mraid.LoadTimeoutSeconds";

        /** Close button delay seconds. */
        String CloseDelaySeconds = "com.meldelix.sdk.mobileads.mraid.CloseDelaySeconds";

        /** Enable support for ENGINE internal commands. */
        String SupportsInternal = "com.meldelix.sdk.mobileads.mraid.SupportsInternal";

        /** Enable full screen ad. */
        String Fullscreen = "com.meldelix.sdk.mobileads.mraid.Fullscreen";

        /** Report event parameters */
        String ReportEventParameters = "com.meldelix.sdk.mobileads.mraid.ReportEventParameters";

        /** Report context parameters */
        String ReportContextParameters = "com.meldelix.sdk.mobileads.mraid.ReportContextParameters";

        /**  Report token  **/
        String ReportToken = "com.meldelix.sdk.mobileads.mraid.ReportToken";

        /**  Ad clientId  **/
        String ReportClientId = "com.meldelix.sdk.mobileads.mraid.ReportClientId";

        /**  Ad should we report impressions  **/
        String ReportImpressionEvents = "com.meldelix.sdk.mobileads.mraid.ReportImpressionEvents";

        /**  Close the activity on click-thru  **/
        String CloseOnClickThru = "com.meldelix.sdk.mobileads.mraid.CloseOnClickThru";

        /** Delegate id */
        String DelegateId = "com.meldelix.sdk.mobileads.mraid.DelegateId";
    }

    /**
     * Reporting data that travels through the intent as strings and is rebuilt in onCreate with
     * the String constructor.
     */
    public static class MRAIDReportParameters {
        private final ApiToken token;
        /**
         * Copied into each ReportCall as context parameters.
         */
        private final JSONObject contextParameters;
        /**
         * Base parameters for every event built by AdEventFactory and merged first in
         * report(String, JSONObject).
         */
        private final JSONObject eventParameters;
        /**
         * Passed to each ReportCall; a missing extra reads back as 0.
         */
        private final int clientId;

        /**
         * Each JSON string is parsed on its own; a null or malformed string leaves only that field
         * null and logs, so bad input drops data instead of throwing.
         */
        public MRAIDReportParameters(final String token,final String contextParameters,final String eventParameters,final int clientId) {
            this.token = ApiToken.createTokenFromJSON(token);
            JSONObject jsonContext = null;
            if (contextParameters != null) {
                try {
                    jsonContext = new JSONObject(contextParameters);
                } catch (JSONException e) {
                    Log.e(LOG_TAG,"Unexpected error parsing contextParameters JSON: " + contextParameters);
                }
            }
            this.contextParameters = jsonContext;
            JSONObject jsonEvent = null;
            if (eventParameters != null) {
                try {
                    jsonEvent = new JSONObject(eventParameters);
                } catch (JSONException e) {
                    Log.e(LOG_TAG,"Unexpected error parsing eventParameters JSON: " + eventParameters);
                }
            }
            this.eventParameters = jsonEvent;
            this.clientId = clientId;
        }

        /**
         * Stores the given references as they are, with no parsing or copying.
         */
        public MRAIDReportParameters(final ApiToken token,final JSONObject contextParameters,final JSONObject eventParameters,final int clientId) {
            this.token = token;
            this.contextParameters = contextParameters;
            this.eventParameters = eventParameters;
            this.clientId = clientId;
        }
    }

    /**
     * Delegates cannot travel in an Intent, so each one waits here under its id until onCreate
     * takes it out. SparseArray is not thread-safe, hence the locks around put and get/delete.
     */
    private static final SparseArray<MRAIDActivityDelegate> sDelegates = new SparseArray<MRAIDActivityDelegate>();
    /**
     * Ids start at 0, so they never clash with the -1 default that onCreate uses for a missing id.
     */
    private static final AtomicInteger sNextDelegateId = new AtomicInteger();
    /**
     * The id is taken outside the lock; the atomic counter alone keeps ids distinct across
     * threads.
     */
    protected static int addDelegate(final MRAIDActivityDelegate delegate) {
        int ret = sNextDelegateId.getAndIncrement();
        synchronized(sDelegates) {
            sDelegates.put(ret,delegate);
        }
        return ret;
    }
    /**
     * Launches the MRAIDActivity. Returns true if the activity was able to be launched, false if the delegate or urls
     * or html or the report parameters are missing.
     */
     public static boolean launchActivity(Activity context,
                                          String url,
                                          String html,
                                          String baseURL,
                                          int loadTimeout,
                                          int closeDelay,
                                          boolean closeOnClickThru,
                                          boolean supportsInternal,
                                          boolean fullscreen,
                                          MRAIDReportParameters reportParameters,
                                          boolean reportImpressions,
                                          MRAIDActivityDelegate delegate) {
        // Either a URL or HTML is enough; only when both are empty is the launch refused.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(html)) {
            return false;
        }
        if (delegate == null) {
            return false;
        }
        if (reportParameters == null) {
            return false;
        }

        // Registered only after all checks pass, so a refused launch leaves nothing in sDelegates.
        int delegateId = addDelegate(delegate);

        // JSON objects are turned into strings for the intent; a null token or JSON field becomes
        // a null extra, which the String constructor in onCreate maps back to a null field.
        JSONObject token = (reportParameters.token != null) ? reportParameters.token.getToken() : null;
        String contextParameters = (reportParameters.contextParameters != null) ? reportParameters.contextParameters.toString() : null;
        String eventParameters = (reportParameters.eventParameters != null) ? reportParameters.eventParameters.toString() : null;
        String tokenString = (token != null) ? token.toString() : null;

        // Fullscreen launches this class; otherwise MRAIDActivityTranslucent is started with the
        // same extras.
        Intent i = new Intent(context,fullscreen ? MRAIDActivity.class : MRAIDActivityTranslucent.class);
        i.putExtra(MRAIDActivityBundle.URL,url);
        i.putExtra(MRAIDActivityBundle.HTML,html);
        i.putExtra(MRAIDActivityBundle.BaseUrl,baseURL);
        i.putExtra(MRAIDActivityBundle.LoadTimeoutSeconds,loadTimeout);
        i.putExtra(MRAIDActivityBundle.CloseDelaySeconds,closeDelay);
        i.putExtra(MRAIDActivityBundle.CloseOnClickThru,closeOnClickThru);
        i.putExtra(MRAIDActivityBundle.Fullscreen,fullscreen);
        i.putExtra(MRAIDActivityBundle.SupportsInternal,supportsInternal);
        i.putExtra(MRAIDActivityBundle.ReportEventParameters,eventParameters);
        i.putExtra(MRAIDActivityBundle.ReportClientId,reportParameters.clientId);
        i.putExtra(MRAIDActivityBundle.ReportContextParameters,contextParameters);
        i.putExtra(MRAIDActivityBundle.ReportToken,tokenString);
        i.putExtra(MRAIDActivityBundle.ReportImpressionEvents,reportImpressions);
        i.putExtra(MRAIDActivityBundle.DelegateId, delegateId);
         // True only means the activity was started; the display result arrives later through the
         // delegate.
         context.startActivity(i);
         return true;
    }

    // A reference to the active delegate.
    private MRAIDActivityDelegate mDelegate = null;

    // A container layout for the padding then the container
    // layout that the progress bar and close button live in.
    private FrameLayout mPaddingLayout;

    // A container layout for the progress bar and close button.
    private RelativeLayout mContainerLayout;

    // The WebView for the ad.
    private MRAIDWebView mWebView;

    // The current custom view that was attached on "showView".
    private View mCustomView;

    // The close button.
    private View mCloseButton;

    // The User-interface progress bar.
    private View mProgressBar;

    // Close the activity when clicked thru
    private boolean mCloseOnClickThru = false;

    // Indicator if custom close should be used.
    private boolean mUseCustomClose = false;

    // Indicator if the delay before exiting
    // is complete.
    private boolean mCloseDelayComplete = false;

    // Indicator if loading has completed or timed out.
    private boolean mLoadComplete = false;

    // Indicator of failure to load or display.
    private boolean mFailed = false;

    // Indicator if the finished method was called on the delegate.
    private boolean mNotifiedDelegateAdFinished = false;

    // Indicator if imppression events should be fired at real impression time.
    private boolean mReportImpressionEvents = false;

    // Context and ad-specific data used when reporting to ENGINE.
    private MRAIDReportParameters mReportParameters  = null;

    // Indicator if we've already reported a click for this instance. Multiple
    // APIs can lead to opening of a url.
    private boolean mReportedClick = false;

    // Indicator if we've already reported a credit for this instance. Multiple
    // J-S api methods can lead to a credit call.
    private boolean mReportedCredit = false;

    /**
     * Set at construction; onCreate resets mStartTime, but mDisplayTime keeps its construction
     * value until a load succeeds. A dismissal before that measures its duration from
     * construction.
     */
    private long mStartTime = System.currentTimeMillis();
    private long mDisplayTime = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start of load latency: started at 1000 ms and loaded at 3500 ms gives displayedAd a
        // latency of 2500 ms.
        mStartTime = System.currentTimeMillis();

        // Hardware volume keys then adjust the music stream while the ad is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final Bundle extras = getIntent().getExtras();
        // With no extras there is no delegate and no report parameters, so loadComplete(false)
        // just closes the activity: no callback is made and report sends nothing.
        if (extras == null) {
            this.loadComplete(false);
            return;
        }

        final String url = extras.getString(MRAIDActivityBundle.URL);
        final String html = extras.getString(MRAIDActivityBundle.HTML);
        final String baseURL = extras.getString(MRAIDActivityBundle.BaseUrl);

        // The defaults apply only when a key is absent; launchActivity always writes these keys.
        final int loadTimeoutSeconds = extras.getInt(MRAIDActivityBundle.LoadTimeoutSeconds,DEFAULT_LOAD_TIMEOUT);
        final int closeDelaySeconds = extras.getInt(MRAIDActivityBundle.CloseDelaySeconds,DEFAULT_CLOSE_DELAY);
        final boolean supportsInternal = extras.getBoolean(MRAIDActivityBundle.SupportsInternal,false);
        final boolean fullscreen = extras.getBoolean(MRAIDActivityBundle.Fullscreen,false);

        String eventParameters = extras.getString(MRAIDActivityBundle.ReportEventParameters);
        int clientId = extras.getInt(MRAIDActivityBundle.ReportClientId);
        String contextParameters = extras.getString(MRAIDActivityBundle.ReportContextParameters);
        String contextToken = extras.getString(MRAIDActivityBundle.ReportToken);
        boolean reportImpressionEvents = extras.getBoolean(MRAIDActivityBundle.ReportImpressionEvents, false);
        // Built before the checks below, so a failure for empty content or a missing delegate is
        // still reported with these parameters.
        mReportParameters = new MRAIDReportParameters(contextToken, contextParameters, eventParameters, clientId);
        mReportImpressionEvents = reportImpressionEvents;

        // -1 when the extra is missing, which skips the registry lookup.
        int delegateId = extras.getInt(MRAIDActivityBundle.DelegateId, -1);
        mCloseOnClickThru = extras.getBoolean(MRAIDActivityBundle.CloseOnClickThru, false);
        // Get and delete happen under one lock, so each delegate goes to only one activity;
        // another activity started from the same intent finds null and fails to load.
        if (delegateId >= 0) {
            synchronized (sDelegates) {
                mDelegate = sDelegates.get(delegateId);
                sDelegates.delete(delegateId);
            }
        }

        // Checked again because the extras may not have come from launchActivity.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(html)) {
            this.loadComplete(false);
            return;
        }

        // Without a delegate loadComplete(false) sets mFailed and closes; notifyDelegateAdFinished
        // then skips the callback but still reports a failedAd event.
        if (mDelegate == null) {
            this.loadComplete(false);
            return;
        }

        // FLAG_HARDWARE_ACCELERATED exists from API 11 (Honeycomb); older platforms skip it.
        if (this.supportHardwareAccelerationAndTransparency()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        mPaddingLayout = new FrameLayout(this);
        // Fullscreen gets an opaque black background; otherwise translucent black shows around the
        // margins.
        if (fullscreen) {
            mPaddingLayout.setBackgroundColor(Color.BLACK);;
        } else {
            mPaddingLayout.setBackgroundColor(Color.argb(DEFAULT_ALPHA, 0, 0, 0));
        }

        mContainerLayout = new RelativeLayout(this);
        mContainerLayout.setBackgroundColor(Color.TRANSPARENT);
        // FILL_PARENT with 20 px margins insets the container on every side when not fullscreen.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
        if (!fullscreen) {
            layoutParams.setMargins(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN);
        }
        mPaddingLayout.addView(mContainerLayout, layoutParams);

        // Spinner first and close button second, so the button is above it; the button starts
        // GONE.
        mProgressBar = createProgressBar(mContainerLayout);
        mCloseButton = createCloseButton(mContainerLayout);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        this.setContentView(mPaddingLayout,params);
        // NOT_TOUCH_MODAL lets touches outside this window's bounds reach the windows behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // Clamp the timers: a load timeout of 0 or less becomes 12 s, and a negative close delay
        // such as -5 becomes 0.
        final int loadTimeout = loadTimeoutSeconds <= 0 ? DEFAULT_LOAD_TIMEOUT : loadTimeoutSeconds;
        final int closeDelay = closeDelaySeconds >= 0 ? closeDelaySeconds : DEFAULT_CLOSE_DELAY;

        MRAIDActivityMRAIDDelegate activityDelegate = new MRAIDActivityMRAIDDelegate();
        // Web view callbacks go through MRAIDActivityMRAIDDelegate, which forwards them to this
        // activity's methods.
        mWebView = new MRAIDWebView(this,activityDelegate);
        mWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
        mWebView.setMRAIDInternalEnabled(supportsInternal);

        MRAIDContent mraidContent = new MRAIDContent(url,baseURL,html,this);
        mWebView.loadMRAIDContent(mraidContent);

        // Without a transparent web view the translucent padding background would not show behind
        // the ad.
        if (!fullscreen) {
            mWebView.enableTransparentBackground();
        }

        // Timeout path: if the page already loaded, say at 3 s, this 12 s runnable finds
        // mLoadComplete set and does nothing.
        mWebView.postDelayed(new Runnable() {
            public void run() {
                loadComplete(false);
            }
        }, loadTimeout * 1000);

        // Runs apart from loading, so the close button and back key can become active while the
        // spinner still shows.
        mWebView.postDelayed(new Runnable() {
            public void run() {
                onCloseDelayComplete();
            }
        }, closeDelay * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Views are detached before the web view is destroyed.
        if (mContainerLayout != null) {
            mContainerLayout.removeAllViews();
        }

        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }

        // Stops a playing video and drops the reference.
        if (mCustomView instanceof ZAPVideoView)  {
            ((ZAPVideoView)mCustomView).stop();
            mCustomView = null;
        }

        // onDestroy also runs when the activity is recreated without finishing; the notification
        // is sent only on a real finish, and its flag keeps onStop and onDestroy from reporting
        // twice.
        if (isFinishing()) {
            this.notifyDelegateAdFinished();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Notifies as soon as a finishing activity stops, without waiting for onDestroy.
        if (isFinishing()) {
            this.notifyDelegateAdFinished();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        // Before loading completes the custom view is hidden, so a video is resumed only after
        // that.
        if (mLoadComplete && mCustomView instanceof ZAPVideoView) {
            ((ZAPVideoView)mCustomView).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
        // Paused with the activity and resumed in onResume.
        if (mCustomView instanceof  ZAPVideoView) {
            ((ZAPVideoView)mCustomView).pause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until the close delay has run, even when the ad uses a custom close.
        if (mCloseDelayComplete) {
            this.close();
        }
    }

    // The close delay timer has completed.
    void onCloseDelayComplete() {
        // This flag enables the back key and lets later useCustomClose calls show or hide the
        // button.
        mCloseDelayComplete = true;
        // If the ad asked for a custom close before the timer fired, the button stays hidden.
        if (!mUseCustomClose) {
            // Display the close button now.
            mCloseButton.setVisibility(View.VISIBLE);
            mCloseButton.bringToFront();
        }
    }

    /**
     * Base parameters for every AdEventFactory call; null when no report parameters exist.
     */
    JSONObject getEventParameters() {
        if (mReportParameters != null) {
            return mReportParameters.eventParameters;
        }
        return null;
    }
    /**
     * The load of the webview has completed.
     *
     * @param success - true if the page loaded. false if a failure
     * or timeout occurred.
     */
    void loadComplete(boolean success) {
        // Only the first of onLoaded, onFailedToLoad or the timeout acts; later calls return here.
        if (mLoadComplete) {
            return;
        }

        // If the user already left, neither display nor failure is handled, but the load is still
        // marked complete.
        if (!isFinishing()) {
            if (success) {
                mDisplayTime = System.currentTimeMillis();

                // Impression
                if (mReportImpressionEvents) {
                    // Impression events are sent only when the launch asked for them.
                    this.report(AdEventFactory.impression(this.getEventParameters()));
                }

                // Displayed Ad
                this.report(AdEventFactory.displayedAd(this.getEventParameters(), mDisplayTime - mStartTime, 0));

                // Remove the progress bar container layout and add the web-view.
                mContainerLayout.removeView(mProgressBar);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mContainerLayout.addView(mWebView, layoutParams);
                // The web view was added last, so the close button must be raised above it again.
                mCloseButton.bringToFront();
                // A custom view shown before loading was kept GONE; it is revealed now while the
                // web view it replaced stays hidden.
                if (mCustomView != null) {
                    mCustomView.setVisibility(View.VISIBLE);
                }
                mDelegate.onDisplayed();
            } else {
                // mFailed is set before close, so the later notification reports onFailedToDisplay
                // and a failedAd event.
                mFailed = true;
                this.close();
            }
        }
        mLoadComplete = true;
    }

    // Close the activity.
    void close() {
        // finish is called only once.
        if (!isFinishing()) {
            finish();
        }

        // Notify directly if the window is already gone.
        if (getWindow() == null) {
            this.notifyDelegateAdFinished();
        }
    }

    // Notify the delegate that the ad finished or failed.
    void notifyDelegateAdFinished() {
        // Runs once: the flag is set even when there is no delegate, so repeat calls send nothing.
        if (!mNotifiedDelegateAdFinished) {
            if (mDelegate != null) {
                if (mFailed) {
                    mDelegate.onFailedToDisplay();
                } else {
                    mDelegate.onDismissed();
                }
            }
            AdEvent event = null;
            // A dismissal is timed from display and a failure from start: started at 0, displayed
            // at 2000 and closed at 9000 gives a dismissed duration of 7000 ms.
            if (!mFailed) {
                long duration = System.currentTimeMillis() - mDisplayTime;
                event = AdEventFactory.dismissedAd(this.getEventParameters(), duration);
            } else {
                long duration = System.currentTimeMillis() - mStartTime;
                event = AdEventFactory.failedAd(this.getEventParameters(),duration,0, AdEvent.FailedAdCause.DisplayFailed,"MRAIDActivity failed to dispaly ad");
            }
            this.report(event);
        }
        mNotifiedDelegateAdFinished = true;
    }

    // J-S interface method for showing a custom view over the webview
    // in the activity.
    boolean showView(View view) {
        // Only one custom view at a time: a second showView, or playVideo during a video, returns
        // false.
        if (isFinishing()) {
            return false;
        }

        if (mCustomView != null) {
            return false;
        }
        mCustomView = view;
        // Kept hidden until loadComplete(true) makes it visible.
        if (!mLoadComplete) {
            mCustomView.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Centered at its own size, with the close button raised above it.
        mContainerLayout.addView(mCustomView,layoutParams);
        mCloseButton.bringToFront();

        // The web view is hidden while the custom view is up; hideView brings it back.
        mWebView.setVisibility(View.GONE);

        return true;
    }

    // J-S interface method for hiding and removing the custom view
    // over the webview from the activity.
    void hideView(View view,boolean success,String error) {
        if (isFinishing()) {
            return;
        }

        // A call for a view that is no longer the current one is ignored.
        if (view != mCustomView) {
            return;
        }
        mCustomView = null;
        mContainerLayout.removeView(view);
        mWebView.setVisibility(View.VISIBLE);
        // A pending playVideo callback receives the result once and is then cleared.
        if (mVideoCallback != null) {
            mVideoCallback.onComplete(success,error);
            mVideoCallback = null;
        }
    }

    // The callback chained together
    private MRAIDDelegate.PlayVideoCallback mVideoCallback;

    // Video view delegate callbacks
    private class MRAIDActivityZAPVideoViewDelegate implements ZAPVideoViewDelegate {
        @Override
        public void onVideoFailedToLoad(ZAPVideoView videoView) {
            // A load failure removes the video and passes failure and this message to the pending
            // callback.
            hideView(videoView,false,"Video failed to load");
        }

        @Override
        public void onVideoDidLoad(ZAPVideoView videoView) {}

        @Override
        public void onRedirectRequested(ZAPVideoView videoView) {}

        @Override
        public void onVideoDidComplete(ZAPVideoView videoView) {
            // Completion removes the video and passes success to the pending callback.
            hideView(videoView,true,null);
        }

        @Override
        public void videoReportQuartile(int quartile) {}

        @Override
        public void videoReportStop(long stoppedAtSeconds, long remainingSeconds) {}
    };

    /**
     * J-S interface method for opening a url.
     */
    void openURL(String url) {
        // Ignored once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        URLRedirect redirect = new URLRedirect(url);
        // The delegate notice and click event follow only a successful open; the click is reported
        // at most once per activity.
        if (redirect.open(this)) {
            mDelegate.onWillOpenExternalURL();
            if (!mReportedClick) {
                mReportedClick = true;
                this.report(AdEventFactory.click(this.getEventParameters(),url));
            }
        }
        // Close-on-click-thru happens whether or not the URL could be opened.
        if (mCloseOnClickThru) {
            close();
        }
    }

    // J-S interface method to report a credit event.
    void credit(final String rewards,final String receipt) {
        // The delegate is credited on every call; the completion event is reported only once.
        mDelegate.credit(rewards, receipt);
        if (!mReportedCredit) {
            mReportedCredit = true;
            report(AdEventFactory.activityClientComplete(this.getEventParameters()));
        }
    }

    // Sends an event to ENGINE with the provided eventType and parameters.
    void report(String eventType,JSONObject parameters) {
        // The caller's parameters are copied after the base event parameters; nothing is sent
        // without report parameters.
        if (mReportParameters != null) {
            JSONObjectBuilder builder = new JSONObjectBuilder();
            builder.copyFrom(mReportParameters.eventParameters);
            builder.copyFrom(parameters);
            report(new AdEvent(eventType,builder.getJSONObject()));
        }
    }

    // Sends an event to ENGINE.
    void report(AdEvent adEvent) {
        // Each event gets its own ReportCall with the client id, token and context parameters.
        if (mReportParameters != null) {
            ReportCall call = new ReportCall(this,adEvent,mReportParameters.clientId);
            call.setToken(mReportParameters.token);
            call.copyContextParameters(mReportParameters.contextParameters);
            call.execute(new CompletionBlock<ReportResult>() {
                @Override
                public boolean runOnBackgroundThread() {
                    return true;
                }

                @Override
                public void onComplete(ReportResult reportResult) {
                    // A failed report is only logged; nothing here retries it.
                    if (!reportResult.isSuccess()) {
                        Log.e(LOG_TAG,"Error (" + reportResult.getErrorMessage() + ") sending events: " + reportResult.getEvents());
                    }
                }
            });
        }
    }

    // J-S interface to choose to use the custom close button
    // or not allowing the caller to hide the default close
    // button.
    void useCustomClose(boolean useCustomClose) {
        // Stored even before the delay ends; onCloseDelayComplete reads it then, so an early true
        // keeps the button hidden.
        mUseCustomClose = useCustomClose;
        if (mCloseDelayComplete) {
            if (useCustomClose) {
                mCloseButton.setVisibility(View.GONE);
            } else {
                mCloseButton.setVisibility(View.VISIBLE);
                mCloseButton.bringToFront();
            }
        }
    }

    /**
     * Adapter from MRAIDWebView callbacks to this activity; unsupported requests return false or
     * do nothing.
     */
    private class MRAIDActivityMRAIDDelegate extends MRAIDBaseDelegate {

        /**
         * Consent reports are sent with this event type through report(String, JSONObject).
         */
        private static final String CONSENT_REPORT_TYPE = "gdpr_consent";

    	// MRAIDDelegate overrides.
    	@Override
    	public void onLoaded(MRAIDWebView webView) {
    		// Load success and failure both go through loadComplete, so the first of these or the
    		// timeout decides the result.
    		loadComplete(true);
    	}

    	@Override
    	public void onFailedToLoad(MRAIDWebView webView) {
    		loadComplete(false);
    	}

    	@Override
    	public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView webView) {
    		// Feature set reported to the web view, built with false as its second argument.
    		return new MRAIDSupportedFeatures(MRAIDActivity.this, false);
    	}

        @Override
        public boolean showView(MRAIDWebView webView, View view) {
            return MRAIDActivity.this.showView(view);
        }

        @Override
        public void hideView(MRAIDWebView webView, View view) {
            // A hide from the ad counts as success for any pending video callback.
            MRAIDActivity.this.hideView(view, true, null);
        }

        @Override
        public void close(MRAIDWebView webView) {
            MRAIDActivity.this.close();
        }

        @Override
        public boolean showFullscreenAd(MRAIDWebView webView) {
            // Fullscreen and expand requests are refused with false, and collapse only logs, as
            // the web view is placed as Interstitial.
            return false;
        }

        @Override
        public void collapse(MRAIDWebView webView) {
            Log.e("MRAID", "Collapse");
        }

        @Override
        public boolean expand(MRAIDWebView webView) {
            Log.e("MRAID", "Expand");
            return false;
        }

        @Override
        public void openURL(MRAIDWebView webView, String url) {
            MRAIDActivity.this.openURL(url);
        }

        @Override
        public boolean playVideo(MRAIDWebView webView, String url, MRAIDDelegate.PlayVideoCallback callback) {
            // The video becomes the custom view; its delegate routes completion or failure into
            // hideView.
            ZAPVideoView videoView = new ZAPVideoView(MRAIDActivity.this,
                new MRAIDActivityZAPVideoViewDelegate(), Uri.parse(url));
            boolean shown = MRAIDActivity.this.showView(videoView);
            if (shown) {
                // The callback is stored only when the view was shown, so a refused request leaves
                // an earlier callback alone.
                mVideoCallback = callback;
            }
            return shown;
        }

        @Override
        public boolean showFacebookRequestDialog(Map<String, String> params, MRAIDDelegate.FacebookRequestDialogCallback callback) {
            return false;
        }

        @Override
        public void openMRAID(MRAIDWebView webView, String mraidUrl) {
        }


    	@Override
    	public boolean resize(MRAIDWebView webView, JSONObject params, MRAIDBridge errResult) {
    		// Resizing is not supported for an interstitial ad.
    		return false;
    	}

        @Override
        public void useCustomClose(MRAIDWebView webView, boolean useCustomClose) {
            MRAIDActivity.this.useCustomClose(useCustomClose);
        }

        @Override
        public void credit(MRAIDWebView webView,String rewards,String receipt) {
            MRAIDActivity.this.credit(rewards,receipt);
        }

        @Override
        public void reportAdConsent(JSONObject parameters) {
            // Consent data is reported like any other event, merged with the base event
            // parameters.
            MRAIDActivity.this.report(CONSENT_REPORT_TYPE, parameters);
        }

        @Override
        public void report(MRAIDWebView webView,String type,JSONObject parameters) {
            // Generic reports from the ad take the same merge-and-send path.
            MRAIDActivity.this.report(type,parameters);
        }
    }

    // Internal Methods
    private boolean supportHardwareAccelerationAndTransparency() {
        // API 11 (Honeycomb) is the first level with the hardware acceleration window flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    // Creates a close button and adds it to the container layout.
    private View createCloseButton(RelativeLayout layout) {
        // Starts GONE; onCloseDelayComplete or useCustomClose(false) after the delay makes it
        // visible.
        final ImageButton close = new ImageButton(this);
        Drawable drawable = createCloseButtonDrawable();

        close.setBackgroundDrawable(drawable);
        close.setVisibility(View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any tap closes the activity, reaching the delegate through the finish
                // notification.
                close();
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the top-right corner of the container.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        layout.addView(close, layoutParams);

        return close;
    }

    // A helper method to create a drawable with an on and off state.
    private Drawable createCloseButtonDrawable() {
        BitmapDrawable pressed = ZAPImage.getCloseButtonOnDrawable(this);
        BitmapDrawable off = ZAPImage.getCloseButtonOffDrawable(this);

        // StateListDrawable uses the first state that matches, so pressed comes first and the
        // wildcard off image last.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sld.addState(new int[]{android.R.attr.state_focused}, off);
        sld.addState(StateSet.WILD_CARD, off);
        return sld;
    }

    // Creates a standard Android spinner.
    private View createProgressBar(RelativeLayout layout) {
        // Shown during loading; loadComplete(true) removes it, and on failure the activity closes
        // with it still in place.
        ProgressBar progress = new ProgressBar(this);
        progress.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        layout.addView(progress, layoutParams);
        return progress;
    }
}
