/*
 * Wraps an AlertDialog that asks the user to confirm a delete or hide. The type number passed to
 * the constructor picks the message, whether the "also delete" checkbox is shown, and whether the
 * title and confirm button read delete or hide. Each button calls its optional listener with a
 * null view and then dismisses the dialog. Listeners are read at click time, so they can be set at
 * any point before a click, and isAlsoDelete can be read from inside the confirm listener.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdador.c5photo.R;

public class ConfirmDeleteDialog {

	private AlertDialog mDialog;
	private TextView mMessage;
	private View.OnClickListener mConfirmListener;
	private View.OnClickListener mCancelListener;
	private CheckBox mAlsoDeleteCheck;

	public ConfirmDeleteDialog(Context context, int type) {
		ContextThemeWrapper themedContext = new ContextThemeWrapper(context,
				R.style.Theme_AppCompat_Light);
		AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
		mDialog = builder.create();
		LayoutInflater inflater = LayoutInflater.from(themedContext);
		View contentView = inflater.inflate(R.layout.dialog_delete_confirm,
				null);
		mMessage = (TextView) contentView.findViewById(R.id.confirm_delete);
		mAlsoDeleteCheck = (CheckBox) contentView.findViewById(R.id.cb_also_delete);
		mDialog.setView(contentView);
		// Touches outside the dialog are ignored, but Back still cancels it because setCancelable
		// is never called, and then neither listener runs.
		mDialog.setCanceledOnTouchOutside(false);
		int labelTitleId = R.string.string_delete;
		String labelConfirm=context.getString(R.string.string_delete);
		// Types 2 and 3 show the checkbox and type 4 switches both labels to hide; any other value
		// keeps the delete labels, leaves the message text as the layout defines it and leaves the
		// checkbox visibility unchanged.
		switch (type) {
			case 0:
				mMessage.setText(context.getString(R.string.delete_description));
				mAlsoDeleteCheck.setVisibility(View.GONE);
				break;
			case 1:
				mMessage.setText(context
						.getString(R.string.photos_deleted_from_allphotos));
				mAlsoDeleteCheck.setVisibility(View.GONE);
				break;
			case 2:
				mMessage.setText(context
						.getString(R.string.albums_deleted_from_myalbums));
				mAlsoDeleteCheck.setVisibility(View.VISIBLE);
				break;
			case 3:
				mMessage.setText(context
						.getString(R.string.photos_deleted_from_album));
				mAlsoDeleteCheck.setVisibility(View.VISIBLE);
				break;
			case 4:
				mMessage.setText(context
						.getString(R.string.hide_share_with_me_description));
				mAlsoDeleteCheck.setVisibility(View.GONE);
				labelTitleId = R.string.hide;
				labelConfirm=context.getString(R.string.hide);
				break;
			default:
				break;
		}
		mDialog.setTitle(labelTitleId);

		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, labelConfirm,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						if (mConfirmListener != null) {
							// The callback gets no view, so it must not depend on its argument.
							mConfirmListener.onClick(null);
						}
						mDialog.dismiss();

					}
				});
		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {

						if (mCancelListener != null) {
							mCancelListener.onClick(null);
						}
						mDialog.dismiss();
					}
				});

	}

	public void setOnConfrimClickListener(View.OnClickListener confirmClickListener) {
		mConfirmListener = confirmClickListener;
	}

	public void setOnCancalClickListener(View.OnClickListener cancelClickListener) {
		mCancelListener = cancelClickListener;
	}

	/**
	 * Returns the checkbox state even when the checkbox is hidden, which is then whatever state
	 * the layout gives it.
	 */
	public boolean isAlsoDelete() {
		return mAlsoDeleteCheck.isChecked();
	}

	public void show() {
		if (mDialog != null) {
			mDialog.show();
		}
	}

	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public boolean isShowing() {
		return mDialog != null?mDialog.isShowing():false;
	}
}
