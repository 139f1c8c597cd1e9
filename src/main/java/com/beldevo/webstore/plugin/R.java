package com.beldevo.webstore.plugin;

public final class R {
    private R() {}
}
