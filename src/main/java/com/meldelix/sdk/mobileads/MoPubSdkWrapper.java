/*
 * Drives the MoPub SDK entirely through reflection. Classes are loaded by name, methods are
 * fetched with getMethod and invoked, and MoPub's listener and tracker interfaces are implemented
 * by dynamic proxies that forward to a Runnable or a delegate. An instance wraps one
 * SdkConfiguration builder for an ad unit. Callers set the log level and the excluded or
 * alternative networks, build the configuration, then pass it to callMoPubInitializationMethod.
 * Static helpers read adapter metadata from private MoPub fields and set MoPub's consent to match
 * PrivacyConsent.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class MoPubSdkWrapper {

    private static final String LOG_TAG = MoPubSdkWrapper.class.getSimpleName();
    private static final int MOPUB_LOG_LEVEL_NONE = 70;
    private static final int MOPUB_LOG_LEVEL_DEBUG = 20;
    private static final int MOPUB_LOG_LEVEL_INFO = 30;

    /**
     * Created in the constructor. Each configuration call invokes a builder method on this object
     * and discards its return value.
     */
    private Object sdkConfigurationBuilder;
    private Class<?> sdkConfigurationBuilderClass;

    /**
     * Throws if the builder class or its String constructor is missing. A ClassNotFoundException
     * reaches the caller unchanged.
     */
    public MoPubSdkWrapper(String adUnitId) throws Exception {
        sdkConfigurationBuilderClass = MoPubSdkWrapper.getMoPubClass("com.mopub.common.SdkConfiguration$Builder");
        sdkConfigurationBuilder = sdkConfigurationBuilderClass.getConstructor(String.class).newInstance(adUnitId);
    }

    /**
     * Class.forName throws instead of returning null, so callers handle ClassNotFoundException.
     */
    static Class getMoPubClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public void enableMoPubLogger(boolean isDebugLogEnabled) throws Exception {
        // SDK Configuration
        Class logLevelClass = MoPubSdkWrapper.getMoPubClass("com.mopub.common.logging.MoPubLog$LogLevel");
        Method logLevelValueOfMethod = logLevelClass.getMethod("valueOf", int.class);
        // LogLevel is looked up through its static valueOf(int), where the first invoke argument
        // is ignored. The debug flag gives 20, and otherwise 30 is used.
        Object logLevelValue = logLevelValueOfMethod.invoke(logLevelClass, getMopubLogLevel(isDebugLogEnabled));
        Method withLogLevelMethod = sdkConfigurationBuilderClass.getMethod("withLogLevel", logLevelClass);
        withLogLevelMethod.invoke(sdkConfigurationBuilder, logLevelValue);
    }

    /**
     * Consent is applied first through the settings manager, and build is later invoked on the
     * object that setGDPRConsent returns. The network configurations are added to the wrapped
     * builder, and an empty map adds none.
     */
    public Object buildSdkConfiguration(Map<String, Map<String, String>> mediatedNetworkConfigurations, Context context) throws Exception {
        Object sdkConfigurationBuilderForConsent = MeldelixMediationSettingsManager
                .getInstance()
                .setGDPRConsent(sdkConfigurationBuilderClass, sdkConfigurationBuilder, context);
        Method withMediatedNetworkConfigurationMethod = sdkConfigurationBuilderClass.getMethod(
                "withMediatedNetworkConfiguration", String.class, Map.class);
        // Each entry becomes one withMediatedNetworkConfiguration(name, config) call, in the map's
        // iteration order.
        for (Map.Entry<String, Map<String, String>> entry : mediatedNetworkConfigurations.entrySet()) {
            String networkName = entry.getKey();
            Map<String, String> networkConfiguration = entry.getValue();
            withMediatedNetworkConfigurationMethod.invoke(sdkConfigurationBuilder, networkName, networkConfiguration);
        }

        Method sdkConfigurationBuilderBuildMethod = sdkConfigurationBuilderClass.getMethod("build");
        return sdkConfigurationBuilderBuildMethod.invoke(sdkConfigurationBuilderForConsent);
    }

    public void setAlternativeNetworks(String[] preInitializedNetworks) throws Exception {
        Method withAlternativeNetworksMethod = sdkConfigurationBuilderClass.getMethod("meldelixWithAlternativeNetworks", Set.class);
        // Duplicate names collapse in the Set. A null array throws from Arrays.asList, so callers
        // must pass a non-null array.
        Set<String> networks = new HashSet<>(Arrays.asList(preInitializedNetworks));
        withAlternativeNetworksMethod.invoke(sdkConfigurationBuilder, networks);
    }

    public void setExcludedNetworks(String[] excludedNetworks) throws Exception {
        // A null or empty array leaves the builder unchanged.
        if (excludedNetworks != null && excludedNetworks.length > 0) {
            Method withExcludedNetworksMethod = sdkConfigurationBuilderClass.getMethod("meldelixWithExcludedNetworks", Set.class);
            Set<String> networks = new HashSet<>(Arrays.asList(excludedNetworks));
            withExcludedNetworksMethod.invoke(sdkConfigurationBuilder, networks);
        }
    }

    /**
     * A proxy implements the listener and runs listenerCallback when onInitializationFinished is
     * called. The named static MoPub method is then invoked, and exceptions raised inside MoPub
     * arrive as InvocationTargetException.
     */
    public void callMoPubInitializationMethod(String sdkInitializationMethodName, Context context, Object sdkConfiguration, Runnable listenerCallback) throws Exception {
        Class sdkInitializationListenerClass = MoPubSdkWrapper.getMoPubClass("com.mopub.common.SdkInitializationListener");
        Object sdkInitializationListener = createListenerProxy(sdkInitializationListenerClass, "onInitializationFinished", listenerCallback);

        // MoPub.initializeSdk() or MoPub.meldelixInitializeNetworkSdks()
        Class moPubClass = MoPubSdkWrapper.getMoPubClass("com.mopub.common.MoPub");
        // getMethod matches parameter types exactly, so the configuration's runtime class must
        // equal the declared parameter type.
        Method sdkInitializationMethod = moPubClass.getMethod(sdkInitializationMethodName, Context.class,
                sdkConfiguration.getClass(), sdkInitializationListenerClass);
        sdkInitializationMethod.invoke(moPubClass, context, sdkConfiguration, sdkInitializationListener);
    }

    /**
     * Reads MoPub's private adapter configuration map. Any failure is logged and the empty map is
     * returned instead.
     */
    public static Map<String, Object> getAdapterConfigObjects() {
        Map<String, Object> adapterConfigMap = new HashMap<>();
        try {
            Object adapterConfigManagerObj = getAdapterConfigManagerObject();
            Class adapterConfigManagerClass = MoPubSdkWrapper.getMoPubClass("com.mopub.common.AdapterConfigurationManager");
            Field adapterConfigMapField = adapterConfigManagerClass.getDeclaredField("mAdapterConfigurations");
            adapterConfigMapField.setAccessible(true);
            adapterConfigMap = (Map<String, Object>) adapterConfigMapField.get(adapterConfigManagerObj);
        } catch(Exception e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "getAdapterConfigObjects failed with message: " + e.getMessage());
            }
        }
        return adapterConfigMap;
    }

    public static Object getAdapterConfigManagerObject() throws Exception {
        Class moPubClass = MoPubSdkWrapper.getMoPubClass("com.mopub.common.MoPub");
        Field adapterConfigManagerField = moPubClass.getDeclaredField("sAdapterConfigurationManager");
        adapterConfigManagerField.setAccessible(true);
        // The field is static, so the object passed to get is ignored.
        return adapterConfigManagerField.get(moPubClass);
    }

    public static String getAdapterName(Class networkClass, Map.Entry<String, Object> entry) throws Exception {
        Method getMoPubNetworkNameMethod = networkClass.getMethod("getMoPubNetworkName");
        // The method is looked up on the key's class and invoked on the configuration object.
        // replace removes every occurrence of "mopubintegration-", so "mopubintegration-x" becomes
        // "x".
        return ((String) getMoPubNetworkNameMethod.invoke(entry.getValue())).replace("mopubintegration-","");
    }

    public static String getSdkVersion(Class networkClass, Map.Entry<String, Object> entry) throws Exception {
        Method getNetworkSdkVersionMethod = networkClass.getMethod("getNetworkSdkVersion");
        // Same lookup pattern as getAdapterName, without any string changes.
        return (String) getNetworkSdkVersionMethod.invoke(entry.getValue());
    }

    public static String getAdapterVersion(Class networkClass, Map.Entry<String, Object> entry) throws Exception {
        Method getAdapterVersionMethod = networkClass.getMethod("getAdapterVersion");
        // Same lookup pattern, returning the adapter's own version string.
        return (String) getAdapterVersionMethod.invoke(entry.getValue());
    }

    /**
    * Grants or revokes consent on MoPub's PersonalInfoManager according to the current
    * PrivacyConsent status. Also called when 'com.meldelix.ads.consent.changed'
    * is broadcast (the receiver is registered in doInitializeMoPubSdk).
    */
    public static void updateConsent() {
        try {
            Class mopub = getMoPubClass("com.mopub.common.MoPub");

            if (mopub == null) {
                return;
            }

            Method personalInfoManagerGetter = mopub.getMethod("getPersonalInformationManager");
            Class personalInfoManagerClass = getMoPubClass("com.mopub.common.privacy.PersonalInfoManager");

            // MoPub.getPersonalInformationManager().grantConsent() / revokeConsent()
            Object personalInfoManager = personalInfoManagerGetter.invoke(mopub);
            // Every status other than No leads to grantConsent.
            String method = PrivacyConsent.getInstance().getStatus() != PrivacyConsent.Status.No ?
                    "grantConsent" : "revokeConsent";
            // Invoked on the manager instance returned by the static getter.
            personalInfoManagerClass.getMethod(method).invoke(personalInfoManager);
        } catch (NoSuchMethodException ex) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to get method: " + ex.getMessage());
            }
        } catch (IllegalAccessException | InvocationTargetException ex) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to executed method: " + ex.getMessage());
            }
        } catch (ClassNotFoundException ex) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to get class: " + ex.getMessage());
            }
        }
    }

    /**
     * A proxy implements the tracker delegate interface and forwards only didTrackImpression,
     * casting its first argument to JSONObject. Every handled call returns null. The tracker class
     * is then created and given the proxy through initialize(delegateInterface), and the tracker
     * object is returned.
     */
    public static Object createImpressionTracker(final MoPubImpressionTrackDelegate delegate) throws Exception{
        Class<?> impressionTrackClass = MoPubSdkWrapper.getMoPubClass("com.meldelix.sdk.mobileads.MeldelixMoPubImpressionTrackDelegate");
        Object proxyObj = Proxy.newProxyInstance(
                impressionTrackClass.getClassLoader(),
                new Class[] {impressionTrackClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("didTrackImpression")) {
                            delegate.didTrackMoPubImpression((JSONObject) args[0]);
                        }
                        return null;
                    }
                });

        Class<?> impressionTrackerClass = MoPubSdkWrapper.getMoPubClass("com.meldelix.sdk.mobileads.MeldelixMoPubImpressionTracker");
        // Class.newInstance needs an accessible no-argument constructor.
        Object impressionTracker = impressionTrackerClass.newInstance();
        Method initMethod = impressionTrackerClass.getMethod("initialize", impressionTrackClass);
        initMethod.invoke(impressionTracker, proxyObj);
        return impressionTracker;
    }

    /**
     * Calls whose method name matches methodName run listenerCallback, and every call returns
     * null.
     */
    private Object createListenerProxy(Class<?> listenerClass, final String methodName, final Runnable listenerCallback) {
            return Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[] {listenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals(methodName)) {
                                listenerCallback.run();
                            }
                            return null;
                        }
                    });
    }

    private int getMopubLogLevel(boolean isDebugLogEnabled) {
        // true selects 20 and false selects 30.
        return isDebugLogEnabled ? MOPUB_LOG_LEVEL_DEBUG : MOPUB_LOG_LEVEL_INFO;
    }
}
