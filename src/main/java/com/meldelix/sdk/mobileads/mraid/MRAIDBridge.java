/*
 * Parses URLs loaded in the MRAID web view, runs the matching native command, and pushes results
 * back into the page by loading "javascript:window.mraidbridge.<command>(...)" URLs.
 * overrideUrlLoading tries the mraid, mraidext and mraidinternal handlers in turn. Each handler
 * returns false only for a URL with a different scheme, so a matching scheme claims the URL even
 * when its feature flag is off or the host is unknown. Every outbound call goes through
 * sendCommand, which does nothing until setReady(true), and whose arguments must already be
 * JavaScript literals; that is why strings pass through encodeAndQuoteAsJavascriptParameter. The
 * callback inner classes keep a page-supplied callbackId, so results from the delegate or the
 * cache return through sendData as fireEvent calls the page can match to its request.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.mraid.util.Dips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link MRAIDBridge} acts as the communication layer between the {@link MRAIDWebView} and
 * JS MRAID commands and the rest of the system outside of this SDK. Used to
 * publicly expose methods which the {@link MRAIDWebView} needs to invoke later 
 * to actually process the command. Additionally decodes all incoming URLs via
 * {@link #overrideUrlLoading}, encluding the custom schemes for both standard and
 * non-standard MRAID commands. 
 */
public class MRAIDBridge {

    // NOTE: Most private interfaces here simply define "magic string" constants.
    // They make the code easier to read and eliminate duplicate definitions.
    private static final String LOG_TAG = MRAIDBridge.class.getSimpleName();
    
	/**
	 * While false, mraidext URLs are still reported as handled, but the command they carry is
	 * ignored.
	 */
	private boolean mExtensionEnabled = false;
    /**
     * Same gate as mExtensionEnabled, applied to mraidinternal URLs.
     */
    private boolean mInternalEnabled = false;
	/**
	 * Gates every outbound command: until this is true, sendCommand discards calls, including the
	 * nativeCallComplete that follows each handled URL.
	 */
	private boolean mIsReady = false;
	/**
	 * The single web view this bridge drives: the target of loadUrl and the source of the
	 * delegate, view state, placement type and cache.
	 */
	private final MRAIDWebView mWebView;

    /**
     * Report type, compared after lowercasing, that sends mraid_ext.report down the consent path
     * instead of the delegate's generic report.
     */
    private static final String EXT_PRIVACY_REPORT_TYPE = "gdpr_consent";
    private static final String EXT_PRIVACY_REPORT_ACTION_KEY = "action";
    private static final String EXT_PRIVACY_REPORT_ACTION_VALUE_OPTOUT = "optout";
    private static final String EXT_PRIVACY_REPORT_ACTION_VALUE_OPTIN = "optin";

    MRAIDBridge(MRAIDWebView webView) {
		mWebView = webView;
	}

	boolean isExtensionEnabled() {
		return mExtensionEnabled;
	}

	void setExtensionEnabled(boolean extensionEnabled) {
		mExtensionEnabled = extensionEnabled;
	}

    boolean isInternalEnabled() {return mInternalEnabled; }

    void setInternalEnabled(boolean internalEnabled) {mInternalEnabled = internalEnabled; }
	void setReady(final boolean ready) {
		mIsReady = ready;
	}

	boolean overrideUrlLoading(final String theUrl) {
		final Uri uri = Uri.parse(theUrl);
		final String scheme = uri.getScheme();
		final String host = uri.getHost();

		boolean handled = handleCommand(scheme, host, uri);

		if (!handled) {
			handled = handleExtensionCommand(scheme, host, uri);
		}

        if (!handled) {
            handled = handleInternalCommand(scheme, host, uri);
        }

		// Sent for every claimed URL, including ones whose command was ignored or failed, so the
		// page is told each native call has returned.
		if (handled)
			sendCommand(MRAIDBridgeOutboundCommand.NativeCallComplete);
		return handled;
	}

	/**
	 * Sends raw pixel sizes, height first, while setMaxSize and setScreenSize send dp. Example: a
	 * 1080x1920 px display sends setExpandProperties('1920','1080','false').
	 */
	void sendExpandedProperties(final Context context) {
		int height = context.getResources().getDisplayMetrics().heightPixels;
		int width  = context.getResources().getDisplayMetrics().widthPixels;
		sendCommand(MRAIDBridgeOutboundCommand.SetExpandedProperties,
				"'" + height + "'", "'" + width + "'", "'false'");
	}

