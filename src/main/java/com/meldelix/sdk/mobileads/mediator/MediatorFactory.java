/*
 * Turns a MediatorType into a Mediator by mapping it to a fully qualified class name and building
 * that class by reflection through its public no-argument constructor. Failures never propagate to
 * the caller. A null or unmapped type, a class absent from the classpath, or any error while
 * constructing or casting is logged and yields null, so callers must null-check the result.
 */
package com.meldelix.sdk.mobileads.mediator;

import com.meldelix.sdk.mobileads.util.AdLog;

public class MediatorFactory {

    private static final String LOG_TAG = MediatorFactory.class.getSimpleName();

    static final String ADMOB_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.AdMobMediator";
    static final String HELIUM_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.HeliumMediator";
    static final String GAM_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.GAMMediator";

    public static Mediator create(MediatorType type) {

        Mediator mediator = null;

        String className = getMediatorClass(type);
        if (className != null) {
            try {
                Class<?> klass = Class.forName(className);
                // Each call builds a new instance. If the loaded class is not a Mediator, the cast
                // throws ClassCastException, which the general handler below catches.
                mediator = (Mediator) klass.getConstructor().newInstance();
            }
            catch (ClassNotFoundException e) {
                AdLog.d(LOG_TAG, className + " class not found!");
            }
            catch (Exception e) {
                AdLog.d(LOG_TAG, e.getMessage());
            }
        }
        else {
            AdLog.e(LOG_TAG, "Invalid mediator type: " + type);
        }

        return mediator;
    }

    private static String getMediatorClass(MediatorType type) {

        if (type == null) {
            return null;
        }

        switch (type) {
            case ADMOB:
                return ADMOB_MEDIATOR_CLASS_NAME;

            case HELIUM:
                return HELIUM_MEDIATOR_CLASS_NAME;

            case GAM:
                return GAM_MEDIATOR_CLASS_NAME;

            default:
                return null;
        }
    }
}
