/*
 * Binds album entries to tablet grid cells, showing each album's title, photo and video count
 * text, thumbnail, selection check box and cloud icon. getView inflates or recycles a cell, tags
 * its cloud icon with the position for the shared click listener and passes the item at that
 * position, cast to AdapterAlbumItem, to updateView. The setters for my-library mode, album-picker
 * mode and the cloud state change how later binds draw the default thumbnail and the cloud icon.
 * Missing or invalidated thumbnails are requested by position through the DownloadThumbInterface.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.cloudbaselib.utility.Sys;

import java.text.MessageFormat;
import java.util.ArrayList;

public class TabletAlbumAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private Activity mFragActivity;
    // The album picker (AddPhotoItemToAlbumFrag) shows no keep-offline cloud icon.
    private boolean mIsAddToAlbum = false;
    /**
     * Typed as AdapterItem, but getView casts every element to AdapterAlbumItem, so the list must
     * hold only album items.
     */
    private ArrayList<AdapterItem> mContentList;
    private ActionBarHandler mActionBarHandler;
    private TabletPhotoAdapter.DownloadThumbInterface mDlInterface;
    private android.view.View.OnClickListener mCloudIconClickListener;
    /**
     * When true, camera albums (flag 0) get the camera placeholder image instead of the generic
     * album one.
     */
    private boolean mIsMyLib = true;
    /**
     * Passed to Sys.getCloudImgRes to choose the cloud icon image; setIoacState replaces it.
     */
    private int mIoacState = 4;

    public TabletAlbumAdapter(Activity fragActivity, ArrayList<AdapterItem> contentList,  ActionBarHandler actionHandler, TabletPhotoAdapter.DownloadThumbInterface dlInterface, View.OnClickListener cloudIconListenter) {
        mContentList = contentList;
        mFragActivity = fragActivity;
        mInflater = (LayoutInflater) mFragActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActionBarHandler = actionHandler;
        mDlInterface = dlInterface;
        mCloudIconClickListener = cloudIconListenter;
    }

    public void setIsMyLib(boolean isMyLib) {
        mIsMyLib = isMyLib;
    }

    /**
     * Affects only cells bound afterwards; cells already on screen keep their icon until they are
     * rebound.
     */
    public void setIoacState(int ioacState) { mIoacState = ioacState;}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AlbumViewHolder viewHoldler = null;
        AdapterAlbumItem item = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mylib_album_item, null);
            viewHoldler = new AlbumViewHolder();
            viewHoldler.textTitle = (TextView) convertView.findViewById(R.id.id_AlbumName);
            viewHoldler.textCounts = (TextView) convertView.findViewById(R.id.id_AlbumPhotoCounts);
            viewHoldler.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_AlbumThumb);
            viewHoldler.imageCloud = (ImageView) convertView.findViewById(R.id.image_item_cloud);
            viewHoldler.imageCloud.setOnClickListener(mCloudIconClickListener);
            viewHoldler.imageCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
            convertView.setTag(viewHoldler);
        } else {
            viewHoldler = (AlbumViewHolder) convertView.getTag();
        }
        // Rewritten on every bind because a recycled cell still carries the position it last
        // showed.
        viewHoldler.imageCloud.setTag(position);

        // Out-of-range positions, negative ones included, are drawn as placeholders instead of
        // failing on the list lookup.
        if (mContentList != null && position < mContentList.size() && position >= 0) {
            item = (AdapterAlbumItem) mContentList.get(position);
        }
        updateView(viewHoldler, item, position);

        return convertView;
    }

    public void setIsAddToAlbum(boolean isAddToAlbum) {
        mIsAddToAlbum = isAddToAlbum;
    }

    /**
     * Fills one album cell; index is the adapter position used for the selection lookup and for
     * the thumbnail request.
     */
    public void updateView(AlbumViewHolder holder, AdapterAlbumItem item, int index) {
        if (holder != null) {
            final boolean isSelMode = mActionBarHandler.isMultiSelect();
            if (item == null) {
                holder.textTitle.setText("");
                holder.textCounts.setText("");
                holder.imageCloud.setVisibility(View.GONE);
                holder.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default_tablet);
                // In multi-select mode a placeholder's check box shows only if the handler marks
                // that index as selected.
                holder.imageCheckBox.setVisibility(isSelMode? (mActionBarHandler.isSelectedNullItem(index)?View.VISIBLE:View.GONE):View.GONE);
            }else {
                if (isSelMode) {
                    AdapterItem.changeCheckBoxRes(holder.imageCheckBox, item.checked);
                } else {
                    holder.imageCheckBox.setVisibility(View.GONE);
                }
                // Cloud icon
                if (item.source == 2 && item.flag != 1 && !mIsAddToAlbum) {
                    holder.imageCloud.setEnabled(!isSelMode);
                    holder.imageCloud.setImageResource(Sys.getCloudImgRes(true, true, mIoacState));                      // Cloud icon
                    if (item.pined) {
                        holder.imageCloud.setVisibility(View.GONE);
                    }
                    else {
                        holder.imageCloud.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.imageCloud.setVisibility(View.GONE);
                }

                // Album title
                if (holder.textTitle != null) {
                    // Flag 0 albums show the localized camera album name instead of their stored
                    // name.
                    if (item.flag == 0) {
                        holder.textTitle.setText(R.string.album_name_camera);
                    }else {
                        holder.textTitle.setText(item.name);
                    }
                }

                // Photo counts
                if (holder.textCounts != null) {
                    int countPhoto = item.photoCount;
                    int countVideo = item.videoCount;
                    // Built from up to two parts joined by a comma; for example 3 photos and 1
                    // video from a source other than 4 give the photo_count_multiple text for 3,
                    // then ", ", then video_count_single. With both counts at zero the text stays
                    // empty.
                    String str = "";

                    if (countPhoto > 0) {
                        // Source 4 uses the number_of_item pattern through MessageFormat, which
                        // formats the count with the locale's number format (1200 becomes 1,200 in
                        // English); video text is still appended after it.
                        if(item.source != 4) {
                            if (countPhoto == 1) {
                                str += mFragActivity.getString(R.string.photo_count_single);
                            } else {
                                str += mFragActivity.getString(R.string.photo_count_multiple, countPhoto);
                            }
                        } else {
                            String s = MessageFormat.format(mFragActivity.getString(R.string.number_of_item), countPhoto);
                            if (s != null) {
                                str = s;
                            }
                        }
                    }

                    if (countVideo > 0) {
                        if (countPhoto > 0) {
                            str += ", ";
                        }
                        if (countVideo == 1) {
                            str += mFragActivity.getString(R.string.video_count_single);
                        } else {
                            str += mFragActivity.getString(R.string.video_count_multiple, countVideo);
                        }
                    }
                    holder.textCounts.setText(str);
                }

                Bitmap bmp = item.bitmap;
                // refresh type 2 forces the thumbnail to be reloaded
                if (item.refreshType == 2) {
                    // Recycles and clears the item's bitmap so the code below shows the default
                    // image and requests a fresh thumbnail; a recycled bitmap can no longer be
                    // drawn by any view still holding it.
                    if(bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                        bmp = null;
                        item.bitmap = bmp;
                    }
                    // Reset even when there was no bitmap, so the invalidation happens once and a
                    // thumbnail loaded later is not discarded on the next bind.
                    item.refreshType = 0;
                }

                // A missing or recycled bitmap shows a placeholder and re-requests the thumbnail
                // on every bind that finds it missing.
                boolean setdefault = (bmp == null || bmp.isRecycled());
                if (setdefault) {
                    if (item.flag == 0 && mIsMyLib) {
                        holder.imageThumbnail.setImageResource(R.drawable.ic_album_camera_default_tablet);   // Album thumbnail
                    }else {
                        holder.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default_tablet);   // Album thumbnail
                    }
                    mDlInterface.downloadThumb(index);
                } else {               
                    holder.imageThumbnail.setImageBitmap(bmp);
                }
                // Records the view now showing this album; it stays valid only until the cell is
                // recycled for another position.
                item.imageThumbnail = holder.imageThumbnail;
            }
        }
    }

    public static class AlbumViewHolder {
        public TextView textTitle;
        public TextView textCounts;
        public ImageView imageThumbnail;
        public ImageView imageCheckBox;
        public ImageView imageCloud;
    }

    @Override
    public int getCount() {
        // Unlike the photo adapters there is no preview fallback: a null or empty list gives no
        // cells.
        return mContentList== null ? 0 : mContentList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
