package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.util.Dips;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDDefaultCache;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * A web view which implements MRAID.
 */
public class MRAIDWebView extends WebView {
	/**
	 * The accepted version for MRAID
	 */
	public static final String MRAID_VERSION = "1.0";
	private static final String LOG_TAG = MRAIDWebView.class.getSimpleName();

	/**
	 * The {@linkplain WebViewClient} client for the built-in web view.
	 */
	private final MRAIDWebViewClient mClient = new MRAIDWebViewClient();

	/**
	 * The {@linkplain WebChromeClient} client for the built-in web view.
	 */
	private final MRAIDWebChromeClient mChromeClient = new MRAIDWebChromeClient(this);

	private final MRAIDBridge mBridge = new MRAIDBridge(this);

	/**
	 * Stores a reference to the event delegate that is assigned in the constructor.
	 */
	private final MRAIDDelegate mDelegate;

	/**
	 * Stores a reference to the cache that is assigned in the constructor.
	 */
	private final MRAIDCache mCache;

	/**
	 * Determines if the current page has fully loaded.
	 */
	private boolean mIsPageLoadComplete = true;
	/**
	 * Start is considered complete until a load resets it, so onStart and onFailedToStart do
	 * nothing before content is loaded.
	 */
	private boolean mIsStartComplete = true;
	private boolean mOnStartWasCalled = true;

	// MRAID extension properties--------------
	private LineItem mLineItem = null;
	// ----------------------------------------

	private MRAIDContent mContent = null;
	private MRAIDContent mLoadedContent = null;

	private Viewable mViewableState = Viewable.Invisible;
	private ViewState mViewState = ViewState.Loading;
	private PlacementType mPlacementType = PlacementType.Interstitial;
	private boolean mIsClearing = false;
	private boolean mIsPaused = false;
	private boolean mAttachedToWindow = false;
	private boolean mTransparentBackground = false;
	public JSONObject orientationProperties;

	/**
	 * Creates a new instance from the specified context with the supplied delegate.
	 *
	 * @param context
	 *            The context from which to load the web view
	 * @param delegate
	 *            The MRAID delegate that will receive callbacks for actions
	 */
	public MRAIDWebView(final Context context, final MRAIDDelegate delegate) {
		this(
				context,
				delegate,
				new MRAIDDefaultCache());
	}

