/*
 * Builds a share screen where the user types recipient emails and ticks albums, then sends the
 * current shared photo list to them on a background thread. onStart runs setupListView, which
 * loads albums from the database with any newly created albums placed first, and loads stored
 * recipients asynchronously. The loader callback posts MSG_REFRESH_ADAPTER to mHandler, which
 * gives the first three recipients to the album adapter and all of them to the address field's
 * suggestions. The share menu item's enabled state is kept in step by mCheckAlbumCount, the text
 * watcher and the list click listener. Choosing share creates or updates each checked album,
 * shares directly to the typed emails, then records share counts, goes back and shows a toast.
 */
package com.galdador.c5photo.frag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.galdador.c5photo.frag.uicmp.RecentAlbumAdapter.ViewTag;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.ShareDBManager.RecipientListDBManager;
import com.galdador.c5photo.util.ShareDBManager.ShareAlbumDBManager;
import com.galdador.c5photo.util.ShareDBManager.ShareItemDBManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.galdador.c5photo.util.Def;

public class AcerSharePhotosFrag extends Fragment implements FragUtils {

    private final String TAG = "AcerSharePhotosFrag";

    private View mRootView = null;
    private PlayToBaseFragActivity mFragActivity = null;
    private Context mContext;
    private AddressTextView mContactTextView = null;
    private ContactsAdapter mContactAdapter = null;
    private AcerShareManager mAcerShareManager;
    private Menu mMenu;
    /**
     * Albums shown in the list, rebuilt by updateSharedAlbums; newly created albums occupy the
     * first mNewAlbumItemList.size() positions, which the share loop relies on to tell new albums
     * from stored ones.
     */
    private ArrayList<AdapterAlbumItem> mAdapterItemList;
    /**
     * Starts empty so the size checks in updateSharedAlbums and the share loop work before
     * setNewCreateAlbum is ever called.
     */
    private ArrayList<AdapterAlbumItem> mNewAlbumItemList = new ArrayList<AdapterAlbumItem>();
    /**
     * Count of checked albums; recounted from the list in updateSharedAlbums and adjusted by one
     * on each album click.
     */
    private int mCheckAlbumCount;
    private ListView mSharedAlbumList;
    private RecentAlbumAdapter mRecentAlbumAdapter;
    /**
     * Up to three recent recipients shown as rows in the album adapter; the same list object is
     * handed to the adapter, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<RecipientListDBManager.AcerShareListItem> mContactsList;
    /**
     * Every stored recipient; feeds the address field's suggestions and is matched against when
     * share counts are updated.
     */
    private ArrayList<RecipientListDBManager.AcerShareListItem> mAllContactsList;
    private RecipientListDBManager mDbManager;

