package com.meldelix.sdk.mobileads;

/**
 * An action run on each {@link AdLifeCycleService} of an ad slot controller.
 */
interface AdLifeCycleServiceAction {

    void perform(AdLifeCycleService service);
}
