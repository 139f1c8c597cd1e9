/*
 * Adds a progress indicator to the base video view and can also add an optional click-through
 * button. When the video loads, the indicator starts with the video's duration. If click-through
 * is enabled, a hidden redirect button is inflated, and a tap on the video shows it for a set
 * time. pause, stop, completion and progress callbacks are all forwarded to the indicator after or
 * before the base handling.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

/**
 * The Ads SDK's implementation of a VideoView.
 */
public class AdsVideoView extends ZAPVideoView {
    
    private static final String LOG_TAG = AdsVideoView.class.getSimpleName();
    
    private final AdContent.ProgressType mProgressType;
    /**
     * Created along with the view, but it only gets its type and duration in onVideoLoad, so
     * updates arriving before that happen on an uninitialized indicator.
     */
    private final ProgressIndicator mProgressIndicator = new ProgressIndicator();
    private final boolean mClickThroughEnabled;
    private final String mClickThroughMessage;
    
    private RelativeLayout mButtonLayout;
    private Button mRedirectButton;
    
    /**
     * How long, in milliseconds, the redirect button stays visible after each tap on the video.
     */
    private final long CLICK_THROUGH_LENGTH = 3000;
    
    /**
     * The default constructor for a new AdsVideoView
     * @param context The activity context.
     * @param delegate The delegate to be notified of video events.
     * @param content The URI for the video content.
     * @param progressType The type of progress indicator to display while the video plays.
     * @param clickThroughEnabled Whether the view should be click through enabled.
     * @param clickThroughMessage The message to display if click through is enabled.
     */
    public AdsVideoView(final Context context, final ZAPVideoViewDelegate delegate, final Uri content,
            final AdContent.ProgressType progressType, final boolean clickThroughEnabled, final String clickThroughMessage) {
        super(context, delegate, content);
        mProgressType = progressType;
        mClickThroughEnabled = clickThroughEnabled;
        mClickThroughMessage = clickThroughMessage;
    }
    
    /**
     * Inflates the redirect layout with its button, initially hidden and not clickable.
     */
    private void initializeButtonLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with attachToRoot false takes the layout params from this view, and addView
        // below does the attaching.
        mButtonLayout = (RelativeLayout) inflater.inflate(
                AdResource.layout.redirect.id(getContext()), this, false);
        
        mRedirectButton = (Button) mButtonLayout.findViewById(AdResource.id.redirectButton.id(getContext()));
        this.mRedirectButton.setText(mClickThroughMessage);
        this.mRedirectButton.setTextColor(AdResource.color.navy_blue);

        // INVISIBLE, rather than GONE, keeps the layout measured, so fading it in later needs no
        // new layout pass.
        mButtonLayout.setVisibility(View.INVISIBLE);
        mButtonLayout.setClickable(false);
        
        addView(mButtonLayout);
        
        mRedirectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDelegate belongs to the superclass and may be null, in which case a tap on the
                // button does nothing.
                if (mDelegate != null) {
                    mDelegate.onRedirectRequested(AdsVideoView.this);
                }
            }
        });        
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.video.ZAPVideoView#onVideoLoad()
     */
    @Override
    protected void onVideoLoad() {
        // The duration has to be read here, once the video is loaded, because before loading it is
        // not known.
        mProgressIndicator.initialize(this, mProgressType, mVideoView.getDuration());
        if (mClickThroughEnabled) {
            initializeButtonLayout();       
            mVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AdLog.isEnabled()) {
                        AdLog.i(LOG_TAG, "Mraid Video clicked.");
                    }
    
                    Animation anim = AnimationUtils.loadAnimation(getContext(),
                            AdResource.anim.fade_in.id(getContext()));
    
                    mButtonLayout.setVisibility(View.VISIBLE);
                    mButtonLayout.startAnimation(anim);
                    mButtonLayout.setClickable(true);
    
                    // Every tap posts a new hide callback and does not remove older ones, so taps
                    // at 0 s and 2 s hide the button at 3 s, only 1 s after the second tap.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AdLog.isEnabled()) {
                                AdLog.i(LOG_TAG, "Hiding redirect button");
                            }
    
                            Animation anim = AnimationUtils.loadAnimation(getContext(),
                                    AdResource.anim.fade_out.id(getContext()));
                            mButtonLayout.startAnimation(anim);
                            mButtonLayout.setVisibility(View.INVISIBLE);
                            mButtonLayout.setClickable(false);
                        }
                    }, CLICK_THROUGH_LENGTH);
                }
            });
        }
        // The superclass load handling runs only after the indicator and the button exist, so
        // anything it triggers sees both of them.
        super.onVideoLoad();
    }
    
    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.video.ZAPVideoView#onVideoProgress(java.lang.Runnable, int)
     */
    @Override
    protected void onVideoProgress(Runnable runnable, int currentPosition) {
        // Skips indicator updates while the video is paused, but still calls super so the base
        // progress loop keeps going.
        if (!mVideoView.isPaused()) {
            mProgressIndicator.update(currentPosition);
        }
        super.onVideoProgress(runnable, currentPosition);
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.video.ZAPVideoView#onVideoCompleted()
     */
    @Override
    protected void onVideoCompleted() {
        // The base completion handling runs first, and only then is the indicator stopped.
        super.onVideoCompleted();
        mProgressIndicator.stop();
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.video.ZAPVideoView#pause()
     */
    @Override
    public void pause() {
        super.pause();
        mProgressIndicator.pause();
    }
    
    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.video.ZAPVideoView#stop()
     */
    @Override
    public void stop() {
        super.stop();
        mProgressIndicator.stop();
    }
}
