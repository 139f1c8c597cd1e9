package com.meldelix.sdk.mobileads.eos;

import java.util.Map;

/**
 * The variant of one EOS experiment assigned to the player, with its variables.
 */
public class EOSAssignment {

    private final String mExperiment;
    private final String mVariant;
    private final Map<String, String> mVariables;

    public EOSAssignment(String experiment, String variant, Map<String, String> variables) {
        mExperiment = experiment;
        mVariant = variant;
        mVariables = variables;
    }

    public String getVariant() {
        return mVariant;
    }

    /**
     * @return the variable's value, or null when the assignment does not have it.
     */
    public String getVariable(String key) {
        return mVariables.get(key);
    }

    /**
     * @return the variable's value, or defaultValue when the assignment does not have it.
     */
    public String getVariable(String key, String defaultValue) {
        return variableExists(key) ? mVariables.get(key) : defaultValue;
    }

    public boolean variableExists(String key) {
        return mVariables.containsKey(key);
    }

    /**
     * @return true when the assignment's "enabled" variable is "true".
     */
    public boolean eosAssignmentEnabled() {
        return Boolean.parseBoolean(getVariable(EOSConstants.ENABLED_KEY));
    }
}
