/*
 * Lets the user edit an album's name, prefilled with the current one. The caller sets the name and
 * id before showing the dialog. Both are saved in instance state and restored in onCreate, so a
 * re-created dialog keeps them. The listener given to newInstance is attached to Rename, and the
 * caller reads the results through getRenameAlbumId and getRenamedAlbumName. Cancel only
 * dismisses.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galdador.c5photo.R;

public class RenameAlbumDialog extends DialogFragment {

    View                            mRootView;
    Button                          mRename;
    Button                          mCancel;
    EditText                        mEditText;
    String                          mOriginName;
    String                        mAlbumId;
    View.OnClickListener            mOnClickListener = null;

    public static RenameAlbumDialog newInstance(View.OnClickListener clickListener) {
        return new RenameAlbumDialog(clickListener);
    }

    private RenameAlbumDialog(View.OnClickListener clickListener) {
        mOnClickListener = clickListener;
    }

    /**
     * No-arg constructor for framework re-creation; that path restores name and id from the saved
     * state but leaves Rename with no listener.
     */
    public RenameAlbumDialog() {
    }

    private static final String     STATE_ORIGIN_NAME = "origin_name";
    private static final String     STATE_ALBUM_ID = "album_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on a first creation, which leaves the values from setAlbumName and setAlbumId in
        // place.
        if (savedInstanceState != null) {
            mOriginName = savedInstanceState.getString(STATE_ORIGIN_NAME);
            mAlbumId = savedInstanceState.getString(STATE_ALBUM_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ORIGIN_NAME, mOriginName);
        outState.putString(STATE_ALBUM_ID, mAlbumId);
    }

    private View.OnClickListener    mOnCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public void setAlbumName(String name) {
        mOriginName = name;
    }

    public void setAlbumId(String id){
        mAlbumId = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (View) inflater.inflate(R.layout.dialog_rename_album, container, false);

        mRename = (Button) mRootView.findViewById(R.id.dialog_rename_button_rename);
        // Rename is never disabled, so an empty name can reach the listener.
        mRename.setOnClickListener(mOnClickListener);

        mCancel = (Button) mRootView.findViewById(R.id.dialog_rename_button_cancel);
        mCancel.setOnClickListener(mOnCancelListener);

        mEditText = (EditText) mRootView.findViewById(R.id.dialog_rename_editText);

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a dialog shown again after the app returns to the foreground
        // resets the field to the original name and loses the user's edits.
        mEditText.setText(mOriginName);
    }

    public String getRenameAlbumId(){
        return mAlbumId;
    }

    public String getRenamedAlbumName() {
        // Needs the view to exist, and returns the field's current text as typed.
        return mEditText.getText().toString();
    }

    @Override
    public void onAttach(Activity activity) {
        this.setStyle(R.style.dialog_noborder, R.style.dialog_noborder);
        super.onAttach(activity);
    }
}
