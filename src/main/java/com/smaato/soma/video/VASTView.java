/*
 * Wraps a VideoView so that it plays one VAST video ad and reports playback events to a
 * VideoAdDispatcher: prepared, impression, quartiles, completion, error and click. The constructor
 * loads the ad's video URL and registers the view as its own prepared, completion, error and touch
 * listener. start() begins playback and attaches a Moat NativeVideoTracker configured from the
 * ad's "moat" extension. onPrepared starts a once-a-second Handler loop that fires the quartile
 * events, and finish() or destroy() removes that loop. Each public method first logs, checks
 * DexBridge.isSDKEnabled and times itself with StartTimeStats, then delegates to its matching Impl
 * method.
 */
package com.smaato.soma.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.moat.analytics.mobile.sma.NativeVideoTracker;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.smaato.soma.internal.dispatcher.VideoAdDispatcher;
import com.smaato.soma.internal.extensions.Extension;
import com.smaato.soma.internal.vast.VASTAd;

import java.util.Collection;
import java.util.Map;

/**
 * The view is its own MediaPlayer and touch listener, and once-only flags guard the impression,
 * completion and quartile events. Because those flags are never reset, one instance plays one ad.
 */
public class VASTView extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnTouchListener {

    /**
     * Callback run from onCompletionImpl every time playback reaches the end, after the
     * dispatcher's complete event.
     */
    protected interface OnVideoFinishedPlaying {

        void onVideoFinishedPlaying();
    }

    /**
     * Handler() with no arguments binds to the Looper of the thread that builds the view, so the
     * progress Runnable and its getCurrentPosition calls run on that thread. finishImpl clears
     * every callback and message queued on it.
     */
    Handler h = new Handler();
    private VASTAd mVastAd;
    private VideoAdDispatcher dispatcher = new VideoAdDispatcher();
    /**
     * Holds the ad's duration in whole seconds, read in initImpl. The progress loop multiplies it
     * to get millisecond thresholds, and stays at 0 if initImpl never ran.
     */
    private long videoDuration = 0;
    /**
     * Each quartile flag flips to true only once, inside the progress Runnable, so each quartile
     * event goes out at most once per instance.
     */
    private boolean firstQuartileHandled = false;
    private boolean secondQuartileHandled = false;
    private boolean thirdQuartileHandled = false;
    /**
     * Set in onPreparedImpl after the first impression dispatch, so a second prepare, for example
     * after the surface is recreated, does not report another impression.
     */
    private boolean isImpressionFired = false;
    private boolean isStartFired = false;
    private boolean isFullScreenFired = false;
    private boolean rewardedVideo = false;
    /**
     * Set by either a completion or an error. Once it is true, onCompletionImpl no longer sends
     * onVideoComplete, so a completion that follows an error is not also reported as complete.
     */
    private boolean isVideoCompleted = false;

    /** The video finished playing listener. */
    private OnVideoFinishedPlaying onVideoFinishedPlaying;
    /**
     * Defaults apply when the SDK check makes the constructor return early: auto close enabled,
     * duration 3 and skip interval 15. This class stores these values and returns them but does
     * not act on them itself.
     */
    private boolean isAutoCloseDisabled = false;
    private int autoCloseDuration = 3;
    private int mVideoSkipInterval = 15;

    /**
     * Null until startImpl succeeds. onPreparedImpl and destroyImpl check it for null before use.
     */
    private NativeVideoTracker videoTracker;
    /**
     * Matched case-insensitively against extension names in getMoatParamsImpl.
     */
    private static final String MOAT = "moat";

