/*
 * Plays one video URI inside a RelativeLayout and reports playback milestones to a delegate: load,
 * load failure, quartiles 0 to 4, completion, and an early stop with elapsed and remaining
 * seconds. The inner VideoPlayerView owns the MediaPlayer and creates and releases it along with
 * the drawing surface. Playback begins only when the player is prepared, the surface exists, the
 * view is shown and a start is pending. The player's listeners call back into the outer view.
 * After the first load, a main-thread Handler checks the position every 100 ms to emit quartiles
 * until completion, and stop cancels those checks before releasing the player.
 */
package com.meldelix.sdk.mobileads.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.IOException;

public class ZAPVideoView extends RelativeLayout {
    private static final String LOG_TAG = ZAPVideoView.class.getSimpleName();
    /**
     * Index of the next quartile to report, from 0 up to 5 once quartile 4 is reported. It only
     * ever increases, so each index is reported at most once; stop() uses a value of 4 or below to
     * mean playback ended early.
     */
    private int mQuartile;
    /**
     * Bound to the main looper so the progress runnable runs on the UI thread;
     * removeCallbacksAndMessages(null) on it cancels every pending check.
     */
    private Handler mHandler;
//  ========================================================================================================================================================================== //
//  Delegate
// ========================================================================================================================================================================== //
    
    protected final ZAPVideoViewDelegate mDelegate;
    
    
    // ========================================================================================================================================================================== //
    //  Video View
// ========================================================================================================================================================================== //
    
    protected final VideoPlayerView mVideoView;
    
    
// ========================================================================================================================================================================== //
//  Constructor
// ========================================================================================================================================================================== //
    
    public ZAPVideoView(Context context, final ZAPVideoViewDelegate delegate, Uri videoURL) {
        super(context);
        this.mDelegate = delegate;
        this.mHandler = new Handler(context.getMainLooper());
        
        // The child fills this layout and is centered; its onMeasure then shrinks one side to the
        // video's aspect ratio, so the centered result is letterboxed.
        this.mVideoView = new VideoPlayerView(context, videoURL);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(this.mVideoView, layoutParams);
    }
    
    /**
     * Runs only for the player's first preparation, because onPrepared guards it with mHasLoaded.
     * After notifying the delegate it schedules the first progress check 100 ms later.
     */
    protected void onVideoLoad() {
        if (this.mDelegate != null) {
            this.mDelegate.onVideoDidLoad(this);
        }
        
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run () {
                final int currentPosition = ZAPVideoView.this.mVideoView.getCurrentPosition();
                // Passing the runnable itself lets onVideoProgress post the same object again for
                // the next check.
                ZAPVideoView.this.onVideoProgress(this, currentPosition);
            }
        }, 100);
    }
    
    /**
     * Called when the data source cannot be set and from the player's error listener; pending
     * progress checks are cancelled before the delegate is told.
     */
    protected void onVideoLoadFailed() {
        this.mHandler.removeCallbacksAndMessages(null);
        if (this.mDelegate != null) {
            this.mDelegate.onVideoFailedToLoad(this);
        }
    }
    
    /**
     * The quartile index is the position divided by a quarter of the duration. With a duration of
     * 20000 ms a quarter is 5000, so a position of 12300 gives index 2; if mQuartile was 0,
     * quartiles 0, 1 and 2 are reported and mQuartile ends at 3. The first check at position 0
     * reports quartile 0. Nothing is reported while the duration is still 0.
     */
    protected void onVideoProgress(final Runnable runnable, final int currentPosition) {
        if (this.mVideoView.getDuration() > 0) {
            final int quartileIndex = currentPosition / (this.mVideoView.getDuration() / 4);
            while (this.mQuartile <= quartileIndex) {
                Log.d(LOG_TAG, "Report quartile " + this.mQuartile);
                this.mDelegate.videoReportQuartile(this.mQuartile);
                ++this.mQuartile;
            }
        }
        // Checks continue until completion, after which getCurrentPosition reports the full
        // duration.
        if (!this.mVideoView.mHasCompleted) {
            this.mHandler.removeCallbacksAndMessages(this);
            // The same runnable is posted again for another check 100 ms later.
            this.mHandler.postDelayed(runnable, 100);
        }
    }
    
    /**
     * Sends any quartiles the 100 ms checks had not reached, so every index up to 4 is reported by
     * the end. If checks last reported 2, this loop reports 3 and 4.
     */
    protected void onVideoCompleted() {
        if (this.mDelegate != null) {
            this.mDelegate.onVideoDidComplete(this);
        }

        while (this.mQuartile <= 4) {
            Log.d(LOG_TAG, "Report quartile " + this.mQuartile);
            this.mDelegate.videoReportQuartile(this.mQuartile);
            ++this.mQuartile;
        }
    }
    
    /**
     * The inner start clears the paused flag but plays only when a start is pending. A call made
     * before the player is ready is followed later by shouldStart, which starts playback on its
     * own.
     */
    public void start() {
        this.mVideoView.start();
    }
    
    public void pause() {
        this.mVideoView.pause();
    }
    
    /**
     * Reports a stop only if quartile 4 was not yet sent. Seconds are truncated: a position of
     * 7800 ms in a 30500 ms video reports 7 elapsed and 23 remaining (30 minus 7).
     */
    public void stop() {
        this.mHandler.removeCallbacksAndMessages(null);
        if (this.mQuartile <= 4) {
            final int currentSeconds = this.mVideoView.getCurrentPosition() / 1000;
            final int durationSeconds = this.mVideoView.getDuration() / 1000;
            final int remainingSeconds = durationSeconds - currentSeconds;
            Log.d(LOG_TAG, "Report stop " + currentSeconds + "/" + durationSeconds);
            this.mDelegate.videoReportStop(currentSeconds, remainingSeconds);
        }
        // Releasing saves the position first if the player is playing.
        this.mVideoView.stopPlayback();
        // Unless the view was paused, the saved position is cleared, so a later start plays from
        // the beginning. A paused view keeps its position.
        if (!this.mVideoView.isPaused()) {
            this.mVideoView.mPausedPosition = 0;
        }
    }
    
