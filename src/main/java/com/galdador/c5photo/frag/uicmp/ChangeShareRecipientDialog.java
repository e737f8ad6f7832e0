/*
 * Lets the user edit the recipient emails for a share, shown as chips in an address view with
 * contact autocomplete. The recipients live in mRecipientList. The caller seeds it with
 * setRecipientList, onStart writes it into the view, and onStop copies the view's selection back,
 * so edits survive the dialog being stopped and started again. Autocomplete contacts are loaded
 * from the recipient database on each resume, and checkIfNeedInsertDB stores any selected email
 * not already among them. The Done button runs the caller's listener, which reads the results back
 * through the getters.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager.AcerShareListItem;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager.GetShareListCallback;

import java.util.ArrayList;
import java.util.Iterator;

public class ChangeShareRecipientDialog extends DialogFragment {
	String TAG = "ChangeShareRecipientDialog";
	View mRootView;

    Button mDone;
    AddressTextView mRecipientText;
    boolean mIsRemove;

    View.OnClickListener mOnClickListener = null;
    private long mComponentId;
    private ContactsAdapter mContactAdapter = null;
    private RecipientListDBManager mDbManager = null;

    private String mAlbumId;
    private ArrayList<String> mRecipientList;
    private ArrayList<AcerShareListItem> mContactsList;
    private Activity mActivity;

	private View.OnClickListener mOnCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public ChangeShareRecipientDialog() {
        // The no-argument path still builds both lists and the database manager, so a re-created
        // instance has empty lists rather than null ones, but it has no Done listener.
        this(null);
    }

    private ChangeShareRecipientDialog(View.OnClickListener l) {
        mOnClickListener = l;
        mRecipientList = new ArrayList<String>();
        mContactsList = new ArrayList<AcerShareListItem>();
        mDbManager = new RecipientListDBManager();
    }

    public static ChangeShareRecipientDialog newInstance(View.OnClickListener l) {
        return new ChangeShareRecipientDialog(l);
    }

    @Override
	public void onAttach(final Activity activity) {
        setStyle(R.style.dialog_noborder, R.style.dialog_noborder);
        mActivity = activity;
        super.onAttach(activity);
    }

 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    	mRootView = inflater.inflate(R.layout.dialog_change_recipient, container, false);
    	mDone = (Button)mRootView.findViewById(R.id.dialog_change_recipient_button);
    	mRecipientText = (AddressTextView)mRootView.findViewById(R.id.change_share_recipient);
        

        return mRootView;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// reset AddressTextView
    	mRecipientText.clear();
        // This runs on every start, so the chips are rebuilt from mRecipientList each time; an
        // empty list leaves the view as cleared above.
        if (mRecipientList.size() > 0) {
        	Iterator<String> iter = mRecipientList.iterator();
        	while(iter.hasNext() == true) {
        		mRecipientText.append(iter.next());
        		mRecipientText.updateChip();
        	}
        }
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// A fresh copy of the view's selection becomes the list the next onStart restores, instead
    	// of the one first passed in.
    	mRecipientList = new ArrayList<String>(mRecipientText.getSelectedContactEmail());
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The listener, adapter and tokenizer are all set again on every resume, not once in
    	// onCreateView.
    	mDone.setOnClickListener(mOnClickListener);
        
        // Set adapter
        updateContactsList();
        // The adapter starts from whatever mContactsList holds right now. The query started just
        // above may finish later and then pushes its list into this adapter through the callback.
        mContactAdapter = new ContactsAdapter(getActivity(), mContactsList);
        mRecipientText.setAdapter(mContactAdapter);
        
        // The comma tokenizer allows several addresses in one field, and a threshold of 1 starts
        // suggestions after the first typed character.
        mRecipientText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mRecipientText.setThreshold(1);
    }

    public void setAlbumId(String AlbumId) {
    	mAlbumId = AlbumId;
    }
    
    public String getAlbumId() {
    	return mAlbumId;
    }
    
    public void setComponentID(long componentID) {
    	mComponentId = componentID;
    }
    
    public long getComponentID() {
    	return mComponentId;
    }
    
    public void setRecipientList(ArrayList<String> recipientList) {
    	// Entries are copied into the dialog's own list, so later changes to the caller's list
    	// don't reach the dialog; a null argument makes addAll throw.
    	mRecipientList.clear();
    	mRecipientList.addAll(recipientList);
    }
    
    public ArrayList<String> getRecipientList() {
    	mRecipientList.clear();
    	// The field is replaced by the view's current selection. The caller receives its own copy.
    	mRecipientList = mRecipientText.getSelectedContactEmail();
        return new ArrayList<String>(mRecipientList);
    }
    
    public void updateChip() {
    	mRecipientText.updateChip();
    }
    
    public void updateContactsList(){
    	if(mDbManager != null)
    	{
    		// mContactsList is replaced whenever the callback fires. The adapter is only refreshed
    		// when the result is non-empty and the adapter already exists, and only
    		// notifyDataSetChanged is posted to the UI thread, through the activity saved in
    		// onAttach.
    		mDbManager.getShareList(getActivity(), new GetShareListCallback() {

				@Override
				public void result(ArrayList<AcerShareListItem> shareList) {
					mContactsList = shareList;
					if (mContactsList.size() > 0 && mContactAdapter != null) {
						mContactAdapter.updateList(mContactsList);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mContactAdapter.notifyDataSetChanged();
							}
						});
			    	}
				}
			});
    	}
    }
    
    public void checkIfNeedInsertDB()
    {
    	if(mDbManager != null)
    	{
    		// Each selected email is checked against the known contacts with a linear scan. For
    		// example, two selected emails of which one is already a contact yield a single new
    		// item.
    		ArrayList<String>emailArray=mRecipientText.getSelectedContactEmail();
    		ArrayList<AcerShareListItem> tempList =new ArrayList<AcerShareListItem>();
    		for(String email:emailArray)
    		{
    			boolean isMatch=false;
    			for(AcerShareListItem item : mContactsList)
    			{
    				if(TextUtils.equals(item.email, email))
    				{
    					isMatch=true;
    					break;
    				}
    			}
    			if(!isMatch)
    			{
    				AcerShareListItem item = new AcerShareListItem();
    				item.email = email;
    				// New entries fill in only the email and are all typed as contacts.
    				item.type = AcerShareListItem.ItemType.AcerShareContact;
    				tempList.add(item);
    			}
    		}
    		// The database is written only when at least one email is new.
    		if(tempList.size() > 0)
    			mDbManager.bulkInserDB(getActivity(),tempList);
    	}
    }
}
