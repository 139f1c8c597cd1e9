package com.meldelix.sdk.mobileads;

/**
 * Result of checking an ad: valid unless an error message was set.
 */
public class AdValidation {

    public String errorMessage;

    public boolean isValid() {
        return errorMessage == null;
    }
}
