/*
 * Binds a list of photo items to the cells of a phone grid, reusing inflated cells through a view
 * holder kept in each cell's tag. getView inflates or recycles a cell, sizes it for the grid, tags
 * its three cloud-status icons with the position and hands off to updateView. updateView draws a
 * placeholder when there is no item at that position; otherwise it draws the item's thumbnail,
 * selection check box, video or MPO badge and, through updateGridItemView, its cloud status icons.
 * Missing thumbnails are requested by position through the DownloadThumbInterface, and the
 * multi-select state is read from the ActionBarHandler on every bind.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.CloudPhotoItemFrag;
import com.galdador.c5photo.frag.tablet.TCloudPhotoFrag;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class PhonePhotoAdapter extends BaseAdapter {

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private ActionBarHandler mActionBarHandler;
    /**
     * Called with an adapter position whenever a bound item has no usable bitmap.
     */
    private TabletPhotoAdapter.DownloadThumbInterface mDlInterface;
    /**
     * The caller's list reference is kept as is and read on every bind and count, so changes to it
     * are seen the next time cells are bound.
     */
    private ArrayList<AdapterPhotoItem> mAdapterList;


    /**
     * Only its concrete type matters here: updateView uses it to decide where the cloud state
     * comes from.
     */
    private Fragment mFrag;
    /**
     * One listener serves every cloud, waiting and download icon in the grid; the position tag set
     * in getView is what tells the cells apart.
     */
    private android.view.View.OnClickListener mCloudIconClickListener;

    /**
     * Number of cells reported while the list is empty; set through setPreviewCount.
     */
    private int mPreviewCount;
    private int mPreviewSource;

    public PhonePhotoAdapter(Context context, ArrayList<AdapterPhotoItem> adapterList,  ActionBarHandler actionHandler, TabletPhotoAdapter.DownloadThumbInterface dlInterface, Fragment frag, View.OnClickListener cloudIconListener) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCloudIconClickListener = cloudIconListener;
        mAdapterList = adapterList;
        mActionBarHandler = actionHandler;
        mDlInterface = dlInterface;
        mFrag = frag;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        AdapterPhotoItem item = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Listeners are attached only when a cell is inflated because the same listener
            // applies to every position; everything that depends on the position is set below on
            // every bind.
            convertView = mInflater.inflate(R.layout.photo_grid_view_item, null);
            viewHolder.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_PhotoThumb);
            viewHolder.imageBackground = (ImageView) convertView.findViewById(R.id.img_sel);
            viewHolder.videoPlayButton = (ImageView) convertView.findViewById(R.id.id_VideoPlayButton);
            viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
            viewHolder.waiting = (ImageView) convertView.findViewById(R.id.image_item_wait);
            viewHolder.waiting.setOnClickListener(mCloudIconClickListener);
            viewHolder.imageCloud = (ImageView) convertView.findViewById(R.id.image_item_cloud);
            viewHolder.imageCloud.setOnClickListener(mCloudIconClickListener);
            viewHolder.downloading = (ImageView) convertView.findViewById(R.id.image_item_progressing);
            viewHolder.downloading.setOnClickListener(mCloudIconClickListener);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Layout params are reapplied on every bind, recycled cells included, and the cast
        // requires the parent to be a GridView.
        convertView.setLayoutParams(AdapterPhotoItem.getGridLayoutParam(mContext, (GridView) parent));
        // Recycled cells keep the tag of the position they last showed, so the tags must be
        // rewritten here or a click would report the old position.
        viewHolder.imageCloud.setTag(position);
        viewHolder.downloading.setTag(position);
        viewHolder.waiting.setTag(position);

        // Positions past the end of the list, such as preview cells counted by getCount, leave
        // item null and are drawn as placeholders; for example an empty list with a preview count
        // of 6 draws positions 0 to 5 this way.
        if ( mAdapterList != null && position < mAdapterList.size()) {
            item = mAdapterList.get(position);
        }

        updateView(viewHolder, item, position);

        return convertView;
    }

    /**
     * Draws one cell from item, or a placeholder when item is null; index is the adapter position
     * used for the selection lookup and the thumbnail request.
     */
    public void updateView(ViewHolder holder, AdapterPhotoItem item, int index) {
        if (holder != null) {
            final boolean isSelMode = mActionBarHandler.isMultiSelect();
            if (item == null) {
                holder.imageThumbnail.setImageResource(android.R.color.transparent);
                holder.imageBackground.setImageResource(R.drawable.sel_gridview_item_default);
                holder.videoPlayButton.setVisibility(View.GONE);
                holder.waiting.setVisibility(View.GONE);
                // A placeholder's check box shows only in multi-select mode and only if the
                // handler reports that index as selected; the cloud icon is hidden and is disabled
                // while selecting.
                holder.checkBox.setVisibility(isSelMode? (mActionBarHandler.isSelectedNullItem(index)?View.VISIBLE:View.GONE):View.GONE);
                holder.imageCloud.setVisibility(View.GONE);
                holder.imageCloud.setEnabled(!isSelMode);
                holder.downloading.setVisibility(View.GONE);
            } else {
                // Stays 2 unless the fragment is one of the two types that supply their own state;
                // the value only picks the cloud icon image.
                int ioacState = 2;
                if (mFrag instanceof TCloudPhotoFrag) {
                    ioacState = ((TCloudPhotoFrag) mFrag).getIoacState();
                }
                if (mFrag instanceof CloudPhotoItemFrag) {
                    ioacState = ((CloudPhotoItemFrag) mFrag).getIoacState();
                }
                // The status icons are enabled only outside multi-select mode.
                updateGridItemView(holder, item, ioacState, !isSelMode);
                if (isSelMode) {
                    AdapterItem.changeCheckBoxRes(holder.checkBox, item.checked);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                // A recycled bitmap counts as missing, and every bind that finds it missing shows
                // the empty frame and asks for the thumbnail again, so the callback can receive
                // the same index more than once.
                boolean setdefault = (item.bitmap == null || item.bitmap.isRecycled());
                if (setdefault) {
                    holder.imageThumbnail.setImageResource(android.R.color.transparent);
                    holder.imageBackground.setImageResource(R.drawable.sel_gridview_item_default);
                    mDlInterface.downloadThumb(index);
                } else {
                    holder.imageThumbnail.setImageBitmap(item.bitmap);
                    holder.imageBackground.setImageResource(R.drawable.sel_gridview_item);
                }
                // Records on the item the views now showing it; because cells are recycled, these
                // stay valid only until this cell is bound to another position.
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

    /**
     * Inner (non-static) class, so a holder can only be created through an adapter instance, as
     * getView does.
     */
    public class ViewHolder {
        public ImageView imageThumbnail;
        public ImageView imageBackground;
        public ImageView videoPlayButton;
        public ImageView checkBox;

        public ImageView waiting;
        public ImageView imageCloud;
        public ImageView downloading;
    }

    @Override
    public int getCount() {
        int nPhotoSize  = 0;
        if (Sys.isExternalStorageAvailable()) {
            nPhotoSize  = mAdapterList!= null ? mAdapterList.size() : 0;
            if (nPhotoSize <= 0) {
                nPhotoSize = mPreviewCount;
            }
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
     * Read only by getCount; the source value is stored next to the count.
     */
    public void setPreviewCount(int count, int source) {
        mPreviewCount = count;
        mPreviewSource = source;
    }
    /**
     * Sets the cloud, waiting and download icons from the item's status, and only for items whose
     * source is 2; for other sources it changes no view.
     */
    public static void updateGridItemView(final ViewHolder holder, final AdapterItem adapterItem, final int ioacState, final boolean enabled) {
        if (adapterItem.source == 2
                && holder != null && adapterItem != null) {
            // All three start hidden so at most one status icon ends up visible; for example
            // status 2 shows only the downloading icon and status 8 shows none.
            int nVisibilityCloudIcon = View.GONE;
            int nVisibilityDowmloading = View.GONE;
            int nVisibilityWaiting = View.GONE;
            // status 8: cached, 2: downloading, 33: cloud only, others: waiting
            if (adapterItem.status != 8) {
                if (adapterItem.status == 2) {
                    nVisibilityDowmloading = View.VISIBLE;
                } else if (adapterItem.status == 33){
                    nVisibilityCloudIcon = View.VISIBLE;
                } else {
                    nVisibilityWaiting = View.VISIBLE;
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
