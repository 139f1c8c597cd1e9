package com.meldelix.sdk.mobileads.mraid;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Tracks at most one custom (usually fullscreen video) view at a time and holds the callback that
 * must be told when it goes away.
 */
class MRAIDWebChromeClient extends WebChromeClient {
	private static final String LOG_TAG = MRAIDWebChromeClient.class.getSimpleName();

	/**
	 * Determines if JavaScript console messages are written to the Android log.
	 */
	private boolean mIsJavascriptLoggingEnabled = false;

	private final MRAIDWebView mWebView;

	private View mCustomView;

	private CustomViewCallback mCustomViewCallback;

	private int mPausedPosition;

	MRAIDWebChromeClient(final MRAIDWebView webView) {
		this.mWebView = webView;
	}

	/**
	 * Determines if JavaScript logging is enabled.
	 */
	boolean isJavascriptLoggingEnabled() {
		return this.mIsJavascriptLoggingEnabled;
	}

	/**
	 * Changes the JavaScript logging setting.
	 *
	 * @param enabled
	 *            Use <code>true</code> to enable logging
	 */
	void setJavascriptLoggingEnabled(final boolean enabled) {
		this.mIsJavascriptLoggingEnabled = enabled;
	}

	/**
	 * Stops playback before telling the WebView the view is gone, then forgets both fields so a
	 * new custom view can be accepted.
	 */
	synchronized void onCustomViewHidden() {
		// Consume the call if there is no custom view
		if (this.mCustomView == null) {
			return;
		}

		final VideoView videoView = this.getVideoViewFromCustomView(this.mCustomView);
		if (videoView != null) {
			videoView.stopPlayback();
		}

		if (this.mCustomViewCallback != null) {
			this.mCustomViewCallback.onCustomViewHidden();
		}

		this.mCustomView = null;
		this.mCustomViewCallback = null;
	}

	/**
	 * The position is saved because pausing alone does not guarantee playback resumes at the same
	 * point.
	 */
	void onPause() {
		final VideoView videoView = this.getVideoViewFromCustomView(this.mCustomView);
		if (videoView != null) {
			this.mPausedPosition = videoView.getCurrentPosition();
			videoView.pause();
		}
	}

	void onResume() {
		final VideoView videoView = this.getVideoViewFromCustomView(this.mCustomView);
		if (videoView != null) {
			videoView.start();
			// A position of 0 skips the seek. Resetting it afterwards means a later resume without
			// a pause does not jump back again.
			if (this.mPausedPosition > 0) {
				videoView.seekTo(this.mPausedPosition);
				this.mPausedPosition = 0;
				videoView.start();
			}
		}
	}

	/**
	 * Handles requesting the hiding of the custom view that was shown through the Javascript bridge.
	 */
	@Override
	public synchronized void onHideCustomView() {
		// Consume the call if there is no custom view
		if (this.mCustomView == null) {
			return;
		}

		// The delegate removes the view from its container first, and the shared cleanup then
		// stops playback and releases the callback.
		this.mWebView.getDelegate().hideView(this.mWebView, this.mCustomView);
		this.onCustomViewHidden();
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * This implementation requests showing the view and emulating a full screen.
	 */
	@Override
	public void onShowCustomView(final View view, final CustomViewCallback callback) {
		// Consume the call if there is no view to show
		if (view == null) {
			return;
		}

		// A second custom view is not allowed while one is shown, so it is hidden immediately.
		if (this.mCustomView != null) {
			// The callback is answered right away so the WebView does not wait on a view that was
			// never shown.
			if (callback != null) {
				callback.onCustomViewHidden();
			}

			return;
		}

		final VideoView videoView = this.getVideoViewFromCustomView(view);
		if (videoView != null) {
			final int videoViewHashCode = videoView.hashCode();
			// Keeps the view id non-negative, e.g. a hash of -12345 gives id 12345.
			videoView.setId(videoViewHashCode >= 0 ? videoViewHashCode : -videoViewHashCode);
			videoView.setClickable(false);
			videoView.setMediaController(null);
		}

		// If the delegate is not handled, the view cannot be shown as a custom view.
		if (this.mWebView.getDelegate().showView(this.mWebView, view)) {
			this.mCustomView = view;
			this.mCustomViewCallback = callback;
		} else {
			Log.w(
					MRAIDWebChromeClient.LOG_TAG,
					"showView not handled by delegate");
			if (callback != null) {
				callback.onCustomViewHidden();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onShowCustomView(final View view, final int requestedOrientation, final CustomViewCallback callback) {
		this.onShowCustomView(view, callback);
	}

	/**
	 * Routes web view console messages to the default Android logger when JavaScript logging is enabled.
	 */
	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
		// Returning true suppresses the default console handling. When logging is off, the base
		// class decides.
		final boolean isConsumed = this.logConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
		if (isConsumed) {
			return true;
		} else {
			return super.onConsoleMessage(consoleMessage);
		}
	}

	/**
	 * Routes web view console messages to the default Android logger when JavaScript logging is enabled.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
		final boolean isConsumed = this.logConsoleMessage(message, lineNumber, sourceID);
		if (!isConsumed) {
			super.onConsoleMessage(message, lineNumber, sourceID);
		}
	}

	/**
	 * Provides an invisible loading view when no default one is available.
	 */
	@Override
	public View getVideoLoadingProgressView() {
		View loadingProgressView = super.getVideoLoadingProgressView();
		if (loadingProgressView == null) {
			loadingProgressView = new View(this.mWebView.getContext());
			loadingProgressView.setBackgroundColor(Color.TRANSPARENT);
			// GONE keeps the placeholder from taking space or drawing anything.
			loadingProgressView.setVisibility(View.GONE);
		}

		return loadingProgressView;
	}

	/**
	 * Logs message to the default Android log.
	 */
	private boolean logConsoleMessage(final String message, final int lineNumber, final String sourceID) {
		if (this.mIsJavascriptLoggingEnabled) {
			Log.i(
					MRAIDWebChromeClient.LOG_TAG,
					message + "(" + lineNumber + ":" + sourceID + ")");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only a VideoView that is the focused child of a FrameLayout is found. Any other layout
	 * returns null, which makes pause, resume and stop no-ops.
	 */
	private VideoView getVideoViewFromCustomView(final View customView) {
		if (customView instanceof FrameLayout) {
			final View possibleVideoView = ((FrameLayout) customView).getFocusedChild();
			if (possibleVideoView instanceof VideoView) {
				return (VideoView) possibleVideoView;
			}
		}

		return null;
	}
}
