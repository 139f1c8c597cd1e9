/*
 * Answers whether a mediation adapter's initialization is blocked by checking GAMMediator's
 * disable list. When it is blocked, it logs an info message under the adapter's name.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

public class GAMAdNetworkDisableSwitch {

    public static final String DISABLED_SUCCESSFULLY_ERROR_MESSAGE = "Initialization failed: Network Initialization disabled by ZADE";

    public static boolean isBlockedByZade(String mediationAdapterClassName) {
        boolean result = GAMMediator.isMediationAdapterDisabled(mediationAdapterClassName);
        if (result) {
            AdLog.i(mediationAdapterClassName, DISABLED_SUCCESSFULLY_ERROR_MESSAGE);
        }
        return result;
    }
}
