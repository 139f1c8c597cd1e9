package com.meldelix.sdk.mobileads.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Static helpers for reading text assets and resources, splitting paths and URLs, and querying the
 * display.
 */
public class ZMobileAdUtils {
    private static final String LOG_TAG = ZMobileAdUtils.class.getSimpleName();

    // Closes the specified stream.
    protected static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "reader I/O exception occurred when closing: " + e);
            }
        }
    }

    /**
     * readLine() strips line terminators and each line is then re-terminated with '\n', including
     * the last; e.g. "a\r\nb" becomes "a\nb\n". Returns null if reading fails. The reader is not
     * closed here; callers close it.
     */
    protected static String readRawTextFile(BufferedReader reader) {

        try {
            StringBuilder rawText = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                rawText.append(line);
                rawText.append('\n');
            }

            return rawText.toString();
        } catch (IOException e) {
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "could not read raw text file:" + e);
                }
            return null;

        }
    }


    /**
     * Reads the contents of a text file from the assets directory into a String.
     *
     * @param context  The context.
     * @param fileName The source filename.
     * @return A String containing the file's contents.
     */
    public static String readAssetTextFile(Context context, String fileName) {
        BufferedReader reader = null;

        if (fileName == null) {
            AdLog.e(LOG_TAG, "fileName specified is null!");
            return null;
        }

        AssetManager assetManager = context.getAssets();
        InputStream inputStream;
        try {
            inputStream = assetManager.open(fileName);
            // InputStreamReader decodes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(inputStream));
        } catch (IOException e) {
            AdLog.e(LOG_TAG, "InputStream is invalid!");
            return null;
        }

        // Closing the reader also closes the asset stream beneath it, whether or not reading
        // succeeded.
        try {
            return readRawTextFile(reader);
        } finally {
            close(reader);
        }
    }


    /**
     * @param context The context.
     * @param resId   The resource id.
     * @return A String containing the file's contents.
     */
    public static String readRawTextFile(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            return readRawTextFile(reader);
        } finally {
            close(reader);
        }
    }

    /**
     * @param path Relative or absolute path to a file.
     * @return File name at the specified path, stripped of any directories.
     */
    public static String basename(String path) {
        if (null == path) {
            return null;
        }

        // Keep only what follows the last separator, unless the path ends with it
        int q = path.lastIndexOf(File.separator);

        // For example, "a/b/c.txt" gives "c.txt". A path ending in the separator, such as "a/b/",
        // and a path with no separator are both returned unchanged.
        if (q != -1 && q != path.length() - 1) {
            path = path.substring(q + 1);
        }

        return path;
    }

    /**
     * Keeps everything up to and including the last '/'; e.g. ".../ads/x.html" gives ".../ads/".
     * With no '/', lastIndexOf returns -1 and the result is "".
     */
    public static String getBaseUrl(String absoluteUrl) {
        return absoluteUrl.substring(0, absoluteUrl.lastIndexOf("/") + 1);
    }

    /**
     * Returns the width or height in density-independent pixels; e.g. 1080 px at density 3.0 gives
     * 360. The cast truncates any fraction.
     */
    public static int getDeviceSize(Activity activity, boolean measureX) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int unscaledDimension = measureX ? metrics.widthPixels : metrics.heightPixels;
        float scale = metrics.density;

        return (int) (unscaledDimension / scale);
    }

    /**
     * Returns the current orientation for the given activity.
     * @param activity The activity to query for
     * @return The orientation, e.g. Configuration.ORIENTATION_PORTRAIT or
     *   Configuration.ORIENTATION_LANDSCAPE
     */
    public static int getDeviceOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * @return true if the device was in portrait. False otherwise.
     */
    public static boolean isDeviceInPortrait(Activity activity) {
        return (getDeviceOrientation(activity) == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * @return true if the device was in landscape. False otherwise.
     */
    public static boolean isDeviceInLandscape(Activity activity) {
        return (getDeviceOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE);
    }
}
