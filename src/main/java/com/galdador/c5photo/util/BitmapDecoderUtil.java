/*
 * Decodes Bitmaps from files, streams, file descriptors and URLs through a single lazily created
 * instance. Sized requests first read only the image bounds, then pick a power-of-two sample size
 * from the ratio of source to target, decode, and for file paths scale the result down to fit.
 * Every bounds read and decode holds mDecodeLock. A decode that throws OutOfMemoryError is retried
 * with a doubled sample size until it succeeds.
 */
package com.galdador.c5photo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;

import com.galdador.aop.debug.L;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Provides methods to help decode {@link Bitmap} instances.
 * 
 */
public class BitmapDecoderUtil {

    public static final String TAG = "BitmapDecoderUtil";
    /**
     * Instance lock shared by all bounds reads and decodes. Because getInstance hands out one
     * object, callers using it decode one image at a time.
     */
    private Object mDecodeLock = new Object();

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * instance to another thread.
     */
    private static volatile BitmapDecoderUtil sBitmapDecoderUtil;

    private BitmapDecoderUtil() {

    }

    public static BitmapDecoderUtil getInstance() {
        if (null == sBitmapDecoderUtil)
            synchronized (BitmapDecoderUtil.class) {
                if (null == sBitmapDecoderUtil) {
                    sBitmapDecoderUtil = new BitmapDecoderUtil();
                }
            }
        return sBitmapDecoderUtil;
    }

    // --------------------------------------------------------------------
    // Get Bitmap
    // --------------------------------------------------------------------
    public Bitmap getBitmap(File file) {
        return getBitmap(file.getAbsolutePath());
    }

    public Bitmap getBitmap(File file, int dstBitmapLength) {
        return getBitmap(file.getAbsolutePath(), dstBitmapLength);
    }

    public Bitmap getBitmap(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution, and this path applies no resize
        // afterwards.
        options.inSampleSize = 1;
        return decodeBitmap(fileName, options);
    }

    public Bitmap getBitmap(String fileName, int dstBitmapLength) {
        return getBitmap(fileName, dstBitmapLength, dstBitmapLength);
    }

    public Bitmap getBitmap(String fileName, int dstBitmapWidth,
            int dstBitmapHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return getBitmap(fileName, dstBitmapWidth, dstBitmapHeight, options);
    }

    public Bitmap getBitmap(String fileName, int dstBitmapWidth,
            int dstBitmapHeight, BitmapFactory.Options options) {
        // The bounds read uses its own Options object, so the caller's options are only changed by
        // the sample size and decode settings set below.
        Point size = fetchBitmapSize(fileName);
        options.inSampleSize = calculateSampleSize(size, dstBitmapWidth,
                dstBitmapHeight);
        Bitmap bitmap = decodeBitmap(fileName, options);
        // Only shrinks. A bitmap already within both limits is returned unchanged.
        bitmap = resizeBitmap(bitmap, dstBitmapWidth, dstBitmapHeight);
        return bitmap;
    }

    public Bitmap getBitmap(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return decodeBitmap(inputStream, options);
    }

    public Bitmap getBitmap(InputStream inputStream,
            BitmapFactory.Options options) {
        return decodeBitmap(inputStream, options);
    }

    public Bitmap getBitmap(FileDescriptor fd, int dstBitmapLength) {
        return getBitmap(fd, dstBitmapLength, dstBitmapLength);
    }
    
