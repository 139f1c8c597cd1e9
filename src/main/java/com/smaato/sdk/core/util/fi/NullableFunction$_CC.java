/*
 * Static helpers for NullableFunction: identity yields a shared function instance, and
 * returnArgument passes its argument back unchanged, null included.
 */
package com.smaato.sdk.core.util.fi;

import androidx.annotation.NonNull;

public final class NullableFunction$_CC {
    @NonNull
    public static <T> NullableFunction<T, T> identity() {
        // Every call returns this one static instance, whatever T is.
        return _$$Lambda$NullableFunction$gpyaOmSndhqcd5vsJPEhi8_Yu9g.INSTANCE;
    }

    public static Object returnArgument(Object obj) {
        return obj;
    }

    public static Object _lambda$gpyaOmSndhqcd5vsJPEhi8_Yu9g(Object obj) {
        return returnArgument(obj);
    }
}
