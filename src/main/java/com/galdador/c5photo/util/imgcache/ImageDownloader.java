package com.galdador.c5photo.util.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Loads thumbnails on worker threads and hands them to an {@link ImageDLCallback}.
 * <p>
 * Download sources (see Def.getImageDownloadSource): 1 ClearFi/DLNA (by URL), 2 cloud (thumbnail
 * URL of the cloud PC, cached by object id), 3 a local file or content URI, 4 a local image and
 * 5 a local video known to the MediaStore, 6 a shared item (cached by component id), 7 a camera-roll
 * (PicStream) item (cached by compId). Remote thumbnails and local ones with a MediaStore id are
 * kept in the thumbnail database at the size and crop type set here; a local file without an id is
 * decoded and kept in memory only. URLs on the loopback address are pointed at the proxy agent
 * port the CCDI client reports now.
 * <p>
 * Requests wait in a queue: with queue order 0 the newest request is served first (the rows just
 * scrolled into view), with 1 in arrival order. setBoundPos drops queued requests for rows that
 * scrolled out on the side the list moves away from; finish() drops all queued requests; a
 * request of an older token round (see ImageDLCallback.setToken) is skipped.
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    private static final int SOURCE_CLEARFI = 1;
    private static final int SOURCE_CLOUD = 2;
    private static final int SOURCE_LOCAL_FILE = 3;
    private static final int SOURCE_LOCAL_IMAGE = 4;
    private static final int SOURCE_LOCAL_VIDEO = 5;
    private static final int SOURCE_SHARE = 6;
    private static final int SOURCE_CAMERA_ROLL = 7;

    /** scroll direction of setBoundPos: the list moves down (View.FOCUS_DOWN) or up (View.FOCUS_UP) */
    private static final int DIRECTION_DOWN = 130;
    private static final int DIRECTION_UP = 33;

    private static final int DEFAULT_THREAD_COUNT = 2;
    private static final long WORKER_IDLE_TIMEOUT_MS = 30000;
    private static final int HTTP_TIMEOUT_MS = 30000;
    private static final int DEFAULT_THUMB_SIZE = 180;

    private final Context mContext;
    private final boolean mUseDBCache;
    private final int mAppType;
    private final int mQueueOrder;
    private final int mThreadCount;
    private final ThumbsDBManager mThumbsDB;

    private volatile int mThumbWidth = DEFAULT_THUMB_SIZE;
    private volatile int mThumbHeight = DEFAULT_THUMB_SIZE;
    private volatile int mCropType = 0;
    private volatile CcdiClient mCcdiClient;

    private final LinkedList<Request> mQueue = new LinkedList<Request>();
    private final ArrayList<Thread> mWorkers = new ArrayList<Thread>();
    private int mBoundPos = -1;
    private int mBoundDirection = 0;
    private volatile boolean mReleased = false;

    private static class Request {
        String url;
        String cacheKey;
        long dbId;
        ImageDLCallback callback;
        int source;

        Request(String url, String cacheKey, long dbId, ImageDLCallback callback, int source) {
            this.url = url;
            this.cacheKey = cacheKey;
            this.dbId = dbId;
            this.callback = callback;
            this.source = source;
        }
    }

    public ImageDownloader(Context context, boolean useDBCache, int appType) {
        this(context, useDBCache, appType, 0, DEFAULT_THREAD_COUNT);
    }

    /**
     * @param useDBCache keep the thumbnails in the thumbnail database
     * @param appType    0 music, 1 video, 2 photo: picks the thumbnail tables
     * @param queueOrder 0 newest request first, 1 in arrival order
     * @param threadCount number of worker threads (at least 1)
     */
    public ImageDownloader(Context context, boolean useDBCache, int appType, int queueOrder, int threadCount) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUseDBCache = useDBCache;
        mAppType = appType;
        mQueueOrder = queueOrder;
        mThreadCount = threadCount > 0 ? threadCount : 1;
        mThumbsDB = new ThumbsDBManager(mContext, appType);
    }

    public void setCcdiClient(CcdiClient ccdiClient) {
        mCcdiClient = ccdiClient;
    }

    public void setThumbResolutionSize(int width, int height) {
        mThumbWidth = width > 0 ? width : DEFAULT_THUMB_SIZE;
        mThumbHeight = height > 0 ? height : DEFAULT_THUMB_SIZE;
    }

    /**
     * 0 keeps the decoded image as it is, 1 crops the center to exactly the thumbnail size, 2 scales
     * it down to fit inside the thumbnail size.
     */
    public void setThumbCropType(int cropType) {
        mCropType = cropType;
    }

    /**
     * Sets the leading edge of the visible rows: scrolling down (130) it is the first visible
     * position and queued rows above it are dropped; scrolling up (33) it is the last one and rows
     * below it are dropped.
     */
    public void setBoundPos(int pos, int direction) {
        synchronized (mQueue) {
            mBoundPos = pos;
            mBoundDirection = direction;
            Iterator<Request> it = mQueue.iterator();
            while (it.hasNext()) {
                if (isOutOfBound(it.next())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Queues a thumbnail request. url is the file path or URL to load, cacheKey the key it is
     * cached under (object id, compId or component id; the URL when null), dbId the MediaStore id
     * of a local item (0 or less when it has none).
     */
    public void download(String url, String cacheKey, long dbId, ImageDLCallback callback, int downloadSource) {
        if (mReleased || callback == null || url == null || url.length() == 0) {
            return;
        }
        Request request = new Request(url, cacheKey, dbId, callback, downloadSource);
        synchronized (mQueue) {
            // a newer request for the same item replaces the queued one
            Iterator<Request> it = mQueue.iterator();
            while (it.hasNext()) {
                Request queued = it.next();
                if (queued.callback.getItem() != null && queued.callback.getItem() == callback.getItem()) {
                    it.remove();
                }
            }
            mQueue.addLast(request);
            if (mWorkers.size() < mThreadCount && mWorkers.size() < mQueue.size()) {
                Thread worker = new Worker();
                mWorkers.add(worker);
                worker.start();
            }
            mQueue.notifyAll();
        }
    }

    /**
     * Drops every queued request; the ones being loaded still complete.
     */
    public void finish() {
        synchronized (mQueue) {
            mQueue.clear();
        }
    }

    /**
     * Releases the downloader: queued requests are dropped, the workers end, and later requests
     * are ignored.
     */
    @Override
    public void finalize() {
        mReleased = true;
        synchronized (mQueue) {
            mQueue.clear();
            mQueue.notifyAll();
        }
    }

    /**
     * Stores the cloud thumbnail at url under objectId unless it is cached already. Runs on the
     * caller's thread.
     */
    public void prefetchCloudColThumb(String url, String objectId) {
        if (url == null || objectId == null) {
            return;
        }
        if (mThumbsDB.getThumb(ThumbsDBManager.TABLE_CLOUD, objectId, -1, getThumbKey()) != null) {
            return;
        }
        loadRemote(new Request(url, objectId, -1, null, SOURCE_CLOUD), ThumbsDBManager.TABLE_CLOUD, 0);
    }

    /**
     * Deletes duplicated cloud thumbnails; returns how many were deleted.
     */
    public int delDupCloudThumb() {
        return mThumbsDB.deleteDuplicateCloudThumbs();
    }

    /**
     * The rotation, in degrees, stored with a cached thumbnail; 0 when none is cached.
     */
    public int getThumbOrientation(String key, int downloadSource) {
        int table = getTable(downloadSource);
        if (key == null || table < 0) {
            return 0;
        }
        return mThumbsDB.getOrientation(table, key, -1);
    }

    /**
     * Sets the rotation of the cached thumbnail of the local item with this MediaStore id.
     */
    public void updateThumbOrientatioin(long dbId, int orientation) {
        mThumbsDB.updateOrientation(ThumbsDBManager.TABLE_LOCAL, null, dbId, orientation);
    }

    /**
     * Sets the rotation of the cached thumbnail stored under key (or fetched from that URL).
     */
    public void updateThumbOrientatioin(String key, int orientation, int downloadSource) {
        int table = getTable(downloadSource);
        if (key != null && table >= 0) {
            mThumbsDB.updateOrientation(table, key, -1, orientation);
        }
    }

    private String getThumbKey() {
        return String.format(Locale.US, "%dx%d_%d", mThumbWidth, mThumbHeight, mCropType);
    }

    private static int getTable(int downloadSource) {
        switch (downloadSource) {
            case SOURCE_CLEARFI:
                return ThumbsDBManager.TABLE_DLNA;
            case SOURCE_CLOUD:
            case SOURCE_CAMERA_ROLL:
                return ThumbsDBManager.TABLE_CLOUD;
            case SOURCE_SHARE:
                return ThumbsDBManager.TABLE_SHARE;
            case SOURCE_LOCAL_FILE:
            case SOURCE_LOCAL_IMAGE:
            case SOURCE_LOCAL_VIDEO:
                return ThumbsDBManager.TABLE_LOCAL;
            default:
                return -1;
        }
    }

    private boolean isOutOfBound(Request request) {
        if (mBoundPos < 0) {
            return false;
        }
        int pos = request.callback.getPosition();
        if (mBoundDirection == DIRECTION_DOWN) {
            return pos < mBoundPos;
        } else if (mBoundDirection == DIRECTION_UP) {
            return pos > mBoundPos;
        }
        return false;
    }

    private class Worker extends Thread {
        Worker() {
            super("ImageDownloader");
            setDaemon(true);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                Request request;
                synchronized (mQueue) {
                    if (mQueue.isEmpty() && !mReleased) {
                        try {
                            mQueue.wait(WORKER_IDLE_TIMEOUT_MS);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (mReleased || mQueue.isEmpty()) {
                        mWorkers.remove(this);
                        return;
                    }
                    request = mQueueOrder == 1 ? mQueue.removeFirst() : mQueue.removeLast();
                }
                if (request.callback.isStale()) {
                    continue;
                }
                Bitmap bitmap = null;
                try {
                    bitmap = load(request);
                } catch (RuntimeException e) {
                    Log.w(TAG, "load failed: " + request.url + ", " + e);
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "out of memory loading " + request.url);
                }
                if (!mReleased && bitmap != null) {
                    request.callback.deliver(bitmap);
                }
            }
            synchronized (mQueue) {
                mWorkers.remove(this);
            }
        }
    }

    private Bitmap load(Request request) {
        int table = getTable(request.source);
        if (table < 0) {
            Log.w(TAG, "unknown download source " + request.source);
            return null;
        }
        ImageDLItem item = request.callback.getItem();
        int itemOrientation = item != null ? item.orientation : 0;
        if (table == ThumbsDBManager.TABLE_LOCAL) {
            return loadLocal(request);
        }
        return loadRemote(request, table, itemOrientation);
    }

    /**
     * Cache first, then the URL. itemExifOrientation is the item's EXIF orientation code, used
     * when the fetched image carries none.
     */
    private Bitmap loadRemote(Request request, int table, int itemExifOrientation) {
        String key = request.cacheKey != null ? request.cacheKey : request.url;
        String thumbKey = getThumbKey();
        if (mUseDBCache) {
            ThumbsDBManager.Thumb thumb = mThumbsDB.getThumb(table, key, -1, thumbKey);
            if (thumb != null) {
                Bitmap cached = decodeBytes(thumb.data, 0, 0);
                if (cached != null) {
                    return rotate(cached, thumb.orientation);
                }
            }
        }
        byte[] data = fetch(request.url);
        if (data == null) {
            return null;
        }
        Bitmap bitmap = decodeBytes(data, mThumbWidth, mThumbHeight);
        if (bitmap == null) {
            return null;
        }
        bitmap = crop(bitmap);
        int orientation = readExifDegrees(data);
        if (orientation == 0 && request.source != SOURCE_CLEARFI) {
            orientation = Sys.getExifAngleMapping(itemExifOrientation);
        }
        if (mUseDBCache) {
            mThumbsDB.insertThumb(table, key, -1, request.url, thumbKey, compress(bitmap), orientation);
        }
        return rotate(bitmap, orientation);
    }

    private Bitmap loadLocal(Request request) {
        String thumbKey = getThumbKey();
        boolean cache = mUseDBCache && request.dbId > 0;
        if (cache) {
            ThumbsDBManager.Thumb thumb = mThumbsDB.getThumb(ThumbsDBManager.TABLE_LOCAL, request.url, request.dbId,
                    thumbKey);
            if (thumb != null) {
                Bitmap cached = decodeBytes(thumb.data, 0, 0);
                if (cached != null) {
                    return rotate(cached, thumb.orientation);
                }
            }
        }
        Bitmap bitmap = null;
        int orientation = 0;
        if (request.source != SOURCE_LOCAL_VIDEO) {
            bitmap = decodeLocal(request.url, mThumbWidth, mThumbHeight);
            orientation = readLocalExifDegrees(request.url);
        }
        if (bitmap == null && !request.url.startsWith("content://")) {
            // a video, or a file the image decoder does not understand
            bitmap = ThumbnailUtils.createVideoThumbnail(request.url, MediaStore.Video.Thumbnails.MINI_KIND);
            orientation = 0;
        }
        if (bitmap == null) {
            return null;
        }
        bitmap = crop(bitmap);
        if (cache) {
            mThumbsDB.insertThumb(ThumbsDBManager.TABLE_LOCAL, request.url, request.dbId, null, thumbKey,
                    compress(bitmap), orientation);
        }
        return rotate(bitmap, orientation);
    }

    private byte[] fetch(String url) {
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(toCurrentProxyPort(url)).openConnection();
                connection.setConnectTimeout(HTTP_TIMEOUT_MS);
                connection.setReadTimeout(HTTP_TIMEOUT_MS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
                    return null;
                }
                in = connection.getInputStream();
            } else {
                in = openLocal(url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "fetch failed: " + url + ", " + e.getMessage());
            return null;
        } finally {
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String toCurrentProxyPort(String url) {
        CcdiClient client = mCcdiClient;
        if (client != null && "127.0.0.1".equals(Uri.parse(url).getHost())) {
            try {
                int port = client.getProxyAgentPort();
                if (port > 0) {
                    return CloudMediaManager.replaceProxyAgentPort(url, port);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "getProxyAgentPort failed: " + e.getMessage());
            }
        }
        return url;
    }

    private InputStream openLocal(String pathOrUri) throws IOException {
        if (pathOrUri.startsWith("content://") || pathOrUri.startsWith("file://")) {
            InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(pathOrUri));
            if (in == null) {
                throw new IOException("cannot open " + pathOrUri);
            }
            return in;
        }
        return new FileInputStream(pathOrUri);
    }

    private Bitmap decodeLocal(String pathOrUri, int reqWidth, int reqHeight) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = openLocal(pathOrUri);
            BitmapFactory.decodeStream(in, null, options);
            closeQuietly(in);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            in = openLocal(pathOrUri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static Bitmap decodeBytes(byte[] data, int reqWidth, int reqHeight) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** The largest power of two that keeps the decoded image at least the requested size. */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private Bitmap crop(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0 || mCropType == 0) {
            return source;
        }
        int targetWidth = mThumbWidth;
        int targetHeight = mThumbHeight;
        Bitmap result;
        if (mCropType == 1) {
            float scale = Math.max((float) targetWidth / width, (float) targetHeight / height);
            int cropWidth = Math.min(width, Math.round(targetWidth / scale));
            int cropHeight = Math.min(height, Math.round(targetHeight / scale));
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            result = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth,
                    cropHeight, matrix, true);
        } else {
            result = Graphic.createScaledBitmapAspectRatio(source, targetWidth, targetHeight);
        }
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    private static Bitmap rotate(Bitmap source, int degrees) {
        if (degrees % 360 == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (rotated != source) {
            source.recycle();
        }
        return rotated;
    }

    private static byte[] compress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static int readExifDegrees(byte[] data) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
            return Sys.getExifAngleMapping(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private int readLocalExifDegrees(String pathOrUri) {
        InputStream in = null;
        try {
            in = openLocal(pathOrUri);
            ExifInterface exif = new ExifInterface(in);
            return Sys.getExifAngleMapping(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException | RuntimeException e) {
            return 0;
        } finally {
            closeQuietly(in);
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
