package com.meldelix.sdk.mobileads.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * The SDK's images, loaded from its drawables by name.
 */
public class ZAPImage
{
    private static final String CLOSE_BUTTON_ON = "btn_close_on";
    private static final String CLOSE_BUTTON_OFF = "btn_close_off";

    /**
     * @return the close button as shown while pressed.
     */
    public static BitmapDrawable getCloseButtonOnDrawable(Context context)
    {
        return getDrawable(context, CLOSE_BUTTON_ON);
    }

    /**
     * @return the close button as shown when not pressed.
     */
    public static BitmapDrawable getCloseButtonOffDrawable(Context context)
    {
        return getDrawable(context, CLOSE_BUTTON_OFF);
    }

    private static BitmapDrawable getDrawable(Context context, String name)
    {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "drawable", context.getPackageName());
        return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, id));
    }
}
