/*
 * Asks the user for an album name in a text field, either to create a new album or to rename one,
 * and reports the choice through a confirm listener. A text watcher keeps the positive button
 * enabled only while the field is non-empty. The button reference is fetched in show, so that
 * check only takes effect once show has run. On confirm, the entered name is compared with the
 * list given to the constructor: a match opens a warning dialog, otherwise the listener runs, and
 * the edit dialog closes in both cases. The caller reads the name with getEditName and can tell
 * requests apart by getTag.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.galdador.c5photo.R;

public class EditAlbumNameDialog {
    private static final String   TAG = EditAlbumNameDialog.class.getSimpleName();
    public static   int           TYPE_CREATE = 1;
    public static   int           TYPE_RENAME = 2;
    private int                   mType       = TYPE_CREATE;
    private AlertDialog           mDialog;
    private Context               mContext;
    private EditText              mEditText;
    private View.OnClickListener  mOnConfirmClickListener = null;
    private Button                mPositiveBtn;
    /**
     * Names already in use; null or empty means no name is rejected.
     */
    private String[]              mAlbumName;
    private Object                mTag;

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every edit, including the setText of the default name in the constructor,
            // when mPositiveBtn is still null and the call does nothing.
            setPositiveBtnEnable();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * 
     * @param context
     * @param type (TYPE_CREATE / TYPE_RENAME)
     * @param currentAlbumList (current album name)
     * @param defaultName (editText default text)
     * @param tag
     */
    public EditAlbumNameDialog(Context context, int type, String[] currentAlbumList, String defaultName, Object tag) {
        mContext = context;
        mType = type;
        mAlbumName = currentAlbumList;
        mTag = tag;
        Context themeContext = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light);
        mDialog = new AlertDialog.Builder(themeContext).create();
        // Asks for the soft keyboard to open with the dialog so the user can type at once.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        View v = LayoutInflater.from(themeContext).inflate(R.layout.dialog_edit_album_name, null);
        // Any type other than TYPE_CREATE or TYPE_RENAME leaves the dialog without a title and
        // labels the positive button as create.
        if (mType == TYPE_CREATE) {
            mDialog.setTitle(R.string.new_album_title);
        } else if (mType == TYPE_RENAME) {
            mDialog.setTitle(R.string.string_rename);
        }
        mDialog.setView(v);
        mDialog.setCanceledOnTouchOutside(false);
        mEditText = (EditText) v.findViewById(R.id.dialog_create_editText);
        mEditText.addTextChangedListener(mTextWatcher);
        if (!TextUtils.isEmpty(defaultName)) {
            mEditText.setText(defaultName);
        }
        int id = R.string.string_create;
        if (mType == TYPE_RENAME) {
            id = R.string.string_rename;
        }
        mDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(id), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String albumNameString = mEditText.getText().toString();
                    // A name equal to an existing one, case included, opens a warning whose
                    // buttons only close it. The confirm listener is not called, so nothing is
                    // created or renamed.
                    if (isAlbumNameExist(albumNameString)) {
                        Context themeContext = new ContextThemeWrapper(mContext, R.style.Theme_AppCompat_Light);
                        AlertDialog warningDialog = new AlertDialog.Builder(themeContext).create();
                        warningDialog.setTitle(android.R.string.dialog_alert_title);
                        warningDialog.setMessage(mContext.getString(R.string.rename_album_message));
                        warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        warningDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        warningDialog.show();
                    } else {
                        mOnConfirmClickListener.onClick(null);
                    }
                    // Runs on both branches, so after a duplicate name the user must open the
                    // dialog again to retry.
                    mDialog.dismiss();
                }
            });
        mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialog.dismiss();
                }
            });
    }

    private void setPositiveBtnEnable() {
        if (mPositiveBtn != null) {
            if (TextUtils.isEmpty(mEditText.getText().toString())) {
                mPositiveBtn.setEnabled(false);
            } else {
                mPositiveBtn.setEnabled(true);
            }
        }
    }

    private boolean isAlbumNameExist(String albumName) {
    	// Example: with the list {"A", "B"}, input "B" returns true and "b" returns false.
    	if (mAlbumName != null && mAlbumName.length > 0) {
	        for (String name : mAlbumName) {
	            if (albumName.equals(name)) {
	                return true;
	            }
	        }
    	}
        return false;
    }

    /**
     * Meant to be called from the confirm listener, to read the text the user confirmed.
     */
    public String getEditName() {
        return mEditText.getText().toString();
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        mOnConfirmClickListener = listener;
    }
    /**
     * Show dialog
     */
    public void show() {
        if (mDialog != null) {
            mDialog.show();
            // getButton only returns the button once the dialog is shown, so it is fetched here
            // and the enabled state applied at once; for example, an empty default name starts
            // with the button disabled.
            mPositiveBtn = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            setPositiveBtnEnable();
        }
    }
    /**
     * Dismiss dialog
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog != null ? mDialog.isShowing() : false;
    }

    public Object getTag() {
        return mTag;
    }
}
