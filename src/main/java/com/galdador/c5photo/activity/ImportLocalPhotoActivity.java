/*
 * Shows a grid of local camera photos that the cloud media table does not list yet, lets the user
 * check photos, and hands the checked file paths to an upload service before finishing. onCreate
 * builds the grid and starts SDK initialization. onStart sets up the multi-select action bar,
 * creates a thumbnail downloader with a fresh time token and launches a background query whose
 * result replaces mAdapterList on the UI thread. The adapter requests missing thumbnails through
 * triggerDownload, and mHandler draws each arriving bitmap into its cell only if the token still
 * matches and the cell is on screen. Selection state lives in each item's checked flag, and
 * updateSelectedText keeps the title count and the add button in step with it.
 */
package com.galdador.c5photo.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.service.UploadLocalPhotoService;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.utility.Product;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class ImportLocalPhotoActivity extends ActionBarActivity {
    /**
     * Besides tagging logs, this final field is the lock for the synchronized blocks in
     * triggerDownload and mHandler, so both blocks lock the one String object held by this
     * activity.
     */
    private final String TAG = ImportLocalPhotoActivity.class.getSimpleName();

    private UploadManager mUploadManager = null;
    private GridView mGridView = null;
    private LayoutInflater mInflater;
    private LocalPhotoAdapter mListitemAdapter;
    /**
     * The single backing list shared by the adapter, the handler and every selection action. It is
     * created empty in onCreate and refilled in place by onPostExecute, so references to it stay
     * valid.
     */
    private ImageArrayList<AdapterPhotoItem> mAdapterList;
    private ImageDownloader mImageDownloader = null;
    private Button mAddToCloudBtn = null;
    private DataAccessService mDataAccessService;
    private CcdiClient mCcdiClient;
    /**
     * Set to the current time on every onStart and passed to each download callback. The handler
     * compares msg.arg2 with this value cast to int, so a bitmap requested before the latest start
     * is ignored.
     */
    private long mTimeToken = 0;
    private boolean isCcdiInit = false;
    /**
     * Read only in the SDK init callback, where a true value makes a successful init replay the
     * add-to-cloud click.
     */
    private boolean isWaitingUpload = false;

    /**
     * Handler message whose obj is a Boolean; true uploads the checked items through UploadManager
     * and finishes, false is only logged.
     */
    private static final int MESSAGE_ENABLE_RESULT = 999;

    //multiselection
    private QuickActionPopupWindow mQPopupWindow;
    private TextView mTextSelected;
    private View mButtonCancel;
    private View mButtonSelected;

    //query local media
    private String mExtCameraBucketIds;
    /**
     * Keeps only rows with a non-null, non-empty file path, so each item's url read from DATA
     * names a file. getCameraSelection appends it to the bucket filter.
     */
    private static final String SELECTION_LOCAL_SKIP_INVALID_DATA =
            Images.ImageColumns.DATA + " IS NOT null"
                    + " AND " + Images.ImageColumns.DATA + " <> ''";
    /**
     * Newest photos first; photos with equal dates are ordered by title without regard to case.
     */
    private static final String ORDER_BY_LOCAL_DATE_DESC =
            Images.ImageColumns.DATE_TAKEN + " DESC, LOWER(" + Images.ImageColumns.TITLE + ") ASC";
    /**
     * Column order must match LocalColumnIndex; reordering one without the other makes
     * doInBackground read the wrong columns.
     */
    private static final String[] PROJECTION_LOCAL_PHOTO = {
            Images.Media.BUCKET_DISPLAY_NAME,
            Images.ImageColumns._ID,
            Images.Media.TITLE,
            Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            Images.Media.SIZE,
            Images.Media.MIME_TYPE,
            Images.Media.DATE_TAKEN,
            Images.Media.BUCKET_ID
    };
    /**
     * Cursor positions into PROJECTION_LOCAL_PHOTO, used when each row is read into an
     * AdapterPhotoItem.
     */
    private static class LocalColumnIndex {
        public static final int BUCKET_DISPLAY_NAME = 0;
        public static final int ID = 1;
        public static final int TITLE = 2;
        public static final int DISPLAY_NAME = 3;
        public static final int DATA = 4;
        public static final int SIZE = 5;
        public static final int MIME_TYPE = 6;
        public static final int DATE_TAKEN = 7;
        public static final int BUCKET_ID = 8;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mCcdiClient must be created before initSDK, which calls into it, and mAdapterList and
        // mInflater must exist before setAdapter because getCount and getView read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_local_activity);


        mCcdiClient = new CcdiClient(this);
        initSDK();
        mUploadManager = new UploadManager(this);
        mAdapterList = new ImageArrayList<>();
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mListitemAdapter = new LocalPhotoAdapter();
        mGridView = (GridView) findViewById(R.id.id_gridview);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AdapterPhotoItem item = mAdapterList.get(i);
                item.checked = !item.checked;
                updateSelectedText();
                mGridView.invalidateViews();
            }
        });
        mGridView.setAdapter(mListitemAdapter);
        // Scroll state is taken before setGridLayoutParam changes the grid and restored
        // afterwards, so the layout change does not reset the position.
        Parcelable scrollInfo = mGridView.onSaveInstanceState();
        AdapterPhotoItem.setGridLayoutParam(this, mGridView);
        if (scrollInfo != null)
            mGridView.onRestoreInstanceState(scrollInfo);

        mAddToCloudBtn = (Button) findViewById(R.id.add_photo_btn);
        mAddToCloudBtn.setOnClickListener(mAddToCloudClickListener);

        // Read later on the background thread by getCameraSelection; when null, only the default
        // camera bucket is queried.
        mExtCameraBucketIds = Product.getDefaultExtCameraAlbumIds(this);
    }

    @Override
    protected void onStart() {
        // Runs on every return to the foreground. onStop finalizes and clears the downloader, so
        // it is rebuilt here, a new token is taken and the photo list is queried again.
        super.onStart();
        enterMultiSelect();
        mImageDownloader = new ImageDownloader(this, true,
                2, 0, 5);
        mImageDownloader.setThumbCropType(1);
        float density = Graphic.getDensity(this);
        // Thumbnails are square, 148 dp on phones and 180 dp on tablets, converted to pixels; at
        // density 2.0 a phone gets 296 by 296.
        if (Sys.isPhone(this)) {//Phone
            mImageDownloader.setThumbResolutionSize((int) (148 * density), (int) (148 * density));
        } else {//Tablet
            mImageDownloader.setThumbResolutionSize((int) (180 * density), (int) (180 * density));
        }
        // The token is set before queryLocalPhoto so that downloads started for the new list carry
        // the new token.
        mTimeToken = System.currentTimeMillis();
        ImageDLCallback.setToken(mTimeToken);
        queryLocalPhoto();
    }

    @Override
    protected void onDestroy() {
        // SDK teardown errors are only printed, and isCcdiInit is cleared whether or not deInitSDK
        // succeeded.
        super.onDestroy();

        if (mCcdiClient != null) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
            isCcdiInit = false;
        }
    }

    /**
     * Starts SDK initialization with a listener. Result 0 marks the SDK ready, replays a pending
     * add click when isWaitingUpload is set, then fetches DataAccessService and leaves it null on
     * failure, which makes the add listener skip event reporting. Other results besides the one
     * handled below are ignored. Exceptions thrown while starting init are only printed.
     */
    private void initSDK() {
        try {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int result) {
                    if (result == 0) {
                        isCcdiInit = true;
                        if (isWaitingUpload) {
                            mAddToCloudClickListener.onClick(null);
                        }
                        try {
                            mDataAccessService = mCcdiClient.getDataAccessService();
                        } catch (AcerCloudIllegalStateException e) {
                            Log.e(TAG, "init DataAccessService fail :" + e.getMessage());
                            mDataAccessService = null;
                        }
                    } else if (result == -8) {
                        // storage permission denied
                        MainActivity.showStoragePermissionDeniedDialog(ImportLocalPhotoActivity.this);
                    }
                }
            }, false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The query runs only when WRITE_EXTERNAL_STORAGE is granted; otherwise the list keeps its
     * current contents, which is empty on the first start. The Object argument is not read by
     * doInBackground.
     */
    private void queryLocalPhoto() {
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            new QueryLocalPhoto().execute(new Object());
        }
    }

    /**
     * Replaces the action bar's logo, home and title with a custom bar holding the selected-count
     * title, a cancel button and a select-all menu. It must run before the first
     * updateSelectedText, which reads mTextSelected assigned here, so onStart calls it before
     * queryLocalPhoto.
     */
    private void enterMultiSelect() {
        View mMultiSelectView = getLayoutInflater().inflate(R.layout.action_multiselect, null);
        ActionBar actionBar = getSupportActionBar();
        // The first call clears only the three masked flags; the second then sets SHOW_CUSTOM as
        // the whole option set.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_action_base_1));
        actionBar.setCustomView(mMultiSelectView);
        mTextSelected = (TextView) mMultiSelectView.findViewById(R.id.spinner_title);
        mButtonCancel = mMultiSelectView.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes with RESULT_OK, the same result code the add button returns.
                ImportLocalPhotoActivity.this.setResult(RESULT_OK);
                ImportLocalPhotoActivity.this.finish();
            }
        });
        mButtonSelected = mMultiSelectView.findViewById(R.id.layout_spinner);
        mButtonSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap and offers one entry: Deselect all if any item
                // is checked, otherwise Select all.
                mQPopupWindow = new QuickActionPopupWindow(v);
                mQPopupWindow.setAnimStyle(6);
                boolean isSelectAny = false;
                for (AdapterPhotoItem item : mAdapterList) {
                    if (item.checked) {
                        isSelectAny = true;
                        break;
                    }
                }
                if (isSelectAny) {
                    mQPopupWindow.addActionItem(createActionItem(R.string.deselect_all));
                } else {
                    mQPopupWindow.addActionItem(createActionItem(R.string.select_all));
                }
                mQPopupWindow.show();
            }
        });
        updateSelectedText();
    }

    /**
     * Action ids are the string resource ids given by createActionItem, which is why the cases
     * switch on R.string values. After either case the grid is redrawn and the count refreshed.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
        @Override
        public void onClick(View quickActionItem, int quickActionId, int actionItemId) {
            mQPopupWindow.dismiss();
            switch (quickActionId) {
                case R.string.select_all: {
                    for (AdapterPhotoItem photoItem : mAdapterList) {
                        photoItem.checked = true;
                    }
                    mGridView.invalidateViews();
                    break;
                }
                case R.string.deselect_all: {
                    for (AdapterPhotoItem photoItem : mAdapterList)
                        photoItem.checked = false;
                    mGridView.invalidateViews();
                    break;
                }
                default: {
                    break;
                }
            }
            updateSelectedText();
        }
    };

    /**
     * The resource id serves both as the title text and as the action id the click listener
     * switches on.
     */
    private QuickActionItem createActionItem(int id) {
        QuickActionItem quickItem = new QuickActionItem();
        CharSequence text = getText(id);
        quickItem.setTitle(text.toString());
        quickItem.setId(id);
        quickItem.setOnClickListener(mQuickItemClickListener);
        return quickItem;
    }

    /**
     * Collects paths of checked items with a non-empty url in list order, starts
     * UploadLocalPhotoService with them, shows a toast with the count and reports an event when
     * the data service exists. It then finishes with RESULT_OK whether or not anything was sent.
     * With three items checked and one empty url, two paths are sent and the toast says 2.
     */
    private View.OnClickListener mAddToCloudClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ArrayList<String> tempPaths = new ArrayList<>();
            for (AdapterPhotoItem photoItem : mAdapterList) {
                if (photoItem.checked && !TextUtils.isEmpty(photoItem.url)) {
                    tempPaths.add(photoItem.url);
                }
            }
            if (tempPaths.size() > 0) {
                Intent i = new Intent(ImportLocalPhotoActivity.this, UploadLocalPhotoService.class);
                // Limits the intent to this app's package.
                i.setPackage(getPackageName());
                i.putExtra("action", 1);

                // The service receives the paths as a String array under the "local_photo_paths"
                // extra, along with action 1.
                String[] paths = new String[tempPaths.size()];
                for (int j = 0; j < paths.length; j++)
                    paths[j] = tempPaths.get(j);

                i.putExtra("local_photo_paths", paths);
                startService(i);
                if (paths.length > 0)
                    Toast.makeText(ImportLocalPhotoActivity.this, getString(R.string.photos_uploading, paths.length), Toast.LENGTH_SHORT).show();
                // Reports the brand and the number of paths uploaded, only when initSDK obtained
                // the data service.
                if (mDataAccessService != null) {
                    HashMap<String, String> info = new HashMap<>(2);
                    info.put("deviceBrand", Build.BRAND);
                    info.put("photoUploadVolume", Integer.toString(paths.length));
                    mDataAccessService.reportEvent("appEventTracking",
                            "photo_upload", info);
                }
            } else {
                Log.e(TAG, "error! no any local photo path");
            }
            setResult(RESULT_OK);
            ImportLocalPhotoActivity.this.finish();
        }
    };

    /**
     * Uploads through UploadManager instead of the service intent; it is reached from the
     * MESSAGE_ENABLE_RESULT case in mHandler. A null or empty list, or one with no checked item
     * that has a path, starts nothing. The cloud PC id comes from global preferences with -1 as
     * the fallback.
     */
    private void addLocalToCloud(ArrayList<AdapterPhotoItem> photoIems) {
        if (photoIems == null || photoIems.size() <= 0) {
            return;
        }

        ArrayList<String> tempPaths = new ArrayList<>();
        for (AdapterPhotoItem photoItem : photoIems) {
            if (photoItem.checked && !TextUtils.isEmpty(photoItem.url)) {
                tempPaths.add(photoItem.url);
            }
        }

        long cloudPcId = -1;
        if (tempPaths.size() > 0) {
            cloudPcId = Sys.getCloudPCInfoInGlobalSP(this,
                    "cloud_pc_device_id", -1L);
            mUploadManager.startUploadService(1,
                    cloudPcId, tempPaths.toArray(new String[tempPaths.size()]), false, false);
        }
    }

    /**
     * Counts checked items on each call and formats the resource pattern with the count as
     * argument {0}, so four checked items fill the pattern with 4. The add button is enabled only
     * when the count is above zero.
     */
    private void updateSelectedText() {
        int count = 0;
        for (AdapterPhotoItem photoItem : mAdapterList) {
            if (photoItem.checked) {
                count++;
            }
        }
        MessageFormat fmt = new MessageFormat(getString(R.string.multi_select_title_item_selected));
        Object[] object = new Object[]{new Integer(count)};
        mTextSelected.setText(fmt.format(object));
        if (count == 0) {
            mAddToCloudBtn.setEnabled(false);
        } else {
            mAddToCloudBtn.setEnabled(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mImageDownloader != null) {
            mImageDownloader.finalize();
            mImageDownloader = null;
        }
    }

    /**
     * Returns false when there is no downloader or the position is past the list end, and true
     * otherwise, whether or not a download starts. A download is requested only when the item's
     * bitmap is missing or recycled and its source is 1, which every item from the query has. The
     * callback carries the item, position, token and mHandler, so the bitmap comes back as a
     * handler message. The list is read under the TAG lock shared with the handler.
     */
    private boolean triggerDownload(int position) {
        boolean isVisible = false;
        boolean mRequiredDownload = false;
        int size = 0;
        synchronized (TAG) {
            if (mAdapterList != null) {
                size = mAdapterList.size();
            }

            if (mImageDownloader == null || position >= size)
                return isVisible;

            // check if need to download
            AdapterPhotoItem newItem = mAdapterList.get(position);
            if (newItem != null && (newItem.bitmap == null || newItem.bitmap.isRecycled())) {
                if (position < mAdapterList.size())
                    mRequiredDownload = true;
            }
            L.e(TAG, "req is " + mRequiredDownload);

            if (mRequiredDownload) {
                ImageDLCallback callBack = new ImageDLCallback(newItem, position, mTimeToken, mHandler);
                // The cache source is derived from the item's source and media type, which the
                // query sets to 1 and 0.
                int cachedSource = Def.getImageDownloadSource(newItem.source, newItem.mediaType);
                if (newItem.source == 1) {
                    L.e(TAG, "to download local thumbnail, id is " + newItem.id);
                    mImageDownloader.download(newItem.url, newItem.objectId, newItem.id, callBack, cachedSource);
                }
            }
            isVisible = true;
        }
        return isVisible;
    }

    /**
     * Created on the thread that constructs the activity, so messages are handled on the UI thread
     * where the grid views may be touched.
     */
    Handler mHandler = new Handler() {
        /*
         * notify the Image is downloaded
         */
        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive after finish has begun are dropped.
            if (isFinishing())
                return;

            switch (msg.what) {
                // Carries a thumbnail: arg1 is the grid position, arg2 the token and obj either an
                // ImageDLItem holding the bitmap or a Bitmap itself.
                case 3003: {
                    final int index = msg.arg1;
                    // The list may have been replaced with a shorter one since the request, so
                    // positions past its end are skipped.
                    if (index >= mAdapterList.size())
                        break;
                    AdapterPhotoItem item = (AdapterPhotoItem) mAdapterList.get(index);
                    // Besides the token, the item must still have views bound by getView, the
                    // bitmap must be usable and the position must lie between the first and last
                    // visible grid positions.
                    int token = msg.arg2;
                    synchronized (TAG) {
                        if (item == null || item.imageThumbnail == null || item.imageBackground == null)
                            break;
                        // check if need to refresh
                        if (token != (int) mTimeToken)
                            break;
                        // get the bitmap
                        Bitmap tmpBmp = null;
                        if (msg.obj instanceof ImageDLItem) {
                            tmpBmp = ((ImageDLItem) msg.obj).bitmap;
                        } else {
                            tmpBmp = (Bitmap) msg.obj;
                        }

                        if (tmpBmp == null || tmpBmp.isRecycled()) {
                            break;
                        }
                        // check if the view is still visible
                        if ((index < mGridView.getFirstVisiblePosition())
                                || index > mGridView.getLastVisiblePosition()) {
                            break;
                        }
                        L.e(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED: item.id: " + item.id);


                        // For positions other than 0 the views bound to the item by getView are
                        // drawn into directly. For position 0 the cell is found again as the grid
                        // child at index minus the first visible position, which is child 0 since
                        // the item passed the visibility check, and its views are rebound to the
                        // item.
                        if (index != 0) {
                            item.imageThumbnail.setImageBitmap(tmpBmp);
                            item.imageThumbnail.setVisibility(View.VISIBLE);
                            item.imageBackground.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.sel_gridview_item));
                        } else {
                            View v = mGridView.getChildAt(index - mGridView.getFirstVisiblePosition());
                            if (v != null) {
                                item.imageThumbnail = (ImageView) v.findViewById(R.id.id_PhotoThumb);
                                if (item.imageThumbnail != null) {
                                    item.imageThumbnail.setVisibility(View.VISIBLE);
                                    item.imageThumbnail.setImageBitmap(tmpBmp);
                                }
                                item.imageBackground = (ImageView) v.findViewById(R.id.img_sel);
                                item.imageBackground.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.sel_gridview_item));
                            }
                        }
                    }
                    break;
                }
                // Unboxes the Boolean; on false the activity stays open and only logs the failure.
                case MESSAGE_ENABLE_RESULT: {
                    Boolean enable = (Boolean) msg.obj;
                    if (enable) {
                        addLocalToCloud(mAdapterList);
                        ImportLocalPhotoActivity.this.setResult(RESULT_OK);
                        ImportLocalPhotoActivity.this.finish();
                    } else {
                        Log.e(TAG, "enable picstream failed!! import photo not work");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Reads mAdapterList directly; item ids are positions, so they change whenever the list is
     * replaced.
     */
    private class LocalPhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAdapterList == null ? 0 : mAdapterList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAdapterList == null ? null : (AdapterPhotoItem) mAdapterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new cell inflates the item layout, caches its children in a ViewHolder and sets the
         * status overlays once: all hidden except the check box. A reused cell keeps those
         * settings. Layout params are reapplied on every call, and the item is bound to the cell's
         * image views so the handler can draw into the cell now showing it. Without a usable
         * bitmap the cell shows a blank thumbnail and default background and asks for a download;
         * otherwise the bitmap is shown. The check box always reflects item.checked.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            boolean setdefault = false;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.photo_grid_view_item, null);
                holder.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_PhotoThumb);
                holder.imageBackground = (ImageView) convertView.findViewById(R.id.img_sel);
                holder.videoPlayButton = (ImageView) convertView.findViewById(R.id.id_VideoPlayButton);
                holder.videoPlayButton.setVisibility(View.GONE);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.waiting = (ImageView) convertView.findViewById(R.id.image_item_wait);
                holder.waiting.setVisibility(View.GONE);
                holder.imageCloud = (ImageView) convertView.findViewById(R.id.image_item_cloud);
                holder.imageCloud.setVisibility(View.GONE);
                holder.downloading = (ImageView) convertView.findViewById(R.id.image_item_progressing);
                holder.downloading.setVisibility(View.GONE);
                holder.waitingMask = (ImageView) convertView.findViewById(R.id.id_PhotoWaitingMask);
                holder.waitingMask.setVisibility(View.GONE);
                holder.imageError = (ImageView) convertView.findViewById(R.id.image_item_error);
                holder.imageError.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            convertView.setLayoutParams(AdapterPhotoItem.getGridLayoutParam(ImportLocalPhotoActivity.this, (GridView) parent));
            AdapterPhotoItem item = mAdapterList.get(position);

            Bitmap tempBmp = item.bitmap;
            if (tempBmp == null || tempBmp.isRecycled())
                setdefault = true;
            item.imageThumbnail = holder.imageThumbnail;
            item.imageBackground = holder.imageBackground;
            if (setdefault) {
                holder.imageThumbnail.setImageResource(android.R.color.transparent);
                holder.imageBackground.setImageResource(R.drawable.sel_gridview_item_default);
                triggerDownload(position);
            } else {
                holder.imageThumbnail.setImageBitmap(tempBmp);
            }

            AdapterItem.changeAlbumCheckBoxRes(holder.checkBox, item.checked);

            return convertView;
        }

        /**
         * Holds one cell's child views, stored as the cell's tag so reuse avoids repeated lookups.
         */
        class ViewHolder {
            public ImageView imageThumbnail;
            public ImageView imageBackground;
            public ImageView videoPlayButton;
            public ImageView imageCloud;
            public ImageView checkBox;
            public ImageView waiting;
            public ImageView downloading;
            public ImageView waitingMask;
            public ImageView imageError;
        }
    }

    /**
     * doInBackground first gathers the local ids the cloud media table already records, then
     * queries MediaStore for camera bucket images excluding those ids, newest first. onPostExecute
     * swaps the result into the shared list on the UI thread.
     */
    class QueryLocalPhoto extends AsyncTask<Object, Object, ArrayList<AdapterPhotoItem>> {

        @Override
        protected ArrayList<AdapterPhotoItem> doInBackground(Object... objects) {

            // The cloud PC id from global preferences selects the media table to read; 999999 is
            // used when the preference is absent.
            long cloudPcId = Sys.getCloudPCInfoInGlobalSP(
                    ImportLocalPhotoActivity.this,
                    "cloud_pc_device_id",
                    999999L);

            // get already in cloud local image ids
            Uri psnUri = CloudMediaManager.getMediaTableUri(
                    ImportLocalPhotoActivity.this,
                    0,
                    cloudPcId,
                    2);
            Cursor c;
            // Only rows with a positive local_id and a source column of 6 or 2 are taken as
            // already imported.
            String selection = "local_id > 0 AND (source=6 OR source=2)";
            c = getContentResolver().query(psnUri, new String[]{"local_id"},
                    selection, null, null);
            String exceptionStr = null;
            // Builds a comma-separated id list, such as "12, 40, 97" for three rows. It stays null
            // when no row matches, so the NOT IN clause is left out and no empty list is written
            // into SQL.
            if (c != null && c.moveToFirst()) {
                do {
                    if (exceptionStr == null) {
                        exceptionStr = String.valueOf(c.getLong(0));
                    } else {
                        exceptionStr += ", " + c.getLong(0);
                    }
                } while (c.moveToNext());
            }
            if (c != null)
                c.close();

            ArrayList<AdapterPhotoItem> localAdapterList = new ArrayList<>();
            // Reads mExtCameraBucketIds from the background thread; the field is set once in
            // onCreate.
            selection = getCameraSelection(mExtCameraBucketIds);

            // With the ids above the selection gains " AND _id NOT IN(12, 40, 97)".
            if (exceptionStr != null) {
                selection += " AND " + MediaStore.Images.Media._ID + " NOT IN("
                        + exceptionStr + ")";
            }

            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_LOCAL_PHOTO, selection,
                    null, ORDER_BY_LOCAL_DATE_DESC);
            // Each row becomes an enabled photo item with mediaType 0 and source 1, the source
            // that triggerDownload requires before it loads a thumbnail.
            if (c != null && c.moveToFirst()) {
                do {
                    AdapterPhotoItem item = new AdapterPhotoItem();
                    item.bucketName = c.getString(LocalColumnIndex.BUCKET_DISPLAY_NAME);
                    item.id = c.getLong(LocalColumnIndex.ID);
                    item.name = c.getString(LocalColumnIndex.TITLE);
                    item.photoFile = c.getString(LocalColumnIndex.DISPLAY_NAME);
                    item.url = c.getString(LocalColumnIndex.DATA);
                    item.size = c.getLong(LocalColumnIndex.SIZE);
                    item.mimeType = c.getString(LocalColumnIndex.MIME_TYPE);
                    item.localDateTaken = c.getLong(LocalColumnIndex.DATE_TAKEN);
                    // dateTaken is the display string made from the millisecond DATE_TAKEN value
                    // through AdapterPhotoItem's shared format.
                    item.dateTaken = AdapterPhotoItem.DATE_FORMAT.format(new Date(item.localDateTaken));
                    item.collectionId = c.getString(LocalColumnIndex.BUCKET_ID);
                    item.enabled = true;
                    item.mediaType = 0;
                    item.source = 1;

                    localAdapterList.add(item);
                } while (c.moveToNext());
            }
            if (c != null)
                c.close();
            return localAdapterList;
        }

        /**
         * Runs on the UI thread and replaces the current list before the grid is refreshed. Photos
         * that were checked stay checked.
         */
        @Override
        protected void onPostExecute(ArrayList<AdapterPhotoItem> localAdapterList) {
            // Checked ids come from the old list before it is cleared, and matching is by
            // MediaStore id. If ids 5 and 9 were checked and the new list holds 9 and 11, only 9
            // stays checked and the title shows one selected.
            HashSet<Long> checkedIds = new HashSet<>();
            for (AdapterPhotoItem item : mAdapterList) {
                if (item.checked)
                    checkedIds.add(item.id);
            }
            for (AdapterPhotoItem item : localAdapterList) {
                item.checked = checkedIds.contains(item.id);
            }
            // Clearing and refilling keeps the same list object that the handler, listeners and
            // adapter refer to.
            mAdapterList.clear();
            mAdapterList.addAll(localAdapterList);
            mListitemAdapter.notifyDataSetChanged();
            updateSelectedText();
        }
    }

    /**
     * Builds the MediaStore filter for camera buckets. The default bucket id is written as a
     * quoted literal, and the extra ids are appended as given, so the string must already be valid
     * list content. With a default id of 100 and extra ids "'200', '300'", the result is
     * "bucket_id IN ('100', '200', '300') AND " followed by the non-empty path filter.
     */
    private static String getCameraSelection(String extCameraPhotoBucketId) {

        String cameraSelection;
        int bucketIdDef = Product.getDefaultCameraAlbumId();
        String bucketIdColumn = Images.Media.BUCKET_ID;
        if (extCameraPhotoBucketId != null) {
            cameraSelection = bucketIdColumn + " IN ('" + bucketIdDef + "', "
                    + extCameraPhotoBucketId + ") AND "
                    + SELECTION_LOCAL_SKIP_INVALID_DATA;
        } else {
            cameraSelection = bucketIdColumn + " IN ('" + bucketIdDef + "') AND "
                    + SELECTION_LOCAL_SKIP_INVALID_DATA;
        }

        return cameraSelection;
    }
}
