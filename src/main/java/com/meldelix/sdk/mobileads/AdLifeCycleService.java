package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * An ad service that follows the life of the creative adapters of every ad slot controller.
 */
public interface AdLifeCycleService extends AdService {

    void onCreatedCreativeAdapter(Context context, CreativeAdapter creativeAdapter);

    void onCreatedView(View view, CreativeAdapter creativeAdapter);

    void onBeforeShow(CreativeAdapter creativeAdapter, AdContainer adContainer);

    void onBeforeReuse(CreativeAdapter creativeAdapter);

    void onBeforeDestroy(CreativeAdapter creativeAdapter);
}
