package com.meldelix.sdk.mobileads.customcontent;

import java.util.List;

/**
 * The app's listener for the custom content of an ad slot and the clicks on it.
 */
public interface CustomContentDelegate {

    void onLoadedCustomContent(List<CustomContent> customContents, String adSlotName);

    void onFailedLoadCustomContent(String adSlotName, String cause);

    void onHandledClick(String adSlotName, long lineItemId, String clickUrl);

    void onFailedHandleClick(String adSlotName, long lineItemId, String clickUrl, String error);
}
