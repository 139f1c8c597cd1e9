package com.meldelix.sdk.mobileads.mraid;

/**
 * {@link MRAIDActivity} declared with a translucent theme, used for ads that are not full screen.
 */
public class MRAIDActivityTranslucent extends MRAIDActivity {
}
