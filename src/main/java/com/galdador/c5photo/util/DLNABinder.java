package com.galdador.c5photo.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;

/**
 * To provide the methods(connect to dlna service, release the service) to bind to the DLNA service.
 * To update the callback from DLNA for using.
 */
public class DLNABinder extends AbsDLNABinder {
    private final static String TAG = "DLNABinder";

    /**
    * Reference to an Activity (not assigned in this class)
    */
    private Activity mActivity = null;

    /**
    * The object be used to call DLNA remote service by IPC(Interprocess Communication).
    */
    private IDlnaService mDlnaService = null;

    private DLNABinder mDLNABinder = null;

    /**
    * A {@link android.os.Handler} allows you to send and process {@link android.os.Message}
    */
    private Handler mHandler = null;

    /**
     * The constructor of DLNABinder.
     * 
     * @param activity
     *            : passed to the super class
     * @param serviceAction
     *            : passed to the super class
     * @param handler
     *            : A {@link android.os.Handler} allows you to send and process {@link android.os.Message}
     */
    public DLNABinder(Activity activity, String serviceAction, Handler handler) {
        super(activity, serviceAction);
        this.mHandler=handler;
        // Field initializers run after super() returns, so mDlnaCallback is already set when it is
        // passed to the base class here.
        setDlnaCallback();
    }

    /**
     * To set the callback from DLNA to AbsDLNABinder.
     */
    public void setDlnaCallback() {
        super.setDlnaCallback(mDlnaCallback);
    }

    /**
     * To provide the callback information from Dlna, which could deal with notify from DLNA device or Action invoking.
     */
    private IDlnaServiceCallback mDlnaCallback = new IDlnaServiceCallback.Stub() {
        @Override
        public void devNotifyReceived(int cmd, int total, int param) {
            // Only logged; nothing is sent to the handler.
            Log.v(TAG, "devNotifyReceived(), cmd:"+cmd+", total:"+total);
        }
        /**
         * To deal with notify from DMS. It dispatches the callback data to {@link android.os.Handler} for responsing.
         * @param cmd The command value
         * @param total The value of this parameter shows the total browsing items
         * @param tableId The table id
         * @param uuid The unique device identifier, for explaining which one received callback.
         * @param param The error code
         */
        @Override
        public void dmsActionPerformed(int cmd, int total, int tableId, String uuid, int param) {
            Log.v(TAG, "DMSActionPerformed(), cmd:"+cmd+", errorCode:"+param);
            DLNACallbackType data = new DLNACallbackType();
            data.command = cmd;
            data.total = total;
            data.tableId = tableId;
            data.uuid = uuid;
            data.errCode = param;
 
            // Calls from the service arrive on a binder thread, and the message hands the data
            // over to the handler's thread. The handler must be non-null, or this throws on the
            // binder thread.
            Message msg = mHandler.obtainMessage(10003, data); 
            msg.sendToTarget(); 
        }
 
        /**
         * To deal with notify from DMR. It dispatches the callback data to {@link android.os.Handler} for responsing.
         * @param cmd The command value
         * @param param The error code of this callback
         * @param uuid The unique device identifier
         */
        @Override
        public void dmrActionPerformed(int cmd, String uuid, int param) {
            Log.v(TAG, "dmrActionPerformed(), cmd:"+cmd+", errorCode:"+param+",uuid:"+uuid);
            DLNACallbackType data = new DLNACallbackType();
            data.command = cmd;
            data.uuid = uuid;
            data.errCode = param;
            // DMR results use a different message code than DMS ones, and total and tableId stay
            // 0.
            Message msg = mHandler.obtainMessage(10002, data); 
            msg.sendToTarget(); 
        }
    };

    /**
     * Return the {@link #mDlnaCallback} object for other class
     * @return the {@link #mDlnaCallback} Obeject
     */
    public IDlnaServiceCallback getDLNAServiceCallBack()
    {
    	return mDlnaCallback;
    }

    /**
     * Called with the result of binding to the service.
     * @param service the IDlnaService for IPC.
     * @param state True if the binding succeeded
     */
    @Override
    public void setNotifyServiceConnected(IDlnaService service, boolean state) {
        Log.v(TAG, "setNotifyServiceConnected, isBindOK:"+state);
        // On a failed bind no message is sent, and mDlnaService keeps its earlier value.
        if(state){
            mDlnaService=service;
            mHandler.sendEmptyMessage(4013);
        }
    }

    /**
     * Get the object {@link #mDlnaService} to call IDlnaService Method.
     * @return mDlnaService the object {@link #mDlnaService}.
     */
    public IDlnaService getObjIDlnaService()
    {
        // Null until a successful setNotifyServiceConnected.
        return mDlnaService;
    }

    /**
     * The container to store the data from DLNA callback parameters, that {@link Message} could get all of DLNA
     * information after receiving callback from DLNA, for sending them to a objective {@link Handler}.
     * 
     */
    public static class DLNACallbackType{
            // error code
            public int errCode;

            // the value of command
            public int command;

            // the value of total count
            public int total;

            // the value of table id
            public int tableId;

            // the unique device identifier uuid
            public String uuid;
            }
}
