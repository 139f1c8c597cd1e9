/*
 * Base for ad engine server calls: it builds the request parameters every subclass sends and feeds
 * the server's storage commands back into the shared client storage. getParameters combines a
 * context object with a misc object holding the client id and app load id. The context holds the
 * client version, a storage snapshot, the advertising or Android ID, and network, device, display,
 * locale and telephony details, followed by caller overrides. Subclasses name the method, add
 * their own parameters and create the result. postExecute then applies the result's clientStorage
 * block to AdEngineClientStorage.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.MemoryUtils;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result must extend AdEngineResult so postExecute can read getClientStorageUpdates from it.
 */
public abstract class AdEngineMethodCall<Result extends AdEngineResult> extends ApiCall<Result> {
    static final String LOG_TAG = AdEngineMethodCall.class.getSimpleName();
    static String DEFAULT_PLUGIN = AdEnginePlugin.PRODUCTION;

    /**
     * Static and read only in the constructor, so setPluginName affects calls constructed
     * afterwards, not ones already built. setPluginName ignores null and keeps the previous name.
     */
    private static String PLUGIN = AdEnginePlugin.PRODUCTION;
    private String mAdEngineURLOverride = null;
    private boolean mDebugMode = false;

    //
    // Local state
    //

    protected final Context mApplicationContext;
    private final int mClientId;
    /**
     * Caller-supplied context entries, kept per call and applied after all built-in context keys.
     */
    private final JSONObjectBuilder mContextOverrides;

    //
    // Initialization
    //

    public AdEngineMethodCall(Context applicationContext, String methodName, int clientId)
    {
        super(PLUGIN, methodName);
        // Holds the application context rather than the one given, so a call that outlives an
        // Activity does not keep that Activity.
        this.mApplicationContext = applicationContext.getApplicationContext();
        this.mClientId = clientId;
        this.mContextOverrides = new JSONObjectBuilder();
    }

    public static void setPluginName(String pluginName) {
        if(pluginName != null) {
            PLUGIN = pluginName;
        }
    }

    //
    // Parameters
    //

    public int getClientId()
    {
        return mClientId;
    }

    public String getAdEngineURLOverride(){
        return mAdEngineURLOverride;
    }

    public void setAdEngineURLOverride(String mAdEngineURLOverride) {
        this.mAdEngineURLOverride = mAdEngineURLOverride;
    }

    public void setContextParameter(final String param, final int val)
    {
        mContextOverrides.put(param, val);
    }

    public void setContextParameter(final String param, final List<String> val)
    {
        // The list is wrapped in a JSONArray of its strings.
        mContextOverrides.put(param, new JSONArray(val));
    }

    public void setContextParameter(final String param, final JSONArray val)
    {
        mContextOverrides.put(param, val);
    }

    public void setContextParameter(final String param, final String val)
    {
        mContextOverrides.put(param, val);
    }

    public void setContextParameter(final String param, final JSONObject val)
    {
        mContextOverrides.put(param, val);
    }

    public void copyContextParameters(final JSONObject jsonObject)
    {
        mContextOverrides.copyFrom(jsonObject);
    }
    
    public boolean isDebugMode(){
        return mDebugMode;
    }
    
    public void setDebugMode(boolean debugMode){
        this.mDebugMode = debugMode;
    }

    //
    // ApiCall
    //

    @Override
    public JSONObject getParameters() throws JSONException
    {
        // getContext can throw IllegalStateException when the Google Play Services classes cannot
        // be found, and JSONException propagates from any step.
        JSONObject context = getContext();
        JSONObject misc = getMisc();

        JSONObject parameters = new JSONObject();
        parameters.put(AdEngineParameter.Context, context);
        parameters.put(AdEngineParameter.Misc, misc);
        parameters.put(AdEngineParameter.OutputFormat, AdEngineValue.OutputFormat.JSON);

        // The URL override is sent only when non-empty and debugMode only when true; otherwise
        // both keys are absent from the request.
        if(!TextUtils.isEmpty(mAdEngineURLOverride)){
            parameters.put(AdEngineParameter.AdEngineURLOverride, mAdEngineURLOverride);
        }
        if(mDebugMode){
            parameters.put(AdEngineParameter.DebugMode, mDebugMode);
        }
        return parameters;
    }