	void setMaxSize(final Context context) {
		context.getResources();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// Pixels divided by density give dp. Example: 1920 px at density 3.0 gives 640.0, sent as
		// '640.0' with height before width.
		float heightDp = metrics.heightPixels / metrics.density;
		float widthDp = metrics.widthPixels / metrics.density;

		// Values are passed to Javascript as quoted strings.
		String quotedHeight = "'" + Float.toString(heightDp) + "'";
		String quotedWidth = "'" + Float.toString(widthDp) + "'";

		sendCommand(MRAIDBridgeOutboundCommand.SetMaxSize, quotedHeight, quotedWidth);
	}

	/**
	 * Unlike setMaxSize, the width goes first. Example: 1080x1920 px at density 3.0 gives
	 * setScreenSize('360.0','640.0').
	 */
	void setScreenSize(final Context context) {
		ArrayList<Float> sizes = getScreenSize(context);
		float widthDp = sizes.get(0);
		float heightDp = sizes.get(1);

		// Values are passed to Javascript as quoted strings.
		String quotedHeight = "'" + Float.toString(heightDp) + "'";
		String quotedWidth = "'" + Float.toString(widthDp) + "'";

		sendCommand(MRAIDBridgeOutboundCommand.SetScreenSize, quotedWidth, quotedHeight);
	}

	/**
	 * Measures the given web view and sends through that view's own bridge, not necessarily this
	 * one. Returns false when either is null or when a dimension is not positive, as with a view
	 * that has not been laid out, so nothing is sent with a zero size.
	 */
	public boolean fireSizeChangeEvent(MRAIDWebView webView)
	{
		MRAIDBridge bridge = webView != null ? webView.getBridge() : null;

		if(webView == null || bridge == null)
		{
			return false;
		}

		float width = Dips.pixelsToFloatDips(webView.getWidth(), webView.getContext());
		float height = Dips.pixelsToFloatDips(webView.getHeight(), webView.getContext());

		if(width > 0 && height > 0)
		{
			JSONObject jsonObject = createJsonForSizechange(width, height);
			bridge.sendChangeEvent(jsonObject.toString());
			return true;
		}
		return false;
	}

