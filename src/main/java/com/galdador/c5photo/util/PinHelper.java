/*
 * Pins and unpins cloud albums and photos through PinManager. Cloud items are those with source 2.
 * Each item's pined flag and status code are kept in step with the requests. The pin methods each
 * take only checked cloud items whose pined flag differs from the wanted state. Before pinning,
 * they ask the activity to confirm free space and network. Photo pinning can cascade into pinning
 * the parent album once every photo is pinned. The video helpers reuse pinPhoto for cloud videos
 * with status 33 or 16.
 */
package com.galdador.c5photo.util;

import android.os.Handler;
import android.widget.Toast;

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.AlbumFrag;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class PinHelper {
    private static final String TAG = "PinHelper";
    private MainActivity mFragActivity;
    private PinManager mPinManager;
    private Handler mHandler;

    public PinHelper(MainActivity fragActivity, Handler handler) {
        mFragActivity = fragActivity;
        if (mFragActivity != null) {
            // mPinManager is created only when the activity is non-null. The null checks on
            // mPinManager below therefore also guarantee a usable mFragActivity.
            mPinManager = new PinManager(mFragActivity);
        }
        mHandler = handler;
    }

    /**
     * Does nothing unless signed in and at least one album has source 2. Pin status is fetched
     * only for those albums, but the status check then runs over the whole list. Message 3002 is
     * posted at the front of the handler's queue.
     */
    public void loadAlbumPinStatus(boolean signIn, ArrayList<AdapterAlbumItem> albumList) {
        if (signIn && (albumList != null) && (mPinManager != null)) {
            ArrayList<AdapterAlbumItem> objectList = new ArrayList<AdapterAlbumItem>();
            AdapterAlbumItem album;
            int len = albumList.size();
            for (int i = 0; i < len; i++) {
                album = albumList.get(i);
                if (album != null && (album.source == 2)) {
                    objectList.add(album);
                }
            }

            if (objectList.size() > 0) {
                mPinManager.getAlbumPinStatus(objectList);
                checkAlbumPinStatus(albumList);
                if (mHandler != null) {
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(3002));
                }
            }
        }
    }

    public void checkAlbumPinStatus(ArrayList<AdapterAlbumItem> albumList) {
        int len = albumList.size();
        AdapterAlbumItem album;
        for (int i = 0; i < len; i++) {
            album = albumList.get(i);
            if (album == null) {
                continue;
            }
            // mark the album as downloaded when its pin count equals
            // its child count
            if (!(album.status == 8)
                    && (album.pinCount == album.getChildCount())) {
                album.status = 8;
            }
            album.updatePined();
        }
    }

    /**
     * Returns 0 when nothing needs changing, -1 when the space or network check fails, and
     * otherwise the number of albums sent to PinManager. Example: pin is true, and three checked
     * cloud albums of size 10, 20 and 30 are selected, with the 20 one already pinned. pinList
     * then holds two albums, useSpace is 40, and the method returns 2.
     */
    public int pinAlbum(ArrayList<? extends AdapterItem> list, boolean pin) {
        int len = 0;
        if (list == null || (list.size() <= 0) || (mFragActivity == null)) {
            return len;
        }
        AdapterItem item;
        len = list.size();
        ArrayList<AdapterItem> pinList = new ArrayList<AdapterItem>();
        long useSpace = 0;
        for (int j = 0; j < len; j++) {
            item = list.get(j);
            if (item != null) {
                if (item.source == 2 && item.checked) {
                    if (pin) {
                        if (item.pined) {
                            continue;
                        }
                    } else {
                        if (!item.pined) {
                            continue;
                        }
                    }
                    pinList.add(item);
                    if (pin) {
                        useSpace += item.size;
                    }
                }
            }
        }

        len = pinList.size();
        if (len <= 0) {
            return 0;
        }

        // check free space and network before pinning
        if (pin) {
            // Space and network are checked only when pinning. Unpinning always proceeds once the
            // list is non-empty.
            if (!mFragActivity.checkFreeSpace(useSpace) || !mFragActivity.checkNetworkAndIOAC(2, 0, null)) {
                return -1;
            }
        }

        ArrayList<String> ids = new ArrayList<String>();
        for (AdapterItem album : pinList) {
            ids.add(album.collectionId);
        	// Local flags are set before PinManager is called. Pinned albums get status 8 and
        	// unpinned ones get status 33.
        	album.pined = pin;
            album.status = pin ? 8 : 33;
        }

        if (pin) {
            mPinManager.pinCollection(ids, 0);
        } else {
            mPinManager.unpinCollection(ids, 0);
        }
        return len;
    }

    public void pinParentIfNeeded(AdapterAlbumItem album) {
        if (mPinManager == null || album == null) {
            return;
        }

        int len = album.photoList.size();
        AdapterPhotoItem item;
        int pinnedItem = 0;
        for (int k = 0; k < len; k++) {
            item = album.photoList.get(k);
            if (item != null && item.pined) {
                pinnedItem++;
            }
        }

        // The parent is pinned only if the list is non-empty, the album is not already pinned, and
        // every slot is pinned. A null slot counts as unpinned, so a photo list with nulled slots
        // never triggers this.
        if (!(pinnedItem != len || len <= 0 || album.pined)) {
            mPinManager.addAlbumPinRequest(album);
            album.updatePined();
            // Static flag, set so AlbumFrag refreshes pin state when it resumes.
            AlbumFrag.updatePinOnResume = true;
        }
    }

    public int pinPhoto(ArrayList<? extends AdapterItem> list, boolean pin, AdapterAlbumItem album) {
        if (mPinManager == null || list == null || list.size() <= 0) {
            return 0;
        }
        AdapterItem item;
        int len = list.size();
        ArrayList<AdapterItem> pinList = new ArrayList<AdapterItem>();
        long useSpace = 0;

        for (int i = 0; i < len; i++) {
            item = list.get(i);
            if (item != null) {
                if (item.source == 2 && item.checked) {
                    if (pin) {
                        if (item.pined) {
                            continue;
                        }
                    } else {
                        if (!item.pined) {
                            continue;
                        }
                    }
                    pinList.add(item);
                    if (pin) {
                        useSpace += item.size;
                    }
                }
            }
        }

        len = pinList.size();
        if (len <= 0) {
            return 0;
        }

        if (pin) {
            // check free space and network before pinning
            if (!mFragActivity.checkFreeSpace(useSpace) || !mFragActivity.checkNetworkAndIOAC(2, 0, null)) {
                return -1;
            }
            mPinManager.addItemPinRequest(pinList);
        } else {
            mPinManager.addItemUnpinRequest(pinList);
        }

        for (AdapterItem ref : pinList) {
            // pined is recomputed from each item's status after the request, rather than copied
            // from pin. An item left at status 33 reads as unpinned.
            ref.pined = (ref.status != 33);
        }

        if (album != null) {
            // Albums with flag 1 are not refreshed and are never auto-pinned here.
            if (album.flag != 1) {
                mPinManager.getAlbumPinStatus(album);
                album.updatePined();
                pinParentIfNeeded(album);
            }
        }

        return len;
    }

    public void loadPhotoPinStatus(ArrayList<? extends ImageDLItem> subItemList, boolean rePin, boolean bSubCheckParentPin, AdapterAlbumItem parent) {
        if (mPinManager == null || subItemList == null || subItemList.size() <= 0) {
            return;
        }

        // Re-pinning is skipped entirely while the user has paused downloads.
        if (rePin && !Sys.isDownloadPausedByUser(mFragActivity)) {
            AdapterPhotoItem item;
            int len = subItemList.size();
            ArrayList<AdapterPhotoItem> list = new ArrayList<AdapterPhotoItem>();

            boolean parentPined = false;
            boolean first = true;
            for (int j = 0; j < len; j++) {
                item = (AdapterPhotoItem) subItemList.get(j);
                if (item == null) {
                    continue;
                }

                // The parent's pin status is looked up once, using the first non-null item's
                // collectionId. All items in the list are assumed to share that parent.
                if (bSubCheckParentPin && first) {
                    parentPined = mPinManager.getAlbumPinStatusById(item.collectionId);
                    first = false;
                }
                item.updatePined();
                // Items with status 16 are always re-requested. Items with status 33 are
                // re-requested only when the parent album is pinned.
                if (item.status == 16 || (parentPined && item.status == 33)) {
                    list.add(item);
                }
            }

            if (list.size() > 0) {
                mPinManager.addItemPinRequest(list);
                for (AdapterPhotoItem ref : list) {
                    ref.updatePined();
                }
            }
        }
    }

    public void pinUnpinCloudVideo(ArrayList<? extends AdapterItem> list, AdapterAlbumItem album) {
        if (list == null || list.size() <= 0) {
            return;
        }

        AdapterItem item;
        ArrayList<AdapterItem> unPinCloudVideo = new ArrayList<AdapterItem>();
        for (AdapterItem ref : list) {
            item = ref;
            if (item == null || item.source != 2 || item.mediaType != 2) {
                continue;
            }

            if ((item.status == 33) || (item.status == 16)) {
                unPinCloudVideo.add(item);
            }
        }

        if (unPinCloudVideo.size() > 0) {
            // pinPhoto also requires each item to be checked, so unchecked videos collected here
            // are dropped there.
            pinPhoto(unPinCloudVideo, true, album);
        }
    }

    public boolean pinUnpinCloudVideo(AdapterPhotoItem subitem, AdapterAlbumItem album) {
        boolean checkResult = true;

        // Returns false for anything that is not a cloud video (source 2, media type 2) and for
        // items already at status 8. Otherwise it returns true, even if no pin request is made.
        if (subitem == null || subitem.source != 2 || subitem.mediaType != 2 || subitem.status == 8) {
            checkResult = false;
        } else {
            subitem.updatePined();
            if (subitem.pined) {
                Toast.makeText(mFragActivity, R.string.cloud_item_downloading, Toast.LENGTH_SHORT).show();
            }

            if ((subitem.status == 33) || (subitem.status == 16)) {
                ArrayList<AdapterPhotoItem> list = new ArrayList<AdapterPhotoItem>();
                // Marks the item as checked so pinPhoto's checked filter accepts it. If the item
                // is already pined, pinPhoto skips it and only the toast above appears.
                subitem.checked = true;
                list.add(subitem);
                pinPhoto(list, true, album);
            }
        }

        return checkResult;
    }
}
