/*
 * Plays a video line item in a SurfaceView driven by a MediaPlayer, and handles its reporting and
 * closing. loadAd must run first, because it creates the main-thread handler and the view; the
 * view's constructor usually starts preparing the player right away. The delegate hears about load
 * success or failure. After showAd, visibility callbacks resume or pause playback, and a
 * one-second timer on the handler reports quartile progress. On completion, an incentivized ad
 * grants credit and may show a congrats overlay. destroyAd sends a stop report for unfinished
 * playback and releases everything. The outer adapter and the nested view share the completion,
 * pause and saved-position fields.
 */
package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.MediaController;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Adapter for a line item whose payload is a video URL. The nested view owns the MediaPlayer,
 * while this class owns reporting, the close flow and the quartile timer.
 */
class VideoCreativeAdapter extends BaseCreativeAdapter {
    private static final String LOG_TAG = VideoCreativeAdapter.class.getSimpleName();

    private VideoCreativeAdapterVideoView mVideoView;
    private Handler mMainHandler;
    /**
     * Set once the player's completion callback has run. After that, getCurrentPosition returns
     * the full duration and destroyAd sends no stop report.
     */
    private boolean mHasCompleted = false;
    /**
     * Set only after an incentivized ad's completion has credited the delegate. Until then,
     * requestClose shows the confirm dialog instead of closing.
     */
    private boolean mIncentivizedCreditGranted = false;
    /**
     * Created on the first close request for an incentivized ad and reused after that. destroyAd
     * dismisses it and clears it.
     */
    private AlertDialog mConfirmDismissDialog = null;

    /**
     * Shared with the nested view: pauseVideo and the view's pause() set it, resumeVideo clears
     * it, and onPrepared skips auto-start while it is set.
     */
    private boolean mIsPaused = false;
    /**
     * Position in ms saved when the surface is destroyed, because the player is released at that
     * point. Zero means nothing is saved. destroyAd prefers this value over the live position,
     * then resets it.
     */
    private final AtomicLong mVideoStopPosition = new AtomicLong(0);

    // When startPeriodicTimer is called, a runnable is stored here and run
    // immediately. The runnable both triggers onPeriodicTimerTick and posts a
    // delayed copy of itself to mMainHandler (to trigger the next run).
    // If cancelPeriodicTimer is called then this variable will be nulled out and no
    // more recursive calls will be triggered.
    private Runnable mPeriodicRunnable;

    /**
     * Index of the last quartile sent. It starts at -1, so the first tick at position 0 sends
     * quartile 0.
     */
    private int mLastQuartileReported = -1;

    /**
     * Only hands the arguments to the base class; the view and handler are created later in
     * loadAd.
     */
    VideoCreativeAdapter(final LineItem ad, final CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(ad, delegate, reportService);
    }

    @Override
    public AdValidation validateAd() {
        AdValidation validation = super.validateAd();

        // When the base check already failed, its result is returned as is and the payload is not
        // examined.
        if (!validation.isValid()) {
            return validation;
        }

        // Only the error message is set on the object the base check returned.
        if (!URLUtil.isValidUrl(mContent.getPayload())) {
            validation.errorMessage = "VIDEO payload is not a valid URL";
        }

        return validation;
    }

    @Override
    public View getContent() {
        // Null before loadAd and after destroyAd.
        return mVideoView;
    }

    @Override
    public void loadAd(Context activityContext) {
        if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Load Ad");

        // Every periodic tick is posted to this main-looper handler, so loadAd must come before
        // showAd or any visibility callback.
        mMainHandler = new Handler(activityContext.getMainLooper());
        // The constructor already calls initializeMediaPlayer. On most platforms that creates the
        // player and starts asynchronous preparation, and onPrepared reports the load later.
        mVideoView = new VideoCreativeAdapterVideoView(activityContext);

        // use an ID derived from the view's hash code, kept positive
        int id = mVideoView.hashCode();
        // Negation keeps the id positive; for example, a hash of -1234 gives id 1234.
        id = id < 0 ? -id : id;
        mVideoView.setId(id);

        // On the excluded platform versions no player exists until a surface is created, so the
        // load is reported right away. mHasLoaded is cleared so that onPrepared does not report it
        // again.
        if (!canPrepareEarly()) {
            // Since mVideoView.initializeMediaPlayer wasn't called for this
            // platform, we'll need to manually report that the ad has loaded.
            mVideoView.mHasLoaded = false;
            mDelegate.onLoadedAd(this);
        } else {
            // A null player here means initializeMediaPlayer released it, for example after
            // setDataSource threw IOException. The failure is reported, and mHasLoaded is cleared
            // so a later preparation cannot also report a load.
            if (mVideoView.mMediaPlayer == null) {
                mVideoView.mHasLoaded = false;
                mDelegate.onFailedToLoadAd(VideoCreativeAdapter.this, "not able to create MediaPlayer");
            }
        }
    }