	/**
	 * The inner width/height object is stored as a string value under "sizeChange", not as a
	 * nested object, so the page receives {"sizeChange":"{...}"}. A JSONException is only printed,
	 * and the object built so far is returned.
	 */
	public JSONObject createJsonForSizechange(float width, float height) {

		JSONObject sizeChange = new JSONObject();
		JSONObject result = new JSONObject();

		try {
			sizeChange.put("width", width);
			sizeChange.put("height", height);
			result.put("sizeChange", sizeChange.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * Compute the dimensions of the screen (width, height).
	 */
	ArrayList<Float> getScreenSize(final Context context) {
		// Width is added first, so index 0 is width and index 1 is height, the order setScreenSize
		// reads them in.
		ArrayList<Float> result = new ArrayList<Float>();
		context.getResources();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		float heightDp = metrics.heightPixels / metrics.density;
		float widthDp = metrics.widthPixels / metrics.density;

		result.add(widthDp);
		result.add(heightDp);
		return result;
	}

	/**
	 * The event string is inserted as a raw JavaScript argument, so it must be a valid literal; a
	 * JSON object string works as an object literal.
	 */
	public void sendChangeEvent(final String event){
		sendCommand(MRAIDBridgeOutboundCommand.FireChangeEvent, event);
	}

	/**
	 * Callers in this class quote the message with encodeAndQuoteAsJavascriptParameter first,
	 * because sendCommand adds no quotes.
	 */
	public void sendErrorEvent(final String event){
		sendCommand(MRAIDBridgeOutboundCommand.FireErrorEvent, event);
	}

    /**
     * Holds the arguments of a call to the JSONObject overload of sendData and makes that call
     * only when run() is invoked.
     */
    private class SendDataRunnable implements Runnable {
        private String mAction;
        private JSONObject mData;
        private String mCallbackId;

        SendDataRunnable(final String action, final JSONObject data, final String callbackId) {
            mAction = action;
            mData = data;
            mCallbackId = callbackId;
        }

        @Override
        public void run() {
            MRAIDBridge.this.sendData(mAction, mData, mCallbackId);
        }
    }

    /**
     * Only the action is quoted. The callbackId and data are wrapped by JSONObjectBuilder, and the
     * builder's string form becomes the second fireEvent argument unquoted, for the page to read
     * as an object literal.
     */
    void sendData(String action, String data, String callbackId) {
        action = encodeAndQuoteAsJavascriptParameter(action);
        JSONObjectBuilder builder = new JSONObjectBuilder();
        builder.put("callbackId", callbackId);
        builder.put("data", data);
        sendCommand(MRAIDBridgeOutboundCommand.FireEvent, action, builder.toString());
    }

    /**
     * Same as the String overload, except that data is placed as a JSON object, so the page
     * receives a nested structure rather than a string.
     */
    void sendData(String action, JSONObject data, String callbackId) {
        action = encodeAndQuoteAsJavascriptParameter(action);
        JSONObjectBuilder builder = new JSONObjectBuilder();
        builder.put("callbackId", callbackId);
        builder.put("data", data);
        sendCommand(MRAIDBridgeOutboundCommand.FireEvent, action, builder.toString());
    }

	/**
	 * Send the MRAID command back into the webview to be processed.
	 * @param command   A valid MRAID command, cannot be null or empty
	 */
	void sendCommand(String command) {
		// The cast makes the varargs parameter a null array rather than an array holding one null
		// element, so sendCommand skips the join and emits an empty argument list.
		sendCommand(command, (String[]) null);
	}

	/**
	 * Parameters are joined with commas and no quoting. Example: command setMaxSize with "'640.0'"
	 * and "'360.0'" loads javascript:window.mraidbridge.setMaxSize('640.0','360.0').
	 */
	private void sendCommand(String command, String... params) {
		if (!mIsReady)
			return;

		String join = "";
		if (params != null && params.length != 0)
			join = TextUtils.join(",", params);

		String url = "javascript:window.mraidbridge." + command + "(" + join + ")";
		mWebView.loadUrl(url);
	}

	/**
	 * Looked up from the web view on each call rather than cached, so a delegate replaced on the
	 * view takes effect at once.
	 */
	private MRAIDDelegate getDelegate() {
		return mWebView.getDelegate();
	}

	/**
	 * Returns true for any mraid URL, unknown hosts included. The Close check stands apart from
	 * the else-if chain that follows, but "close" matches none of the later hosts, so nothing else
	 * runs for it.
	 */
	private boolean handleCommand(String scheme, String host, Uri uri) {
		if (!MRAIDBridgeScheme.Mraid.equals(scheme))
			return false;

		if (MRAIDBridgeInboundCommand.Close.equals(host)) {
            // An expanded ad is collapsed back to Default rather than closed; any other state asks
            // the delegate to close the ad.
            boolean isExpanded = (mWebView.getViewState() == MRAIDWebView.ViewState.Expanded);
            if (isExpanded) {
				getDelegate().collapse(mWebView);
                mWebView.setViewState(MRAIDWebView.ViewState.Default);
            } else {
                getDelegate().close(mWebView);
            }
            // Read after the delegate call, so a Resized ad that was closed is also reset to
            // Default.
            if (mWebView.getViewState() == MRAIDWebView.ViewState.Resized)
				mWebView.setViewState(MRAIDWebView.ViewState.Default);

		}

		// The parsed JSON replaces the web view's orientationProperties. Malformed JSON is only
		// logged and the previous value stays, while a missing or empty parameter also sends an
		// error event to the page.
		if (MRAIDBridgeInboundCommand.SetOrientationProperties.equals(host)) {
			final String properties = uri.getQueryParameter(MRAIDBridgeParameter.OrientationParams);
			if (!TextUtils.isEmpty(properties)) {
				try {
					mWebView.orientationProperties = new JSONObject(properties);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Exception parsing mraid.setOrientationProperties parameters " + properties, e);
				}
			} else {
				Log.e(LOG_TAG, "mraid_ext.setOrientationProperties called empty type");

        sendErrorEvent(encodeAndQuoteAsJavascriptParameter("mraid_ext.setOrientationProperties called empty type"));
			}
		} else if (MRAIDBridgeInboundCommand.Expand.equals(host)) {
			// Expand is honored only for an inline ad in the Default state; in any other case the
			// URL is claimed and nothing happens.
			if (mWebView.getPlacementType() == MRAIDWebView.PlacementType.Inline
					&& mWebView.getViewState() == MRAIDWebView.ViewState.Default) {
				// With no url this is a one-part expand, and the state becomes Expanded only if
				// the delegate returns true. With a url the delegate opens it through openMRAID,
				// and the view state is not changed here.
				final String url = uri.getQueryParameter(MRAIDBridgeParameter.URL);
				if (TextUtils.isEmpty(url)) {
					boolean expanding = getDelegate().expand(mWebView);
					if (expanding)
					    mWebView.setViewState(MRAIDWebView.ViewState.Expanded);
					else
						Log.w(LOG_TAG, "mraid.expand (1-part) not handled by delegate");
				} else {
					getDelegate().openMRAID(mWebView, url);
				}
			}
		} else if (MRAIDBridgeInboundCommand.Resize.equals(host)) {
			final String jsonStr = uri.getQueryParameter(MRAIDBridgeParameter.Resize);
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject json = null;
				try {
					// On a parse failure json stays null and an error event is sent, yet the
					// delegate is still called below with that null object.
					json = new JSONObject(jsonStr);
				} catch (JSONException e) {
					String errorMessage = "Exception parsing mraid_ext.Resize parameters" + jsonStr;
					Log.e(LOG_TAG, errorMessage, e);
                    sendErrorEvent(encodeAndQuoteAsJavascriptParameter(errorMessage));
				}
				// The state becomes Resized only when the delegate reports that it resized.
				boolean got = getDelegate().resize(mWebView, json, this);
				if(got){
					mWebView.setViewState(MRAIDWebView.ViewState.Resized);
				}
			} else {
				Log.e(LOG_TAG, "mraid_ext.Resize called empty type");
			}
		} else if (MRAIDBridgeInboundCommand.Open.equals(host)) {
			// If there is any full screen show that needs to happen, let the ad view handle that.
			if (getDelegate().showFullscreenAd(mWebView)) {
				// Returning here skips the url parameter, and overrideUrlLoading still sends
				// nativeCallComplete.
				return true;
			}
			// Either there is no fullscreen thing to do, or it failed.
			final String url = uri.getQueryParameter(MRAIDBridgeParameter.URL);
			if (!TextUtils.isEmpty(url)) {
				getDelegate().openURL(mWebView, url);
			} else {
				Log.e(LOG_TAG, "mraid.open called with empty url");
			}
		} else if (MRAIDBridgeInboundCommand.UseCustomClose.equals(host)) {
			final String shouldUseCustomClose = uri.getQueryParameter(MRAIDBridgeParameter.ShouldUseCustomClose);
			// parseBoolean is true only for "true" in any letter case; a missing or different
			// value turns custom close off.
			boolean useCustomClose = Boolean.parseBoolean(shouldUseCustomClose);
			getDelegate().useCustomClose(mWebView, useCustomClose);
		} else if (MRAIDBridgeInboundCommand.PlayVideo.equals(host)) {
			String url = uri.getQueryParameter(MRAIDBridgeParameter.URL);
			// Created before the url check so that both failure branches below report to the page
			// through the same fireVideoCompletedEvent path.
			MRAIDBridgePlayVideoCallback callback = new MRAIDBridgePlayVideoCallback();
			if (!TextUtils.isEmpty(url)) {
				boolean delegateHandled = getDelegate().playVideo(mWebView, url, callback);
				if (!delegateHandled) {
					Log.w(LOG_TAG, "Delegate did not handle mraid.playVideo " + url);
					// When the delegate declines, the bridge reports the failure to the page
					// itself.
					callback.onComplete(false, "Delegate did not playVideo");
				}
			} else {
				Log.w(LOG_TAG, "mraid.playVideo called with invalid url " + url);
				callback.onComplete(false, "URL was empty");
			}
		}

		return true;
	}

	/**
	 * The arguments are passed through unquoted in the order x, y, width, height, so callers must
	 * supply JavaScript literals.
	 */
	public void setCurrentPosition(String x, String y, String width, String height){
		sendCommand(MRAIDBridgeOutboundCommand.SetCurrentPosition, x, y, width, height);
	}

	private boolean handleExtensionCommand(final String scheme, final String host, final Uri uri) {
		if (!MRAIDBridgeScheme.MraidExternal.equals(scheme)) {
			return false;
		}

		// Returning true here claims the URL with no effect while extensions are off, and
		// nativeCallComplete is still sent.
		if (!mExtensionEnabled) {
			return true;
		}

		if (MRAIDBridgeInboundCommand.Start.equals(host)) {
			mWebView.onStart();
		} else if (MRAIDBridgeInboundCommand.FailedToStart.equals(host)) {
            mWebView.onFailedToStart();
		} else if (MRAIDBridgeInboundCommand.Credit.equals(host)) {
			final String payload = uri.getQueryParameter(MRAIDBridgeParameter.Payload);
			final String signature = uri.getQueryParameter(MRAIDBridgeParameter.Signature);
			getDelegate().credit(mWebView, payload, signature);
		} else if (MRAIDBridgeInboundCommand.Finish.equals(host)) {
			getDelegate().close(mWebView);
		} else if (MRAIDBridgeInboundCommand.Toast.equals(host)) {
			final String message = uri.getQueryParameter(MRAIDBridgeParameter.Message);
			final String durationText = uri.getQueryParameter(MRAIDBridgeParameter.Duration);
			// A missing or unparsable duration becomes 0, which fails the duration > 0 check.
			// Example: "abc" gives 0, so the toast is only logged.
			final int duration = parseIntSafe(durationText);

			if (!TextUtils.isEmpty(message) && duration > 0)
				getDelegate().toast(mWebView, message, duration);
			else
				Log.e(LOG_TAG, "mraid_ext.toast called invalid message " + message + " or duration " + duration);
		} else if (MRAIDBridgeInboundCommand.Report.equals(host)) {
			final String type = uri.getQueryParameter(MRAIDBridgeParameter.Type);

			if (!TextUtils.isEmpty(type)) {
				final String paramsText = uri.getQueryParameter(MRAIDBridgeParameter.Params);
				JSONObject params = null;
				if (!TextUtils.isEmpty(paramsText)) {
					try {
						params = new JSONObject(paramsText);
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Exception parsing mraid_ext.report parameters " + paramsText, e);
					}
				}

				// Replaces absent or malformed params with an empty object, so the report paths
				// below always receive an object.
				if (params == null) {
					params = new JSONObject();
				}

                if (type.toLowerCase().equals(EXT_PRIVACY_REPORT_TYPE)) {
                    try {
                        // getLong throws when "version" is missing or not numeric, which skips
                        // both the consent update and the delegate call. Example: {"version":2}
                        // adds versionString "2" and action "optin"; a version of 0 or below gives
                        // "optout".
                        Long version = params.getLong("version");
                        params.put("versionString", String.valueOf(version));
                        if (version > 0) {
                            params.put(EXT_PRIVACY_REPORT_ACTION_KEY, EXT_PRIVACY_REPORT_ACTION_VALUE_OPTIN);
                        } else {
                            params.put(EXT_PRIVACY_REPORT_ACTION_KEY, EXT_PRIVACY_REPORT_ACTION_VALUE_OPTOUT);
                        }
                        // The params are changed before being forwarded, and the consent version
                        // is stored before the delegate hears of it.
                        PrivacyConsent.getInstance().updateVersion(version);
                        getDelegate().reportAdConsent(params);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Exception parsing mraid_ext.report 'EXT_PRIVACY_REPORT_TYPE' parameters " + paramsText, e);
                    }
                } else {
				    getDelegate().report(mWebView, type, params);
                }
			} else {
				Log.e(LOG_TAG, "mraid_ext.report called empty type");
			}
		} else if (MRAIDBridgeInboundCommand.Proceed.equals(host)) {
			getDelegate().proceed(mWebView);
		}

		return true;
	}

    /**
     * Mirrors handleExtensionCommand: a foreign scheme returns false, and a matching scheme is
     * claimed even when internal commands are disabled.
     */
    private boolean handleInternalCommand(final String scheme, final String host, final Uri uri) {
        if (!MRAIDBridgeScheme.MraidInternal.equals(scheme)) {
            return false;
        }

        if (!mInternalEnabled) {
            return true;
        }

        if (MRAIDBridgeInboundCommand.CacheGet.equals(host)) {
            MRAIDCache cache = mWebView.getCache();
            final String callbackId = uri.getQueryParameter(MRAIDBridgeParameter.CallbackId);
            final String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);
            // The cache receives a callback that forwards the value to the page as
            // cacheGetCompletedEvent under the page's callbackId.
            if ((cache != null) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(callbackId)) {
                MRAIDBridgeCacheGetCallback callback = new MRAIDBridgeCacheGetCallback(callbackId);
                cache.cacheGet(mWebView.getContext(), key, callback);
            } else if (!TextUtils.isEmpty(callbackId)) {
                if (cache == null) {
                    Log.w(LOG_TAG, "mraid_internal.cacheGet called but the cache is null");
                } else {
                    Log.w(LOG_TAG, "mraid_internal.cacheGet called with invalid key " + key);
                }
                MRAIDBridgeCacheGetCallback callback = new MRAIDBridgeCacheGetCallback(callbackId);
                callback.onComplete(null);
            } else {
                Log.e(LOG_TAG, "mraid_internal.cacheGet called with no callbackId");
            }
        } else if (MRAIDBridgeInboundCommand.CacheSet.equals(host)) {
            MRAIDCache cache = mWebView.getCache();
            final String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);
            final String value = uri.getQueryParameter(MRAIDBridgeParameter.Value);
            // Storing needs a cache, a key and a value; an empty value cannot be stored through
            // this command.
            if ((cache != null) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                cache.cacheSet(mWebView.getContext(), key, value);
            } else if (cache == null) {
                Log.w(LOG_TAG, "mraid_internal.cacheSet called but the cache is null");
            } else {
                Log.w(LOG_TAG, "mraid_internal.cacheSet called with invalid key " + key + " or value " + value);
            }
        } else if (MRAIDBridgeInboundCommand.CacheRemove.equals(host)) {
            MRAIDCache cache = mWebView.getCache();
            final String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);
            if ((cache != null) && !TextUtils.isEmpty(key)) {
                cache.cacheRemove(mWebView.getContext(), key);
            } else if (cache == null) {
                Log.w(LOG_TAG, "mraid_internal.cacheRemove called but the cache is null");
            } else {
                Log.w(LOG_TAG, "mraid_internal.cacheRemove called with invalid key " + key);
            }
        } else if (MRAIDBridgeInboundCommand.ShowFacebookRequestDialog.equals(host)) {

            final String paramsText = uri.getQueryParameter(MRAIDBridgeParameter.Params);
            Map<String, String> params = null;
            try {
                // A missing parameter is parsed as "", which throws JSONException in org.json and
                // leaves params null.
                JSONObject paramsJSON = new JSONObject(paramsText != null ? paramsText : "");
                params = new HashMap<String, String>();
                for (Iterator<String> i = paramsJSON.keys(); i.hasNext();) {
                    String key = i.next();
                    // optString gives the string form of any value type, so nested objects or
                    // numbers arrive as strings.
                    String value = paramsJSON.optString(key);
                    if (value != null) {
                        params.put(key, value);
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Exception parsing mraid.showFacebookRequestDialog parameters " + paramsText, e);
            }

            final String callbackId = uri.getQueryParameter(MRAIDBridgeParameter.CallbackId);
            MRAIDDelegate.FacebookRequestDialogCallback callback = new MRAIDBridgeFacebookRequestDialogCallback(callbackId);
            // The delegate is called only when a callbackId is present and the params parsed; if
            // it returns false, an error is sent back through the callback.
            if (TextUtils.isEmpty(callbackId)) {
                Log.e(LOG_TAG, "mraid_internal.showFacebookRequestDialog called with no callbackId");
            } else if ((params != null) && !getDelegate().showFacebookRequestDialog(params, callback)) {
                callback.onComplete(null, null, "MRAIDDelegate does not support facebook requests");
            } else {
                Log.e(LOG_TAG, "Unable to showFacebookRequestDialog for parameters " + params);
            }
        }

        return true;
    }

    /**
     * Returns 0 for null or unparsable text. Example: "12" gives 12, while "1.5" logs an exception
     * and gives 0.
     */
    static int parseIntSafe(final String text) {
		int result = 0;

		if (text == null)
			return result;

		try {
			result = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, "Exception parsing integer " + text, e);
		}
		return result;
	}