// ========================================================================================================================================================================== //
//  Video View
// ========================================================================================================================================================================== //
    
    public class VideoPlayerView extends SurfaceView implements MediaController.MediaPlayerControl {
        private final String VIEW_LOG_TAG = VideoPlayerView.class.getSimpleName();
        
// ========================================================================================================================================================================== //
//  Properties
// ========================================================================================================================================================================== //
        
        private final Uri mUrl;
        /**
         * A start is pending. Set by shouldStart and pause, and cleared once the player is started
         * or released. start() does nothing while this is false.
         */
        private boolean mShouldStart = false;
        private boolean mSurfaceCreated = false;
        /**
         * Set by pause and cleared by start. While true, shouldStart records a pending start but
         * does not play.
         */
        private boolean mIsPaused = false;
        /**
         * True from onPrepared until release. isInitialized requires it, so position, seek and
         * isPlaying fall back to saved values before preparation.
         */
        private boolean mWasPrepared = false;
        /**
         * Set once by the completion listener and not cleared by this code. It stops the progress
         * checks and makes getCurrentPosition report the duration.
         */
        private boolean mHasCompleted = false;
        /**
         * True until the first onPrepared, which clears it so onVideoLoad runs only once even when
         * the player is recreated after the surface is destroyed.
         */
        private boolean mHasLoaded = true;
        /**
         * Video size comes from the player, and surface size from surfaceChanged. start() holds
         * off until the two match.
         */
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        private int mSurfaceWidth = 0;
        private int mSurfaceHeight = 0;
        
        private MediaPlayer mMediaPlayer;
        
        private int mCurrentBufferPercentage;
        /**
         * Position in milliseconds to resume from. It is saved by pause and release while playing,
         * and cleared by seekTo and by stop when not paused.
         */
        private int mPausedPosition = 0;
        /**
         * Duration in milliseconds, 0 until prepared. It is cached so getDuration still answers
         * after the player is released.
         */
        private int mDuration = 0;
        
        
// ========================================================================================================================================================================== //
//  Initializers
// ========================================================================================================================================================================== //
        
        public VideoPlayerView(final Context context, Uri url) {
            super(context);
            this.mUrl = url;
            
            // Surface View
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.requestFocus();
            // Push-buffer surfaces are required for MediaPlayer video output on older Android
            // versions; newer versions ignore this setting.
            this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            
            final VideoPlayerView videoPlayer = this;
            
            // Ties the media player's lifecycle to the lifecycle of the surface.
            this.getHolder().addCallback(new SurfaceHolder.Callback() {
                
                // Once a valid surface exists, attach it to the media player and try to start.
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.v(VIEW_LOG_TAG, "Surface Created");
                    // Ignores a missing surface, and on Ice Cream Sandwich and later also an
                    // invalid one, so the player never gets an unusable display.
                    if (holder.getSurface() == null) { return; }
                    if (!holder.getSurface().isValid() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        return;
                    }
                    
                    VideoPlayerView.this.mSurfaceCreated = true;
                    // If the player was already created early, this only attaches the display;
                    // otherwise it creates and prepares the player with this surface.
                    videoPlayer.initializeMediaPlayer(videoPlayer.getContext(), holder);
                    VideoPlayerView.this.shouldStart();
                }
                
                // When the surface's format or size changes.
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.v(VIEW_LOG_TAG, "Surface Changed");
                    // Surface size is recorded only while a player exists and playback has not
                    // completed; start() compares it with the video size.
                    if (VideoPlayerView.this.mMediaPlayer != null && !VideoPlayerView.this.mHasCompleted) {
                        VideoPlayerView.this.mSurfaceWidth = width;
                        VideoPlayerView.this.mSurfaceHeight = height;
                        VideoPlayerView.this.shouldStart();
                    }
                }

                // When the surface has been destroyed.
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.v(VIEW_LOG_TAG, "Surface Destroyed");
                    VideoPlayerView.this.mSurfaceCreated = false;
                    if (videoPlayer != null) {
                        // release saves the position if the player is playing. A new player is
                        // then created without a display, where the platform allows, so it can
                        // prepare before the surface returns.
                        videoPlayer.release();
                        videoPlayer.initializeMediaPlayer(videoPlayer.getContext(), null);
                    }
                }
            });

            // Prepares early without a surface where canPrepareEarly allows it. Otherwise this
            // call returns at once and preparation waits for surfaceCreated.
            videoPlayer.initializeMediaPlayer(videoPlayer.getContext(), null);
        }
        /**
         * False on Froyo and the three Honeycomb API levels; on those, a player is created only
         * once a surface holder is available.
         */
        private boolean canPrepareEarly() {
            return (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB_MR1 && android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB_MR2 && android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.FROYO);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With a 1280x720 video and exact specs of 1080x1920, both sides first resolve to the
            // spec. Because 1280*1920 is greater than 1080*720, height becomes 1080*720/1280 =
            // 607, giving 1080x607. Before the video size is known, the size comes from the specs
            // alone.
            int width = resolveAdjustedSize(this.mVideoWidth, widthMeasureSpec);
            int height = resolveAdjustedSize(this.mVideoHeight, heightMeasureSpec);
                    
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
         * UNSPECIFIED keeps the desired size, AT_MOST caps it at the spec size, and EXACTLY uses
         * the spec size.
         */
        private int resolveAdjustedSize(int desiredSize, int measureSpec) {
            int result = desiredSize;
            int specMode = View.MeasureSpec.getMode(measureSpec);
            int specSize =  View.MeasureSpec.getSize(measureSpec);
            switch (specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;              
            case View.MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, specSize);
                break;
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
            }
            return result;
        }
        
        /**
         * Initialize the Media Player to get it ready for playback.
         */
        private void initializeMediaPlayer(final Context context, SurfaceHolder holder) {
            // Without early preparation, a player may only be created once there is a surface.
            if (!canPrepareEarly() && holder == null) {
                return;
            }

            // An existing player is never recreated here; it only gets the new display and keeps
            // the screen on while playing.
            if (mMediaPlayer != null) {
                if (holder != null) {
                    this.mMediaPlayer.setScreenOnWhilePlaying(true);
                    this.mMediaPlayer.setDisplay(holder);
                }
                return;
            }

            Log.d(VIEW_LOG_TAG, "Initializing Media Player");
            this.mMediaPlayer = new MediaPlayer();
            // With looping off, completion fires at the end of playback.
            this.mMediaPlayer.setLooping(false);
            this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                // On an I/O failure the delegate is told and the new player is released at once.
                this.mMediaPlayer.setDataSource(context, this.mUrl);
            } catch (final IOException exception) {
                Log.e(VIEW_LOG_TAG, "Unable to set video URI: " + exception.getMessage());
                ZAPVideoView.this.onVideoLoadFailed();
                VideoPlayerView.this.release();
                return;
            }

            this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer vmp) {
                    // Completion is handled only once, so quartiles and the delegate callback are
                    // not repeated.
                    if (VideoPlayerView.this.mHasCompleted) { return; }
                    Log.d(VIEW_LOG_TAG, "onCompletion()");
                    ZAPVideoView.this.onVideoCompleted();
                    VideoPlayerView.this.mHasCompleted = true;
                }
            });
            this.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(VIEW_LOG_TAG, "Encountered an error with the video (what:" + what + ", extra:" + extra + ")");
                    ZAPVideoView.this.onVideoLoadFailed();
                    VideoPlayerView.this.release();
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called for it.
                    return true;
                }
            });
            this.mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.v(VIEW_LOG_TAG, "Media Player Prepared");

                    VideoPlayerView.this.mWasPrepared = true;
                    VideoPlayerView.this.mVideoWidth = VideoPlayerView.this.mMediaPlayer.getVideoWidth();
                    VideoPlayerView.this.mVideoHeight = VideoPlayerView.this.mMediaPlayer.getVideoHeight();
                    VideoPlayerView.this.mDuration = VideoPlayerView.this.mMediaPlayer.getDuration();
                    
                    if (VideoPlayerView.this.mVideoWidth > 0 && VideoPlayerView.this.mVideoHeight > 0) {
                        // Sizes the surface buffer to the video's pixel size.
                        VideoPlayerView.this.getHolder().setFixedSize(VideoPlayerView.this.mVideoWidth, VideoPlayerView.this.mVideoHeight);
                    }
                    // Plays now if the surface is ready and the view is not paused; otherwise the
                    // start stays pending.
                    VideoPlayerView.this.shouldStart();
                    
                    if (mHasCompleted) {
                        // If playback already completed, just go ahead and seek to the end
                        Log.d(VIEW_LOG_TAG, "seeking to " + VideoPlayerView.this.mDuration + " because we were complete");
                        // A player recreated after completion is moved to the end. The seek
                        // completion listener then calls start, and the completion guard stops a
                        // second report.
                        VideoPlayerView.this.seekTo(VideoPlayerView.this.mDuration);
                    }
                    
                    if (VideoPlayerView.this.mHasLoaded) {
                        VideoPlayerView.this.mHasLoaded = false;
                        ZAPVideoView.this.onVideoLoad();
                    }
                }
            });
            this.mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    VideoPlayerView.this.mVideoWidth = mp.getVideoWidth();
                    VideoPlayerView.this.mVideoHeight = mp.getVideoHeight();
                    if (VideoPlayerView.this.mVideoWidth > 0 && VideoPlayerView.this.mVideoHeight > 0 && 
                            (VideoPlayerView.this.mVideoWidth != VideoPlayerView.this.mSurfaceWidth || VideoPlayerView.this.mVideoHeight != VideoPlayerView.this.mSurfaceHeight)) {
                        
                        // Resizing the buffer leads to surfaceChanged, which records the new
                        // surface size and retries shouldStart, so start's size check can pass.
                        VideoPlayerView.this.getHolder().setFixedSize(VideoPlayerView.this.mVideoWidth, VideoPlayerView.this.mVideoHeight);
                    }
                }
            });
            this.mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Buffer progress is stored only after preparation.
                    if (VideoPlayerView.this.isInitialized()) {
                        VideoPlayerView.this.mCurrentBufferPercentage = percent;
                    }
                }
            });
            this.mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Every finished seek starts the player. A resume that seeks in start()
                    // therefore still plays once the seek completes.
                    VideoPlayerView.this.mMediaPlayer.start();
                    VideoPlayerView.this.mShouldStart = false;
                }
            });

            if (holder != null) {
                this.mMediaPlayer.setDisplay(holder);
                this.mMediaPlayer.setScreenOnWhilePlaying(true);
            }

            try {
                // Preparation continues in onPrepared. If the player is in the wrong state, it is
                // released instead.
                this.mMediaPlayer.prepareAsync();
            } catch (final IllegalStateException e) {
                VideoPlayerView.this.release();
            }
        }
        
        /**
         * Marks a start as pending, then plays at once unless paused. Does nothing when no player
         * exists.
         */
        private void shouldStart() {
            if (this.mMediaPlayer == null) { return; }
            this.mShouldStart = true;
            if (!this.mIsPaused) {
                this.start();
            }
        }
        
        @Override
        public void start() {
            this.mIsPaused = false;
            
            if (!this.mShouldStart) { return; }
            
            // All of these must hold at once: a player that is not already playing, a created
            // surface, a view that is shown, and a prepared player. A start that fails here stays
            // pending for the next shouldStart.
            if (this.mMediaPlayer != null && !this.mMediaPlayer.isPlaying() && 
                    this.mSurfaceCreated && this.isShown() && this.mWasPrepared) {
                
                // Holds off while the surface does not yet match the video size, keeping
                // mShouldStart set so that surfaceChanged, through shouldStart, can retry.
                if (this.mVideoWidth != 0 && this.mVideoHeight != 0 && this.mVideoWidth != this.mSurfaceWidth || 
                        this.mVideoHeight != this.mSurfaceHeight) {
                    
                    return;
                }

                // Resumes from the saved position; seekTo clears it so later starts do not seek
                // again.
                if (this.mPausedPosition > 0) {
                    Log.d(VIEW_LOG_TAG, "seeking to " + this.mPausedPosition + " because we were paused");
                    this.seekTo(this.mPausedPosition);
                }

                this.mMediaPlayer.start();
                this.mShouldStart = false;
            }
        }

        @Override
        public void pause() {
            // Only a playing player is paused. mShouldStart stays true so the next start() resumes
            // from the saved position.
            if (this.isPlaying()) {
                this.mPausedPosition = this.mMediaPlayer.getCurrentPosition();
                this.mMediaPlayer.pause();
                this.mShouldStart = true;
                this.mIsPaused = true;
            }
        }
        
        /**
         * Saves the position, resets the player if it was prepared, then releases it and clears
         * the pending and prepared flags. mIsPaused and mHasCompleted are kept.
         */
        private void release() {
            if (this.isPlaying()) {
                this.mPausedPosition = this.mMediaPlayer.getCurrentPosition();
            }
            
            if (this.isInitialized()) {
                this.mMediaPlayer.reset();
            }
            
            if (this.mMediaPlayer != null) {
                this.mMediaPlayer.release();
                this.mMediaPlayer = null;
                this.mShouldStart = false;
                this.mWasPrepared = false;
            }
        }
        
        public void stopPlayback() {
            // MediaPlayer.stop is valid only after preparation, so an unprepared player goes
            // straight to release.
            if (this.isInitialized()) {
                this.mMediaPlayer.stop();
            }
            this.release();
        }
        
        private boolean isInitialized() {
            return (this.mMediaPlayer != null && this.mWasPrepared);
        }
        
