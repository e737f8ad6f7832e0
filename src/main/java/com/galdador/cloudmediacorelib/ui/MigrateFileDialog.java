/*
 * Builds a two-button dialog that asks whether to migrate files and shows how full the target
 * storage is. The constructor installs the shared base layout, puts the space-remaining content
 * into its frame, and sets the title and texts. The left button only closes the dialog; the right
 * button runs the caller's listener and then closes it. The destination flag picks between SD-card
 * and local-storage wording.
 */
package com.galdador.cloudmediacorelib.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;

public class MigrateFileDialog extends Dialog
{
	protected Context mContext; 
	protected Button  mButtonLeft;
	protected Button  mButtonRight;
	protected TextView mTitle;
	protected TextView mMessage;
	protected TextView mSubMessage;
	protected ProgressBar mProgressBar;
	private View.OnClickListener mYesClickListener;
	
	public MigrateFileDialog(Context context,
						   boolean moveToExternalSpace,
						   long freeSpace,
						   long totalSpace,
						   View.OnClickListener yesClickListener) 
	{
		
		super(context, R.style.dialog_noborder); // use custom layout
	
		mContext = context;
		
		setContentView(R.layout.dialog_base);
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_content_movefiles_space_remaining, null);
		
        // The content view is added to a frame inside the base layout, so setContentView must run
        // before this lookup.
        FrameLayout root = (FrameLayout)findViewById(R.id.dialog_content);
		root.addView(contentView);
		
		mYesClickListener = yesClickListener;
		mButtonLeft  = (Button)findViewById(R.id.dialog_button_left);
		mButtonLeft.setOnClickListener(mThisLeftBtnListener);
		mButtonLeft.setText(R.string.keep_it);
		mButtonRight = (Button)findViewById(R.id.dialog_button_right);
		mButtonRight.setOnClickListener(mThisRightBtnListener);
		mButtonRight.setText(R.string.yes);
		mTitle = (TextView)findViewById(R.id.dialog_text_title);
		mTitle.setText(R.string.title_migrating_files);
		
		mMessage = (TextView)contentView.findViewById(R.id.dialog_text_message);
		mSubMessage = (TextView)contentView.findViewById(R.id.dialog_text_sub_message);
        mProgressBar = (ProgressBar)contentView.findViewById(R.id.remain_progress);
        
        mProgressBar.setMax(100);
        int progress = 0;
        // Progress is used space as a percentage of total: total 1000 and free 250 give used 750
        // and progress 75. freeSpace is then recomputed as total minus used before it is formatted
        // below.
        long used = totalSpace - freeSpace;
        if(used<=totalSpace || totalSpace!=0){
           progress = (int)(((float)used/(float)totalSpace)*100);
           freeSpace = totalSpace - used;
        }
        mProgressBar.setProgress(progress); 

		
		if (moveToExternalSpace){
			mMessage.setText(context.getString(R.string.message_migrating_files_to_sdcard));
		    // Sys.getSizeString turns the byte count into the text inserted into the
		    // remaining-space string.
		    mSubMessage.setText(context.getString(R.string.message_sdcard_remaining, Sys.getSizeString(mContext, freeSpace)));
		}
			
		else{
			mMessage.setText(context.getString(R.string.message_migrating_files_to_local_storage));
			mSubMessage.setText(context.getString(R.string.message_local_storage_remaining, Sys.getSizeString(mContext, freeSpace)));
		}
			
		
	}
	
	protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	/**
	 * The caller's listener, if one was given, runs before the dialog closes; with a null listener
	 * the button just closes it.
	 */
	protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if(mYesClickListener!=null)
				mYesClickListener.onClick(v);
			
			dismiss();
		}
	};
	
}