    /**
     * Quote the value and encode the chars that need to be escaped in a
     * Javascript literal.
     */
    public static String encodeAndQuoteAsJavascriptParameter(final String value) {
        // Returns a single-quoted JavaScript string literal. Example: it's becomes 'it\'s', and
        // each backslash is doubled.
        String result = value;

        // Backslashes first, so the escapes added below are kept intact.
        result = result.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
                .replace("\b", "\\b")
                .replace("\f", "\\f");
        result = "'" + result + "'";
        return result;
    }

    /**
     * Compared with String.equals against Uri.getScheme, so a match must be exact, including
     * letter case.
     */
    interface MRAIDBridgeScheme {
        // URL Schemes for new and old MRAID.
        static final String Mraid = "mraid";

        // Custom MRAID Extension Scheme.
        static final String MraidExternal = "mraidext";

        // Custom MRAID Internal Scheme.
        static final String MraidInternal = "mraidinternal";
    }

    /**
     * Query-parameter names read with Uri.getQueryParameter, which returns decoded values or null
     * when a name is absent.
     */
    interface MRAIDBridgeParameter {
        // The type of the mraid_ext.report. Corresponds to MRAIDDelegate.
        static final String Type = "type";

        // JSON object encoded into a string.
        static final String Params = "params";

        // The message of the mraid_ext.toast.
        static final String Message = "message";

