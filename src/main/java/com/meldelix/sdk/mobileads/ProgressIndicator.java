package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.sdk.mobileads.model.AdContent.ProgressType;

/**
 * Draws a countdown timer or a power bar inside a given layout. initialize() must be called before
 * update(), pause() or stop().
 */
public class ProgressIndicator {
    private RelativeLayout mParent;
    private ProgressBar mPowerBar;
    private TextView mTimerLabel;
    private View mAnimatedView;
    private Animation mTimerAnimation;
    private ProgressType mProgressType;

    private Context mContext;
    private int mDuration;

    /**
     * Initialization method for progress indicator
     *
     * @param parent    RelativeLayout for show progress bar
     * @param type      ProgressType(TIMER or POWER BAR) of progress bar
     * @param duration  duration of progress bar animation
     *
     */
    public void initialize(RelativeLayout parent, ProgressType type, int duration) {
        mParent = parent;
        mProgressType = type;
        mDuration = duration;
        mContext = mParent.getContext();

        // Any other type inflates nothing, and later update() calls do nothing for it.
        if (mProgressType.equals(ProgressType.TIMER)) {
            setupTimer();
        } else if (mProgressType.equals(ProgressType.POWER_BAR)) {
            setupPowerBar();
        }
    }


    /**
     * Setup method to display power bar progress UI
     *
     */
    private void setupPowerBar() {
        LayoutInflater inflater =  LayoutInflater.from(mContext);
        // With attachToRoot true, inflate returns the parent itself, so the lookup below searches
        // the whole parent.
        RelativeLayout powerBarLayout = (RelativeLayout) inflater.inflate(AdResource.layout.power_bar.id(mContext), mParent, true);

        mPowerBar = (ProgressBar) powerBarLayout.findViewById(AdResource.id.powerBar.id(mContext));
    }

    /**
     * Setup method to display timer progress UI
     *
     */
    private void setupTimer() {
        LayoutInflater inflater =  LayoutInflater.from(mContext);
        RelativeLayout timerLayout = (RelativeLayout) inflater.inflate(AdResource.layout.timer.id(mContext), mParent, true);

        mTimerLabel = (TextView) timerLayout.findViewById(AdResource.id.timerLabel.id(mContext));
        // The label is set at start only for at least one whole second; 999 ms leaves the layout's
        // own text.
        if ((mDuration / 1000) > 0) {
            setTimerLabel(mDuration / 1000);
        }

        Drawable timerShape = mContext.getResources().getDrawable(AdResource.drawable.timer_circle.id(mContext));

        mAnimatedView = timerLayout.findViewById(AdResource.id.timerAnimationView.id(mContext));
        setBackgroundUniversal(mAnimatedView, timerShape);
        mTimerAnimation = AnimationUtils.loadAnimation(mContext, AdResource.anim.timer_rotate.id(mContext));
        mAnimatedView.startAnimation(mTimerAnimation);
    }

    /**
     * Periodical call to update progress bar
     *
     * @param elapsedMs Elapsed time in milliseconds
     *
     */
    public void update(float elapsedMs) {
        if(mProgressType == null) {
            return;
        }else if(mProgressType.equals(ProgressType.TIMER)) {
            // The division truncates: a duration of 5000 ms at 1200 ms elapsed shows 3.
            int timeSecInt = mDuration - ((int) elapsedMs); // time in milisecond
            timeSecInt = timeSecInt / 1000;

            setTimerLabel(timeSecInt);

        }else if(mProgressType.equals(ProgressType.POWER_BAR)) {
            // For example, 2500 ms elapsed of 10000 ms sets the bar to 25.
            float percentage =  (elapsedMs / (float)mDuration) * 100;
            int percentInt = (int)percentage;
            mPowerBar.setProgress(percentInt);
        }
    }

    /**
     * Pause method
     *
     */
    public void pause() {
        if (mProgressType!= null && mProgressType.equals(ProgressType.TIMER)) {
            mTimerAnimation.reset();
        }
    }

    /**
     * Stop method
     *
     */
    public void stop() {
        if (mProgressType!= null && mProgressType.equals(ProgressType.TIMER)) {
            mTimerAnimation.reset();
        }
    }

    /**
     * Set background for view. Compatible with old Android support<br/>
     * <b>Note:</b> Using this method replaces setting XML attribute <b>android:background</b> and also overrides any
     * already set background property
     *
     * @param view The view whose background will be set
     * @param drawable Required drawable to be set as background
     */
    private void setBackgroundUniversal(View view, Drawable drawable) {
        // setBackground exists only from API 16; older devices use the older call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Set display label of timer
     *
     */
    private void setTimerLabel(int leftSecond) {
        // Zero-padded to two digits: 7 shows as "07".
        mTimerLabel.setText(String.format("%02d", leftSecond));
    }
}
