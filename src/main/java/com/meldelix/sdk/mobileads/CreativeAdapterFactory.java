package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mediator.MediatorType;

/**
 * Base of the creative adapter factories of the mediation integrations. Each subclass has a
 * {@code public static CreativeAdapter instantiate(CreativeAdapterType, Map<String, Object>)}, which
 * {@link BaseAdSlotController} calls by reflection on the class named here.
 */
public class CreativeAdapterFactory {

    static final String GAM_CREATIVE_ADAPTER_FACTORY_CLASS_NAME =
            "com.meldelix.sdk.mobileads.gamintegration.GAMCreativeAdapterFactory";
    static final String HELIUM_CREATIVE_ADAPTER_FACTORY_CLASS_NAME =
            "com.meldelix.sdk.mobileads.heliumintegration.HeliumCreativeAdapterFactory";

    /**
     * @return the class name of the creative adapter factory of the given mediator, or null if it has none
     */
    public static String getCreativeAdapterFactoryClassName(MediatorType mediatorType) {
        if (mediatorType == null) {
            return null;
        }
        switch (mediatorType) {
            case GAM:
                return GAM_CREATIVE_ADAPTER_FACTORY_CLASS_NAME;
            case HELIUM:
                return HELIUM_CREATIVE_ADAPTER_FACTORY_CLASS_NAME;
            default:
                return null;
        }
    }

    /**
     * @return the int value of a factory parameter, or -1 when it is not set
     */
    protected static int intOrDefault(final Object value) {
        return value instanceof Integer ? (Integer) value : -1;
    }
}