        // The duration of the mraid_ext.toast.
        static final String Duration = "duration";

        // The JSON string for mraid_ext.resize parameters.
        static final String Resize = "resizeParams";

        // The signed payload string for mraid_ext.credit.
        static final String Payload = "payload";

        // The signature string for mraid_ext.credit.
        static final String Signature = "signature";

        // The URL for the mraid.expand.
        static final String URL = "url";

        // The JSON string for setOrientationProperties.
        static final String OrientationParams = "orientationParams";

        // Should use custom close. Corresponds to MRAIDDelegate.
        static final String ShouldUseCustomClose = "shouldUseCustomClose";

        // Facebook request paramter
        static final String RequestId = "request";
        /**
         * Key for the recipient list in the Facebook dialog result sent to the page.
         */
        static final String To = "to";

        // Callback ID.
        static final String CallbackId = "callbackId";

        // CacheSet and CacheGet parameters
        static final String Key = "key";
        static final String Value= "value";
        static final String Data = "data";

        /**
         * Key for the error message in the Facebook dialog result sent to the page.
         */
        static final String Error = "error";
    }

    /**
     * Function names called on window.mraidbridge in the page, through sendCommand.
     */
    interface MRAIDBridgeOutboundCommand {
        // Fire a MRAID event.
        static final String FireEvent = "fireEvent";

