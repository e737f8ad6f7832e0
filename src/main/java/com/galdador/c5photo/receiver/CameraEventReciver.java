/*
 * Handles a new-picture broadcast by resolving the intent's content URI to a file path through the
 * media store, and stops unless PhotoService reports the picture stream enabled. It then tries to
 * load the file with MpoFileWrapper. The photo and its thumbnail are recorded through PhotoService
 * whether or not that load succeeded, and the path is posted as a Def.MSG_NEW_CAMERA_PICTURE
 * message on the receiver's Handler.
 */
package com.galdador.c5photo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.media.player.support.MpoFileWrapper;
import com.galdador.c5photo.service.PhotoService;
import com.galdador.c5photo.util.Def;

public class CameraEventReciver extends BroadcastReceiver {
    private static final String TAG = "CameraEventReciver";
    private Handler mHandler = new Handler();

    private Context mContext;
    MpoFileWrapper mMpoFileParser;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Log.d(TAG, "receive new picture event");

        String image_path = null;
        // A null cursor falls through with image_path still null, so the receiver logs and then
        // exits at the null check below; an empty cursor exits here.
        Cursor cursor = context.getContentResolver().query(intent.getData(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                image_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();
            } else {
                cursor.close();
                return;
            }
        }
        Log.d(TAG, "New Photo is Saved as : " + image_path);
        if (!PhotoService.chekcIsEnablePicStream(mContext)) {
            return;
        }
        if (image_path == null) {
            return;
        }
        mMpoFileParser = new MpoFileWrapper(image_path);
        try {
            int hr = mMpoFileParser.init(new MpoFileWrapper.LoadingCallBack() {

                @Override
                public void onLoading(int percentage) {
                    L.d(TAG, "loading mpo, percentage=" + percentage);
                }
            });
            // A result of -1 or an exception drops the parser, so the picture is still stored but
            // insertNewCameraPictureToDB gets null instead of a loaded wrapper.
            if (hr == -1) {
                mMpoFileParser = null;
            }
        } catch (Exception e) {
            L.d(TAG, "loading mpo has some problem, error=" + e.getLocalizedMessage() );
            mMpoFileParser = null;
            e.printStackTrace();
        }
        PhotoService.insertNewCameraPictureToDB(mContext, image_path, mMpoFileParser);
        PhotoService.insertThumbnailToDB(mContext, image_path);
        mHandler.sendMessage(mHandler.obtainMessage(Def.MSG_NEW_CAMERA_PICTURE, image_path));
    }
}
