/*
 * Shows a borderless two-button dialog: the confirm button runs the listener passed to
 * newInstance, and the other button only dismisses the dialog. The listener is kept in a plain
 * field, so an instance the system re-creates through the no-argument constructor has no confirm
 * action.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galdador.c5photo.R;

public class CancelDownloadingDialog extends DialogFragment {
	View mRootView;

    Button mConfirm;
    Button mCancel;
	
	/**
	 * Null unless newInstance supplied it, in which case the confirm button is given no click
	 * handler.
	 */
	View.OnClickListener mOnClickListener = null;
	private View.OnClickListener mOnCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public CancelDownloadingDialog() {
    }

    private CancelDownloadingDialog(View.OnClickListener l) {
        mOnClickListener = l;
    }

    public static CancelDownloadingDialog newInstance(View.OnClickListener l) {
        return new CancelDownloadingDialog(l);
    }

    @Override
    public void onAttach(Activity activity) {
        // The style is set before super.onAttach, ahead of the dialog being built, so it reaches
        // the dialog window.
        setStyle(R.style.dialog_noborder, R.style.dialog_noborder);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_cancel_download, container, false);

        mConfirm = (Button)mRootView.findViewById(R.id.dialog_cancel_button_yes);
        mConfirm.setOnClickListener(mOnClickListener);

        mCancel = (Button)mRootView.findViewById(R.id.dialog_cancel_button_no);
        mCancel.setOnClickListener(mOnCancelListener);

        return mRootView;
    }
}
