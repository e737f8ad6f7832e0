/*
 * Shows a modal progress dialog with a progress bar, a message line and a Cancel button. The
 * caller builds it, registers a cancel listener, sets the maximum, and then updates progress and
 * message while the work runs. show, dismiss and isShowing delegate to the wrapped AlertDialog.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.c5photo.R;

public class DownloadPhotoDialog {
    private static final String       TAG = DownloadPhotoDialog.class.getSimpleName();
    private AlertDialog               mDialog;
    private View.OnClickListener      mCancelListener;
    private ProgressBar               mProgressBar;
    private TextView                  mMessage;

    public DownloadPhotoDialog(Context context) {
        Context themeContext = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light);
        mDialog = new AlertDialog.Builder(themeContext).create();
        View view = LayoutInflater.from(themeContext).inflate(R.layout.dialog_downloading, null);
        mDialog.setTitle(R.string.processing);
        mDialog.setView(view);
        // Neither the back key nor a touch outside closes it, so only the Cancel button or a call
        // to dismiss makes it go away.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_download);
        mMessage = (TextView) view.findViewById(R.id.downloading_info);

        mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener is told first, with a null view, and the dialog is dismissed
                    // afterwards; without a listener Cancel just closes the dialog.
                    if (mCancelListener != null) {
                        mCancelListener.onClick(null);
                    }
                    mDialog.dismiss();
                }
            });
    }

    public void setOnCancalClickListener(View.OnClickListener listener) {
        mCancelListener = listener;
    }

    /**
     * Sets the upper bound that setProgress values are measured against; for example, a max of 200
     * with progress 50 fills a quarter of the bar.
     */
    public void setProgressMax(int progressMax) {
        if (mProgressBar != null) {
            mProgressBar.setMax(progressMax);
        }
    }

    public void setProgress(int progress) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
    }

    public void setMessage(String message) {
        if (mMessage != null) {
            mMessage.setText(message);
        }
    }
    /**
     * Show dialog
     */
    public void show() {
        if (mDialog != null) {
            mDialog.show();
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
}
