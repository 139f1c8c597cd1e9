package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bucket class for impression level revenue data.
 * Bucketing is based on range variables where each range maps to a macro keyword value.
 * All fields are optional and defaults will be used if a field is not included.
 * To disable a range, the threshold for that range can be set to DOUBLE.MAX
 */
public class MeldelixMoPubILRDBucket implements AdsILRDDelegate {
    
    private static final String LOG_TAG = MeldelixMoPubILRDBucket.class.getSimpleName();

    /**
     * Format constants must stay lowercase, because didTrackImpression lowercases the reported
     * format before matching.
     */
    private static final String ILRD_PUBLISHER_REVENUE_KEY         = "publisher_revenue";
    private static final String AD_IMPRESSION_AD_FORMAT_BANNER = "banner";
    private static final String AD_IMPRESSION_AD_FORMAT_INTERSTITIAL = "fullscreen";
    private static final String AD_IMPRESSION_AD_FORMAT_REWARDED_VIDEO = "rewarded video";
    private static final String AD_IMPRESSION_AD_FORMAT_REWARDED_AD = "rewarded ad";
    private static final String ILRD_AD_UNIT_FORMAT_KEY = "adunit_format";
    
    // Range variable config JSON objects
    private static final String ILRD_RANGE_CONFIG_KEY_BAN = "config_ban";
    private static final String ILRD_RANGE_CONFIG_KEY_I12 = "config_i12";
    private static final String ILRD_RANGE_CONFIG_KEY_RWD = "config_rwd";

    // Default bucket keywords
    private static final String DEFAULT_KEYWORD_BAN = "ilrd_bkt:default_ban";
    private static final String DEFAULT_LOW_KEYWORD_BAN = "ilrd_bkt:low_ban";
    private static final String DEFAULT_MEDIUM_KEYWORD_BAN = "ilrd_bkt:medium_ban";
    private static final String DEFAULT_HIGH_KEYWORD_BAN = "ilrd_bkt:high_ban";
    
    private static final String DEFAULT_KEYWORD_I12 = "ilrd_bkt:default_i12";
    private static final String DEFAULT_LOW_KEYWORD_I12 = "ilrd_bkt:low_i12";
    private static final String DEFAULT_MEDIUM_KEYWORD_I12 = "ilrd_bkt:medium_i12";
    private static final String DEFAULT_HIGH_KEYWORD_I12 = "ilrd_bkt:high_i12";
    
    private static final String DEFAULT_KEYWORD_RWD = "ilrd_bkt:default_rwd";
    private static final String DEFAULT_LOW_KEYWORD_RWD = "ilrd_bkt:low_rwd";
    private static final String DEFAULT_MEDIUM_KEYWORD_RWD = "ilrd_bkt:medium_rwd";
    private static final String DEFAULT_HIGH_KEYWORD_RWD = "ilrd_bkt:high_rwd";

    // Default range thresholds
    private static final double DEFAULT_LOW_THRESHOLD_BAN = 0.00000001;
    private static final double DEFAULT_MEDIUM_THRESHOLD_BAN = 0.003;
    private static final double DEFAULT_HIGH_THRESHOLD_BAN = 0.0075;

    private static final double DEFAULT_LOW_THRESHOLD_I12 = 0.00000001;
    private static final double DEFAULT_MEDIUM_THRESHOLD_I12 = 0.03;
    private static final double DEFAULT_HIGH_THRESHOLD_I12 = 0.06;

    private static final double DEFAULT_LOW_THRESHOLD_RWD = 0.00000001;
    private static final double DEFAULT_MEDIUM_THRESHOLD_RWD = 0.02;
    private static final double DEFAULT_HIGH_THRESHOLD_RWD = 0.05;

    /**
     * Class to represent a single bucket for a ILRD variable
     */
    private class Bucket {
        private double threshold;
        private String keyword;

        public Bucket(String keyword, double threshold) {
            this.keyword = keyword;
            this.threshold = threshold;
        }

        public double getThreshold() {
            return threshold;
        }

