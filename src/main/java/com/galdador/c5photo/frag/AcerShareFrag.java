/*
 * Lets the user share a set of photos or albums with email recipients and optionally name a shared
 * album. The host decides the layout and where the share and back buttons live: the host's action
 * bar under MainActivity, or the layout's own bar otherwise. Items go in through addSelectedPhoto;
 * onStart builds the title and the default album name from them. onResume loads stored recipients
 * into the autocomplete adapter. A share click checks the network and reads the chosen emails. A
 * worker thread then stores new recipients, shares, and builds the message that shareComplete
 * shows on the UI thread.
 */
package com.galdador.c5photo.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.ActionBarHandler;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.AddressTextView;
import com.galdador.c5photo.frag.uicmp.ContactsAdapter;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.FragAction;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager.AcerShareListItem;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager.AcerShareListItem.ItemType;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager.GetShareListCallback;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;

import java.util.ArrayList;
import java.util.List;

public class AcerShareFrag extends Fragment implements FragUtils {
	private final String TAG = "AcerShareFrag";
	private AcerShareManager mAcerShareManager;
	private PlayToBaseFragActivity mFragActivity = null;
	private ActionBarHandler mActionBarHandler = null;
    private AddressTextView contactTextView = null;
    private View mRootView = null;
    private TextView mTextViewTitle = null;
    /**
     * True only when the host is not MainActivity; it selects the layout's own buttons instead of
     * the action-bar handler.
     */
    private boolean isPhotoPlayer = false;
    private EditText mCreateAlbumEditText;
    private ContactsAdapter mContactAdapter = null;
    private RecipientListDBManager mDbManager = null;
    private CheckBox mCheckBoxCreateAlbum;
    /**
     * mCreatedAlbum and mIsCreateAlbum come from saved state or onSaveInstanceState, and onStart
     * prefers them over defaults taken from the items.
     */
    private String mCreatedAlbum;
    private boolean mIsCreateAlbum;
    /**
     * Given through setAlbumName; onStart uses it only when the first item is a photo and no saved
     * name exists.
     */
    private String mAlbumName;

    /**
     * Written on the share worker thread and read later on the UI thread in shareComplete.
     */
    private String toastTitle;
    private ImageView mBtnBack;
	private TextView mBtnShare;