        // Fire the svew_container ready event.
        static final String FireReadyEvent = "fireReadyEvent";

        // Fire the changed event for MRAID.
        static final String FireChangeEvent = "fireChangeEvent";

        // Fire an error event for MRAID.
        static final String FireErrorEvent = "fireErrorEvent";

        // Signal the completion of a native call.
        static final String NativeCallComplete = "nativeCallComplete";

        // Set the dimensions of the screen in MRAID.
        static final String SetScreenSize = "setScreenSize";

        // Set the maximum size for the MRAID.
        static final String SetMaxSize = "setMaxSize";

        // Set the size and position of the MRAID.
        static final String SetCurrentPosition = "setCurrentPosition";

        // Set the size of the expanded MRAID.
        static final String SetExpandedProperties = "setExpandProperties";

        /**
         * Sent with no argument on success, or with a quoted error message on failure.
         */
        static final String FireVideoCompletedEvent = "fireVideoCompletedEvent";
    }

    /**
     * Matched against the URL host with exact String.equals, so letter case matters: "playvideo"
     * is all lowercase, while "setOrientationProperties" and "cacheGet" mix cases.
     */
    interface MRAIDBridgeInboundCommand {
        // Start the binding of WebView and mraid_ext.start.
        static final String Start = "start";

        // Failed to start the creative.
        static final String FailedToStart = "failedtostart";