    /**
     * Instantiates a new vAST view.
     * @param context interface to the global information about an application environment.
     * @param vastAd the vast ad
     * @param rewardedVideo whether this video should trigger video rewarding
     * @param vastAdListener the vast ad listener
     * @param autoCloseDuration the auto close duration
     * @param disableAutoClose whether auto close is disabled
     * @param videoSkipInterval the video skip interval
     * @param startTimeStats the measuring instance of the calling constructor
     */
    private VASTView(Context context,
                    VASTAd vastAd,
                    final boolean rewardedVideo,
                    @Nullable final VASTAdListener vastAdListener,
                     final int autoCloseDuration,
                     final boolean disableAutoClose,
                     final int videoSkipInterval,
                     StartTimeStats startTimeStats) {

        // super must run before the SDK check, so an instance exists even when the check fails,
        // but it then keeps its default fields, has no video URI and has no listeners.
        super(context);
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;-><init>(Landroid/content/Context;Lcom/smaato/soma/internal/vast/VASTAd;ZLcom/smaato/soma/video/VASTAdListener;IZI)V");
        // The public constructor calls stopMeasure for the timing that this call starts, so the
        // two constructors have to stay paired.
        if (!DexBridge.startMeasureIfSDKEnabled("com.smaato|Lcom/smaato/soma/video/VASTView;-><init>(Landroid/content/Context;Lcom/smaato/soma/internal/vast/VASTAd;ZLcom/smaato/soma/video/VASTAdListener;IZI)V")) {
            return;
        }
        // The listener goes through the gated setVastAdListener wrapper and ends up on the
        // dispatcher, not in a field of this view.
        VASTView.this.rewardedVideo = rewardedVideo;
        VASTView.this.setVastAdListener(vastAdListener);
        VASTView.this.mVastAd = vastAd;
        VASTView.this.autoCloseDuration = autoCloseDuration;
        VASTView.this.isAutoCloseDisabled = disableAutoClose;
        VASTView.this.mVideoSkipInterval = videoSkipInterval;
        // Runs last because initImpl reads mVastAd, which must be assigned first. A null vastAd
        // makes initImpl throw from the constructor.
        VASTView.this.init();
    }

    /**
     * Gets the VideoAdDispatcherImpl.
     *
     * @return the dispatcher
     */
    public VideoAdDispatcher getVideoAdDispatcherImpl() {
        return this.dispatcher;
    }

    /**
     * Sets the vast ad listener impl.
     *
     * @param vastAdListener the new vast ad listener
     */
    public void setVastAdListenerImpl(final VASTAdListener vastAdListener) {
        // Null is accepted. destroyImpl uses it to detach the listener.
        this.dispatcher.setListener(vastAdListener);
    }

    /**
     * Checks if is auto close disabledImpl.
     *
     * @return true, if is auto close disabledImpl
     */
    public boolean isAutoCloseDisabledImpl() {
        return this.isAutoCloseDisabled;
    }

    /**
     * Disable auto closeImpl.
     *
     * @param isDisabled
     *            true or false to disable or enable close button
     */
    public void disableAutoCloseImpl(final boolean isDisabled) {
        this.isAutoCloseDisabled = isDisabled;
    }

    /**
     * Sets the auto close durationImpl.
     *
     * @param duration
     *            the new auto close duration
     */
    public void setAutoCloseDurationImpl(final int duration) {
        this.autoCloseDuration = duration;
    }

    /**
     * Gets the auto close durationImpl.
     *
     * @return the auto close duration
     */
    public int getAutoCloseDurationImpl() {
        return this.autoCloseDuration;
    }

    /**
     * Gets the video skip interval impl
     *
     * @return the video skip interval
     */
    public int getVideoSkipIntervalImpl() {
        return this.mVideoSkipInterval;
    }

    /**
     * Checks if is rewarded videoImpl.
     * @return true, if is rewarded videoImpl
     */
    public boolean isRewardedVideoImpl() {
        return this.rewardedVideo;
    }

    /**
     * Sets whether or not the Video Ad is rewarded.
     * 
     * @param value true if the video is rewarded
     */
    protected void setIsRewardedVideoImpl(final boolean value) {
        // Only reachable through setIsRewardedVideo or subclasses, since both are protected.
        this.rewardedVideo = value;
    }

    /**
     * Checks if is FirstQuartile Handled Impl.
     *
     * @return true, if is FirstQuartile handled Impl
     */
    public boolean isFirstQuartileHandledImpl() {
        return this.firstQuartileHandled;
    }

    /**
     * Checks if is SecondQuartile Handled Impl.
     *
     * @return true, if is SecondQuartile handled Impl
     */
    public boolean isSecondQuartileHandledImpl() {
        return this.secondQuartileHandled;
    }

    /**
     * Checks if is Third Quartile handled Impl.
     *
     * @return true, if is Third Quartile handled Impl
     */
    public boolean isThirdQuartileHandledImpl() {
        return this.thirdQuartileHandled;
    }

    /**
     * Checks if is video impression handledImpl.
     * @return true, if is video impression handledImpl
     */
    public boolean isImpressionFiredImpl() {
        return this.isImpressionFired;
    }

    /**
     * Checks if is video start handledImpl.
     * @return true, if is video start handledImpl
     */
    public boolean isStartFiredImpl() {
        return this.isStartFired;
    }

    /**
     * Checks if is FullScreen fired Impl.
     *
     * @return true, if is FullScreen fired Impl
     */
    public boolean isFullScreenFiredImpl() {
        return this.isFullScreenFired;
    }

