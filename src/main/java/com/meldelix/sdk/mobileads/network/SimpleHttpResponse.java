/*
 * Holds an HTTP outcome as a status code, a status message, body bytes and a header map, all fixed
 * at construction. readResponse fills them from a connection in the order code, message, body
 * (unzipped when gzip-encoded), then headers. The message-only constructors give code -1 and no
 * body or headers.
 */
package com.meldelix.sdk.mobileads.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple abstraction for an HTTP Response.
 *
 * @see SimpleHttpRequest
 */
public class SimpleHttpResponse {
	private static final String LOG_TAG = SimpleHttpResponse.class.getSimpleName();
	/**
	 * -1 when the response was built from a message or an exception instead of being read from a
	 * connection.
	 */
	private final int mStatusCode;
	private final String mStatusMessage;
	private final byte[] mBody;
	private final Map<String, List<String>> mHeaderFields;

	public static SimpleHttpResponse readResponse(HttpURLConnection urlConnection) throws IOException {
		// getResponseCode reads the status line first; if reading the body throws, as
		// getInputStream does for error statuses, the IOException leaves this method and no
		// response is built.
		int code = readCode(urlConnection);
		String message = readMessage(urlConnection);
		byte[] body = readBody(urlConnection);
		Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
		return new SimpleHttpResponse(code, message, body, headerFields);
	}

	public SimpleHttpResponse(String statusMessage){
		this(-1, statusMessage, null, null);
	}
	public SimpleHttpResponse(Exception ex){
		// getMessage may return null, which leaves a null status message alongside code -1.
		this(ex.getMessage());
	}
	public SimpleHttpResponse(int statusCode, String statusMessage, byte[] body, Map<String, List<String>> headerFields) {
		mStatusCode = statusCode;
		mStatusMessage = statusMessage;
		mBody = body;
		mHeaderFields = headerFields;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

	public byte[] getBody() {
		return mBody;
	}

	public JSONObject getBodyAsJSONObject(String charset) throws JSONException, UnsupportedEncodingException {
		String jsonString = this.getBodyAsString(charset);
		// A missing body yields null instead of an empty object; malformed text raises
		// JSONException.
		if(jsonString == null) {
			return null;
		}
		return new JSONObject(jsonString);
	}

	public String getBodyAsString(String charset) throws UnsupportedEncodingException {
		if (mBody == null) {
			return null;
		}
		return new String(mBody, charset);
	}

	public String getBodyAsString() {
		if (mBody == null) {
			return null;
		}
		// Decodes with the platform default charset, unlike the overload that takes a charset.
		return new String(mBody);
	}

	public List<String> getHeaderField(String name) {
		if (mHeaderFields == null) {
			return null;
		}
		return mHeaderFields.get(name);
	}

	public static int readCode(HttpURLConnection urlConnection) {
		int responseCode;
		try {
			responseCode = urlConnection.getResponseCode();
		} catch (IOException e) {
			Log.w(LOG_TAG, "Exception getting resposneCode from urlConnection", e);
			// Fall back to 401 when the code can't be read
			responseCode = 401;
		}
		return responseCode;
	}

	public static String readMessage(HttpURLConnection urlConnection) {
		String responseMessage;
		try {
			responseMessage = urlConnection.getResponseMessage();
		} catch (IOException e) {
			Log.w(LOG_TAG, "Exception getting responseMessage from urlConnection", e);
			responseMessage = null;
		}
		return responseMessage;
	}

	/**
	 * Reads the whole response body, unzipping it if it is gzip encoded.
	 */
	public static byte[] readBody(URLConnection urlConnection) throws IOException {
		// Closing this buffered wrapper also closes the stream beneath it, including a gzip one.
		InputStream inputStream = new BufferedInputStream(getResponseInputStream(urlConnection));
		try {
			return readInputStream(inputStream);
		} finally {
			inputStream.close();
		}
	}

	protected static byte[] readInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		// read returns -1 only at end of stream, so every chunk is copied until then; for example,
		// a 2500-byte body may arrive as 1024, 1024 and 452 bytes.
		while ((read = in.read(buffer)) >= 0) {
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	protected static InputStream getResponseInputStream(final URLConnection urlConnection)
			throws IOException {
		// Only a Content-Encoding equal to gzip, ignoring case, is unzipped; any other value or no
		// header returns the raw stream.
		if ("gzip".equalsIgnoreCase(urlConnection.getHeaderField("Content-Encoding"))) {
			return new GZIPInputStream(urlConnection.getInputStream());
		} else {
			return urlConnection.getInputStream();
		}
	}

}
