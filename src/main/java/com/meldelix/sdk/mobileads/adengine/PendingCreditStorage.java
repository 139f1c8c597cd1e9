/*
 * Keeps IncentivizedCredits in an in-memory map keyed by reward claim, loaded once from a private
 * SharedPreferences file when the process-wide instance is created. Saves and removes change the
 * map at once under its own lock, then write the same change to preferences on the shared thread
 * pool under a separate write lock. Readers see a change before it reaches disk. getPendingCredits
 * and getPendingCreditsAsJson work from a copied snapshot of the map.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A persistent store of completed IncentivizedCredits that have not yet been confirmed with the server.
 * Reading/updating IncentivizedCredits should happen via the Get/Save/Remove methods.
 */
public class PendingCreditStorage {
    private static final String LOG_TAG = PendingCreditStorage.class.getSimpleName();
    private static final String SHARED_PREFS = "adengine_pendingcredits";

    /**
     * Created lazily; the Context passed by the first caller decides which preferences are used
     * for the life of the process.
     */
    private static PendingCreditStorage sStorage;

    private SharedPreferences mPrefs;
    /**
     * Keyed by reward claim, so saving a credit whose claim matches an existing one replaces it.
     */
    private final Map<String, IncentivizedCredit> mCredits;
    /**
     * Keeps background editor commits from running over each other. It is separate from the
     * mCredits lock, so a pending disk write never blocks a map read.
     */
    private Object mWriteLock = new Object();

    PendingCreditStorage(Context context) {
        mPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Loaded synchronously on the constructing thread, so the first getSharedStorage call
        // reads the whole preferences file.
        mCredits = readCredits();
    }

    public synchronized static PendingCreditStorage getSharedStorage(Context context) {
        if (sStorage == null) {
            sStorage = new PendingCreditStorage(context);
        }

        return sStorage;
    }

    public String getPendingCreditsAsJson() {
        List<IncentivizedCredit> pendingCredits = getPendingCredits();

        JSONArray creditArray = new JSONArray();
        for (IncentivizedCredit credit : pendingCredits) {
            creditArray.put(credit.toJson());
        }
        return creditArray.toString();
    }

    public List<IncentivizedCredit> getPendingCredits() {
        synchronized (mCredits) {
            // Copied under the lock so callers can iterate without holding it and without seeing
            // later changes.
            return new ArrayList<IncentivizedCredit>(mCredits.values());
        }
    }

    public void saveCredit(String json, String slotName, String impressionId) {
        try {
            saveCredit(new IncentivizedCredit(json, slotName, impressionId));
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Error parsing IncentivizedCredit", ex);
        }
    }

    public void saveCredit(final IncentivizedCredit credit) {
        // A credit without a reward claim has no key to store under and is dropped silently.
        if (credit == null || TextUtils.isEmpty(credit.getRewardClaim())) {
            return;
        }
        synchronized (mCredits) {
            mCredits.put(credit.getRewardClaim(), credit);
        }

        // The commit runs asynchronously, so the in-memory map is updated before the change is on
        // disk.
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mWriteLock) {
                    SharedPreferences.Editor prefsEditor = mPrefs.edit();
                    prefsEditor.putString(credit.getRewardClaim(), credit.toJsonString());
                    prefsEditor.commit();
                }
            }
        });
    }

    /**
     * Only the reward claim of the parsed credit is used to find the entry to remove.
     */
    public void removeCredit(String json) {
        try {
            removeCredit(new IncentivizedCredit(json));
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Error parsing IncentivizedCredit", ex);
        }
    }

    public void removeCredit(final IncentivizedCredit credit) {
        if (credit == null || TextUtils.isEmpty(credit.getRewardClaim())) {
            return;
        }
        synchronized (mCredits) {
            mCredits.remove(credit.getRewardClaim());
        }

        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mWriteLock) {
                    SharedPreferences.Editor prefsEditor = mPrefs.edit();
                    prefsEditor.remove(credit.getRewardClaim());
                    prefsEditor.commit();
                }
            }
        });
    }

    /**
     * Each String value is parsed as a credit under its preference key. Non-string values are
     * skipped, and unparseable ones are logged and skipped, so one bad entry does not discard the
     * rest.
     */
    Map<String, IncentivizedCredit> readCredits() {
        Map<String, IncentivizedCredit> credits = new HashMap<String, IncentivizedCredit>();
        Map<String, ?> prefs = mPrefs.getAll();

        if (prefs == null) {
            return credits;
        }

        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            String rewardClaimKey = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                try {
                    credits.put(rewardClaimKey, new IncentivizedCredit((String) value));
                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "Error parsing IncentivizedCredit", ex);
                }
            }
        }

        return credits;
    }
}