    @Override
    public void showAd(AdContainer c) {
        if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Show Ad");
        // Kept for the close flow and for showing the congrats overlay when an incentivized video
        // completes.
        mContainer = c;
        c.showAd(mVideoView);
    }

    @Override
    public void destroyAd() {
        if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Destroy Ad");

        super.destroyAd();

        // If the user had not already completed the video, report stop
        if (!mHasCompleted && ((mVideoView != null && mVideoView.getCurrentPosition() != 0) || mVideoStopPosition.get() != 0)) {

            // The saved position wins, because once the surface is gone the player has been
            // released. With nothing saved and a live position of 15500 ms, pos is 15500.
            long pos = mVideoStopPosition.get();
            if (pos == 0) {
                pos = mVideoView.getCurrentPosition();
            }

            // Both default to 0, so a stop report is still sent if the lookups throw.
            long regularizedPos = 0;
            long regularizedRemaining = 0;
            try {
                // Integer division turns ms into whole seconds: pos 15500 with duration 30000
                // gives 15 s played and 14 s remaining.
                regularizedPos = pos / 1000;
                regularizedRemaining = (mVideoView.getDuration() - pos) / 1000;
            } catch (Exception e) {
                AdLog.e(LOG_TAG, "Could not get video position or remaining for reportStop", e);
            }
            mReportService.reportStop(mAd, regularizedPos, regularizedRemaining);
        }
        // Cleared so that a later load or destroy starts from nothing saved.
        mVideoStopPosition.set(0);

        if (mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }

        if (mVideoView != null) {
            // stopPlayback stops a prepared player and then releases it.
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        mContainer = null;

        if (mMainHandler != null) {
            // A null token removes every pending post, including the next periodic tick.
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
    
        if (mPeriodicRunnable != null) {
            mPeriodicRunnable = null;
        }
    }

    @Override
    public void requestClose() {
        // Close requests are ignored until showAd has set the container.
        if (mContainer != null) {
            if (isIncentivized() && !mIncentivizedCreditGranted) {
                // Show confirm dismiss dialog

                if (mConfirmDismissDialog == null) {
                    // The first listener closes anyway; if the video is unfinished, it first
                    // reports the current second as the stop time and as a confirmed cancel. The
                    // second listener reports a declined cancel and resumes playback.
                    mConfirmDismissDialog = getConfirmDismissDialog(mContainer.getContext(), mAd,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (!mHasCompleted && mVideoView != null) {
                                        mReportService.reportActivityStopTime(mAd, mVideoView.getCurrentPosition() / 1000);
                                        mReportService.reportActivityCancelDialog(mAd, mVideoView.getCurrentPosition()
                                                / 1000, true);
                                    }
                                    close();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mReportService.reportActivityCancelDialog(mAd, mVideoView.getCurrentPosition() / 1000, false);
                                    mVideoView.start();
                                }
                            });
                }

                // The video is paused behind the dialog; pause() records the position so the later
                // start() can seek back to it.
                mConfirmDismissDialog.show();
                mVideoView.pause();
            } else {
                // A non-incentivized ad, or one already credited, closes at once.
                close();
            }
        }
    }

