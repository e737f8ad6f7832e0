/*
 * Builds the intent that launches the PhotoPlayer activity from three kinds of selection: several
 * albums, one album, or a flat item list. startOpenPlayer launches it from a database position
 * instead. Each entry point first stores its list in the static PhotoDataFetcher.sAlbumList. It
 * then calls openPhotoPlayer with its own fetch-operation code: 0, 1 or 2. Every launch goes
 * through checkDrawOverOtherAppPermission first. When that returns false, no activity starts, and
 * the user has to open the player again after granting the overlay permission.
 */
package com.galdador.c5photo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.AbsListView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.media.Globfunc;
import com.galdador.c5photo.media.PhotoDataFetcher;
import com.galdador.c5photo.media.PhotoPlayer;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class PhotoPlayerStarter {

    private MainActivity mFragActivity = null;
    /**
     * Kept across calls so that a second failed check dismisses the earlier dialog if it is still
     * showing, instead of stacking a new one on top.
     */
    private AlertDialog mRequestPermissionDialog = null;

    public PhotoPlayerStarter(MainActivity activity) {
        mFragActivity = activity;
    }

    public void startPlayerByMultiSelectAlbums(ArrayList<AdapterItem> adapterAlbumItem,
            boolean isSortByDateDESC) {
        // Walks backward so that removing a null entry does not shift indices the loop has yet to
        // visit. The loop stops before index 0. Every element is cast to AdapterAlbumItem, so a
        // non-album entry throws ClassCastException.
        int size = adapterAlbumItem.size();
        for (int i = size - 1; i > 0; i--) {
            AdapterAlbumItem album = (AdapterAlbumItem) adapterAlbumItem.get(i);
            if (album == null) {
                adapterAlbumItem.remove(i);
            } else {
                if (album.photoList == null) {
                    // Every album left in the list ends with an empty photo list. It is either
                    // newly created or cleared, so the player fills it from scratch.
                    album.createChildList();
                } else {
                    album.photoList.clear();
                }
            }
        }

        // Assigned before the permission check runs, so the static list stays set even when the
        // launch is blocked.
        PhotoDataFetcher.sAlbumList = adapterAlbumItem;
        openPhotoPlayer(adapterAlbumItem, 0, true, 0, false, isSortByDateDESC, false);
    }

    public void startPlayerBySingleAlbumItems(AdapterAlbumItem albumItem,
            int startPos, boolean isSlideShowAtStartup,
            AbsListView scrollView, boolean isSortByDateDESC) {
        ArrayList<AdapterItem> adapterAlbumItem = new ArrayList<AdapterItem>();
        adapterAlbumItem.add(albumItem);

        if (albumItem != null && (albumItem.photoList != null) && (scrollView != null)) {
            this.clearCache(albumItem.photoList, scrollView);
        }

        PhotoDataFetcher.sAlbumList = adapterAlbumItem;
        // The all-photo flag is true only when the album's collection id is exactly "Library".
        openPhotoPlayer(adapterAlbumItem, startPos, isSlideShowAtStartup, 1, false, true,
                albumItem.collectionId.equals("Library"));
    }

    /**
     * Drops cached entries outside the visible window. If the visible range starts below 0 or ends
     * at or past the list end, the whole list is emptied. Slots are set to null rather than
     * removed, so the list size and item positions stay the same. Slot 0 is always kept, since
     * PhotoDataFetcher reads its parent album. Example: size 10, visible 3..4 leaves 0, 3 and 4.
     */
    private void clearCache(ArrayList<? extends AdapterItem> list, AbsListView scrollView) {
        int size = list.size();
        int first = scrollView.getFirstVisiblePosition();
        int last = scrollView.getLastVisiblePosition();
        // Clear the whole list if the visible range is not valid
        if ((first < 0) || (last >= size)) {
            list.clear();
        } else {
            // clear cached page items
            for (int i = size - 1; i > 0; i--) {
                if (i < first || i > last) {
                    list.set(i, null); // clear cache
                }
            }
        }
    }

    public void startPlayerByMultiItems(ArrayList<? extends AdapterItem> adapterItem,
            int startPos, boolean isLoadChildComplete, boolean isSlideShowAtStartup,
            AbsListView scrollView, boolean isSortByDateDESC, boolean isAllPhoto) {
        // The cache is trimmed only while children are still loading. clearCache changes the
        // caller's list in place, before the copy below is made.
        if ((!isLoadChildComplete) && (adapterItem != null) && (scrollView != null)) {
            this.clearCache(adapterItem, scrollView);
        }
        // sAlbumList gets its own ArrayList. Later adds or removes on the caller's list do not
        // change it, although both lists hold the same item objects.
        PhotoDataFetcher.sAlbumList = new ArrayList<AdapterItem>();
        PhotoDataFetcher.sAlbumList.addAll(adapterItem);
        openPhotoPlayer(adapterItem, startPos, isSlideShowAtStartup, 2, isLoadChildComplete, isSortByDateDESC, isAllPhoto);
    }

    /**
     * Opens the player at a database position rather than from an adapter list. The extras are
     * fixed: source 4, open type 0, fetch operation 99, and all-photo, load-complete and sort
     * flags all true. The table id and the DMS device id come from the arguments.
     */
    public void startOpenPlayer(int photoOrderId, String photoInitDBId, int photoTotalCounts,
            boolean slideshowAtStartup, String curDeviceId, String albumName, int tableID) {
        // Check the permission
        if (checkDrawOverOtherAppPermission()) {
            // Written to the shared Globfunc field only after the permission check passes. A
            // blocked launch leaves the previous value in place.
            Globfunc.mPhotoInitDBid = photoInitDBId;
            Intent intent = new Intent();
            intent.setClass(mFragActivity, PhotoPlayer.class);
            Bundle bundle = new Bundle();
            bundle.putInt("com.galdador.android.clearfi.extra.ITEM_POS", photoOrderId);
            bundle.putInt("com.galdador.android.clearfi.extra.PHOTO_OPEN_TYPE", 0);
            bundle.putInt("intent_photo_source", 4);
            bundle.putString("com.galdador.c5photo.extra.DMS_UUID", curDeviceId);
            bundle.putBoolean("com.galdador.c5photo.extra.SLIDESHOW_AT_STARTUP", slideshowAtStartup);
            bundle.putString("intent_album_name", albumName);
            bundle.putBoolean("com.galdador.c5photo.extra.INTENT_IS_ALLPHOTO", true);
            bundle.putInt("com.galdador.android.clearfi.extra.DB_TBL_ID", tableID);
            bundle.putInt("com.galdador.c5photo.extra.FETCH_OPER", 99);
            bundle.putBoolean("com.galdador.c5photo.extra.EXTRA_IS_LOAD_COMPLETE", true);
            bundle.putBoolean("com.galdador.c5photo.extra.ALBUM_SORT_BY", true);
            bundle.putBoolean("com.galdador.c5photo.util.PhotoPlayerStarter", true);

            bundle.putBoolean("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_PRIME_PURCHASED", mFragActivity.isPrimeUser());
            bundle.putLong("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_PRIME_EXPIRATION", mFragActivity.getPrimeExpirationDate());

            intent.putExtras(bundle);

            // Clears the activity's play-to media list before each launch. The same step runs in
            // openPhotoPlayer.
            mFragActivity.clearPlayToServiceMediaList();
            mFragActivity.startActivity(intent);
        }
    }

    private void openPhotoPlayer(ArrayList<? extends AdapterItem> adapterItem, int item_pos,
            boolean isSlideShowAtStartup, int fetchOper, boolean isLoadChildComplete, boolean isSortByDateDESC, boolean isAllPhoto) {
        // Check the permission
        if (checkDrawOverOtherAppPermission()) {
            // In no-sync power mode, one non-null item with source 2 or 6 is enough to show the
            // no-sync dialog and abort the whole launch. Null entries, such as slots emptied by
            // clearCache, are skipped.
            if (Sys.isNoSyncMode(mFragActivity)) {
                for (AdapterItem item : adapterItem) {
                    if (item != null && (item.source == 2 || item.source == 6)) {
                        Sys.showPowerModeNoSyncDialog(mFragActivity);
                        return;
                    }
                }
            }

            // Album name and source are constants here, so every adapter-based launch sends a null
            // album name and source 0.
            String album_name = null;
            int albumSource = 0;
            Intent intent = new Intent();
            intent.setClass(mFragActivity, PhotoPlayer.class);
            Bundle bundle = new Bundle();
            bundle.putInt("com.galdador.android.clearfi.extra.ITEM_POS", item_pos);
            bundle.putInt("intent_photo_source", albumSource);
            bundle.putBoolean("com.galdador.c5photo.extra.SLIDESHOW_AT_STARTUP", isSlideShowAtStartup);
            bundle.putString("intent_album_name", album_name);
            bundle.putBoolean("com.galdador.c5photo.extra.INTENT_IS_ALLPHOTO", isAllPhoto);
            bundle.putInt("com.galdador.c5photo.extra.FETCH_OPER", fetchOper);
            bundle.putBoolean("com.galdador.c5photo.extra.EXTRA_IS_LOAD_COMPLETE", isLoadChildComplete);
            bundle.putBoolean("com.galdador.c5photo.extra.ALBUM_SORT_BY", isSortByDateDESC);
            bundle.putBoolean("com.galdador.c5photo.util.PhotoPlayerStarter", true);

            bundle.putBoolean("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_PRIME_PURCHASED", mFragActivity.isPrimeUser());
            bundle.putLong("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_PRIME_EXPIRATION", mFragActivity.getPrimeExpirationDate());

            intent.putExtras(bundle);

            mFragActivity.clearPlayToServiceMediaList();
            mFragActivity.startActivity(intent);
        }
    }

    /**
     * Returns true when the player may start. It returns false when the activity is null, or when
     * the selected route has type 1 and overlay drawing is not allowed. In that second case it
     * also shows a dialog that leads to the system settings page for this permission.
     */
    private boolean checkDrawOverOtherAppPermission() {
        boolean isGranted = true;
        if (mFragActivity == null) {
            return false;
        }

        // check for permission
        if (mFragActivity.getSelectedRoute().getRouteType() == 1
                && Build.VERSION.SDK_INT > 22 && !Settings.canDrawOverlays(mFragActivity)) {
            isGranted = false;

            if (mRequestPermissionDialog != null && mRequestPermissionDialog.isShowing()) {
                mRequestPermissionDialog.dismiss();
            }

            String appName = mFragActivity.getString(R.string.app_name);
            // Wraps the activity in the AppCompat Light theme, so the dialog gets that styling
            // whatever theme the activity uses.
            Context context = new ContextThemeWrapper(mFragActivity, R.style.Theme_AppCompat_Light);
            mRequestPermissionDialog = new AlertDialog.Builder(context).create();
            mRequestPermissionDialog
                    .setMessage(mFragActivity.getString(
                            R.string.request_draw_over_other_app_permission,
                            appName));
            mRequestPermissionDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    mFragActivity.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The "package:" URI opens the overlay-permission screen for this app
                            // only, not the full list of apps. Nothing relaunches the player
                            // afterward.
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:"
                                            + mFragActivity.getPackageName()));
                            mFragActivity.startActivity(intent);
                            dialog.dismiss();
                        }
                    });

            mRequestPermissionDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    mFragActivity.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            mRequestPermissionDialog.show();
        }

        return isGranted;
    }
}
