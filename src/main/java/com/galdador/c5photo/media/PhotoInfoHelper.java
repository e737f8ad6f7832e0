/*
 * Gathers the per-item photo operations a PhotoPlayer screen needs: choosing the URL or path to
 * load, working out display orientation, checking pinned or remote state, and carrying out
 * download, rotation and delete requests. The constructor builds its helpers (MediaStore access,
 * image downloader, pin manager, DLNA database) from the player. Each item carries a numeric
 * source code that most methods switch on to pick MediaStore, EXIF, the downloader, the cloud
 * media content provider or the share manager. Calls that need the CCD client spin until
 * setCCDInited has been called from elsewhere, and delete and rotate report back by posting fixed
 * message codes to the player's UI handler. releaseResource finishes the downloader and nulls most
 * helpers, so it belongs at the end of the helper's life.
 */
package com.galdador.c5photo.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.DLNAContainerBrowser;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.MediaStoreAccess;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.database.PicStreamDBManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoInfoHelper {
    private final static String TAG = "PhotoInfoHelper";
    /**
     * Query parameter names used only by getBitmapURL when it builds a transcoding URL for source
     * 2 items.
     */
    private final static String PARAM_TRANSCODING_FORMAT = "fmt";
    private final static String PARAM_TRANSCODING_WIDTH = "width";
    private final static String PARAM_TRANSCODING_HEIGHT = "height";

    private PhotoPlayer mPhotoPlayer;
    private MediaStoreAccess mMediaStoreAccess;
    private ImageDownloader mImageDownloader;
    private DBManager mDbManager;
    private PinManager mPinManager;
    private ContentResolver mContentResolver;
    private Handler mUiHandler;
    private DLNAContainerBrowser mDlnaContainerBrowser;
    private CcdiClient mCcdiClient;
    /**
     * Longer side of the display size taken in the constructor; getBitmapURL uses it as both the
     * width and the height limit, e.g. a 1080x1920 display gives 1920.
     */
    private int mMaxPhotoLength;
    /**
     * Starts false and is only ever set to true by setCCDInited; being atomic, a set made on one
     * thread is seen by a thread spinning in ensureCCDInited.
     */
    private AtomicBoolean mIsCCDInited;

    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
        }
    };

    /**
     * The downloader gets the CCD client right after it is built, before any download can be
     * triggered. Thumbnails are square and scaled by screen density: 148 units on phones and 180
     * otherwise, so a phone with density 2.0 gets 296x296 thumbnails.
     */
    public PhotoInfoHelper(PhotoPlayer photoPlayer,CcdiClient ccd) {
        this.mPhotoPlayer = photoPlayer;
        this.mMediaStoreAccess = new MediaStoreAccess(photoPlayer);
        this.mImageDownloader = new ImageDownloader(photoPlayer, true, 2, 0, 5);
        mCcdiClient = ccd;
        mIsCCDInited = new AtomicBoolean(false);
        this.mImageDownloader.setCcdiClient(mCcdiClient);

        this.mImageDownloader.setThumbCropType(1);
        float density = Graphic.getDensity(photoPlayer);
        if (Sys.isPhone(photoPlayer)) {
            this.mImageDownloader.setThumbResolutionSize(
                    (int) (148 * density), (int) (148 * density));
        } else {
            this.mImageDownloader.setThumbResolutionSize(
                    (int) (180 * density), (int) (180 * density));
        }
        this.mPinManager = new PinManager(photoPlayer);
        this.mDbManager = new DBManager(photoPlayer);
        this.mContentResolver = photoPlayer.getContentResolver();
        // The UI handler must be fetched before the DLNA browser is built, because the browser is
        // handed this handler.
        this.mUiHandler = photoPlayer.getMessageManager().getUIHandler();
        this.mDlnaContainerBrowser = new DLNAContainerBrowser(mUiHandler,
                mDbManager);
        Point point = photoPlayer.getDisplaySize();
        mMaxPhotoLength = Math.max(point.x, point.y);
    }

    public DLNAContainerBrowser getDlnaContainerBrowser() {
        return mDlnaContainerBrowser;
    }

    public ImageDownloader getImageDownloader() {
        return mImageDownloader;
    }

    public DBManager getDbManager() {
        return mDbManager;
    }

    public MediaStoreAccess getMediaStoreAccess() {
        return mMediaStoreAccess;
    }
    
    /**
     * One-way switch with no reset, so once it is called every later ensureCCDInited returns at
     * once.
     */
    public void setCCDInited(){
    	mIsCCDInited.set(true);
    }
    
    // blocks the caller until setCCDInited() has been called
    private void ensureCCDInited(){
    	// Polls every 500 ms with no time limit. An interrupt is swallowed and the loop keeps
    	// waiting, so the only way out is the flag being set.
    	while(!mIsCCDInited.get()){
    		try{
    			Thread.sleep(500);
    		}catch (InterruptedException ie){
    			
    		}
    	}
    }

    /**
     * Asks the pin manager to refresh the item's status first. Status 8 with a missing local copy
     * is reset on the item to status 33 with no path. For source 2 the same reset is written to
     * the cloud media row whose _id matches the item. The result is true for any status other than
     * 33, so an item that was just reset reports false.
     */
    public boolean isPined(AdapterItem photo) {
        boolean ret = false;
        if (mPinManager != null)
            mPinManager.checkItemPinStatus(photo);

        if (photo.status == 8) {
            File file = new File(photo.localCopyPath);
            if (file == null || (file != null && !file.exists())) {
                photo.localCopyPath = null;
                photo.status = 33;

                if (photo.source == 2) {
                    // Falls back to device id 999999 when the preference is absent, the same
                    // fallback updateDBState and doDeleteOneFile use.
                    long cloudPCId = Sys.getCloudPCInfoInGlobalSP(
                            mPhotoPlayer, "cloud_pc_device_id",
                            999999L);
                    Uri uri = CloudMediaManager.getMediaTableUri(mPhotoPlayer,
                            0, cloudPCId, 2);

                    if (uri != null) {
                        ContentValues cv = new ContentValues();
                        cv.put("local_copy_path", "");
                        cv.put("status", 33);

                        // The IN clause is built from a single id, so at most the one row for this
                        // item is changed.
                        mContentResolver.update(uri, cv, "_id"
                                + " IN(" + photo.id + ")", null);
                    }
                }
            }
        }

        if (photo.status != 33) {
            ret = true;
        }

        return ret;
    }

    /**
     * Only queues a request on the pin manager; the item's status changes later, when the manager
     * processes it.
     */
    public void setItemPinState(AdapterItem adapterItem, boolean tryToPin) {
        if (tryToPin) {
            mPinManager.addItemPinRequest(adapterItem);
        } else {
            mPinManager.addItemUnpinRequest(adapterItem);
        }
    }

    /**
     * Pinning wraps the single item in a list for the priority queue, while unpinning uses the
     * same ordinary unpin request as setItemPinState.
     */
    public void setPriorityItemPinState(AdapterItem adapterItem, boolean bPin) {
        if (bPin) {
            ArrayList<ImageDLItem> pList = new ArrayList<ImageDLItem>();
            pList.add(adapterItem);
            mPinManager.addPriorityItemPinRequest(pList);
        } else {
            mPinManager.addItemUnpinRequest(adapterItem);
        }
    }

    /**
     * Picks the orientation source by item source: 1 reads MediaStore and then EXIF, 2, 4 and 6
     * ask the downloader's thumbnail cache (keyed by objectId, thumbUrl and compId), 8 returns the
     * stored value, and 9 and 10 map the stored value through Sys.getExifAngleMapping. A null item
     * or any other source gives 0.
     */
    public int getBitmapOrientation(AdapterItem photoItem) {
        int orient = 0;
        int albumSrc = 0;
        int imageDownloadSource;
        String url = null;

        if (photoItem != null) {
            albumSrc = photoItem.source;
            url = photoItem.url;
        }

        switch (albumSrc) {
        case 1:
            if (photoItem != null) {
                long dbID = photoItem.localId;
                if (dbID >= 0) {
                    String dbIDStr = String.valueOf(dbID);
                    if (mMediaStoreAccess != null) {
                        orient = mMediaStoreAccess.getImageOrientation(dbIDStr,
                                albumSrc);
                        if (orient >= 0) {
                            break;
                        }
                    }
                }
            }
            
            // Reached when the local id is negative, MediaStore access is missing, or MediaStore
            // returned a negative orientation, so the file's EXIF tag is read instead.
            orient = getOrientationFromExif(url);
            break;
        case 2:
            if (mImageDownloader != null) {
                imageDownloadSource = Def.getImageDownloadSource(
                        albumSrc, 0);
                orient = mImageDownloader.getThumbOrientation(
                        photoItem.objectId, imageDownloadSource);
            }
            break;

        case 4:
            if (mImageDownloader != null) {
                imageDownloadSource = Def.getImageDownloadSource(
                        albumSrc, 0);
                orient = mImageDownloader.getThumbOrientation(
                        photoItem.thumbUrl, imageDownloadSource);
            }
            break;

        case 6:
            // A pinned source 6 item with a local copy reads EXIF from that copy; otherwise the
            // cached thumbnail orientation keyed by compId is used.
            if (photoItem.status == 8
                    && !TextUtils.isEmpty(photoItem.localCopyPath)) {
                orient = getOrientationFromExif(photoItem.localCopyPath);
            } else {
                if (mImageDownloader != null) {
                    imageDownloadSource = Def.getImageDownloadSource(
                            albumSrc, 0);
                    orient = mImageDownloader.getThumbOrientation(
                            photoItem.compId, imageDownloadSource);
                }
            }

            break;

        case 8:
            // createAdapterItem fills this field for source 8 items with an already mapped value
            // (the MediaStore ORIENTATION column or getExifAngleMapping output), so it is returned
            // unchanged.
            orient = photoItem.orientation;
            break;

        case 9:
            orient = Sys.getExifAngleMapping(photoItem.orientation);
            break;
        case 10:
            orient = Sys.getExifAngleMapping(photoItem.orientation);
            break;
        default:
            break;
        }

        return orient;
    }

    /**
     * Reads the EXIF orientation tag, using ORIENTATION_NORMAL when the tag is absent, and maps it
     * with Sys.getExifAngleMapping. A null path or an IOException while reading gives 0.
     */
    private int getOrientationFromExif(String path) {
        int orientation = 0;

        if (path != null) {
            try {
                final ExifInterface exif = new ExifInterface(path);
                int exifOrint = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                orientation = Sys.getExifAngleMapping(exifOrint);
            } catch (IOException e) {
                L.w("PhotoPlayer",
                        "Can't get Orientation from ExifInterface");
            }
        }

        return orientation;
    }

    public void triggerDownload(int pos, String thumbUrl,
            AdapterItem adapterItem) {
        // A null handler makes the callback post to the UI handler.
        triggerDownload(pos, thumbUrl, adapterItem, null);
    }

    public void triggerDownload(int pos, String thumbUrl,
            AdapterItem adapterItem, Handler handler) {
    	// ignore if item already has bmp
        if (adapterItem.bitmap == null || adapterItem.bitmap.isRecycled()) {
            String objectId = null;
            int source;
            long dbID = -1L;
            int albumSrc = adapterItem.source;
            int albumMimeType = adapterItem.mediaType;
            long mTimeToken = System.currentTimeMillis();
            ImageDLCallback callback = new ImageDLCallback(adapterItem, pos,
                    mTimeToken, handler == null ? mUiHandler : handler);
            callback.setIgnoreToken(true);
            boolean isLocalPinnedPhotoExist = false;
            if (!TextUtils.isEmpty(adapterItem.localCopyPath)) {
                File file = new File(adapterItem.localCopyPath);

                if (file != null && file.exists()) {
                    isLocalPinnedPhotoExist = true;
                }
            }

            // An existing local pinned copy is loaded from disk using the source code for album
            // source 1, except for mediaType 2 items, which always go through the switch below.
            if (isLocalPinnedPhotoExist
                    && adapterItem.mediaType != 2) {
                int src = Def.getImageDownloadSource(1,
                        adapterItem.mediaType);
                mImageDownloader.download(adapterItem.localCopyPath,
                        adapterItem.objectId, adapterItem.localId, callback,
                        src);

            } else {
                switch (albumSrc) {
                // The switch turns the album source into the downloader's source code: 1 becomes 4
                // for mediaType 0 and 5 otherwise, 2 becomes 2 or 7, 4 becomes 1, 6 becomes 7, 8
                // becomes 3, 9 and 10 become 6. Any other source returns without downloading.
                case 1:
                    dbID = adapterItem.id;
                    if (albumMimeType == 0) {
                        source = 4;
                    } else {
                        source = 5;
                    }
                    break;
                case 2:
                    // With the cloud PC offline and both compId and a low-resolution PCS URL
                    // present, the item is fetched through the PCS path (source 7) instead of from
                    // the cloud PC. For example, offline with compId "c1" and that URL set,
                    // thumbUrl is replaced by the PCS URL and objectId becomes "c1".
                    if(!mPhotoPlayer.isCloudPCOnline()&&!TextUtils.isEmpty(adapterItem.compId)&&!TextUtils.isEmpty(adapterItem.pcsLowResolutionUrl)){
                    	dbID = -1L;
                        objectId = adapterItem.compId;
                        source = 7;
                        thumbUrl = adapterItem.pcsLowResolutionUrl; 
                    }else{
                    	objectId = adapterItem.objectId;
	                    dbID = -1L;
	                    source = 2;
                    }
                    break;
                case 4:
                    // For sources 4 and 8 objectId stays null and dbID stays -1, so only thumbUrl
                    // identifies the image to the downloader.
                    source = 1;
                    break;
                case 6:
                    dbID = -1L;
                    objectId = adapterItem.compId;
                    source = 7;
                    break;
                case 8:
                    source = 3;
                    break;
                case 9:
                case 10:
                     // The cast requires source 9 and 10 items to be AdapterPhotoItem; the numeric
                     // componentId becomes the download key as a string.
                     objectId = String.valueOf(((AdapterPhotoItem) adapterItem).componentId);
                     dbID = -1L;
                    source = 6;
                    break;
                default:
                    return;
                }
                mImageDownloader.download(thumbUrl, objectId, dbID, callback,
                        source);
            }
        }
    }

    /**
     * Builds a source 8 item (status 8, pinned, local paths equal to url) from one of three kinds
     * of URI: a MediaStore images content URI, any other content URI, or a file path. The
     * MediaStore branch yields null when no row is found or the query throws SQLException. Every
     * non-null result gets its MIME type from the content resolver at the end.
     */
    public AdapterPhotoItem createAdapterItem(Uri imageUri) {
        String decodePath = null;
        AdapterPhotoItem adPhotoItem = null;

        String path = imageUri.toString();

        if (path.startsWith("content://")) { // content uri
            if (path.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                final String[] projection = { MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.ORIENTATION };

                Cursor cursor = null;
                try {
                    cursor = mContentResolver.query(imageUri, projection, null, null, null);

                    if (cursor != null && (cursor.moveToFirst())) {
                        adPhotoItem = new AdapterPhotoItem();
                        // _ID is read as a string and parsed, so a non-numeric value would throw
                        // NumberFormatException out of this method.
                        adPhotoItem.id = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));

                        adPhotoItem.url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        adPhotoItem.thumbUrl = adPhotoItem.url;
                        adPhotoItem.source = 8;
                        // MediaStore's ORIENTATION column is already in degrees, so it is stored
                        // without mapping.
                        adPhotoItem.orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

                        adPhotoItem.localOriginalPath = adPhotoItem.url;
                        adPhotoItem.localCopyPath = adPhotoItem.url;
                        adPhotoItem.status = 8;
                        adPhotoItem.pined = true;
                    }
                } catch (SQLException e) {
                    L.e("PhotoPlayer", e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                adPhotoItem = new AdapterPhotoItem();
                // Content that is not in MediaStore has no row id, so a fixed id of 1 is used and
                // url is the URI string itself.
                adPhotoItem.id = 1;
                adPhotoItem.url = path;
                adPhotoItem.thumbUrl = adPhotoItem.url;
                adPhotoItem.source = 8;
                adPhotoItem.orientation = 0;

                adPhotoItem.localOriginalPath = adPhotoItem.url;
                adPhotoItem.localCopyPath = adPhotoItem.url;
                adPhotoItem.status = 8;
                adPhotoItem.pined = true;

                if (Globfunc.isSupportAPI(Build.VERSION_CODES.GINGERBREAD)) {
                    InputStream inputStream = null;

                    try {
                        inputStream = mPhotoPlayer.getContentResolver().openInputStream(Uri.parse(path));
                        // EXIF is read from the resolver's stream because a content URI has no
                        // file path for android.media.ExifInterface. Orientation stays 0 if the
                        // stream cannot be opened, the tag is missing or not a non-empty long[],
                        // or anything throws, since every exception is caught.
                        com.android.gallery3d.exif.ExifInterface exifInterface = new com.android.gallery3d.exif.ExifInterface();
                        exifInterface.readExif(inputStream);

                        Object object = exifInterface.getTagValue(com.android.gallery3d.exif.ExifInterface.TAG_ORIENTATION);
                        if (null != object && (object instanceof long[])) {
                            long[] model = (long[]) object;
                            if (model.length > 0) {
                                adPhotoItem.orientation = Sys.getExifAngleMapping((int) model[0]);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        L.e("PhotoPlayer", e.getMessage());
                    } catch (IOException e) {
                        L.e("PhotoPlayer", e.getMessage());
                    } catch (Exception e) {
                        L.e("PhotoPlayer", e.getMessage());
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else { // file path
            // File-path branch: the item's url comes from imageUri.getPath(), not from the decoded
            // path string.
            decodePath = Uri.decode(path);
            if (decodePath.startsWith("file://")) {
                path = decodePath.replaceFirst("file://", "");
            }

            if (!path.startsWith("/mnt/")) {
                path = "/mnt" + path;
            }

            String url = imageUri.getPath();

            // Looks the path up in MediaStore; a null url in the returned item means no row was
            // found, so the item gets id -1 and the raw path.
            adPhotoItem = mMediaStoreAccess.getThumbUrlByOrigUrl(url,
                    1, null);
            if (adPhotoItem.url == null) {
                adPhotoItem.id = -1L;
                adPhotoItem.url = url;
            }
            adPhotoItem.thumbUrl = url;
            adPhotoItem.orientation = getOrientationFromExif(adPhotoItem.url);
            adPhotoItem.source = 8;

            adPhotoItem.localOriginalPath = adPhotoItem.url;
            adPhotoItem.localCopyPath = adPhotoItem.url;
            adPhotoItem.status = 8;
            adPhotoItem.pined = true;
        }

        if (adPhotoItem != null) {
            adPhotoItem.mimeType = mPhotoPlayer.getContentResolver().getType(imageUri);
        }

        return adPhotoItem;
    }

    /**
     * Uses the display's longer side as the transcoding limit.
     */
    public String getBitmapURL(AdapterItem adapterItem) {
        return getBitmapURL(adapterItem, mMaxPhotoLength);
    }

    /**
     * Returns null for a null item. A mediaType 2 item yields its thumbUrl, or its id as text when
     * thumbUrl is null (id 42 gives "42"). Other items prefer an existing local copy when status
     * is 8. Otherwise the choice falls to the source rules below.
     */
    private String getBitmapURL(AdapterItem adapterItem, int maxLength) {
        String strRet = null;
        if (adapterItem == null) {
            strRet = null;
        } else if (adapterItem.mediaType == 2) {
            strRet = adapterItem.thumbUrl == null ? "" + adapterItem.id
                    : adapterItem.thumbUrl;
        } else {
            if (adapterItem.status == 8
                    && adapterItem.localCopyPath != null) {
                File f = new File(adapterItem.localCopyPath);
                if (f != null && f.exists()) {
                    return adapterItem.localCopyPath;
                } else {
                    // local copy is gone, mark the item as not pinned in DB
                    updateDBState((AdapterPhotoItem) adapterItem);
                }
            }

            if(adapterItem.source==2){
            	// MPO files and photos with audio take the plain url, because a JPEG-transcoding
            	// request would not keep either.
            	if(adapterItem instanceof AdapterPhotoItem&&((AdapterPhotoItem)adapterItem).isMpoForamt()){
            		strRet = adapterItem.url;
            	}else if(adapterItem instanceof AdapterPhotoItem&&((AdapterPhotoItem)adapterItem).isPhotoWithAudio()){
            		strRet=adapterItem.url;
                }else if(!mPhotoPlayer.isCloudPCOnline()&&!TextUtils.isEmpty(adapterItem.compId)&&!TextUtils.isEmpty(adapterItem.pcsFullResolutionUrl)){
            		AdapterPhotoItem photo = (AdapterPhotoItem) adapterItem;
                    strRet = photo.pcsFullResolutionUrl;
                }else{
            		// Asks for a JPEG bounded by maxLength on both sides; url "u" with maxLength
            		// 1920 gives "u?fmt=jpg&height=1920&width=1920".
            		strRet = adapterItem.url + "?" + PARAM_TRANSCODING_FORMAT
                            + "=jpg&" + PARAM_TRANSCODING_HEIGHT + "="
                            + maxLength + "&" + PARAM_TRANSCODING_WIDTH + "="
                            + maxLength;
            	}
            }else {
            	if(adapterItem.source==6){
            		// Source 6 yields the full-resolution PCS URL or "" when it is null, and never
            		// its plain url.
            		strRet = adapterItem.pcsFullResolutionUrl==null?"": adapterItem.pcsFullResolutionUrl;
            	}else{
            		strRet = adapterItem.url;
            	}
            }
            
        }

        return strRet;
    }

    /**
     * Marks every cloud media row with the item's objectId as unpinned (status 33, null
     * local_copy_path), with -1 from preferences replaced by device id 999999. The item itself is
     * reset only when the table URI resolves, so the item and the database change together or not
     * at all.
     */
    private void updateDBState(AdapterPhotoItem photo) {
        if (photo != null) {
            long cloudPcId = Sys.getCloudPCInfoInGlobalSP(mPhotoPlayer,
                    "cloud_pc_device_id", -1L);

            if (cloudPcId == -1L) {
                cloudPcId = 999999L;
            }

            Uri cloudMediaUri = CloudMediaManager.getMediaTableUri(
                    mPhotoPlayer, 0, cloudPcId,
                    2);
            if (cloudMediaUri != null) {
                L.d(TAG, "cloudMediaUri=" + cloudMediaUri);
                ContentValues values = new ContentValues();
                values.putNull("local_copy_path");
                values.put("status", 33);
                int rc = mPhotoPlayer.getContentResolver().update(
                        cloudMediaUri,
                        values,
                        "object_id" + " = ?",
                        new String[] { String.valueOf(photo.objectId) });
                L.i(TAG, "update DB rc=" + rc);

                photo.localCopyPath = null;
                photo.status = 33;
            }
        }
    }

    /**
     * True for source 4, and for sources 2 and 6 unless status is 8. For 9 and 10 it is true
     * unless a local copy path exists on disk; a null path leaves it true whatever the status.
     * Every other source is false, e.g. source 1 gives false and source 2 with status 33 gives
     * true.
     */
    public boolean isRemoteContent(AdapterItem adapterItem) {
        boolean ret = true;
        if (adapterItem.source != 4
                && (adapterItem.source != 2 || adapterItem.status == 8)
                && (adapterItem.source != 6 || adapterItem.status == 8)) {
            if (adapterItem.source != 10 && adapterItem.source != 9) {
                ret = false;
            } else if (adapterItem.localCopyPath != null) {
                File f = new File(adapterItem.localCopyPath);
                ret = !f.exists();
            }
        }
        return ret;
    }

    public Bitmap getVideoThumb(long id) {
        Bitmap bmp = null;
        if (mMediaStoreAccess != null) {
            // Returns null once releaseResource has cleared the MediaStore helper.
            bmp = mMediaStoreAccess.getVideoThumbFromMediaStore(id);
        }

        return bmp;
    }

    public DlnaImage getDLNAImage(String currDBId, int tableId) {
        DlnaImage image = null;
        // The id string must be numeric; Long.parseLong throws NumberFormatException otherwise.
        long dbID = Long.parseLong(currDBId);
        if (mDbManager != null) {
            image = mDbManager.getImage(dbID, tableId);
        }

        return image;
    }
    
    /**
     * Gives -1 when there is no CCD client or the call throws. With a client it first blocks until
     * setCCDInited, so it must not be called on a thread that is responsible for that call.
     */
    public int getProxyAgentPort() {
		int proxyAgentPort = -1;
		if (mCcdiClient == null) {
			proxyAgentPort = -1;
		} else {
			ensureCCDInited();
			try {
				proxyAgentPort = mCcdiClient.getProxyAgentPort();
			} catch (AcerCloudException e) {
				e.printStackTrace();
			}
		}
		return proxyAgentPort;
	}

    /**
     * Picstream-syncing items are deleted through the PCS manager and then dropped from the cloud
     * media table by objectId. Other items are deleted by source: 2 through the cloud PC's dataset
     * HTTP service when signed in, 1 and 6 as local files, 10 by unsharing and 9 by deleting
     * shared files. The item is removed from the player list and the UI notified only while
     * deleteOK is still true.
     */
    public void doDeleteOneFile(AdapterItem adapterItem, boolean alsoDelete) {
        if (adapterItem == null) {
            return;
        }

        boolean deleteOK = true;

        String url = adapterItem.url;
        int currAlbumSrc = adapterItem.source;
        ArrayList<Long> idList;
        ArrayList<ImageDLItem> unpinList;
        ArrayList<ImageDLItem> cancelUploadList;
        PcsManager pcsMgr = null;
        try {
        	// If building the PCS manager throws, pcsMgr stays null and deletePicstream then
        	// returns false without contacting the service.
        	pcsMgr = new MediaObjectBuilder(mPhotoPlayer)
				.setCcdiClient(
						mPhotoPlayer.getCcdiClient())
				.setTitleId("YOUR_TITLE_ID").buildPcsManager();
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "AcerCloudException: " + e.getMessage());
            e.printStackTrace();
        }
        Uri picstreamUri = CloudMediaManager
                .getPicStreamIndexUri(mPhotoPlayer);

        AdapterPhotoItem photo = (AdapterPhotoItem) adapterItem;
        if (photo.isPicstreamSyncingItem()) {
            if (deletePicstream(pcsMgr, photo, picstreamUri)) {
                // delete service DB info
                if (!photo.isObjectIdNullOrEmpty()) {
                    long cloudPcId = Sys
                            .getCloudPCInfoInGlobalSP(
                                    mPhotoPlayer,
                                    "cloud_pc_device_id",
                                    -1L);

                    if (cloudPcId == -1L) {
                        cloudPcId = 999999L;
                    }

                    Uri cloudMediaUri = CloudMediaManager
                            .getMediaTableUri(
                                    mPhotoPlayer,
                                    0,
                                    cloudPcId,
                                    2);
                    // A missing table URI returns before sendDeletedMsg, so the item stays in the
                    // list even though the PCS deletion succeeded.
                    if (cloudMediaUri == null) {
                        return;
                    }
                    CloudMediaManager.forceDeleteCloudDataByObjectId(
                            mPhotoPlayer, photo.objectId,
                            cloudMediaUri);
                }
                sendDeletedMsg(adapterItem);
            }
        } else {
            if (url == null) {
                Log.e(Globfunc.TAG, "url is null");
            } else {
                if (Sys.isSignedInAcerCloud(mPhotoPlayer)
                        && currAlbumSrc == 2) {
                    idList = new ArrayList<Long>();
                    unpinList = new ArrayList<ImageDLItem>();
                    cancelUploadList = new ArrayList<ImageDLItem>();
                    CcdiClient.LocalHttpInfo localHttpInfo = new CcdiClient.LocalHttpInfo();
                    int code = -1;
                    // getLocalHttpInfo needs the CCD client ready, so this blocks until
                    // setCCDInited; a failure leaves code at -1, which sets deleteOK to false
                    // below.
                    ensureCCDInited();
					
					try {
					code = mCcdiClient.getLocalHttpInfo(localHttpInfo);
					} catch (AcerCloudException e) {
					e.printStackTrace();
					}

                    if (code == 0 && localHttpInfo.isValid()) {
                        long cloudPCIdlong = GlobalPreferencesManager
                                .getLong(
                                        mPhotoPlayer,
                                        "cloud_pc_device_id",
                                        -1L);
                        String cloudPCId = String.valueOf(cloudPCIdlong);
                        String userId = String
                                .valueOf(GlobalPreferencesManager
                                        .getLong(
                                                mPhotoPlayer,
                                                "cloud_user_id",
                                                -32238L));

                        DatasetAccessHttpClient client = new DatasetAccessHttpClient(
                                localHttpInfo, userId,
                                "/media_rf");
                        // alsoDelete removes the file from the cloud PC, then its picstream copy,
                        // and queues it for unpinning and local row removal. Otherwise the file is
                        // only detached from each album it belongs to.
                        if (alsoDelete) {
                            if (client.deleteMediaFile(adapterItem.objectId,
                                    cloudPCId, "photo")) {
                                idList.add(adapterItem.id);
                                deletePicstream(pcsMgr, photo, picstreamUri);
                                unpinList.add(adapterItem);
                            } else {
                                deleteOK = false;
                            }

                            if (adapterItem.direction == 2) {
                                cancelUploadList.add(adapterItem);
                            }
                        } else {
                            // Album removal results are not checked, so deleteOK stays true and
                            // the item is removed from the list after this path.
                            List<String> collectionList = getAlbumIDsFromObjectID(
                                    adapterItem.objectId, cloudPCIdlong);
                            for (String collectionId : collectionList) {
                                client.removeMediaFileFromAlbum(
                                        adapterItem.objectId, collectionId,
                                        cloudPCId,
                                        "photo");
                            }
                        }
                    } else {
                        deleteOK = false;
                    }

                    if (unpinList.size() > 0) {
                        mPinManager.addItemUnpinRequest(unpinList);
                    }

                    // Only a successful server delete fills idList. deleteOK then becomes whether
                    // every id's row was deleted (one id here, so count must be 1), and the item's
                    // collection is resynced so album contents reflect the removal.
                    if (idList.size() > 0) {
                        long cloudPCId = Globfunc.mCloudDevID;
                        int count = 0;
                        Uri psnUri = CloudMediaManager.getMediaTableUri(
                                mPhotoPlayer, cloudPCId);
                        if (psnUri != null) {
                            count = CloudMediaManager.deleteCloudDataByIds(
                                    mPhotoPlayer, idList, psnUri);
                            deleteOK = (idList.size() == count);
                        }
                        ArrayList<String> colIdList = new ArrayList<String>();
                        colIdList.add(adapterItem.collectionId);
                        CloudMediaManager.syncCollectionTable(mPhotoPlayer,
                                cloudPCId, 2, colIdList,
                                mCcdiClient);
                    }
                } else if (currAlbumSrc == 1) {
                    // Only an existing regular file is deleted, and its MediaStore row is removed
                    // only if File.delete succeeds. A missing file leaves deleteOK true, so the
                    // item is still removed from the list.
                    File file = new File(url);
                    if (file != null && file.exists() && !file.isDirectory()) {

                        deleteOK = file.delete(); 
                        if (deleteOK && (adapterItem.source == 1)) {
                            mMediaStoreAccess.deleteData(adapterItem.localId,
                                    adapterItem.mediaType);
                        }
                    }
                } else if (currAlbumSrc == 6) {
                    // A failed file delete returns at once with no DB change or message. A missing
                    // file sets deleteOK false but still removes the picstream DB row when the id
                    // is positive.
                    idList = new ArrayList<Long>();
                    File f = new File(url);
                    if (f != null && f.exists()) {
                        if (!f.delete()) {
                            return;
                        }
                    } else {
                        deleteOK = false;
                    }

                    if (adapterItem.id > 0) {
                        idList.add(adapterItem.id);
                        PicStreamDBManager.removeDBItem(mPhotoPlayer,
                                PicStreamDBManager.getContentTableUri(mPhotoPlayer), idList);
                    }
                    
                } else if (currAlbumSrc == 10) {
                    AcerShareManager photoShareManager = mPhotoPlayer
                            .getAcerShareManager();
                    // Without a share manager the method returns without notifying; the same holds
                    // for source 9 below.
                    if (photoShareManager == null) {
                        Log.d("PhotoPlayer", "Fail: No AcerShareManagerDelete Share By Me");
                        return;
                    }
                    AdapterPhotoItem item = (AdapterPhotoItem) adapterItem;
                    List<AdapterPhotoItem> list = new ArrayList<AdapterPhotoItem>();
                    list.add(item);
                    boolean ret = photoShareManager.unshareAll(list);
                    if (ret) {
                        Log.d("PhotoPlayer", "Success: Delete Share By Me");
                    } else {
                        deleteOK = false;
                        Log.d("PhotoPlayer", "Fail: " + ret + "Delete Share By Me");
                    }
                } else if (currAlbumSrc == 9) {
                    AcerShareManager photoShareManager = mPhotoPlayer
                            .getAcerShareManager();
                    if (photoShareManager == null) {
                        Log.d("PhotoPlayer", "Fail: No AcerShareManagerDelete Share By Me");
                        return;
                    }
                    AdapterPhotoItem item = (AdapterPhotoItem) adapterItem;
                    List<AdapterPhotoItem> itemList = new ArrayList<AdapterPhotoItem>();
                    itemList.add(item);
                    boolean ret = photoShareManager.deleteShareFiles(itemList);
                    if (ret) {
                        Log.d("PhotoPlayer", "Success: Delete Share With Me");
                    } else {
                        Log.d("PhotoPlayer", "Fail: " + ret + "Delete Share With Me");
                        deleteOK = false;
                    }
                }

                if (deleteOK) {
                    sendDeletedMsg(adapterItem);
                }
            }
        }
    }

    /**
     * Queries the relation table (table index 2) for rows with this objectId and collects their
     * collection ids, skipping null, empty and "default collection". The map removes duplicates,
     * so the list has each album once in no set order. A null URI or cursor gives an empty list.
     */
    private List<String> getAlbumIDsFromObjectID(String objectId,
            long cloudPCId) {
        HashMap<String, String> ret = new HashMap<String, String>();
        Uri relationUri = CloudMediaManager.getMediaTableUri(mPhotoPlayer,
                2, cloudPCId,
                2);

        if (relationUri == null) {
            return new ArrayList<String>();
        }

        String selection = "object_id" + "=?";

        Cursor cursor = mPhotoPlayer.getContentResolver().query(relationUri,
                new String[] { "collection_id_ref" },
                selection, new String[] { String.valueOf(objectId) }, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String collectionId = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("collection_id_ref"));

                    if (collectionId != null
                            && !collectionId.isEmpty()
                            && !collectionId
                                    .equals("default collection")) {
                        if (!ret.containsKey(collectionId)) {
                            ret.put(collectionId, collectionId);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return new ArrayList<String>(ret.values());
    }

    /**
     * Removes the item from the player's list before posting message 10018 at once and 10013 after
     * a 100 ms delay, so handlers of both see the shortened list.
     */
    private void sendDeletedMsg(AdapterItem adapterItem) {
        mPhotoPlayer.getPhotoList().removeItem(adapterItem);
        this.mUiHandler.sendEmptyMessage(10018);
        this.mUiHandler.sendEmptyMessageDelayed(10013, 100);
    }

    /**
     * Uses the item's ptitle, or when that is null looks up the title column of rows with a
     * matching comp_Id, where the last row read wins. Returns true only when deleteFullResItem
     * reports success; a null manager or an AcerCloudException gives false.
     */
    private boolean deletePicstream(PcsManager pcsMgr, AdapterPhotoItem photo,
            Uri serviceUri) {
        boolean ret = false;
        String picstreamTitle;
        if (pcsMgr != null) {
            try {
                picstreamTitle = photo.ptitle;
                if(picstreamTitle == null){
                    String selection = "comp_Id" + "=?";
                    Cursor c = mPhotoPlayer.getContentResolver().query(serviceUri,
                            null, selection,
                            new String[] { String.valueOf(photo.compId) }, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            picstreamTitle = c
                                    .getString(c
                                            .getColumnIndexOrThrow("title"));
                        }
                        Log.d(TAG, "title=" + picstreamTitle);
                        c.close();
                    }
                }
                Log.d(TAG,
                        "deleteFullResItem photo.compId=" + photo.compId
                                + ", picstreamTitle=" + picstreamTitle);
                boolean hr = pcsMgr.deleteFullResItem(picstreamTitle,
                        photo.compId);
                if (hr) {
                    Log.d(TAG, "deleteFullResItem hr =" + hr);
                    ret = true;
                }
            } catch (AcerCloudException e) {
                Log.d(TAG, "deleteFullResItem e =" + e.getLocalizedMessage());
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "pcsMgr = null");
        }
        return ret;
    }

    public void updatePhotoDegree(final AdapterItem adapterItem, final int newDegree, final int srcDegree) {
        // Skips differences that are whole turns and source 8 items, e.g. 450 from 90 is 360 and
        // does nothing, while 90 from 0 rotates by 90. The work runs on a new thread.
        if (((newDegree - srcDegree) % 360 != 0) && adapterItem.source != 8) {
            new Thread(new Runnable() {
            	
                @Override
                public void run() {
                    // Locking on the item makes rotations of the same item run one after another,
                    // so one never recycles the bitmap another is copying. The old bitmap is
                    // recycled only after the rotated copy exists, and message 10003 is posted
                    // once the item holds the new bitmap.
                    synchronized(adapterItem){
                        if (adapterItem.bitmap != null
                                && !adapterItem.bitmap.isRecycled()) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(newDegree - srcDegree);
                            Bitmap bitmap = Bitmap.createBitmap(adapterItem.bitmap, 0, 0,
                                    adapterItem.bitmap.getWidth(), adapterItem.bitmap.getHeight(), matrix,
                                    false);
                            adapterItem.bitmap.recycle();
                            adapterItem.bitmap = bitmap;
                            mUiHandler.sendEmptyMessage(10003);
                        }
                        // The orientation is saved even when the item has no bitmap to rotate.
                        refreshsetRotatedOrientation(adapterItem, newDegree);
                        
                    }
                }
            }).start();
        }
    }

    /**
     * Reduces the degree with Java's %, which keeps the sign, so 450 becomes 90 and -90 stays -90.
     * Source 1 writes the mapped value into the file's EXIF tag and updates MediaStore and the
     * downloader's cache by local id. Source 2 stores the mapped value on the item and updates the
     * cache by objectId. Every other source updates the cache by thumbUrl.
     */
    private void refreshsetRotatedOrientation(AdapterItem adapterItem, int currDegree) {
        int currAlbumSrc = adapterItem.source;
        int imageDownloadSource;
        String thumbUrl = adapterItem.thumbUrl;

        long dbID;
        String photoUrl;
        String newExifOrientValue;

        int i = currDegree % 360;
        if (currAlbumSrc == 1) {
            dbID = adapterItem.localId;
            photoUrl = adapterItem.url;
            newExifOrientValue = String.valueOf(Sys.getExifOrientationMapping(i));

            Sys.setExifInfo(photoUrl, ExifInterface.TAG_ORIENTATION, newExifOrientValue);

            if ((mImageDownloader != null) && (mMediaStoreAccess != null)) {
                mMediaStoreAccess.setImageOrientation(i, dbID);
                mImageDownloader.updateThumbOrientatioin(dbID, i);
            }

        } else {
            imageDownloadSource = Def.getImageDownloadSource(currAlbumSrc, 0);
            if (currAlbumSrc == 2) {
                adapterItem.orientation = Sys.getExifOrientationMapping(i);
                if (mImageDownloader != null) {
                    mImageDownloader.updateThumbOrientatioin(adapterItem.objectId, i,
                            imageDownloadSource);
                }
            } else if (mImageDownloader != null) {
                mImageDownloader.updateThumbOrientatioin(thumbUrl, i, imageDownloadSource);
            }
        }
    }

    /**
     * The downloader is finished before the references are dropped. The CCD client, UI handler and
     * player are kept. Methods that use the helpers without a null check, such as triggerDownload
     * and setItemPinState, must not run after this.
     */
    public void releaseResource() {
        mImageDownloader.finish();
        mMediaStoreAccess = null;
        mImageDownloader = null;
        mDbManager = null;
        mPinManager = null;
        mContentResolver = null;
        mDlnaContainerBrowser = null;
    }

    /**
     * Returns true for every item, null included.
     */
    public static boolean canSlideShow(AdapterItem adapterItem) {
        return true;
    }
}
