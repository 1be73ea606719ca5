/*
 * How large a widget's image may be. The widget host refuses RemoteViews whose bitmaps take more
 * than 1.5 times the memory of a full-screen ARGB_8888 image, so that is the budget; an image of
 * a given aspect ratio gets the largest size that fits its share of it.
 */
package com.privotix.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Size;

public class ImageUtils {
    private static final int BYTES_PER_PIXEL = 4;

    public static long getMaxWidgetMemoryAllowedSizeInBytes(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (long) (1.5 * metrics.widthPixels * metrics.heightPixels * BYTES_PER_PIXEL);
    }

    /**
     * The largest width and height with width / height = ratio whose pixels, for each of
     * imageCount images, fit the bytes.
     */
    public static Size getMaxPossibleImageSize(double ratio, long maxBytes, int imageCount) {
        double pixels = (double) maxBytes / Math.max(1, imageCount) / BYTES_PER_PIXEL;
        int height = (int) Math.floor(Math.sqrt(pixels / ratio));
        return new Size((int) Math.floor(height * ratio), height);
    }
}
