/*
 * Base list entry that adds size, name, media type, sharing, pin and resolution URL fields to
 * ImageDLItem. Static helpers set a check-box image for the checked or unchecked state.
 */
package com.galdador.c5photo.frag.uicmp;

import android.view.View;
import android.widget.ImageView;

import com.galdador.c5photo.R;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;

public class AdapterItem extends ImageDLItem
{
	// public data member
	public long size;
	public int mediaType;
	public String name;
	/**
	 * AdapterAlbumItem sets this to 2 when its cover data changes; 0 is the default.
	 */
	public int refreshType = 0;
	public String shareAlbumId;
	public String sharerEmail;
	public int recipientCount;
	public boolean pined;
	
	public String pcsFullResolutionUrl;
	public String pcsLowResolutionUrl;
	public String pcsThumbnailUrl;

	// make the check box visible and set its selected state
	public static void changeCheckBoxRes(ImageView imgCheckBox, boolean isCheck)
	{
		// Both branches leave the box visible; only the selected state differs.
		if(isCheck)
		{
			imgCheckBox.setVisibility(View.VISIBLE);
			imgCheckBox.setSelected(true);
		}
		else
		{
			imgCheckBox.setVisibility(View.VISIBLE);
			imgCheckBox.setSelected(false);
		}
	}
	
	/**
	 * Swaps the image resource instead of toggling the selected state, unlike changeCheckBoxRes.
	 */
	public static void changeListCheckBoxRes(ImageView imgCheckBox, boolean isCheck)
	{
		if(isCheck)
		{
			imgCheckBox.setImageResource(R.drawable.btn_check_on);
		}
		else
		{
			imgCheckBox.setImageResource(R.drawable.btn_check_off);
		}
	}
	
	public static void changeAlbumCheckBoxRes(ImageView imgCheckBox, boolean isCheck)
	{
		if(isCheck)
		{
			imgCheckBox.setImageResource(R.drawable.ico_photo_checkbox_on);
		}
		else
		{
			imgCheckBox.setImageResource(R.drawable.ico_photo_checkbox_off);
		}
	}
	
}
