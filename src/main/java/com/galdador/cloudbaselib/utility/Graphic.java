package com.galdador.cloudbaselib.utility;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Display and bitmap helpers.
 */
public final class Graphic {

    private Graphic() {
    }

    /**
     * The display density (1.0 at 160 dpi); thumbnail sizes are N dp times this value.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Scales the bitmap to fit inside width x height, keeping its aspect ratio. A bitmap that
     * already fits is returned as it is.
     */
    public static Bitmap createScaledBitmapAspectRatio(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        if (srcWidth <= width && srcHeight <= height) {
            return bitmap;
        }
        float scale = Math.min((float) width / srcWidth, (float) height / srcHeight);
        int dstWidth = Math.max(1, Math.round(srcWidth * scale));
        int dstHeight = Math.max(1, Math.round(srcHeight * scale));
        return Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
    }
}
