/*
 * Parses one ad content JSON object into fixed fields, reading each key with opt accessors so
 * missing keys become 0, empty strings or enum defaults instead of errors. Only a null argument
 * throws. The nested enums map JSON strings to constants ignoring case and fall back to a default
 * for unknown values. The constructor also adjusts some values as it reads them. A URL payload
 * starting with "//" gets an http: prefix, opacity is clamped and scaled to 0..1, and the vendor
 * integration code falls back to a second key.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdContent {
    public static final float DEFAULT_OPACITY = 1f;

    /**
     * Prefix added to a URL payload that starts with "//", giving it an explicit scheme.
     */
    private static final String HTTP_MODIFIER = "http:";

    private final long mId;
    private final String mSubType;
    private final PayloadType mPayloadType;
    private final String mPayload;
    private final String mPayloadBaseUrl;
    private final int mBitrate;
    private final String mOfferText;
    private final String mOfferSubText;
    private final ProgressType mVideoProgressType;
    private final ContentClass mContentClass;
    private final String mVic;
    private final String m3pUserId;
    private final int mHeight;
    private final int mWidth;
    private final String mSizeType;

    private float mOpacity = DEFAULT_OPACITY;

    public interface Json {
        String ID = "id";
        String CONTENT_TYPE = "type";
        String SUBTYPE = "subtype";
        String PAYLOAD_TYPE = "payloadType";
        String PAYLOAD = "payload";
        String PAYLOAD_BASE_URL = "payloadBaseUrl";
        String BITRATE = "bitrate";
        String TEXT = "text";
        String SUBTEXT = "subtext";
        String VIDEO_PROGRESS_TYPE = "videoProgressType";
        String ZONE_ID = "zoneId";
        String CLASS = "class";
        String HEIGHT = "height";
        String WIDTH = "width";
        String SIZE_TYPE = "sizeType";
        String PUB_ID = "publisherId";
        String THIRD_PARTY_USER_ID = "thirdPartyUserId";
        String VENDOR_INTEGRATION_CODE = "vendorIntegrationCode";
        String W2E_VENDOR_INTEGRATION_CODE = "w2eVendorIntegrationCode";
        String BACKGROUND_OPACITY = "opacity";
    }

    public enum PayloadType {
        HTML("HTML"),
        URL("URL");

        private final String mJsonValue;

        /**
         * Compares ignoring case, so "html" and "Html" both give HTML. Anything else, including
         * the empty string optString returns for a missing key, gives URL.
         */
        public static PayloadType getPayloadTypeForJsonValue(String jsonValue) {

            PayloadType[] values = values();

            for (PayloadType type : values) {
                if (type.mJsonValue != null && type.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return type;
                }
            }

            return PayloadType.URL;
        }


        PayloadType(String jsonString) {
            this.mJsonValue = jsonString;
        }

        public String getJsonValue() {
            return mJsonValue;
        }
    }

    public enum ProgressType {
        TIMER("TIMER"),
        POWER_BAR("powerBar"),
        NONE("none");

        private final String mJsonValue;

        /**
         * Matches ignoring case, so "timer" and "POWERBAR" both match. Unmatched or missing values
         * give NONE.
         */
        public static ProgressType getProgressTypeForJsonValue(String jsonValue) {

            ProgressType[] values = values();

            for (ProgressType t : values) {
                if (t.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return t;
                }
            }

            return ProgressType.NONE;
        }

        ProgressType(String jsonString) {
            this.mJsonValue = jsonString;
        }

        public String getJsonValue() {
            return mJsonValue;
        }
    }

    public enum ContentClass {
        CONTENT("content"),
        BRANDED_ASSET("brandedAsset"),
        THIRDPARTY("thirdParty"),
        DAP_ASSET("dapAsset"),
        UNSUPPORTED("unsupported");

        private final String mJsonValue;

        /**
         * Matches the JSON class string ignoring case, so "brandedasset" gives BRANDED_ASSET.
         * Unmatched or missing values give UNSUPPORTED.
         */
        public static ContentClass getContentClassForJsonValue(String jsonValue) {

            ContentClass[] values = values();

            for (ContentClass cc : values) {
                if (cc.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return cc;
                }
            }

            return ContentClass.UNSUPPORTED;
        }

        ContentClass(String jsonString) {
            this.mJsonValue = jsonString;
        }

        public String getJsonValue() {
            return mJsonValue;
        }
    }


    public AdContent(JSONObject json) throws JSONException {

        if (json == null) {
            throw new JSONException("json is null");
        }

        mId = json.optLong(Json.ID);
        mSubType = json.optString(AdContent.Json.SUBTYPE);
        // Must run before processPayload on the next line, which reads the payload type through
        // getPayloadType. If the two lines were swapped, the type would still be null there and no
        // payload would ever get the http: prefix.
        mPayloadType = AdContent.PayloadType.getPayloadTypeForJsonValue(json.optString(AdContent.Json.PAYLOAD_TYPE));
        mPayload = processPayload(json.optString(AdContent.Json.PAYLOAD));
        // Uses a null fallback, so a missing base URL stays null, unlike the other string fields,
        // which become empty strings.
        mPayloadBaseUrl = json.optString(AdContent.Json.PAYLOAD_BASE_URL, null);
        mBitrate = json.optInt(AdContent.Json.BITRATE);
        mOfferText = json.optString(AdContent.Json.TEXT);
        mOfferSubText = json.optString(AdContent.Json.SUBTEXT);
        mVideoProgressType = ProgressType.getProgressTypeForJsonValue(json.optString(AdContent.Json.VIDEO_PROGRESS_TYPE));
        mContentClass = ContentClass.getContentClassForJsonValue(json.optString(AdContent.Json.CLASS));
        // Reads vendorIntegrationCode and falls back to w2eVendorIntegrationCode when that key is
        // absent, then to an empty string when both are absent.
        mVic = json.optString(AdContent.Json.VENDOR_INTEGRATION_CODE, json.optString(AdContent.Json.W2E_VENDOR_INTEGRATION_CODE));
        m3pUserId = json.optString(AdContent.Json.THIRD_PARTY_USER_ID);
        // A missing opacity defaults to 100. The percentage is clamped to 0..100 and divided by
        // 100, so 40 gives 0.4, 150 gives 1.0 and -5 gives 0.0.
        mOpacity = Math.max(0, Math.min(100, json.optInt(AdContent.Json.BACKGROUND_OPACITY, 100))) / 100f;
        mHeight = json.optInt(Json.HEIGHT);
        mWidth = json.optInt(Json.WIDTH);
        mSizeType = json.optString(Json.SIZE_TYPE);
    }

    public long getId() {
        return mId;
    }

    public String getSubType() {
        return mSubType;
    }

    public String getPayload() {
        return mPayload;
    }

    public PayloadType getPayloadType() {
        return mPayloadType;
    }

    public String getPayloadBaseUrl() {
        return mPayloadBaseUrl;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public ContentClass getContentClass() {
        return mContentClass;
    }

    public ProgressType getVideoProgressType() {
        return mVideoProgressType;
    }

    public String getVic() { return mVic; }

    public int getHeight() { return mHeight; }

    public int getWidth() { return mWidth; }

    public String getSizeType() { return mSizeType; }

    public String get3pUserId() { return m3pUserId; }

    public float getOpacity() { return mOpacity; }

    public String getOfferText() {
        return mOfferText;
    }

    public String getOfferSubText() {
        return mOfferSubText;
    }

    private String processPayload(String payload) {
        if (getPayloadType() == PayloadType.URL && payload != null && payload.length() > 0 && payload.startsWith("//")) {
            return HTTP_MODIFIER + payload;
        }

        return payload;
    }
}
