package com.meldelix.sdk.mobileads.unity;

/**
 * Marks the classes that stand between Unity's C# and the SDK: UnityHelper, whose static methods Unity calls,
 * and the delegates that turn the SDK's callbacks into messages to Unity.
 */
public interface UnityNativeInterface {
}
