package com.meldelix.sdk.mobileads.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A simple abstraction for an HTTP Request.
 *
 * @see SimpleHttpResponse
 */
public class SimpleHttpRequest {

	private static final String LOG_TAG = SimpleHttpRequest.class.getSimpleName();
	/**
	 * Both timeouts are in milliseconds.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 10*1000; // 10 seconds
	private static final int DEFAULT_READ_TIMEOUT = 30*1000; // 30 seconds

	//
	// Simple Methods
	//

	/**
	 * Determine if a Data Connection exists.
	 * @param context context used to look up the connectivity service
	 * @return true if an activeNetworkInfo is available and reports itself as connected.
	 */
	public static boolean isDataNetworkConnected(Context context){
		ConnectivityManager connMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	/**
	 * Common HttpMethods
	 */
	public interface HttpMethod {
		public static final String GET = "GET";
		public static final String POST = "POST";
		public static final String PUT = "PUT";
		public static final String DELETE = "DELETE";
	}

	//
	// Properties
	//

	private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int mReadTimeout = DEFAULT_READ_TIMEOUT;

	private String mURL;
	private String mMethod;
	private byte[] mBody;
	private String mContentType;
	private Map<String, String> mHeaderMap;

	//
	// Construction
	//

	public SimpleHttpRequest(String url, String method) {
		this(url, method, null, null);
	}

	public SimpleHttpRequest(String url, String method, byte[] body, String contentType) {
		mURL = url;
		mMethod = method;
		mBody = body;
		mContentType = contentType;
	}

	public SimpleHttpRequest(String url, String method, byte[] body, String contentType, Map<String, String> headerMap) {
		this(url, method, body, contentType);
		mHeaderMap = headerMap;
	}

	public void execute(CompletionBlock<SimpleHttpResponse> completionBlock) {
		execute(ServiceThreadPoolExecutor.getSharedThreadPool(), completionBlock);
	}

	public void execute(Executor executor, final CompletionBlock<SimpleHttpResponse> completionBlock) {
		executor.execute(new AsyncExecutionBlock<SimpleHttpResponse>(completionBlock) {
			@Override
			protected SimpleHttpResponse execute() {
				return SimpleHttpRequest.this.executeSynchronously();
			}
		});
	}

	private boolean mIsCancelled = false;
	private boolean mIsStarted=false;
	/**
	 * Synchronized so a cancel is ordered against the started check in executeSynchronously.
	 */
	public synchronized void cancel() {
		mIsCancelled = true;
	}

	public boolean isCancelled() {
		return mIsCancelled;
	}


   /** Extra headers added to requests that carry a body. */
    public void setHeaderMap(Map<String,String> headerMap) {
    	mHeaderMap = headerMap;
    }

    /** Extra headers added to requests that carry a body. */
    public Map<String,String> getHeaderMap() {
    	return mHeaderMap;
    }


	public byte[] getBody() {
		return mBody;
	}

	public void setBody(byte[] body) {
		mBody = body;
	}

	public String getContentType() {
		return mContentType;
	}

	public String getMethod() {
		return mMethod;
	}

	public void setMethod(String method) {
		mMethod = method;
	}

	public String getURL() {
		return mURL;
	}

	public void setURL(String url) {
		mURL = url;
	}

	/**
	 * Gets the connection timeout to this request.
	 * @return the current connection timeout.
	 */
	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	/**
	 * Sets the connection timeout to this request.
	 * @param timeoutMillis the new connection timeout.
	 * @throws IllegalArgumentException if timeoutMillis < 0
	 */
	public void setConnectionTimeout(int timeoutMillis) {
		// Zero is allowed and means no timeout for HttpURLConnection.
		if(timeoutMillis < 0)
			throw new IllegalArgumentException("timeoutMillis < 0");
		mConnectionTimeout = timeoutMillis;
	}

	/**
	 * Gets the read timeout to this request.
	 * @return the read timeout.
	 */
	public int getReadTimeout() {
		return mReadTimeout;
	}

	/**
	 * Sets the read timeout to the specified timeout.
	 * @param timeoutMillis the new timeout for this request.
	 * @throws IllegalArgumentException if timeoutMillis < 0.
	 */
	public void setReadTimeout(int timeoutMillis) {
		// Zero is allowed and means no read timeout.
		if (timeoutMillis < 0)
			throw new IllegalArgumentException("timeoutMillis < 0");
		mReadTimeout = timeoutMillis;
	}

	/**
	 * Execute the request synchronously.
	 * This method is a blocking call and should not be invoked on the UI thread.
	 *
	 */
	public SimpleHttpResponse executeSynchronously() {
		boolean useOutput;

		// Check and set under the lock so a request runs at most once. A second call gets an
		// "AlreadyStarted" response instead of reopening the connection.
		synchronized (this) {
			if (mIsCancelled)
				return createCancelledResponse();
			if (mIsStarted)
				return new SimpleHttpResponse("AlreadyStarted");
			mIsStarted = true;
		}

		HttpURLConnection urlConnection = null;

		try {

			// Only a non-null body turns on output. An empty array still sends Content-Length 0
			// and writes nothing.
			useOutput= false;
			if (mBody != null) {
				useOutput = true;
			}

			urlConnection = (HttpURLConnection) new URL(mURL).openConnection();

			// Cancellation is only polled between steps. A cancel() issued during a blocking
			// connect, write or read takes effect at the next check, or not at all if reading has
			// begun.
			if (mIsCancelled)
				return createCancelledResponse();

			// All request settings must be applied before connect(). HttpURLConnection rejects
			// property changes once connected.
			urlConnection.setDoOutput(useOutput);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod(mMethod);
	        urlConnection.setConnectTimeout(mConnectionTimeout);
	        urlConnection.setReadTimeout(mReadTimeout);

			if (useOutput) {
				urlConnection.setRequestProperty("Content-Length", String.valueOf(mBody.length));
				if (!TextUtils.isEmpty(mContentType)) {
					urlConnection.setRequestProperty("Content-Type", mContentType);
				}
				// Applied after Content-Length and Content-Type, so a header map entry with the
				// same name replaces those values. Without a body, the map is never sent.
				updateRequestPropertiesFromHeader(urlConnection);
			}

			urlConnection.connect();
			if (mIsCancelled)
				return createCancelledResponse();

			if (useOutput) {
				OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				try {
					out.write(mBody);
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						Log.w(LOG_TAG, "Exception closing HTTP Output Stream to: " + mURL, e);
					}
				}
			}

			if (mIsCancelled)
				return createCancelledResponse();

			// For HTTP error statuses (400 and above), getInputStream throws, so those responses
			// land in the catch below, not here.
			return SimpleHttpResponse.readResponse(urlConnection);

		} catch (Exception e) {
			Log.w(LOG_TAG, "Exception executing HTTP request to: " + mURL, e);
			if (urlConnection != null) {
				// The server's error headers are only logged. The returned response carries just
				// the exception message, with status -1, no body and no headers.
				String category = urlConnection.getHeaderField("error-category");
				String message = urlConnection.getHeaderField("error-message");
				if (!TextUtils.isEmpty(category)) {
					Log.w(LOG_TAG, "Error category obtained from the response header (\"error-category\"): " + category);
				}
				if (!TextUtils.isEmpty(message)) {
					Log.w(LOG_TAG, "Error message obtained from the response header (\"error-message\"): " + message);
				}
			}
			return new SimpleHttpResponse(e);

		} finally {
			// Runs on every path, including the cancelled early returns after the connection was
			// opened.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * A cancelled request is reported as status -1 with the message "Cancelled", never as an
	 * exception.
	 */
	protected static SimpleHttpResponse createCancelledResponse() {
		return new SimpleHttpResponse("Cancelled");
	}

	private void updateRequestPropertiesFromHeader(HttpURLConnection urlConnection) {
		if (mHeaderMap != null) {
			for (Map.Entry<String, String> e : mHeaderMap.entrySet()) {
				urlConnection.setRequestProperty(e.getKey(), e.getValue());
			}
		}
	}

}