        // Open a URL in a separate window.
        static final String Open = "open";

        // Final event binding, cleanup or mark completed.
        static final String Finish = "finish";

        // Give this the user, user possibly earned a reward.
        static final String Credit = "credit";

        // Display this toast message for this short amount of time.
        static final String Toast = "toast";

        // Resize the ad according to its JSON size parameters.
        static final String Resize = "resize";

        // Report an analytics event. Also, this is an extension of the MRAID API.
        static final String Report = "report";

        // Expand to a given URL or expand the ad to full screen.
        static final String Expand = "expand";

        // Close this ad (which may be in a expanded and/or resized state).
        static final String Close = "close";

        // Play this video, handle what that means for the native code.
        static final String PlayVideo = "playvideo";

        /**
         * Arrives under the mraidext scheme and is forwarded to the delegate's proceed.
         */
        static final String Proceed = "proceed";

        // If set to true, the app can close the ad or not, depending
        // on whether the creative wants to, and if the app wants to
        // respect that.
        static final String UseCustomClose = "usecustomclose";

        // Set the orientation properties. Parameters are in JSON.
        static final String SetOrientationProperties = "setOrientationProperties";

        // Open a Facebook dialog with the requested JSON parameters
        static final String ShowFacebookRequestDialog = "showfacebookrequestdialog";

