// Stand-in for the cloud SDK's storage locations and intent names (also serves the former com.galdador.ccd.util name).
package com.galdador.aop.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public final class CcdSdkDefines {

    /** Folder of files the platform downloads; ends with a slash so a file name can be appended. */
    public static final String ACER_DOWNLOAD_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/CloudMedia/Download/";

    /** Intent extra of ACTION_PICSTREAM_PENDING_FILES_COUNT_CHANGED: files still waiting for upload. */
    public static final String EXTRA_UPLOAD_FILES_COUNT = "com.galdador.ccd.extra.UPLOAD_FILES_COUNT";

    /** Broadcast when the number of PicStream files waiting for upload changes. */
    public static final String ACTION_PICSTREAM_PENDING_FILES_COUNT_CHANGED =
            "com.galdador.ccd.action.ACTION_PICSTREAM_PENDING_FILES_COUNT_CHANGED";

    private CcdSdkDefines() {
    }

    /** Camera folders on the primary storage. */
    public static ArrayList<String> getCameraFolder(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        list.add(new File(dcim, "Camera").getPath());
        return list;
    }

    /** DCIM folders of the mounted storages other than the primary one. */
    public static ArrayList<String> getExtCameraFolder(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        String primary = Environment.getExternalStorageDirectory().getPath();
        for (String root : getMountStorageRootPath()) {
            if (!root.equals(primary)) {
                list.add(root + "/" + Environment.DIRECTORY_DCIM);
            }
        }
        return list;
    }

    /** PicStream folder of this application on the given storage root; ends with a slash. */
    public static String getExtPicStreamPath(Context context, String storageDir) {
        String root = storageDir.endsWith("/") ? storageDir : storageDir + "/";
        String path = root + "Android/data/" + context.getPackageName() + "/files/PicStream/";
        new File(path).mkdirs();
        return path;
    }

    /** Roots of the mounted storages: the primary one and each external files dir's volume. */
    public static HashSet<String> getMountStorageRootPath() {
        HashSet<String> set = new HashSet<String>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            set.add(Environment.getExternalStorageDirectory().getPath());
        }
        File storage = new File("/storage");
        File[] volumes = storage.listFiles();
        if (volumes != null) {
            for (File v : volumes) {
                if (v.isDirectory() && v.canRead() && !"emulated".equals(v.getName())
                        && !"self".equals(v.getName())) {
                    set.add(v.getPath());
                }
            }
        }
        return set;
    }
}
