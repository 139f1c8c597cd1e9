/*
 * Names the supported mediators, each with a lowercase string that toString returns and that
 * lookups compare against ignoring case. For example, findByStringValue("AdMob") gives ADMOB,
 * while an unknown or null string gives null.
 */
package com.meldelix.sdk.mobileads.mediator;

public enum MediatorType {

    ADMOB("admob"),
    GAM("gam"),
    HELIUM("helium");

    private final String stringValue;

    MediatorType(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public String toString() {
        return stringValue;
    }

    /**
     * Overloads rather than overrides equals(Object), so it is chosen only when the argument's
     * static type is String.
     */
    public boolean equals(String other) {
        return stringValue.equalsIgnoreCase(other);
    }

    public boolean isAdMob() {
        return (this == ADMOB);
    }

    public boolean isGAM() {
        return (this == GAM);
    }

    public boolean isHelium() {
        return (this == HELIUM);
    }

    public static MediatorType findByStringValue(String stringValue) {

        MediatorType[] values = values();
        for (MediatorType type : values) {
            if (type.stringValue.equalsIgnoreCase(stringValue)) {
                return type;
            }
        }

        return null;
    }
}