        // Cache commands.
        static final String CacheGet = "cacheGet";
        static final String CacheSet = "cacheSet";
        static final String CacheRemove = "cacheRemove";
    }

    /**
     * Action names sent as the first fireEvent argument through sendData, so the page can tell
     * which kind of result arrived.
     */
    interface MRAIDBridgeSendDataAction {
        static final String ShowFacebookRequestDialogCompleted = "showFacebookRequestDialogCompleted";
        static final String CacheGetCompleted = "cacheGetCompletedEvent";

    }

    /**
     * Turns the delegate's video result into fireVideoCompletedEvent; a null error on failure
     * becomes "Unknown failure".
     */
    class MRAIDBridgePlayVideoCallback implements MRAIDDelegate.PlayVideoCallback{
            public void onComplete(boolean success, String error) {
                if (success) {
                    sendCommand(MRAIDBridgeOutboundCommand.FireVideoCompletedEvent);
                } else {
                    String errorParam = error == null ? "Unknown failure" : error;
                    errorParam = encodeAndQuoteAsJavascriptParameter(errorParam);
                    sendCommand(MRAIDBridgeOutboundCommand.FireVideoCompletedEvent, errorParam);
                }
            }
    }

    /**
     * A non-null error takes precedence. Without an error, a null requestId is reported as "No
     * requestId"; otherwise the request id and the recipients array are sent. The stored
     * callbackId lets the page match the reply to its call.
     */
    class MRAIDBridgeFacebookRequestDialogCallback implements MRAIDDelegate.FacebookRequestDialogCallback {
        private final String mCallbackId;

        public MRAIDBridgeFacebookRequestDialogCallback(final String callbackId) {
            mCallbackId = callbackId;
        }

        @Override
        public void onComplete(String requestId, List<String> to, String error) {

            JSONObjectBuilder builder = new JSONObjectBuilder();
            if (error != null) {
                builder.put(MRAIDBridgeParameter.Error, error);
            } else if (requestId == null){
                builder.put(MRAIDBridgeParameter.Error, "No requestId");
            } else {
                builder.put(MRAIDBridgeParameter.RequestId, requestId);
                builder.put(MRAIDBridgeParameter.To, new JSONArray(to));
            }
            sendData(MRAIDBridgeSendDataAction.ShowFacebookRequestDialogCompleted, builder.getJSONObject(), mCallbackId);
        }
    }

    /**
     * Forwards the cached value, which is null for a failed lookup, as the data of
     * cacheGetCompletedEvent under the saved callbackId.
     */
    class MRAIDBridgeCacheGetCallback implements CompletionBlock<String> {
        private final String mCallbackId;

        public MRAIDBridgeCacheGetCallback(String callbackId) {
            mCallbackId = callbackId;
        }

        @Override
        public void onComplete(String value) {
            sendData(MRAIDBridgeSendDataAction.CacheGetCompleted, value, mCallbackId);
        }
    }
}
