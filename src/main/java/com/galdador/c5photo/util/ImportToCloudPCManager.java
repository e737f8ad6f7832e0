/*
 * Creates a folder chain on a dataset reached through a local HTTP service, copies photos there,
 * and reports how many uploads succeeded or failed. The constructor reads the user and device IDs,
 * then init picks a dataset on a media-server-enabled storage and builds the dataset client. Each
 * import call creates the album folders, downloads every photo from its URL into a local cache
 * file, starts an async upload per file, and then starts a thread that polls each upload handle.
 * The handle list is shared between the calling thread, which adds to it, and the polling thread,
 * which removes from it until it is empty and then calls the listener.
 */
package com.galdador.c5photo.util;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;

import igware.vplex.pb.VsDirectoryServiceTypes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImportToCloudPCManager {

    private final String TAG = "ImportToCloudPCManager";
    /**
     * Root of every upload path; mkUploadRootDir, buildUploadDirRootPath and buildUploadDirPath
     * all append the user ID, the device ID and "Photo" to it in that order.
     */
    public static final String UPLOAD_PATH_MEDIADATA = "[LOCALAPPDATA]/clear.fi/Upload";
    /**
     * These three header names carry the user ID, session handle and service ticket on download
     * requests when the local HTTP info is valid.
     */
    private static final String PARAMETER_USER_ID = "x-ac-userId";
    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
	
    /**
     * Called from the polling thread, not from the thread that started the import, so a listener
     * touching UI must switch threads itself.
     */
    public OnUploadFinishedListener OnUploadFinished = null;
    
    /**
     * Both IDs stay 0 if the constructor's CcdiClient calls throw, and the upload paths then
     * contain "/0/0".
     */
    private long mUserId = 0;
    private long mDeviceId = 0;
    
    private CcdiClient mCcdiClient = null;
    private CcdiClient.LocalHttpInfo mLocalHttpInfo = null;
    /**
     * Filled by init; if no dataset matches, its fields keep whatever DatasetItem's constructor
     * set.
     */
    private DatasetAccessHttpClient.DatasetItem mDatasetItem;    
    private DatasetAccessHttpClient mDatasetAccessHttpClient = null; 
    /**
     * Jobs are appended by uploadSWMPhoto and removed by the polling thread once they reach a
     * final status.
     */
    private List<UploadJob> mUploadHandleList;
    
    /**
     * Pairs an async upload handle with its item so the poller can delete the item's cached file
     * when the upload ends.
     */
    private class UploadJob{
        public String mHandler;
        public AdapterPhotoItem uploadItem;
    }
	
    /**
     * If reading the IDs throws, init still runs; init's result is ignored, so a failed init
     * leaves mDatasetAccessHttpClient null and every later import returns false through
     * mkUploadRootDir.
     */
    public ImportToCloudPCManager(CcdiClient ccdiClient){
        mCcdiClient = ccdiClient;
        try{
            mUserId = mCcdiClient.getUserId();
            mDeviceId = mCcdiClient.getDeviceId();
        }catch(AcerCloudException e){
            L.e(TAG, "ccdiClient.getUserId() exception: " + e.getMessage());
        }
        init();
    }
    
    /**
     * Returns false, before the dataset client is built, on any CcdiClient exception, a nonzero
     * status or invalid local HTTP info.
     */
    private boolean init(){
        mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
        mDatasetItem = new DatasetAccessHttpClient.DatasetItem();
        mUploadHandleList = new ArrayList<UploadJob>();
        
        int ccdiStatus;
        
        try{
            ccdiStatus = mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
        }catch(AcerCloudException e){
            L.e(TAG, "getLocalHttpInfo() exception: " + e.getMessage());
            return false;
        }
        
        // Both a nonzero status and invalid info abort, since the dataset client needs this info
        // to reach the local service.
        if((ccdiStatus != 0) || (!mLocalHttpInfo.isValid())){
           return false;
        }
        
        /*
        * Get default user storage and dataset of dlna supported
        */
       List<VsDirectoryServiceTypes.UserStorage> storageInfoList;
       ArrayList<VsDirectoryServiceTypes.DatasetDetail> datasetDetailList;
       
       try{
           storageInfoList = this.mCcdiClient.listUserStorage(mUserId, true);
           datasetDetailList = this.mCcdiClient.listOwnedDataSetsDetail(false);
       }
       catch(AcerCloudException ace){
           L.e(TAG, "list PSN info(s) exception: " + ace.getMessage());
           return false;
       }
       
       // Every dataset in the same cluster as a media-server-enabled storage, other than one named
       // "Music", overwrites mDatasetItem, so the last match in list order wins.
       for (VsDirectoryServiceTypes.UserStorage info : storageInfoList) {
           if (info.getFeatureMediaServerEnabled()) { /* DLNA feature supported */
               String DATSET_NAME_EXCLUDE = "Music"; /* exclude music dataset */
               for (VsDirectoryServiceTypes.DatasetDetail dd : datasetDetailList) {
                   long clusterId = dd.getClusterId();
                   String datasetName = dd.getDatasetName();
                   if (info.getStorageClusterId() == clusterId) {
                       if (!datasetName.equals(DATSET_NAME_EXCLUDE)) {
                           mDatasetItem.datasetType = dd.getDatasetType().name();
                           mDatasetItem.datasetName = datasetName;
                           mDatasetItem.datasetId = dd.getDatasetId();
                           mDatasetItem.contentType = dd.getContentType();
                           mDatasetItem.clusterId = clusterId;
                       }
                   }
               }
           }
       }
       
       // Built even when no dataset matched, so makeDirectory and uploadAsync then get the default
       // dataset ID.
       mDatasetAccessHttpClient = new DatasetAccessHttpClient(mLocalHttpInfo, String.valueOf(mUserId), "/media_rf");
       
       return true;
    }
    
    /**
     * Returns false if the folders can't be made or any item fails; with an empty list it returns
     * true and the thread reports 0 successes and 0 failures at once. Each item is cast to
     * AdapterPhotoItem, so any other AdapterItem subtype throws ClassCastException.
     */
    public boolean importSWMPhotosToExistVirtualAlbum(Context context, String albumId, String albumName, List<AdapterItem> items){
        boolean result = false;
        if(mkDir(albumId, albumName)){
            result = true;
            
            // Stops at the first item that fails. The progress thread still starts for the items
            // already queued.
            for(AdapterItem item : items){
                // upload pic file
                result = uploadSWMPhoto(context, albumId, albumName, (AdapterPhotoItem)item);
                if(!result){
                    // Uploads queued before the failure still run, so the poller is started for
                    // them and the listener still gets their counts.
                    if(!mUploadHandleList.isEmpty()) startCheckProgressThread();
                    break;
                }
            }
            
            if(result){
                startCheckProgressThread();
            }
        }
        
        return result;
    }

    /**
     * Same flow as importSWMPhotosToExistVirtualAlbum, except the album ID is freshly generated so
     * it differs from every ID in albumIds.
     */
    public boolean importSWMPhotosToNewVirtualAlbum(Context context, String albumName, List<AdapterItem> items, List<String> albumIds){
        boolean result = false;
        // get vitual album ID
        String albumId = getNewAlbumId(albumIds);
        
        // make download root dir, then creat album dir under root
        if(mkDir(albumId, albumName)){
            result = true;
            
            // make pic files upload
            for(AdapterItem item : items){
                // upload pic file
                result = uploadSWMPhoto(context, albumId, albumName, (AdapterPhotoItem)item);
                if(!result){
                    if(!mUploadHandleList.isEmpty()) startCheckProgressThread();
                    break;
                }
            }
            
            if(result){
                startCheckProgressThread();
            }
        }
        
        return result;
    }
    
    /**
     * Makes the root chain and then the album ID and album name folders, one level at a time; the
     * do-while(false) lets any failed step break out with false. With user 42 and device 7 the
     * last folder is "[LOCALAPPDATA]/clear.fi/Upload/42/7/Photo/<albumId>/<albumName>".
     */
    private boolean mkDir(String albumId, String albumName){
        boolean result = false;
        // make download root dir, then creat album dir under root
        do{
            if(!mkUploadRootDir()){
                break;
            }
            
            String uploadDstPath = buildUploadDirRootPath();
            // make virtual album dir
            uploadDstPath += "/" + albumId;
            if(!mDatasetAccessHttpClient.makeDirectory(String.valueOf(mDatasetItem.datasetId), uploadDstPath)){
                break;
            }
            
            uploadDstPath += "/" + albumName;
            if(!mDatasetAccessHttpClient.makeDirectory(String.valueOf(mDatasetItem.datasetId), uploadDstPath)){
                break;
            }
            
            result = true;
        }while(false);
        
        return result;
    }
    
    /**
     * Makes each level separately, parent first, because each makeDirectory call gets one full
     * path, and any failed level stops the chain.
     */
    private boolean mkUploadRootDir(){
        boolean result = false;
        do{
            String uploadDstPath = UPLOAD_PATH_MEDIADATA;
            // A failed init leaves the client null, and this check turns that into a plain false
            // for both import methods.
            if(mDatasetAccessHttpClient == null){
                break;
            }
            
            if(!mDatasetAccessHttpClient.makeDirectory(String.valueOf(mDatasetItem.datasetId), uploadDstPath)){
                break;
            }
            uploadDstPath += "/" + String.valueOf(mUserId);
            if(!mDatasetAccessHttpClient.makeDirectory(String.valueOf(mDatasetItem.datasetId), uploadDstPath)){
                break;
            }
            uploadDstPath += "/" + String.valueOf(mDeviceId);
            if(!mDatasetAccessHttpClient.makeDirectory(String.valueOf(mDatasetItem.datasetId), uploadDstPath)){
                break;
            }
            uploadDstPath += "/Photo";
            if(!mDatasetAccessHttpClient.makeDirectory(String.valueOf(mDatasetItem.datasetId), uploadDstPath)){
                break;
            }
            
            result = true;
        }while(false);
        
        return result;
    }
    
    /**
     * Returns true only when the photo reached the local cache and uploadAsync gave back a handle;
     * that handle is then queued for the poller.
     */
    private boolean uploadSWMPhoto(Context context, String albumId, String albumName, AdapterPhotoItem item){
        boolean result = false;
        do{
            String localFilePath = downloadShareFile(context, item);
            if(localFilePath == null){
                break;
            }
            
            String uploadDstPath = buildUploadDirPath(albumId, albumName);
            // The item's mimeType field is used as the file extension as is, so a name "IMG1" with
            // mimeType "jpg" gives ".../IMG1.jpg".
            uploadDstPath += "/" + item.name + "." + item.mimeType;
            String ret = mDatasetAccessHttpClient.uploadAsync(mDatasetItem.datasetId, uploadDstPath, localFilePath);
            if(ret != null){
                UploadJob job = new UploadJob();
                job.mHandler = ret;
                job.uploadItem = item;
                mUploadHandleList.add(job);
            }
            else{
                break;
            }
            result = true;
        }while(false);
        
        return result;
    }
    
    /**
     * Names the target after the local file; the handle isn't added to mUploadHandleList, so the
     * poller never tracks this upload.
     */
    private boolean uploadLocalFile(String albumId, String albumName, String filePath){
        boolean result = false;
        File f = new File(filePath);
        if(f.exists()){
            String uploadDstPath = buildUploadDirPath(albumId, albumName);
            uploadDstPath += "/" + f.getName();
            String ret = mDatasetAccessHttpClient.uploadAsync(mDatasetItem.datasetId, uploadDstPath, filePath);
            if(ret != null){
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty URL or a failed download. The cache file is "f_" plus
     * storedName under the thumbnail root, and an existing file is reused without downloading
     * again.
     */
    private String downloadShareFile(Context context, AdapterPhotoItem item){
       String path = null;
       if(item.url == null || item.url.isEmpty()) return path;
       
       String tempStorePath = AcerShareManager.getThumbnailRootPath(context)+ "/" + "f_" + item.storedName;
       final File file = new File(tempStorePath);
       do{
           if(!file.exists()){
               File downloadedFile = downloadFile(item.url, tempStorePath, item);
               if(downloadedFile != null){
                   path = downloadedFile.getAbsolutePath();
               }
           }
           else{
               path = file.getAbsolutePath();
           }
       }while(false);
       
       return path;
    }

    /**
     * Returns the written file, or null on any failure, in which case a partly written temp file
     * is deleted. The URL's port is first replaced with the proxy agent port, and if that port
     * can't be read no request is made.
     */
    public File downloadFile(String url, String tempFile, final AdapterItem adapterItem) {
        try {
            int proxyAgentPort = mCcdiClient.getProxyAgentPort();
            url = CloudMediaManager.replaceProxyAgentPort(url, proxyAgentPort);
        } catch (AcerCloudException e1) {
            return null;
        }

        // The client is closed in the finally block on every path after this point, including the
        // early non-200 return.
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        File f = null;
        f = new File(tempFile);
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);

            final HttpGet getRequest = new HttpGet(url);
            getRequest.setParams(httpParameters);
            
            try{
                // When CCDI isn't bound or its info is invalid, the request still goes out,
                // without the auth headers.
                if(mCcdiClient != null && mCcdiClient.isBound()){
                    CcdiClient.LocalHttpInfo localHttpInfo = new CcdiClient.LocalHttpInfo();
                    int ccdiStatus = mCcdiClient.getLocalHttpInfo(localHttpInfo);
                    if(ccdiStatus == 0 && localHttpInfo.isValid()){
                      getRequest.setHeader(PARAMETER_USER_ID, String.valueOf(mCcdiClient.getUserId()));
                      getRequest.setHeader(PARAMETER_SESSION_HANDLE, localHttpInfo.sessionHandle);
                      getRequest.setHeader(PARAMETER_SERVICE_TICKET, localHttpInfo.serviceTicket);
                    }
                }else{
                    L.d(TAG, "ccdi is not ready");
                }
            }catch(AcerCloudException ace){
                L.e(TAG, "AcerCloudException: " + ace.getMessage());
            }
            // An open-ended range from byte 0 asks for the whole body.
            getRequest.setHeader("Range", "bytes=0-");
            
            final HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 is accepted, so a 206 partial-content reply to the Range header is treated
            // as a failure.
            if (statusCode != HttpStatus.SC_OK) {
                L.e(TAG, "downloadBitmap() Error while retrieving bitmap. url = " + url + " statusCode = " + statusCode);
                f = null;
                return f;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                in = new BufferedInputStream(entity.getContent());
                // getContentLength gives -1 when the length is unknown; since downloaded is never
                // negative, such a download never matches total and is deleted.
                long total = entity.getContentLength();
                
                out = new BufferedOutputStream(new FileOutputStream(f));
                long downloaded = 0;
                final byte[] bytes = new byte[1024];
                int count = 0;
                
                // read returns -1 at end of stream, which ends the loop; each chunk is flushed so
                // the file length checked below is current.
                while ((count = in.read(bytes)) > 0) {
                    out.write(bytes, 0, count);
                    // flush buffer
                    out.flush();
                    downloaded += count;
                }

                // drop incomplete downloads
                if(total == downloaded){
                    if ((f.length() < total) && f.exists()) {
                        f.delete();
                        f = null;
                    }
                }
                else{
                    if(f != null && f.exists()){
                        f.delete();
                        f = null;
                    }
                }
            } else {
                f = null;
            }
        } catch (FileNotFoundException e) {
            L.e(TAG, "Cancel create tempFile:" + tempFile);
            f = null;
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            f = null;
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
            f = null;
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            f = null;
        } catch (SocketException e) {
            L.v(TAG, "Cancel previous task by newTask");
            f = null;
        } catch (IOException e) {
            e.printStackTrace();
            f = null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (client != null) {
                client.close();
            }

            // Deletes the temp file only when the download failed after the output stream was
            // opened, so nothing partial is left to be reused by downloadShareFile.
            if (f == null && out != null) {
                new File(tempFile).delete();
            }
        }
        return f;
    }
    
    /**
     * Each round copies the list so jobs can be removed from mUploadHandleList while iterating. A
     * job with no progress string, no parsed progress or a status not handled below stays queued
     * and is polled again a second later, so the thread ends only when every job has reached a
     * handled final status.
     */
    private void startCheckProgressThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                L.i(TAG, "CheckProgressThread start()...");
                
                int successItems = 0;
                int failedItems = 0;
                while (mUploadHandleList.size() > 0) {
                    List<UploadJob> tmpList = new ArrayList<UploadJob>();
                    tmpList.addAll(mUploadHandleList);
                    
                    for (UploadJob job : tmpList) {
                        String progressStr = mDatasetAccessHttpClient.getAsyncProgress(job.mHandler);
                        if (progressStr != null) {
                            DatasetAccessHttpClient.AsyncTransferProgress progress = DatasetAccessHttpClient.getAsyncProgressParser(progressStr);
                            if (progress != null) {
                                switch (progress.status) {
                                /* check whether the transfer task was successfully finished or not */
                                case 8:
                                if(progress.transfered < progress.size){
                                    L.e(TAG, "Handle[" + job.mHandler + "] STATUS_SUCCESS but size not match, treat as failed!!!");
                                    failedItems++;
                                }else{
                                    successItems++;
                                }
                                deleteFile(job.uploadItem.mCacheSharedFilePath);
                                mUploadHandleList.remove(job);
                                break;
                                
                                // These statuses count as failures and drop the job without
                                // deleting the cached file.
                                case -1:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                    L.e(TAG, "Handle[" + job.mHandler + "] STATUS_CODE = " + String.valueOf(progress.status));
                                    failedItems++;
                                    mUploadHandleList.remove(job);
                                    break;
                                    
                                case 2:
                                    int progressInt = 0;
                                    progressInt = (int) (((float)progress.transfered / (float)progress.size)*(float)100);
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        L.e(TAG, "CheckProgressThread sleep exception: " + e.getMessage());
                    }
                }
                
                L.i(TAG, "CheckProgressThread end()");
                // Counts cover only the jobs this thread itself saw finish, and the listener runs
                // on this thread.
                notifyUploadFinished(successItems, failedItems);
            }
        }).start();
    }
    
    /**
     * A null path is ignored and a missing file is left alone.
     */
    private void deleteFile(String filePath){
        if(filePath == null) return;
        
        File f = new File(filePath);
        if(f.exists()){
            f.delete();
        }
    }
    
    private void notifyUploadFinished(int successCount, int failedCount){
        if(OnUploadFinished != null){
            OnUploadFinished.onResult(successCount, failedCount);
        }
    }
    
    /**
     * Must stay in step with the chain mkUploadRootDir creates, because mkDir appends the album
     * folders to this path.
     */
    private String buildUploadDirRootPath(){
        String result = UPLOAD_PATH_MEDIADATA;
        result += "/" + String.valueOf(mUserId);
        result += "/" + String.valueOf(mDeviceId);
        result += "/Photo";
        return result;
    }
    
    /**
     * Matches the folder that mkDir creates last, so uploaded files land inside the new album
     * folder.
     */
    private String buildUploadDirPath(String albumId, String albumName){
        String result = UPLOAD_PATH_MEDIADATA;
        result += "/" + String.valueOf(mUserId);
        result += "/" + String.valueOf(mDeviceId);
        result += "/Photo";
        result += "/" + albumId + "/" + albumName;
        return result;
    }
    
    /**
     * Hashes random UUIDs until one differs from every existing ID; with an empty list the first
     * hash is used.
     */
    private String getNewAlbumId(List<String> currentAlbumIds){
        String result = "";
        while(true){
            final String tmpMD5 = getMD5(UUID.randomUUID().toString());
            boolean isValid = true;
            for(String currentId : currentAlbumIds){
                if(tmpMD5.equals(currentId)){
                        isValid = false;
                        break;
                }
            }
            if(isValid){
                result = tmpMD5;
                break;
            }
        }
        return result;
    }
    
    /**
     * Bytes are hex-encoded without zero padding, so 0x0A becomes "a" rather than "0a" and the
     * result can be shorter than 32 characters. Returns "" if MD5 is unavailable; input.getBytes()
     * uses the platform default charset.
     */
    private String getMD5(String input) {
        String result="";
        try {
               MessageDigest messageDigest = MessageDigest.getInstance("MD5");
               messageDigest.update(input.getBytes());
               byte[] md5 = messageDigest.digest();
               StringBuffer hexString = new StringBuffer();
               for (int i=0; i<md5.length; i++) {
                   hexString.append(Integer.toHexString(0xFF & md5[i]));
               }
               result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            L.e(TAG, "gen album id MD5 exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * successItems plus failedItems equals the number of jobs one polling thread saw reach a final
     * status.
     */
    public interface OnUploadFinishedListener {
        public void onResult(int successItems, int failedItems);
    }
}