	/**
	 * Creates a new instance from the specified context with the supplied delegate and cache.
	 *
	 * @param context
	 *            The context from which to load the web view
	 * @param delegate
	 *            The MRAID delegate that will receive callbacks for actions
	 * @param cache
	 *            The cache to use
	 */
	public MRAIDWebView(final Context context, final MRAIDDelegate delegate, final MRAIDCache cache) {
		super(context);

		// The delegate is required because load, failure and custom view events all go through it.
		// The cache is not checked.
		if (delegate == null) {
			throw new NullPointerException("delegate == null");
		}

		this.mDelegate = delegate;
		this.mCache = cache;

		// Never allow overriding the default clients
		super.setWebChromeClient(this.mChromeClient);
		// The overridden setters only log, so the clients must be installed through super or they
		// would be ignored.
		super.setWebViewClient(this.mClient);

		this.setBackgroundColor(Color.BLACK);

		final WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // Android 4.1 (16)
			// Prevent the JS from accessing any files
			this.getSettings().setAllowFileAccess(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // Android 3.0 (11)
			// Prevent the JS from accessing any Android content
			this.getSettings().setAllowContentAccess(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // Android 4.1 (16)
			// Prevent the JS from accessing all files
			this.getSettings().setAllowFileAccessFromFileURLs(false);
			this.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Enable remote debugging of the web contents when the application is debuggable
			if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true /* enableDebugging */);
			}

			// Hide the navigation and status bars using sticky immersive mode
			super.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN);
		}

		// Only available from API 17, and the constructor must not call it on older devices.
		if (this.supportsMediaPlaybackRequiresUserGesture()) {
			// To avoid the user having to tap on ads, allow playback by Javascript
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
	}

	public LineItem getLineItem() {
		return this.mLineItem;
	}

	public void setLineItem(final LineItem lineItem) {
		mLineItem = lineItem;
	}

	public PlacementType getPlacementType() {
		return this.mPlacementType;
	}

	public ViewState getViewState() {
		return this.mViewState;
	}

	public Viewable getViewableState() {
		return this.mViewableState;
	}

	/**
	 * Gets a value indicating whether JavaScript messages are saved to the system log.
	 *
	 * @return <code>true</code> if messages are logged to the system; otherwise, <code>false</code>
	 */
	public boolean isJavascriptLoggingEnabled() {
		return this.mChromeClient.isJavascriptLoggingEnabled();
	}

	/**
	 * Sets a value indicating whether JavaScript messages are saved to the system log.
	 *
	 * @param enabled
	 *            <code>true</code> if messages will be logged to the system; otherwise, <code>false</code>
	 */
	public void setIsJavascriptLoggingEnabled(final boolean enabled) {
		this.mChromeClient.setJavascriptLoggingEnabled(enabled);
	}

	/**
	 * Gets a value indicating whether MRAID extensions are enabled for the loaded content.
	 *
	 * @return <code>true</code> if MRAID extensions are enabled; otherwise, <code>false</code>
	 */
	public boolean isMRAIDExtensionEnabled() {
		return this.mBridge.isExtensionEnabled();
	}

	/**
	 * Gets a value indicating whether internal MRAID functionality is enabled for this web view.
	 *
	 * @return <code>true</code> if internal MRAID functionality is enabled; otherwise, <code>false</code>
	 */
	public boolean isMRAIDInternalEnabled() {
		return this.mBridge.isInternalEnabled();
	}

	/**
	 * Sets a value indicating whether internal MRAID functionality is enabled for this web view.
	 *
	 * @param enabled
	 *            <code>true</code> to enable internal MRAID functionality; otherwise, <code>false</code>
	 */
	public void setMRAIDInternalEnabled(final boolean enabled) {
		this.mBridge.setInternalEnabled(enabled);
	}

	/**
	 * Changes the placement type for MRAID.
	 *
	 * @param placementType
	 *            The placement type to assign
	 */
	public void setPlacementType(final PlacementType placementType) {
		this.mPlacementType = placementType;
	}

	/**
	 * Enables transparency.
	 */
	public void enableTransparentBackground() {
		this.mTransparentBackground = true;
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Enables transparency with a partially opaque black background.
	 *
	 * @param alpha
	 *            The opacity of the background color, from 0 to 1
	 */
	public void enableTransparentBackground(final float alpha) {
		// Alpha is expected in 0..1 and truncated, e.g. 0.5 gives (int) 127.5 = 127.
		this.mTransparentBackground = true;
		// Use black with the assigned opacity
		this.setBackgroundColor(Color.argb((int) (alpha * 255), 0, 0, 0));
	}

	/**
	 * Determines if transparency is being using with this web view.
	 *
	 * @return <code>true</code> if the background for the web view is transparent; otherwise, <code>false</code>
	 */
	public boolean isTransparent() {
		return this.mTransparentBackground;
	}

	/**
	 * @see {@link android.webkit.WebView#setWebChromeClient(WebChromeClient)}
	 */
	@Override
	public void setWebChromeClient(final WebChromeClient client) {
		Log.e(MRAIDWebView.LOG_TAG, "Replacing MRAIDWebChromeClient is not supported");
	}

	/**
	 * @see {@link android.webkit.WebView#setWebViewClient(WebViewClient)}
	 */
	@Override
	public void setWebViewClient(final WebViewClient client) {
		Log.e(MRAIDWebView.LOG_TAG, "Replacing MRAIDWebViewClient is not supported");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearView() {
		this.clearView(true /* clearLoading */);
	}

	/**
	 * Clears the view and any cached bridge data.
	 *
	 * @param clearLoading
	 *            <code>true</code> to clear the html page
	 */
	public void clearView(final boolean clearLoading) {
		// The load flags are forced to true so that onPageFinished for about:blank does not run
		// the MRAID initialization or report a load.
		this.mBridge.setReady(false);
		this.mContent = null;
		this.mIsPageLoadComplete = true;
		this.mIsStartComplete = true;
		this.mOnStartWasCalled = true;
		this.mChromeClient.onHideCustomView();

		// Consumed by the next onPageFinished, which then loads any content that finished fetching
		// while clearing.
		this.mIsClearing = true;

		if (clearLoading) {
			this.loadUrl("about:blank");
		}

		this.destroyDrawingCache();
		this.clearCache(false);
		this.clearHistory();
	}

	/**
	 * Loads the MRAID ad. This uses the shared thread pool.
	 *
	 * @param content
	 *            The MRAID content that should be retrieved
	 */
	public void loadMRAIDContent(final MRAIDContent content) {
		this.loadMRAIDContent(
				ServiceThreadPoolExecutor.getSharedThreadPool(),
				content);
	}

	/**
	 * Loads the MRAID ad using the given executor.
	 *
	 * @param executor
	 *            The executor used to load the content
	 * @param content
	 *            The MRAID content that should be retrieved
	 */
	public void loadMRAIDContent(final Executor executor, final MRAIDContent content) {
		// Compared by identity, so passing the same instance again does not refetch it.
		if (content == this.mContent) {
			return;
		}

		// Set before the asynchronous load so onLoadedMRAIDContent can drop results for content
		// that has since been replaced.
		this.mContent = content;

		content.load(
				executor,
				new CompletionBlock<MRAIDContent>() {
					@Override
					public void onComplete(final MRAIDContent result) {
						// While clearing, the result is only stored. onPageFinished picks it up
						// from mLoadedContent once the blank page finishes.
						if (!MRAIDWebView.this.mIsClearing) {
							MRAIDWebView.this.onLoadedMRAIDContent(result);
						}

						MRAIDWebView.this.mLoadedContent = result;
					}
				});
	}

	/**
	 * Loads the MRAID ad into the current web view.
	 *
	 * @param content
	 *            The MRAID content to load
	 */
	protected void onLoadedMRAIDContent(final MRAIDContent content) {
		// Ignores results that are no longer the current content.
		if (this.mContent != content) {
			return;
		}

		this.mViewState = ViewState.Loading;
		this.mChromeClient.onHideCustomView();
		this.mBridge.setExtensionEnabled(content.isUsingMRAIDExtensions());

		// Resetting these arms onPageFinished to run the initialization once and onStart to notify
		// onLoaded once for this load.
		this.mIsPageLoadComplete = false;
		this.mIsStartComplete = false;
		this.mOnStartWasCalled = false;

		final String data = content.getData();
		// A null body is treated as a load failure. clearView also sets the load flags back to
		// true.
		if (data == null) {
			this.clearView(); /* ensures prior page and state are cleared */
			this.mDelegate.onFailedToLoad(this);
		} else {
			this.loadDataWithBaseURL(content.getURL(), data, content.getMimeType(), content.getEncoding(), null /* history */);
		}
	}

	/**
	 * Requests closing the modal view used with the custom view.
	 */
	public void onCustomViewHidden() {
		this.mChromeClient.onHideCustomView();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		// Repeated pause or resume calls are ignored so the WebView and video are not paused or
		// resumed twice.
		if (this.mIsPaused) {
			return;
		} else {
			this.mIsPaused = true;
			this.updateViewableState();
		}

		if (this.supportsPause()) {
			super.onPause();
		}

		this.mChromeClient.onPause();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		if (!this.mIsPaused) {
			return;
		} else {
			this.mIsPaused = false;
			this.updateViewableState();
		}

		if (this.supportsPause()) {
			super.onResume();
		}

		this.mChromeClient.onResume();
	}

	/**
	 * Destroys the view. This cause the object to become useless.
	 */
	@Override
	public void destroy() {
		this.clearView(false /* clearLoading */);
		super.destroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.mAttachedToWindow = true;
		this.updateViewableState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.mAttachedToWindow = false;
		this.updateViewableState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onVisibilityChanged(final View changedView, final int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		this.updateViewableState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		this.updateViewableState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
		this.updateViewableState();
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Sizes depend on orientation, so they are resent to the ad after every configuration
		// change.
		this.mBridge.sendExpandedProperties(this.getContext());
		this.mBridge.setMaxSize(this.getContext());
		this.mBridge.setScreenSize(this.getContext());
	}

	/**
	 * Calculates the current viewable state and updates the view and notifies the ad.
	 */
	protected void updateViewableState() {
		// Default to being considered NOT viewable
		Viewable viewable = Viewable.Invisible;

		// If currently considered viewable, the entire list below must be satisfied. Otherwise, it is not viewable.
		if (this.mAttachedToWindow && !this.mIsPaused) {
			// Must be visible to be considered viewable
			if (this.getVisibility() == View.VISIBLE) {
				if (this.getWindowVisibility() == View.VISIBLE) {
					if (this.hasWindowFocus()) {
						viewable = Viewable.Visible;
					}
				}
			}
		}

		if (viewable != this.mViewableState) {
			this.setViewableState(viewable);
		}
	}

	protected void setViewState(final ViewState viewState) {
		this.mViewState = viewState;
		this.mBridge.sendChangeEvent(viewState.getJson());
	}

	/**
	 * Updates the viewable state for this view and the bridge.
	 *
	 * @param viewable
	 *            The visibility state for this view
	 */
	protected void setViewableState(final Viewable viewable) {
		this.mViewableState = viewable;
		this.mBridge.sendChangeEvent(viewable.getJson());
	}

	public MRAIDBridge getBridge() {return this.mBridge;}

	MRAIDCache getCache() {return this.mCache;}

	MRAIDDelegate getDelegate() {return this.mDelegate;}

	boolean isPageLoadComplete() {return this.mIsPageLoadComplete;}

	/**
	 * Initializes base MRAID properties and instructs the ad to initialize.
	 */
	void onPageFinished(final String url) {
		if (this.mTransparentBackground) {
			// On API 11–15, transparency is drawn with a software layer.
			if (this.supportsLayerType() && this.requiresSoftwareLayerForTransparency()) {
				this.setLayerType(View.LAYER_TYPE_SOFTWARE, null /* paint */);
			}
		}

		// This finish belongs to about:blank from clearView, not to ad content, so the ready
		// sequence is skipped.
		if (this.mIsClearing) {
			this.mIsClearing = false;

			// When clearing the data, we must load it if it was given.
			final MRAIDContent content = this.mLoadedContent;

			// If this is a pending ad, load it now.
			if (content != null) {
				this.onLoadedMRAIDContent(content);
			}
			return;
		} else if (!this.mIsPageLoadComplete) {
			this.mIsPageLoadComplete = true;

			// The bridge must be ready before the properties below are sent, and fireReadyEvent
			// comes last so the ad sees complete state when it starts.
			this.mBridge.setReady(true);
			this.mBridge.sendExpandedProperties(this.getContext());
			this.mBridge.setMaxSize(this.getContext());
			this.mBridge.setScreenSize(this.getContext());

			final String x = "0.0";

			final String y = "0.0";

			// The initial position covers the whole screen starting at the origin.
			final String width = Float.toString(this.mBridge.getScreenSize(this.getContext()).get(0));
			final String height = Float.toString(this.mBridge.getScreenSize(this.getContext()).get(1));

			this.mBridge.setCurrentPosition(x, y, width, height);

			// Send the initial state
			this.setViewState(ViewState.Default);

			this.mBridge.sendChangeEvent(this.mViewableState.getJson());
			this.mBridge.sendChangeEvent(this.mPlacementType.getJson());

			final MRAIDSupportedFeatures supportedFeatures = this.mDelegate.getSupportedFeatures(this);
			this.mBridge.sendChangeEvent(supportedFeatures.getJson());

			this.mBridge.sendCommand("fireReadyEvent");
		}

		// Without extensions the ad is started at once. With extensions it waits for the bridge to
		// call onStart unless that already happened.
		if (!this.isMRAIDExtensionEnabled() || this.mOnStartWasCalled) {
			this.onStart();
		}
	}

	void onStart() {
		// onLoaded is sent at most once per load, and only after the page finished and the ready
		// event was sent.
		if (this.mIsPageLoadComplete && !this.mIsStartComplete) {
			this.mDelegate.onLoaded(this);
			this.mIsStartComplete = true;
		}
		// Recorded even when the page is not finished yet, so onPageFinished can start the ad
		// later.
		this.mOnStartWasCalled = true;
	}

	/**
	 * Notifies the delegate that the MRAID content has failed to load.
	 */
	void onFailedToStart() {
		// Only notify if loading or starting has not already completed
		if (!this.mIsPageLoadComplete || !this.mIsStartComplete) {
			this.mDelegate.onFailedToLoad(this);
		}

		// Marking both as complete prevents a second failure callback and a later onLoaded for the
		// same load.
		this.mIsPageLoadComplete = true;
		this.mIsStartComplete = true;
	}

	/**
	 * Indicates if the device supports the "setMediaPlaybackRequiresUserGesture" setting. Api Level >= 17.
	 */
	private boolean supportsMediaPlaybackRequiresUserGesture() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1; // Android 4.2 (17)
	}

	/**
	 * Indicates if the device supports the "setLayerType" setting. Api Level >= 11 to avoid unknown method error.
	 */
	private boolean supportsLayerType() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; // Android 3.0 (11)
	}

	/**
	 * Indicates if the device requires a software layer for transparency.
	 */
	private boolean requiresSoftwareLayerForTransparency() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN; // Below Android 4.1 (16)
	}

	/**
	 * Indicates if the device supports pause on the web view. Api Level >= 11 to avoid unknown method error.
	 */
	private boolean supportsPause() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; // Android 3.0 (11)
	}

	/**
	 * Visible state.
	 */
	public enum Viewable {
		Visible(true),
		Invisible(false);

		private String mJsonValue;

		Viewable(final boolean isVisible) {
			// Produces e.g. {"viewable": true}, sent as a change event to the ad.
			this.mJsonValue = "{\"viewable\": " + Boolean.toString(isVisible) + "}";
		}

		public String getJson() {
			return this.mJsonValue;
		}
	}

	/**
	 * View States.
	 *
	 */
	public enum ViewState {
		Loading("loading"),
		Default("default"),
		Expanded("expanded"),
		Resized("resized"),
		Hidden("hidden");

		private final String mJsonValue;

		ViewState(final String stateName) {
			// Produces e.g. {"state": "default"}.
			this.mJsonValue = "{\"state\": \"" + stateName + "\"}";
		}

		public String getJson() {
			return this.mJsonValue;
		}
	}

	public enum PlacementType {
		Inline("inline"),
		Interstitial("interstitial");

		private final String mJsonValue;

		PlacementType(final String typeName) {
			// Produces e.g. {"placementType": "inline"}.
			this.mJsonValue = "{\"placementType\": \"" + typeName + "\"}";
		}

		public String getJson() {
			return this.mJsonValue;
		}
	}

}
