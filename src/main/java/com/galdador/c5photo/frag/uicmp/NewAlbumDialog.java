/*
 * Asks for a new album name and enables Create only while the field holds text. The click listener
 * passed to newInstance is attached to Create, and the caller reads the typed name through
 * getCreatedAlbumName. Cancel clears the field and dismisses the dialog. An instance built with
 * the public no-arg constructor has no Create listener, so pressing Create does nothing.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.c5photo.R;

public class NewAlbumDialog extends DialogFragment {

    View                            mRootView;
    Button                          mCreate;
    Button                          mCancel;
    EditText                        mEditText;
    View.OnClickListener            mOnClickListener = null;

    public static NewAlbumDialog newInstance(View.OnClickListener clickListener) {
        return new NewAlbumDialog(clickListener);
    }

    public NewAlbumDialog() {
    }

    private NewAlbumDialog(View.OnClickListener clickListener) {
        mOnClickListener = clickListener;
    }

    private TextWatcher         mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any non-empty text enables Create, even whitespace only: " " enables it and ""
            // disables it.
            if (s == null) {
                mCreate.setEnabled(false);
            } else {
                String textString = s.toString();
                if (textString.isEmpty()) {
                    mCreate.setEnabled(false);
                } else {
                    mCreate.setEnabled(true);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener mOnCancelListener   = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clearing before dismissing means a reused instance reopens with an empty field, and
            // the watcher, seeing the change, disables Create.
            clearText();
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (View) inflater.inflate(R.layout.dialog_create_album, container, false);

        mCreate = (Button) mRootView.findViewById(R.id.dialog_create_button_create);
        mCreate.setOnClickListener(mOnClickListener);
        // Stays disabled until the watcher sees text typed into the field.
        mCreate.setEnabled(false);

        mCancel = (Button) mRootView.findViewById(R.id.dialog_create_button_cancel);
        mCancel.setOnClickListener(mOnCancelListener);

        mEditText = (EditText) mRootView.findViewById(R.id.dialog_create_editText);
        if (mEditText != null) {
            mEditText.addTextChangedListener(mTextWatcher);
        }
        return mRootView;
    }

    public void clearText() {
        if (mEditText != null) {
            mEditText.setText("", TextView.BufferType.EDITABLE);
        }
    }

    public String getCreatedAlbumName() {
        // Valid only after onCreateView has set mEditText; before that the field is null.
        return mEditText.getText().toString();
    }

    @Override
    public void onAttach(Activity activity) {
        // The style is set before super.onAttach so that it applies when the dialog is built.
        this.setStyle(R.style.dialog_noborder, R.style.dialog_noborder);
        super.onAttach(activity);
    }

}
