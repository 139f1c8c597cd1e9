/*
 * Stand-in for com.google.ads.mediation.admob.AdMobAdapter of Google Mobile Ads: the adapter of Google's own demand.
 * Network extras (e.g. "npa") are passed to it keyed by this class; ads Google serves itself name it as their
 * mediation adapter.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
