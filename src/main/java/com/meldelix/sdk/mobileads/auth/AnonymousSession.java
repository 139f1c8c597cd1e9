package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.service.ApiToken;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable anonymous login holding zid, auth token and expiry, with an ApiToken built from them
 * under SNID.
 */
public class AnonymousSession {
    
    /**
     * Meldelix Id for this user
     */
    private final String mZid;
    /**
     * Auth token for this user
     */
    private final String mAuthToken;
    
    /**
     * ApiToken used by the Z SDK
     */
    private final ApiToken mApiToken;

    /**
     * Time that this user session expires.
     */
    private final long mExpiresAt;
    
    /**
     * Network id used for anonymous sessions
     */
    private static final int SNID = 24;
    
    /**
     * Time (in milliseconds) that this user session expires.
     */
    private final long mExpiresAtMillis;

    private static final String LOG_TAG = AnonymousSession.class.getSimpleName();

    /**
     * 
     * Constructor for a user session
     * 
     * @param appId
     * @param zid
     * @param authToken
     * @param expiresAt
     */
    public AnonymousSession(String appId, String zid, String authToken, long expiresAt) {
        this.mZid = zid;
        this.mAuthToken = authToken;
        this.mApiToken = new ApiToken(SNID, appId, zid, null, authToken);
        this.mExpiresAt = expiresAt;
        // expiresAt is in seconds: 90 becomes 90000 ms for comparison with
        // System.currentTimeMillis().
        this.mExpiresAtMillis = TimeUnit.SECONDS.toMillis(expiresAt);
    }
    
    /**
     * Return the Zid associated with this session.
     * 
     * @return
     */
    public String getZid() {
        return this.mZid;
    }

    /**
     * Return the auth token associated with this session.
     * 
     * @return
     */
    public String getAuthToken() {
        return this.mAuthToken;
    }
    
    /**
     * Return the ApiToken object for the session
     */
    public ApiToken getApiToken() {
        return this.mApiToken;
    }

    /**
     * Return the expiry time of the session
     * 
     * @return
     */
    public long getExpiresAt() {
        return this.mExpiresAt;
    }

    /**
     * Return if the session has expired based on expiry time not server time.
     * 
     * @return
     * 
     * @see #getExpiresAt()
     */
    public boolean hasExpired() {
        // Uses the device clock. A session is still valid at the exact expiry millisecond and
        // expired one millisecond later.
        return (this.mExpiresAtMillis < System.currentTimeMillis());
    }

    @Override
    public boolean equals(Object object) {
        
        // Same instance?
        if (object == this) {
            return true;
        }
        
        // Null?
        if (object == null) {
            return false;
        }
        
        // Different class?
        if (!(object instanceof AnonymousSession)) {
            return false;
        }
        
        // Equality looks only at zid and auth token; appId and expiry are ignored.
        AnonymousSession session = (AnonymousSession) object;
        
        // Same Zid?
        if (!(this.mZid == null ? session.mZid == null : this.mZid.equals(session.mZid))) {
            return false;
        }
        
        // Same Auth token
        if (!(this.mAuthToken == null ? session.mAuthToken == null : this.mAuthToken.equals(session.mAuthToken))) {
            return false;
        }
        
        // Same.
        return true;
    }
    
    @Override
    public String toString() {
        // Prints "null" when zid is null, and never includes the auth token.
        return String.valueOf(this.mZid);
    }

    /**
     * Return the player Id from the AdEngineClientStorage.
     *
     * @return Meldelix PlayerId in the format snid:zid, falling back to this session's snid and zid
     */
    public String getPlayerIdFromClientStorage(Context context) {
        // Starts from this session's snid and zid; a valid stored player id replaces both.
        int snid = getSnid();
        String zid = getZid();
        String playerIdFromClientStorage = null;
        JSONObject values = null;
        try {
            values = AdEngineClientStorage.getSharedStorage(context).getValuesAsJSON();
            if (values != null) {
                // getString throws when "zm.22" is absent, which leaves the id null so the "zm.1"
                // key is tried next.
                playerIdFromClientStorage = values.getString("zm.22");
            }
        } catch (JSONException e) {
            // Used as a no_op
        }

        // If we didn't find it, start looking in the old location (ugh!)
        if (values != null && playerIdFromClientStorage == null) {
            // The older key is only read when storage loaded but gave nothing for "zm.22".
            try {
                playerIdFromClientStorage = values.getString("zm.1");
            } catch (JSONException e) {
            }
        }

        // If we found a PlayerId in client storage, then validate its format, and use it
        if (playerIdFromClientStorage != null) {
            try {
                JSONObject jsonObject = new JSONObject(playerIdFromClientStorage);
                String value = jsonObject.getString("value");
                // The stored entry is JSON whose "value" must split on "!" into exactly two parts
                // with a non-empty second part. "a!b" gives zid "b" under snid 18, while "a!b!c"
                // or "a" keep the session values.
                String playerIdFromSplit[] = value.split("!");

                if (playerIdFromSplit.length == 2 && !playerIdFromSplit[1].isEmpty()) {
                    zid = playerIdFromSplit[1];
                    snid = 18;
                }
            } catch (JSONException e) {
                // Malformed stored JSON is logged, and the session's own snid and zid are kept.
                Log.e(LOG_TAG, "Unable to read Player Id from AdEngineClientStorage", e);
            }
        }

        // The result is "snid:zid", for example "24:" followed by the session zid when nothing
        // usable was stored.
        StringBuilder playerIdFromUser = new StringBuilder(Integer.toString(snid))
                .append(":")
                .append(zid);

        return playerIdFromUser.toString();
    }

    public int getSnid() {
        return SNID;
    }
}
