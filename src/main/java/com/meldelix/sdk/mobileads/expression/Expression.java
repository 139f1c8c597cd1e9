package com.meldelix.sdk.mobileads.expression;

import java.util.Map;

/**
 * A client targeting expression, evaluated against the local targeting values.
 */
public interface Expression {

    boolean evaluate(Map<String, Object> context);
}
