/*
 * Adds no members to BaseInterstitialControllerParameters; subclasses share its fields.
 */
package com.meldelix.sdk.mobileads;

class InterstitialControllerParameters extends BaseInterstitialControllerParameters {
}