// ========================================================================================================================================================================== //
//  Media Player Control Methods
// ========================================================================================================================================================================== //
        
        @Override
        public int getDuration() {
            return this.mDuration;
        }

        @Override
        public int getCurrentPosition() {
            // After completion the full duration is reported, so progress checks compute quartile
            // index 4.
            if (this.mHasCompleted) {
                return this.mDuration;
            }
            // Before preparation or after release, the saved pause position is returned.
            return this.isInitialized() ? this.mMediaPlayer.getCurrentPosition() : this.mPausedPosition;
        }

        @Override
        public void seekTo(int pos) {
            // Ignored until the player is prepared. Clearing the saved position stops start() from
            // seeking to it again.
            if (this.isInitialized()) {
                this.mMediaPlayer.seekTo(pos);
                this.mPausedPosition = 0;
            }
        }

        @Override
        public boolean isPlaying() {
            return this.isInitialized() ? this.mMediaPlayer.isPlaying() : false;
        }

        public boolean isPaused() {
            return this.mIsPaused;
        }

        @Override
        public int getBufferPercentage() {
            // Reports 0 when there is no player.
            return (this.mMediaPlayer != null) ? this.mCurrentBufferPercentage : 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            // Both seek queries return false, so a MediaController attached to this control offers
            // no seeking.
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        @Override
        public int getAudioSessionId() {
            // 0 is returned when there is no player.
            return (this.mMediaPlayer != null) ? this.mMediaPlayer.getAudioSessionId() : 0;
        }

    }

}
