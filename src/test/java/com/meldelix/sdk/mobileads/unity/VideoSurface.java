package com.meldelix.sdk.mobileads.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the device's part for the video of a full-screen ad: on a device the window system creates a SurfaceView's
 * surface once the view is on screen, and the video plays from then on. Robolectric's SurfaceView has a fake holder
 * that never calls its callbacks and has no Surface, so this hands the view's callbacks a holder with a valid one.
 */
final class VideoSurface {

    private VideoSurface() {
    }

    /** Creates the surface of every SurfaceView in the activity's window. */
    static void create(Activity activity) {
        // One real Surface, on texture name 0, is shared by the callbacks of every SurfaceView.
        final Surface surface = new Surface(new SurfaceTexture(0));
        // Only getSurface is overridden; the other methods keep the fake holder's behaviour.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Only views already in the window are reached, so this must run after the ad's activity
        // has set its layout.
        for (SurfaceView view : find(activity.getWindow().getDecorView(), SurfaceView.class)) {
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                // Only surfaceCreated is called; surfaceChanged and surfaceDestroyed are never
                // called.
                callback.surfaceCreated(holder);
            }
        }
    }

    /** The views of the type in the tree, in order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A matching view's children are not searched, and the result is in depth-first order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
