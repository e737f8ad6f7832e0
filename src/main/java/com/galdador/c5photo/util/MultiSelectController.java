/*
 * Drives the multi-select bar of a photo screen: the chosen action type sets a button title, and
 * check-box toggles adjust a selected count shown on that button. For the pin action it also
 * projects storage usage by adding pending size changes to the SD card's used space, and shows
 * free space on an optional progress bar and text view. setFunctionButton and setCheckBoxImgRes
 * must be called before any type or count change, since each count change rewrites the button
 * text.
 */
package com.galdador.c5photo.util;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.cloudbaselib.utility.Sys;

public class MultiSelectController {
	public static final int MULTISELECT_TYPE_SHARE = 0;
	public static final int MULTISELECT_TYPE_PIN = 1;
	public static final int MULTISELECT_TYPE_DELETE = 2;
	public static final int MULTISELECT_TYPE_SAVE_ORIGINAL = 3;
	/**
	 * Sentinel meaning multi-select is off; kept apart from the action codes 0 to 3.
	 */
	public static final int MULTISELECT_TYPE_NONE = 9;

	private Context mContext;
	private long mDiskTotalSize = 0;
	private long mDiskUsedSize = 0;
	/**
	 * Net bytes added by pending pin selections; can go negative through decPinSize.
	 */
	private long mChangesSize = 0;
	private ProgressBar mProgressBarPinSize;
	private TextView mTextPinSize;
	private boolean mIsMultiSelectMode = false;
	private int mMultiSelectType = MULTISELECT_TYPE_NONE;
	private int mSelectedCount = 0;
	private Button mFunctionButton;
	private String mFunctionButtonTitle;
	private int mUncheckedRes;
	private int mCheckedRes;

	public MultiSelectController(Context context) {
		mContext = context;
	}

	public void setCheckBoxImgRes(int uncheckRes, int checkRes) {
		mUncheckedRes = uncheckRes;
		mCheckedRes = checkRes;
	}

	public void setFunctionButton(Button button) {
		mFunctionButton = button;
	}

	/**
	 * The count is updated before the image, so the button title already reflects the new
	 * selection.
	 */
	public void updateCheckBoxAndSelectCount(ImageView checkImg, boolean checked) {
		if (checked) {
			increaseSelectedCount();
		} else {
			decreaseSelectedCount();
		}
		updateCheckBox(checkImg, checked);
	}

	public void updateCheckBox(ImageView checkImg, boolean checked) {
		if (checked) {
			checkImg.setImageResource(mCheckedRes);
		} else {
			checkImg.setImageResource(mUncheckedRes);
		}
		checkImg.invalidate();
	}

	/**
	 * Only action types reload the title; switching to NONE keeps the previous title and count.
	 */
	public void setMultiSelectType(int type) {
		mMultiSelectType = type;
		if (mMultiSelectType != MULTISELECT_TYPE_NONE) {
			mIsMultiSelectMode = true;
			loadFunctionButtonTitle();
			updateFunctionButtonTitle();
		} else {
			mIsMultiSelectMode = false;
		}
	}

	public boolean getIsMultiSelectMode() {
		return mIsMultiSelectMode;
	}

	public int getMultiSelectType() {
		return mMultiSelectType;
	}

	public int increaseSelectedCount() {
		mSelectedCount++;
		updateFunctionButtonTitle();
		return mSelectedCount;
	}

	/**
	 * The count never drops below zero, so an extra uncheck leaves it at 0.
	 */
	public int decreaseSelectedCount() {
		if (mSelectedCount > 0) {
			mSelectedCount--;
		}
		updateFunctionButtonTitle();
		return mSelectedCount;
	}

	public void resetSelectedCount() {
		mSelectedCount = 0;
		updateFunctionButtonTitle();
	}

	public int getSelectedCount() {
		return mSelectedCount;
	}

	public void setSelectedCount(int count) {
		mSelectedCount = count;
		updateFunctionButtonTitle();
	}

	/**
	 * Unknown types leave the previous title in place.
	 */
	private void loadFunctionButtonTitle() {
		switch (mMultiSelectType) {
		case MULTISELECT_TYPE_SHARE:
			mFunctionButtonTitle = mContext.getText(R.string.menu_text_share).toString();
			break;
		case MULTISELECT_TYPE_PIN:
			mFunctionButtonTitle = mContext.getText(android.R.string.ok).toString();
			break;
		case MULTISELECT_TYPE_SAVE_ORIGINAL:
			mFunctionButtonTitle = mContext.getText(R.string.quick_item_save).toString();
			break;
		case MULTISELECT_TYPE_DELETE:
			mFunctionButtonTitle = mContext.getText(R.string.menu_text_delete).toString();
			break;
		default:
		}
	}

	/**
	 * Pin shows the bare title; other types append the count, e.g. "Share (3)".
	 */
	private void updateFunctionButtonTitle() {
		String buttonTitle = mFunctionButtonTitle;
		if (mMultiSelectType != MULTISELECT_TYPE_PIN) {
			buttonTitle += " (" + mSelectedCount + ")";
		}
		mFunctionButton.setText(buttonTitle);
	}

	public void setPinSizeComponent(ProgressBar progressBar, TextView pinSize) {
		mProgressBarPinSize = progressBar;
		mTextPinSize = pinSize;
		resetPinViews();
	}

	/**
	 * Discards pending changes and re-reads total and used SD space, so call it after pins are
	 * applied.
	 */
	public void resetPinViews(){
		mChangesSize = 0;
		mDiskTotalSize = Sys.getSDTotalSpace();
		mDiskUsedSize = Sys.getSDUsedSpace();
		calcFreeSizeAndShowText();
	}
	
	/**
	 * Does nothing unless the type is pin. Example: total 100, used 60, changes 30 gives free 10
	 * and progress 90; with changes 50 free would be -10, so it shows 0 free and progress stays
	 * 100.
	 */
	public void calcFreeSizeAndShowText() {
		if (mMultiSelectType == MULTISELECT_TYPE_PIN) {
			long usedSize = mDiskUsedSize + mChangesSize;
			long freeSize = mDiskTotalSize - usedSize;
			float percent = 100;
			if (freeSize >= 0) {
				percent = (float) usedSize / (float) mDiskTotalSize * 100;
			} else {
				freeSize = 0;
			}
			if (mProgressBarPinSize != null) {
				mProgressBarPinSize.setProgress((int) percent);
			}
			String sizeString = String.format("%s %s", Sys.getSizeString(mContext, freeSize), mContext
					.getText(R.string.disk_free));
			if (mTextPinSize != null) {
				mTextPinSize.setText(sizeString);
			}
		}
	}

	/**
	 * Uses the same projection as calcFreeSizeAndShowText; false only when pending changes push
	 * usage past the total.
	 */
	public boolean checkSDFreeSpaceEnough() {
		boolean isEnough = true;
		long usedSize = mDiskUsedSize + mChangesSize;
		long freeSize = mDiskTotalSize - usedSize;
		if (freeSize < 0) {
			isEnough = false;
		}
		return isEnough;
	}

	/**
	 * Pass updateUI false when adding many items and refresh once at the end.
	 */
	public void incPinSize(long size, boolean updateUI) {
		mChangesSize += size;
		if (updateUI) {
			calcFreeSizeAndShowText();
		}
	}

	public void decPinSize(long size, boolean updateUI) {
		mChangesSize -= size;
		if (updateUI) {
			calcFreeSizeAndShowText();
		}
	}

}
