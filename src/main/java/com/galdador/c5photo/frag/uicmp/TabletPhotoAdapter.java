/*
 * Binds photo and video items to tablet grid cells and defines DownloadThumbInterface, the
 * callback that this and the other adapters use to request a thumbnail by position. getView
 * inflates or recycles a cell, tags its three cloud-status icons with the position for one shared
 * listener and passes the item, cast to AdapterPhotoItem, to updateView. updateView draws a
 * placeholder when there is no item; otherwise it draws the thumbnail, or an empty frame plus a
 * download request, then the check box in multi-select mode, the video or MPO badge and, through
 * updateGridItemView, the cloud status icons. getCount falls back to a preview count so
 * placeholder cells can show while the list is empty.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.CloudPhotoItemFrag;
import com.galdador.c5photo.frag.tablet.TCloudPhotoFrag;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class TabletPhotoAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Declared with a wildcard, but getView casts each element to AdapterPhotoItem, so only photo
     * items may be placed in it.
     */
    private ArrayList<? extends  AdapterItem> mContentList;
    private ActionBarHandler mActionBarHandler;
    private DownloadThumbInterface mDlInterface;
    /**
     * Only its concrete type matters: updateView uses it to decide where the cloud state comes
     * from.
     */
    private Fragment mFrag;
    private View.OnClickListener mCloudIconListener;
    /**
     * Cells reported while the list is empty; it starts at 0, so an empty adapter shows nothing
     * until setPreviewCount is called.
     */
    private int mPreviewCount;
    private int mPreviewSource;

    /**
     * Implemented by the adapter's owner; receives the position whose thumbnail is missing and can
     * be called repeatedly for the same position.
     */
    public interface DownloadThumbInterface {
        void downloadThumb(int position);
    }

    public TabletPhotoAdapter(Context context, ArrayList<? extends AdapterItem> contentList, ActionBarHandler actionHandler, DownloadThumbInterface dlInterface, Fragment frag, android.view.View.OnClickListener listener) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentList = contentList;
        mActionBarHandler = actionHandler;
        mDlInterface = dlInterface;
        mPreviewCount = 0;
        mFrag = frag;
        mCloudIconListener = listener;
    }

    /**
     * Read only by getCount, so the grid has to re-query the adapter before a new count shows.
     */
    public void setPreviewCount(int count, int source) {
        mPreviewCount = count;
        mPreviewSource = source;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemViewHolder viewHoldler = null;
        AdapterPhotoItem item = null;

        if (convertView == null) {
            // Listeners are attached only at inflation because one listener serves every position;
            // the position tags are set below on each bind.
            convertView = mInflater.inflate(R.layout.mylib_photo_item, null);
            viewHoldler = new ItemViewHolder();
            viewHoldler.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_PhotoThumb);
            viewHoldler.videoPlayButton = (ImageView) convertView.findViewById(R.id.id_VideoPlayButton);
            viewHoldler.waiting = (ImageView) convertView.findViewById(R.id.image_item_wait);
            viewHoldler.waiting.setOnClickListener(mCloudIconListener);
            viewHoldler.checkBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
            viewHoldler.imageCloud = (ImageView) convertView.findViewById(R.id.image_item_cloud);
            viewHoldler.imageCloud.setOnClickListener(mCloudIconListener);
            viewHoldler.downloading = (ImageView) convertView.findViewById(R.id.image_item_progressing);
            viewHoldler.downloading.setOnClickListener(mCloudIconListener);
            viewHoldler.imageBackground = (ImageView) convertView.findViewById(R.id.id_Photo_frame);
            convertView.setTag(viewHoldler);
        } else {
            viewHoldler = (ItemViewHolder) convertView.getTag();
        }

        // Recycled cells keep the tags of their previous position, so these must be rewritten on
        // every bind or a click would report the wrong position.
        viewHoldler.imageCloud.setTag(position);
        viewHoldler.downloading.setTag(position);
        viewHoldler.waiting.setTag(position);
        // Positions beyond the list, such as preview cells, leave item null and become
        // placeholders.
        if (mContentList != null && position < mContentList.size()) {
            item = (AdapterPhotoItem) mContentList.get(position);
        }
        updateView(viewHoldler, item, position);

        return convertView;
    }

    public void updateView(ItemViewHolder holder, AdapterPhotoItem item, int index) {
        if (holder != null) {
            final boolean isSelMode = mActionBarHandler.isMultiSelect();
            if (item == null) {
                // Unlike the phone layout, a placeholder hides the thumbnail view entirely and
                // shows only the default frame.
                holder.imageThumbnail.setVisibility(View.GONE);
                holder.videoPlayButton.setVisibility(View.GONE);
                holder.waiting.setVisibility(View.GONE);
                holder.checkBox.setVisibility(isSelMode? (mActionBarHandler.isSelectedNullItem(index)?View.VISIBLE:View.GONE):View.GONE);
                holder.imageCloud.setVisibility(View.GONE);
                holder.imageCloud.setEnabled(!isSelMode);
                holder.downloading.setVisibility(View.GONE);
                holder.imageBackground.setImageResource(R.drawable.sel_photo_item_bg_default);
            }else {
                // Stays 2 unless the fragment is one of the two types that supply their own state;
                // the value only picks the cloud icon image.
                int ioacState = 2;
                if (mFrag instanceof TCloudPhotoFrag) {
                    ioacState = ((TCloudPhotoFrag) mFrag).getIoacState();
                }
                if (mFrag instanceof CloudPhotoItemFrag) {
                    ioacState = ((CloudPhotoItemFrag) mFrag).getIoacState();
                }
                updateGridItemView(holder, item, ioacState, !isSelMode);
                if (isSelMode) {
                    AdapterItem.changeCheckBoxRes(holder.checkBox, item.checked);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                // A recycled bitmap counts as missing, and every bind that finds it missing
                // requests the thumbnail again.
                boolean setdefault = (item.bitmap == null || item.bitmap.isRecycled());
                if (setdefault) {
                    // Hidden rather than cleared, so the branch below has to make it visible again
                    // because a recycled cell may still have it hidden.
                    holder.imageThumbnail.setVisibility(View.GONE);
                    holder.imageBackground.setImageResource(R.drawable.sel_photo_item_bg_default);
                    mDlInterface.downloadThumb(index);
                } else {
                    holder.imageThumbnail.setVisibility(View.VISIBLE);
                    holder.imageThumbnail.setImageBitmap(item.bitmap);
                    holder.imageBackground.setImageResource(R.drawable.sel_photo_item_bg);
                }
                // Records on the item the views now showing it; they stay valid only until this
                // cell is rebound to another position.
                item.imageThumbnail = holder.imageThumbnail;
                item.imageBackground = holder.imageBackground;

                // media type 2 is video
                if (item.mediaType == 2) {
                    holder.videoPlayButton.setImageResource(R.drawable.btn_videoview_play_n);
                    holder.videoPlayButton.setVisibility(View.VISIBLE);
                } else if (item.isMpoForamt()) {
                    holder.videoPlayButton.setImageResource(R.drawable.ic_mpo);
                    holder.videoPlayButton.setVisibility(View.VISIBLE);
                } else {
                    holder.videoPlayButton.setVisibility(View.GONE);
                }
                item.videoPlayButton = holder.videoPlayButton;
            }
        }
    }

    public static class ItemViewHolder {
        public ImageView imageThumbnail;
        public ImageView imageCloud;
        public ImageView imageBackground;
        public ImageView videoPlayButton;

        public ImageView waiting;
        public ImageView checkBox;
        public ImageView downloading;
    }

    @Override
    public int getCount() {
        // No storage check here, unlike the phone adapter; an empty list after setPreviewCount(8,
        // source) reports 8 cells.
        int nPhotoSize  = mContentList!= null ? mContentList.size() : 0;
        if (nPhotoSize <= 0) {
            nPhotoSize = mPreviewCount;
        }
        return nPhotoSize;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Every non-null item resets all three icons: items whose source is not 2 get all three
     * hidden, so a recycled cell does not keep a status icon from its previous item. Example: a
     * source 2 item with status 33 shows only the cloud icon.
     */
    public static void updateGridItemView(final ItemViewHolder holder, final AdapterItem adapterItem, final int ioacState, final boolean enabled) {
        if (holder != null && adapterItem != null) {
            int nVisibilityCloudIcon = View.GONE;
            int nVisibilityDowmloading = View.GONE;
            int nVisibilityWaiting = View.GONE;
            // source 2 is cloud; status 8: cached, 2: downloading, 33: cloud only, others: waiting
            if (adapterItem.source == 2) {
                if (adapterItem.status != 8) {
                    if (adapterItem.status == 2) {
                        nVisibilityDowmloading = View.VISIBLE;
                    } else if (adapterItem.status == 33){
                        nVisibilityCloudIcon = View.VISIBLE;
                    } else {
                        nVisibilityWaiting = View.VISIBLE;
                    }
                }
            }

            if (holder.imageCloud != null) {
                // The image is chosen from ioacState even when the icon ends up hidden.
                holder.imageCloud.setImageResource(Sys.getCloudImgRes(true, true, ioacState));                      // Cloud icon
                holder.imageCloud.setEnabled(enabled);
                holder.imageCloud.setVisibility(nVisibilityCloudIcon);
            }

            if (holder.waiting != null) {
                holder.waiting.setEnabled(enabled);
                holder.waiting.setVisibility(nVisibilityWaiting);
            }

            if (holder.downloading != null) {
                // The progress image is derived from the item's percentage each time the cell is
                // bound.
                holder.downloading.setImageResource(Sys.getProgressResource(adapterItem.percentage, true, 1));
                holder.downloading.setEnabled(enabled);
                holder.downloading.setVisibility(nVisibilityDowmloading);
            }
        }
    }
}