    /**
     * Gets the on video finished playingImpl.
     * @return the on video finished playingImpl
     */
    public OnVideoFinishedPlaying getOnVideoFinishedPlayingImpl() {
        return this.onVideoFinishedPlaying;
    }


    /**
     * Sets the listener notified when the video has finished playing.
     *
     * @param onVideoFinishedPlaying listener which will defines that video finished
     */
    public void setOnVideoFinishedPlayingImpl(final OnVideoFinishedPlaying onVideoFinishedPlaying) {
        this.onVideoFinishedPlaying = onVideoFinishedPlaying;
    }

    /**
     * Sets up the video source and the player listeners.
     */
    private void initImpl() {
        // Setting the URI starts asynchronous preparation in VideoView. The listeners below are
        // registered right after it, on the same thread, before onPrepared can be delivered.
        this.setVideoURI(this.mVastAd.getVideoURL());
        this.setOnPreparedListener(this);
        this.setOnCompletionListener(this);
        this.setOnTouchListener(this);
        this.setOnErrorListener(this);
        // Seconds from the VAST data, not the media player's own duration, so the quartile timing
        // depends on the ad's declared length.
        this.videoDuration = this.mVastAd.getDurationInSeconds();
    }

    /**
     * Starts playback and sets up Moat video tracking.
     */
    public void startImpl() {
        // Playback starts before the tracker setup, so a failure in the try block below is only
        // logged and does not stop the video.
        super.start();
        // A null extensions collection throws inside getMoatParamsImpl's loop and lands in the
        // catch below, leaving videoTracker null.
        try {
            String preBidID = "";
            Collection<Extension> extensions = VASTView.this.mVastAd.getExtensions();
            final Map<String, String> moatParams = getMoatParams(extensions);
            // Without a "moat" extension, or without a "preBidId" entry in it, the tracker is
            // built with the initial preBidID value.
            if (moatParams != null && moatParams.get("preBidId") != null) {
                preBidID = moatParams.get("preBidId");
            }
            // Calling start again replaces the tracker with a new one, and only the latest tracker
            // is stopped in destroyImpl.
            VASTView.this.videoTracker = new NativeVideoTracker(preBidID);
            VASTView.this.videoTracker.setMOATLogging(true);
            // moatParams may be null here when no "moat" extension exists. It is passed through
            // unchanged.
            VASTView.this.videoTracker.trackVideoAd(moatParams, VASTView.this, null);
        } catch (final Throwable e) {
            Logger.d("SmaatoSOMASDK|EXCEPTION: " + e);
        }
    }

    /**
     * Start tracking video progressImpl.
     */
    private void startTrackingProgressImpl() {
        // The Runnable posts itself again every second until finishImpl removes all Handler
        // callbacks. Each tick dispatches at most one quartile because of the else-if chain. For a
        // 20-second ad the thresholds are 5000, 10000 and 15000 ms. If a seek jumps from 4000 to
        // 16000 ms, first quartile fires on that tick, second one second later and third on the
        // tick after. With videoDuration 0 all thresholds are 0, so the three events go out on the
        // first three ticks.
        final Runnable t = new Runnable() {
            @Override
            public void run() {
                // videoDuration is in seconds, the position in milliseconds
                if (VASTView.this.getCurrentPosition() >= VASTView.this.videoDuration * 25 * 10
                    && !VASTView.this.firstQuartileHandled) {
                    VASTView.this.firstQuartileHandled = true;
                    VASTView.this.dispatcher.onVideoFirstQuartile();
                } else if (VASTView.this.getCurrentPosition() >= VASTView.this.videoDuration * 50 * 10
                           && !VASTView.this.secondQuartileHandled) {
                    VASTView.this.secondQuartileHandled = true;
                    VASTView.this.dispatcher.onVideoSecondQuartile();
                } else if (VASTView.this.getCurrentPosition() >= VASTView.this.videoDuration * 75 * 10
                           && !VASTView.this.thirdQuartileHandled) {
                    VASTView.this.thirdQuartileHandled = true;
                    VASTView.this.dispatcher.onVideoThirdQuartile();
                }
                // Re-posting happens after every check, even once all three quartiles have fired,
                // so the loop keeps running until it is removed.
                VASTView.this.h.postDelayed(this, 1000);
            }
        };
        // The first check happens one second after prepare, not immediately.
        this.h.postDelayed(t, 1000);
    }

