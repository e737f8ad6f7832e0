/*
 * Creates, deletes, renames and fills virtual photo albums on a cloud PC by formatting command
 * strings and passing them to MediaEditor.execute, then mirrors successful creates and renames
 * into local content-provider tables. Each asynchronous public method rejects bad arguments with
 * false, stores its inputs in instance fields and calls startTask. startTask copies those fields
 * into a fresh MyAlbumManager and runs that copy's myTask on a new thread. myTask picks the
 * command from mCurrentTaskType, executes it, updates the tables on success and hands the result
 * to the callback, cast to the interface that matches the task. addObjectToExistVirtualAlbum
 * instead runs its command on the calling thread and returns the result directly.
 */
package com.galdador.c5photo.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.httpclient.MediaEditor;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class MyAlbumManager
{
    private static String TAG = "MyAlbumManager";

    /**
     * Marker supertype so that one field, mCallback, can hold any of the callback interfaces;
     * myTask casts it back to the interface that the public method paired with mCurrentTaskType.
     */
    public interface Callback
    {
    }

    public interface CreateVirtaulAlbumCallback extends Callback
    {
        /**
         * Called on the worker thread with the execute result; albumId is the id that
         * createVirtualAlbum generated for the new album.
         */
        void result(boolean successful, String albumName, String albumId);
    }

    public interface DeleteVirtaulAlbumCallback extends Callback
    {
        void result(boolean successful, String albumName, String albumId);
    }

    public interface DeleteObjectFromVirtualAlbumCallback extends Callback
    {
        void result(boolean successful, String objectId, String albumId);
    }

    public interface AddObjectToExistVirtualAlbumCallback extends Callback
    {
        void result(boolean successful, String objectId, String albumId);
    }

    public interface AddObjectToNewVirtualAlbumCallback extends Callback
    {
        void result(boolean successful, String objectId, String albumId, String albumName);
    }

    public interface RenameVirtualAlbumCallback extends Callback
    {
        /**
         * albumId here is the new id generated during the rename, not the id passed to
         * renameVirtualAlbum.
         */
        void result(boolean successful, String albumId, String albumName);
    }

    /**
     * Selects both the command string and the callback cast in myTask; each value is set only by
     * its matching public method, which also stores the matching callback type.
     */
    enum TaskType
    {
        CREATE_VIRTUAL_ALBUM,
        DELETE_VIRTUAL_ALBUM,
        DELETE_FROM_VIRTUAL_ALBUM,
        ADD_TO_EXIST_VIRTAUL_ALBUM,
        ADD_TO_NEW_VIRTAUL_ALBUM,
        RENAME_VIRTUAL_ALBUM,
    }

    /**
     * Per-call inputs: each asynchronous public method writes the fields it needs and startTask
     * copies all of them, so fields a call does not set keep whatever an earlier call on this
     * instance stored.
     */
    private TaskType mCurrentTaskType;
    private Context mContext;
    private CcdiClient mCcdiClient;
    private long mCloudPCId;
    /**
     * The name as given, used in callbacks and local tables; mAlbumNameEncoded is the URL-encoded
     * form placed in commands.
     */
    private String mAlbumNameOriginal;
    private String mAlbumNameEncoded;
    private String mAlbumId;
    private Callback mCallback;
    /**
     * Filled only inside myTask for renames, holding the id the album had before the rename.
     */
    private String mOldAlbumId;

    public MyAlbumManager(Context context, CcdiClient ccdiClient)
    {
        mContext = context;
        mCcdiClient = ccdiClient;
    }

    public boolean createVirtualAlbum(long cloudPcId, String albumName, CreateVirtaulAlbumCallback callback)
    {
        // A false return means nothing was started; true means only that the worker thread was
        // launched, and the outcome arrives later through the callback.
        if (cloudPcId == 0 || albumName == null || albumName.isEmpty() || callback == null)
        {
            return false;
        }

        mCurrentTaskType = TaskType.CREATE_VIRTUAL_ALBUM;
        mCloudPCId = cloudPcId;
        mAlbumNameOriginal = albumName;
        mCallback = callback;
        // The new album's id is fixed here, before the thread starts, so the command and the later
        // insertNewAlbumToDB use the same value.
        mAlbumId = getNewAlbumId();

        try
        {
            // URL-encoding keeps the name a single argument in the space-separated command; for
            // example "My Album" becomes "My+Album".
            mAlbumNameEncoded = URLEncoder.encode(albumName, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        startTask();

        return true;
    }

    public boolean deleteVirtualAlbum(long cloudPcId, String albumId, DeleteVirtaulAlbumCallback callback)
    {
        // Same contract as createVirtualAlbum: false only for a zero PC id, an empty or null id,
        // or a missing callback.
        if (cloudPcId == 0 || albumId == null || albumId.isEmpty() || callback == null)
        {
            return false;
        }

        mCurrentTaskType = TaskType.DELETE_VIRTUAL_ALBUM;
        mCloudPCId = cloudPcId;
        mAlbumId = albumId;
        mCallback = callback;

        startTask();

        return true;
    }

    /**
     * The object to add to or remove from an album; read only by the object tasks in myTask.
     */
    private String mObjectId;

    public boolean deleteObjectFromVirtualAlbum(long cloudPcId, String objectId, String albumId, DeleteObjectFromVirtualAlbumCallback callback)
    {
        if (cloudPcId == 0 || objectId == null || objectId.isEmpty() || albumId == null || albumId.isEmpty() || callback == null)
        {
            return false;
        }

        mCurrentTaskType = TaskType.DELETE_FROM_VIRTUAL_ALBUM;
        mCloudPCId = cloudPcId;
        mObjectId = objectId;
        mAlbumId = albumId;
        mCallback = callback;

        startTask();

        return true;
    }

    public boolean addObjectToExistVirtualAlbumAsync(long cloudPcId, String objectId, String albumId, AddObjectToExistVirtualAlbumCallback callback)
    {
        if (cloudPcId == 0 || objectId == null || objectId.isEmpty() || albumId == null || albumId.isEmpty() || callback == null)
        {
            return false;
        }

        mCurrentTaskType = TaskType.ADD_TO_EXIST_VIRTAUL_ALBUM;
        mCloudPCId = cloudPcId;
        mObjectId = objectId;
        mAlbumId = albumId;
        mCallback = callback;

        startTask();

        return true;
    }

    /**
     * Synchronous counterpart of addObjectToExistVirtualAlbumAsync: it blocks the calling thread
     * on execute, does no argument checks, sets no task fields and uses no callback. It returns
     * execute's result, or false when AcerCloudException is thrown.
     */
    public boolean addObjectToExistVirtualAlbum(long cloudPcId, String objectId, String albumId)
    {
        String commandString = String.format("--command add_to_old_virtual_album --objectid %s" +
            " --destination %s --mediatype Photo", objectId, albumId);

        L.d(TAG, "commandString=" + commandString);

        boolean hr = false;

        try
        {
            // The editor is built on first use; myTask reuses one built here.
            if (mMediaEditor == null)
            {
                mMediaEditor = new MediaObjectBuilder(mContext).setCcdiClient(mCcdiClient)
                    .setTitleId(Sys.getAppTitleId(mContext.getPackageName())).buildMediaEditor();
            }

            hr = mMediaEditor.execute(cloudPcId, "photo", "0", commandString);
            L.d(TAG, "execute return=" + hr);
        }
        catch (AcerCloudException e)
        {
            L.e(TAG, "AcerCloudException=" + e);
        }
        return hr;
    }

    public boolean addObjectToNewVirtualAlbum(long cloudPcId, String objectId, String albumName, AddObjectToNewVirtualAlbumCallback callback)
    {
        if (cloudPcId == 0 || objectId == null || objectId.isEmpty() || albumName == null || albumName.isEmpty() || callback == null)
        {
            return false;
        }

        mCurrentTaskType = TaskType.ADD_TO_NEW_VIRTAUL_ALBUM;
        mCloudPCId = cloudPcId;
        mObjectId = objectId;
        mAlbumNameOriginal = albumName;
        mCallback = callback;
        // As in createVirtualAlbum, the id is fixed before the thread starts so the command and
        // the local insert agree.
        mAlbumId = getNewAlbumId();

        try
        {
            mAlbumNameEncoded = URLEncoder.encode(albumName, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        startTask();

        return true;
    }

    /**
     * Renaming replaces the album's id: myTask sends the current id as source and a freshly
     * generated one as destination, and the callback reports the new id.
     */
    public boolean renameVirtualAlbum(long mConnectedCloudPcId, String albumId, String newName, RenameVirtualAlbumCallback mRenameVirtualAlbumCallback)
    {
        if (mConnectedCloudPcId == 0 || albumId == null || albumId.isEmpty() || newName == null || newName.isEmpty() || mRenameVirtualAlbumCallback == null)
        {
            return false;
        }

        mCurrentTaskType = TaskType.RENAME_VIRTUAL_ALBUM;
        mCloudPCId = mConnectedCloudPcId;
        mAlbumId = albumId;
        mAlbumNameOriginal = newName;
        mCallback = mRenameVirtualAlbumCallback;

        try
        {
            mAlbumNameEncoded = URLEncoder.encode(newName, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // Cleared so the copy starts without an old id from an earlier call; myTask fills it from
        // mAlbumId.
        mOldAlbumId = null;

        startTask();

        return true;
    }

    /**
     * Starts myTask on a copy of this manager's fields, so a later call cannot change them
     * before the worker reads them.
     */
    private void startTask()
    {
        // The copy shares mMediaEditor only if this instance already built one; otherwise the copy
        // builds its own and this instance's field stays null.
        MyAlbumManager task = new MyAlbumManager(mContext, mCcdiClient);
        task.mCurrentTaskType = mCurrentTaskType;
        task.mCloudPCId = mCloudPCId;
        task.mAlbumNameOriginal = mAlbumNameOriginal;
        task.mAlbumNameEncoded = mAlbumNameEncoded;
        task.mAlbumId = mAlbumId;
        task.mCallback = mCallback;
        task.mObjectId = mObjectId;
        task.mOldAlbumId = mOldAlbumId;
        task.mMediaEditor = mMediaEditor;
        // Every call gets its own thread, so several tasks may run at once and nothing here orders
        // their callbacks.
        new Thread(task.myTask).start();
    }

    /**
     * Builds the command from the fields startTask copied for this call and executes it. It then
     * updates the local tables only when execution succeeded, and always calls the callback with
     * that result, which is false if an exception was thrown.
     */
    private Runnable myTask = new Runnable()
    {
        @Override
        public void run()
        {
            String commandString = null;

            // Runs on the copy made by startTask, so these fields hold the values of the one call
            // that started it.
            switch (mCurrentTaskType)
            {
                case CREATE_VIRTUAL_ALBUM:
                    commandString = String.format("--command create_virtual_album --folder_name %s --destination %s --mediatype Photo", mAlbumNameEncoded, mAlbumId);
                    break;

                case DELETE_VIRTUAL_ALBUM:
                    commandString = String.format("--command delete_virtual_album --destination %s --mediatype Photo", mAlbumId);
                    break;

                case DELETE_FROM_VIRTUAL_ALBUM:
                    commandString = String.format("--command delete_from_virtual_album --objectid %s --destination %s --mediatype Photo", mObjectId, mAlbumId);
                    break;

                case ADD_TO_EXIST_VIRTAUL_ALBUM:
                    commandString = String.format("--command add_to_old_virtual_album --objectid %s --destination %s --mediatype Photo", mObjectId, mAlbumId);
                    break;

                case ADD_TO_NEW_VIRTAUL_ALBUM:
                    commandString = String.format("--command add_to_new_virtual_album --objectid %s --folder_name %s --destination %s --mediatype Photo", mObjectId, mAlbumNameEncoded, mAlbumId);
                    break;

                case RENAME_VIRTUAL_ALBUM:
                    // The new id is generated here on the worker rather than in
                    // renameVirtualAlbum; the old id is kept so renameAlbumFromDB can find the
                    // rows to rewrite.
                    mOldAlbumId = mAlbumId;
                    mAlbumId = getNewAlbumId();
                    commandString = String.format("--command rename_virtual_album --source %s --destination %s --rename %s --mediatype Photo", mOldAlbumId, mAlbumId, mAlbumNameEncoded);
                    break;
            }

            L.d(TAG, "commandString=" + commandString);

            // Stays false if AcerCloudException is thrown anywhere in the try block, including
            // while building the editor, so the second switch then skips the table updates and
            // reports failure.
            boolean hr = false;

            try
            {
                if (mMediaEditor == null)
                {
                    mMediaEditor = new MediaObjectBuilder(mContext).setCcdiClient(mCcdiClient)
                        .setTitleId(Sys.getAppTitleId(mContext.getPackageName())).buildMediaEditor();
                }

                hr = mMediaEditor.execute(mCloudPCId, "photo", "0", commandString);
                L.d(TAG, "execute hr=" + hr);
            }
            catch (AcerCloudException e)
            {
                e.printStackTrace();
                L.e(TAG, "AcerCloudException=" + e);
            }

            // Only create, add-to-new and rename change the local tables, and only when hr is
            // true; the other tasks just report hr.
            switch (mCurrentTaskType)
            {
                case CREATE_VIRTUAL_ALBUM:
                    if (hr)
                    {
                        insertNewAlbumToDB(mAlbumId, mAlbumNameOriginal);
                    }

                    ((CreateVirtaulAlbumCallback) mCallback).result(hr, mAlbumNameOriginal, mAlbumId);
                    break;

                case DELETE_VIRTUAL_ALBUM:
                    ((DeleteVirtaulAlbumCallback) mCallback).result(hr, mAlbumNameOriginal, mAlbumId);
                    break;

                case DELETE_FROM_VIRTUAL_ALBUM:
                    ((DeleteObjectFromVirtualAlbumCallback) mCallback).result(hr, mObjectId, mAlbumId);
                    break;

                case ADD_TO_EXIST_VIRTAUL_ALBUM:
                    ((AddObjectToExistVirtualAlbumCallback) mCallback).result(hr, mObjectId, mAlbumId);
                    break;

                case ADD_TO_NEW_VIRTAUL_ALBUM:
                    if (hr)
                    {
                        insertNewAlbumToDB(mAlbumId, mAlbumNameOriginal);
                    }
                    ((AddObjectToNewVirtualAlbumCallback) mCallback).result(hr, mObjectId, mAlbumId, mAlbumNameOriginal);
                    break;

                case RENAME_VIRTUAL_ALBUM:
                    if (hr)
                    {
                        // Rewrites the local rows from the pre-rename id to the id sent as
                        // destination.
                        renameAlbumFromDB(mOldAlbumId, mAlbumId, mAlbumNameOriginal);
                    }
                    ((RenameVirtualAlbumCallback) mCallback).result(hr, mAlbumId, mAlbumNameOriginal);
                    break;

            }
        }
    };

    /**
     * Hashes a random UUID string with MD5 and hex-encodes the digest, so each call hashes a new
     * random input.
     */
    private String getNewAlbumId()
    {
        String newname = UUID.randomUUID().toString();

        // This is a local variable; the field of the same name is not changed here.
        String mAlbumId = getMD5(newname);

        L.d(TAG, "albumId=" + mAlbumId);

        return mAlbumId;
    }

    /**
     * Built lazily by addObjectToExistVirtualAlbum or myTask and handed to copies by startTask.
     */
    private MediaEditor mMediaEditor;

    private String getMD5(String s)
    {
        String md5s;

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, but a UUID string holds only hex digits
            // and hyphens, so common charsets give the same bytes.
            md.update(s.getBytes());
            byte[] messageDigest = md.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            md5s = hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            md5s = "";
        }
        return md5s;
    }

    /**
     * Adds one row for a new album to the local album table. Returns false when an argument is
     * null or no cloud PC id is stored, and true otherwise, whatever the insert returns.
     */
    public boolean insertNewAlbumToDB(String albumId, String albumName)
    {
        if (albumId == null || albumName == null)
        {
            return false;
        }

        Uri tableUri = null;
        // The PC id comes from Sys's stored settings, with -1 as the not-found default, not from
        // the id the command was sent to.
        long cloudPcId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", -1L);
        if (cloudPcId != -1)
        {
            // album table
            tableUri = CloudMediaManager.getMediaTableUri(mContext, 1, cloudPcId, 2);
        }
        if (tableUri == null)
        {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("collection_id_ref", albumId);
        values.put("title", albumName);
        values.put("direction", Integer.valueOf(2));
        String where = "collection_id_ref='" + albumId + "'";

        Log.d(TAG, "update collection_id_ref=" + where + " new name=" + albumName);

        // The returned Uri is only logged, so a failed insert still yields true.
        Uri hr = mContext.getContentResolver().insert(tableUri, values);

        Log.d(TAG, "update album db, hr=" + hr);

        return true;
    }

    /**
     * Moves local references from oldAlbumId to newAlbumId: matching rows in the album and photo
     * tables get the new id and title, and matching relation rows get only the new id. Returns
     * false on null arguments or a missing table Uri, and true otherwise, regardless of row
     * counts.
     */
    public boolean renameAlbumFromDB(String oldAlbumId, String newAlbumId, String albumName)
    {
        if (oldAlbumId == null || newAlbumId == null || albumName == null)
        {
            return false;
        }

        Uri albumUri = null;
        Uri relationUri = null;
        Uri photoUri = null;
        long cloudPcId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", -1L);
        if (cloudPcId != -1)
        {
            albumUri = CloudMediaManager.getMediaTableUri(mContext, 1, cloudPcId, 2);
            relationUri = CloudMediaManager.getMediaTableUri(mContext, 2, cloudPcId, 2);
            photoUri = CloudMediaManager.getMediaTableUri(mContext, 0, cloudPcId, 2);
        }
        // All three Uris are required; if any one is missing, no table is touched.
        if (albumUri == null || relationUri == null || photoUri == null)
        {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("collection_id_ref", newAlbumId);
        values.put("title", albumName);
        // The bound parameter keeps the id out of the SQL text, and the same whereArgs serve all
        // three updates.
        String where = "collection_id_ref=?";
        String[] whereArgs = new String[] { oldAlbumId };

        Log.d(TAG, "update collection_id_ref=" + oldAlbumId + " new name=" + albumName);

        int hr = mContext.getContentResolver().update(albumUri, values, where, whereArgs);

        Log.d(TAG, "update album db, hr=" + hr);

        hr = mContext.getContentResolver().update(photoUri, values, where, whereArgs);

        Log.d(TAG, "update photo db, hr=" + hr);

        // The title is dropped so the relation table is updated with collection_id_ref only.
        values.clear();
        values.put("collection_id_ref", newAlbumId);

        hr = mContext.getContentResolver().update(relationUri, values, where, whereArgs);

        Log.d(TAG, "update relation db, hr=" + hr);

        return true;
    }

}
