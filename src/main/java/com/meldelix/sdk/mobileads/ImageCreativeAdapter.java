package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

/**
 * Converts an Image LineItem into something that will appear either as a banner
 * or an interstitial ad.
 */
class ImageCreativeAdapter extends BaseCreativeAdapter {

    /**
     * Selects the page background and vertical alignment in getHTMLData, and whether loadAd makes
     * the web view itself transparent.
     */
    enum PlacementType {
        Banner,
        Interstitial,
        DynamicAdPlacement
    }

    interface Bridge {

        /**
         * The scheme used by a url to indicate that it is a url intended
         * to be intercepted as commands rather than requesting new content from
         * a server.
         */
        String SCHEME = "zyngaads";

        /**
         * The list of commands supported by the {@link ImageCreativeAdapter.Bridge JavaScript Bridge}.
         */
        enum Command {

            /**
             * Assumes that the payload is a url and performs the click operation.
             */
            REDIRECT("redirect");

            final String mCommand;
            final String mCommandUrl;

            Command(final String command) {
                this.mCommand = command;
                // For example REDIRECT gets SCHEME followed by "://redirect". This is put into the
                // page as %%REDIRECT_URL%%, so the page navigates here and
                // shouldOverrideUrlLoading catches it.
                this.mCommandUrl = SCHEME + "://" + command;
            }

            /**
             * @param command The name of the command.
             * @return True if this command's name is equal to mCommand.
             */
            boolean matches(final String command) {
                // Exact, case-sensitive comparison; a null host never matches.
                return mCommand.equals(command);
            }
        }
    }

    private final String TOP = "top";
    private final String CENTER = "center";
    private final String BLACK = "black";

    // Used as a default background for dynamic ads.
    private final String TRANSPARENT = "transparent";

    private WebAdView mWebView;
    private boolean mFirstLoad = true;
    private final PlacementType mPlacementType;

    /**
     * Constructor
     *
     * @param ad
     * @param placementType The type of ad the content will be displayed in.
     */
    ImageCreativeAdapter(final LineItem ad, final PlacementType placementType, final CreativeAdapterDelegate delegate, final AdReportService adReportService) {
        super(ad, delegate, adReportService);
        mPlacementType = placementType;
    }

    @Override
    public AdValidation validateAd() {
        final AdValidation validation = super.validateAd();
        // A failed base validation is returned unchanged, and the payload URL is not checked.
        if (!validation.isValid()) {
            return validation;
        }

        if (!URLUtil.isValidUrl(mContent.getPayload())) {
            validation.errorMessage = "IMAGE payload is not a valid URL";
        }

        return validation;
    }

    @Override
    public View getContent() {
        return mWebView;
    }

    @Override
    public void loadAd(final Context activityContext) {
        // Each call builds a new web view. getContent returns null before the first call and after
        // destroyAd.
        mWebView = new WebAdView(activityContext);

        // Notify the delegate of the new view
        mDelegate.onCreatedView(mWebView, this);

        // Without this the view's own background would cover the page's transparent background.
        if (mPlacementType == PlacementType.DynamicAdPlacement) {
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Disable scrolling of the creative
        mWebView.setScrollingEnabled(false);

        // Configure the creative client
        mWebView.setWebViewClient(new ImageCreativeAdapterWebViewClient());

        // Load the data
        mWebView.loadHTMLData(mContent.getPayloadBaseUrl(), getHTMLData(activityContext));
    }

    @Override
    public void showAd(final AdContainer container) {
        // Shows whatever view loadAd created, so loadAd must run first.
        mContainer = container;
        mContainer.showAd(mWebView);
    }

    @Override
    public void destroyAd() {
        if (mWebView != null) {

            // Detach the webview before destroying it so its references are released.
            ViewGroup container = (ViewGroup) mWebView.getParent();
            if (container != null) {
                container.removeView(mWebView);
            }
            mWebView.removeAllViews();

            // Runs after detaching. Nulling the field turns later onAdVisible and onAdHidden calls
            // into no-ops.
            mWebView.destroy();
            mWebView = null;
        }

        // Base cleanup runs even when no web view was ever created.
        super.destroyAd();
    }

    @Override
    public void onAdVisible() {
        // Web view pause and resume are only called on API 11 or later; on older versions
        // visibility changes are ignored.
        if (Build.VERSION.SDK_INT >= 11) {
            if (mWebView != null) {
                mWebView.onResume();
            }
        }
    }

    @Override
    public void onAdHidden() {
        if (Build.VERSION.SDK_INT >= 11) {
            if (mWebView != null) {
                mWebView.onPause();
            }
        }
    }

    private String getHTMLData(final Context activityContext) {
        String htmlData = ZMobileAdUtils.readAssetTextFile(activityContext, "format.html");
        // Dynamic gives transparent and center, Interstitial gives black and center, and Banner
        // gives black and top.
        String backgroundColor = mPlacementType == PlacementType.DynamicAdPlacement ? TRANSPARENT : BLACK;
        String verticalPositioning = mPlacementType == PlacementType.Interstitial || mPlacementType == PlacementType.DynamicAdPlacement ? CENTER : TOP;

        // Each placeholder is replaced by the value at the same index, so both arrays must stay in
        // the same order.
        htmlData = TextUtils.replace(htmlData,
                new String[]{
                        "%%IMAGE_URL%%",
                        "%%REDIRECT_URL%%",
                        "%%VERTICAL_POSITION%%",
                        "%%BACKGROUND_COLOR%%"
                },
                new String[]{
                        mContent.getPayload(),
                        Bridge.Command.REDIRECT.mCommandUrl,
                        verticalPositioning,
                        backgroundColor
                }).toString();

        return htmlData;
    }

    @Override
    public void doExplicitClick() {
        doClick();
    }

    /**
     * mFirstLoad is shared by both callbacks, so only the first finish or error is reported. An
     * error followed by a finish reports only the failure.
     */
    private class ImageCreativeAdapterWebViewClient extends DefaultWebViewClient {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Only the first load is reported to the delegate.
            if (mFirstLoad && mDelegate != null) {
                mDelegate.onLoadedAd(ImageCreativeAdapter.this);
            }

            mFirstLoad = false;
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (mFirstLoad && mDelegate != null) {
                mDelegate.onFailedToLoadAd(ImageCreativeAdapter.this, description);
            }

            mFirstLoad = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Any URL with the bridge scheme is consumed, even with an unknown command. Other URLs
            // are left to the web view.
            if (url != null && url.startsWith(Bridge.SCHEME)) {
                final Uri uri = Uri.parse(url);
                // The command is the host part, so "...://redirect" yields "redirect".
                final String command = uri.getHost();

                // Primary purpose of this projects webview client is to
                // intercept the redirect callback and report it to the
                // delegate.
                if (Bridge.Command.REDIRECT.matches(command)) {
                    doClick();
                }


                // Make sure that we tell the webview that we've already handled
                // the url.
                return true;
            } else {
                return false;
            }
        }
    }
}
