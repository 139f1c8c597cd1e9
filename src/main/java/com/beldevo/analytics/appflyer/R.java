package com.beldevo.analytics.appflyer;

public final class R {
    private R() {}
}