    public Bitmap getBitmap(FileDescriptor fd) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return decodeBitmap(fd, options);
    }

    /**
     * Unlike the file-path version, no resize follows. Because sampling uses the largest power of
     * two not above the ratio, each side can be up to just under twice the target.
     */
    public Bitmap getBitmap(FileDescriptor fd, int dstBitmapWidth,
            int dstBitmapHeight) {
        Point size = fetchBitmapSize(fd);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateSampleSize(size, dstBitmapWidth,
                dstBitmapHeight);
        Bitmap bitmap = decodeBitmap(fd, options);
        return bitmap;
    }

    /**
     * Calculates a sample size for the image so that it can be decoded into
     * memory.
     * 
     * @param size Size of the original image.
     * @param dstBitmapWidth The width the image will be resized to.
     * @param dstBitmapHeight The height the image will be resized to.
     * @return The calculated sample size to use.
     */
    public int calculateSampleSize(Point size, int dstBitmapWidth,
            int dstBitmapHeight) {
        // Determine an appropriate sample size
        final float widthRatio = (float)size.x / (float)dstBitmapWidth;
        final float heightRatio = (float)size.y / (float)dstBitmapHeight;
        // The larger ratio decides the size, so both sides are sampled by the same amount.
        float max = Math.max(widthRatio, heightRatio);
        int sampleSize = 1;
        // The loop stops at the first power of two above max, and the shift back gives the largest
        // power of two not above max, at least 1. Example: 4000x3000 to 1000x1000 gives ratios 4
        // and 3, so max is 4. The loop runs 1, 2, 4, 8; stepping back from 8 returns 4. A source
        // smaller than the target gives max below 1, and the result stays 1.
        while (sampleSize <= max) {
            sampleSize <<= 1;
        }
        if (sampleSize > 1) {
            sampleSize >>= 1;
        }

        return sampleSize;
    }

    /**
     * Returns null if opening or reading the connection throws IOException. The stream is consumed
     * here, so decoding needs a fresh connection, as getBitmap(URL) opens.
     */
    public Point fetchBitmapSize(URL url) {
        Point size = null;
        BufferedInputStream bis = null;
        try {
            URLConnection conn = url.openConnection();
            bis = new BufferedInputStream(conn.getInputStream());
            size = fetchBitmapSize(bis);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return size;
    }
    
    /**
     * Decodes at full size with default options. It returns null on IOException, and may also
     * return null if the data does not decode.
     */
    public Bitmap getBitmap(URL url) {
        Bitmap bitmap = null;
        BufferedInputStream bis = null;
        try {
            URLConnection conn = url.openConnection();
            bis = new BufferedInputStream(conn.getInputStream());
            bitmap = getBitmap(bis);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    public Point fetchBitmapSize(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return fetchBitmapSize(inputStream, options);
    }

    public Point fetchBitmapSize(InputStream inputStream,
            BitmapFactory.Options options) {
        // With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight and
        // allocates no pixels. Both are -1 when the data cannot be decoded.
        options.inJustDecodeBounds = true;
        synchronized (mDecodeLock) {
            BitmapFactory.decodeStream(inputStream, null, options);
        }
        return new Point(options.outWidth, options.outHeight);
    }

    public Point fetchBitmapSize(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return fetchBitmapSize(fileName, options);
    }

    public Point fetchBitmapSize(String fileName, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        synchronized (mDecodeLock) {
            BitmapFactory.decodeFile(fileName, options);
        }
        return new Point(options.outWidth, options.outHeight);
    }

    public Point fetchBitmapSize(FileDescriptor fd) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        synchronized (mDecodeLock) {
            BitmapFactory.decodeFileDescriptor(fd, null, options);
        }
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * The loop holds the lock the whole time, so other decodes wait through every retry. After
     * each OutOfMemoryError the sample size doubles and the config drops to RGB_565, which uses
     * two bytes per pixel instead of four. The shift relies on inSampleSize being at least 1,
     * which both callers of this overload ensure.
     */
    private Bitmap decodeBitmap(String fileName, BitmapFactory.Options options) {
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        Bitmap bitmap = null;
        synchronized (mDecodeLock) {
            boolean decoded = false;
            while (!decoded) {
                try {
                    bitmap = BitmapFactory.decodeFile(fileName, options);
                    decoded = true;
                } catch (OutOfMemoryError e) {
                    // Out of memory: retry with a larger sample size
                    L.e(TAG, "Out of Memory: change sampleSize to"
                            + options.inSampleSize);
                    options.inSampleSize <<= 1;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                }
            }
        }
        return bitmap;
    }

    private Bitmap decodeBitmap(InputStream inputStream,
            BitmapFactory.Options options) {

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        Bitmap bitmap = null;
        synchronized (mDecodeLock) {
            boolean decoded = false;
            while (!decoded) {
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream, null,
                            options);
                    decoded = true;
                } catch (OutOfMemoryError e) {
                    // Out of memory: retry with a larger sample size
                    L.e(TAG, "Out of Memory: change sampleSize to"
                            + options.inSampleSize);
                    // The Math.max guards options passed in with the default sample size of 0. For
                    // example, 0 becomes 2 instead of staying 0. Unlike the file-path decoder,
                    // this one keeps ARGB_8888 on retry.
                    options.inSampleSize = Math.max(1, options.inSampleSize) << 1;
                }
            }
        }
        return bitmap;
    }

    private Bitmap decodeBitmap(FileDescriptor fd,
            BitmapFactory.Options options) {
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        Bitmap bitmap = null;
        synchronized (mDecodeLock) {
            boolean decoded = false;
            while (!decoded) {
                try {
                    bitmap = BitmapFactory.decodeFileDescriptor(fd, null,options);
                     
                    decoded = true;
                } catch (OutOfMemoryError e) {
                    // Out of memory: retry with a larger sample size
                    L.e(TAG, "Out of Memory: change sampleSize to"
                            + options.inSampleSize);
                    // Same doubling as the stream decoder, starting from at least 1 and keeping
                    // ARGB_8888.
                    options.inSampleSize = Math.max(1, options.inSampleSize) << 1;
                }
            }
        }
        return bitmap;
    }

    /**
     * Resize the bitmap to fit in <code>dstBitmapWidth</code> and
     * <code>dstBitmapHeight</code>
     * 
     * @param src {@link Bitmap} that will be resized.
     * @param dstBitmapWidth {@link Bitmap} target width.
     * @param dstBitmapHeight {@link Bitmap} target height.
     * @return the bitmap resized to fit in bounds.
     */
    private Bitmap resizeBitmap(Bitmap src, int dstBitmapWidth,
            int dstBitmapHeight) {
        Bitmap dst = src;
        // Scales by the smaller ratio so both sides fit and the aspect ratio is kept. Example:
        // 1200x800 into 600x600 gives ratios 0.5 and 0.75, so 0.5 is used and the result is
        // 600x400.
        if (src != null && (src.getWidth() > dstBitmapWidth || src.getHeight() > dstBitmapHeight)) {
            // resize the source image to fit in targetBound
            float widthRatio = (float)dstBitmapWidth / (float)src.getWidth();
            float heightRatio = (float)dstBitmapHeight / (float)src.getHeight();
            float ratio = Math.min(widthRatio, heightRatio);
            Matrix matrix = new Matrix();
            matrix.setScale(ratio, ratio);
            dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                    src.getHeight(), matrix, false);
            L.e("PhotoPlayer", "Resize source image from:" + src.getWidth()+ "x" + src.getHeight() + " to " + dst.getWidth()+ "x" + dst.getHeight());
            // The source is recycled once it has been copied, so only the returned bitmap is
            // usable.
            src.recycle();
        }
        return dst;
    }
}
