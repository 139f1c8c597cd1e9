/*
 * Holds one app load id for the whole process and stores it only after validation. set rejects the
 * reserved Long.MIN_VALUE with a warning and keeps the previous value. The result it returns is
 * one of two shared enum constants, which also carries the last id checked.
 */
package com.meldelix.sdk.mobileads.util;

public enum ZadeAppLoadId {
    INSTANCE;

    private static final String LOG_TAG = ZadeAppLoadId.class.getSimpleName();
    private static final Long VERTICA_RESERVED_INT = Long.MIN_VALUE;

    /**
     * Null until a valid set.
     */
    private Long appLoadId;

    public Long get() {
        return appLoadId;
    }

    public ValidationResult set(Long appLoadId) {
        ValidationResult validation = ZadeAppLoadId.validate(appLoadId);

        if (validation == ValidationResult.valid) {
            this.appLoadId = appLoadId;
        }

        return validation;
    }

    private static ValidationResult validate(Long input) {
        // The double negation cancels out, so this branch runs only for Long.MIN_VALUE. Null is
        // not equal to it, so set(null) passes and clears the stored id.
        if (!!VERTICA_RESERVED_INT.equals(input)) {
            ValidationResult failedValidation = ValidationResult.invalid.withAppLoadId(input);
            AdLog.w(LOG_TAG, failedValidation.message);

            return failedValidation;
        }

        return ValidationResult.valid.withAppLoadId(input);
    }

    public enum ValidationResult {
        invalid("AppLoadId is invalid, received: [%d]."),
        valid("AppLoadId valid, received: [%d].");

        private String message;
        private Long appLoadId;

        ValidationResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return String.format(this.message, appLoadId);
        }

        /**
         * Changes the shared constant itself, so getMessage shows whichever id was attached last.
         */
        public ValidationResult withAppLoadId(Long loadId) {
            this.appLoadId = loadId;
            return this;
        }
    }
}
