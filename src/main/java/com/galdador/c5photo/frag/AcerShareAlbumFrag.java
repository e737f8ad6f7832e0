/*
 * Lets the user enter recipient email addresses and shares every album in AcerShareManager's
 * shared album list with them, then records those recipients for later suggestions. onStart builds
 * the recipient field and a list of recent recipients. It loads the stored contacts through
 * RecipientListDBManager and applies them through mHandler's MSG_REFRESH_ADAPTER message. The
 * share menu item is enabled by the text watcher only while the field holds a valid address.
 * Selecting it runs the shares on a worker thread, updates the recipient database on success and
 * posts a toast back to the UI thread.
 */
package com.galdador.c5photo.frag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.util.NetworkUtility;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.AcerShareActivity;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AddressTextView;
import com.galdador.c5photo.frag.uicmp.ContactsAdapter;
import com.galdador.c5photo.frag.uicmp.RecentAlbumAdapter;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.ShareDBManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.galdador.c5photo.util.Def;

public class AcerShareAlbumFrag extends Fragment {

    private final String TAG = "AcerShareAlbumFrag";
    private View mRootView;
    private Context mContext;
    private PlayToBaseFragActivity mFragActivity = null;
    private ListView mSharedAlbumList;
    private AddressTextView mContactTextView = null;
    private ContactsAdapter mContactAdapter = null;
    private Menu mMenu;
    private AcerShareManager mAcerShareManager;
    private RecentAlbumAdapter mRecentAlbumAdapter;
    /**
     * Filled in place by the database callback; it feeds both adapters and is the set of stored
     * contacts that updateShareListDB matches emails against.
     */
    private ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem> mContactsList;
    /**
     * Created in onActivityCreated, which precedes onStart, so the first setupListView already
     * finds it non-null.
     */
    private ShareDBManager.RecipientListDBManager mDbManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.acer_share_album_frag, container, false);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called on this
        // fragment.
        setHasOptionsMenu(true);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDbManager = new ShareDBManager.RecipientListDBManager();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used as the context for the database load, the adapters and the toasts, and cast to
        // AcerShareActivity when sharing.
        mContext = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the views, adapter and contact list are rebuilt and reloaded
        // each time the fragment becomes visible.
        setupListView();
        setupActionBar();
    }

    private void setupActionBar() {
        getActivity().setTitle("Acer Share");
    }

    private void setupListView() {
        // The placeholder receives the number of albums in the shared list; with 3 albums it is
        // filled with 3.
        String strTitle = getActivity().getString(R.string.share_items_with_title, AcerShareManager.getSharedAlbumList().size());
        TextView title = (TextView) mRootView.findViewById(R.id.share_title);
        title.setText(strTitle);

        mContactsList = new ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem>();

        mContactTextView = (AddressTextView) mRootView.findViewById(R.id.acer_share_edittext);
        mContactTextView.setTokenizer(new AddressTextView.SpaceTokenizer());
        // Suggestions appear after a single typed character.
        mContactTextView.setThreshold(1);
        // Removing first keeps repeated onStart calls from registering the watcher twice, which
        // would run afterTextChanged twice for each edit.
        mContactTextView.removeTextChangedListener(mTextWatcher);
        mContactTextView.addTextChangedListener(mTextWatcher);

        mSharedAlbumList = (ListView) mRootView.findViewById(R.id.shared_album_list);
        mRecentAlbumAdapter = new RecentAlbumAdapter(getActivity());
        mRecentAlbumAdapter.setOnlyRecepient(true);

        // The load starts before the adapter is attached, and its results arrive later through
        // mHandler.
        updateContactsList();

        mSharedAlbumList.setAdapter(mRecentAlbumAdapter);
        mSharedAlbumList.setOnItemClickListener(mOnItemClickListener);
    }

    private void updateContactsList() {
        if (mDbManager != null) {
            // The callback only fills mContactsList; adapter changes are posted as message MSG_REFRESH_ADAPTER
            // so they run on mHandler's thread.
            mDbManager.getShareList(mContext, new ShareDBManager.RecipientListDBManager.GetShareListCallback() {
                @Override
                public void result(ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem> shareList) {
                    mContactsList.clear();
                    mContactsList.addAll(shareList);
                    mHandler.sendMessage(mHandler.obtainMessage(Def.MSG_REFRESH_ADAPTER));
                }
            });
        }
    }

    /**
     * Returns null unless the host is an AcerShareActivity. The sharing thread calls
     * mAcerShareManager, so this must have run before the share item is selected.
     */
    public AcerShareManager initAcerShareManager() {
        if (getActivity() instanceof AcerShareActivity) {
            mAcerShareManager = ((AcerShareActivity) getActivity()).getAcerShareManager();
        }
        return mAcerShareManager;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_acer_share, menu);
        MenuItem item = menu.findItem(R.id.action_share);
        item.setVisible(true);
        // The item starts disabled, and mTextWatcher enables it once the field holds a valid
        // address; mMenu is kept for that watcher.
        item.setEnabled(false);
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            NetworkUtility network = new NetworkUtility(getActivity());
            // Without a connection only a dialog is shown and nothing is shared.
            if (!network.isNetworkConnected()) {
                Sys.showNoConnectionDialog(getActivity());
                return true;
            } else {
                ((AcerShareActivity) getActivity()).showProgressDialog(false);
                // Turns any typed text that is not yet a chip into one, so it is included in the
                // selected emails read next.
                mContactTextView.updateChip();
                // The double cast reinterprets the shared album list's element type, so every
                // entry must be an AdapterItem.
                final List<AdapterItem> albumList = (List<AdapterItem>) (List) AcerShareManager.getSharedAlbumList();
                final ArrayList<String> emailArray = mContactTextView.getSelectedContactEmail();
                Log.d(TAG, "selectedArray:" + emailArray.size());
                ((AcerShareActivity) mContext).OnAcerShareClicked(emailArray, albumList.size());

                final AcerShareActivity shareActivity = (AcerShareActivity) getActivity();
                // Sharing runs off the UI thread, one album at a time, with the same recipients
                // each time. ret ends up holding only the last album's result, and an empty album
                // list leaves it false.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean ret = false;
                        for (final AdapterItem albumItem : albumList) {
                            ret = mAcerShareManager.shareCloudAlbum(albumItem, albumItem.name, emailArray);
                            if(ret == false) {
                                Log.e(TAG, "shareCloudAlbum fails, album name:" + albumItem.name + ", email:" +
                                        Arrays.toString(emailArray.toArray()));
                            }
                        }
                        // The dialog is closed through the activity captured before the thread
                        // started, and shareComplete runs only while the fragment is still
                        // attached.
                        shareActivity.dismissProgressDialog();
                        if (getActivity() != null) {
                            shareComplete(ret, emailArray);
                        }
                    }
                }).start();
            }
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Runs on the sharing thread. The database update happens there, and only leaving the screen
     * and showing the toast are posted to the UI thread.
     */
    private void shareComplete(final boolean ret, final List<String> emailArray) {
        if (ret) {
            updateShareListDB(emailArray);
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves the screen before building the toast, which uses mContext as its context
                // rather than the fragment.
                getActivity().onBackPressed();
                String toastTitle;
                if (ret) {
                    int selectPhotoSize = getSelectedPhotoSize();
                    toastTitle = getToastMsg(emailArray, selectPhotoSize);
                } else {
                    toastTitle = getErrorMsg();
                }
                Toast.makeText(mContext, toastTitle, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the photo count of the first shared album only, so with several albums the toast
     * reports that first album's count.
     */
    private int getSelectedPhotoSize() {
        AdapterAlbumItem alubm = (AdapterAlbumItem) AcerShareManager.getSharedAlbumList().get(0);
        return alubm.photoCount;
    }

    /**
     * Shows the first address and appends ",..." when there are more; recipients a@x and b@y give
     * "a@x,...". The format string is filled with the count first, then this text.
     */
    private String getToastMsg(List<String> emails,  int sharedSize){
        String emailStr = emails.get(0);
        if(emails.size() > 1){
            emailStr += ",...";
        }

        return String.format(getString(R.string.sent_items_to_people), sharedSize, emailStr);
    }

    private String getErrorMsg(){
        return getString(R.string.psn_action_error);
    }

    /**
     * Tapping a recent-recipient row adds its address to the field unless that address is already
     * selected.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            final RecentAlbumAdapter.ViewTag viewTag = (RecentAlbumAdapter.ViewTag) view.getTag();

            // only recipient rows carry an email address
            if(viewTag.itemType == 1) {
                String email = viewTag.name.getText().toString();
                if (!checkIfEmailExist(email)) {
                    // Appending the text and then calling updateChip turns the tapped address into
                    // a chip right away.
                    mContactTextView.append(viewTag.name.getText());
                    mContactTextView.updateChip();
                    ((AcerShareActivity) getActivity()).OnRecentContactClicked(email);
                }
            }
        }
    };

    /**
     * List.contains matches exactly, including case, whereas updateShareListDB compares ignoring
     * case.
     */
    private boolean checkIfEmailExist(String email){
        if(mContactTextView != null) {
            List<String> emailList = mContactTextView.getSelectedContactEmail();
            if (emailList.contains(email)) {
                return true;
            }
        }

        return false;
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // mMenu stays null until onCreateOptionsMenu has run, so edits made before then leave
            // the item untouched.
            if (mMenu != null) {
                MenuItem item = mMenu.findItem(R.id.action_share);
                if(editable.toString().isEmpty()){
                    item.setEnabled(false);
                }else {
                    // The item is enabled only for non-empty text that the field reports as a
                    // valid address.
                    if (mContactTextView.isEmailValid()) {
                        item.setEnabled(true);
                    } else {
                        item.setEnabled(false);
                    }
                }
            }
        }
    };

    private void updateShareListDB(List<String> emailArray){
        if(mDbManager != null) {
            ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem> tempList = new ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem>();
            for (String email : emailArray) {
                if (!TextUtils.isEmpty(email)) {
                    boolean isMatch = false;
                    for (ShareDBManager.RecipientListDBManager.AcerShareListItem item : mContactsList) {
                        if (item.email.equalsIgnoreCase(email)) {
                            isMatch = true;
                            item.shareCount++;
                            tempList.add(item);
                            break;
                        }
                    }

                    if (!isMatch) {
                        ShareDBManager.RecipientListDBManager.AcerShareListItem item = new ShareDBManager.RecipientListDBManager.AcerShareListItem();
                        item.email = email;
                        item.type = ShareDBManager.RecipientListDBManager.AcerShareListItem.ItemType.AcerShareContact;
                        item.shareCount++;
                        tempList.add(item);
                    }
                }
            }

            // Nothing is written when no non-empty email remained.
            if (tempList.size() > 0) {
                mDbManager.updateDataToDB(getActivity(), tempList);
            }
        }
    }

    /**
     * Applies the loaded recipients on the thread that constructed this Handler, after the
     * database callback has filled mContactsList.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Def.MSG_REFRESH_ADAPTER: // refresh the recipient adapters
                    // An empty result leaves both adapters as they were.
                    if (mContactsList.size() > 0) {
                        if (mRecentAlbumAdapter != null) {
                            mRecentAlbumAdapter.setRecipients(mContactsList);
                            mRecentAlbumAdapter.notifyDataSetChanged();
                        }
                        // A new suggestion adapter is built and attached to the field on every
                        // refresh.
                        mContactAdapter = new ContactsAdapter(mContext, mContactsList);
                        mContactTextView.setAdapter(mContactAdapter);
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
