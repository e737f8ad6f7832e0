/*
 * Lets the user edit the recipient list of one existing shared album. setCurrentAlbumID must be
 * called before onStart, because onStart loads that album from the share database and copies its
 * recipients into mRecipients, which backs the list view. Known contacts are fetched through a
 * callback and handed to the Handler, which attaches them as autocomplete suggestions. Tapping a
 * listed recipient removes it, and typing addresses can enable Save. Save merges the typed chips
 * into mRecipients, sends the result through AcerShareManager on a worker thread, and goes back.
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

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.AcerShareActivity;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AddressTextView;
import com.galdador.c5photo.frag.uicmp.ContactsAdapter;
import com.galdador.c5photo.frag.uicmp.RecipientAdapter;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.ShareDBManager;

import java.util.ArrayList;
import com.galdador.c5photo.util.Def;

public class AcerShareChangeRecipientFrag extends Fragment {

    final private String TAG = AcerShareChangeRecipientFrag.class.getSimpleName();
    private View mRootView = null;

    private ListView mRecipientListView = null;
    private AddressTextView mContactTextView;
    private RecipientAdapter mAdapter = null;
    private TextView mContactTitle = null;
    /**
     * Working copy of the album's recipients, shared by the list adapter, the click listener and
     * the save path; it is rebuilt from the database each time getCurrentAlbum runs.
     */
    private ArrayList<String> mRecipients = new ArrayList<>();
    private AdapterAlbumItem mCurrentSharedAlbum = null;
    private String mCurrentAlbumID;
    private Context mContext;
    private Menu mMenu;
    private ContactsAdapter mContactAdapter= null;
    private ShareDBManager.RecipientListDBManager mDbManager;
    private ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem> mAllContactsList;
    private AcerShareManager mAcerShareManager;
    /**
     * Set to true once any recipient is tapped away, and nothing here clears it, so after one
     * removal Save can be enabled even with an empty address box.
     */
    private boolean isRecipientDelete;

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Null when the host is not an AcerShareActivity (see initAcerShareManager), so
            // removal is ignored in that case.
            if (mAcerShareManager == null)
                return;

            // Position 0 is not a recipient; recipients start at position 1
            if (position >= 1) {
                String email = (String) mAdapter.getItem(position);
                // Removes by value, so if the same address appears twice only its first occurrence
                // goes.
                mRecipients.remove(email);
                mAdapter.setRecipientItem(mRecipients);
                mAdapter.notifyDataSetChanged();
                isRecipientDelete = true;
                // mMenu is only set once onCreateOptionsMenu has run; before that the removal
                // still happens but Save is not touched.
                if (mMenu != null) {
                    MenuItem item = mMenu.findItem(R.id.action_save);
                    item.setEnabled(true);
                }
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Decides whether Save is enabled from the box text and the deletion flag: empty text
            // with no deletion disables it; otherwise Save follows isEmailValid, e.g. empty text
            // after a deletion is enabled only if isEmailValid accepts it.
            if (mMenu != null) {
                MenuItem item = mMenu.findItem(R.id.action_save);
                if (s.toString().isEmpty() && !isRecipientDelete) {
                    item.setEnabled(false);
                } else {
                    // isRecipientDelete is true when delete a recipient
                    if (mContactTextView.isEmailValid()) {
                        item.setEnabled(true);
                    } else {
                        item.setEnabled(false);
                        return;
                    }
                }
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread whose Looper the no-argument Handler bound to at field
            // initialization, so the suggestion adapter is swapped there rather than in the
            // database callback.
            switch (msg.what) {
                case Def.MSG_REFRESH_ADAPTER:
                    // An empty contact list leaves whatever adapter the address box already had.
                    if (mAllContactsList.size() > 0) {
                        mContactAdapter = new ContactsAdapter(mContext, mAllContactsList);
                        mContactTextView.setAdapter(mContactAdapter);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void updateCurrentRecipients() {
        // Saving runs off the calling thread; nothing waits for it, and the result is only logged.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mCurrentSharedAlbum == null)
                    return;
                // Reloads the album's photo list from the share database so the album object
                // handed to changeAlbumRecipients carries current photos along with the edited
                // recipients.
                mCurrentSharedAlbum.orgPhotoList = ShareDBManager.ShareItemDBManager.getSharePhotoItem(mContext, mCurrentAlbumID,
                        -1, null);
                boolean ret = mAcerShareManager.changeAlbumRecipients(mCurrentSharedAlbum, mRecipients);
                Log.d("TAG", "changeAlbumRecipients ret:" + ret);
            }
        });

        t.start();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here so it already exists when onStart reaches updateContactsList, which skips
        // the contact load if it is null.
        mDbManager = new ShareDBManager.RecipientListDBManager();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.acer_share_change_recipient, null);
        setHasOptionsMenu(true);

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListView();
        setupActionBar();
    }

    private void setupListView() {
        // Must run before the click listener can act, since that listener does nothing without a
        // manager.
        initAcerShareManager();

        mRecipientListView = (ListView) mRootView.findViewById(R.id.current_recipient_list);

        mContactTextView = (AddressTextView) mRootView.findViewById(R.id.recipient_edittext);
        mContactTextView.setTokenizer(new AddressTextView.SpaceTokenizer());
        // Suggestions appear after a single typed character.
        mContactTextView.setThreshold(1);
        mContactTextView.addTextChangedListener(mTextWatcher);

        // The adapter has to exist before updateSharedAlbums, which fills it.
        mAdapter = new RecipientAdapter(getActivity());
        mRecipientListView.setAdapter(mAdapter);

        mRecipientListView.setOnItemClickListener(mOnItemClickListener);
        updateSharedAlbums(); // update recipients

    }

    private void getCurrentAlbum() {
        mCurrentSharedAlbum = ShareDBManager.ShareAlbumDBManager.getSharedAlbumItemById(
                getActivity(), mCurrentAlbumID);
        // Cleared first so reloads do not duplicate entries; an unknown album id leaves the list
        // empty.
        mRecipients.clear();
        if (mCurrentSharedAlbum != null) {
            mRecipients.addAll(mCurrentSharedAlbum.getRecipientList());
        }
        updateContactsList();
    }

    private void setupActionBar() {
        this.getActivity().setTitle(R.string.edit_share_list);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_acer_share, menu);
        MenuItem item = menu.findItem(R.id.action_save);
        item.setVisible(true);
        // Save starts disabled and is enabled only by the text watcher or a recipient removal;
        // keeping mMenu lets those callbacks reach it.
        item.setEnabled(false);
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        if (item.getItemId() == R.id.action_save) {
            ((AcerShareActivity)getActivity()).showProgressDialog(false);

            // Turns any pending typed text into chips so getSelectedContactEmail includes it.
            mContactTextView.updateChip();
            ArrayList<String> emailArray = mContactTextView.getSelectedContactEmail();
            Log.d("AcerShareChangeRecipientFrag", "selectedArray:" +emailArray.size());
            // Appends only addresses not already present, e.g. recipients [a, b] plus chips [b, c]
            // become [a, b, c].
            for (String email : emailArray) {
                if (!mRecipients.contains(email))
                    mRecipients.add(email);
            }
            updateCurrentRecipients();

            ((AcerShareActivity)getActivity()).dismissProgressDialog();
            getActivity().onBackPressed();

            ret = true;
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            ret = true;
        }

        // False for any other item so the host can handle it.
        return ret;
    }

    public AcerShareManager initAcerShareManager() {
        // Any other host leaves mAcerShareManager unchanged, possibly null.
        if(getActivity() instanceof AcerShareActivity){
            mAcerShareManager = ((AcerShareActivity)getActivity()).getAcerShareManager();
        }
        return mAcerShareManager;
    }

    public void setCurrentAlbumID(String albumID) {
        mCurrentAlbumID = albumID;
    }

    public void updateSharedAlbums() {
        getCurrentAlbum();
        // The adapter receives the same list object that later removals and saves modify.
        mAdapter.setRecipientItem(mRecipients);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void updateContactsList() {
        if (mDbManager != null) {
            mDbManager.getShareList(mContext, new ShareDBManager.RecipientListDBManager.GetShareListCallback() {
                @Override
                public void result(ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem> shareList) {
                    // Replaces the reference instead of copying, then defers adapter work to
                    // mHandler.
                    mAllContactsList = shareList;
                    mHandler.sendMessage(mHandler
                            .obtainMessage(Def.MSG_REFRESH_ADAPTER));
                }
            });
        }
    }
}
