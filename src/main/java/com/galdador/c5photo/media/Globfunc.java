/*
 * Process-wide static settings shared by the photo player classes; any class may read or write
 * them, and access is not synchronized.
 */
package com.galdador.c5photo.media;

import android.os.Build;
import android.os.Handler;

import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;

import java.util.ArrayList;

public final class Globfunc{
    public static String TAG = "PhotoPlayer";
    /**
     * GalleryFragment applies this only when it is above 0 and below the list size, then sets it
     * to -1.
     */
    public static int mPhotoPlayerStartPosition = 0;// set photoplayer start position.
    public static String  mPhotoInitDBid = "-1";
    public static int  mOpenType = 0;
    public static String[] mDBIDs = null;
    public static int mTableID = 0;//PhotoTable id
    public static boolean mSelectMode = false;
    public static int mPhotoSource = 0;
    public static String mAssignedDir = null;
    public static ArrayList<String>  mCameraRollFiles = null;
    public static ArrayList<String>  mPlayFileList = null;
    public static int[]  mMediaTypes = null;
    public static String mDMSUUid = null;
    public static long mCloudDevID = 0;
    /**
     * Read by GalleryFragment.checkViewState, which clears it once a slideshow-capable photo is
     * selected.
     */
    public static boolean mSlideShowAtStartup = false;
    public static String mAlbumName = null;//display album name.
    public static String mAlbumId = null;//album id.
    public static boolean mIsHaveDBid = true;
    public static ArrayList<AdapterPhotoItem> mUrlListItem = null;
    public static boolean mIsLoadCompleted = false;
    public static Handler mFragHandler = null;
    public static int mUsingIdentity = 0;
    public static boolean mIsSortByDateDESC = false;
    public static boolean mIsAllPhoto = true;
    
    /**
     * True when the running platform's SDK level is at least the given level.
     */
    public static boolean isSupportAPI(int apiLevel){
    	return (Build.VERSION.SDK_INT >= apiLevel);
    }
}
