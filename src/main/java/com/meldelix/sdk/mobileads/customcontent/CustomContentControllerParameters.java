package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.BaseAdSlotControllerParameters;

/**
 * Parameters of a {@link CustomContentController}: the delegate its content goes to.
 */
public class CustomContentControllerParameters extends BaseAdSlotControllerParameters {
    public CustomContentDelegate delegate;
}