        public void setThreshold(double threshold) {
            this.threshold = threshold;
        }

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }
    }
    
    /**
     * Class to represent the logic for bucketing an ILRD macro variable.
     * Each variable is bucketd into a range that maps to a single keyword
     */
    private class RangeBucket {
        private static final String DEFAULT_KEYWORD_KEY = "default_keyword";
        private static final String LOW_THRESHOLD_KEY = "low_threshold";
        private static final String MEDIUM_THRESHOLD_KEY = "medium_threshold";
        private static final String HIGH_THRESHOLD_KEY = "high_threshold";
        private static final String LOW_KEYWORD_KEY = "low_keyword";
        private static final String MEDIUM_KEYWORD_KEY = "medium_keyword";
        private static final String HIGH_KEYWORD_KEY = "high_keyword";

        private Bucket lowBucket;
        private Bucket mediumBucket;
        private Bucket highBucket;
        private String defaultKeyword;
        private double lastRevenue;

        public RangeBucket(String defaultKeyword, Bucket lowBucket, Bucket mediumBucket, Bucket highBucket) {
            this.defaultKeyword = defaultKeyword;
            this.lowBucket = lowBucket;
            this.mediumBucket = mediumBucket;
            this.highBucket = highBucket;
        }

        /**
         * Overrides apply key by key. If one key holds a value that cannot be read, for example a
         * non-numeric medium_threshold, parsing stops there. Keys already applied keep their new
         * values and the rest keep their defaults. An empty or null string leaves every default in
         * place.
         */
        public void applyOverrides(String rangeConfigVariable) {
            if (TextUtils.isEmpty(rangeConfigVariable)) {
                return;
            }
            try {
                JSONObject configOverrideObject = new JSONObject(rangeConfigVariable);
                // optString falls back to the current keyword, so omitting default_keyword keeps
                // it.
                defaultKeyword = configOverrideObject.optString(DEFAULT_KEYWORD_KEY, defaultKeyword);
                if (configOverrideObject.has(LOW_THRESHOLD_KEY)) {
                    lowBucket.setThreshold(configOverrideObject.getDouble(LOW_THRESHOLD_KEY));
                }
                if (configOverrideObject.has(LOW_KEYWORD_KEY)) {
                    lowBucket.setKeyword(configOverrideObject.getString(LOW_KEYWORD_KEY));
                }
                if (configOverrideObject.has(MEDIUM_THRESHOLD_KEY)) {
                    mediumBucket.setThreshold(configOverrideObject.getDouble(MEDIUM_THRESHOLD_KEY));
                }
                if (configOverrideObject.has(MEDIUM_KEYWORD_KEY)) {
                    mediumBucket.setKeyword(configOverrideObject.getString(MEDIUM_KEYWORD_KEY));
                }
                if (configOverrideObject.has(HIGH_THRESHOLD_KEY)) {
                    highBucket.setThreshold(configOverrideObject.getDouble(HIGH_THRESHOLD_KEY));
                }
                if (configOverrideObject.has(HIGH_KEYWORD_KEY)) {
                    highBucket.setKeyword(configOverrideObject.getString(HIGH_KEYWORD_KEY));
                }
            } catch (JSONException ex) {
                if (AdLog.isEnabled())
                    AdLog.e(LOG_TAG, "RangeBucket.applyOverrides Exception: " + ex);
            }
        }

        /**
         * Only the most recent revenue is kept; earlier impressions do not affect the bucket.
         */
        public void setLastRevenue(double revenue) {
            lastRevenue = revenue;
        }

        /**
         * Checks run from the high bucket down, and the first threshold the revenue meets wins.
         * Thresholds are not reordered or validated. With the banner defaults, 0.005 returns the
         * medium keyword and 0.01 returns the high one. A threshold of Double.MAX_VALUE is never
         * met by finite revenue, which disables that range.
         */
        public String getKeywords() {
            // Return the keyword for the first variable range where last revenue
            // occurs after the range threshold start
            // Return the default keyword if revenue is below the low bucket
            if (lastRevenue >= highBucket.getThreshold()) {
                return highBucket.getKeyword();
            } else if  (lastRevenue >= mediumBucket.getThreshold()) {
                return mediumBucket.getKeyword();
            } else if  (lastRevenue >= lowBucket.getThreshold()) {
                return lowBucket.getKeyword();
            }
            return defaultKeyword;
        }
    };
    
    private RangeBucket banBucket;
    private RangeBucket i12Bucket;
    private RangeBucket rwdBucket;
    
    /**
     * Constructor for class
     * 
     * @param assignment The EOSAssignment that will hold this flex
     */
    public MeldelixMoPubILRDBucket(EOSAssignment assignment) {
        // Each ad type gets its own RangeBucket. An override for one type never touches the
        // others.
        banBucket = new RangeBucket(DEFAULT_KEYWORD_BAN,
                new Bucket(DEFAULT_LOW_KEYWORD_BAN, DEFAULT_LOW_THRESHOLD_BAN), 
                new Bucket(DEFAULT_MEDIUM_KEYWORD_BAN, DEFAULT_MEDIUM_THRESHOLD_BAN), 
                new Bucket(DEFAULT_HIGH_KEYWORD_BAN, DEFAULT_HIGH_THRESHOLD_BAN));
        
        // The assignment variable is expected to be a JSON object string using the RangeBucket
        // keys.
        if (assignment.variableExists(ILRD_RANGE_CONFIG_KEY_BAN)) {
            banBucket.applyOverrides(assignment.getVariable(ILRD_RANGE_CONFIG_KEY_BAN));
        }
        i12Bucket = new RangeBucket(DEFAULT_KEYWORD_I12,
                new Bucket(DEFAULT_LOW_KEYWORD_I12, DEFAULT_LOW_THRESHOLD_I12), 
                new Bucket(DEFAULT_MEDIUM_KEYWORD_I12, DEFAULT_MEDIUM_THRESHOLD_I12), 
                new Bucket(DEFAULT_HIGH_KEYWORD_I12, DEFAULT_HIGH_THRESHOLD_I12));
        
        if (assignment.variableExists(ILRD_RANGE_CONFIG_KEY_I12)) {
            i12Bucket.applyOverrides(assignment.getVariable(ILRD_RANGE_CONFIG_KEY_I12));
        }
        rwdBucket = new RangeBucket(DEFAULT_KEYWORD_RWD,
                new Bucket(DEFAULT_LOW_KEYWORD_RWD, DEFAULT_LOW_THRESHOLD_RWD), 
                new Bucket(DEFAULT_MEDIUM_KEYWORD_RWD, DEFAULT_MEDIUM_THRESHOLD_RWD), 
                new Bucket(DEFAULT_HIGH_KEYWORD_RWD, DEFAULT_HIGH_THRESHOLD_RWD));
        
        if (assignment.variableExists(ILRD_RANGE_CONFIG_KEY_RWD)) {
            rwdBucket.applyOverrides(assignment.getVariable(ILRD_RANGE_CONFIG_KEY_RWD));
        }
    }

    /**
     * Get the keywords of the current bucket for banner ads
     * 
     * @return the keywords for the bucket that the previous banner ad revenue occurred in, or default if out-of-range
     */
    public String getBannerKeywords() {
        return banBucket.getKeywords();
    }
    
    /**
     * Get the keywords of the current bucket for rewarded ads
     * 
     * @return the keywords for the bucket that the previous rewarded ad revenue occurred in, or default if out-of-range
     */
    public String getRewardedKeywords() {
        return rwdBucket.getKeywords();
    }
    
    /**
     * Get the keywords of the current bucket for interstitial ads
     * 
     * @return the keywords for the bucket that the previous interstitial ad revenue occurred in, or default if out-of-range
     */
    public String getInterstitialKeywords() {
        return i12Bucket.getKeywords();
    }
 
    @Override
    /**
     * Handler for when an impression has been tracked.
     * 
     * @param impressionData impression tracking data
     */
    public void didTrackImpression(MeldelixImpressionData impressionData) {
        JSONObject impressionJSONObject = impressionData.getImpressionData();
        double revenue = impressionJSONObject.optDouble(ILRD_PUBLISHER_REVENUE_KEY, 0);
        String adUnitFormat = impressionJSONObject.optString(ILRD_AD_UNIT_FORMAT_KEY, null);
        // The negated comparison also rejects NaN, as well as zero and negative revenue. A
        // rejected impression leaves the previous bucket in place.
        if (!(revenue > 0) || adUnitFormat == null)
            return;
        
        // Both rewarded format names share one bucket. Unlisted formats are ignored.
        switch (adUnitFormat.toLowerCase()) {
        case AD_IMPRESSION_AD_FORMAT_BANNER:
            banBucket.setLastRevenue(revenue);
            break;
        case AD_IMPRESSION_AD_FORMAT_REWARDED_VIDEO:
        case AD_IMPRESSION_AD_FORMAT_REWARDED_AD:
            rwdBucket.setLastRevenue(revenue);
            break;
        case AD_IMPRESSION_AD_FORMAT_INTERSTITIAL:
            i12Bucket.setLastRevenue(revenue);
            break;
        default:
            break;
        }
    }
}
