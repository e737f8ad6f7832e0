/*
 * Shows a drop-down popup under an anchor view that lists DLNA devices of one kind (servers or
 * renderers) and lets the user pick one. Each show() sends a search broadcast, then
 * createActionList builds the rows: a fixed first row for the local library, an optional
 * non-clickable header row, then the stored devices sorted by name. Each row's tag is its index
 * into mActionList, which the click listener uses to look up the chosen device and record its uuid
 * as the current selection. Device icons load through an ImageDownloader and arrive on mHandler,
 * and dismissing clears the list and the rows so the next show starts empty.
 */
package com.galdador.cloudmediacorelib.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.ui.QuickPopupWindow;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class DLNAPopupWindow extends QuickPopupWindow {
    private static final String TAG = "DMSPopupWindow";
    /**
     * Static, so the chosen server uuid is shared by every instance, while mDmrDeviceId below is
     * kept per instance; TAG means the first (local library) row is the selection.
     */
    private static String mDmsDeviceId = TAG;
    /**
     * True when at least one device was counted. It puts the header row at index 1 and moves
     * device rows to start at index 2.
     */
    private boolean mAddFakeItem;
    private ImageDownloader mImageDownloader;
    private NetworkUtility mNetworkUtility = null;
    private int mLabStringId = 0;
    private int mLabIconId = 0;
    private String mDmrDeviceId = TAG;
    /**
     * True only when this popup made its own downloader, so the dismiss listener finishes just
     * downloaders it owns.
     */
    private boolean mStandAlontDownloader = false;
    private OnDeviceItemClickListener mListener;
    private Context mContext;
    private LayoutInflater mInflater;
    protected DBManager mDBManager;
    protected final View mRootView;
    protected ViewGroup mTrack;
    private boolean mIsDms;
    private int mAppType;
    private int mDeviceType; // 1: DMS; 2: DMR
    /**
     * Counted over all rows in mActionList, including the first row and the header row, not just
     * devices.
     */
    private static final int MAX_ITEM_COUNT_IN_VIEW = 6;
    /**
     * Popup height cap in density-independent units, multiplied by the screen density in show().
     */
    private static final int MAX_HEIGHT = 175;

    public DLNAPopupWindow(View InAnchorView, DBManager DBMgr, int MyLabStringId,
            int MyLabIconId, boolean bIsDms, int appType) {
        super(InAnchorView);
        mContext = InAnchorView.getContext();
        mNetworkUtility = new NetworkUtility(mContext);
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDBManager = DBMgr;
        mRootView = mInflater.inflate(R.layout.dms_popup_menu, null);
        setContentView(mRootView);
        setOnDismissListener(mOnDismissListener);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.quick_action_tracks);
        mLabStringId = MyLabStringId;
        mLabIconId = MyLabIconId;
        mIsDms = bIsDms;
        mAppType = appType;
        // The device type is passed to every DBManager query: 1 selects servers, 2 renderers.
        if (bIsDms) {
            mDeviceType = 1;
        } else {
            mDeviceType = 2;
        }
    }

    @Override
    protected void onCreate() {
    }

    @Override
    protected void onShow() {
    }

    /**
     * Resets the shared server selection so the first row shows as selected again.
     */
    static public void initSelectedBtn() {
        mDmsDeviceId = TAG;
    }

    public void initDmrSelectedBtn() {
        mDmrDeviceId = TAG;
    }

    static public String getDefaultItem() {
        return TAG;
    }

    /**
     * Must run before show() with devices present, because getDeviceView downloads device icons
     * through mImageDownloader. Passing null makes the popup create and later finish its own
     * downloader.
     */
    public void setImageDownload(ImageDownloader imageDownloader) {
        mStandAlontDownloader = imageDownloader == null;
        if (mStandAlontDownloader) {
            mImageDownloader = new ImageDownloader(mContext, true, mAppType);
        }
        else {
            mImageDownloader = imageDownloader;
        }
    }

    public void setOnDeviceItemClickListener(OnDeviceItemClickListener listener) {
        mListener = listener;
    }

    /**
     * A null anchor keeps the anchor given to the constructor.
     */
    public void show(View anchor) {
        if (anchor != null) {
            mAnchorView = anchor;
        }
        show(0, 0, 0);
    }

    public void show() {
        show(0, 0, 0);
    }

    /**
     * informLayoutHeight pushes the popup down by one and a half times its value, truncated: 40
     * gives an offset of 60 pixels.
     */
    public void show(int anchorXOffset, int anchorYOffset, int informLayoutHeight) {
        Intent intent = new Intent("com.galdador.android.dlna.services.action.ACTION_DLNA_SEARCH_DEVICE");
        mContext.sendBroadcast(intent);

        preShow();

        int[] location = new int[2];
        int nOffset = (int)((float)informLayoutHeight * 1.5f);
        // The anchor's on-screen rectangle sets the popup position: its left edge and its bottom
        // plus the offset.
        mAnchorView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + mAnchorView.getWidth(), location[1] + mAnchorView.getHeight());

        // A bottom at or above the top of the screen (an off-screen anchor, for example) is
        // replaced by the action bar height, so the popup still drops below the bar.
        if (anchorRect.bottom <= 0 && mContext != null) {
            Resources resources = mContext.getResources();
            if (resources != null) {
                anchorRect.bottom = (int) resources.getDimension(R.dimen.action_bar_height);
                if (Sys.isPhone(mContext)) {
                    // Add the status bar height on phones
                    anchorRect.bottom += (int) resources
                            .getDimension(R.dimen.status_bar_height);
                }
            }
        }

        // Must come before the size check below, because the row count is known only after the
        // rows are built.
        createActionList();

        int xPos = anchorRect.left;
        int yPos = anchorRect.bottom + nOffset;

        // With density 2.0 and seven or more rows, the height becomes 175 * 2 = 350 pixels, and
        // the rows beyond that height are reached inside the fixed-size window.
        if (mActionList.size() > MAX_ITEM_COUNT_IN_VIEW) {
            mWindow.setHeight((int) (MAX_HEIGHT * Graphic.getDensity(mContext)));
        }

        mWindow.setAnimationStyle(R.style.Animations_DropDownDown);
        mWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, xPos, yPos);
    }

    private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Clearing both the list and the views keeps row tags and list indices in step on the
            // next show; otherwise new rows would be appended after stale ones.
            if (mStandAlontDownloader) {
                mImageDownloader.finish();
            }
            mActionList.clear();
            mTrack.removeAllViews();
        }
    };

    protected void createActionList() {
        int cnt = 0;
        WifiManager wifimgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // The count stays 0 unless Wi-Fi is enabled or the connectivity check passes, so without a
        // network only the first row is listed.
        if (wifimgr.isWifiEnabled() != false) {
            cnt = (int) mDBManager.getDeviceCount(mDeviceType);
        } else if (mNetworkUtility.isConnectivityEnabled(9)) { // ethernet
            cnt = (int) mDBManager.getDeviceCount(mDeviceType);
        }
        mAddFakeItem = cnt > 0;
        // Fetches cnt devices from position 0, then sorts a copy by name so the database order
        // does not decide the display order.
        DlnaDevice[] deviceList = mDBManager.getDevicesByPos(0, cnt, mDeviceType);
        if (deviceList != null) {
            ArrayList<DlnaDevice> saveCopy = new ArrayList<DlnaDevice>(Arrays.asList(deviceList));
            DeviceComparator deviceComparator = new DeviceComparator();
            Collections.sort(saveCopy, deviceComparator);
            deviceList = saveCopy.toArray(new DlnaDevice[saveCopy.size()]);
        }

        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        separatorParams.setMargins(2, 0, 2, 0);

        // One extra row for the local library, plus one for the header when devices exist. With
        // cnt = 3, length is 5: row 0 local, row 1 header, rows 2 to 4 are deviceList[0] to
        // deviceList[2].
        int length = mAddFakeItem? cnt + 2 : cnt + 1;

        for (int i = 0; i < length; i++) {
            boolean bFakeItem = (mAddFakeItem && i == 1);
            // No separator follows the first row or the header when the header is present, and
            // none follows the last row. With cnt = 3, separators go after rows 2 and 3 only.
            boolean bAddSeparatLine = !((mAddFakeItem && i == 0) || (mAddFakeItem && i == 1));
            DlnaDevice device = null;
            if (i == 0) {
                device = getDefaultDevice();
            } else if (bFakeItem) {
                // fake item
                device = getFakeDevice();
            } else {
                device = deviceList[mAddFakeItem? i - 2 : i - 1];
            }

            // getDeviceView appends exactly one item to mActionList per call, in loop order, so
            // the tag i set below is also the item's index in mActionList.
            View view = getDeviceView(device, i);
            if (bFakeItem) {
                // The header row gets no click listener, so its entry in mActionList is never
                // looked up by a click.
                view.setClickable(false);
            } else {
                view.setFocusable(true);
                view.setClickable(true);
                view.setOnClickListener(mOnClickListener);
            }
            view.setTag(i);
            mTrack.addView(view);
            if ((i < length - 1) && bAddSeparatLine) {
                view = getSeparatorItem();
                mTrack.addView(view, separatorParams);
            }
        }
    }

    /**
     * Uses TAG as its uuid, so the selection check marks this row when the stored id equals TAG.
     */
    protected DlnaDevice getDefaultDevice() {
        DlnaDevice device = new DlnaDevice();
        String myLib = mContext.getString(mLabStringId);
        device.setDeviceName(myLib);
        device.setUuid(TAG);

        return device;
    }

    protected DlnaDevice getFakeDevice() {
        DlnaDevice device = new DlnaDevice();
        String title = mContext.getString(R.string.quick_item_home_shared);
        device.setDeviceName(title);
        device.setUuid(TAG);

        return device;
    }


    /**
     * position 0 draws the local library icon and label from the constructor ids. The header row
     * returns early, with no icon download and no radio state. Every other row requests its icon
     * asynchronously and shows the device name.
     */
    protected View getDeviceView(DlnaDevice device, int position) {
        boolean bFakeItem = (mAddFakeItem && position == 1);
        RelativeLayout container = (RelativeLayout) mInflater.inflate(bFakeItem ?
                R.layout.dms_fake_item : R.layout.dms_popup_item, null);
        ImageView img = (ImageView) container.findViewById(R.id.quick_action_icon);
        TextView text = (TextView) container.findViewById(R.id.quick_action_title);
        ImageView radioBtn = (ImageView) container.findViewById(R.id.quick_action_item_check);

        DeviceActionItem dmsActionItem = new DeviceActionItem();
        dmsActionItem.device = device;
        dmsActionItem.imageThumbnail = img;

        if (position == 0) {
            img.setImageResource(mLabIconId);
            text.setText(mLabStringId);
        } else if (bFakeItem) {
            text.setText(device.getDeviceName());
            mActionList.add(dmsActionItem);
            return container;
        } else {
            // The callback carries the item and its row position. Once a bitmap is ready, mHandler
            // places it in the item's ImageView.
            ImageDLCallback callback = new ImageDLCallback(dmsActionItem,
                    position, 0L,
                    mHandler);
            callback.setIgnoreToken(true);
            mImageDownloader.download(device.getIconPath(),
                    null, 0L, callback,
                    1);
            text.setText(device.getDeviceName());
        }

        boolean bIsCurrDevice;
        // A row is marked selected when its uuid equals the stored id for this popup's device
        // kind.
        if (mIsDms) {
            bIsCurrDevice = mDmsDeviceId.equals(device.getUuid());
        } else {
            bIsCurrDevice = mDmrDeviceId.equals(device.getUuid());
        }
        if (bIsCurrDevice) {
            radioBtn.setImageResource(R.drawable.btn_radio_selected_n);
        } else {
            radioBtn.setImageResource(R.drawable.btn_radio_unselected_n);
        }

        mActionList.add(dmsActionItem);

        return container;
    }

    protected View getSeparatorItem() {
        LinearLayout linearlayout = new LinearLayout(mTrack.getContext());
        // A fixed opaque grey color. createActionList gives each separator a 1-pixel height with
        // 2-pixel side margins.
        linearlayout.setBackgroundColor(0xFF696A68);

        return linearlayout;
    }

    /**
     * Pairs a device with the row's icon view, so the image handler can update the right row.
     */
    private class DeviceActionItem extends ImageDLItem {
        public DlnaDevice device;
    }

    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row index given in createActionList, which matches the item's index
            // in mActionList.
            int position = (Integer) v.getTag();

            DeviceActionItem dmsActionItem = (DeviceActionItem) mActionList.get(position);
            // Choosing the first row stores TAG, since that is its uuid.
            if (mIsDms) {
                mDmsDeviceId = dmsActionItem.device.getUuid();
            } else {
                mDmrDeviceId = dmsActionItem.device.getUuid();
            }
            if (mListener != null) {
                mListener.onClick(v, dmsActionItem.device, position);
            }
            // Dismissing also clears the rows, so the listener gets the view and device before
            // they are removed.
            dismiss();
        }
    };

    /**
     * Made with the no-argument constructor, so it runs on the looper of the thread that built the
     * popup. Only message 3003 is handled; other codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                switch(msg.what) {
                case 3003: // thumbnail ready
                    DeviceActionItem dItem = (DeviceActionItem)msg.obj;
                    if (dItem != null) {
                        if (dItem.imageThumbnail != null && dItem.bitmap != null) {
                            // A recycled bitmap is skipped, because drawing one would throw.
                            if (!dItem.bitmap.isRecycled()) {
                                dItem.imageThumbnail.setImageBitmap(dItem.bitmap);
                            }
                        }
                    }
                    break;
                }
        }
    };

    /**
     * Orders by device name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
     * "alpha". A null device or name counts as equal to anything.
     */
    private class DeviceComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            final DlnaDevice item1 = (DlnaDevice) object1;
            final DlnaDevice item2 = (DlnaDevice) object2;

            if (item1 != null && item2 != null
                    && item1.getDeviceName() != null
                    && item2.getDeviceName() != null) {
                return item1.getDeviceName().compareTo(item2.getDeviceName());
            }

            return 0;
        }
    }

    public interface OnDeviceItemClickListener {
        public void onClick(View view, DlnaDevice device, int num);
    }

    private ImageArrayList<DeviceActionItem> mActionList
                = new ImageArrayList<DeviceActionItem>();

    /**
     * The server id is stored statically and the renderer id per instance, matching how
     * initSelectedBtn and initDmrSelectedBtn reset them.
     */
    public void setCurrDevId(boolean bIsDms, String uuid) {
        if (bIsDms) {
            mDmsDeviceId = uuid;
        } else {
            mDmrDeviceId = uuid;
        }
    }

    public String getCurrDevId(boolean bIsDms) {
        return bIsDms ? mDmsDeviceId : mDmrDeviceId;
    }
}
