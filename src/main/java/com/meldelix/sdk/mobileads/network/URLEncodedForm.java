/*
 * Builds a form-encoded string by joining name=value pairs with '&' in call order. append and
 * appendEncodedKey percent-encode with UTF-8 and then hand off to appendEncodedPair, which inserts
 * text as given. getBytes converts the accumulated text using the charset chosen at construction.
 */
package com.meldelix.sdk.mobileads.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLEncodedForm {

	private static final String DEFAULT_CHAR_SET = "UTF-8";

    private final StringBuilder mStringBuilder = new StringBuilder();
    private final String mCharsetName;

    public URLEncodedForm(String charsetName) {
        mCharsetName = charsetName;
    }
    public URLEncodedForm() {
        this(DEFAULT_CHAR_SET);
    }

    /**
     * Appends the given name-value pair to this form.
     */
    public void append(String name, String value) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into '+' and reserved characters into %XX, so name "a b" with
        // value "x&y" becomes a+b=x%26y.
        appendEncodedPair(URLEncoder.encode(name, DEFAULT_CHAR_SET), URLEncoder.encode(value, DEFAULT_CHAR_SET));
    }

    /**
     * Appends the given pair with a pre-encoded name to this form.
     */
    public void appendEncodedKey(String encodedName, String value) throws UnsupportedEncodingException {
        appendEncodedPair(encodedName, URLEncoder.encode(value, DEFAULT_CHAR_SET));
    }

    /**
     * Appends the given pre-encoded name-value pair to this form.
     */
    public void appendEncodedPair(String encodedName, String encodedValue) {
        // The separator goes only before the second and later pairs, so there is never a leading
        // or trailing '&'; repeated names are all kept.
        if (mStringBuilder.length() > 0) mStringBuilder.append('&');
        mStringBuilder.append(encodedName);
        mStringBuilder.append('=');
        mStringBuilder.append(encodedValue);
    }

    public byte[] getBytes() throws UnsupportedEncodingException {
        return toString().getBytes(mCharsetName);
    }

    @Override
    public String toString() {
        return mStringBuilder.toString();
    }

}