    /**
     * Mediaplayer prepared impl.
     * @param mediaplayer the mediaplayer
     */
    public void onPreparedImpl(final MediaPlayer mediaplayer) {
        try {

            // The tracker exists only if start ran before the player was prepared. It is then
            // pointed at this view.
            if (VASTView.this.videoTracker != null) {
                VASTView.this.videoTracker.changeTargetView(VASTView.this);
            }

            // Keeps the screen on while this player is playing.
            mediaplayer.setScreenOnWhilePlaying(true);
            // The dispatcher is created with the field and never replaced in this class, so the
            // null checks here only guard that initial assignment.
            if (VASTView.this.dispatcher != null && !VASTView.this.isStartFired) {
                VASTView.this.dispatcher.onVideoPrepared();
            }
            // Each prepare callback calls this and queues one more progress loop on the Handler.
            VASTView.this.startTrackingProgress();
            // Unlike the prepared event above, the impression sets its own flag, so it is
            // dispatched only once per instance.
            if (VASTView.this.dispatcher != null && !VASTView.this.isImpressionFired) {
                VASTView.this.dispatcher.onVideoImpression();
                VASTView.this.isImpressionFired = true;
            }
        } catch (final Throwable e) {
            Logger.d("SmaatoSOMASDK|EXCEPTION: " + e);
        }
    }

    /**
     * Gets the moat paramsImpl.
     * @param extensions the extensions
     * @return the moat paramsImpl
     */
    private static Map<String, String> getMoatParamsImpl(final Collection<Extension> extensions) {
        Map<String, String> params = null;
        // Returns the configuration of the first matching extension and stops searching. Later
        // "moat" extensions are ignored, and the result is null when none match or the collection
        // is empty.
        for (final Extension e : extensions) {
            if (e.getName().equalsIgnoreCase(VASTView.MOAT)) {
                params = e.getConf();
                break;
            }
        }
       // The returned map is whatever getConf returned, handed back without copying.
       return params;
    }

    /**
     * On completionImpl.
     *
     * @param mediaplayer
     *            the mediaplayer
     */
    public void onCompletionImpl(final MediaPlayer mediaplayer) {
        try {
            // Guarded by the flag that onErrorImpl also sets, so completion after an error, or a
            // second completion, does not dispatch onVideoComplete.
            if (VASTView.this.dispatcher != null && !VASTView.this.isVideoCompleted) {
                VASTView.this.dispatcher.onVideoComplete();
                VASTView.this.isVideoCompleted = true;
            }
            // Unlike the dispatcher event, the finished callback runs on every completion,
            // including after an error.
            if (VASTView.this.onVideoFinishedPlaying != null) {
                VASTView.this.onVideoFinishedPlaying.onVideoFinishedPlaying();
            }
        } catch (final Throwable e) {
            Logger.d("SmaatoSOMASDK|EXCEPTION: " + e);
        }
    }

    /**
     * On errorImpl.
     * @param mediaplayer the mediaplayer
     * @param what what went wrong
     * @param extra extra info
     * @return true, if successful
     */
    public boolean onErrorImpl(final MediaPlayer mediaplayer, final int what, final int extra) {
        try {
            // Each error callback dispatches onVideoError with no once-only guard, and the what
            // and extra codes are not passed on.
            if (VASTView.this.dispatcher != null) {
                VASTView.this.dispatcher.onVideoError();
                // Marks the video as completed, so a completion callback that comes later does not
                // also report it as complete.
                VASTView.this.isVideoCompleted = true;
            }
        } catch (final Throwable e) {
            Logger.d("SmaatoSOMASDK|EXCEPTION: " + e);
        }
        // Returning false tells the MediaPlayer error contract that the error was not handled, so
        // VideoView's own default error handling still runs.
        return false;
    }

    /**
     * On touchImpl.
     *
     * @param v
     *            the v
     * @param event
     *            the event
     * @return true, if successful
     */
    public boolean onTouchImpl(final View v, final MotionEvent event) {
        try {
            // onTouch receives every MotionEvent of a gesture, so a single tap with down and up
            // events dispatches onVideoClicked more than once.
            if (VASTView.this.dispatcher != null) {
                VASTView.this.dispatcher.onVideoClicked();
            }
        } catch (final Throwable e) {
            Logger.d("SmaatoSOMASDK|EXCEPTION: " + e);
        }
        // Returning false leaves the event unconsumed, so the view's normal touch handling still
        // runs after the click is reported.
        return false;
    }