    private void close() {
        if (mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    @Override
    public void onAdVisible() {
        // Becoming visible resumes playback and restarts the quartile timer; becoming hidden
        // pauses both.
        resumeVideo();
    }

    @Override
    public void onAdHidden() {
        pauseVideo();
    }

    @Override
    public void doExplicitClick() {
        doClick();
    }

    private void resumeVideo() {
        // A finished non-incentivized ad closes when it becomes visible again. An incentivized one
        // stays open; dismissing its congrats view closes it.
        if (mHasCompleted && !isIncentivized()) {
            close();
        }

        // Resume
        if (mIsPaused) {
            mIsPaused = false;
        }
        if (mVideoView != null && !mHasCompleted) {

            // start quartile tracking before resuming playback
            startPeriodicTimer();

            mVideoView.start();
        }

    }

    private void pauseVideo() {
        if (!mIsPaused) {
            mIsPaused = true;
        }
        // After completion there is nothing to pause, and reportVideoComplete has already
        // cancelled the timer.
        if (!mHasCompleted) {
            if (mVideoView != null) {
                mVideoView.pause();
            }

            cancelPeriodicTimer();
        }
    }

    private void startPeriodicTimer() {
    	// The guard keeps at most one tick chain alive, so repeated resumes do not double the
    	// reporting.
    	if (mPeriodicRunnable == null) {
    		if (AdLog.isEnabled()) {
    			AdLog.d(LOG_TAG, "Starting Quartile Periodic Timer");
    		}
    		// The runnable only calls the tick; the tick reposts it, which forms a one-second
    		// loop.
    		mPeriodicRunnable = new Runnable() {
                @Override
                public void run() {
                    onPeriodicTimerTick();
                }
            };
            // The first tick runs synchronously, before playback starts.
            mPeriodicRunnable.run();
    	}
    }
    
	private void onPeriodicTimerTick() {
		// Quartile length in ms. It is 0 before preparation, when the cached duration is still 0,
		// and that skips reporting.
		int quartileDurationMs = mVideoView != null ? mVideoView.getDuration() / 4 : 0;
        if (mVideoView != null && mVideoView.isPlaying() && quartileDurationMs > 0) {
            // calculate the quartile
            int quartile = mVideoView.getCurrentPosition() / quartileDurationMs;
            if (quartile > mLastQuartileReported) {
                // Sends every quartile passed since the last tick, in order: with last -1 and
                // quartile 2, it sends 0, 1 and 2.
                for (int i = mLastQuartileReported; i < quartile; i++) {
                    mLastQuartileReported += 1;
                    mReportService.reportQuartile(mAd, mLastQuartileReported);
                }
            }
        }

        // Reposts only while the timer is active; cancelPeriodicTimer nulls the field, which ends
        // the loop.
        if (mPeriodicRunnable != null) {
            // Run again in a bit
        	mMainHandler.postDelayed(mPeriodicRunnable, 1000);
        }
	}
    
    private void reportVideoComplete() {
        // make sure we catch up on the quartiles
		while (mLastQuartileReported < 4) {
			mLastQuartileReported += 1;
			mReportService.reportQuartile(mAd, mLastQuartileReported);
		}

		cancelPeriodicTimer();
	}

    private void cancelPeriodicTimer() {
    	// Removing the callback drops the pending tick, and nulling the field stops a tick already
    	// running from reposting.
    	if (mPeriodicRunnable != null) {
    		if (AdLog.isEnabled()) {
    			AdLog.d(LOG_TAG, "Stopping Quartile Periodic Timer");
    		}
            mMainHandler.removeCallbacks(mPeriodicRunnable);
            mPeriodicRunnable = null;
    	}
    }

    private boolean isIncentivized() {
        return mAd.isIncentivized();
    }

    /**
     * True on every platform except the four listed versions. On those, the view constructor
     * creates no player and loadAd reports the load itself.
     */
    private boolean canPrepareEarly() {
        // on these platform versions the media player is only
        // initialized once a surface is available
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR1
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR2
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO;
    }

    @Override
    public boolean isSafeToRotate() {
        return false;
    }

    /**
     * SurfaceView that drives a MediaPlayer through the MediaPlayerControl interface. The player
     * is created in the constructor, or at surface creation on the excluded versions. It is
     * released and re-created whenever the surface is destroyed. Playback begins only once it is
     * prepared, the surface exists and the view is shown.
     */
    private class VideoCreativeAdapterVideoView extends SurfaceView implements MediaController.MediaPlayerControl {
        private final String VIEW_LOG_TAG = VideoCreativeAdapterVideoView.class.getSimpleName();

        /**
         * Null before creation, after release and after a setup failure.
         */
        private MediaPlayer mMediaPlayer;
        /**
         * Pending start request. shouldStart and pause() set it; it is cleared when playback
         * begins or the player is released.
         */
        private boolean mShouldStart = false;
        private boolean mSurfaceCreated = false;
        /**
         * onPrepared reports the load only while this is true and then clears it, so a player
         * re-created after surface loss does not report a second load.
         */
        private boolean mHasLoaded = true;
        private int mCurrentBufferPercentage;
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        /**
         * Latest surface size from surfaceChanged; start() compares it with the video size.
         */
        private int mSurfaceWidth = 0;
        private int mSurfaceHeight = 0;
        /**
         * Set by onPrepared and cleared by release; isInitialized depends on it.
         */
        private boolean mWasPrepared;
        /**
         * Position in ms saved by pause(). start() seeks back to it, seekTo clears it, and
         * getCurrentPosition returns it while the player is unprepared.
         */
        private int mPausedPosition;
        /**
         * Duration cached at preparation. It keeps its last value after release, so reports sent
         * after surface loss still have it.
         */
        private int mDuration;
        
        public VideoCreativeAdapterVideoView(final Context c) {
            super(c);

            // Resets the outer adapter's pause flag, because loadAd builds a new view each time.
            mIsPaused = false;
            mWasPrepared = false;
            mPausedPosition = 0;
            mDuration = 0;

            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();

            // Push buffers are set for video on older platforms; newer platforms set the surface
            // type themselves.
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (AdLog.isEnabled()) AdLog.v(VIEW_LOG_TAG, "Surface Destroyed");
                    // Clearing this makes start() wait until a new surface exists.
                    mSurfaceCreated = false;

                    // release the video player so a new one can be initialized
                    // when another (possibly different) surface is available
                    if (mVideoView != null) {
                        // save off the position for stop reporting
                        mVideoStopPosition.set(mVideoView.getCurrentPosition());
                        // Releasing loses the player's position, which is why it was saved just
                        // above. A new undisplayed player is then created, except on the excluded
                        // versions, where creation waits for surfaceCreated.
                        mVideoView.release();

                        mVideoView.initializeMediaPlayer(mVideoView.getContext(), null);
                    }

                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (AdLog.isEnabled()) AdLog.v(VIEW_LOG_TAG, "Surface Created");

                    Surface surface = holder.getSurface();
                    if (surface == null) {
                        return;
                    }
                    
                    // Below API 14 the validity check is skipped, and the surface is used even if
                    // it reports invalid.
                    boolean hasThirdPartyIssues = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
                    
                    // On API 14 and above, bail on an invalid surface and
                    // wait for subsequent surface updates
                    boolean shouldCheckValidity = !surface.isValid() && !hasThirdPartyIssues;
                    
                    if (shouldCheckValidity) {
                        return;
                    }

                    mSurfaceCreated = true;

                    // With an existing player this only attaches the display; otherwise it creates
                    // a player bound to the holder.
                    mVideoView.initializeMediaPlayer(mVideoView.getContext(), holder);

                    shouldStart();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                    if (AdLog.isEnabled()) AdLog.v(VIEW_LOG_TAG, "Surface Changed");

                    // Surface size is recorded only while a player exists and the video is
                    // unfinished.
                    if (mMediaPlayer != null && !mHasCompleted) {
                        mSurfaceWidth = w;
                        mSurfaceHeight = h;

                        shouldStart();
                    }
                }
            });

            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch counts as a click; returning false lets the event continue to
                    // other handling.
                    doClick();
                    return false;
                }
            });
            
            initializeMediaPlayer(c, null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Keeps the video's aspect ratio inside the space it is given. With a 1280x720 video
            // and 1080x1920 of space, 1280*1920 exceeds 1080*720, so the height becomes
            // 1080*720/1280 = 607 and the width stays 1080.
            int width = resolveAdjustedSize(mVideoWidth, widthMeasureSpec);
            int height = resolveAdjustedSize(mVideoHeight, heightMeasureSpec);
            if (mVideoWidth > 0 && mVideoHeight > 0) {

                if (mVideoWidth * height > width * mVideoHeight) {
                    height = width * mVideoHeight / mVideoWidth;
                } else if (mVideoWidth * height < width * mVideoHeight) {
                    width = height * mVideoWidth / mVideoHeight;
                }
            }
            setMeasuredDimension(width, height);
        }

        /**
         * Bounds the desired size by the spec mode; for example, a desired 1280 under AT_MOST 1080
         * gives 1080.
         */
        private int resolveAdjustedSize(int desiredSize, int measureSpec) {
            int result = desiredSize;
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);

            switch (specMode) {
            case MeasureSpec.UNSPECIFIED: // Parent imposes no limit, use the desired size
                result = desiredSize;
                break;

            case MeasureSpec.AT_MOST: // Parent says we can be as big as we want, up to specSize. Don't be
                                      // larger than specSize
                result = Math.min(desiredSize, specSize);
                break;

            case MeasureSpec.EXACTLY: // No choice. Do what we are told.
                result = specSize;
                break;
            }
            return result;
        }

        private void initializeMediaPlayer(final Context context, SurfaceHolder holder) {
            // On the excluded versions, no player is created until a surface holder is given.
            if (!canPrepareEarly() && holder == null) {
                return;
            }

            // Because this Surface can be discarded and reacquired at any point from the surface lifecycle,
            // our media player doesn't always get a valid Surface context when
            // it is initialized, so we only attach the display when a holder is given.
            
            // If the media player already exists and a surface holder
            // is available, set the holder.

            if (mMediaPlayer != null) {
                // An existing player is never prepared again here; it only gains the display when
                // a holder is given.
                if (holder != null) {
                    mMediaPlayer.setScreenOnWhilePlaying(true);
                    mMediaPlayer.setDisplay(holder);
                }
                return;
            }
            if (AdLog.isEnabled()) AdLog.d(VIEW_LOG_TAG, "Initializing Media Player");

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                mMediaPlayer.setDataSource(context, Uri.parse(mContent.getPayload()));
            } catch (IOException e) {
                if (AdLog.isEnabled()) AdLog.e(VIEW_LOG_TAG, "Unable to set video URI: " + e.getMessage());
                // Release nulls the player. When this happens during construction, loadAd sees
                // null and reports the failure.
                release();
                return;
            }

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer vmp) {
                    // Completion is handled only once, even if the callback fires again.
                    if (mHasCompleted) {
                        return;
                    }

                    if (AdLog.isEnabled()) AdLog.d(VIEW_LOG_TAG, "onCompletion()");

                    reportVideoComplete();

                    // For incentivized ads: dismiss any confirm dialog, show the congrats overlay
                    // if the localization map has a non-empty congratsMsg, then credit the
                    // delegate.
                    if (isIncentivized()) {

                        // Automatically dismiss the confirm dialog
                        if (mConfirmDismissDialog != null) {
                            mConfirmDismissDialog.dismiss();
                        }

                        // Show congrats dialog
                        Map<String, String> localizationMap = mAd.getWatchToEarnLocalizationMap();
                        String congratsText = localizationMap.get("congratsMsg");
                        if (!TextUtils.isEmpty(congratsText)) {
                            IncentivizedCongratsView congratsView = new IncentivizedCongratsView(context,
                                    new IncentivizedCongratsView.CongratsViewDelegate() {

                                        @Override
                                        public void onViewDismissed() {
                                            // Dismissing the congrats view closes the ad.
                                            close();
                                        }

                                    });
                            congratsView.loadData(localizationMap);

                            mContainer.showAdOverlay(congratsView);
                        }

                        // Notify the delegate that the incentivized credit was earned
                        mDelegate.onIncentivizedAdCredit();

                        mIncentivizedCreditGranted = true;
                    }

                    mHasCompleted = true;
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (AdLog.isEnabled()) AdLog.d(VIEW_LOG_TAG, "Encountered an error with the video (what:" + what + ", extra:"
                            + extra + ")");

                    // Notify delegate of error
                    if (mDelegate != null) {
                        // Any player error, including one during playback, is reported as a load
                        // failure.
                        mDelegate.onFailedToLoadAd(VideoCreativeAdapter.this, "video error (what:" + what + ", extra:"
                                + extra + ")");
                    }

                    // release the player; returning true keeps onCompletion from being called
                    release();

                    return true;
                }
            });

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (AdLog.isEnabled()) AdLog.v(VIEW_LOG_TAG, "Media Player Prepared");

                    // isInitialized reads this flag before any call into the player.
                    mWasPrepared = true;

                    // save the state going forward so we don't have to
                    // continue calling into the media player
                    mDuration = mMediaPlayer.getDuration();

                    mVideoWidth = mMediaPlayer.getVideoWidth();
                    mVideoHeight = mMediaPlayer.getVideoHeight();
                    // start() requires the surface size to match the video size, so the buffer is
                    // fixed to the video's size.
                    if (mVideoWidth > 0 && mVideoHeight > 0) {
                        // Lock in the video resolution
                        getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                    }

                    // start if all conditions are met; if a request was made for
                    // the ad to be paused before it was prepared, don't start yet
                    if (!mIsPaused) {
                        shouldStart();
                    }

                    // A player re-created after surface loss on a finished video jumps to its end.
                    if (mHasCompleted) {
                        // ensure that the video progress is reported as having completed
                        AdLog.d(VIEW_LOG_TAG, "seeking to " + mDuration + " because we were complete");
                        seekTo(mDuration);
                    }

                    if (mDelegate != null && mHasLoaded) {
                        mHasLoaded = false;
                        mDelegate.onLoadedAd(VideoCreativeAdapter.this);
                    }
                }
            });

            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                    // Dimensions are read from the player, not from the callback arguments.
                    mVideoWidth = mp.getVideoWidth();
                    mVideoHeight = mp.getVideoHeight();

                    // If the surface dimensions don't match the video dimensions,
                    // lock in the video resolution
                    if (mVideoWidth > 0 && mVideoHeight > 0) {
                        if (mVideoWidth != mSurfaceWidth || mVideoHeight != mSurfaceHeight) {
                            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                        }
                    }
                }
            });

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // The buffer percentage is stored only once the player is prepared.
                    if (isInitialized()) {
                        mCurrentBufferPercentage = percent;
                    }
                }
            });

            if (holder != null) {
                mMediaPlayer.setDisplay(holder);
                mMediaPlayer.setScreenOnWhilePlaying(true);
            }

            try {
                // Preparation is asynchronous, and onPrepared or onError reports the outcome. An
                // IllegalStateException releases the player instead.
                mMediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                release();
            }
        }

        /**
         * Records the request and then tries at once; start() may defer it to a later surface or
         * preparation callback.
         */
        private void shouldStart() {
            if (mMediaPlayer == null) {
                return;
            }

            // flag that playback should start once all
            // conditions are met, then try to start
            mShouldStart = true;

            start();
        }

        @Override
        public void start() {

            // Calls with no pending request do nothing, so resumeVideo's direct call only resumes
            // after pause() or shouldStart has set the flag.
            if (!mShouldStart) {
                return;
            }

            // we really can't start a media player
            // until it's in the prepared state
            // and has a surface to draw into

            if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && mSurfaceCreated && isShown() && mWasPrepared) {
                
            	// if the video size differs from the surface
            	// we'll bail out and wait for a later surface change
            	if (mVideoWidth != 0 && mVideoHeight != 0 && mVideoWidth != mSurfaceWidth
                        || mVideoHeight != mSurfaceHeight) {
                    return;
                }
                
            	// Resumes from the position saved by pause(); seekTo then clears it so the seek
            	// happens only once.
            	if (mPausedPosition > 0) {
                    AdLog.d(VIEW_LOG_TAG, "seeking to " + mPausedPosition + " because we were paused");
                    seekTo(mPausedPosition);
                }
            	
                mMediaPlayer.start();

                // Cleared only once playback actually begins; otherwise later callbacks retry.
                mShouldStart = false;
            }
        }

        @Override
        public void pause() {
            // Only a playing player is paused. Setting mShouldStart keeps a resume pending for the
            // next start().
            if (isPlaying()) {
                mPausedPosition = mMediaPlayer.getCurrentPosition();
                mMediaPlayer.pause();
                mShouldStart = true;
                mIsPaused = true;
            }
        }

        // force the media player to release its resources
        private void release() {
            if (isInitialized()) {
                mMediaPlayer.reset();
            }

            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
                // Clearing the flags makes isInitialized false, so position queries fall back to
                // mPausedPosition and start() waits for a new preparation.
                mShouldStart = false;
                mWasPrepared = false;
            }
        }

        public void stopPlayback() {
            if (isInitialized()) {
                mMediaPlayer.stop();
            }

            release();
        }

        private boolean isInitialized() {
            // we may have successfully instantiated a media player,
            // but since it will throw an illegal state exception
            // if it doesn't have a datasource or hasn't been prepared,
            // we favor our flag over the media player's internal state
            return mMediaPlayer != null && mWasPrepared;
        }

        @Override
        public int getDuration() {
            // return whatever we have last persisted
            return mDuration;
        }

        @Override
        public int getCurrentPosition() {
            // A finished video reports its full duration. An unprepared player reports the paused
            // position, which is 0 if it was never paused.
            if (mHasCompleted) {
                return mDuration;
            } else if (isInitialized()) {
                return mMediaPlayer.getCurrentPosition();
            } else {
                return mPausedPosition;
            }
        }

        @Override
        public void seekTo(int pos) {
            // Ignored before preparation. Clearing the paused position stops start() from seeking
            // back again.
            if (isInitialized()) {
                mMediaPlayer.seekTo(pos);
                mPausedPosition = 0;
            }
        }

        @Override
        public boolean isPlaying() {
            return isInitialized() ? mMediaPlayer.isPlaying() : false;
        }

        @Override
        public int getBufferPercentage() {
            return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            // Seeking is reported as unavailable through the control interface, although seekTo
            // works internally.
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        @Override
        public int getAudioSessionId() {
            // Returns 0 when there is no player.
            return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0; 
        }
    }
}
