package com.galdador.cloudbaselib.component.imgcache;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Base of every list or grid item: the data fields the screens fill in, plus the thumbnail slot
 * ({@link #bitmap}) and the view it is bound to ({@link #imageThumbnail}).
 * <p>
 * source: 1 local, 2 cloud, 4 ClearFi/DLNA, 6 PicStream, 8 another provider, 9 shared with me,
 * 10 shared by me. status: 2 downloading, 4 waiting, 8 local copy present (pinned), 16 error,
 * 33 cloud only.
 * <p>
 * Thumbnails delivered by the image downloader are counted here; once more items hold one than the
 * total thumbnail cache capacity allows, the bitmaps of the items filled longest ago are released.
 * Container items (albums) override the child-list hooks, which do nothing for a plain item.
 */
public class ImageDLItem {

    private static final int DEFAULT_TOTAL_THUMB_CACHE_CAPACITY = 150;

    private static int sTotalThumbCacheCapacity = DEFAULT_TOTAL_THUMB_CACHE_CAPACITY;
    /** Items holding a downloaded thumbnail, oldest first. Compared by identity. */
    private static final LinkedList<ImageDLItem> sCachedItems = new LinkedList<ImageDLItem>();

    public long id;
    public String objectId;
    public String collectionId;
    public String compId;
    public long componentId;
    public long localId;
    public String url;
    public String thumbUrl;
    public String localCopyPath;
    public String localOriginalPath;
    public String mimeType;
    public int orientation;
    public int source;
    public int status;
    public boolean checked;
    /** Download progress from 0 to 10. */
    public int percentage;
    public int direction;
    public String mShareAlbumId;
    public String mSharerEmail;

    public Bitmap bitmap;
    /** The view this item is currently drawn in. */
    public ImageView imageThumbnail;

    public ImageDLItem() {
    }

    /**
     * Drops the item's thumbnail so it is loaded again next time. The bitmap is not recycled,
     * since a view may still be drawing it; it is freed once nothing refers to it.
     */
    public static void cleanBitmap(ImageDLItem item) {
        if (item == null) {
            return;
        }
        synchronized (sCachedItems) {
            removeCached(item);
        }
        item.bitmap = null;
    }

    /**
     * Frees the thumbnails of the items outside the visible window [first, first + count).
     */
    public static void clearOutBoundBitmap(int first, int count, ArrayList<? extends ImageDLItem> list) {
        if (list == null) {
            return;
        }
        int end = first + count;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (i >= first && i < end) {
                continue;
            }
            ImageDLItem item = list.get(i);
            if (item != null && item.bitmap != null) {
                cleanBitmap(item);
            }
        }
    }

    /**
     * Sets how many items may hold a downloaded thumbnail at once. Lowering it releases the
     * oldest thumbnails at once.
     */
    public static void setTotalThumbCacheCapacity(int capacity) {
        synchronized (sCachedItems) {
            sTotalThumbCacheCapacity = capacity > 0 ? capacity : DEFAULT_TOTAL_THUMB_CACHE_CAPACITY;
            trimCache(null);
        }
    }

    /**
     * Records that the item now holds a downloaded thumbnail; releases the oldest ones past the
     * capacity (never the given item).
     */
    public static void addCachedBitmap(ImageDLItem item) {
        if (item == null) {
            return;
        }
        synchronized (sCachedItems) {
            removeCached(item);
            sCachedItems.addLast(item);
            trimCache(item);
        }
    }

    private static void removeCached(ImageDLItem item) {
        Iterator<ImageDLItem> it = sCachedItems.iterator();
        while (it.hasNext()) {
            if (it.next() == item) {
                it.remove();
                break;
            }
        }
    }

    private static void trimCache(ImageDLItem keep) {
        while (sCachedItems.size() > sTotalThumbCacheCapacity) {
            ImageDLItem eldest = sCachedItems.removeFirst();
            if (eldest == keep) {
                // keep is the newest entry, so reaching it means nothing older is left
                sCachedItems.addLast(eldest);
                break;
            }
            eldest.bitmap = null;
        }
    }

    // ---- container hooks, overridden by album items ----

    public ArrayList<? extends ImageDLItem> getChildList() {
        return null;
    }

    public ArrayList<? extends ImageDLItem> createChildList() {
        return null;
    }

    public int getChildCount() {
        return 0;
    }

    public ImageDLItem getCoverItem() {
        return null;
    }

    public boolean isLoadChildComplete() {
        return true;
    }

    public boolean isLoadAlbumComplete() {
        return true;
    }

    /**
     * Parses the child rows of this container from the cursor; a plain item has none.
     */
    public ArrayList<? extends ImageDLItem> loadChild(Cursor cursor, ProgressLoadingHelper.FetchRequest request,
            String proxyAgentServerId, int proxyAgentPort) {
        return new ArrayList<ImageDLItem>();
    }

    public boolean updateChildCacheCount(int newSize, boolean isCameraVideo) {
        return false;
    }

    public void updateChildCacheCount() {
    }

    public void resetAlbum() {
    }

    public void decideThumbnail() {
    }
}
