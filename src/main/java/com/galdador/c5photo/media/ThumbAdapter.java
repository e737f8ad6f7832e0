/*
 * Builds the thumbnail row views for the photo player's strip, one per entry in the player's photo
 * list. getView inflates a row once and caches its three image views in a ThumbViewHolder stored
 * as the view's tag, so recycled rows skip the lookups. It shows the item's bitmap if it is
 * usable; otherwise it shows a placeholder and asks the info helper to download the thumbnail. A
 * frame overlay is shown only on the player's current position, and ThumbGallery reads the same
 * tag to move that frame without rebinding.
 */
package com.galdador.c5photo.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterItem;

public class ThumbAdapter extends BaseAdapter
{
	public static String TAG = "ThumbAdapter";

	private PhotoPlayer mPhotoPlayer;
	private LayoutInflater mInflater;
	private PhotoList mPhotoList;
	private PhotoInfoHelper mPhotoInfoHelper;

	/**
	 * The player must be a Context, since it also supplies the inflater service along with the
	 * list and helper.
	 */
	public ThumbAdapter(PhotoPlayer player)
	{
		mPhotoPlayer = player;
		mPhotoList = player.getPhotoList();
		mPhotoInfoHelper = player.getPhotoInfoHelper();
		mInflater = (LayoutInflater) player.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return mPhotoList.size();
	}

	@Override
	public AdapterItem getItem(int position)
	{
		return mPhotoList.getAdapterItem(position);

	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	/**
	 * Stored via setTag on each inflated row; ThumbGallery.resetBoarder casts the tag back to this
	 * type.
	 */
	public static class ThumbViewHolder
	{
		public ImageView thumbImageView;
		public ImageView mpoImageView;
		public ImageView frameImageView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AdapterItem item = getItem(position);
		ThumbViewHolder viewHolder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.photo_player_thumb_item, null);
			viewHolder = new ThumbViewHolder();
			viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.id_thumb_item);
			viewHolder.frameImageView = (ImageView) convertView.findViewById(R.id.id_thumb_item_frame);
			viewHolder.mpoImageView = (ImageView) convertView.findViewById(R.id.id_thumb_item_mpo);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ThumbViewHolder) convertView.getTag();
		}

		// A null item still gets a row: the placeholder with both overlays hidden.
		if (item == null)
		{
			viewHolder.thumbImageView.setImageResource(R.drawable.ic_single_photo_frame);
			viewHolder.frameImageView.setVisibility(View.GONE);
			viewHolder.mpoImageView.setVisibility(View.GONE);
		}
		else
		{
			Bitmap btm = item.bitmap;
			// The item records the ImageView it is currently bound to, which changes as rows are
			// recycled.
			item.imageThumbnail = viewHolder.thumbImageView;
			// A recycled bitmap cannot be drawn, so it counts as missing and falls through to the
			// placeholder and a download request for this position.
			if (btm != null && !btm.isRecycled())
			{
				item.imageThumbnail.setImageBitmap(btm);
			}
			else
			{
				item.imageThumbnail.setImageResource(R.drawable.ic_single_photo_frame);
				mPhotoInfoHelper.triggerDownload(position, item.thumbUrl, item);
			}

			// Visibility is set in both branches because a recycled row may still carry the frame
			// from an earlier position.
			if (position == mPhotoPlayer.getCurrentPosition())
			{
				viewHolder.frameImageView.setVisibility(View.VISIBLE);	
			}
			else
			{
				viewHolder.frameImageView.setVisibility(View.GONE);
			}
			
			viewHolder.mpoImageView.setVisibility(View.GONE);
		}
		return convertView;
	}
}
