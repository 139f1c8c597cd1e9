/*
 * Prestitial controller parameters, holding exactly what InterstitialControllerParameters holds,
 * nothing more.
 */
package com.meldelix.sdk.mobileads;

class PrestitialControllerParameters extends InterstitialControllerParameters {
}
