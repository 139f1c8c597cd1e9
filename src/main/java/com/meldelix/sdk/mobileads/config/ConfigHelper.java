/*
 * Keeps a cross-promotion mapping of game ids to package names in the ConfigHelperPrefs shared
 * preferences and reports which of those games are installed. checkConfigWithToken fetches the
 * mapping through a SelectAdsCall for the ZAP_MAD_XPROMO_CONFIGURATION slot only when the
 * DefaultAdConfiguration class cannot be loaded and the stored timestamp is missing or at least a
 * day old. The asynchronous completion stores the launchMappings object and the fetch time
 * together. getXPromoInstalledGames later reads that mapping, and getInstalledXPromoGames turns it
 * into the ids of installed, non-system apps via the PackageManager.
 */
package com.meldelix.sdk.mobileads.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.service.ApiToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigHelper {

    private static final String LOG_TAG = ConfigHelper.class.getSimpleName();

    public static final String CONFIG_SHARED_PREFS = "ConfigHelperPrefs";

    public static final String XPROMO_CONFIG_AD_SLOT = "ZAP_MAD_XPROMO_CONFIGURATION";
    public static final String XPROMO_CONFIG_GAMES_KEY = "launchMappings";
    public static final String XPROMO_GAMES_TO_CHECK_KEY = "xPromoMeldelixAppIds";
    public static final String XPROMO_CONFIG_LAST_UPDATE = "xPromoMappingsLastUpdate";

    /**
     * Equals 86,400,000 milliseconds; shouldRefreshConfig compares the age of the stored fetch
     * timestamp against it.
     */
    public static final long refreshInterval = 1000L * 60 * 60 * 24;     // 24 hours

    /**
     * The fetch completes asynchronously, so nothing is stored by the time this returns.
     */
    public static void checkConfigWithToken(final Context context, final ApiToken token, final int snid){
        //check if we're running standalone
        if (!isZAPCoreStandalone(context)){
            //not standalone, nothing to do here
            return;
        }

        //is the config stale?
        if (shouldRefreshConfig(context)) {
            fetchConfigWithToken(context, token, snid);
        }
    }

    /**
     * Returns an empty list when nothing has been stored, since the default "{}" parses to an
     * empty object, and also when the stored string is not valid JSON.
     */
    public static List<Long> getXPromoInstalledGames(Context context) {
        final List<Long> installedGames = new ArrayList<Long>();

        SharedPreferences prefs = context.getSharedPreferences(CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
        JSONObject xPromoGames = null;
        try {
            xPromoGames = new JSONObject(prefs.getString(XPROMO_GAMES_TO_CHECK_KEY, "{}"));
            List<Long> gamesInstalled = getInstalledXPromoGames(context, xPromoGames);
            installedGames.addAll(gamesInstalled);

        } catch (JSONException jsonException) {
            Log.e(LOG_TAG, "Unable to create JSON from stored XPromo Games", jsonException);
        }

        return installedGames;
    }

    private static boolean shouldRefreshConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);

        long lastUpdate = prefs.getLong(XPROMO_CONFIG_LAST_UPDATE, 0);
        // A missing timestamp reads as 0 and forces a fetch; otherwise a fetch 25 hours ago gives
        // an age of 90,000,000 ms, which reaches 86,400,000 and triggers a refresh, while 23 hours
        // does not.
        if (lastUpdate == 0) {
            //never been updated before, so we need to update it now
            return true;
        }

        long now = System.currentTimeMillis();
        return now - lastUpdate >= refreshInterval;
    }

    /**
     * The stored data changes only inside the completion, so a response without the slot or a
     * payload leaves the old mapping and timestamp, and the next check tries again.
     */
    private static void fetchConfigWithToken(final Context context, final ApiToken token, final int snid) {

        List<String> adSlots = new ArrayList<String>();
        adSlots.add(XPROMO_CONFIG_AD_SLOT);

        SelectAdsCall selectAdsCall = new SelectAdsCall(context, adSlots, snid);
        selectAdsCall.setToken(token);

        selectAdsCall.execute(new CompletionBlock<SelectAdsResult>() {
            @Override
            public void onComplete(SelectAdsResult selectAdsResult) {

                AdSlotResult configResult = selectAdsResult.getAds().get(XPROMO_CONFIG_AD_SLOT);
                if ( configResult != null && configResult.ad != null ){
                    final LineItem lineItem = configResult.ad;

                    if (lineItem.getFirstAdContent() != null && lineItem.getFirstAdContent().getPayload() != null){
                        final String configPayload = lineItem.getFirstAdContent().getPayload();
                        JSONObject json = null;
                        try {
                            json = new JSONObject(configPayload);
                            //we only care about the launchMappings objects
                            if (json.has(XPROMO_CONFIG_GAMES_KEY)) {
                                JSONObject jsonGamesToInstallCheck = json.optJSONObject(XPROMO_CONFIG_GAMES_KEY);

                                SharedPreferences sp = context.getSharedPreferences(CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
                                long currentTime = System.currentTimeMillis();
                                // clear() removes every key in the ConfigHelperPrefs file, so the
                                // mapping and timestamp are replaced together in one commit, which
                                // writes synchronously on the callback's thread rather than in the
                                // background like apply().
                                synchronized (this) {
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.clear();
                                    editor.putString(XPROMO_GAMES_TO_CHECK_KEY, jsonGamesToInstallCheck.toString());
                                    editor.putLong(XPROMO_CONFIG_LAST_UPDATE, currentTime);

                                    editor.commit();
                                }
                            }

                        } catch (JSONException jsonException) {
                            Log.e(LOG_TAG, "Unable to create JSON from config payload", jsonException);
                        }
                    }
                }

            }
        });
    }

    /**
     * Passing false to Class.forName loads the class without running its static initializers;
     * standalone means the class is absent.
     */
    public static boolean isZAPCoreStandalone(Context context){
        boolean hasMedAdDistributorClass = true;
        try {
            Class.forName("com.meldelix.sdk.mobileads.DefaultAdConfiguration", false, context.getClassLoader());
        } catch (ClassNotFoundException e) {
            hasMedAdDistributorClass = false;
        }
        return !hasMedAdDistributorClass;
    }

    public static List<Long> getInstalledXPromoGames(Context context, JSONObject xPromoGames) {
        if(xPromoGames == null) {
            return new ArrayList<Long>();
        }
        // Maps bundle ids to application ids
        Map<String, Long> bundlesToGameIds = new HashMap<String, Long>();
        try {
            Iterator<String> keys = xPromoGames.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Stored keys are game ids and values are package names, so the map is inverted,
                // e.g. {"123":"com.example.game"} becomes com.example.game mapped to 123. A
                // non-numeric key throws, ending the loop with the entries added so far; two ids
                // sharing a package keep only the later one.
                bundlesToGameIds.put(xPromoGames.getString(key), Long.valueOf(key));
            }

        } catch(Exception e) {
            Log.e(LOG_TAG, "Unable to create mappings. ", e);
        }

        // Check if we were able to create the mapping
        if (bundlesToGameIds.isEmpty()) {
            return new ArrayList<Long>();
        }

        // Find which apps are installed
        Set<String> xPromoBundles = bundlesToGameIds.keySet();
        // Only the mapped package names are checked, so the result holds just those that are
        // installed.
        List<String> installedXPromoApps = getInstalledApplications(context, xPromoBundles);

        // No apps installed, nothing to map
        if (installedXPromoApps.isEmpty()) {
            return new ArrayList<Long>();
        }

        // Using mapping obtain installed games
        List<Long> installedApps = new ArrayList<Long>();
        for (String app : installedXPromoApps) {
            installedApps.add(bundlesToGameIds.get(app));
        }
        return installedApps;
    }

    public static List<String> getInstalledApplications(Context context, Set<String> bundlesToCheck) {
        List<String> installedApplications = new ArrayList<String>();

        try {
            PackageManager packageManager = context.getPackageManager();
            List<ApplicationInfo> allApps = packageManager.getInstalledApplications(0);
            for (ApplicationInfo appInfo : allApps) {
                // ignore system apps
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                    // FLAG_SYSTEM is bit 0, so the masked value is 1 exactly for system apps,
                    // which are skipped even when listed in the mapping.
                    continue;
                }
                if (bundlesToCheck.contains(appInfo.packageName)) {
                    installedApplications.add(appInfo.packageName);
                }
            }
        } catch (Exception e) {
            // A failure while listing packages is logged and yields the matches collected so far,
            // possibly none.
            Log.w(LOG_TAG, "Unable to retrieve installed applications.", e);
        }

        return installedApplications;
    }
}
