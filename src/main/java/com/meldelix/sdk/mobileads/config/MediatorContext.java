/*
 * Pairs a MediatorType with an optional context JSON string, both mutable and both null when the
 * no-argument constructor is used.
 */
package com.meldelix.sdk.mobileads.config;

import com.meldelix.sdk.mobileads.mediator.MediatorType;

public class MediatorContext {

    private MediatorType mMediatorType;
    private String mContextJsonString;

    public MediatorContext() { }

    public MediatorContext(final MediatorType mediatorType) {
        mMediatorType = mediatorType;
    }

    public MediatorContext(final MediatorType mediatorType, final String contextJson) {
        // Delegates to the one-argument constructor so the type is set in one place before the
        // JSON string.
        this(mediatorType);
        mContextJsonString = contextJson;
    }

    public MediatorType getMediatorType() {
        return mMediatorType;
    }

    public void setMediatorType(final MediatorType mediatorType) {
        mMediatorType = mediatorType;
    }

    public String getContextJsonString() {
        return mContextJsonString;
    }

    public void setContextJsonString(final String contextJsonString) {
        this.mContextJsonString = contextJsonString;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // StringBuilder.append prints a null field as the text null, so this never throws on an
        // empty context.
        return new StringBuilder().append("mediatorType: ").append(mMediatorType).append(" contextJsonString: ").append(mContextJsonString).toString();
    }
}
