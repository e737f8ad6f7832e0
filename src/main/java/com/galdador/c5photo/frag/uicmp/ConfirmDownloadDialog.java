/*
 * Asks the user to confirm a download and carries the selection to whoever handles the confirm
 * click. The caller creates it through newInstance with that handler. It then fills in the items,
 * a pin flag array, the add-to-album flag, its listener and the album name, which the handler
 * later reads back through the getters. Cancel only dismisses. The message switches to its
 * multi-item form when the pin array has more than one entry.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.util.AcerShareManager;

import java.util.List;

public class ConfirmDownloadDialog extends DialogFragment {

	View mRootView;
	
	List<AdapterItem> mSelectedItems;
	/**
	 * Only the length of this array is read inside the dialog; it chooses between the single and
	 * multi-item messages.
	 */
	Boolean[] mIsPinList;

    Button mConfirm;
    Button mCancel;
    TextView mDialogContent;
    TextView mDialogTitle;
    boolean mIsAddToAlbum;
    
    AcerShareManager.OnAddToAlbumListener mAddToAlbumListener;
    
    private String mAlbumName;
	
	View.OnClickListener mOnClickListener = null;
	private View.OnClickListener mOnCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    
    /**
     * Built this way by the system on re-creation, leaving mOnClickListener null, which
     * onCreateView checks for.
     */
    public ConfirmDownloadDialog() {
        mIsAddToAlbum=false;
    }

    private ConfirmDownloadDialog(View.OnClickListener l) {
        mOnClickListener = l;
        mIsAddToAlbum=false;
    }

    public static ConfirmDownloadDialog newInstance(View.OnClickListener l) {
        return new ConfirmDownloadDialog(l);
    }

    @Override
    public void onAttach(Activity activity) {
        setStyle(R.style.dialog_noborder, R.style.dialog_noborder);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mOnClickListener == null) {
            // Recreated by the system without the caller's listener and data; nothing to confirm.
            dismiss();
            return null;
        }
        mRootView = inflater.inflate(R.layout.dialog_download_confirm, container, false);
        mConfirm = (Button)mRootView.findViewById(R.id.dialog_cancel_button_yes);
        mConfirm.setOnClickListener(mOnClickListener);

        mCancel = (Button)mRootView.findViewById(R.id.dialog_cancel_button_no);
        mCancel.setOnClickListener(mOnCancelListener);
        
        mDialogContent = (TextView)mRootView.findViewById(R.id.confirm_download_text);
        // setPinList must have been called before the view is built, because the length check
        // below dereferences the array.
        if(mDialogContent!=null){
        	// For example, two flags give the multi-item message, while one flag or an empty array
        	// gives the single-item message.
        	if(mIsPinList.length>1)
        		mDialogContent.setText(getString(R.string.dialog_offline_shareto_message_multi));
    		else
    			mDialogContent.setText(getString(R.string.dialog_offline_shareto_message));
        }
        mDialogTitle = (TextView)mRootView.findViewById(R.id.dialog_confirm_download_title);
        // The title reuses the platform's generic alert title string.
        if(mDialogTitle!=null)
        	mDialogTitle.setText(getString(android.R.string.dialog_alert_title));

        return mRootView;
    }
    
    /**
     * The list is stored by reference, not copied, so changes the caller makes afterwards show
     * through getSelectedItems.
     */
    public void setSelectedItems(List<AdapterItem> items) {
    	mSelectedItems = items;
    }
    
    public List<AdapterItem> getSelectedItems() {
    	return mSelectedItems;
    }
    
    public void setPinList(Boolean[] isPinList) {
    	mIsPinList = isPinList;
    }
    
    public Boolean[] getPinList() {
    	return mIsPinList;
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
    
    public AcerShareManager.OnAddToAlbumListener getAddToAlbumListener(){
    	return mAddToAlbumListener;
    }
    
    public void setAlbumName(String albumName){
    	mAlbumName = albumName;
    }
    
    public String getAlbumName(){
    	return mAlbumName;
    }
}
