/*
 * Represents one photo or video entry for the photo grid and the rows stored for it.
 * parseLocalPhoto, parsePSC and parseCloudPhoto each fill the item from a different input and set
 * the source code 1, 6 or 2 along with a status. getContentValues dispatches on that source to
 * build a database row, with extra row builders for the share sources 9 and 10. The capability
 * checks combine source, mediaType, the pinned flag that updatePined recomputes from status, and
 * an ioacState supplied by the caller. A single static layout-params object sizes every grid cell
 * until resetGridLayoutParams clears it, and PhotoDateComparator orders items by their dateTaken
 * string.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.c5photo.R;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.utility.Sys;

import igware.cloud.media_metadata.pb.MediaMetadata;
import igware.gvm.pb.CcdiRpc;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AdapterPhotoItem extends AdapterItem implements Cloneable {
    private static final String TAG = "AdapterPhotoItem";

    public String bucketName;
    public String photoFile;
    public String resolution;
    public String duration;
    public String dateTaken;
    public String protocolName = null;
    public boolean enabled;
    public ImageView imageBackground;
    public ImageView videoPlayButton;
    public int order;
    public AdapterAlbumItem parent;
    public String storedName; //for shareWith me/by me
    public String pinThumbUrl = null;
    public String playToUrl = null;
    public String shareAlbumName;
    public String cloudAbsolutePath;
    public int cloudMediaSource;
    public String cloudThumbnail;
    public long localDateTaken;
    public String mCacheSharedFilePath;
    public String mSharerEmail;
    private String mThumbPath;
    /**
     * Formats a time as fourteen digits, which parseLocalPhoto turns into a long; the first six
     * digits (year and month) later become date_filter.
     */
    private static final String DATE_TAKEN_FORMAT = "yyyyMMddHHmmss";

    /**
     * These are matched by equality, not as bit flags, in isMpoForamt and isPhotoWithAudio;
     * parseCloudPhoto copies the stored special format flag straight into mPhotoType.
     */
    public static final int IMG_TYPE_PHOTO = 0;
    public static final int IMG_TYPE_PHOTO_WITH_SOUND = IMG_TYPE_PHOTO + 1;
    public static final int IMG_TYPE_FREEFOCUS = IMG_TYPE_PHOTO + 2;
    public static final int IMG_TYPE_MULTE_ANGLE_VIEW = IMG_TYPE_PHOTO + 4;
    public int mPhotoType = IMG_TYPE_PHOTO;

    //For recipient
    private PhotoShareManager mShareManager = null;
    /**
     * Key and value are the same email, so the map acts as a set; getRecipientList returns them in
     * hash order, not insertion order.
     */
    private HashMap<String, String> recipientMap = new HashMap<String, String>();
    public int mIsDeleted = 0;

    /**
     * Shared by every item and every grid. MATCH_PARENT is negative, so getGridLayoutParam treats
     * the initial value as not yet computed.
     */
    private static AbsListView.LayoutParams sGridLayoutParams =
        new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.MATCH_PARENT);

    public static final SimpleDateFormat DATE_FORMAT_CLOUD = new SimpleDateFormat(
        DATE_TAKEN_FORMAT,
        Locale.getDefault());

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
        "yyyyMMdd HH:mm:ss",
        Locale.getDefault());
    /**
     * Locale.US keeps the output in ASCII digits so Long.valueOf in parseLocalPhoto can parse it
     * whatever the device locale is; the time zone is still the device default.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat(
        DATE_TAKEN_FORMAT, Locale.US);

    /**
     * Each capability check below calls this before reading pined, so pined always reflects the
     * current status.
     */
    public void updatePined() {
        // status 33 marks an item that has no local copy
        pined = status != 33 ? true : false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns the cached params only when both sides are positive; otherwise setGridLayoutParam
     * measures the display. Any zero or MATCH_PARENT size triggers a new computation.
     */
    public static AbsListView.LayoutParams getGridLayoutParam(Context ctx,
            GridView gridView) {
        if ((AdapterPhotoItem.sGridLayoutParams.width > 0)
            && (AdapterPhotoItem.sGridLayoutParams.height > 0)) {
            return AdapterPhotoItem.sGridLayoutParams;
        } else {
            return setGridLayoutParam(ctx, gridView);
        }
    }

    /**
     * Mutates the shared params object in place, so every view already holding it picks up the new
     * size. For example, a 1080-pixel display with a 200-pixel cell size and 10-pixel spacing
     * gives colCount 5 and width (1080 - 6 * 10) / 5 = 204. With a null context or display, the
     * params come back unchanged and may still be MATCH_PARENT.
     */
    public static AbsListView.LayoutParams setGridLayoutParam(Context ctx,
            GridView gridView) {
        if (ctx == null) {
            return AdapterPhotoItem.sGridLayoutParams;
        }

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display == null) {
            return AdapterPhotoItem.sGridLayoutParams;
        }

        int disWidth = display.getWidth();
        Resources resources = ctx.getResources();
        int margin = resources
                .getDimensionPixelOffset(R.dimen.photo_grid_view_main_gridview_spacing);
        int bitmapViewHeight = resources
                .getDimensionPixelOffset(R.dimen.photo_grid_view_main_gridview_size);
        // Integer division rounds down, so the cells end up at least as wide as the size dimension
        // minus spacing.
        int colCount = disWidth / bitmapViewHeight;

        // Square cells sharing the screen width with a spacing before, between and after the columns.
        AdapterPhotoItem.sGridLayoutParams.width = (disWidth - ((colCount + 1) * margin))
                / colCount;
        AdapterPhotoItem.sGridLayoutParams.height = AdapterPhotoItem.sGridLayoutParams.width;
        // The grid is optional; when given, its column width is kept equal to the cell width so
        // the columns line up with the cells.
        if (gridView != null) {
            gridView.setColumnWidth(AdapterPhotoItem.sGridLayoutParams.width);
        }
        return AdapterPhotoItem.sGridLayoutParams;
    }

    /**
     * Restoring MATCH_PARENT makes the next getGridLayoutParam call recompute the size from the
     * current display.
     */
    public static void resetGridLayoutParams() {
        AdapterPhotoItem.sGridLayoutParams.width = AbsListView.LayoutParams.MATCH_PARENT;
        AdapterPhotoItem.sGridLayoutParams.height = AbsListView.LayoutParams.MATCH_PARENT;
    }

    /**
     * Only mediaType 0 can qualify. It matches mPhotoType 4 or 2, a mimeType of image/mpo, or a
     * url ending in .mpo, all compared case-insensitively.
     */
    public boolean isMpoForamt() {

        if (mediaType == 0) {
            // multi-angle view and free-focus images are treated as MPO
            if(mPhotoType == AdapterPhotoItem.IMG_TYPE_MULTE_ANGLE_VIEW
                || mPhotoType == AdapterPhotoItem.IMG_TYPE_FREEFOCUS){
                return true;
            }
            // A null mimeType counts as not MPO, and the extension check still runs.
            boolean isMpo = mimeType == null ? false : "image/mpo"
                    .equals(mimeType.toLowerCase());
            boolean hasMpoExtension = (url!= null && url.toLowerCase().endsWith(".mpo"));

            if (isMpo || hasMpoExtension) {
                return true;
            }
        }

        return false;
    }

    public boolean isPhotoWithAudio() {
        return  (mediaType == 0) &&
                (mPhotoType == IMG_TYPE_PHOTO_WITH_SOUND);
    }

    public void setShareManager(PhotoShareManager shareManager) {
        mShareManager = shareManager;
    }

    /**
     * Makes the map equal to pList: addresses that are missing get added, and ones absent from
     * pList get removed. It returns true if anything changed. For example, a map holding a and b
     * with list [b, c] adds c, removes a and returns true. Duplicates in pList collapse to one
     * entry.
     */
    public boolean setRecipientList(List<String> pList) {
        boolean needSave = false;
        for (String email : pList) {
            if (!recipientMap.containsKey(email)) {
                recipientMap.put(email, email);
                needSave = true;
            }
        }

        // Iterates over a copy so that removing entries does not modify the map while it is being
        // traversed.
        List<String> tmplist = new ArrayList<String>(recipientMap.values());
        for (String email : tmplist) {
            if (!pList.contains(email)) {
                recipientMap.remove(email);
                needSave = true;
            }
        }
        return needSave;
    }

    public List<String> getRecipientList() {
        return new ArrayList<String>(recipientMap.values());
    }

    /**
     * Decodes the whole file on every call, with no caching or downsampling.
     */
    public Bitmap getThumbnailBitmap(){
        return BitmapFactory.decodeFile(mThumbPath);
    }

    ///////////////////////////////////////////////////////////////////
    /**
     * -----------------------  PCS ---------------------------------
     */

    public String ptitle;

    public boolean hasPicstreamComponent() {
        return (compId != null && !compId.isEmpty());
    }

    /**
     * Requires a component id plus at least one non-empty full- or low-resolution URL; the
     * thumbnail URL alone is not enough.
     */
    public boolean isPicstreamPlayable() {
        boolean bPcsPlayable = false;
        if (compId != null && !compId.isEmpty()) {
            if ((pcsFullResolutionUrl != null && !pcsFullResolutionUrl.isEmpty())
                || (pcsLowResolutionUrl != null && !pcsLowResolutionUrl.isEmpty())) {
                bPcsPlayable = true;
            }
        }
        return bPcsPlayable;
    }

    ///////////////////////////////////////////////////////////////////
    /**
     * -----------------------  CLOUD ---------------------------------
     */

    public boolean isObjectIdNullOrEmpty() {
        return (objectId == null || objectId.isEmpty());
    }
    public boolean isLocalCopyPathNullOrEmpty() {
        return (localCopyPath == null || localCopyPath.isEmpty());
    }
    public boolean isLocalOriginalPathNullOrEmpty() {
        return (localOriginalPath == null || localOriginalPath.isEmpty());
    }

    /**
     * For pinned items, returns true only for source 1. For unpinned items, it needs a picstream
     * component: it returns true if there is no objectId, or if CloudMediaManager.isLocalObjectId
     * matches the objectId to the local original path, or otherwise if ioacState is 1 or 4.
     * Unpinned items without a component always return false.
     */
    public boolean isShowSyncing(int ioacState) {
        boolean bRet = false;
        updatePined();
        if (pined) {
            bRet = false;
            if (isCameraEventItem()) {
               bRet = true;
            }
        } else {
            if (hasPicstreamComponent()) {
                if (isObjectIdNullOrEmpty()) {
                    bRet = true;
                } else {
                    if (!isLocalOriginalPathNullOrEmpty()) {
                        if (CloudMediaManager.isLocalObjectId(objectId, localOriginalPath)) {
                            bRet = true;
                        } else {
                            // isDeletable tests the same pair of ioacState values.
                            if(ioacState == 1
                                    || ioacState == 4) {
                                bRet = true;
                            }
                        }
                    } else {
                        if(ioacState == 1
                                || ioacState == 4) {
                            bRet = true;
                        }
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * 1 is the source that parseLocalPhoto assigns.
     */
    public boolean isCameraEventItem() {
        return (source == 1) ? true : false;
    }

    /**
     * 6 is the source that parsePSC assigns.
     */
    public boolean isPicstreamSyncingItem() {
        return (source == 6) ? true : false;
    }

    /**
     * Adds two exclusions, sources 10 and 8, to isSharable; note that isSharable alone accepts
     * source 10.
     */
    public boolean isAcerSharable(int ioacState) {
        return (source != 10
                && source != 8)
                ? isSharable(ioacState) : false;
    }

    /**
     * mediaType 2 is never sharable, and sources 9 and 10 always are. A pinned item with a local
     * copy is sharable. Otherwise every source except 2 passes, while source 2 needs ioacState 2
     * or 3. For example, a cloud item (source 2, status 33) with ioacState 1 returns false.
     */
    public boolean isSharable(int ioacState) {
        boolean bRet = false;
        if (mediaType != 2) {
            if (source == 9
                || source == 10) {
                bRet = true;
            } else {
                updatePined();
                if (pined && !TextUtils.isEmpty(localCopyPath)) {
                    bRet = true;
                } else {
                    if (source != 2
                        || (ioacState == 2
                           || ioacState == 3)) {
                        bRet = true;
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * Sources 1, 9 and 10 always return true. Sources 6 and 2 depend on ioacState in opposite
     * ways: 6 needs ioacState 1 or 4, and 2 needs any other value. Every other source returns
     * false.
     */
    public boolean isDeletable(int ioacState) {
        boolean bRet = false;

        if (source == 1) {
            bRet = true;
        } else if (source == 9
            || source == 10) {
            bRet = true;
        } else if (source == 6) {
            if (ioacState == 1
                || ioacState == 4) {
                bRet = true;
            } else {
                bRet = false;
            }
        } else if (source == 2) {
            if (ioacState == 1
                || ioacState == 4) {
                bRet = false;
            } else {
                bRet = true;
            }
        }

        return bRet;
    }


    /**
     * Only a pinned item whose source is neither 1 nor 6 qualifies, so files owned by the local
     * gallery or the picstream are not treated as removable cache.
     */
    public boolean isCacheRemovable() {
        boolean bRet = false;
        updatePined();
        if (pined) {
            if (!isCameraEventItem() && !isPicstreamSyncingItem()) {
                bRet = true;
            }
        } else {
            bRet = false;
        }
        return bRet;
    }

   /**
    * Requires an unpinned item and ioacState 2 or 3. With those states, the ioacState branches of
    * isShowSyncing cannot fire, so the remaining blockers are a missing objectId or a local-object
    * match on a picstream item.
    */
   public boolean isDownloadable(int ioacState) {
        boolean bRet = false;
        updatePined();
        if (!pined && !isShowSyncing(ioacState)) {
            if (ioacState == 2
             || ioacState == 3) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * mediaType 2 always returns true. For any other type, only source 2 with ioacState 2 or 3
     * returns true; sources 9, 10, 1, 6 and all others return false.
     */
    public boolean canAddToAlbum(int ioacState) {
        boolean bRet = false;

        if (this.mediaType == 2) {
            bRet = true;
        } else {
            if (source == 9
                || source == 10) {
                bRet = false;
            } else if (source == 1
                || source == 6) {
                bRet = false;
            } else if (source == 2) {
                if (ioacState == 2
                    || ioacState == 3) {
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * -----------------------  DB ------------------------------------------
     */

    public void parseLocalPhoto(Cursor cursor) {
        if (cursor != null) {
            this.bucketName = cursor.getString(0);
            this.localId = cursor.getLong(1);
            this.name = cursor.getString(2);
            this.photoFile = cursor.getString(3);
            this.url = cursor.getString(4);
            this.size = cursor.getLong(5);
            // mimeType here holds the lower-cased extension, not a MIME string: a path ending in
            // photo.JPG gives jpg. pos > 0 skips paths with no dot or only a leading dot, and a
            // trailing dot yields an empty string.
            int pos = this.url.lastIndexOf(".");
            if (pos > 0 && this.url.length() > pos) {
                this.mimeType = this.url.substring(pos + 1, this.url.length()).toLowerCase();
            }
            long dateValue = cursor.getLong(6);
            String dateStr = mDateFormat.format(new Date(dateValue));
            // localDateTaken becomes a decimal-coded local timestamp, not epoch milliseconds, and
            // its first six digits give date_filter in getLocalPhotoContentValues.
            this.localDateTaken = Long.valueOf(dateStr);
            this.collectionId = cursor.getString(7);
            this.enabled = true;
            this.mediaType = 0;
            this.localOriginalPath = this.url;
            this.thumbUrl = url;
            // Marks the item as local source 1 with status 8, so updatePined will treat it as
            // pinned.
            this.source = 1;
            this.status = 8;
        }
    }

    /**
     * Does nothing unless the query object carries a picstream item. Status starts at 33
     * (unpinned) and changes to 8, with localCopyPath set, only when the identifier names a file
     * that exists on disk.
     */
    public void parsePSC(CcdiRpc.PicStreamQueryObject pcs) {
        if (pcs != null && pcs.getPcdo().hasPicstreamItem()) {
            this.compId = pcs.getPcdo().getCompId();
            this.pcsThumbnailUrl = pcs.getThumbnailUrl();
            this.pcsFullResolutionUrl = pcs.getFullResUrl();
            this.pcsLowResolutionUrl = pcs.getLowResUrl();

            CcdiRpc.PicStreamItemFields picItem = pcs.getPcdo().getPicstreamItem();
            this.ptitle = picItem.getTitle();
            this.bucketName = picItem.getAlbumName();
            this.size = picItem.getFileSize();
            this.localDateTaken = picItem.getDateTime();
            this.localOriginalPath = picItem.getIdentifier();
            this.status = 33;
            if (!TextUtils.isEmpty(localOriginalPath)) {
                File fPic = new File(localOriginalPath);
                if (fPic != null && fPic.exists()) {
                    this.localCopyPath = localOriginalPath;
                    this.status = 8;
                }
            }

            // Splits the title at its last dot after the last slash. For example, dir/IMG_1.JPG
            // gives begin 4 and end 9, so name is dir/IMG_1 and mimeType is jpg. With no dot, or
            // with a dot only before the last slash, endIndex becomes the title length.
            int beginIndex = ptitle.lastIndexOf("/") + 1;
            int endIndex = ptitle.lastIndexOf(".");

            if (beginIndex >= endIndex) {
                endIndex = ptitle.length();
            }

            // When there is no extension, this is false and name and mimeType keep their earlier
            // values; a title ending in a dot gets an empty mimeType.
            if (ptitle.length() > endIndex) {
                this.mimeType = ptitle.substring(endIndex + 1, ptitle.length()).toLowerCase();
                this.name = ptitle.substring(0, endIndex);
            }
            this.enabled = true;
            this.source = 6;
        }
    }

    /**
     * Does nothing unless the metadata carries a photo item. The album reference, when non-empty,
     * overrides the query's collection id.
     */
    public void parseCloudPhoto(MediaMetadata.MCAMetadataQueryObject meta, long pcUniqueIdLong) {
        if (meta != null && meta.getCdo().hasPhotoItem()) {
            this.objectId = meta.getCdo().getObjectId();

            MediaMetadata.ImageItemFields photoItem = meta.getCdo().getPhotoItem();

            this.collectionId = meta.getCollectionId();
            if (!TextUtils.isEmpty(photoItem.getAlbumRef())) {
                this.collectionId = photoItem.getAlbumRef();
            }

            this.cloudMediaSource = meta.getCdo().getSource().getNumber();
            this.cloudAbsolutePath = photoItem.getAbsolutePath();

            this.name = photoItem.getTitle();
            this.bucketName = photoItem.getAlbumName();
            this.size = photoItem.getFileSize();
            this.localDateTaken = photoItem.getDateTime();
            this.mimeType = photoItem.getFileFormat().toLowerCase();
            this.cloudThumbnail = photoItem.getThumbnail();
            this.resolution = photoItem.getDimensions();
            this.orientation = photoItem.getOrientation();
            // Any extension that Sys.isPhoto rejects is stored as mediaType 1.
            if (!Sys.isPhoto("." + mimeType)) {
                this.mediaType = 1;
            } else {
                this.mediaType = 0;
            }
            mPhotoType = photoItem.getSpecialFormatFlag();
            this.compId = photoItem.getCompId();

            this.photoFile = this.name + "." + this.mimeType;
            this.enabled = true;

            // The id is formatted as sixteen zero-padded hex digits, so 255 becomes
            // 00000000000000ff; a negative long prints as its two's-complement bits.
            String pcId = String.format("%016x", pcUniqueIdLong);
            // NO_WRAP keeps the Base64 id free of line breaks so it can be embedded in the URLs
            // built below.
            String encId = Base64.encodeToString(this.objectId.getBytes(), Base64.NO_WRAP);
            this.url = CloudMediaManager.getContentUrl(pcId, 10000, encId,
                this.mimeType.toLowerCase());

            // The thumbnail is always requested as jpg, whatever the item's own format.
            this.thumbUrl = CloudMediaManager.getThumbUrl(pcId, 10000, encId,
                this.collectionId,
                "jpg");

            // Cloud items start unpinned (status 33) until something else changes their status.
            this.source = 2;
            this.status = 33;
        }
    }

    /**
     * Returns null for any source without a builder, such as 8, so callers must handle a null
     * result.
     */
    public ContentValues getContentValues() {
        ContentValues values = null;
        switch (this.source) {
            case 1:
                values = getLocalPhotoContentValues();
                break;
            case 6:
                values = getPCSContentValues();
                break;
            case 2:
                values = getCloudContentValues();
                break;
            case 9:
                values = getShareWithMeContentValues();
                break;
            case 10:
                values = getShareByMeContentValues();
                break;
            default:
                break;

        }
        return values;
    }

    /**
     * The single local path fills every path and URL column. The substring requires localDateTaken
     * to have at least six digits, which the fourteen-digit value from parseLocalPhoto satisfies.
     */
    private ContentValues getLocalPhotoContentValues() {
        ContentValues values = new ContentValues();
        values.put("album_name", this.bucketName);
        values.put("title", this.name);
        values.put("local_original_path", this.url);
        values.put("local_copy_path", this.url);
        values.put("thumbnail", this.url);
        values.put("full_resolution_url", this.url);
        values.put("low_resolution_url", this.url);
        values.put("file_size", this.size);
        values.put("file_format", this.mimeType);
        values.put("date_time", this.localDateTaken);
        values.put("date_filter", String.valueOf(this.localDateTaken)
            .substring(0, 6));
        values.put("collection_id_ref", this.collectionId);
        values.put("local_id", this.localId);
        values.put("source",
            1);
        values.put("is_deleted", 0);
        values.put("status", this.status);
        values.put("special_format_flag", mPhotoType);
        return values;
    }

    /**
     * date_filter takes the first six characters of the picstream date value, which needs at least
     * six digits to avoid an exception.
     */
    private ContentValues getPCSContentValues() {
        ContentValues values = new ContentValues();
        values.put("comp_id", this.compId);
        values.put("local_original_path", this.localOriginalPath);
        values.put("local_copy_path", this.localCopyPath);
        values.put("thumbnail_url", this.pcsThumbnailUrl);
        values.put("full_resolution_url", this.pcsFullResolutionUrl);
        values.put("low_resolution_url", this.pcsLowResolutionUrl);
        values.put("picstream_title", this.ptitle);
        values.put("album_name", this.bucketName);
        values.put("title", this.name);
        values.put("file_size", this.size);
        values.put("date_time", this.localDateTaken);
        values.put("file_format", this.mimeType);
        values.put("date_filter", String.valueOf(this.localDateTaken)
            .substring(0, 6));
        values.put("source",
            6);
        values.put("is_deleted", 0);
        values.put("status", this.status);
        values.put("special_format_flag", mPhotoType);
        return values;
    }

    /**
     * Unlike the local and picstream rows, this one also records media_type, dimensions and
     * orientation, which parseCloudPhoto fills.
     */
    private ContentValues getCloudContentValues() {
        ContentValues values = new ContentValues();
        values.put("object_id", this.objectId);
        values.put("collection_id_ref", this.collectionId);
        values.put("media_source", this.cloudMediaSource);
        values.put("absolute_path", this.cloudAbsolutePath);
        values.put("title", this.name);
        values.put("album_name", this.bucketName);
        values.put("file_size", this.size);
        values.put("date_time", this.localDateTaken);
        values.put("file_format", this.mimeType);
        values.put("is_deleted", 0);
        values.put("thumbnail", this.cloudThumbnail);
        values.put("dimensions", this.resolution);
        values.put("orientation", this.orientation);
        values.put("media_type", this.mediaType);
        values.put("special_format_flag", mPhotoType);
        values.put("comp_id", this.compId);

        values.put("date_filter", String.valueOf(this.localDateTaken)
            .substring(0, 6));

        values.put("source",
            2);

        values.put("status", this.status);
        return values;
    }

    /**
     * Recipients are joined with commas, so two addresses become one string of the form r1,r2,
     * stored alongside the separate recipient_count field.
     */
    private ContentValues getShareByMeContentValues() {
        String recipients = null;
        List<String> recipientsList = getRecipientList();
        if (recipientsList != null) {
            recipients = TextUtils.join(",", recipientsList.toArray());
        }

        ContentValues values = new ContentValues();
        values.put("comp_id", this.componentId);
        values.put("share_account", mSharerEmail);
        values.put("file_name", this.name);
        values.put("album_name", this.shareAlbumName);
        values.put("share_album_id", this.shareAlbumId);
        values.put("cloud_object_id", this.objectId);
        values.put("cloud_album_id", this.collectionId);
        values.put("format", this.mimeType);
        values.put("external_format",
            mPhotoType);
        values.put("date", this.dateTaken);
        values.put("resolution", this.resolution);
        values.put("file_size", this.size);
        values.put("duration", this.duration);
        values.put("orientation", this.orientation);
        values.put("recipient_list", recipients);
        values.put("recipient_count", this.recipientCount);
        values.put("content_url", this.url);
        values.put("thumbnail_url", this.thumbUrl);
        values.put("stored_name", this.storedName);
        values.put("is_removed", mIsDeleted);
        values.put("local_copy_path", this.localCopyPath);

        // A photo without a date gets no date_filter; any other dateTaken must be at least six
        // characters here.
        values.put("date_filter", this.dateTaken == null ? null : this.dateTaken.substring(0, 6));
        return values;
    }

    /**
     * Writes the same columns as the share-by-me row, minus recipient_list and recipient_count.
     */
    private ContentValues getShareWithMeContentValues() {
        ContentValues values = new ContentValues();
        values.put("comp_id", this.componentId);
        values.put("share_account", mSharerEmail);
        values.put("file_name", this.name);
        values.put("album_name", this.shareAlbumName);
        values.put("share_album_id", this.shareAlbumId);
        values.put("cloud_object_id", this.objectId);
        values.put("cloud_album_id", this.collectionId);
        values.put("format", this.mimeType);
        values.put("external_format",
            mPhotoType);
        values.put("date", this.dateTaken);
        values.put("resolution", this.resolution);
        values.put("file_size", this.size);
        values.put("duration", this.duration);
        values.put("orientation", this.orientation);
        values.put("content_url", this.url);
        values.put("thumbnail_url", this.thumbUrl);
        values.put("stored_name", this.storedName);
        values.put("is_removed", mIsDeleted);
        values.put("local_copy_path", this.localCopyPath);

        values.put("date_filter", this.dateTaken == null ? null : this.dateTaken.substring(0, 6));
        return values;
    }

    /**
     * Compares dateTaken strings lexicographically, which matches chronological order only for
     * fixed-width, most-significant-first formats such as DATE_TAKEN_FORMAT. Elements that are not
     * AdapterPhotoItem fail the cast with ClassCastException.
     */
    public static class PhotoDateComparator implements Comparator<Object> {

        boolean mDesc = true;

        public PhotoDateComparator(boolean desc) {
            mDesc = desc;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            int result = 0;
            AdapterPhotoItem lhs = (AdapterPhotoItem) arg0;
            AdapterPhotoItem rhs = (AdapterPhotoItem) arg1;

            if (lhs == null || rhs == null) {
                // A null item sorts last when mDesc is true and first when it is false; two nulls
                // compare as equal.
                result = (lhs == null && rhs != null) ? (mDesc ? 1 : -1) :
                    (lhs != null ? (mDesc ? -1 : 1) : 0);
            } else {
                // items without a date always sort after dated ones
                if (lhs.dateTaken == null || rhs.dateTaken == null) {
                    result = (lhs.dateTaken == null && rhs.dateTaken != null) ? 1 :
                            (lhs.dateTaken != null ? -1 : 0);
                } else {
                    // Descending order simply swaps the operands rather than negating the result.
                    result = mDesc ? rhs.dateTaken.compareTo(lhs.dateTaken)
                            : lhs.dateTaken.compareTo(rhs.dateTaken);
                }
            }
            return result;
        }
    }
}
