package com.galdador.c5photo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.util.DataManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;

import java.util.ArrayList;

/**
 * Follows the download ("pin", keep offline) broadcasts for a screen and tells its handler with
 * message 600008 (MSG_UPDATE_PIN_ITEM).
 * <p>
 * Item view (getItemViewFilter, built with the shown items): on START, PROGRESS and COMPLETE of
 * one of the items, its percentage (0 to 10), status and pined flag are brought up to date, the
 * album's pin state too when an album is given, and 600008 is sent with arg1 = the item's
 * position in the list and arg2 = its id.
 * <p>
 * Album view (getAlbumViewFilter, built with nulls): every finished download may change what the
 * album list shows, so each COMPLETE sends an empty 600008.
 */
public class PinStatusBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "PinStatusBroadcastReceiver";

    private static final String ACTION_DOWNLOAD_START = "com.galdador.mvp.action.DOWNLOAD_PHOTO_START";
    private static final String ACTION_DOWNLOAD_PROGRESS = "com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS";
    private static final String ACTION_DOWNLOAD_COMPLETE = "com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE";
    private static final String EXTRA_ITEM_ID = "com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID";
    private static final String EXTRA_PERCENT = "com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT";

    private static final int MSG_UPDATE_PIN_ITEM = 600008;

    private final PinManager mPinManager;
    private final ArrayList<? extends AdapterItem> mItems;
    private final Handler mHandler;
    private final AdapterAlbumItem mAlbum;

    /**
     * The data manager is taken for the screens' sake only: the item states come from PinManager.
     */
    public PinStatusBroadcastReceiver(PinManager pinManager, ArrayList<? extends AdapterItem> items,
            Handler handler, AdapterAlbumItem album, DataManager dataManager) {
        mPinManager = pinManager;
        mItems = items;
        mHandler = handler;
        mAlbum = album;
    }

    public IntentFilter getItemViewFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOAD_START);
        filter.addAction(ACTION_DOWNLOAD_PROGRESS);
        filter.addAction(ACTION_DOWNLOAD_COMPLETE);
        return filter;
    }

    public IntentFilter getAlbumViewFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOAD_COMPLETE);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null || mHandler == null) {
            return;
        }
        String action = intent.getAction();

        if (mItems == null) {
            // album view
            if (ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                mHandler.sendEmptyMessage(MSG_UPDATE_PIN_ITEM);
            }
            return;
        }

        long id = intent.getLongExtra(EXTRA_ITEM_ID, -1);
        if (id == -1) {
            return;
        }

        AdapterItem item = null;
        int position = -1;
        synchronized (mItems) {
            // Lists may hold null placeholders for rows not loaded yet.
            for (int i = 0; i < mItems.size(); i++) {
                AdapterItem candidate = mItems.get(i);
                if (candidate != null && candidate.id == id) {
                    item = candidate;
                    position = i;
                    break;
                }
            }
        }
        if (item == null) {
            return;
        }

        if (ACTION_DOWNLOAD_START.equals(action)) {
            item.percentage = 0;
        } else if (ACTION_DOWNLOAD_PROGRESS.equals(action)) {
            int percent = intent.getIntExtra(EXTRA_PERCENT, item.percentage);
            if (percent == item.percentage) {
                // nothing new to draw
                return;
            }
            item.percentage = percent;
        } else if (ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            item.percentage = 10;
        }

        // The status (2 downloading, 4 waiting, 8 pinned, 16 error, 33 cloud only) is read back
        // from the pin records rather than guessed from the broadcast.
        if (mPinManager != null) {
            mPinManager.checkItemPinStatus(item);
            if (mAlbum != null && ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                mPinManager.getAlbumPinStatus(mAlbum);
            }
        }
        item.pined = item.status != 33;
        L.d(TAG, "item " + id + " at " + position + ": status = " + item.status
                + ", percentage = " + item.percentage);

        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PIN_ITEM, position, (int) id, item));
    }
}