    /**
     * Each edit rechecks whether the share button may be enabled, so clearing the recipients
     * disables it.
     */
    private final TextWatcher mWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            resetShareButtonEnable();
        }

        public void beforeTextChanged(CharSequence s, int start, int before,
                int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * The listener is attached in onActivityCreated before the album field is looked up, which is
     * why the field is null-checked. Unchecking clears the album name, and the field is editable
     * only while the box is checked.
     */
    CompoundButton.OnCheckedChangeListener CreateAlbumCheckedChanged = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if (mCreateAlbumEditText != null) {
                if (!isChecked)
                    mCreateAlbumEditText.setText("");
                mCreateAlbumEditText.setEnabled(isChecked);
            }
        }};

    private OnClickListener mOnCancelBtnClick = new OnClickListener() {

		public void onClick(View v) {
			Log.d(TAG, "mOnCancelBtnClick");
	        // The tokenizer is removed before leaving, as it also is once a share starts.
	        contactTextView.setTokenizer(null);
			mFragActivity.onBackPressed();
		}
	};

    private OnClickListener mOnShareBtnClick = new OnClickListener() {

		public void onClick(View v) {
	    	NetworkUtility network = new NetworkUtility(mFragActivity);
        	// Without a connection only the no-connection dialog appears and nothing is shared.
        	if (!network.isNetworkConnected()) {
        		Sys.showNoConnectionDialog(mFragActivity);
        	} else {
		        contactTextView.updateChip();
				final ArrayList<String> selectedArray = contactTextView.getSelectedContactEmail();
				Log.d(TAG, "selectedArray:" + selectedArray.size());
		        // With no recipients the click does nothing: no thread, no dialog.
		        if (selectedArray.size() != 0) {
					// Order on the worker: new recipients are stored first, then the share runs,
					// then the toast text is chosen, and shareComplete posts the UI work back.
					new Thread(new Runnable() {
						@Override
						public void run() {
							checkIfNeedInsertDB(selectedArray);
							if (share(selectedArray)) {
								// For example, three photo items count 3, while two albums holding
								// 4 and 5 photos count 9.
								int size = getSelectedPhotoSize();
								toastTitle = getToastMsg(selectedArray, size);
	                            AnalyticsUtil.getInstance()
	                            .sendEvent("acer_share",
	                                    "share_photos_number", size, true);
							} else
								toastTitle = getErrorMsg();
							shareComplete();
						}
					}).start();
					// The progress dialog is requested with the cancel flag false; shareComplete
					// dismisses it.
					showProgressDialog(false);
		            contactTextView.setTokenizer(null);
		        }
        	}
		}
	};
	/**
	 * The lists are built here so addSelectedPhoto can be called before the view exists.
	 */
	public AcerShareFrag() {
		mAdapterItemList = new ArrayList<AdapterItem>();
		mContactsList = new ArrayList<AcerShareListItem>();
		mDbManager = new RecipientListDBManager();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Under MainActivity the host's action bar carries the buttons. Any other host
        // gets the layout with its own bar, and only then are back and share looked up in
        // onActivityCreated.
        if (getActivity() instanceof MainActivity) {
            mRootView = inflater.inflate(R.layout.acer_share_frag_main, container, false);
        } else {
            isPhotoPlayer = true;
            mRootView = inflater.inflate(R.layout.acer_share_frag_with_actionbar, container, false);
        }
        return mRootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// A fresh manager and list replace the constructor's, and the adapter is bound to this new
		// list.
		mDbManager = new RecipientListDBManager();
		mContactsList = new ArrayList<AcerShareListItem>();
        contactTextView = (AddressTextView) mRootView.findViewById(R.id.acer_share_edittext);
        mContactAdapter =  new ContactsAdapter(getActivity(), mContactsList);
        contactTextView.setAdapter(mContactAdapter);
        // Recipients are separated by commas, and suggestions start after one typed character.
        contactTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        contactTextView.setThreshold(1);
        contactTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        contactTextView.addTextChangedListener(mWatcher);

        mCheckBoxCreateAlbum = (CheckBox) mRootView.findViewById(R.id.cb_create_album);
        mCheckBoxCreateAlbum.setOnCheckedChangeListener(CreateAlbumCheckedChanged);
        mCreateAlbumEditText = (EditText) mRootView.findViewById(R.id.edit_text_create_album);
        mTextViewTitle = (TextView)mRootView.findViewById(R.id.acer_share_title);

        // These buttons exist only in the layout with its own bar; under MainActivity they stay
        // null.
        if (isPhotoPlayer) {
        	mBtnBack = (ImageView) mRootView.findViewById(R.id.button_back);
        	mBtnShare = (TextView) mRootView.findViewById(R.id.button_acershare);
        }

        // The saved album name and checkbox state are restored here and applied in onStart.
        if (savedInstanceState != null) {
        	mCreatedAlbum = savedInstanceState.getString("intent_album_name");
        	mIsCreateAlbum = savedInstanceState.getBoolean("intent_album_flag");
        }
    }

    /**
     * Under MainActivity every call also hides the host's filter, and share calls this
     * up to twice. Otherwise the manager is reused and initialised again if it is not yet
     * initialised.
     */
    public AcerShareManager getAcerShareManager() {
        if (getActivity() instanceof MainActivity) {
            mAcerShareManager = ((MainActivity) getActivity())
                    .getAcerShareManager();
            ((MainActivity)getActivity()).setFilterHide(true);
        } else {
            if (mAcerShareManager != null) {
                if (!mAcerShareManager.isInit()) {
                    mAcerShareManager.init();
                    mAcerShareManager.setEnable(true, null);
                }
            } else {
                // The first call outside MainActivity creates the manager from the host's client
                // and enables it.
                mAcerShareManager = new AcerShareManager(
                        mFragActivity, mFragActivity.getCcdiClient());
                mAcerShareManager.setEnable(true, null);
            }
        }
        return mAcerShareManager;
    }

	@Override
	public void onStart() {
        super.onStart();
        getAcerShareManager();
		// With no items nothing here runs, so the title and album fields keep their layout
		// defaults. With 3 items the title is share_items_with_title formatted with 3.
		if (mAdapterItemList != null && mAdapterItemList.size() > 0) {
			int count = mAdapterItemList.size();
			String strTitle = mFragActivity.getString(R.string.share_items_with_title, count);
			mTextViewTitle.setText(strTitle);
			// A non-empty saved name wins. Otherwise the first item's type picks the default: an
			// album gives its own name, checked; a photo gives mAlbumName, checked, if one was
			// set, or else an empty, disabled, unchecked field.
			if (mCreatedAlbum != null && !mCreatedAlbum.isEmpty()) {
				mCreateAlbumEditText.setText(mCreatedAlbum);
				mCheckBoxCreateAlbum.setChecked(mIsCreateAlbum);
			} else {
				AdapterItem item = mAdapterItemList.get(0);
				if (item instanceof AdapterAlbumItem) {
					mCreateAlbumEditText.setText(item.name);
					mCheckBoxCreateAlbum.setChecked(true);
				} else if (item instanceof AdapterPhotoItem) {
			        if (mAlbumName != null && !mAlbumName.isEmpty()) {
					    mCreateAlbumEditText.setText(mAlbumName);
						mCheckBoxCreateAlbum.setChecked(true);
			        } else {
					    mCreateAlbumEditText.setText("");
					    mCreateAlbumEditText.setEnabled(false);
					    mCheckBoxCreateAlbum.setChecked(false);
			        }
			    }
			}
		}

		// mActionBarHandler is set in onAttach only for a MainActivity host, so this
		// cast matches that host.
		if (mActionBarHandler != null) {
		    ((MainActivity)getActivity()).setFilterHide(true);
            mActionBarHandler.setOnAcerShareClickListener(mOnShareBtnClick);
            mActionBarHandler.setOnAcerShareBackClickListener(mOnCancelBtnClick);
            mActionBarHandler.showAcerShareView();
        } else if (isPhotoPlayer) {
            mBtnShare.setOnClickListener(mOnShareBtnClick);
            mBtnBack.setOnClickListener(mOnCancelBtnClick);
        }
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a PlayToBaseFragActivity, or this cast throws ClassCastException.
		mFragActivity = (PlayToBaseFragActivity)activity;
		if (getActivity() instanceof MainActivity)
		    mActionBarHandler = ((MainActivity)getActivity()).getActionBarHandler();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The button state is rechecked, and stored recipients are reloaded on every resume.
		resetShareButtonEnable();
		updateContactsList();
	}

	private void resetShareButtonEnable() {
		if (mActionBarHandler != null) {
			// Only an empty string disables the button; any text, even spaces, enables it.
			mActionBarHandler.setButtonAcerShareEnable(!contactTextView.getText().toString().isEmpty());
		}else if (isPhotoPlayer){
			if (mBtnShare != null) {
				mBtnShare.setEnabled(!contactTextView.getText().toString().isEmpty());
			}
		}
	}
	

	@Override
	public Long attachFragInfo(FragmentActivity activity, Handler handler) {
		// Both attach and detach hand straight to FragAction.
		return FragAction.attachFragInfo(activity, handler);
	}

	@Override
	public Long detachFragInfo(FragmentActivity activity, Handler handler) {
		return FragAction.detachFragInfo(activity, handler);
	}

	@Override
	public void sdcardStatusChanged(String status) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The values are also copied into the fields, so onStart can restore them when the
		// fragment restarts without being recreated.
		outState.putBoolean("intent_album_flag", mCheckBoxCreateAlbum.isChecked());
		outState.putString("intent_album_name", mCreateAlbumEditText.getText().toString());
		mCreatedAlbum = mCreateAlbumEditText.getText().toString();
		mIsCreateAlbum = mCheckBoxCreateAlbum.isChecked();
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs on the share worker thread. An empty email list returns false, while an empty item list
	 * returns true without sharing. The first item decides how the whole list is shared.
	 */
	public boolean share(ArrayList<String> listEmail) {
		boolean ret = true;
		
		if (listEmail.size() == 0) {
    		Log.d(TAG, "Empty email list");
    		ret = false;
		} else if (mAdapterItemList != null && mAdapterItemList.size() > 0) {
            AnalyticsUtil.getInstance().sendEvent("acer_share",
                    "share_recipients_number", listEmail.size(), true);
			AdapterItem item = mAdapterItemList.get(0);
			if (item instanceof AdapterPhotoItem) {
				// Photos go in one call; the album name is sent only when the box is checked,
				// otherwise as the empty string.
				String strAblumName =  "";
				if (mCheckBoxCreateAlbum.isChecked()) {
                    AnalyticsUtil.getInstance().sendEvent("acer_share",
                            "create_shared_album", 0L, true);
				    strAblumName = mCreateAlbumEditText.getText().toString();
				}
				if (getAcerShareManager() != null)
				    ret = getAcerShareManager().shareCloudItem(mAdapterItemList, strAblumName, listEmail);
		        Log.d(TAG, "Share() ret :" + ret);		        
			} else {
			    if (getAcerShareManager() != null) {
        			// Each album is shared on its own, always with the field's text. One failure
        			// makes the result false, but the loop still tries every album. With no
        			// manager, ret stays true.
        			for (AdapterItem itemAlbum : mAdapterItemList) {
        				boolean rv = getAcerShareManager().shareCloudAlbum(itemAlbum, mCreateAlbumEditText.getText().toString(), listEmail);
        				Log.d(TAG, "Share() ret :" + rv);
        				if (!rv) ret = false;
        			}
        		}
			}
		}
		
		return ret;
	}

	public void addSelectedPhoto(List<AdapterItem> list) {
		if (list != null && list.size() > 0)
			mAdapterItemList.addAll(list);
	}

    private String getToastMsg(List<String> emails, int size) {
        // The caller reaches this only with at least one email. With three recipients the name is
        // the first email followed by ",...", so the others are not listed.
        String name = emails.get(0);
        if (emails.size() > 1)
            name += String.format(",...");

        String toastMsg = String.format(getString(R.string.sent_items_to_people),
                size, name);
        return toastMsg;
    }

    private String getErrorMsg() {
        return getString(R.string.psn_action_error);
    }

    /**
     * The first item picks the counting mode. Photos count one per item, albums add up their photo
     * lists, and any other item type gives 0.
     */
    private int getSelectedPhotoSize() {
        int size = 0;
        AdapterItem item = mAdapterItemList.get(0);
        if (item instanceof AdapterPhotoItem)
            size = mAdapterItemList.size();
        else if (item instanceof AdapterAlbumItem) {
            for (AdapterItem itemAlbum : mAdapterItemList)
                size += ((AdapterAlbumItem)itemAlbum).photoList.size();
        }
        return size;
    }

	private ArrayList<AdapterItem> mAdapterItemList;

	/**
	 * Shows a cancelable progress dialog, then replaces mContactsList with the stored list. The
	 * dialog is dismissed on the UI thread, and the adapter is refreshed only for a non-empty
	 * result, so an empty result keeps the previous suggestions.
	 */
	public void updateContactsList() {
		if (mDbManager != null) {
			showProgressDialog(true);
			mDbManager.getShareList(getActivity(), new GetShareListCallback() {
				
				@Override
				public void result(ArrayList<AcerShareListItem> shareList) {
					mContactsList = shareList;
					mFragActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dismissProgressDialog();
							if (mContactsList.size() > 0 && mContactAdapter != null) {
								mContactAdapter.updateList(mContactsList);
	                            mContactAdapter.notifyDataSetChanged(); 
							}
						}
					});
				}
			});
		}
	}
	
	private ArrayList<AcerShareListItem> mContactsList = new ArrayList<RecipientListDBManager.AcerShareListItem>();
	private Dialog mProgressDialog;

	/**
	 * Each email is compared with stored ones, with nulls matching only nulls. Unmatched emails
	 * become contact items, and a second equals-based contains check filters them again. New items
	 * are inserted in one bulk call, and only if there are any.
	 */
	private void checkIfNeedInsertDB(ArrayList<String> emailArray) {
		if (mDbManager != null) {
			ArrayList<AcerShareListItem> mTempList = new ArrayList<RecipientListDBManager.AcerShareListItem>();
			for (String email : emailArray) {
				boolean isMatch = false;
				for (AcerShareListItem item : mContactsList) {
					if (email == null ? item.email == null : email.equals(item.email)) {
						isMatch = true;
						break;
					}
				}
				
				if (!isMatch) {
    				AcerShareListItem item = new AcerShareListItem();
    				item.email = email;
    				item.type = ItemType.AcerShareContact;
    				
    				if (mContactsList != null && mContactsList.size() > 0) {
    					boolean contains = mContactsList.contains(item);						
    					if (!contains) {
        					mTempList.add(item);
    					} else {
    	                      L.d(TAG,
    	                                "contacts list contains %s",item.email);
    					}
    				} else {
    					mTempList.add(item);
    				}
				}
			}
			if (mTempList.size() > 0) {
				RecipientListDBManager.bulkInserDB(getActivity(), mTempList);
			}
		}
	}
	
	/**
	 * One dialog is reused. The first call creates it with the given flag, later calls only change
	 * whether it can be canceled, and show is skipped while it is already visible.
	 */
	private void showProgressDialog(boolean able) {
		if (mProgressDialog == null) {
			mProgressDialog = Sys.showProgressDialog(
					mFragActivity, R.string.app_name,
					R.string.progress_msg, able);
			DialogListener dialogListener = new DialogListener();
			mProgressDialog.setOnDismissListener(dialogListener);
		} else {
			mProgressDialog.setCancelable(able);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
	
	/**
	 * Does nothing when there is no dialog or it is hidden.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		dismissProgressDialog();
		// Dropping the reference means the next showProgressDialog builds a new dialog for the new
		// host.
		mProgressDialog = null;
		super.onDestroy();
	}
	
	private class DialogListener implements
			DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {

		}
	}

    /**
     * On the UI thread the dialog is dismissed before leaving, and the toast uses the host so it
     * still appears after the back press.
     */
    private void shareComplete() {
    	mFragActivity.runOnUiThread(new Runnable() {
            public void run() {
            	dismissProgressDialog();
                mFragActivity.onBackPressed();
                Toast.makeText(mFragActivity, toastTitle, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }
}
