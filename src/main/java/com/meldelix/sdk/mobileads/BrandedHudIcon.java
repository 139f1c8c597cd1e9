/*
 * Holds a branded HUD icon's URL, title, subtext, height and width, set once in the constructor
 * and read through getters. toJSONObject writes the five values under the KEY_ names, and toString
 * returns that JSON as text.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import org.json.JSONObject;

public class BrandedHudIcon {


    public static final String LOG_TAG = BrandedHudIcon.class.getSimpleName();
    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUB_TEXT = "subtext";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_WIDTH = "width";

    private String mUrl;
    private String mTitle;
    private String mSubText;
    private int mHeight;
    private int mWidth;

    public BrandedHudIcon(final String url,
               final String title,
               final String subText,
               final int height,
               final int width) {
        mUrl = url;
        mTitle = title;
        mSubText = subText;
        mHeight = height;
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getSubText() {
        return mSubText;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    /**
     * A failed put is logged, and the object filled so far is returned rather than null. A null
     * string field is left out, since org.json's put with a null value removes the key.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(KEY_URL, mUrl);
            jsonObj.put(KEY_TITLE, mTitle);
            jsonObj.put(KEY_SUB_TEXT, mSubText);
            jsonObj.put(KEY_HEIGHT, mHeight);
            jsonObj.put(KEY_WIDTH, mWidth);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error creating JSON from BrandedHudIcon: "+e.getLocalizedMessage());
        }
        return jsonObj;
    }
}