    public AcerSharePhotosFrag() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.acer_share_photos_frag, container, false);
        // Without this call onCreateOptionsMenu is not invoked, and mMenu stays null.
        setHasOptionsMenu(true);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because onActivityCreated runs before onStart, so setupListView finds it
        // set; updateContactsList and updateShareListDB do nothing while it is null.
        mDbManager = new RecipientListDBManager();
        setupActionBar();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the activity itself; onOptionsItemSelected later casts it to the share activity.
        mContext = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning from the create-album fragment re-queries the albums
        // and picks up any list passed to setNewCreateAlbum.
        setupListView();
    }


    private void setupActionBar() {
        getActivity().setTitle(R.string.acer_share_title);
    }

    @Override
    public Long attachFragInfo(FragmentActivity activity, Handler handler) {
        return null;
    }

    @Override
    public Long detachFragInfo(FragmentActivity activity, Handler handler) {
        return null;
    }

    @Override
    public void sdcardStatusChanged(String message) {

    }

    /**
     * Caches the share manager only when hosted by the share activity; otherwise returns whatever
     * was cached before, which may be null.
     */
    public AcerShareManager initAcerShareManager() {
        if (getActivity() instanceof AcerShareActivity)
            mAcerShareManager = ((AcerShareActivity) getActivity()).getAcerShareManager();
        return mAcerShareManager;
    }


    private ArrayList<AdapterAlbumItem> queryShareByMeAlbum() {
        // updateSharedAlbums inserts new albums directly into the returned list.
        ArrayList<AdapterAlbumItem> ret = ShareAlbumDBManager.getSharedAlbumItem(getActivity(), false, -1);
        return ret;
    }

    private void updateContactsList() {
        if (mDbManager != null) {
            // The callback does not touch views; it posts to mHandler, which is bound to the
            // looper of the thread that constructed this fragment.
            mDbManager.getShareList(mContext, new RecipientListDBManager.GetShareListCallback() {
                @Override
                public void result(ArrayList<RecipientListDBManager.AcerShareListItem> shareList) {
                    mAllContactsList = shareList;
                    mContactsList.clear();
                    // Caps the recent-contact rows: with five stored recipients indices 0 to 2 are
                    // copied, with two both are copied.
                    final int max_contact_size = 3;
                    for (int i = 0; i < shareList.size(); i++) {
                        if (i < max_contact_size)
                            mContactsList.add(shareList.get(i));
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(Def.MSG_REFRESH_ADAPTER));
                }
            });
        }
    }


    private void setupListView() {
        initAcerShareManager();
        // The title is formatted with the size of the shared photo list, so four photos give a
        // title built with 4.
        final String strTitle = getActivity().getString(R.string.share_items_with_title, AcerShareManager.getSharedPhotoList().size());
        TextView title = (TextView) mRootView.findViewById(R.id.share_title);
        title.setText(strTitle);

        // Must exist before updateContactsList, whose callback clears and fills it.
        mContactsList = new ArrayList<RecipientListDBManager.AcerShareListItem>();
        mContactTextView = (AddressTextView) mRootView.findViewById(R.id.acer_share_edittext);
        // Suppresses the full-screen extract editor, splits addresses on spaces, offers
        // suggestions after one typed character and lets the watcher re-evaluate the share item on
        // every edit.
        mContactTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mContactTextView.setTokenizer(new AddressTextView.SpaceTokenizer());
        mContactTextView.setThreshold(1);
        mContactTextView.addTextChangedListener(mTextWatcher);

        mSharedAlbumList = (ListView) mRootView.findViewById(R.id.shared_album_list);
        mRecentAlbumAdapter = new RecentAlbumAdapter(getActivity());
        // mRecentAlbumAdapter must be created first, because updateSharedAlbums calls setAlbumList
        // on it.
        updateSharedAlbums();
        updateContactsList();
        mRecentAlbumAdapter.setAlbumList(mAdapterItemList);
        mSharedAlbumList.setAdapter(mRecentAlbumAdapter);
        mSharedAlbumList.setOnItemClickListener(mOnItemClickListener);
    }

    public void updateSharedAlbums() {
        mAdapterItemList = queryShareByMeAlbum();
        if (mNewAlbumItemList != null && mNewAlbumItemList.size() > 0) {
            // Prepends new albums: two new albums and three stored ones give new albums at indices
            // 0 and 1 and stored ones at 2 to 4.
            mAdapterItemList.addAll(0, mNewAlbumItemList);
        }
        mRecentAlbumAdapter.setAlbumList(mAdapterItemList);
        // The refresh is posted to the UI thread so this method can also be called from other
        // threads.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecentAlbumAdapter.notifyDataSetChanged();
            }
        });

        // Sets mCheckAlbumCount to the number of albums already checked, which drives whether the
        // share action is enabled.
        mCheckAlbumCount = 0;
        for (AdapterAlbumItem item : mAdapterItemList) {
            if (item.checked) {
                mCheckAlbumCount++;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_acer_share, menu);
        // The initial state looks only at checked albums; typed text is considered once the
        // watcher fires.
        final MenuItem item = menu.findItem(R.id.action_share).setVisible(true);
        if (mCheckAlbumCount > 0) {
            item.setEnabled(true);
        } else {
            item.setEnabled(false);
        }
        // Kept so the watcher and click listener can toggle the share item later; the watcher
        // skips its work while this is null.
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Sharing needs a connection; without one a dialog is shown and nothing else runs.
            NetworkUtility network = new NetworkUtility(getActivity());
            if (!network.isNetworkConnected()) {
                Sys.showNoConnectionDialog(getActivity());
                return true;
            } else {
                ((AcerShareActivity) getActivity()).showProgressDialog(false);
                // Converts any pending typed text into chips before the selected emails are read.
                mContactTextView.updateChip();
                final List<String> emailArray = mContactTextView.getSelectedContactEmail();
                // The cast through the raw List reinterprets the shared photo list as AdapterItem
                // elements; as a cast it does not copy the list.
                final List<AdapterItem> photoList = (List<AdapterItem>) (List) AcerShareManager.getSharedPhotoList();
                Log.d(TAG, "selectedArray:" + emailArray.size());
                ((AcerShareActivity) mContext).OnAcerShareClicked(new ArrayList<String>(emailArray), photoList.size());
                final AcerShareActivity shareActivity = (AcerShareActivity) getActivity();
                // Database and network work run off the UI thread; the progress dialog shown above
                // is dismissed from this thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // ret holds only the result of the most recent call while failed
                        // accumulates album errors; success needs both, so a failed album followed
                        // by a successful direct share still reports failure.
                        boolean ret = false;
                        boolean failed = false;
                        List<String> email = emailArray;
                        AdapterAlbumItem albumItem;
                        for (int i = 0; i < mAdapterItemList.size(); i++) {
                            albumItem = mAdapterItemList.get(i);
                            if (albumItem.checked) {

                                // newly created albums sit at the front of the list
                                if (i < mNewAlbumItemList.size()) {
                                    // addRecipientIntoList adds the typed emails into the album's
                                    // own recipient list and returns it, or returns null if either
                                    // list is null.
                                    email = addRecipientIntoList(albumItem.getRecipientList(), emailArray);
                                    albumItem.setRecipientList(email);
                                    ret = mAcerShareManager.shareCloudItem(photoList, albumItem.name, albumItem.getRecipientList());
                                    if (ret == false) {
                                        Log.e(TAG, "shareCloudItem fails, album name:" + albumItem.name + ", albumID:" + albumItem.shareAlbumId + ", email:" + Arrays.toString(albumItem.getRecipientList().toArray()));
                                        failed = true;
                                    }
                                } else {
                                    email = addRecipientIntoList(albumItem.getRecipientList(), emailArray);
                                    // Loads the album's current photos before its recipients are
                                    // changed and photos added.
                                    albumItem.orgPhotoList = ShareItemDBManager.getSharePhotoItem(getActivity(), albumItem.shareAlbumId, -1, null);
                                    ret = mAcerShareManager.changeAlbumRecipients(albumItem, email);
                                    if (ret == false) {
                                        Log.e(TAG, "changeAlbumRecipients fails, album name:" + albumItem.name + ", albumID:" + albumItem.shareAlbumId + ", email:" + Arrays.toString(albumItem.getRecipientList().toArray()));
                                        failed = true;
                                    }
                                    ret = mAcerShareManager.addToShareAlbum(photoList, albumItem.shareAlbumId, albumItem.name, email);
                                    if (ret == false) {
                                        Log.e(TAG, "addToShareAlbum fails, album name:" + albumItem.name + ", albumID:" + albumItem.shareAlbumId + ", email:" + Arrays.toString(albumItem.getRecipientList().toArray()));
                                        failed = true;
                                    }
                                }
                            }
                        }

                        // Typed recipients also get a direct share with an empty album name, only
                        // when at least one email is selected; this result replaces ret.
                        if (emailArray.size() > 0) {
                            ret = mAcerShareManager.shareCloudItem(photoList, "", emailArray);
                        }

                        // The dialog is dismissed before completion; the null check skips
                        // shareComplete once the fragment is detached.
                        shareActivity.dismissProgressDialog();
                        if (getActivity() != null) {
                            // email is the last checked album's merged recipient list, or the
                            // typed emails when no album was checked, and it is what gets counted
                            // and shown in the toast.
                            shareComplete(ret && !failed, email);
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
     * Handles only MSG_REFRESH_ADAPTER; when no recipients were loaded, neither adapter is
     * changed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int msgId = msg.what;
            switch (msgId) {
                // recipient list has been loaded from the database
                case Def.MSG_REFRESH_ADAPTER:
                    if (mContactsList.size() > 0) {
                        if (mRecentAlbumAdapter != null) {
                            mRecentAlbumAdapter.setRecipients(mContactsList);
                            mRecentAlbumAdapter.notifyDataSetChanged();
                        }

                        // A fresh suggestion adapter over all stored recipients is set on each
                        // refresh.
                        mContactAdapter = new ContactsAdapter(mContext, mAllContactsList);
                        mContactTextView.setAdapter(mContactAdapter);
                    }
                    break;
            }
        }

    };

    private TextWatcher mTextWatcher = new TextWatcher() {


        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

        }

        @Override
        public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

        }

        @Override
        public void afterTextChanged(final Editable editable) {

            // Checked albums always enable sharing; otherwise empty text disables it and non-empty
            // text enables it only when isEmailValid reports true.
            if (mMenu != null) {
                MenuItem item = mMenu.findItem(R.id.action_share);
                if (mCheckAlbumCount > 0) {
                    item.setEnabled(true);
                } else if (editable.toString().isEmpty()) {
                    item.setEnabled(false);
                } else if (mContactTextView.isEmailValid()) {
                    item.setEnabled(true);
                } else {
                    item.setEnabled(false);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
            // Row types are told apart by the view tag: type 1 rows carry an email in tag.name,
            // type 4 rows map to an album item, and type 3 opens the create-album screen.
            ViewTag tag = (ViewTag) view.getTag();
            if (tag.itemType == 1) {
                String email = tag.name.getText().toString();
                // An email already present as a chip is not appended again.
                if (!checkIfEmailExist(email)) {
                    mContactTextView.append(email);
                    mContactTextView.updateChip();
                    ((AcerShareActivity) getActivity()).OnRecentContactClicked(email);
                }
            } else if (tag.itemType == 4) {
                AdapterAlbumItem item = (AdapterAlbumItem) mSharedAlbumList.getItemAtPosition(i);
                // Toggles the album; with one album checked, unchecking it drops the count to 0
                // and disables sharing unless the typed text is a valid email.
                item.checked = !item.checked;
                mRecentAlbumAdapter.notifyDataSetChanged();
                if (item.checked == true) {
                    mMenu.findItem(R.id.action_share).setEnabled(true);
                    mCheckAlbumCount++;
                } else {
                    mCheckAlbumCount--;
                    if (mCheckAlbumCount == 0) {
                        if (mContactTextView.isEmailValid() == false) {
                            mMenu.findItem(R.id.action_share).setEnabled(false);
                        }
                    }
                }
            } else if (tag.itemType == 3) {
                // Hides the soft keyboard before switching, using whichever view currently holds
                // focus.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusView = getActivity().getCurrentFocus();
                if (focusView != null) {
                    inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                AcerShareCreateAlbumFrag createAlbumFrag = new AcerShareCreateAlbumFrag();
                FragComponent.switchFragment(R.id.details, getActivity().getSupportFragmentManager(), createAlbumFrag, false);
            }

        }
    };

    /**
     * Stores the list as given; it only reaches the screen on the next updateSharedAlbums call,
     * such as the one from onStart.
     */
    public void setNewCreateAlbum(ArrayList<AdapterAlbumItem> newAlbumItemList) {
        mNewAlbumItemList = newAlbumItemList;
    }

    /**
     * Mutates and returns the same list: ["a@x"] merged with ["a@x", "b@x"] becomes ["a@x",
     * "b@x"], with duplicates found by case-sensitive contains.
     */
    private List<String> addRecipientIntoList(List<String> recipientList, List<String> emailArray) {

        if (recipientList != null && emailArray != null) {
            for (String email : emailArray) {
                if (recipientList.contains(email) == false) {
                    recipientList.add(email);
                }
            }
        } else {
            recipientList = null;
        }

        return recipientList;
    }

    /**
     * Called on the share thread; the database update happens there, while navigation and the
     * toast run on the UI thread.
     */
    private void shareComplete(final boolean ret, final List<String> emailArray) {
        if (ret) {
            updateShareListDB(emailArray);
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Goes back before building the toast, which is made with getActivity.
                getActivity().onBackPressed();
                String toastTitle = "";
                if (ret) {

                    // The count comes from the share manager's photo list, the same list that was
                    // shared.
                    int selectPhotoSize = getSelectedPhotoSize();
                    toastTitle = getToastMsg(emailArray, selectPhotoSize);
                } else {
                    toastTitle = getErrorMsg();
                }

                Toast.makeText(getActivity(), toastTitle, Toast.LENGTH_LONG).show();
            }
        });
    }

    private int getSelectedPhotoSize() {
        return mAcerShareManager.getSharedPhotoList().size();
    }

    private String getToastMsg(List<String> emails, int sharedSize) {
        // Shows the first email plus ",..." when there are more, so ["a@x", "b@x"] gives
        // "a@x,..."; the list must hold at least one email.
        String emailStr = emails.get(0);
        if (emails.size() > 1) {
            emailStr = emailStr + ",...";
        }
        return String.format(getString(R.string.sent_items_to_people), sharedSize, emailStr);
    }

    private String getErrorMsg() {
        return getString(R.string.psn_action_error);
    }

    /**
     * Matches each non-empty email case-insensitively against mAllContactsList, incrementing an
     * existing entry's shareCount, or creates a contact entry and increments it from its
     * constructed value; the database is written only when at least one entry was collected.
     */
    private void updateShareListDB(List<String> emailArray) {
        if (mDbManager != null) {
            boolean isMatch = false;
            ArrayList<RecipientListDBManager.AcerShareListItem> tempList = new ArrayList<RecipientListDBManager.AcerShareListItem>();
            for (String email : emailArray) {
                if (!TextUtils.isEmpty(email)) {
                    isMatch = false;
                    for (RecipientListDBManager.AcerShareListItem item : mAllContactsList) {
                        if (item.email.equalsIgnoreCase(email)) {
                            isMatch = true;
                            item.shareCount++;
                            tempList.add(item);
                            break;
                        }
                    }

                    if (!isMatch) {
                        RecipientListDBManager.AcerShareListItem item = new RecipientListDBManager.AcerShareListItem();
                        item.email = email;
                        item.type = RecipientListDBManager.AcerShareListItem.ItemType.AcerShareContact;
                        item.shareCount++;
                        tempList.add(item);
                    }
                }
            }

            if (tempList.size() > 0) {
                mDbManager.updateDataToDB(getActivity(), tempList);
            }
        }
    }

    /**
     * Compares against the current chips with case-sensitive contains; returns false when the
     * address field is not set up yet.
     */
    private boolean checkIfEmailExist(String email) {
        if (mContactTextView != null) {
            List<String> emailList = mContactTextView.getSelectedContactEmail();
            if (emailList.contains(email)) {
                return true;
            }
        }
        return false;
    }

}
