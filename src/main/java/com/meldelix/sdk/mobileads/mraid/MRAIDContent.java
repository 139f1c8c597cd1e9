package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page of an MRAID creative: an HTML payload, or one downloaded from a URL, with the MRAID
 * JavaScript (raw/zmraid, and raw/mraid_ext, raw/mraid_internal when the page uses them) inlined,
 * since the web view may not load local files.
 */
public class MRAIDContent {
  private static final String LOG_TAG = MRAIDContent.class.getSimpleName();

  private static final String MIME_TYPE = "text/html";
  private static final String ENCODING = "UTF-8";

  /** Script tags loading the MRAID libraries by name; the libraries are inlined instead. */
  private static final Pattern MRAID_SCRIPT_TAG = Pattern.compile(
      "<script[^>]*src\\s*=\\s*[\"'][^\"']*(mraid|mraid_ext|mraid_internal)\\.js[\"'][^>]*>\\s*</script>",
      Pattern.CASE_INSENSITIVE);
  private static final Pattern HEAD_TAG = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern HTML_TAG = Pattern.compile("<html[^>]*>", Pattern.CASE_INSENSITIVE);

  private final Context mContext;
  private final String mUrl;
  private final String mBaseUrl;
  private final String mHtml;

  private boolean mLoaded = false;
  private boolean mUsingMRAIDExtensions = false;
  private String mData;

  public static MRAIDContent createFromAdContent(final AdContent content, final Context context) {
    if (content.getPayloadType() == AdContent.PayloadType.HTML) {
      return new MRAIDContent(null, content.getPayloadBaseUrl(), content.getPayload(), context);
    }
    return new MRAIDContent(content.getPayload(), content.getPayloadBaseUrl(), context);
  }

  /**
   * Content downloaded from a URL.
   */
  public MRAIDContent(final String url, final String baseURL, final Context context) {
    this(url, baseURL, null, context);
  }

  /**
   * Content given as HTML, or (when html is empty) downloaded from the URL.
   */
  public MRAIDContent(final String url, final String baseURL, final String html, final Context context) {
    mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    mUrl = url;
    mBaseUrl = baseURL;
    mHtml = html;
  }

  /**
   * Reads (downloads if needed) the page on the executor and completes with this content on the main thread.
   */
  void load(final Executor executor, final CompletionBlock<MRAIDContent> completionBlock) {
    executor.execute(new AsyncExecutionBlock<MRAIDContent>(completionBlock) {
      @Override
      protected MRAIDContent execute() {
        synchronized (MRAIDContent.this) {
          if (!mLoaded) {
            mData = buildData();
            mLoaded = true;
          }
        }
        return MRAIDContent.this;
      }
    });
  }

  private String buildData() {
    String html = mHtml;
    if (html == null || html.length() == 0) {
      html = download(mUrl);
    }
    if (html == null) {
      return null;
    }

    mUsingMRAIDExtensions = html.contains("mraid_ext");

    final StringBuilder script = new StringBuilder("<script type=\"text/javascript\">\n");
    script.append(readRaw("zmraid"));
    if (mUsingMRAIDExtensions) {
      script.append(readRaw("mraid_ext"));
    }
    if (html.contains("mraid_internal")) {
      script.append(readRaw("mraid_internal"));
    }
    script.append("</script>\n");

    html = MRAID_SCRIPT_TAG.matcher(html).replaceAll("");
    Matcher matcher = HEAD_TAG.matcher(html);
    if (!matcher.find()) {
      matcher = HTML_TAG.matcher(html);
      if (!matcher.find()) {
        return script + html;
      }
    }
    return html.substring(0, matcher.end()) + script + html.substring(matcher.end());
  }

  private String download(final String url) {
    if (url == null || url.length() == 0) {
      AdLog.e(LOG_TAG, "MRAID content has neither HTML nor URL");
      return null;
    }
    final SimpleHttpResponse response = new SimpleHttpRequest(url, SimpleHttpRequest.HttpMethod.GET).executeSynchronously();
    if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
      AdLog.e(LOG_TAG, "Unable to download MRAID content from " + url + ": " + response.getStatusCode() + " " + response.getStatusMessage());
      return null;
    }
    try {
      return response.getBodyAsString(ENCODING);
    } catch (java.io.UnsupportedEncodingException e) {
      return response.getBodyAsString();
    }
  }

  private String readRaw(final String name) {
    final int id = mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
    if (id == 0) {
      AdLog.e(LOG_TAG, "Unable to find resource: raw/" + name);
      return "";
    }
    final String text = ZMobileAdUtils.readRawTextFile(mContext, id);
    return text != null ? text : "";
  }

  boolean isUsingMRAIDExtensions() {
    return mUsingMRAIDExtensions;
  }

  /**
   * @return the page with the MRAID JavaScript inlined, or null if it could not be loaded
   */
  String getData() {
    return mData;
  }

  /**
   * @return the base URL of the page
   */
  String getURL() {
    return mBaseUrl != null ? mBaseUrl : mUrl;
  }

  String getMimeType() {
    return MIME_TYPE;
  }

  String getEncoding() {
    return ENCODING;
  }
}
