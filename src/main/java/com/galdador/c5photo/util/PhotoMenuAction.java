/*
 * Carries out the photo menu actions: sharing selected items through a chooser, setting a file as
 * wallpaper or similar, saving copies into the PicStream folder, and deleting or un-sharing items
 * and albums. The public static methods check their input, network and sync state on the UI
 * thread. They then either start an intent right away or hand the work to a DeletePhotoThread or
 * SaveOriginalFileThread. Those threads report back only by posting Def messages to the caller's
 * Handler, so callers see results asynchronously. A shared progress Dialog is shown before work
 * starts; each method decides on its own when to dismiss it.
 */
package com.galdador.c5photo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.PicStreamDBManager;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stateless holder of static menu actions; apart from the log tag, all state lives in the worker
 * threads it starts.
 */
public class PhotoMenuAction {

    private static final String TAG = "PhotoMenuAction";

    /**
     * The MIME type comes from the raw path before the scan, while the Uri handed to the chooser
     * comes from the scan callback. The chooser is therefore started later, from the scan
     * callback, not before this method returns.
     */
    public static void setAs(final Activity activity, final String filePath) {
        final String mimeType = Sys.getMimeTypeFromUrl(filePath);
        // Scanning the single path makes the media store index the file, so the callback can
        // supply a content Uri for it instead of a plain file path.
        MediaScannerConnection.scanFile(activity, new String[] { filePath }, null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                Intent in = Sys.createSetAsIntent(uri, mimeType);
                // Lets whichever app the user picks read the scanned Uri without holding storage
                // permission itself.
                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(in, activity.getString(R.string.quick_item_setas)));
            }

        });

    }

    /**
     * Collects the checked items' urls, turns them into Uris and opens an ACTION_SEND_MULTIPLE
     * chooser. It returns false only when the list yields no checked item with a url. A null list,
     * too many items, or a failed media store lookup all return true. Every exit after the dialog
     * is shown dismisses it, either directly or through showShareDialog.
     */
    public static boolean share(final Activity activity, final ArrayList<? extends AdapterItem> photoList,
            Dialog progressDialog, boolean isNodata) {
        if (photoList == null) {
            return true;
        }

        // Reuses a caller's dialog when given one and only shows it if hidden, so a dialog already
        // on screen is not shown twice.
        if (progressDialog == null) {
            progressDialog = Sys.showProgressDialog(activity, R.string.app_name, R.string.progress_msg, false);
            progressDialog.show();
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        ArrayList<String> imageUrlList = new ArrayList<String>();
        ArrayList<String> videoUrlList = new ArrayList<String>();
        String mime = "*/*";

        for (AdapterItem item : photoList) {
            if(item == null){
                continue;
            }

            String imagePath = item.url;

            // Unchecked items and items without a url are skipped silently, so a list with nothing
            // checked falls through to the empty check below.
            if (item.checked && imagePath != null) {

                if(item instanceof AdapterPhotoItem){
                    // Only AdapterPhotoItem carries mediaType; items of mediaType 2 go to the
                    // video list, and every other item, including plain AdapterItems, is sent as
                    // an image.
                    if (((AdapterPhotoItem) item).mediaType == 2) {
                        videoUrlList.add(imagePath);
                    }
                    else {
                        imageUrlList.add(imagePath);
                    }
                }else {
                    imageUrlList.add(imagePath);
                }

            }
        }

        // Only this case returns false, letting the caller tell "nothing selected" apart from the
        // other outcomes.
        if (videoUrlList.size() <= 0 && imageUrlList.size() <= 0) {
            Log.w(TAG, "selecting items are not available.");
            progressDialog.dismiss();
            return false;
        }

        boolean bHasVideo = false;
        boolean bHasImage = false;
        if(videoUrlList.size() > 0){
            bHasVideo = true;
        }
        if(imageUrlList.size() > 0){
            bHasImage = true;
        }

        // limit the number of files shared at once
        if ((imageUrlList.size() + videoUrlList.size()) > 1000) {
            // The limit counts both kinds together: 600 images plus 500 videos make 1100, so a
            // toast is shown and no chooser opens. Exactly 1000 still passes.
            Toast.makeText(activity, R.string.message_share_limitation, Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
            return true;
        }
        final ArrayList<Uri> uriList = new ArrayList<Uri>();
        if (isNodata) {
            String fileUrlHead = "file://";
            for (String path : imageUrlList) {
                uriList.add(Uri.parse(fileUrlHead + path));
            }
            for (String path : videoUrlList) {
                uriList.add(Uri.parse(fileUrlHead + path));
            }
        } else {
            // Otherwise the paths are resolved through the media store into the same uriList,
            // images first. A failed lookup ends the share with the dialog dismissed but still
            // returns true.
            if (!MediaStoreAccess.getImageUrisFromUrlsViaMediaStore(activity, imageUrlList, uriList)) {
                progressDialog.dismiss();
                return true;
            }
            if (!MediaStoreAccess.getVideoUrisFromUrlsViaMediaStore(activity, videoUrlList, uriList)) {
                progressDialog.dismiss();
                return true;
            }
        }

        if (bHasVideo && !bHasImage) {
            mime = "video/*";
        }
        if (!bHasVideo && bHasImage) {
            mime = "image/*";
        }

        // showShareDialog also takes over dismissing the progress dialog on this success path.
        showShareDialog(activity, uriList, progressDialog, mime);

        return true;
    }

    /**
     * Wraps the Uri list in an ACTION_SEND_MULTIPLE intent under EXTRA_STREAM, starts a chooser
     * titled from resources, then dismisses the progress dialog if there is one.
     */
    private static void showShareDialog(Activity activity, ArrayList<Uri> uriList, Dialog progressDialog, String mime) {
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setType(mime);
        i.putExtra(Intent.EXTRA_STREAM, uriList);
        // Read permission is granted for every Uri in the stream so the target app can open
        // content Uris.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(i, activity.getString(R.string.menu_text_shareto)));

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * @param activity
     * @param photoList
     * @param progressDialog
     * @param isNodata
     * @param handler
     *            passed to MainActivity when entering share mode
     * @return share result
     */
    public static boolean acerShare(final Activity activity, final ArrayList<? extends AdapterItem> photoList,
            Dialog progressDialog, boolean isNodata, Handler handler) {
        // A null list returns before any dialog is shown, matching share.
        if (photoList == null) {
            return true;
        }

        if (progressDialog == null) {
            progressDialog = Sys.showProgressDialog(activity, R.string.app_name, R.string.progress_msg, false);
            progressDialog.show();
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        // Share mode is entered with the whole list and handler before the selection is filtered.
        // It is reached for any non-null list when the activity is a MainActivity, even if nothing
        // turns out to be checked.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).enterAcerShareMode((List) photoList, handler);
        }

        ArrayList<String> imageUrlList = new ArrayList<String>();
        ArrayList<String> videoUrlList = new ArrayList<String>();

        for (AdapterItem item : photoList) {
            if(item == null){
                continue;
            }

            String imagePath = item.url;
            // Same selection rule as share: only checked items with a url count, and mediaType 2
            // on an AdapterPhotoItem places it with the videos.
            if (item.checked && imagePath != null) {
                if(item instanceof AdapterPhotoItem){
                    if (((AdapterPhotoItem) item).mediaType == 2) {
                        videoUrlList.add(imagePath);
                    }
                    else {
                        imageUrlList.add(imagePath);
                    }
                }else {
                    imageUrlList.add(imagePath);
                }
            }
        }

        // False only when nothing usable is selected; the dialog is dismissed first, as in share.
        if (videoUrlList.size() <= 0 && imageUrlList.size() <= 0) {
            Log.w(TAG, "selecting items are not available.");
            progressDialog.dismiss();
            return false;
        }

        boolean bHasVideo = false;
        boolean bHasImage = false;
        if(videoUrlList.size() > 0){
            bHasVideo = true;
        }
        if(imageUrlList.size() > 0){
            bHasImage = true;
        }


        // Same combined limit of 1000 as share, with the same toast, dismissal and true result.
        if ((imageUrlList.size() + videoUrlList.size()) > 1000) {
            Toast.makeText(activity, R.string.message_share_limitation, Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
            return true;
        }
        final ArrayList<Uri> uriList = new ArrayList<Uri>();
        if (isNodata) {
            String fileUrlHead = "file://";
            for (String path : imageUrlList) {
                uriList.add(Uri.parse(fileUrlHead + path));
            }
            for (String path : videoUrlList) {
                uriList.add(Uri.parse(fileUrlHead + path));
            }
        } else {
            if (!MediaStoreAccess.getImageUrisFromUrlsViaMediaStore(activity, imageUrlList, uriList)) {
                progressDialog.dismiss();
                return true;
            }
            if (!MediaStoreAccess.getVideoUrisFromUrlsViaMediaStore(activity, videoUrlList, uriList)) {
                progressDialog.dismiss();
                return true;
            }
        }

        // Unlike share, this path starts no chooser and leaves the progress dialog as it is when
        // it returns true.
        return true;
    }

    /**
     * Gathers the thumbUrl, not the url, of each checked non-null item and copies those files on a
     * background thread. With a null list or nothing checked it returns without touching the
     * dialog. Otherwise progressDialog must be non-null, because it is shown before the thread
     * starts.
     */
    public static void saveCRSPhoto(ArrayList<AdapterItem> photoList, Handler handler, Dialog progressDialog) {
        if (photoList == null) {
            return;
        }

        ArrayList<String> fileList = new ArrayList<String>();

        for (AdapterItem item : photoList) {
            if (item != null) {
                if (item.checked) {
                    fileList.add(item.thumbUrl);
                }
            }
        }

        if (fileList.size() == 0) {
            return;
        }

        progressDialog.show();
        // The thread posts MSG_MENU_ACTION_SAVE_CRS_PHOTO to this handler when done; the dialog is
        // not dismissed here.
        new SaveOriginalFileThread(fileList, handler).start();
    }

    /**
     * Asks the media scanner to index every path in targetArray so the copies show up in
     * galleries. The completion toast is shown at once, without waiting for the scan callbacks,
     * which only log each path and Uri.
     */
    public static void onCRSPhotoSaved(final Activity activity, final ArrayList<String> targetArray) {
        MediaScannerConnection.scanFile(activity, targetArray.toArray(new String[targetArray.size()]), null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "onScanCompleted uri = " + uri + ", path = " + path);
                    }

                });
        Toast.makeText(activity, R.string.message_save_complete, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs network and sync-mode checks once an item has source 2 or 6, then deletes on a
     * DeletePhotoThread built with the PinHelper. The first failing check returns false. It
     * returns true once the thread is started; the outcome arrives later as
     * MSG_DELETE_PHOTO_COMPLETE on the handler.
     */
    public static boolean deletePhoto(int src, final MainActivity activity, final ArrayList<? extends AdapterItem> items, Handler handler, PinHelper pinHelper) {

        if (activity != null && items != null && items.size() > 0) {
            for (AdapterItem item : items) {
                if (item.source == 2 || item.source == 6) {
                    // A true result from this check aborts the delete; the Sys call is left to
                    // show any dialog itself.
                    if (Sys.checkNetWorkConnectionAndShowDialog(activity)) {
                        return false;
                    }

                    // In no-sync power mode the user gets the power-mode dialog and nothing is
                    // deleted.
                    if (Sys.isNoSyncMode(activity)) {
                        Sys.showPowerModeNoSyncDialog(activity);
                        return false;
                    }
                }
            }

            // This constructor keeps mQueryAlbum false, so run() treats items directly as the
            // photos to delete.
            new DeletePhotoThread(src, items, activity, handler, pinHelper).start();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Same guards as deletePhoto, but the thread built with collectionId sets
     * mReomveFromAlbumOnly. That only takes effect when src is neither 1 nor 6, because run()
     * checks the source before the remove-only flag.
     */
    public static boolean removePhotoFromAlbum(int src, final MainActivity activity, final ArrayList<? extends AdapterItem> items, Handler handler, String collectionId) {

        if (activity != null && items != null && items.size() > 0) {
            for (AdapterItem item : items) {
                if (item.source == 2 || item.source == 6) {
                    if (Sys.checkNetWorkConnectionAndShowDialog(activity)) {
                        return false;
                    }

                    if (Sys.isNoSyncMode(activity)) {
                        Sys.showPowerModeNoSyncDialog(activity);
                        return false;
                    }
                }
            }

            new DeletePhotoThread(src, items, activity, handler, collectionId).start();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Deletes shared items on a DeletePhotoThread. Only src 2 is gated by checkNetworkAndIOAC;
     * other sources start the thread unchecked. If acerShareManager is null, run() never fills the
     * photo list and posts the error message instead.
     */
    public static boolean deletePhoto(int src, final MainActivity activity, final ArrayList<? extends AdapterItem> items, Handler handler,
            boolean queryAlbum, AcerShareManager acerShareManager, int Sort_mode) {
        if (activity != null && items != null && items.size() > 0) {
            if (src == 2) {
                if (!activity.checkNetworkAndIOAC(3, 0, null)) {
                    return false;
                }
            }

            new DeletePhotoThread(src, items, activity, handler, queryAlbum, acerShareManager, Sort_mode).start();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Deletes virtual albums, optionally with their photos. It needs a non-null myAlbumManager,
     * and src 2 must pass checkNetworkAndIOAC before the thread starts.
     */
    public static boolean deleteAlbum(int src, final MainActivity activity, final ArrayList<? extends AdapterItem> items, Handler handler,
            MyAlbumManager myAlbumManager, PinHelper pinHelper, DataManager dataManager, boolean removeAlbumOnly) {

        if (activity == null || items == null || items.size() <= 0 || myAlbumManager == null) {
            return false;
        }

        if (src == 2) {
            if (!activity.checkNetworkAndIOAC(3, 0, null)) {
                return false;
            }
        }

        // This constructor sets mDeleteVirtualAlbum, so run() proceeds even if no photos are
        // resolved for the albums.
        new DeletePhotoThread(src, items, activity, handler, myAlbumManager, pinHelper, dataManager, removeAlbumOnly).start();
        return true;
    }

    /**
     * Deletes shared albums. Unlike the other entry points, the network and no-sync checks here
     * apply whatever src and the item sources are, and a null acerShareManager returns false
     * before any check.
     */
    public static boolean deleteAlbum(int src, final MainActivity activity, final ArrayList<? extends AdapterItem> items, Handler handler,
            boolean queryAlbum, AcerShareManager acerShareManager, final int sortType) {
        if (activity != null && items != null && items.size() > 0 && acerShareManager != null) {
            if (Sys.checkNetWorkConnectionAndShowDialog(activity)) {
                return false;
            }

            if (Sys.isNoSyncMode(activity)) {
                Sys.showPowerModeNoSyncDialog(activity);
                return false;
            }

            new DeletePhotoThread(src, items, activity, handler, queryAlbum, acerShareManager, sortType).start();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Performs the deletion chosen by its constructor off the UI thread. run() first settles the
     * photos to delete, then picks exactly one deletion branch. It posts MSG_DELETE_PHOTO_COMPLETE
     * with a user message and, for source 2, resyncs the collection table. The fields are written
     * by a constructor and read only on this thread, except the album-delete flags, which the
     * MyAlbumManager callback sets under mDeleteAlbumMutex.
     */
    private static class DeletePhotoThread extends Thread {
        /**
         * Source code of the items, compared in run() to choose the local path for 1 or 6 and the
         * collection resync for 2.
         */
        int mSource;
        private MainActivity mFragActivity;
        private Handler mHandler;
        /**
         * Photos to delete; either passed in directly or filled by run() from mDelAlbumList.
         */
        private ArrayList<? extends AdapterItem> mDelPhotoList;
        /**
         * Album or shared-album items whose photos run() looks up; also the albums removed in the
         * virtual-album and share-album branches.
         */
        private ArrayList<? extends AdapterItem> mDelAlbumList;
        private DataManager mDataManager;
        private PinHelper mPinHelper;
        private boolean mQueryAlbum = false;
        private boolean mDeleteVirtualAlbum = false;
        private boolean mRemoveAlbumOnly = false;
        private String mCollectionId;
        /**
         * Created at the start of the delete step in run(); every del helper uses it for thumbnail
         * cleanup, so they must not run before it is set.
         */
        private ThumbsDBManager mThumbsManager;

        private AcerShareManager mAcerShareManager;
        private int mSortType;

        private MyAlbumManager mMyAlbumManager;
        private boolean mDeleteAlbumResult = false;

        /**
         * Lock and condition object that delCloudAlbum waits on until the asynchronous delete
         * callback sets mDeleteAlbumDone.
         */
        private Object mDeleteAlbumMutex = new Object();
        private boolean mDeleteAlbumDone = false;
        /**
         * Set only by the collectionId constructor and read in run() to choose
         * rmCloudPhotoFromAlbum.
         */
        private boolean mReomveFromAlbumOnly = false;

        /**
         * Plain photo delete; items are the photos themselves and the default branch of run()
         * removes them through deletePhotoItems.
         */
        public DeletePhotoThread(int src, ArrayList<? extends AdapterItem> items, MainActivity activity, Handler handler, PinHelper pinHelper) {
            mDelPhotoList = items;
            mFragActivity = activity;
            mHandler = handler;
            mPinHelper = pinHelper;
            mQueryAlbum = false;
            mSource = src;
            mReomveFromAlbumOnly = false;
        }

        /**
         * Album delete resolved through DataManager: mQueryAlbum true plus a non-null dataManager
         * makes run() load the albums' photos via getAlbumPhoto.
         */
        public DeletePhotoThread(int src, ArrayList<? extends AdapterItem> items, MainActivity activity, Handler handler, PinHelper pinHelper, DataManager dataManager) {
            mDelAlbumList = items;
            mFragActivity = activity;
            mHandler = handler;
            mPinHelper = pinHelper;
            mQueryAlbum = true;
            mDataManager = dataManager;
            mSource = src;
        }

        /**
         * Removes photos from the album identified by collectionId without deleting the media; no
         * PinHelper is kept because nothing gets unpinned on that path.
         */
        public DeletePhotoThread(int src, ArrayList<? extends AdapterItem> items, MainActivity activity, Handler handler, String collectionId) {
            mDelPhotoList = items;
            mFragActivity = activity;
            mHandler = handler;
            mQueryAlbum = false;
            mCollectionId = collectionId;
            mSource = src;
            mReomveFromAlbumOnly = true;
        }

        // for share items and albums
        public DeletePhotoThread(int src, ArrayList<? extends AdapterItem> items, MainActivity activity, Handler handler, boolean queryAlbum,
                AcerShareManager acerShareManager, int Sort_mode) {
            // Items start as mDelAlbumList even when they are photos. run() copies them into
            // mDelPhotoList when queryAlbum is false, or looks up each album's photos when it is
            // true.
            mDelAlbumList = items;
            mFragActivity = activity;
            mHandler = handler;
            mPinHelper = null;
            mQueryAlbum = queryAlbum;
            mDataManager = null;
            mAcerShareManager = acerShareManager;
            mSource = src;
            mSortType = Sort_mode;
        }

        /**
         * Virtual album delete. mQueryAlbum is the inverse of removeAlbumOnly, so photos are
         * loaded and deleted only when the albums' contents should go too.
         */
        public DeletePhotoThread(int src, ArrayList<? extends AdapterItem> items, MainActivity activity, Handler handler,
                MyAlbumManager myAlbumManager, PinHelper pinHelper, DataManager dataManager, boolean removeAlbumOnly) {
            mDelAlbumList = items;
            mFragActivity = activity;
            mHandler = handler;
            mPinHelper = pinHelper;
            mQueryAlbum = !removeAlbumOnly;
            mDataManager = dataManager;
            mAcerShareManager = null;
            mSource = src;
            mMyAlbumManager = myAlbumManager;
            mRemoveAlbumOnly = removeAlbumOnly;
            mDeleteVirtualAlbum = true;
        }

        @Override
        public void run() {
            Log.d(TAG, "delete thread start");

            // Without an activity or handler nothing is done and no message is posted, so the
            // caller's dialog would never be closed by this thread.
            if (mFragActivity != null && mHandler != null) {
                String msg;
                ArrayList<String> albumIdList = null;
                // Album ids are the distinct collectionIds of the albums, and the photos to delete
                // are everything DataManager returns for them under this source. The ids are kept
                // for the collection resync below.
                if (mQueryAlbum && mDataManager != null) {
                    albumIdList = getBucketIdList(mDelAlbumList);
                    mDelPhotoList = mDataManager.getAlbumPhoto(mSource, albumIdList);
                }
                else if (mAcerShareManager != null && mQueryAlbum) {
                    ArrayList<AdapterPhotoItem> items = new ArrayList<AdapterPhotoItem>();
                    if (mSortType == 8) {
                        for (AdapterItem item : mDelAlbumList) {
                            ArrayList<AdapterPhotoItem> photoList = ShareDBManager.ShareItemDBManager.getSharePhotoItem(mFragActivity,
                                    item.shareAlbumId, 2, null);
                            Log.d(TAG, "DeletePhotoThread [SBM] del id:" + item.shareAlbumId + " ,count:" + photoList.size());
                            items.addAll(photoList);
                        }
                        mDelPhotoList = items;
                    }
                    else if (mSortType == 7) {
                        for (AdapterItem item : mDelAlbumList) {
                            // The cast requires every item in this branch to be an
                            // AdapterAlbumItem.
                            AdapterAlbumItem shareAlbumItem = (AdapterAlbumItem) item;
                            ArrayList<AdapterPhotoItem> photoList = ShareDBManager.ShareWithMeItemDBManager.getShareWithMePhotoItem(mFragActivity,
                                    item.shareAlbumId, item.sharerEmail, 2, null);
                            Log.d(TAG, "DeletePhotoThread [SWM] del id:" + shareAlbumItem.sharerEmail + " ,count:" + photoList.size());
                            items.addAll(photoList);
                        }
                        mDelPhotoList = items;
                    }

                }
                else if (mAcerShareManager != null && !mQueryAlbum) {
                    ArrayList<AdapterPhotoItem> items = new ArrayList<AdapterPhotoItem>();
                    for (AdapterItem item : mDelAlbumList) {
                        AdapterPhotoItem photoItem = (AdapterPhotoItem) item;
                        items.add(photoItem);
                    }
                    mDelPhotoList = items;
                }

                // Continues when there are photos, or when albums are being deleted, since an
                // empty album still has to be removed.
                if ((mDelPhotoList != null && mDelPhotoList.size() > 0) || mDeleteVirtualAlbum) {
                    mThumbsManager = new ThumbsDBManager(mFragActivity, 2);
                    // A local or PicStream source wins over every other branch, including album
                    // delete and remove-only; source 6 switches delLocalPhoto to PicStream
                    // handling.
                    if ((mSource == 1) || (mSource == 6)) {
                        msg = delLocalPhoto(mDelPhotoList, mFragActivity, mSource == 6);
                    }
                    else if (mMyAlbumManager != null && mDeleteVirtualAlbum) {
                        if (!mRemoveAlbumOnly) {
                            // delete cloud photo
                            deletePhotoItems(mDelPhotoList, mFragActivity, mPinHelper);

                        }

                        // delete virtual album
                        msg = delCloudAlbum(mDelAlbumList, mFragActivity, mMyAlbumManager);

                        // mark album metadata as deleted
                        Uri relationUri = CloudMediaManager.getMediaTableUri(mFragActivity, 2, mFragActivity.getCloudPCId(),
                                2);
                        Uri collectionUri = CloudMediaManager.getMediaTableUri(mFragActivity, 1, mFragActivity.getCloudPCId(),
                                2);
                        // Builds one OR clause with an argument per album, so albums "5" and "9"
                        // give "collection_id_ref=? OR collection_id_ref=?" with args ["5","9"].
                        // The same clause soft-marks rows in both the relation table and the
                        // collection table.
                        if (relationUri != null && collectionUri != null) {
                            String selection = null;
                            ArrayList<String> selectionArgList = new ArrayList<String>();
                            for (AdapterItem item : mDelAlbumList) {
                                if (selection == null) {
                                    selection = "collection_id_ref" + "=?";
                                }
                                else {
                                    selection += " OR " + "collection_id_ref" + "=?";
                                }
                                selectionArgList.add(String.valueOf(item.collectionId));
                            }
                            String[] selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
                            ContentValues values = new ContentValues();
                            values.put("is_deleted", 1);

                            int count = mFragActivity.getContentResolver().update(relationUri, values, selection, selectionArgs);
                            Log.i(TAG, "delete collection from relation table, count: " + count);
                            count = mFragActivity.getContentResolver().update(collectionUri, values, selection, selectionArgs);
                            Log.i(TAG, "delete collection from collection table, count: " + count);
                        }
                    }
                    else if (mAcerShareManager != null) {
                        // Shared photos are first removed through AcerShareManager; local share
                        // tables are updated afterwards whatever that result was.
                        msg = delSharePhoto(mDelPhotoList, mFragActivity, mAcerShareManager, mSortType);

                        // Album-level delete removes the shared album rows by id for sort type 8
                        // or 7. An item-level delete instead marks each photo's share row
                        // is_removed=1 by componentId.
                        if (mQueryAlbum) {
                            if (mSortType == 8) {
                                ArrayList<String> albumIds = new ArrayList<String>();
                                for (AdapterItem sharedAlbum : mDelAlbumList) {
                                    albumIds.add(sharedAlbum.shareAlbumId);
                                }
                                ShareDBManager.ShareAlbumDBManager.deleteSharedAlbumByIds(mFragActivity, albumIds);
                            }
                            else if (mSortType == 7) {
                                ArrayList<String> albumIds = new ArrayList<String>();
                                for (AdapterItem sharedAlbum : mDelAlbumList) {
                                    albumIds.add(sharedAlbum.shareAlbumId);
                                }
                                ShareDBManager.ShareWithMeAlbumDBManager.deleteSharedAlbumByIds(mFragActivity, albumIds);
                            }
                        }
                        else {
                            if (mSortType == 8) {
                                ShareDBManager.ShareItemDBManager dbManager = new ShareDBManager.ShareItemDBManager();
                                ContentValues sharedAlbumValues = new ContentValues();
                                sharedAlbumValues.put("is_removed", 1);
                                for (AdapterItem sharePhoto : mDelPhotoList) {
                                    dbManager.updateShareItemByCompId(mFragActivity, sharePhoto.componentId, sharedAlbumValues);
                                }
                            }
                            else if (mSortType == 7) {
                                ShareDBManager.ShareWithMeItemDBManager dbManager = new ShareDBManager.ShareWithMeItemDBManager();
                                ContentValues sharedAlbumValues = new ContentValues();
                                sharedAlbumValues.put("is_removed", 1);
                                for (AdapterItem sharePhoto : mDelPhotoList) {
                                    dbManager.updateShareWithMeItemByCompId(mFragActivity, sharePhoto.componentId, sharedAlbumValues);
                                }
                            }
                        }
                    }
                    else if(mReomveFromAlbumOnly){
                        //remove photo from album
                        msg = rmCloudPhotoFromAlbum(mDelPhotoList, mCollectionId, mFragActivity);
                    }
                    else {
                        // Default branch for plain photo lists, which splits the items by source
                        // inside deletePhotoItems.
                        msg = deletePhotoItems(mDelPhotoList, mFragActivity, mPinHelper);
                    }

                    Log.d(TAG, "delete thread send delete result");
                    // The result is posted before the collection resync, so the UI can react
                    // without waiting for the sync call.
                    mHandler.sendMessage(mHandler.obtainMessage(Def.MSG_DELETE_PHOTO_COMPLETE, msg));

                    // Source 2 resyncs affected collections. The ids come from the album lookup
                    // when one ran, otherwise from the deleted photos' collectionIds. For a plain
                    // cloud photo delete albumIdList is still null here, so the photos supply it.
                    if ((mSource == 2)) {
                        if (!mQueryAlbum || albumIdList == null || albumIdList.size() <= 0)
                            albumIdList = getBucketIdList(mDelPhotoList);

                        CloudMediaManager.syncCollectionTable(mFragActivity, mFragActivity.getCloudPCId(), 2, albumIdList,
                                mFragActivity.getCcdiClient());
                    }
                }
                else {
                    // Nothing resolved to delete: the error string is still posted so the caller
                    // hears back.
                    msg = mFragActivity.getString(R.string.psn_action_error);
                    mHandler.sendMessage(mHandler.obtainMessage(Def.MSG_DELETE_PHOTO_COMPLETE, msg));
                }
            }
            else {
                Log.d(TAG, "delete thread end for activity or handle is null");
            }
        }

        /**
         * Detaches each source-2 photo from collectionId on the cloud PC over the local HTTP
         * dataset client. It then marks the matching relation rows is_deleted=1 locally, but only
         * for photos the server accepted. Any single server failure turns the whole result into
         * the error message, though successful removals are still applied.
         */
        private String rmCloudPhotoFromAlbum(ArrayList<? extends AdapterItem> delPhotoList, String collectionId, MainActivity activity) {
            String msg = null;
            int msgResId = 0;
            int delVideoCount = 0;
            if (activity == null || delPhotoList == null || delPhotoList.size() <= 0) {
                return activity.getString(R.string.psn_action_error);
            }

            // remove from cloud pc
            ArrayList<String> objectIdList = new ArrayList<String>();
            CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
            CcdiClient client = activity.getCcdiClient();
            String cloudPCId = String.valueOf(activity.getCloudPCId());
            // The session id is the stored cloud user id read from global preferences, turned into
            // a string.
            String sessionId = String.valueOf(GlobalPreferencesManager.getLong(activity, "cloud_user_id",
                    -32238L));

            if (client == null) {
                return activity.getString(R.string.psn_action_error);
            }

            boolean isCloudPCOnline = false;
            int IOACstate = mFragActivity.getCloudState();
            // Only cloud states 2 and 3 count as online; anything else returns the unreachable
            // message before any network call.
            if ((IOACstate == 2)
                    || (IOACstate == 3)) {
                isCloudPCOnline = true;
            }

            if (!isCloudPCOnline) {
                L.e(TAG, "try TagEdit but cloud pc is offline, return cloud_pc_unreachable");
                return activity.getString(R.string.cloud_pc_unreachable);
            }

            int ret = -1;
            try {
                // getLocalHttpInfo fills info in place; on exception ret stays -1, which the check
                // below turns into the error message.
                ret = client.getLocalHttpInfo(info);
            }
            catch (AcerCloudException e) {
                L.e(TAG, "AcerCloudException: " + e.getMessage());
                e.printStackTrace();
            }
            
            DatasetAccessHttpClient httpClient = new DatasetAccessHttpClient(info, sessionId, "/media_rf");
            if (ret != 0 || !info.isValid()) {
                return activity.getString(R.string.psn_action_error);
            }
            if (ret == 0 && info.isValid()) {
                for (AdapterItem item : delPhotoList) {
                    if (item != null) {
                        if (item.source == 2) {
                            // Source-2 items are cast to AdapterPhotoItem, so a source-2 entry
                            // must be a photo item.
                            AdapterPhotoItem photoItem = (AdapterPhotoItem) item;
                            if (httpClient.removeMediaFileFromAlbum(photoItem.objectId, collectionId, cloudPCId,
                                    "photo")) {
                                Log.d(TAG, "psn_remove media file from album success");
                                objectIdList.add(item.objectId);
                                // Videos are counted only among successful removals, so the
                                // message splits photos and videos correctly.
                                if (item.mediaType == 2) {
                                    ++delVideoCount;
                                }
                            }
                            else {
                                Log.d(TAG, "psn_action_error");
                                msgResId = R.string.psn_action_error;
                            }
                        }
                    }
                }
            }

            // remove from local
            Uri uri = activity.getCloudAlbumRelationUri();
            if (uri == null) {
                return activity.getString(R.string.psn_action_error);
            }

            // delete query
            ArrayList<String> selectionArgList = new ArrayList<String>();
            // Example: object ids "a","b" and collection "c" give "object_id IN(?, ?) and
            // collection_id_ref IN(?)" with args ["a","b","c"]. The collection id is always the
            // last argument, matching the order of placeholders.
            String selection = "object_id";
            selection += " IN(";
            for (int i = 0; i < objectIdList.size(); i++) {
                if (i == 0) {
                    selection += "?";
                }
                else {
                    selection += ", " + "?";
                }
                selectionArgList.add(String.valueOf(objectIdList.get(i)));
            }
            selection += ") and " + "collection_id_ref" + " IN(";
            selection += "?";
            selection += ")";
            selectionArgList.add(String.valueOf(collectionId));

            ContentValues values = new ContentValues();
            values.put("is_deleted", 1);

            int count = activity.getContentResolver().update(uri, values, selection,
                    selectionArgList.toArray(new String[selectionArgList.size()]));

            Log.i(TAG, "delete photos, count: " + count + ", selection: " + selection);

            // msgResId stays 0 only when no server call failed; then the count of removed items
            // and videos builds the message.
            if (msgResId == 0) {
                msg = getDeleteMsg(activity, objectIdList.size(), delVideoCount);
            }
            else {
                msg = activity.getString(msgResId);
            }

            return msg;
        }

        /**
         * Deletes a mixed photo list by source: 1 through the media store and disk, 6 from
         * PicStream, and 2 from the cloud PC plus any PicStream and local copies. Items with other
         * sources are ignored. Database rows are removed afterwards in batches, and only when at
         * least one item was deleted.
         */
        private String deletePhotoItems(ArrayList<? extends AdapterItem> delPhotoList, MainActivity activity, PinHelper pinHelper) {

            if (activity == null || delPhotoList == null || delPhotoList.size() <= 0) {
                return activity.getString(R.string.psn_action_error);
            }

            // check if it's photo list
            if (!AdapterPhotoItem.class.isInstance(delPhotoList.get(0))) {
                return activity.getString(R.string.psn_action_error);
            }

            long cloudPCId = activity.getCloudPCId();
            // The cloud media table Uri is required up front, even for purely local deletes,
            // because the batch row cleanup at the end uses it.
            Uri cloudUri = CloudMediaManager.getMediaTableUri(activity, 0, cloudPCId, 2);
            if (cloudUri == null) {
                return activity.getString(R.string.psn_action_error);
            }

            // get delete list according to source
            ArrayList<AdapterPhotoItem> localDelList = new ArrayList<AdapterPhotoItem>();
            ArrayList<AdapterPhotoItem> picStreamDelList = new ArrayList<AdapterPhotoItem>();
            ArrayList<AdapterPhotoItem> cloudDelList = new ArrayList<AdapterPhotoItem>();

            // list of marked to delete
            ArrayList<Long> forceDelIdList = new ArrayList<Long>();
            ArrayList<Long> lazyDelIdList = new ArrayList<Long>();
            ArrayList<String> deletedCompIdList = new ArrayList<String>();
            ArrayList<AdapterItem> needUnPinlist = new ArrayList<AdapterItem>();
            for (AdapterItem item : delPhotoList) {
                if (item.source == 1) {
                    localDelList.add((AdapterPhotoItem) item);
                }
                else if (item.source == 6) {
                    picStreamDelList.add((AdapterPhotoItem) item);
                }
                else if (item.source == 2) {
                    cloudDelList.add((AdapterPhotoItem) item);
                }
            }

            Log.i(TAG, "deleting local: " + localDelList.size() + ", PicStream: " + picStreamDelList.size() + ", cloud: " + cloudDelList.size());

            int delCount = 0;
            int delVideoCount = 0;
            // delete local items
            // --------------------------------
            for (AdapterPhotoItem item : localDelList) {
                if (item.mediaType == 2) {
                    MediaStoreAccess.deleteVideoFromMediaStore(activity.getContentResolver(), item.localOriginalPath);
                    ++delVideoCount;
                    ++delCount;
                }
                else {
                    MediaStoreAccess.deletePhotFromMediaStore(activity.getContentResolver(), item.localOriginalPath);
                    ++delCount;
                }
                mThumbsManager.deleteLocalThumbnail(item.localId);
                File apkFile = new File(item.localOriginalPath);
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                forceDelIdList.add(item.id);
            }

            // delete from PicStream server and local file
            // ------------------------------------------------
            PcsManager pcsMgr = null;

            try {
                // A failed build leaves pcsMgr null; PicStream items are then skipped entirely,
                // and cloud items keep their PicStream copy.
                pcsMgr = new MediaObjectBuilder(activity).setCcdiClient(activity.getCcdiClient()).setTitleId("0000000602000002").buildPcsManager();
            }
            catch (AcerCloudIllegalStateException e) {
                L.e(TAG, "AcerCloudException: " + e.getMessage());
                e.printStackTrace();
            }

            // A PicStream item counts only when deleteFullResItem succeeds. Any local copy,
            // however, is removed whenever localId is non-zero, even after a failed server delete.
            // PicStream deletions never add to the video count.
            if (picStreamDelList.size() > 0 && pcsMgr != null) {
                Log.i(TAG, "start to delete PicStream");
                for (AdapterPhotoItem item : picStreamDelList) {
                    try {
                        boolean hr = pcsMgr.deleteFullResItem(item.ptitle, item.compId);
                        if (hr) {
                            mThumbsManager.deleteCRSthumbnail(item.pcsLowResolutionUrl);
                            ++delCount;
                            lazyDelIdList.add(item.id);
                            deletedCompIdList.add(item.compId);
                        }
                        if (item.localId != 0) {
                            MediaStoreAccess.deletePhotFromMediaStore(activity.getContentResolver(), item.localOriginalPath);
                            mThumbsManager.deleteLocalThumbnail(item.localId);
                            File apkFile = new File(item.localOriginalPath);
                            if (apkFile.exists()) {
                                apkFile.delete();
                            }
                        }
                    }
                    catch (AcerCloudException e) {
                        e.printStackTrace();
                    }
                }
            }

            // delete from cloud PC
            if (cloudDelList.size() > 0) {
                CcdiClient client = activity.getCcdiClient();
                int IOACstate = activity.getCloudState();
                // Cloud deletes need a client and cloud state 2 or 3; otherwise cloud items are
                // skipped silently and only count toward nothing.
                if (client != null
                        && ((IOACstate == 2) || (IOACstate == 3))) {
                    CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
                    String sessionId = String.valueOf(GlobalPreferencesManager.getLong(activity, "cloud_user_id",
                            -32238L));

                    int ret = -1;
                    try {
                        ret = client.getLocalHttpInfo(info);
                    }
                    catch (AcerCloudException e) {
                        L.e(TAG, "AcerCloudException: " + e.getMessage());
                        e.printStackTrace();
                    }

                    if (ret == 0 && info.isValid()) {
                        DatasetAccessHttpClient httpClient = new DatasetAccessHttpClient(info, sessionId, "/media_rf");
                        Log.i(TAG, "start to delete cloud");
                    	
                        for (AdapterPhotoItem item : cloudDelList) {
                            // Everything below runs only after the cloud PC reports the file
                            // deleted, so failed items keep their thumbnail, pin state, PicStream
                            // copy and local copy.
                            if (httpClient.deleteMediaFile(item.objectId, String.valueOf(cloudPCId), "photo")) {

                                mThumbsManager.deleteCloudthumbnail(item.objectId);
                                if (item.mediaType == 2) {
                                    ++delVideoCount;
                                }
                                ++delCount;
                               
                                lazyDelIdList.add(item.id);
                                
                                // Items whose status is not 33 are marked checked and queued for
                                // pinPhoto with false once all deletions finish.
                                if(item.status != 33) {
                                	item.checked = true;
                                	needUnPinlist.add(item);
                                }

                                // A cloud photo that also has a PicStream component is removed
                                // there too; its compId goes to the index cleanup only if that
                                // delete succeeds.
                                if (!TextUtils.isEmpty(item.compId)) {
                                    if (pcsMgr != null) {
                                        try {
                                            boolean hr = pcsMgr.deleteFullResItem(item.ptitle, item.compId);
                                            if (hr) {
                                                mThumbsManager.deleteCRSthumbnail(item.pcsLowResolutionUrl);
                                                deletedCompIdList.add(item.compId);
                                            }
                                        }
                                        catch (AcerCloudException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (item.localId != 0) {
                                    MediaStoreAccess.deletePhotFromMediaStore(activity.getContentResolver(), item.localOriginalPath);
                                    mThumbsManager.deleteLocalThumbnail(item.localId);
                                    File apkFile = new File(item.localOriginalPath);
                                    if (apkFile.exists()) {
                                        apkFile.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Zero deletions returns the error message and skips unpinning and all row removal.
            if (delCount == 0) {
                return activity.getString(R.string.psn_action_error);
            }
            else {
            	
            	if(needUnPinlist.size() > 0)
                	pinHelper.pinPhoto(needUnPinlist, false, null);
                // batch delete from relative database
                // ------------------------------
                if (forceDelIdList.size() > 0) {
                    // Local rows are force-deleted, while PicStream and cloud rows go through
                    // deleteCloudDataByIds; the two id lists are kept apart for this reason.
                    CloudMediaManager.forceDeleteCloudDataByIds(activity, forceDelIdList, cloudUri);
                }
                if (lazyDelIdList.size() > 0) {
                    CloudMediaManager.deleteCloudDataByIds(activity, lazyDelIdList, cloudUri);
                }
                if (deletedCompIdList.size() > 0) {
                    Uri uri = CloudMediaManager.getPicStreamIndexUri(activity);
                    CloudMediaManager.deletePicStreamByCompIds(activity, deletedCompIdList, uri);
                }

                // Example: two local images and one cloud video give delCount 3 and delVideoCount
                // 1, so the message combines the two-photo and one-video strings.
                String msg = getDeleteMsg(activity, delCount, delVideoCount);

                return msg;
            }
        }

        /**
         * Deletes source-2 photos from the cloud PC. Items still syncing to PicStream are removed
         * only from PicStream and force-deleted from the cloud table, with no online check. The
         * others need the cloud PC online. Server deletions are unpinned and their object ids and
         * PicStream compIds removed from local tables, and any server failure makes the result the
         * error message.
         */
        private String delCloudPhoto(ArrayList<? extends AdapterItem> delPhotoList, MainActivity activity, PinHelper pinHelper) {
            String msg;
            int msgId = 0;
            int delVideoCount = 0;

            if (activity == null || delPhotoList == null || delPhotoList.size() <= 0) {
                return activity.getString(R.string.psn_action_error);
            }

            ArrayList<String> objectIdList = new ArrayList<String>();
            ArrayList<String> psCompIdList = new ArrayList<String>();
            ArrayList<AdapterItem> needUnPinlist = new ArrayList<AdapterItem>();
            CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
            CcdiClient client = activity.getCcdiClient();
            String cloudPCId = String.valueOf(activity.getCloudPCId());
            String sessionId = String.valueOf(GlobalPreferencesManager.getLong(activity, "cloud_user_id",
                    -32238L));

            boolean isCloudPCOnline = false;
            int IOACstate = mFragActivity.getCloudState();
            if ((IOACstate == 2)
                    || (IOACstate == 3)) {
                isCloudPCOnline = true;
            }

            if (client == null) {
                return activity.getString(R.string.psn_action_error);
            }

            int ret = -1;
            try {
                ret = client.getLocalHttpInfo(info);
            }
            catch (AcerCloudException e) {
                L.e(TAG, "AcerCloudException: " + e.getMessage());
                e.printStackTrace();
            }

            PcsManager pcsMgr = null;
            try {
                //current set default TitleId
                pcsMgr = new MediaObjectBuilder(activity).setCcdiClient(activity.getCcdiClient()).setTitleId("0000000602000002").buildPcsManager();
            }
            catch (AcerCloudIllegalStateException e) {
                L.e(TAG, "AcerCloudException: " + e.getMessage());
                e.printStackTrace();
            }

            Uri psUrl = CloudMediaManager.getPicStreamIndexUri(mFragActivity);
            
            DatasetAccessHttpClient httpClient = new DatasetAccessHttpClient(info, sessionId, "/media_rf");
            
            // Without valid local HTTP info no item is processed, yet the unpin, table cleanup and
            // message steps below still run with empty lists.
            if (ret == 0 && info.isValid()) {
                for (AdapterItem item : delPhotoList) {
                    if (item != null) {
                        if (item.source == 2) {
                            AdapterPhotoItem photoItem = (AdapterPhotoItem) item;
                            if (photoItem.isPicstreamSyncingItem()) {
                                // remove picstream syncing item from PicStream and DB
                                boolean delsucc = deletePicstream(pcsMgr, photoItem, psUrl, psCompIdList);
                                if (delsucc) {

                                    if (!photoItem.isObjectIdNullOrEmpty()) {
                                        // The device id is read from global preferences; when it
                                        // reads as -1, meaning not stored, a fixed fallback id is
                                        // used to build the cloud table Uri.
                                        long cloudPcId = Sys.getCloudPCInfoInGlobalSP(activity, "cloud_pc_device_id", -1L);
                                        if (cloudPcId == -1L) {
                                            cloudPcId = 999999L;
                                        }

                                        Uri cloudUri = CloudMediaManager.getMediaTableUri(activity, 0, cloudPcId, 2);
                                        if (cloudUri == null) {
                                            continue;
                                        }
                                        CloudMediaManager.forceDeleteCloudDataByObjectId(activity, photoItem.objectId, cloudUri);
                                    }
                                    // For syncing items the compId, not the object id, is what
                                    // this list receives and what the later object-id cleanup and
                                    // count use.
                                    objectIdList.add(String.valueOf(photoItem.compId));
                                }
                                continue;
                            }

                            // Offline cloud state only skips regular items; syncing items above
                            // are handled regardless.
                            if (!isCloudPCOnline) {
                                L.e(TAG, "try TagEdit but cloud pc is offline, skip");
                                continue;
                            }

                            L.d(TAG, "item.objectId=" + item.objectId + ", cloudPCId=" + cloudPCId);
                            
                            if (httpClient.deleteMediaFile(item.objectId, cloudPCId, "photo")) {
                                Log.d(TAG, "psn_delete media file success");
                                objectIdList.add(item.objectId);

                                // unpin deleted item
                                if(item.status != 33) {
                                	item.checked = true;
                                	needUnPinlist.add(item);
                                }
                                
                                
                                if (item.mediaType == 2) {
                                    ++delVideoCount;
                                }
                                // After a successful cloud delete the PicStream copy is attempted
                                // too; its result does not affect the count.
                                deletePicstream(pcsMgr, photoItem, psUrl, psCompIdList);
                            }
                            else {
                                Log.d(TAG, "psn_action_error");
                                msgId = R.string.psn_action_error;
                            }
                        }
                    }
                }
            }

            if(needUnPinlist.size() > 0)
            	pinHelper.pinPhoto(needUnPinlist, false, null);
            
            Uri uri = activity.getCloudMediaUri();
            if (uri != null) {
                CloudMediaManager.deleteCloudDataByObjectIds(activity, objectIdList, uri);
            }

            Uri psIndex = CloudMediaManager.getPicStreamIndexUri(mFragActivity);
            CloudMediaManager.deletePicStreamByCompIds(activity, psCompIdList, psIndex);

            if (msgId == 0) {
                msg = getDeleteMsg(activity, objectIdList.size(), delVideoCount);
            }
            else {
                msg = activity.getString(msgId);
            }

            return msg;
        }

        /**
         * Deletes one item's full-resolution PicStream entry, adding its compId to psCompIdList
         * and returning true on success. A null pcsMgr, a false server result or an
         * AcerCloudException all return false and leave the list unchanged.
         */
        private boolean deletePicstream(PcsManager pcsMgr, AdapterPhotoItem photoItem, Uri psIndexUri, ArrayList<String> psCompIdList) {
            boolean ret = false;

            if (pcsMgr != null) {
                try {
                    // look up the PicStream title when the item has none
                    String picstreamTitle = photoItem.ptitle;
                    if (picstreamTitle == null) {
                        String where = "comp_Id" + "=?";
                        String[] whereArgs = new String[] { String.valueOf(photoItem.compId) };
                        // When the item has no title, the PicStream index is queried by comp_Id;
                        // if several rows match, the title of the last row is the one kept.
                        Cursor c = mFragActivity.getContentResolver().query(psIndexUri, null, where, whereArgs, null);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                do {
                                    picstreamTitle = c.getString(c.getColumnIndexOrThrow("title"));
                                } while (c.moveToNext());
                                Log.d(TAG, "title=" + picstreamTitle);
                            }
                            c.close();
                        }
                        
                    }

                    Log.d(TAG, "deleteFullResItem photoItem.compId=" + photoItem.compId + ", picstreamTitle=" + picstreamTitle);
                    boolean hr = pcsMgr.deleteFullResItem(picstreamTitle, photoItem.compId);

                    if (hr) {
                        Log.d(TAG, "deleteFullResItem hr =" + hr);
                        psCompIdList.add(photoItem.compId);
                        ret = true;
                    }
                }
                catch (AcerCloudException e) {
                    Log.d(TAG, "deleteFullResItem e =" + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            else {
                Log.d(TAG, "pcsMgr = null");
            }

            return ret;
        }

        /**
         * Deletes the virtual albums one at a time, turning MyAlbumManager's asynchronous callback
         * into a blocking wait. It stops at the first failed album. Success reports the full list
         * size even though albums before a failure stay deleted. An empty list keeps the initial
         * false result and yields the error message.
         */
        private String delCloudAlbum(ArrayList<? extends AdapterItem> delPhotoList, MainActivity activity, MyAlbumManager myAlbumManager) {
            String msg = null;
            // synchronize delete virtual album
            for (AdapterItem item : delPhotoList) {
                synchronized (mDeleteAlbumMutex) {
                    // The done flag is reset before each request so the wait below cannot be
                    // satisfied by the previous album's callback.
                    mDeleteAlbumDone = false;
                }
                myAlbumManager.deleteVirtualAlbum(activity.getCloudPCId(), item.collectionId, new MyAlbumManager.DeleteVirtaulAlbumCallback() {

                    @Override
                    public void result(boolean isSuccess, String albumName, String albumId) {
                        // The callback may run on another thread; setting the flags and notifying
                        // under the same lock pairs it with the waiting loop.
                        synchronized (mDeleteAlbumMutex) {
                            mDeleteAlbumResult = isSuccess;
                            mDeleteAlbumDone = true;
                            mDeleteAlbumMutex.notify();
                        }
                    }

                });

                synchronized (mDeleteAlbumMutex) {
                    try {
                        // Looping on the flag covers a callback that fires before wait() is
                        // reached and any spurious wakeup. An interrupt leaves the loop with
                        // whatever result was last stored.
                        while (!mDeleteAlbumDone) {
                            mDeleteAlbumMutex.wait();
                        }
                    }
                    catch (InterruptedException e) {
                        Log.e(TAG, "deleteVirtualAlbum wait() InterruptedException: " + e.getMessage());
                    }
                }

                if (!mDeleteAlbumResult) {
                    break;
                }
            }

            if (mDeleteAlbumResult) {
                msg = activity.getString(R.string.delete_item_message, delPhotoList.size());
            }
            else {
                msg = activity.getString(R.string.psn_action_error);
            }

            return msg;
        }

        /**
         * Deletes items by their url path. In PicStream mode rows are collected for removal from
         * the PicStream content table and the CRS thumbnail keyed by url is dropped. Otherwise the
         * media store entry and local thumbnail go. The file on disk is removed in both modes, and
         * every non-null item counts as deleted.
         */
        private String delLocalPhoto(ArrayList<? extends AdapterItem> delPhotoList, MainActivity activity, boolean isPicStream) {

            ArrayList<Long> delIdList = new ArrayList<Long>();
            int delCount = 0;
            int delVideoCount = 0;
            for (AdapterItem item : delPhotoList) {
                if (item != null) {
                    ++delCount;
                    if (isPicStream) {
                        delIdList.add(item.id);
                        mThumbsManager.deleteCRSthumbnail(item.url);
                    }
                    else {
                        // Videos are only distinguished outside PicStream mode, so PicStream
                        // deletions are reported as photos.
                        if (item.mediaType == 2) {
                            MediaStoreAccess.deleteVideoFromMediaStore(activity.getContentResolver(), item.url);
                            ++delVideoCount;
                        }
                        else {
                            MediaStoreAccess.deletePhotFromMediaStore(activity.getContentResolver(), item.url);
                        }
                        mThumbsManager.deleteLocalThumbnail(item.id);
                    }
                    File apkFile = new File(item.url);
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                }
            }

            if (delIdList.size() > 0) {
                // delete from picstream content table
                Uri uri = PicStreamDBManager.getContentTableUri(activity);

                // Without the content table Uri the error message is returned, although files and
                // thumbnails are already gone by this point.
                if (uri != null) {
                    PicStreamDBManager.removeDBItem(activity, uri, delIdList);
                }
                else {
                    return activity.getString(R.string.psn_action_error);
                }
            }

            return getDeleteMsg(activity, delCount, delVideoCount);
        }

        /**
         * Removes shared photos through AcerShareManager: sort type 8 calls unshareAll and sort
         * type 7 calls deleteShareFiles, each for the whole list at once. The count is all or
         * nothing, so a failed call reports zero. Any other sort type deletes nothing and also
         * counts zero.
         */
        private String delSharePhoto(ArrayList<? extends AdapterItem> delPhotoList, MainActivity activity,
                AcerShareManager acerShareManager, int sortType) {
            String msg = null;
            int delCount = 0;
            int delVideoCount = 0;

            if (activity == null || delPhotoList == null || delPhotoList.size() <= 0) {
                return activity.getString(R.string.psn_action_error);
            }

            // delete shared photos or albums
            if (acerShareManager != null) {
                ArrayList<AdapterPhotoItem> photoItems = new ArrayList<AdapterPhotoItem>();
                for (AdapterItem sharePhoto : delPhotoList) {
                    AdapterPhotoItem photoItem = (AdapterPhotoItem) sharePhoto;
                    photoItems.add(photoItem);
                    // Videos are counted before the server call, so the video count reflects the
                    // request rather than the outcome.
                    if (sharePhoto.mediaType == 2) {
                        ++delVideoCount;
                    }
                }

                boolean delResult = false;
                if (sortType == 8) {
                    delResult = acerShareManager.unshareAll(photoItems);
                    delCount = delResult ? photoItems.size() : 0;
                }
                else if (sortType == 7) {
                    delResult = acerShareManager.deleteShareFiles(photoItems);
                    delCount = delResult ? photoItems.size() : 0;
                }

            }

            // Sort type 7 reports the hidden-items message with the count; for example three items
            // removed gives that string formatted with 3. Every other type uses the photo and
            // video delete message.
            if (sortType == 7) {
            	msg = getDeleteMsgForShareWithMe(activity, delCount);
            } else {
            	msg = getDeleteMsg(activity, delCount, delVideoCount);
            }

            return msg;
        }
    }

    /**
     * Returns the distinct non-null collectionIds of the list, or null when the list is null,
     * empty or has none. The HashSet drops duplicates, so the result order is not the list order.
     */
    private static ArrayList<String> getBucketIdList(ArrayList<? extends AdapterItem> delAlbumList) {
        ArrayList<String> idList = null;
        if (delAlbumList != null && delAlbumList.size() > 0) {
            HashSet<String> buckidList = new HashSet<String>();
            for (AdapterItem item : delAlbumList) {
                if (item != null && item.collectionId != null) {
                    buckidList.add(item.collectionId);
                }
            }
            if (buckidList.size() > 0) {
                idList = new ArrayList<String>();
                idList.addAll(buckidList);
                buckidList.clear();
            }
        }
        return idList;
    }

    /**
     * Collects the non-null shareAlbumIds, casting each element to AdapterAlbumItem. It returns
     * null for a null or empty list and an empty list when no id is present.
     */
    private static ArrayList<String> getShareAlbumIdList(ArrayList<? extends AdapterItem> AlbumList){ 
        ArrayList<String> ret  = null; 
        if(AlbumList != null && AlbumList.size() > 0){ 
            ret = new ArrayList<String>(); 
            for( AdapterItem album : AlbumList){ 
                AdapterAlbumItem albumItem =  (AdapterAlbumItem) album; 
                if( albumItem != null && albumItem.shareAlbumId != null) 
                    ret.add(albumItem.shareAlbumId); 
            } 
        }
        return ret; 
    }
    
    /**
     * Builds the delete result text from the totals, where delVideoCount is the part of delCount
     * that were videos. Examples: delCount 1 with no video gives the single message; 5 with 2
     * videos gives the three-photo message followed by ", " and the two-video message; 3 with 3
     * videos gives the video-only text. When delVideoCount exceeds delCount no branch matches and
     * null is returned.
     */
    private static String getDeleteMsg(MainActivity activity, int delCount, int delVideoCount) {

        String msg = null;

        if (delVideoCount == 0) {
            if (delCount == 1) {
                msg = activity.getString(R.string.message_delete_complete_single);
            }
            else {
                msg = activity.getString(R.string.message_delete_complete_multiple, delCount);
            }
        }
        else if (delCount > delVideoCount) {
            // Photos are whatever is left after videos; with delCount 4 and delVideoCount 3 this
            // is 1, so the single-photo string is joined with the three-video string.
            int delPhotoCount = delCount - delVideoCount;
            if (delPhotoCount == 1) {
                msg = activity.getString(R.string.message_delete_complete_single);
            }
            else {
                msg = activity.getString(R.string.message_delete_complete_multiple, delPhotoCount);
            }

            String videoMsg;
            if (delVideoCount == 1) {
                videoMsg = activity.getString(R.string.message_delete_video_complete_single);
            }
            else {
                videoMsg = activity.getString(R.string.message_delete_video_complete_multiple, delVideoCount);
            }

            msg = msg.concat(", " + videoMsg);
        }
        else if (delCount == delVideoCount) {
            if (delVideoCount == 1) {
                msg = activity.getString(R.string.message_delete_video_complete_single);
            }
            else {
                msg = activity.getString(R.string.message_delete_video_complete_multiple, delCount);
            }
        }
        return msg;

    }
    
    /**
     * Formats the share-with-me hidden items message with the given count.
     */
    private static String getDeleteMsgForShareWithMe(Activity activity, int count) {
		return activity.getString(R.string.hidden_items_message, count);
	}

    /**
     * Copies each existing source file into the PicStream folder under a name that does not
     * collide. It always posts MSG_MENU_ACTION_SAVE_CRS_PHOTO with the copied paths, which may be an empty list.
     */
    private static class SaveOriginalFileThread extends Thread {

        /**
         * Source paths to copy, as collected from the checked items' thumbUrl.
         */
        private ArrayList<String> mSrcFiles;
        private Handler mHandler;

        public SaveOriginalFileThread(ArrayList<String> srcFiles, Handler handler) {
            mSrcFiles = srcFiles;
            mHandler = handler;
        }

        @Override
        public void run() {
            String dirName = Def.ACERCLOUD_PICSTREAM_FOLDER;
            ArrayList<String> newFiles = new ArrayList<String>();
            // Missing source files and failed copies are skipped silently; only successful
            // destinations reach the posted list.
            for (String fileName : mSrcFiles) {
                File srcFile = new File(fileName);
                if (srcFile.exists()) {
                    // Keeps the text after the last "/", so "/a/b/img.jpg" becomes "img.jpg",
                    // which is appended to the PicStream folder path.
                    String file = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                    String destFile = dirName + file;
                    destFile = checkFileNameExists(destFile);
                    if (Sys.copyFile(fileName, destFile)) {
                        newFiles.add(destFile);
                    }
                }
            }

            // Posted even when nothing was copied, so the handler always receives a list, possibly
            // empty, as obj.
            mHandler.sendMessage(mHandler.obtainMessage(Def.MSG_MENU_ACTION_SAVE_CRS_PHOTO, 0, 0, newFiles));
        }

        /**
         * Returns filePath unchanged if no file exists there; otherwise prefixes the file name
         * with "copy_" until the name is free. For example, with "dir/img.jpg" and
         * "dir/copy_img.jpg" both taken, the result is "dir/copy_copy_img.jpg".
         */
        private String checkFileNameExists(String filePath) {
            String newFile = filePath;
            File file = new File(filePath);
            if (file.exists()) {
                do {
                    String fileName = newFile.substring(newFile.lastIndexOf("/") + 1, newFile.length());
                    String dirName = newFile.substring(0, newFile.lastIndexOf("/") + 1);
                    newFile = dirName + "copy_" + fileName;
                    file = new File(newFile);

                } while (file.exists());
            }

            return newFile;
        }
    }
}
