package com.galdador.cloudbaselib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Question dialog: a title, a message and two buttons (positive and negative). A button click
 * calls the View.OnClickListener set for it, then closes the dialog. Subclasses build their own
 * content in initial(), which the constructor calls; it must set mCustomView and mMessage.
 */
public class QuestionDialog {

    protected Activity mActivity;
    protected AlertDialog mDialog;
    protected View mCustomView;
    protected TextView mMessage;

    private View.OnClickListener mPositiveListener = null;
    private View.OnClickListener mNegativeListener = null;

    public QuestionDialog(Activity activity) {
        this(activity, false);
    }

    /**
     * With confirmOnly, the dialog has only the positive button.
     */
    public QuestionDialog(Activity activity, boolean confirmOnly) {
        mActivity = activity;
        mDialog = new AlertDialog.Builder(activity).create();
        initial(confirmOnly);
    }

    /**
     * Builds the content: a message view, an OK button and, unless confirmOnly, a cancel button.
     */
    protected void initial(boolean confirmOnly) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);

        FrameLayout layout = new FrameLayout(mActivity);
        layout.setPadding(padding, padding, padding, padding / 2);
        mMessage = new TextView(mActivity);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        layout.addView(mMessage);
        mCustomView = layout;
        mDialog.setView(mCustomView);

        setDialogPositiveButtonText(android.R.string.ok);
        if (!confirmOnly) {
            setDialogNegativeButtonText(android.R.string.cancel);
        }
    }

    public void setDialogTitle(int resId) {
        mDialog.setTitle(resId);
    }

    public void setDialogMessage(int resId) {
        if (mMessage != null) {
            mMessage.setText(resId);
        }
    }

    public void setDialogPositiveButtonText(int resId) {
        setButtonText(DialogInterface.BUTTON_POSITIVE, resId);
    }

    public void setDialogNegativeButtonText(int resId) {
        setButtonText(DialogInterface.BUTTON_NEGATIVE, resId);
    }

    public void setPositiveButtonClickListener(View.OnClickListener listener) {
        mPositiveListener = listener;
    }

    public void setNegativeButtonClickListener(View.OnClickListener listener) {
        mNegativeListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mDialog.setOnCancelListener(listener);
    }

    public void show() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window is already gone with its activity
            }
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    private void setButtonText(final int which, int resId) {
        CharSequence text = mActivity.getText(resId);
        Button button = mDialog.getButton(which);
        if (button != null) {
            // The dialog was already shown, so its buttons exist.
            button.setText(text);
            return;
        }
        mDialog.setButton(which, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int clicked) {
                View.OnClickListener listener =
                        (which == DialogInterface.BUTTON_POSITIVE) ? mPositiveListener : mNegativeListener;
                if (listener != null) {
                    listener.onClick(mDialog.getButton(which));
                }
            }
        });
    }
}
