/*
 * Shows download progress inside a question dialog. initial inflates the custom content and binds
 * the message text and progress bar. The setters update counters and rewrite the message, and
 * dismiss resets everything to zero for the next showing.
 */
package com.galdador.cloudmediacorelib.ui;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudmediacorelib.R;

public class DownloadDialog extends QuestionDialog {

	private ProgressBar mProgressBar = null;
	private int mDownloadedItems = 0;
	private int mDownloadProgressTotalItems = 0;
	private int mDownloadProgress = 0;
	
	public DownloadDialog(Activity context) 
	{
		super(context);
	}

	@Override
	protected void initial(boolean ConfirmOnly) 
	{
		mCustomView = mActivity.getLayoutInflater().inflate(R.layout.dialog_download_content, null);
		mMessage = (TextView)mCustomView.findViewById(R.id.dialog_text_message);
		
		// Resets the bar that an earlier call bound before the reference is replaced with the
		// newly inflated one.
		if (mProgressBar != null)
			mProgressBar.setProgress(0);
		
		mProgressBar = (ProgressBar)mCustomView.findViewById(R.id.progressBar_download);
		setDialogNegativeButtonText(android.R.string.cancel);
		
		mDialog.setTitle(R.string.message_downloading);
		mDialog.setView(mCustomView);
	}
	
	@Override
	public void dismiss(){
		// Counters are zeroed after the base dismissal, so the message reads "0% (0/0)" and the
		// bar is empty the next time the dialog appears.
		super.dismiss();
		
		mDownloadedItems = 0;
		mDownloadProgressTotalItems = 0;
		mDownloadProgress = 0;
		setDialogMessage();
		
		if (mProgressBar != null)
			mProgressBar.setProgress(mDownloadProgress);
	}

	public void setProgressValue(int value){
		mDownloadProgress = value;
		if (mProgressBar != null)
			mProgressBar.setProgress(mDownloadProgress);
		setDialogMessage();
	}
	
	public void setProgressMaxValue(int value){
		if (mProgressBar != null)
			mProgressBar.setMax(value);
	}

	public void setDownloadProgress(int downloadedItems){
		mDownloadedItems = downloadedItems;
		setDialogMessage();		
	}

	public void setDownloadProgressTotalItems(int items){
		mDownloadProgressTotalItems = items;
		setDialogMessage();		
	}
	
	/**
	 * Builds the text from all three counters; progress 45 with 3 of 10 items gives "45% (3/10)".
	 * It relies on mMessage having been bound by initial.
	 */
	private void setDialogMessage(){
		String text = "" + mDownloadProgress + "% (" + 
				mDownloadedItems + "/" + mDownloadProgressTotalItems + ")"; 
		mMessage.setText(text);
	}
	
	@Override
	public void setDialogPositiveButtonText(int buttonOkResId) {
		 // do nothing
	}
	
}
