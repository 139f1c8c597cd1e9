/*
 * Rewarded controller parameters; declares nothing beyond InterstitialControllerParameters.
 */
package com.meldelix.sdk.mobileads;

class RewardedControllerParameters extends InterstitialControllerParameters {
}