    /**
     * Same click dispatch as onTouchImpl, for callers that detect a click themselves instead of
     * through this view's touch listener. It always returns false.
     */
    public boolean handleMediaPlayerClickImpl() {
        try {
            if (VASTView.this.dispatcher != null) {
                VASTView.this.dispatcher.onVideoClicked();
            }
        } catch (final Throwable e) {
            Logger.d("SmaatoSOMASDK|EXCEPTION: " + e);
        }
        return false;
    }


    /**
     * Stops progress tracking and pauses playback.
     */
    public void finishImpl() {
        try{
            // Passing null removes every pending callback and message on h, which ends the
            // quartile loop.
            this.h.removeCallbacksAndMessages(null);
            // pause, not stopPlayback, so the player is only paused. Any exception from either
            // step is swallowed.
            this.pause();
        } catch (final Exception e) {}
    }

    /**
     * Gets the vast ad.
     * @return the vast ad
     */
    public VASTAd getVastAdImpl() {
        return this.mVastAd;
    }

    /**
     * Sets the vast ad.
     * @param vastAd the new vast ad
     */
    public void setVastAdImpl(final VASTAd vastAd) {
        this.mVastAd = vastAd;
    }

    /**
     * Stops the video tracking, finishes playback and sets the listeners and the ad to null.
     */
    public void destroyImpl() {
        try {
            // Stops Moat tracking before pausing, so the tracker is no longer following the view
            // while it is torn down.
            if (this.videoTracker != null) {
                stopVideoTracking(this.videoTracker);
            }
            // Goes through the gated finish wrapper, so when the SDK check fails the progress loop
            // is not removed here.
            this.finish();
            this.onVideoFinishedPlaying = null;
            // Clears the dispatcher's listener and then the ad, so no further events reach the
            // caller. Callbacks still queued after this run against a null ad.
            this.setVastAdListener(null);
            this.setVastAd(null);
        } catch (final Exception e) {}
    }

    /**
     * Instantiates a new vAST view.
     *
     * @param context
     *            the context
     * @param vastAd
     *            the vast ad
     * @param rewardedVideo
     *            states whether or not this Video has been configured to be rewarded
     * @param vastAdListener
     *            the vast ad listener
     * @param autoCloseDuration the auto close duration
     * @param disableAutoClose whether auto close is disabled
     * @param videoSkipInterval the video skip interval
     */
    public VASTView(Context context, VASTAd vastAd, boolean rewardedVideo, @Nullable VASTAdListener vastAdListener, int autoCloseDuration, boolean disableAutoClose, int videoSkipInterval) {
        // Delegates to the private constructor, which starts the timing measurement. This
        // constructor then stops it after the private body returns, whether or not that body
        // returned early.
        this(context, vastAd, rewardedVideo, vastAdListener, autoCloseDuration, disableAutoClose, videoSkipInterval, StartTimeStats.getInstance());
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;-><init>(Landroid/content/Context;Lcom/smaato/soma/internal/vast/VASTAd;ZLcom/smaato/soma/video/VASTAdListener;IZI)V");
        StartTimeStats.getInstance().stopMeasure(
                "Lcom/smaato/soma/video/VASTView;-><init>(Landroid/content/Context;Lcom/smaato/soma/internal/vast/VASTAd;ZLcom/smaato/soma/video/VASTAdListener;IZI)V");
    }