    protected void addConnectionInfo(JSONObject contextBuilder) throws JSONException
    {
        ConnectivityManager connManager = (ConnectivityManager) mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is reported as DISCONNECTED. Mobile networks also send the numeric
        // subtype as a string. Any other type sends its type name upper-cased with Locale.US, so
        // the result does not depend on the device locale.
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (netInfo == null) {
            contextBuilder.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.NoConnection);
        }
        else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            contextBuilder.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Mobile);
            contextBuilder.put(AdEngineInternalContextParameter.ConnectionSubTypeId, String.valueOf(netInfo.getSubtype()));
        }
        else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            contextBuilder.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Wifi);
        }
        else {
            contextBuilder.put(AdEngineInternalContextParameter.Connection, netInfo.getTypeName().toUpperCase(Locale.US));
        }
    }

    protected void addDeviceInfo(JSONObject contextBuilder) throws JSONException
    {
        contextBuilder.put(AdEngineInternalContextParameter.Os, AdEngineValue.Os.Android);
        contextBuilder.put(AdEngineInternalContextParameter.OsVersion, Build.VERSION.RELEASE);
        contextBuilder.put(AdEngineInternalContextParameter.Manufacturer, Build.MANUFACTURER);
        contextBuilder.put(AdEngineInternalContextParameter.Model, Build.MODEL);
        contextBuilder.put(AdEngineInternalContextParameter.TotalDeviceRAMBytes, MemoryUtils.getTotalMemory(mApplicationContext));
    }

    protected void addDisplayMetrics(JSONObject contextBuilder) throws JSONException
    {
        WindowManager windowManager = (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Resolution is formatted like "1080x1920" from the default display's pixel metrics, and
        // density is sent as its dpi number in a string.
        contextBuilder.put(AdEngineInternalContextParameter.ScreenResolution, metrics.widthPixels + "x" + metrics.heightPixels);
        contextBuilder.put(AdEngineInternalContextParameter.ScreenDensity, Integer.toString(metrics.densityDpi));

        int screenLayout = -1;
        try {
            // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bucket from the layout
            // flags. If reading the configuration throws, "-1" is sent instead.
            screenLayout = mApplicationContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }
        catch (Exception e) {
            Log.e(LOG_TAG, SCREEN_LAYOUT_ERROR_MESSAGE, e);
        }
        contextBuilder.put(AdEngineInternalContextParameter.LayoutSize, Integer.toString(screenLayout));
    }
    static final String SCREEN_LAYOUT_ERROR_MESSAGE = "Exception getting screenLayout size";

    protected void addLocaleInfo(JSONObject contextBuilder) throws JSONException
    {
        contextBuilder.put(AdEngineInternalContextParameter.Locale, Locale.getDefault().toString());
        contextBuilder.put(AdEngineInternalContextParameter.CountryCode, Locale.getDefault().getCountry());
        // getOffset at the current time includes any daylight saving shift, and dividing
        // milliseconds by 60000 gives minutes. For example, UTC+5:30 gives 19800000 ms, sent as
        // 330, and UTC-5 gives -300.
        long timezoneOffsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000L;
        contextBuilder.put(AdEngineInternalContextParameter.UtcOffset, timezoneOffsetMinutes);
    }

    protected void addTelephonyInfo(JSONObject contextBuilder) throws JSONException
    {
        TelephonyManager telephonyManager = (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, the carrier and phone type keys are left out entirely.
        if (telephonyManager == null) {
            return;
        }
        contextBuilder.put(AdEngineInternalContextParameter.Carrier, telephonyManager.getNetworkOperatorName());
        contextBuilder.put(AdEngineInternalContextParameter.PhoneType, telephonyManager.getPhoneType());
    }

    /**
     * Dotted names such as "device.os" are stored as flat keys in one JSONObject, not as nested
     * objects.
     */
    protected JSONObject getContext() throws JSONException
    {
        JSONObject context = new JSONObject();

        context.put(AdEngineInternalContextParameter.ClientVersion, "11.2.1");
        context.put(AdEngineInternalContextParameter.ClientType, AdEngineValue.ClientType.MobileNative);
        // getValuesAsJSON returns null when storage is empty, and putting null removes the key, so
        // clientStorage is then absent. Reading the storage here also purges its expired entries.
        context.put(AdEngineInternalContextParameter.ClientStorage, AdEngineClientStorage.getSharedStorage(mApplicationContext).getValuesAsJSON());
        context.put(AdEngineInternalContextParameter.MraidVersion, "1.0");

        GooglePlayServicesProxy googlePlayServices = GooglePlayServicesProxy.getInstance();
        try {
            // Loads the advertising info synchronously before reading the id. A missing Play
            // Services library becomes an unchecked IllegalStateException that stops the request.
            googlePlayServices.loadAdvertisingInfo(mApplicationContext);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("GooglePlayServices SDK is missing!", e);
        }
        String idfa = googlePlayServices.getAdId();

        // Fall back to the Android ID when no advertising ID is available
        if (idfa != null) {
            context.put(AdEngineInternalContextParameter.DeviceAdvertisingIdentifier, idfa);
            // limitedAdTracking is sent only together with the advertising ID, never with the
            // Android ID.
            context.put(AdEngineInternalContextParameter.LimitedAdTracking, googlePlayServices.getLimitedAdTracking());
        }
        else {
            context.put(AdEngineInternalContextParameter.AndroidId,
                        Settings.Secure.getString(mApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        addConnectionInfo(context);
        addDeviceInfo(context);
        addDisplayMetrics(context);
        addLocaleInfo(context);
        addTelephonyInfo(context);

        // Runs last, after every built-in key is in place.
        mContextOverrides.copyTo(context);

        return context;
    }

    protected JSONObject getMisc() throws JSONException
    {
        JSONObject misc = new JSONObject();
        misc.put(AdEngineParameter.ClientId, mClientId);

        Long appLoadId = ZadeAppLoadId.INSTANCE.get();
        // appLoadId is sent only when one is available.
        if (appLoadId != null) {
            misc.put(AdEngineParameter.AppLoadId, appLoadId);
        }

        return misc;
    }
    
    @Override
    protected void postExecute(AdEngineResult result) {
        // Responses that are not a JSON object carry null updates, which update ignores. Otherwise
        // the storage changes in memory right away and is written to disk in the background.
        AdEngineClientStorage.getSharedStorage(mApplicationContext).update(result.getClientStorageUpdates());
    }

    //
    // Constants
    //

    public interface AdEnginePlugin {
        String STAGING = "adEngine-staging";
        String PRODUCTION = "adEngine";
    }

    /**
     * Keys meant for callers of setContextParameter; like the internal keys, they end up as flat
     * dotted keys in context.
     */
    public interface AdEngineContextParameter {
        String GwfToken = "alternateUserToken.gwfToken";
        String GwfId = "alternateUserId.gwfId";

        String ZLiveId = "alternateUserId.zLiveId";
        String ZLiveToken = "alternateUserToken.zliveToken";

        String FacebookId = "alternateUserId.facebookId";
        String FacebookToken = "alternateUserToken.facebookToken";

        String AppNetworkUserId = "alternateUserId.appNetworkUserId";

        String AppVersion = "appClient.appVersion";
    }

    interface AdEngineParameter {
        String Context = "context";
        String Misc = "misc";
        String OutputFormat = "outputFormat";
        String ClientId = "clientId";
        String AppLoadId = "appLoadId";
        String AdEngineURLOverride = "adEngineUrlOverride";
        String DebugMode = "debugMode";
    }

    /**
     * Keys that getContext and its add helpers fill in; a caller override with the same name is
     * applied after them.
     */
    interface AdEngineInternalContextParameter {
        String ClientVersion = "client.version";
        String ClientType = "client.type";
        String MraidVersion = "client.mraidVersion";

        String Connection = "device.connection";
        String ConnectionSubTypeId = "device.connectionSubTypeId";

        String Os = "device.os";
        String OsVersion = "device.osVersion";

        String Manufacturer = "device.manufacturer";
        String Model = "device.model";

        String TotalDeviceRAMBytes = "device.ramBytes";

        String ScreenResolution = "device.screenResolution";
        String ScreenDensity = "device.screenDensity";
        String LayoutSize = "device.layoutSize";

        String Locale = "device.locale";
        String CountryCode = "geo.countryCode";
        String UtcOffset = "client.utcOffset";

        String Carrier = "device.carrier";
        String PhoneType = "device.phoneType";

        String DeviceAdvertisingIdentifier = "device.idfa";
        String AndroidId = "device.androidId";
        String LimitedAdTracking = "device.limitedAdTracking";

        String ClientStorage = "clientStorage";
    }

    interface AdEngineValue {
        interface ClientType {
            String MobileNative = "MobileNative";
        }

        interface OutputFormat {
            String JSON = "json";
        }

        interface ConnectionType {
            String Wifi = "WIFI";
            String Mobile = "MOBILE";
            String NoConnection = "DISCONNECTED";
        }

        interface Os {
            String Android = "Android";
        }
    }
}
