/*
 * Requests pinning for the not-yet-pinned items of a selection and shows their progress, then
 * hands the selection on once all have finished. The caller supplies the activity, pin manager,
 * data manager, selection and a pin flag array indexed like the selection. onStart builds the list
 * of unpinned items, queues them with the pin manager, and registers a pin status receiver that
 * posts MSG_UPDATE_PIN_ITEM to mHandler. The handler updates the display and counts finished
 * items. At the total, it dismisses and either calls the add-to-album listener or enters the
 * activity's share mode. A failure status runs the caller's cancel listener and shows a toast.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.receiver.PinStatusBroadcastReceiver;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.DataManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;

import java.util.ArrayList;
import java.util.List;
import com.galdador.c5photo.util.Def;

public class DownloadingDialog extends DialogFragment {

    private static final String TAG = "DownloadingDialog";
	View mRootView;
    MainActivity mActivity;
    private DataManager mDataManager;

    Button mCancel;
    ProgressBar mProgress;
    TextView mTextView;

    private View.OnClickListener mOnCancelListener;
    
    /**
     * Rebuilt in checkDownloadList and handed to both the pin manager and the receiver; it is the
     * list the handler searches by id.
     */
    private ArrayList<AdapterItem> mDownloadItemList;
    private List<AdapterItem> mSelectedList;
    /**
     * Indexed like mSelectedList, where true means the item needs no download. The handler flips
     * entries to true as items finish, and since the array is held by reference the caller sees
     * that too.
     */
    private Boolean[] mIsPinList;
    boolean mIsAddToAlbum=false;
    
    AcerShareManager.OnAddToAlbumListener mAddToAlbumListener;
    
    private PinManager mPinManager;
    private PinStatusBroadcastReceiver mPinStatusReceiver;
    /**
     * finishConut counts distinct finished items out of totalCount, the number queued in
     * checkDownloadList; both feed the (n/total) text.
     */
    int finishConut;
    int totalCount;
    private String mAlbumName;
    
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch(msg.what)
    		{
    			case Def.MSG_UPDATE_PIN_ITEM:
    			{
    				// The item id arrives in arg2 and is matched by a linear search over the
    				// download list.
    				int id = msg.arg2;
    				L.i(TAG, "get MSG_UPDATE_PIN_ITEM, id="+id);
    				AdapterPhotoItem item = null;
    				for (AdapterItem dItem : mDownloadItemList) {
    					if (dItem.id == id) {
    						item = (AdapterPhotoItem) dItem;
    						break;
    					}
    				}
    				
    				if (item != null) {
    					// The item's percentage is multiplied by ten before display, so a
    					// percentage of 5 shows as 50%.
    					setDialogInfo(item.percentage * 10);
    					L.d(TAG, "item id = " + item.id + ", status =" + item.status + ", progress = " + item.percentage);
    					
    					// An item counts as finished when it is pinned and has status 8. The flag
    					// check below stops repeated messages for the same item from counting it
    					// twice.
    					if (item.pined && item.status == 8) {
    						setDialogInfo(100);
    						// dismiss once all selected items are downloaded
    						int idx= mSelectedList.indexOf(item);
    						if(!mIsPinList[idx])
    						{
    							finishConut++;
    							mIsPinList[idx]=true;
    							L.i(TAG, "mIsPinList["+idx+"] set to true");
    						}
    						// The clamp keeps the counter from passing totalCount.
    						finishConut=finishConut>totalCount?totalCount:finishConut;
    						L.i(TAG, "finishConut="+finishConut+", totalCount="+totalCount);
							// For example, three unpinned items give totalCount 3; the third
							// distinct finish makes finishConut 3, and the selection is passed on
							// once.
							if(finishConut == totalCount){
								dismiss();
								// On the add-to-album path a missing listener means the finish
								// only dismisses the dialog.
								if(mIsAddToAlbum){
									if(mAddToAlbumListener!=null)
										mAddToAlbumListener.onDownloadFinished(mSelectedList);
								}else{
									mActivity.enterAcerShareMode(mSelectedList, null);
								}
							}
    					} else if (item.status != 33 && item.status != 8 && item.status != 2 && item.status != 4) {
    						mOnCancelListener.onClick(mCancel);
    		    			Toast.makeText(mActivity, R.string.psn_action_error, Toast.LENGTH_SHORT).show();
    		    		}
    				} else {
    					L.e(TAG, "getDownloadingItem() is NULL!!!");
    				}
                    
    				break;
    			}
    		}
    	}
    };
    
    public static DownloadingDialog newInstance(View.OnClickListener CancelListener) {
        return new DownloadingDialog(CancelListener);
    }    
    
    private DownloadingDialog(View.OnClickListener l) {
        mOnCancelListener = l;
    }

    public DownloadingDialog() {
    }
    
    @Override
    public void onAttach(Activity activity) {
        setStyle(R.style.dialog_noborder, R.style.dialog_noborder);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_downloading, container, false);
        mTextView = (TextView)mRootView.findViewById(R.id.downloading_info);
        mCancel = (Button)mRootView.findViewById(R.id.dialog_cancel_button);
        mCancel.setOnClickListener(mOnCancelListener);

        mProgress = (ProgressBar)mRootView.findViewById(R.id.progressBar_download);
        mProgress.setMax(100);

        // Back presses and outside touches won't close the dialog, leaving the cancel button and
        // the completion of all items as the ways out.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return mRootView;
    }
    
    public Handler getHandler(){
    	return mHandler;
    }
    
    public ArrayList<AdapterItem> getDownloadList(){
    	return mDownloadItemList;
    }
    
    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }
    
    public void setPinManager(PinManager pm) {
        mPinManager = pm;
    }
    
    public void setDataManager(DataManager dm) {
    	mDataManager = dm;
    }

    public void setSelectedList(List<AdapterItem> items) {
    	mSelectedList = items;
    }
    
    public void setPinList(Boolean[] isPinList) {
    	mIsPinList = isPinList;
    }
    
    public void setIsAddToAlbum(boolean isAddToAlbum){
    	mIsAddToAlbum = isAddToAlbum;
    }
    
    public boolean getIsAddToAlbum(){
    	return mIsAddToAlbum;
    }
    
    public void setAddToAlbumListener(AcerShareManager.OnAddToAlbumListener listener){
    	mAddToAlbumListener = listener;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // A dialog re-created by the framework has none of its collaborators set.
        if (mActivity == null) {
            dismiss();
            return;
        }
        // Runs on every start that passes the check, so a stop and start cycle rebuilds the list,
        // resets the counter and queues the remaining unpinned items again.
        startDownload();
    }
    
    @Override
    public void onStop() {
    	// A new receiver is registered on every onStart that starts the download, so the stop after it must unregister it.
    	if (mPinStatusReceiver != null)
    		mActivity.unregisterReceiver(mPinStatusReceiver);
        super.onStop();
    }
    
    /**
     * Collects items whose flag is false, in order. For example, flags {true, false, false} queue
     * the second and third items and set totalCount to 2. mSelectedList needs at least as many
     * entries as mIsPinList.
     */
    private void checkDownloadList(){
    	if(mDownloadItemList==null)
    		mDownloadItemList=new ArrayList<AdapterItem>();
		mDownloadItemList.clear();
		int idx=0;
    	for(boolean isPin:mIsPinList)
    	{
    		if(!isPin)
    			mDownloadItemList.add(mSelectedList.get(idx));
    		idx++;
    	}
		totalCount = mDownloadItemList.size();
		finishConut =0;
		mPinManager.addPriorityItemPinRequest(mDownloadItemList);
    }
    
    
    /**
     * The list is built before the receiver, which is given that same list, and setDialogInfo(0)
     * resets the display to 0%.
     */
    private void startDownload() {
    	checkDownloadList();
        setDialogInfo(0);
        mPinStatusReceiver= new PinStatusBroadcastReceiver(mPinManager, mDownloadItemList, mHandler,null,mDataManager);
    	mActivity.registerReceiver(mPinStatusReceiver, mPinStatusReceiver.getItemViewFilter());
    }
    
    private void setDialogInfo(int currentProgress){
        mProgress.setProgress(currentProgress);
        // finishConut+1 numbers the item in progress, so 40% of the second of three items reads
        // "40% (2/3)".
        String text = currentProgress + "% "+"(" + (finishConut+1) + "/" + totalCount + ")";
        mTextView.setText(text);
    }
    
    public void setAlbumName(String albumName){
    	mAlbumName = albumName;
    }
    
    public String getAlbumName(){
    	return mAlbumName;
    }

}
