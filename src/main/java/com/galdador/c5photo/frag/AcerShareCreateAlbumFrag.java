/*
 * Collects an album title and recipient addresses and passes them to the host to create a new
 * shared album. The host must implement OnCreateAlbumItemListener, since onAttach casts to it.
 * onStart builds the title field, an autocompleting address box and a list of previous recipients,
 * then requests stored contacts; the Handler puts those contacts into both the list and the
 * autocomplete. Two text watchers keep Create enabled only while the title is non-empty and the
 * address text is non-empty and passes isEmailValid. Tapping a listed contact adds it to the
 * address box unless it is already selected.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.AcerShareActivity;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AddressTextView;
import com.galdador.c5photo.frag.uicmp.ContactsAdapter;
import com.galdador.c5photo.frag.uicmp.RecentAlbumAdapter;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.ShareDBManager;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;

import java.util.ArrayList;
import java.util.List;
import com.galdador.c5photo.util.Def;

public class AcerShareCreateAlbumFrag extends Fragment {
    private View mRootView = null;
    private AcerShareManager mAcerShareManager;
    // xml components
    private EditText mAlbumTitleView;
    private AddressTextView mContactTextView = null;
    private RecentAlbumAdapter mRecentAlbumAdapter;
    private ListView mContactListView;
    private PlayToBaseFragActivity mFragActivity = null;
    private OnCreateAlbumItemListener mOnCreateAlbumItemListener;
    private Context mContext;
    private ContactsAdapter mContactAdapter = null;
    private Menu mMenu;
    private ShareDBManager.RecipientListDBManager mDbManager;
    private ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem> mContactsList;

    public interface OnCreateAlbumItemListener {
        /**
         * Called when Create is chosen, with the raw title text and the chip addresses.
         */
        public void OnCreateAlbumItem(String albumName, ArrayList<String> member);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface makes this cast throw ClassCastException.
        mOnCreateAlbumItemListener = (OnCreateAlbumItemListener) activity;
        mContext = activity;
        if (activity instanceof PlayToBaseFragActivity) {
            // Kept only for the fallback in initAcerShareManager when the host is not an
            // AcerShareActivity.
            mFragActivity = (PlayToBaseFragActivity) activity;
        }
    }

    private AdapterAlbumItem mAlbumItem = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.acer_share_create_album_frag, container, false);
        setHasOptionsMenu(true);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDbManager = new ShareDBManager.RecipientListDBManager();
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListView();
        setupActionBar();
    }

    private void setupActionBar() {
        this.getActivity().setTitle(R.string.new_shared_album);
    }

    private void setupListView() {
        initAcerShareManager();
        mAlbumTitleView = (EditText) mRootView.findViewById(R.id.create_album_name);
        mAlbumTitleView.addTextChangedListener(mAlbumTitleTextWatcher);

        // Created before updateContactsList so the callback's clear and addAll always have a list
        // to fill.
        mContactsList = new ArrayList<>(); // shared contact list

        mContactTextView = (AddressTextView) mRootView
                .findViewById(R.id.acer_share_edittext);
        mContactTextView.setTokenizer(new AddressTextView.SpaceTokenizer());
        mContactTextView.setThreshold(1);
        mContactTextView.addTextChangedListener(mTextWatcher);

        mContactListView = (ListView) mRootView.findViewById(R.id.shared_album_list);
        mRecentAlbumAdapter = new RecentAlbumAdapter(mContext);
        mRecentAlbumAdapter.setOnlyRecepient(true);

        // The load is asynchronous, so the adapter is attached below before results arrive; the
        // Handler then refreshes it.
        updateContactsList();

        mContactListView.setAdapter(mRecentAlbumAdapter);
        mContactListView.setOnItemClickListener(mOnItemClickListener);
    }

    private void updateContactsList() {
        if (mDbManager != null) {
            mDbManager.getShareList(mContext, new ShareDBManager.RecipientListDBManager.GetShareListCallback() {
                @Override
                public void result(ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem> shareList) {
                    mContactsList.clear();
                    mContactsList.addAll(shareList);
                    mHandler.sendMessage(mHandler
                            .obtainMessage(Def.MSG_REFRESH_ADAPTER));
                }
            });
        }
    }

    /**
     * An AcerShareActivity host supplies its own manager; otherwise an existing manager is
     * initialized and enabled if not yet initialized, and with none yet a new one is built from
     * mFragActivity and its client and enabled.
     */
    public AcerShareManager initAcerShareManager() {
        if (getActivity() instanceof AcerShareActivity) {
            mAcerShareManager = ((AcerShareActivity) getActivity()).getAcerShareManager();
        } else {
            if (mAcerShareManager != null) {
                if (!mAcerShareManager.isInit()) {
                    mAcerShareManager.init();
                    mAcerShareManager.setEnable(true, null);
                }
            } else {
                mAcerShareManager = new AcerShareManager(mFragActivity, mFragActivity.getCcdiClient());
                mAcerShareManager.setEnable(true, null);
            }
        }

        return mAcerShareManager;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_acer_share, menu);
        MenuItem item = menu.findItem(R.id.action_create);
        item.setVisible(true);
        item.setEnabled(false);
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so both handled items report consumption; only unknown items fall to false.
        boolean ret = true;

        if (item.getItemId() == R.id.action_create) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // The keyboard is hidden using the focused view's window token; with no focused view
            // it is left alone.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // Converts pending typed text into chips so the email list below includes it.
            mContactTextView.updateChip();

            String albumName = mAlbumTitleView.getText().toString();
            ArrayList<String> emails = mContactTextView.getSelectedContactEmail();

            // No further checks happen here; the menu item being enabled is the only gate on title
            // and addresses.
            mOnCreateAlbumItemListener.OnCreateAlbumItem(albumName, emails);
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        } else {
            ret = false;
        }

        return ret;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only rows whose tag has itemType 1 are handled, and their visible name text is used
            // as the address.
            RecentAlbumAdapter.ViewTag vtag = (RecentAlbumAdapter.ViewTag) view.getTag();
            if (vtag.itemType == 1) {
                String email = vtag.name.getText().toString();
                boolean exist = checkIfEmailExist(email);
                if (!exist) {
                    // Appends the name then rebuilds chips so the new address counts as selected
                    // for later duplicate checks.
                    mContactTextView.append(vtag.name.getText());
                    mContactTextView.updateChip();
                    ((AcerShareActivity)mContext).OnRecentContactClicked(email);
                }
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Empty or invalid address text disables Create; valid text enables it only when the title
        // is also non-empty, otherwise the state is left as it was.
        @Override
        public void afterTextChanged(Editable s) {
            if (mMenu != null) {
                MenuItem item = mMenu.findItem(R.id.action_create);
                if (s.toString().isEmpty()) {
                    item.setEnabled(false);
                    return;
                } else {
                    if (!mContactTextView.isEmailValid()) {
                        item.setEnabled(false);
                        return;
                    }

                    // enable it only when both recipients and album title is specified.
                    if (!mAlbumTitleView.getText().toString().isEmpty())
                        item.setEnabled(true);
                }

            }

        }
    };

    private TextWatcher mAlbumTitleTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mMenu != null) {
                MenuItem item = mMenu.findItem(R.id.action_create);
                // Mirrors the address watcher from the title side, so typing in either field can
                // enable Create once both conditions hold.
                if (s.toString().isEmpty()) {
                    item.setEnabled(false);
                } else {
                    // Non-empty contact text with valid emails enables create here.
                    if (!mContactTextView.getText().toString().isEmpty()
                            && mContactTextView.isEmailValid())
                        item.setEnabled(true);
                }
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Def.MSG_REFRESH_ADAPTER:

                    // An empty result leaves both the recent list and the autocomplete adapter as
                    // they were.
                    if (mContactsList.size() > 0) {
                        if (mRecentAlbumAdapter != null) {
                            mRecentAlbumAdapter.setRecipients(mContactsList);
                            mRecentAlbumAdapter.notifyDataSetChanged();
                        }

                        mContactAdapter = new ContactsAdapter(mContext, mContactsList);
                        mContactTextView.setAdapter(mContactAdapter);
                    }
                    break;
                default:
                    break;
            }
        }
    };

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