    private static Map<String, String> getMoatParams(Collection<Extension> collection) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->getMoatParams(Ljava/util/Collection;)Ljava/util/Map;");
        // When the SDK check fails, the result comes from DexBridge.generateEmptyObject instead of
        // the extension search.
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return (Map<String, String>) DexBridge.generateEmptyObject("Ljava/util/Map;");
        }
        StartTimeStats.getInstance().startMeasure("com.smaato",
                "Lcom/smaato/soma/video/VASTView;->getMoatParams(Ljava/util/Collection;)Ljava/util/Map;");
        // Called from inside startImpl's try block, so an exception thrown here is logged there
        // and not thrown from start.
        Map<String, String> moatParamsImpl = getMoatParamsImpl(collection);
        StartTimeStats.getInstance().stopMeasure(
                "Lcom/smaato/soma/video/VASTView;->getMoatParams(Ljava/util/Collection;)Ljava/util/Map;");
        return moatParamsImpl;
    }

    /**
     * Skips initImpl entirely when the SDK check fails, leaving the view with no video URI and no
     * listeners.
     */
    private void init() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->init()V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->init()V");
        initImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->init()V");
    }

    /**
     * Static and gated on the Moat SDK's own enabled check, not on the one this class uses
     * elsewhere. tracker must be non-null, and destroyImpl checks that before calling.
     */
    public static void stopVideoTracking(NativeVideoTracker tracker) {
        Logger.d("MoatAnalytics|SafeDK: Call> Lcom/moat/analytics/mobile/sma/NativeVideoTracker;->stopTracking()V");
        if (!DexBridge.isSDKEnabled("com.moat.analytics")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.moat.analytics",
                "Lcom/moat/analytics/mobile/sma/NativeVideoTracker;->stopTracking()V");
        tracker.stopTracking();
        StartTimeStats.getInstance().stopMeasure("Lcom/moat/analytics/mobile/sma/NativeVideoTracker;->stopTracking()V");
    }

    /**
     * When the SDK check fails no progress loop is posted, so no quartile events are sent.
     */
    private void startTrackingProgress() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->startTrackingProgress()V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->startTrackingProgress()V");
        startTrackingProgressImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->startTrackingProgress()V");
    }

    /**
     * The only shown caller that stops the Moat tracker and clears the listeners. A skipped
     * destroy leaves the Handler loop running.
     */
    public void destroy() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->destroy()V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->destroy()V");
        destroyImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->destroy()V");
    }

    /**
     * Like the other setters here, this does nothing when the SDK check fails.
     */
    public void disableAutoClose(boolean isDisabled) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->disableAutoClose(Z)V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->disableAutoClose(Z)V");
        disableAutoCloseImpl(isDisabled);
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->disableAutoClose(Z)V");
    }

    /**
     * Also called from destroyImpl. Without the SDK check passing, the view keeps playing and the
     * Handler keeps ticking.
     */
    public void finish() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->finish()V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->finish()V");
        finishImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->finish()V");
    }

    /**
     * Returns 0 rather than the stored value or its default of 3 when the SDK check fails.
     */
    public int getAutoCloseDuration() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->getAutoCloseDuration()I");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return 0;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->getAutoCloseDuration()I");
        int autoCloseDurationImpl = getAutoCloseDurationImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->getAutoCloseDuration()I");
        return autoCloseDurationImpl;
    }

    /**
     * Returns null when the SDK check fails, even if a callback has been set.
     */
    public OnVideoFinishedPlaying getOnVideoFinishedPlaying() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->getOnVideoFinishedPlaying()Lcom/smaato/soma/video/VASTView$OnVideoFinishedPlaying;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return null;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato",
                "Lcom/smaato/soma/video/VASTView;->getOnVideoFinishedPlaying()Lcom/smaato/soma/video/VASTView$OnVideoFinishedPlaying;");
        OnVideoFinishedPlaying onVideoFinishedPlayingImpl = getOnVideoFinishedPlayingImpl();
        StartTimeStats.getInstance().stopMeasure(
                "Lcom/smaato/soma/video/VASTView;->getOnVideoFinishedPlaying()Lcom/smaato/soma/video/VASTView$OnVideoFinishedPlaying;");
        return onVideoFinishedPlayingImpl;
    }

    /**
     * Returns null when the SDK check fails, whatever ad is stored.
     */
    public VASTAd getVastAd() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->getVastAd()Lcom/smaato/soma/internal/vast/VASTAd;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return null;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato",
                "Lcom/smaato/soma/video/VASTView;->getVastAd()Lcom/smaato/soma/internal/vast/VASTAd;");
        VASTAd vastAdImpl = getVastAdImpl();
        StartTimeStats.getInstance().stopMeasure(
                "Lcom/smaato/soma/video/VASTView;->getVastAd()Lcom/smaato/soma/internal/vast/VASTAd;");
        return vastAdImpl;
    }

    /**
     * Returns an object from DexBridge.generateEmptyObject instead of the real dispatcher when the
     * SDK check fails.
     */
    public VideoAdDispatcher getVideoAdDispatcher() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->getVideoAdDispatcher()Lcom/smaato/soma/internal/dispatcher/VideoAdDispatcher;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return (VideoAdDispatcher) DexBridge.generateEmptyObject("Lcom/smaato/soma/internal/dispatcher/VideoAdDispatcher;");
        }
        StartTimeStats.getInstance().startMeasure("com.smaato",
                "Lcom/smaato/soma/video/VASTView;->getVideoAdDispatcher()Lcom/smaato/soma/internal/dispatcher/VideoAdDispatcher;");
        VideoAdDispatcher videoAdDispatcherImpl = getVideoAdDispatcherImpl();
        StartTimeStats.getInstance().stopMeasure(
                "Lcom/smaato/soma/video/VASTView;->getVideoAdDispatcher()Lcom/smaato/soma/internal/dispatcher/VideoAdDispatcher;");
        return videoAdDispatcherImpl;
    }

    /**
     * Returns 0 rather than the stored interval or its default of 15 when the SDK check fails.
     */
    public int getVideoSkipInterval() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->getVideoSkipInterval()I");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return 0;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->getVideoSkipInterval()I");
        int videoSkipIntervalImpl = getVideoSkipIntervalImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->getVideoSkipInterval()I");
        return videoSkipIntervalImpl;
    }

    /**
     * Returns false either way: from the check failing, or from handleMediaPlayerClickImpl.
     */
    public boolean handleMediaPlayerClick() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->handleMediaPlayerClick()Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->handleMediaPlayerClick()Z");
        boolean handleMediaPlayerClickImpl = handleMediaPlayerClickImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->handleMediaPlayerClick()Z");
        return handleMediaPlayerClickImpl;
    }

    /**
     * The gated getters from here on return false when the SDK check fails, whatever their fields
     * hold.
     */
    public boolean isAutoCloseDisabled() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->isAutoCloseDisabled()Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->isAutoCloseDisabled()Z");
        boolean isAutoCloseDisabledImpl = isAutoCloseDisabledImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->isAutoCloseDisabled()Z");
        return isAutoCloseDisabledImpl;
    }

    /**
     * Reports whether the progress loop has already dispatched the first quartile.
     */
    public boolean isFirstQuartileHandled() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->isFirstQuartileHandled()Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->isFirstQuartileHandled()Z");
        boolean isFirstQuartileHandledImpl = isFirstQuartileHandledImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->isFirstQuartileHandled()Z");
        return isFirstQuartileHandledImpl;
    }

    /**
     * Nothing in this class sets isFullScreenFired, so this reflects only what its initial value
     * and callers leave in place.
     */
    public boolean isFullScreenFired() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->isFullScreenFired()Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->isFullScreenFired()Z");
        boolean isFullScreenFiredImpl = isFullScreenFiredImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->isFullScreenFired()Z");
        return isFullScreenFiredImpl;
    }

    /**
     * True once onPreparedImpl has dispatched the impression.
     */
    public boolean isImpressionFired() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->isImpressionFired()Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->isImpressionFired()Z");
        boolean isImpressionFiredImpl = isImpressionFiredImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->isImpressionFired()Z");
        return isImpressionFiredImpl;
    }

    /**
     * Reflects the constructor argument or a later setIsRewardedVideo call.
     */
    public boolean isRewardedVideo() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->isRewardedVideo()Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->isRewardedVideo()Z");
        boolean isRewardedVideoImpl = isRewardedVideoImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->isRewardedVideo()Z");
        return isRewardedVideoImpl;
    }

    /**
     * Reports whether the progress loop has already dispatched the second quartile.
     */
    public boolean isSecondQuartileHandled() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->isSecondQuartileHandled()Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->isSecondQuartileHandled()Z");
        boolean isSecondQuartileHandledImpl = isSecondQuartileHandledImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->isSecondQuartileHandled()Z");
        return isSecondQuartileHandledImpl;
    }

    /**
     * Reports the isStartFired flag that gates the prepared event in onPreparedImpl.
     */
    public boolean isStartFired() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->isStartFired()Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->isStartFired()Z");
        boolean isStartFiredImpl = isStartFiredImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->isStartFired()Z");
        return isStartFiredImpl;
    }

    /**
     * Reports whether the progress loop has already dispatched the third quartile.
     */
    public boolean isThirdQuartileHandled() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->isThirdQuartileHandled()Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->isThirdQuartileHandled()Z");
        boolean isThirdQuartileHandledImpl = isThirdQuartileHandledImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->isThirdQuartileHandled()Z");
        return isThirdQuartileHandledImpl;
    }

    /**
     * Registered in initImpl. The MediaPlayer calls it when playback reaches the end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->onCompletion(Landroid/media/MediaPlayer;)V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->onCompletion(Landroid/media/MediaPlayer;)V");
        onCompletionImpl(mediaplayer);
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->onCompletion(Landroid/media/MediaPlayer;)V");
    }

    /**
     * Returns false when the SDK check fails, and false from onErrorImpl otherwise, so the error
     * always stays unhandled.
     */
    @Override
    public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->onError(Landroid/media/MediaPlayer;II)Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->onError(Landroid/media/MediaPlayer;II)Z");
        boolean onErrorImpl = onErrorImpl(mediaplayer, what, extra);
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->onError(Landroid/media/MediaPlayer;II)Z");
        return onErrorImpl;
    }

    /**
     * Measures the view as 0 by 0 when the SDK check fails, so the view takes up no layout space.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            setMeasuredDimension(0, 0);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Registered in initImpl and called once preparation of the URI finishes. This is where
     * impression tracking and the progress loop begin.
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->onPrepared(Landroid/media/MediaPlayer;)V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->onPrepared(Landroid/media/MediaPlayer;)V");
        onPreparedImpl(mediaplayer);
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->onPrepared(Landroid/media/MediaPlayer;)V");
    }

    /**
     * Registered in initImpl and called for every touch event on this view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionevent) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->onTouch(Landroid/view/View;Landroid/view/MotionEvent;)Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->onTouch(Landroid/view/View;Landroid/view/MotionEvent;)Z");
        boolean onTouchImpl = onTouchImpl(view, motionevent);
        StartTimeStats.getInstance()
                .stopMeasure("Lcom/smaato/soma/video/VASTView;->onTouch(Landroid/view/View;Landroid/view/MotionEvent;)Z");
        return onTouchImpl;
    }

    /**
     * Stores the value only. Nothing in this class reads it except the getters.
     */
    public void setAutoCloseDuration(int duration) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->setAutoCloseDuration(I)V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->setAutoCloseDuration(I)V");
        setAutoCloseDurationImpl(duration);
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->setAutoCloseDuration(I)V");
    }

    /**
     * Protected, so only subclasses and the same package can change the rewarded flag after
     * construction.
     */
    protected void setIsRewardedVideo(boolean value) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->setIsRewardedVideo(Z)V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->setIsRewardedVideo(Z)V");
        setIsRewardedVideoImpl(value);
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->setIsRewardedVideo(Z)V");
    }

    /**
     * Passing null removes the callback, which destroyImpl does through the Impl setter.
     */
    public void setOnVideoFinishedPlaying(OnVideoFinishedPlaying onVideoFinishedPlaying) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->setOnVideoFinishedPlaying(Lcom/smaato/soma/video/VASTView$OnVideoFinishedPlaying;)V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato",
                "Lcom/smaato/soma/video/VASTView;->setOnVideoFinishedPlaying(Lcom/smaato/soma/video/VASTView$OnVideoFinishedPlaying;)V");
        setOnVideoFinishedPlayingImpl(onVideoFinishedPlaying);
        StartTimeStats.getInstance().stopMeasure(
                "Lcom/smaato/soma/video/VASTView;->setOnVideoFinishedPlaying(Lcom/smaato/soma/video/VASTView$OnVideoFinishedPlaying;)V");
    }

    /**
     * Passing null is allowed and is what destroyImpl does. It does not change the video URI
     * already given to the player.
     */
    public void setVastAd(VASTAd vastad) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->setVastAd(Lcom/smaato/soma/internal/vast/VASTAd;)V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato",
                "Lcom/smaato/soma/video/VASTView;->setVastAd(Lcom/smaato/soma/internal/vast/VASTAd;)V");
        setVastAdImpl(vastad);
        StartTimeStats.getInstance().stopMeasure(
                "Lcom/smaato/soma/video/VASTView;->setVastAd(Lcom/smaato/soma/internal/vast/VASTAd;)V");
    }

    /**
     * Forwards to the dispatcher. The constructor calls this, so when the SDK check fails the
     * constructor's listener is never attached.
     */
    public void setVastAdListener(@Nullable VASTAdListener vastadlistener) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->setVastAdListener(Lcom/smaato/soma/video/VASTAdListener;)V");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato",
                "Lcom/smaato/soma/video/VASTView;->setVastAdListener(Lcom/smaato/soma/video/VASTAdListener;)V");
        setVastAdListenerImpl(vastadlistener);
        StartTimeStats.getInstance().stopMeasure(
                "Lcom/smaato/soma/video/VASTView;->setVastAdListener(Lcom/smaato/soma/video/VASTAdListener;)V");
    }

    /**
     * Overrides VideoView.start, so any caller starting playback, including VideoView internals,
     * goes through this gate and can recreate the Moat tracker.
     */
    @Override
    public void start() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/soma/video/VASTView;->start()V");
        // Playback still starts when the SDK check fails, but without Moat tracking and without
        // timing.
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            super.start();
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/soma/video/VASTView;->start()V");
        startImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/soma/video/VASTView;->start()V");
    }
}
