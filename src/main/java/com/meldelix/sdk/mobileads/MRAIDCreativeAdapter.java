/*
 * Hosts an MRAID creative in an MRAIDWebView and carries out what the creative asks for:
 * expanding, resizing, closing, opening links, playing video and reporting events. loadAd builds
 * the web view on a MutableContextWrapper, and showAd places it in the banner or interstitial
 * container. Expanding detaches the web view and starts InterstitialActivity with this adapter's
 * registered delegate id; the InterstitialAdContainerDelegate methods then move the web view into
 * the expanded container. Collapsing destroys that web view and reloads the same content into a
 * new one in the original container. Resizing, for inline placements only, moves the web view into
 * a holder layout on the root view. Video runs as a centred overlay, or inside a translucent
 * dialog when the banner is resized or expanded.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.mraid.util.Dips;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDBaseDelegate;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID Creative Adapter that hosts an MRAIDWebView and handles its expand, resize, close and video requests.
 */
class MRAIDCreativeAdapter extends BaseCreativeAdapter implements InterstitialAdContainerDelegate, ZAPVideoViewDelegate {

  /**
   * Toast durations above this value use Toast.LENGTH_LONG and the rest use LENGTH_SHORT: 3 gives
   * a long toast, while 1 or 2 give a short one.
   */
  private static final int MAX_SHORT_TOAST_DURATION = 2;

  private static final String LOG_TAG = MRAIDCreativeAdapter.class.getSimpleName();

  /**
   * The web view's pixel frame before its first resize, captured once in resize. close() restores
   * the layout from it, and every later resize computes its margins from it.
   */
  BannerDimensions defaultDimensions;
  /**
   * Set only when the web view's parent at resize time is a BannerView. isValidResizePlacement
   * measures from it, because after the first resize the current parent is resizedBannerHolder.
   */
  ViewGroup originalParentView;
  /**
   * Added to the root view on the first resize to hold the web view. Once it is non-null, later
   * resizes only change the web view's size and margins.
   */
  RelativeLayout resizedBannerHolder;
  /**
   * Set when the first resize fits only after being shifted upward. Later resizes then reuse
   * yBottomExpansionOffset instead of the requested offsetY.
   */
  boolean bottomExpansion;
  int yBottomExpansionOffset;

  private final MRAIDWebView.PlacementType mPlacementType;

  private boolean mIsPaused;

  /**
   * Registered with InterstitialAdContainerDelegateProvider at construction and released in
   * destroyAd. Its id travels on the InterstitialActivity intents and to the video dialog.
   */
  private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId;

  /**
   * The video currently playing, or null. Only the current instance is accepted in the video
   * load-failure and completion callbacks.
   */
  private AdsVideoView mVideoView;
  private AdVolumeSettings mVolumeSettings;

  /**
   * Its base context is swapped between the banner container and the expanded container, so every
   * web view built from it uses the context of the host currently showing it.
   */
  protected MutableContextWrapper mContext;
  protected MRAIDWebView mWebView;
  /**
   * The translucent dialog that shows video while the banner is resized or expanded; null
   * otherwise.
   */
  private AdContainer mAdVideoContainer;

  /**
   * Non-null only while the web view is shown in an expanded container; isExpandedBanner tests
   * exactly this.
   */
  private AdContainer mExpandedAdContainer;
  private boolean mUseCustomClose = false;
  private boolean mIsExpanded = false;
  /**
   * Makes sure the delegate hears only the first load result, even though the web view is rebuilt
   * and reloaded after a collapse.
   */
  private boolean mLoadComplete = false;

  /**
   * Supplied by the creative's play-video request. It is called once in hideVideoView and then
   * cleared.
   */
  private MRAIDDelegate.PlayVideoCallback mVideoCompleteCallback;
  private float mOpacity;

  protected MRAIDContent mMRAIDContent;

  MRAIDCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType, CreativeAdapterDelegate delegate,
                       AdReportService reportService, AdContent content, AdConfiguration adConfiguration, float opacity) {
    super(ad, delegate, reportService, content, adConfiguration);
    mPlacementType = placementType;
    mIsPaused = false;
    mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
    mOpacity = opacity;
  }

  MRAIDCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType, CreativeAdapterDelegate delegate,
                       AdReportService reportService, AdContent content, AdConfiguration adConfiguration) {
    // The opacity falls back to 1.0 when the line item or its first content is null. Otherwise the
    // first content's value is used, so 0.8 makes the ad translucent.
    this(ad, placementType, delegate, reportService, content, adConfiguration, ad != null ? (ad.getFirstAdContent() != null ? ad.getFirstAdContent().getOpacity() : 1.0f) : 1.0f);
  }

  @Override
  public View getContent() {
    return mWebView;
  }

  @Override
  public void loadAd(final Context context) {
    // Use MutableContextWrapper so we can switch out contexts on rotations or when the activity is destroyed (if the MRAIDWebView is not destroyed yet)
    mContext = new MutableContextWrapper(context);
    // Volume is set to the delegate's level when an expanded container is created, and restored in
    // handleCloseExpanded.
    mVolumeSettings = new AdVolumeSettings(context);
    mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate());
    // The delegate receives the view before any content has loaded.
    mDelegate.onCreatedView(mWebView, this);

    mWebView.setMRAIDInternalEnabled(supportsInternalFeatures());
    mWebView.setPlacementType(mPlacementType);

    // Only an opacity below 1.0 turns on the transparent background, which matches
    // isAdTranslucent.
    if(mOpacity < 1.0f){
      mWebView.enableTransparentBackground(mOpacity);
    }

    // Kept so handleCloseExpanded can reload the same creative into a fresh web view.
    mMRAIDContent = MRAIDContent.createFromAdContent(mContent, mContext);
    mWebView.loadMRAIDContent(mMRAIDContent);
  }

  @Override
  public boolean isAdTranslucent() {
    return mOpacity < 1.0f;
  }

  @Override
  public void showAd(AdContainer container) {
    mContainer = container;
    // Rebinds the web view's context to the container that now shows it.
    mContext.setBaseContext(mContainer.getContext());
    updateCloseButton();

    mContainer.showAd(mWebView);

    // A video that started before the container existed is shown again as the container's overlay.
    if (mVideoView != null) {
      mContainer.showAdOverlayCentred(mVideoView);
    }
  }

  @Override
  public void requestClose() {
    handleClose();
  }

  @Override
  public void destroyAd() {
    // While expanded, the web view lives in the expanded container, so the call returns without
    // any teardown, including super.destroyAd. It has to be repeated after the ad collapses.
    if (mIsExpanded) {
      if (AdLog.isEnabled()) {
        AdLog.d(LOG_TAG, "Ignoring request to destroyAd() because we are expanded");
      }
      return;
    }

    super.destroyAd();

    if (mWebView != null) {
      // The view is detached from its parent before destroy so the parent no longer references it.
      ViewGroup parent = (ViewGroup) mWebView.getParent();
      if (parent != null) {
        parent.removeView(mWebView);
      }

      mWebView.removeAllViews();
      mWebView.destroy();
      mWebView = null;
    }

    if (mVideoView != null) {
      mVideoView.stop();
      mVideoView = null;
    }

    mExpandedAdContainer = null;
    mContainer = null;
    InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
  }

  public boolean isSafeToRotate() {
    return !mIsExpanded;
  }

  public void onAdVisible() {
    resumeViews();
  }

  public void onAdHidden() {
    onAdHidden(false);
  }

  /**
   * The only caller passes false, so hide events from the banner host do not pause an expanded ad.
   */
  private void onAdHidden(boolean force) {
    if (!mIsExpanded || force) {
      pauseViews();
    }
  }

  public void onCloseAllowedChanged() {
    updateCloseButton();
  }

  public void showToast(String text, int duration) {
    // A zero or negative duration shows nothing.
    if (duration <= 0) {
      return;
    }

    Toast toast = Toast.makeText(mWebView.getContext(), text, duration > MAX_SHORT_TOAST_DURATION ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

    // Center the toast text
    if (Build.VERSION.SDK_INT < 30) {
      // Below API 30 the text toast exposes its default view, so the message can be centred only
      // there.
      TextView v = toast.getView().findViewById(android.R.id.message);
      v.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    toast.show();
  }

  /**
   * Mirror of pauseViews: resumes the web view, restarts any video and resumes the delegate's
   * close-delay timer.
   */
  private void resumeViews() {
    if (mIsPaused) {
      mIsPaused = false;
    }

    if (mWebView != null) {
      mWebView.onResume();
    }

    if (mVideoView != null) {
      mVideoView.start();
    }

    if (mDelegate != null) {
      mDelegate.resumeCloseDelayTimer();
    }
  }

  private void pauseViews() {
    if (!mIsPaused) {
      mIsPaused = true;
    }

    if (mWebView != null) {
      mWebView.onPause();
    }

    if (mVideoView != null) {
      mVideoView.pause();
    }

    if (mDelegate != null) {
      mDelegate.pauseCloseDelayTimer();
    }
  }

  /**
   * Dereferences mExpandedAdContainer and mContainer, so both must be set. The expanded web view
   * is destroyed rather than moved back, and a new one reloads mMRAIDContent in the banner
   * container, so the creative starts again from its default state.
   */
  private void handleCloseExpanded() {
    // first detach the current webview from the view hierarchy
    ViewGroup parentView = (ViewGroup) mWebView.getParent();
    if (parentView != null) {
      parentView.removeView(mWebView);
    }

    // destroy the expanded view
    mWebView.removeAllViews();
    mWebView.destroy();
    mWebView = null;

    // close the container
    mExpandedAdContainer.closeAd();
    mExpandedAdContainer = null;
    mIsExpanded = false;

    // Restore the base context to the original container
    mContext.setBaseContext(mContainer.getContext());

    // Undoes the volume level set in onAdContainerCreated.
    mVolumeSettings.restoreVolume();

    // recreate the created Webview
    mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate());
    mWebView.setMRAIDInternalEnabled(supportsInternalFeatures());
    mWebView.setPlacementType(mPlacementType);
    mWebView.loadMRAIDContent(mMRAIDContent);
    mContainer.showAd(mWebView);
  }

  // InterstitialAdContainerDelegate

  @Override
  public void onAdContainerCreated(AdContainer container) {
    // When the banner is resized or already expanded, this container is neither recorded nor given
    // the web view, which stays where it is. Only otherwise does it become the expanded container
    // that shows the web view.
    mVolumeSettings.setDesiredVolume(mDelegate.getVolumeForAd());
    if(!isResizedUpBanner() && !isExpandedBanner()) {
      mExpandedAdContainer = container;
      mContext.setBaseContext(mExpandedAdContainer.getContext());

      mExpandedAdContainer.showAd(mWebView);
    }
    // This choice depends only on the custom-close flag, unlike updateCloseButton, which also
    // checks whether the delegate allows closing.
    if (!mUseCustomClose) {
      container.showCloseButton();
    } else {
      container.hideCloseButton();
    }
  }

  @Override
  public void onUserRequestedClose(AdContainer container) {
    // Short-circuit order: a resized banner's video dialog is closed first, then an expanded
    // banner's. Only when neither had a dialog open does the expansion itself collapse.
    if (!( handleCloseVideoForResizedUpBanner() || handleCloseVideoForExpandedBanner() )) {
      handleCloseExpanded();
    }
  }

  @Override
  public void onAdContainerDestroyed(AdContainer container) {
    // Events from any other container, such as the video dialog, are ignored here.
    if (mExpandedAdContainer != container) {
      return;
    }
    handleCloseExpanded();
  }

  @Override
  public void onAdContainerVisible(AdContainer container) {
    if (mExpandedAdContainer != container) {
      return;
    }
    onAdVisible();
  }

  @Override
  public void onAdContainerHidden(AdContainer container) {
    if (mExpandedAdContainer != container) {
      return;
    }
    onAdHidden();
  }

  private void setUseCustomClose(boolean useCustomClose) {
    mUseCustomClose = useCustomClose;
    updateCloseButton();
  }

  private void updateCloseButton() {
    if (mContainer != null) {
      // Hidden when the creative draws its own close control or the delegate does not yet allow
      // closing.
      if (mUseCustomClose || (mDelegate != null && !mDelegate.isCloseAllowed())) {
        mContainer.hideCloseButton();
      } else {
        mContainer.showCloseButton();
      }
    }
  }

  private void sendExpandSizeChange(MRAIDWebView webView) {
    DisplayMetrics displayMetrics = webView.getContext().getResources().getDisplayMetrics();

    // Converts pixels to dp: a 1080×1920 screen at density 3 is sent as 360×640.
    float height = displayMetrics.heightPixels / displayMetrics.density;
    float width = displayMetrics.widthPixels / displayMetrics.density;

    MRAIDBridge mraidBridge = webView.getBridge();
    mraidBridge.sendChangeEvent(mraidBridge.createJsonForSizechange(width, height).toString());
  }

  protected void handleClose() {
    // For inline ads a close only collapses an active expansion and otherwise does nothing. Other
    // placements ask the delegate to close the whole ad.
    if (mPlacementType == MRAIDWebView.PlacementType.Inline) {
        if (mIsExpanded) {
            handleCloseExpanded();
        }
    } else {
        close();
    }
  }

  private void close() {
    if(mDelegate != null) {
      mDelegate.onCreativeAdapterRequestClose(this);
    }
  }

  private void playVideo(String videoUrl, MRAIDDelegate.PlayVideoCallback callback) {
    // Any earlier video is removed from the overlay and stopped before it is replaced.
    if (mVideoView != null) {
      if (mContainer != null) {
        mContainer.hideOverlay(mVideoView);
      }
      mVideoView.stop();
    }

    // Progress defaults to TIMER when the first content entry is null.
    AdContent adContent = mAd.getAdContents().get(0);
    AdContent.ProgressType progressType = AdContent.ProgressType.TIMER;
    boolean enableClick = mAd.isClickThroughEnabled();
    if (adContent != null) {
      progressType = adContent.getVideoProgressType();
    }

    // Falls back to the default label when there is no localized text.
    String watchToEarnText = mAd.getWatchToEarnLocalizedValue("Visit Site");
    if (TextUtils.isEmpty(watchToEarnText)) {
      watchToEarnText = "Visit Site";
    }
    mVideoView = new AdsVideoView(mWebView.getContext(), this, Uri.parse(videoUrl), progressType, enableClick, watchToEarnText);
    mVideoCompleteCallback = callback;

    // A resized or expanded banner plays video in a dialog; otherwise it plays as a centred
    // overlay in the banner container, if that container exists.
    if(isResizedUpBanner() || isExpandedBanner()){
      presentVideoViewWithinAdVideoContainer();
    } else {
      if(mContainer != null) {
        mContainer.showAdOverlayCentred(mVideoView);
      }
    }

    // The creative stays hidden while video plays; hideVideoView makes it visible again.
    mWebView.setVisibility(View.INVISIBLE);
  }

  private void hideVideoView(boolean success, String result) {
    if (mContainer != null){
      mContainer.hideOverlay(mVideoView);
    }
    // Closes the resized banner's video dialog if there is one, otherwise the expanded banner's
    // dialog.
    if (!handleCloseVideoForResizedUpBanner()) {
      handleCloseVideoForExpandedBanner();
    }
    mWebView.setVisibility(View.VISIBLE);
    mVideoView = null;

    // The creative hears the result exactly once, because the callback is cleared afterwards.
    if (mVideoCompleteCallback != null) {
        mVideoCompleteCallback.onComplete(success, result);
        mVideoCompleteCallback = null;
    }
  }

  // MARK: ZAPVideoViewDelegate

  public void onVideoDidLoad(ZAPVideoView view) {
    if (mDelegate != null) {
      mDelegate.restartCloseDelay();
    }
  }

  public void onVideoFailedToLoad(ZAPVideoView view) {
    // Callbacks from a video that has already been replaced are ignored.
    if (view != mVideoView) {
      return;
    }
    hideVideoView(false, "Error, failed to load the video");
  }

  public void onVideoDidComplete(ZAPVideoView view) {
    if (view != mVideoView) {
      return;
    }
    hideVideoView(true, null);
    // Closing is allowed once the video has played to the end.
    mDelegate.setCloseAllowed();
  }

  @Override
  public void onRedirectRequested(ZAPVideoView view) {
    // Close this ad container as per developer's request
    if (mAd.shouldCloseOnClickthrough()) {
      view.stop();
      // The expanded container is closed only while expanded; the redirect still goes ahead
      // afterwards.
      if (mExpandedAdContainer != null && mIsExpanded) {
        mExpandedAdContainer.closeAd();
      }
    }
    if (mDelegate != null) {
      String redirectURL = mAd.getRedirectURL();
      if(redirectURL != null){
        // A click is reported only when the delegate actually opened the URL, but onClickedAd
        // fires either way.
        if (mDelegate.openURL(redirectURL)) {
          mReportService.reportClick(mAd, redirectURL);
        }
      }

      mDelegate.onClickedAd(this);
    }
  }

  @Override
  public void videoReportQuartile(int quartile) {
    mReportService.reportQuartile(mAd, quartile);
  }

  @Override
  public void videoReportStop(long stoppedAtSeconds, long remainingSeconds) {
    mReportService.reportStop(mAd, stoppedAtSeconds, remainingSeconds);
  }

  @Override
  public void doExplicitClick() {
    // A click from inside the video opens the redirect without reporting a click.
    openWithUrl(mAd.getRedirectURL(), false);
  }

  /**
   * Unlike onRedirectRequested, this reports the click, when asked, whether or not openURL
   * succeeded.
   */
  protected void openWithUrl(String redirectURL, boolean reportClick){
    if (mDelegate != null) {
      mDelegate.openURL(redirectURL);

      if(mExpandedAdContainer != null && mIsExpanded && mAd.shouldCloseOnClickthrough()) {
        mExpandedAdContainer.closeAd();
      }

      if(reportClick) {
        mReportService.reportClick(mAd, redirectURL);
      }

      mDelegate.onClickedAd(this);
    }
  }

  private boolean isResizedUpBanner(){
    return mWebView.getViewState() == MRAIDWebView.ViewState.Resized;
  }

  /**
   * Returns true only when the banner is resized and a video dialog is open. It closes the dialog
   * and shows the web view, but does not signal a collapse, unlike the expanded variant.
   */
  private boolean handleCloseVideoForResizedUpBanner(){
    if (isResizedUpBanner()) {
      if(mAdVideoContainer != null){
        mAdVideoContainer.closeAd();
        mWebView.setVisibility(View.VISIBLE);
        mAdVideoContainer = null;
        return true;
      }
    }
    return false;
  }

  private boolean isExpandedBanner(){
    return mExpandedAdContainer != null;
  }

  /**
   * Same as the resized variant, but also tells the delegate the ad collapsed, which pairs with
   * the onAdResized sent when the dialog opened.
   */
  private boolean handleCloseVideoForExpandedBanner(){
    if (isExpandedBanner()) {
      if(mAdVideoContainer != null){
        mAdVideoContainer.closeAd();
        mWebView.setVisibility(View.VISIBLE);
        mAdVideoContainer = null;
        mDelegate.onAdCollapsed();
        return true;
      }
    }
    return false;
  }

  private void presentVideoViewWithinAdVideoContainer(){
    // The dialog gets the delegate id, so its container events reach this adapter.
    InterstitialTranslucentDialog dialog = new InterstitialTranslucentDialog(mContext, mInterstitialContainerDelegateId.getId());
    mAdVideoContainer = dialog;
    mAdVideoContainer.showAdOverlayCentred(mVideoView);
    dialog.show();

    mDelegate.onAdResized();
  }

  /**
   * Routes MRAIDWebView callbacks to this adapter.
   */
  private class MRAIDCreativeAdapterMRAIDDelegate extends MRAIDBaseDelegate {
    /**
     * Only the first outcome reaches the delegate, but the size-change event fires on every load,
     * including the reload after a collapse.
     */
    public void onLoaded(MRAIDWebView view) {
      if (mDelegate != null && !mLoadComplete) {
          mDelegate.onLoadedAd(MRAIDCreativeAdapter.this);
      }
      mLoadComplete = true;
      mWebView.getBridge().fireSizeChangeEvent(mWebView);
    }

    public void onFailedToLoad(MRAIDWebView view) {
      if (mDelegate != null && !mLoadComplete) {
          mDelegate.onFailedToLoadAd(MRAIDCreativeAdapter.this, "Unable to load MRAID");
      }
      mLoadComplete = true;
    }

    /**
     * Returns false when there is no banner container to overlay, leaving the web view as it is.
     */
    public boolean showView(MRAIDWebView view, View overlayView) {
      if (mContainer != null) {
        mWebView.setVisibility(View.GONE);
        mContainer.showAdOverlayCentred(overlayView);
        return true;
      }
      return false;
    }

    public void hideView(MRAIDWebView view, View overlayView) {
      if (mContainer != null) {
        mContainer.hideOverlay(overlayView);
        mWebView.setVisibility(View.VISIBLE);
      }
    }

    public void close(MRAIDWebView view) {

        // A resized inline ad restores its pre-resize layout, reports a collapse and sends its
        // default size in dp. handleClose then does nothing more unless the ad is also expanded.
        if (mPlacementType == MRAIDWebView.PlacementType.Inline && mWebView.getViewState() == MRAIDWebView.ViewState.Resized) {
          
            undoResizeChanges();

            mDelegate.onAdCollapsed();

            if (defaultDimensions != null) {
                float width = Dips.pixelsToFloatDips(defaultDimensions.w, mWebView.getContext());
                float height = Dips.pixelsToFloatDips(defaultDimensions.h, mWebView.getContext());

                MRAIDBridge mraidBridge = mWebView.getBridge();
                mraidBridge.sendChangeEvent(mraidBridge.createJsonForSizechange(width, height).toString());
            }

        }
        handleClose();
    }

    /**
     * Restores size and margins from defaultDimensions. The cast requires RelativeLayout params,
     * which the web view has inside resizedBannerHolder. Any failure is only logged, and the web
     * view stays inside the holder.
     */
    private void undoResizeChanges() {
        try {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            layoutParams.width = (int) defaultDimensions.w;
            layoutParams.height = (int) defaultDimensions.h;
            layoutParams.topMargin = (int) defaultDimensions.y;
            layoutParams.leftMargin = (int) defaultDimensions.x;
            mWebView.setLayoutParams(layoutParams);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to undo resize changes", ex);
        }
    }

    public void collapse(MRAIDWebView view) {
        // The size event goes to the newly created web view, because handleCloseExpanded replaces
        // mWebView.
        handleCloseExpanded();
        MRAIDBridge bridge = mWebView.getBridge();
        bridge.fireSizeChangeEvent(mWebView);
    }

    /**
     * Returns false when there is no banner container. Otherwise the web view is detached and the
     * expanded flag set before the activity starts, and the full screen size is sent to the
     * creative first.
     */
    public boolean expand(MRAIDWebView view) {
      if (mContainer != null) {
        // detach the web view.
        ViewGroup parentView = (ViewGroup) mWebView.getParent();
        parentView.removeView(mWebView);

        mIsExpanded = true;

        Intent i = new Intent(mContext, InterstitialActivity.class);
        i.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
        if (view.orientationProperties != null) {
          i.putExtra("orientationProperties", view.orientationProperties.toString());
        }

        sendExpandSizeChange(view);

        mContext.startActivity(i);
        return true;
      }
      return false;
    }

        /**
         * Config values are dp and are converted to pixels, and a missing key ends in
         * JSONException and false. With allowOffscreen, only a "top-right" close position passes,
         * and only if the top-right corner lies inside the root frame; a corner exactly on the
         * right edge counts as outside. Without allowOffscreen, the rectangle must fit whole, or
         * fit after shifting up by |bottom − root height|. Example: root 1920 tall, top 1700,
         * height 300 gives bottom 2000, so the shift is 80 and 1620–1920 fits.
         */
        private boolean isValidResizePlacement(MRAIDWebView view, JSONObject config) {
            try {

                boolean allowOffscreen = config.getBoolean("allowOffscreen");

                ViewGroup rootView = (ViewGroup) view.getRootView();


                Rect sdkFrame = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());

                int xOffsetPixels = Dips.dipsToIntPixels(config.getInt("offsetX"), mWebView.getContext());
                int yOffsetPixels = Dips.dipsToIntPixels(config.getInt("offsetY"), mWebView.getContext());

                int width = Dips.dipsToIntPixels(config.getInt("width"), mWebView.getContext());
                int height = Dips.dipsToIntPixels(config.getInt("height"), mWebView.getContext());

                ViewGroup parentViewGroup;
                if (originalParentView != null) {
                    parentViewGroup = originalParentView;
                } else {
                    parentViewGroup = (ViewGroup) mWebView.getParent();
                }
                int left = getRelativeLeft(parentViewGroup) + xOffsetPixels;
                int top = getRelativeTop(parentViewGroup) + yOffsetPixels;
                if (allowOffscreen) {
                    // For now we will just check the top-right corner as the close button cannot be hidden
                    String adjustablePosition = config.getString("customClosePosition");
                    if (adjustablePosition != null && adjustablePosition.equals("top-right")) {
                        if (sdkFrame.contains(left + width, top)) { // Post-conditions met
                            return true;
                        }
                        Log.e(LOG_TAG, "Allow Offscreen was true, but close-button was out of bounds");
                    }
                } else {
                    Rect destination = new Rect(left, top, left + width, top + height);
                    if (sdkFrame.contains(destination)) { // Post-conditions met
                        return true;
                    }

                    int amountOfOverlapWithSdkView = Math.abs((top + height) - sdkFrame.height());
                    top -= amountOfOverlapWithSdkView;
                    destination = new Rect(left, top, left + width, top + height);
                    if (sdkFrame.contains(destination)) {
                        return true;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }


    /**
     * Only inline placements resize. Others return false without an error event, while a failed
     * placement check or any exception sends an error event.
     */
    public boolean resize(MRAIDWebView view, JSONObject config, MRAIDBridge bridge) {
      if (!isValidResizePlacement(view, config)) {
        Log.e(LOG_TAG, "MRAID resize() error: invalid resize placement received");
        bridge.sendErrorEvent(MRAIDBridge.encodeAndQuoteAsJavascriptParameter("MRAID resize() error: invalid resize placement received"));
        return false;
      }

        if (mPlacementType == MRAIDWebView.PlacementType.Inline) {
            // Captured only before the first resize, so it records the banner's original frame.
            if (defaultDimensions == null) {
                int leftPixels = getRelativeLeft(mWebView);
                int topPixels = getRelativeTop(mWebView);
                int widthPixels = mWebView.getWidth();
                int heightPixels = mWebView.getHeight();
                defaultDimensions = new BannerDimensions(leftPixels, topPixels, widthPixels, heightPixels);
            }

            try {
                int xOffsetPixels = Dips.dipsToIntPixels(config.getInt("offsetX"), mWebView.getContext());
                int yOffsetPixels = Dips.dipsToIntPixels(config.getInt("offsetY"), mWebView.getContext());

                int width = Dips.dipsToIntPixels(config.getInt("width"), mWebView.getContext());
                int height = Dips.dipsToIntPixels(config.getInt("height"), mWebView.getContext());

                boolean allowOffscreen = config.getBoolean("allowOffscreen");

                ViewGroup rootView = (ViewGroup) view.getRootView();
                ViewGroup parentViewGroup = (ViewGroup) mWebView.getParent();

                if (parentViewGroup instanceof BannerView) {
                    originalParentView = parentViewGroup;
                }

                // The creative is told the new size in dp before the layout changes.
                bridge.sendChangeEvent(bridge.createJsonForSizechange(Dips.pixelsToFloatDips(width, mWebView.getContext()), Dips.pixelsToFloatDips(height, mWebView.getContext())).toString());

                // The upward shift is worked out only on the first resize, while the web view
                // still sits in its original parent.
                if (resizedBannerHolder == null) {
                    if (!allowOffscreen) {
                        int left = getRelativeLeft(parentViewGroup) + xOffsetPixels;
                        int top = getRelativeTop(parentViewGroup) + yOffsetPixels;
                        Rect sdkFrame = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
                        Rect destination = new Rect(left, top, left + width, top + height);
                        if (sdkFrame.contains(destination) || allowOffscreen) {
                        } else {
                            // Shift the resized view up so its bottom edge fits inside the root view
                            int amountOfOverlapWithSdkView = Math.abs((top + height) - sdkFrame.height());
                            top -= amountOfOverlapWithSdkView;
                            destination = new Rect(left, top, left + width, top + height);
                            if (sdkFrame.contains(destination)) {
                                // The offset is lowered by the same amount as top, so the margin
                                // set below uses the shifted position; offsetY 0 with an overlap
                                // of 80 becomes −80.
                                yOffsetPixels -= amountOfOverlapWithSdkView;
                                bottomExpansion = true;
                                yBottomExpansionOffset = yOffsetPixels;
                            }
                        }

                    }
                }


                if (resizedBannerHolder == null) {
                    // Create a new bannerSized view to use
                    resizedBannerHolder = new RelativeLayout(view.getContext());

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    resizedBannerHolder.setLayoutParams(layoutParams);

                    // Reparents the web view from the banner into the holder on the root view.
                    parentViewGroup.removeView(mWebView);
                    resizedBannerHolder.addView(mWebView);

                    rootView.addView(resizedBannerHolder);

                    RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                    newParams.width = width;
                    newParams.height = height;
                    // Margins use the original parent's root-relative position plus the offsets,
                    // since the holder sits at the root's top-left.
                    newParams.leftMargin = getRelativeLeft(parentViewGroup) + xOffsetPixels;
                    newParams.topMargin = getRelativeTop(parentViewGroup) + yOffsetPixels;
                    mWebView.setLayoutParams(newParams);
                    resizedBannerHolder.setGravity(Gravity.TOP | Gravity.LEFT);
                } else {

                    if (bottomExpansion) {
                        // Later resizes keep the upward shift found on the first one.
                        yOffsetPixels = yBottomExpansionOffset;
                    }

                    RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                    newParams.width = width;
                    newParams.height = height;
                    newParams.leftMargin = (int) (defaultDimensions.x + xOffsetPixels);
                    newParams.topMargin = (int) (defaultDimensions.y + yOffsetPixels);
                    mWebView.setLayoutParams(newParams);
                    resizedBannerHolder.setGravity(Gravity.TOP | Gravity.LEFT);
                }

                mDelegate.onAdResized();
                return true;

            } catch (Exception ex) {
                String errorMessage = "MRAID resize() error" + ex.getMessage();
                Log.w(LOG_TAG, errorMessage, ex);
                bridge.sendErrorEvent(MRAIDBridge.encodeAndQuoteAsJavascriptParameter(errorMessage));
                return false;
            }
        }
        return false;
    }


    /**
     * Adds getLeft up the parent chain until the parent is the root: a view at left 10 inside a
     * layout at 20 directly under the root gives 30. Every ancestor must be a View attached
     * beneath that root.
     */
    private int getRelativeLeft(View myView) {

        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }


    /**
     * Reads the platform's status_bar_height dimension, returning 0 when no such resource is
     * found.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /*
     * Signals a request to use a custom close button
     */
    public void useCustomClose(MRAIDWebView view, boolean useCustomClose) {
      setUseCustomClose(useCustomClose);
    }

    /*
     * Signals that the incentivized ad should be credited
     */
    @Override
    public void credit(MRAIDWebView view, String payload, String signature) {
        // The provider payload is updated only when both payload and signature are non-empty, but
        // the delegate is notified of the credit in every case.
        if (!TextUtils.isEmpty(payload) && !TextUtils.isEmpty(signature)) {
            mAd.getIncentivizedCredit().updateProviderPayload(payload, signature);
        }

        if (mDelegate != null) {
            mDelegate.onIncentivizedAdCredit();
        }

        // Verify the reward grant with the remote service
        if (mAdConfiguration != null && mAdConfiguration.getRemoteService() != null && mAd != null) {
            String vic = null;
            if (mContent != null) {
                vic = mContent.getVic();
            }

            mAdConfiguration.getRemoteService().verifyRewardGrant(mContext, mAd.getIncentivizedCredit(), vic, 0);
        }
    }

    @Override
    public void reportAdConsent(JSONObject params ) {
      mReportService.reportConsent(mAd, params);
    }

    @Override
    public void report(MRAIDWebView view, String eventName, JSONObject params) {
      mReportService.report(mAd, eventName, params);
    }

    @Override
    public boolean showFacebookRequestDialog(Map<String, String> params, MRAIDDelegate.FacebookRequestDialogCallback callback) {
        // The delegate getter returns null in this class, so only a subclass that overrides it
        // shows the dialog.
        FacebookDelegate delegate = getFacebookDelegate();
        if (delegate != null) {
            delegate.showRequestDialog(mContext, params, callback);
        }
        // Always report the request dialog call as handled
        return true;
    }

    public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView view) {
        // The reported feature set depends on whether that delegate is available.
        return new MRAIDSupportedFeatures(mContext, getFacebookDelegate() != null);
    }

    @Override
    public void openMRAID(MRAIDWebView view, String url) {
      // Launch a new scratch webview to load the mraid content on.
      if (mContainer != null) {
        // The current web view is replaced by a new interstitial-placement view that loads the
        // given URL. It is marked expanded so onAdContainerCreated places it in the new activity's
        // container.
        mIsExpanded = true;

        ViewGroup parentView = (ViewGroup) mWebView.getParent();
        parentView.removeView(mWebView);

        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;

        mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate());
        mWebView.setMRAIDInternalEnabled(supportsInternalFeatures());
        mWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
        mWebView.loadMRAIDContent(new MRAIDContent(url, null, mContext));

        Intent i = new Intent(mContext, InterstitialActivity.class);
        i.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
        mContext.startActivity(i);
      }
    }

    @Override
    public boolean showFullscreenAd(MRAIDWebView view) {
      if (mDelegate != null) {
        // A click is counted only when the delegate opened the full-screen ad.
        if(mDelegate.openFullscreenAd()) {
          mDelegate.onClickedAd(MRAIDCreativeAdapter.this);
          return true;
        }
      }
      return false;
    }

    public void openURL(MRAIDWebView view, String url) {
      openWithUrl(url, true);
    }

    public boolean playVideo(MRAIDWebView view, String videoUrl, MRAIDDelegate.PlayVideoCallback callback) {
      // Always reports the request as handled, even when there is no container to show the video
      // in.
      MRAIDCreativeAdapter.this.playVideo(videoUrl, callback);
      return true;
    }

    /*
     * Signals a request to proceed to the next
     * play experience step
     */
    public void proceed(MRAIDWebView view) {
        if (mDelegate != null) {
            // Forwarded only when a delegate is present.
            mDelegate.handleSerialW2EProceed();
        }
    }
  }

  /**
   * Hook for subclasses: a non-null delegate enables the request dialog and changes the reported
   * features.
   */
  protected FacebookDelegate getFacebookDelegate() {
    return null;
  }

  /**
   * Hook for subclasses: the result is applied to every web view this adapter creates.
   */
  protected boolean supportsInternalFeatures() {
    return false;
  }
}
