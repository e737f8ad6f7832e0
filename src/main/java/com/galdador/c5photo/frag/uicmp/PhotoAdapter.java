/*
 * Fills a GridView with thumbnail cells for a list of photo items and reuses each cell's child
 * views through a ViewHolder kept as the view's tag. getView binds a position and hands off to
 * updateView. updateView reads the multi-select state from the action bar handler, sets the check
 * box, error, media-type and cloud badges, and shows either the item's bitmap or an empty image
 * while it asks the download interface for the thumbnail. It also writes the cell's image views
 * back into the item. getCount falls back to a preview count while the list is empty and gives
 * zero when external storage is unavailable.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.AlbumFrag;
import com.galdador.c5photo.frag.CloudPhotoItemFrag;
import com.galdador.c5photo.util.Def;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoAdapter extends BaseAdapter 
{	
	private static final Map<Integer,Integer> mResMap   			= new HashMap<Integer,Integer>();
	
    private Context 							mContext            = null;
    private LayoutInflater 						mInflater           = null;	 
    private ArrayList<AdapterPhotoItem>    	 	mAdapterList;
    private AlbumAdapter.DownloadThumbInterface mDlInterface;
    private ActionBarHandler 					mActionBarHandler   = null;
	private View.OnClickListener 				mCloudIconClickListener = null;
	private Fragment							mFrag				= null;

	
	/**
	 * How many cells getCount reports while the list is null or empty; set through
	 * setPreviewCount.
	 */
	private int 								mPreviewCount			= 0;
	private int 								mPreviewSource 			= 0;
	
    public PhotoAdapter( Context context, ArrayList<AdapterPhotoItem> list, ActionBarHandler actionBarHandler, AlbumAdapter.DownloadThumbInterface dlInterface, Fragment frag, View.OnClickListener listener )
    {
        mContext            = context;
        mInflater           = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        mCloudIconClickListener = listener;
        mAdapterList        = list;
        mActionBarHandler   = actionBarHandler;
        mDlInterface        = dlInterface;        
        mFrag				= frag;
    }

    public View getView( int Position, View view, ViewGroup parent )
    {
        ViewHolder holder   = null; 

        // Only new cells are inflated and wired with listeners; a recycled cell gets its holder
        // back from the tag, so listeners are attached once per cell.
        if ( view == null ) 
        {
        	holder = new ViewHolder();
        	
            view             = mInflater.inflate( R.layout.photo_grid_view_item, null );
            holder.imageThumbnail       = (ImageView)view.findViewById( R.id.id_PhotoThumb    );
            holder.imageBackground      = (ImageView)view.findViewById( R.id.img_sel    );
            holder.videoPlayButton      = (ImageView)view.findViewById( R.id.id_VideoPlayButton);
            holder.checkBox             = (ImageView)view.findViewById( R.id.image_item_check_box );
            holder.waiting              = (ImageView)view.findViewById( R.id.image_item_wait );
            // The waiting, cloud and downloading icons share one listener; the position tags set
            // on each bind tell it which item was tapped.
            holder.waiting.setOnClickListener(mCloudIconClickListener);
            holder.imageCloud           = (ImageView)view.findViewById( R.id.image_item_cloud );
            holder.imageCloud.setOnClickListener(mCloudIconClickListener);
            holder.downloading          = (ImageView)view.findViewById( R.id.image_item_progressing );
            holder.downloading.setOnClickListener(mCloudIconClickListener);
            holder.waitingMask          = (ImageView)view.findViewById( R.id.id_PhotoWaitingMask );
            holder.imageError          	= (ImageView)view.findViewById( R.id.image_item_error);
            view.setTag(holder);
        } 
        else
        {
        	holder = (ViewHolder)view.getTag();
        }
        
        // Layout params are recomputed on every bind so the cell follows the grid's current
        // geometry; the parent is cast to GridView.
        view.setLayoutParams(AdapterPhotoItem.getGridLayoutParam(mContext,(GridView)parent));
        
        //the tag will be used to identify the view when the event
        holder.imageCloud.setTag( Position );
        holder.downloading.setTag( Position );
        holder.waiting.setTag( Position );

        final AdapterPhotoItem temp;
        // There are three cases. A position inside the list binds its item. A null or empty list,
        // which gives the preview cells, draws a blank cell and returns early. A position past the
        // end of a non-empty list is drawn as a null item by updateView.
        if ( mAdapterList != null && Position < mAdapterList.size() )
        {
			temp = mAdapterList.get( Position );
        }
        else if ( mAdapterList == null || mAdapterList.size() <= 0 )
        {
        	temp = null;
            if (holder.imageThumbnail != null) {
            	holder.imageThumbnail.setImageResource(android.R.color.transparent);
            }
            holder.imageError.setVisibility(View.GONE);
            return view; 
        }
        else
        {
        	temp = null;
        }	        
        updateView( holder, temp, Position );
       
        return view;
    }
    
    public void updateView( ViewHolder holder, AdapterPhotoItem temp, int Position )
    {
    	if (holder != null) {
		   	// Read once so that every badge in this bind uses the same selection state.
		   	final boolean isSelMode = mActionBarHandler.isMultiSelect();
		   	if(temp == null){
		   		holder.imageThumbnail.setImageResource(android.R.color.transparent);
		      	holder.imageBackground.setImageResource(R.drawable.sel_gridview_item);
		       	holder.videoPlayButton.setVisibility(View.GONE);
		       	holder.waiting.setVisibility(View.GONE);
				// In multi-select, an empty cell's check box shows only if the action bar handler
				// marks this null position as selected.
				holder.checkBox.setVisibility(isSelMode&&mActionBarHandler.isSelectedNullItem(Position)
		                ? View.VISIBLE : View.GONE );
				holder.imageCloud.setVisibility(View.GONE);
				holder.imageCloud.setEnabled(false);
				holder.downloading.setVisibility(View.GONE);
				holder.waitingMask.setVisibility(View.GONE);
				holder.imageError.setVisibility(View.GONE);
		        
		   	}else {
				/// Update to C5 change icon ///
				int ioacSate = 2;
				if (mFrag instanceof AlbumFrag) {
					ioacSate = ((AlbumFrag)mFrag).getIoacState();
				}

				if (mFrag instanceof CloudPhotoItemFrag) {
					ioacSate = ((CloudPhotoItemFrag)mFrag).getIoacState();
				}
				updateGridItemView(holder, temp,ioacSate,!isSelMode);
				
				if(isSelMode){
				   	// In multi-select the check box image follows the item's checked flag;
				   	// otherwise the box is hidden.
				   	if(temp.checked){
				   		AdapterItem.changeCheckBoxRes(holder.checkBox, true);
			       	}else{
			       		AdapterItem.changeCheckBoxRes(holder.checkBox, false);
			       	}
		       	}else{
		       		holder.checkBox.setVisibility(View.GONE);
		       	}

		       	// The error badge shows only for source 10 items with mIsDeleted above zero; every
		       	// other path hides it so a reused cell loses an old badge.
		       	if (temp.source == 10) {
				    if (temp.mIsDeleted > 0) {
		                holder.imageError.setVisibility(View.VISIBLE);
		            } else {
		                holder.imageError.setVisibility(View.GONE);
		            } 				
		       	} else {
		            holder.imageError.setVisibility(View.GONE);
		       	}

		       	holder.imageBackground.setImageResource(R.drawable.sel_gridview_item);

		        // The item keeps references to this cell's views; because cells are reused, they
		        // point at whichever cell bound the item last.
		        temp.imageThumbnail = holder.imageThumbnail ;
		        temp.imageBackground = holder.imageBackground;

		        // A missing or recycled bitmap gets a transparent image and a thumbnail download
		        // request for this position.
		        final boolean setdefault = (temp.bitmap == null) || temp.bitmap.isRecycled();
		        
				if(setdefault){
					holder.imageThumbnail.setImageResource(android.R.color.transparent);
					mDlInterface.downloadThumb( Position );
				}else{
					holder.imageThumbnail.setImageBitmap(temp.bitmap); 
				}
				
				/// Update to Cloud Video play icon ///
				if( temp.mediaType == 2 ){
				   	holder.videoPlayButton.setImageResource(R.drawable.ico_photo_play_n);
				   	holder.videoPlayButton.setVisibility(View.VISIBLE);
			      
			    }else{ 
			       	holder.videoPlayButton.setVisibility(View.VISIBLE);
			       	
					/// Update to Cloud Multi-Angle icon ///
					 if (temp.mPhotoType == 4)	{
					       holder.videoPlayButton.setImageResource(R.drawable.ico_photo_multiangles_n);
					 } else if (temp.mPhotoType == 2) {
						/// Update to C5 Extended Focus icon ///
			    		   holder.videoPlayButton.setImageResource(R.drawable.ico_photo_freefocus_n);
			    	 } else if (temp.mPhotoType == 1) {
						/// Update to C5 VUA icon ///
			    		   holder.videoPlayButton.setImageResource(R.drawable.ico_photo_sound_n);
			    	 } else {
			    		 holder.videoPlayButton.setVisibility(View.GONE);
			    	 }
			    }

		       	temp.videoPlayButton = holder.videoPlayButton;
			}
	    }
    }   
     
    public int getCount()
    {   		
    	// Zero while external storage is unavailable. Otherwise, e.g. an empty list with a preview
    	// count of 12 gives 12 blank cells, and a list of 30 gives 30.
    	int max = 0;
    	if( Sys.isExternalStorageAvailable() ){
    		max = mAdapterList == null ? 0 : mAdapterList.size();
    		max = max <= 0 ? mPreviewCount : max;
	    }
        return max;
    }
    
    public Object getItem( int Position )
    {
        // Returns null only when there is no list.
        return mAdapterList != null ? mAdapterList.get( Position ) : null;
    }

    public long getItemId( int Position )
    {
        // The item id is the position itself.
        return Position;
    }
    
    /// Updated to C5 change cloud icon resource ///
    public static void updateGridItemView(ViewHolder holder, AdapterItem item, int ioacState, boolean isEnable) 
	{
		// A null holder or item leaves the cell untouched.
		if (holder == null || item == null) {
			return;
		}

		if (holder.imageCloud != null) {
			// The badge is hidden first. It shows, disabled, only for source 2 items with state 1,
			// localId 0 and an empty compId.
			holder.imageCloud.setVisibility(View.GONE);
			AdapterPhotoItem tempItem = (AdapterPhotoItem)item;
			if (tempItem.source == 2 && ioacState == 1
					&& tempItem.localId == 0 && TextUtils.isEmpty(tempItem.compId)) 
			{
					holder.imageCloud.setVisibility(View.VISIBLE);
					// Sys.getCloudImgRes chooses a resource, which getCloudRes maps to the icon
					// actually drawn.
					holder.imageCloud.setImageResource(getCloudRes(Sys
							.getCloudImgRes(true, true, ioacState)));
					holder.imageCloud.setEnabled(false);
			}
		}

		/** Icon visibility for debug tool ***/
		if (Def.sDebugMode) {
			// In debug mode this overrides the rule above: source 2 always shows the cloud badge,
			// source 6 shows a refresh icon, and all other sources hide it.
			if (item.source == 2) {
				holder.imageCloud.setVisibility(View.VISIBLE);
				holder.imageCloud.setImageResource(getCloudRes(Sys
						.getCloudImgRes(true, true, ioacState)));
			} else if (item.source == 6) {
				holder.imageCloud.setVisibility(View.VISIBLE);
				holder.imageCloud.setImageResource(R.drawable.ico_photo_refresh);
			} else {
				holder.imageCloud.setVisibility(View.GONE);
			}
		}
	}

	private static int getCloudRes(int resId) {
		// Any resource id other than the four listed gives 0; both disconnect variants map to the
		// same offline icon.
		int cloudIcon = 0;
		if (resId == R.drawable.sel_btn_download_thumb) {
			cloudIcon = R.drawable.ico_photounavlbl_n;
		} else if (resId == R.drawable.sel_btn_download_list) {
			cloudIcon = R.drawable.sel_btn_download_album;
		} else if (resId == R.drawable.sel_btn_disconnect_thumb) {
			cloudIcon = R.drawable.ico_offline_n;
		} else if (resId == R.drawable.sel_btn_disconnect_list) {
			cloudIcon = R.drawable.ico_offline_n;
		}
		return cloudIcon;
	}

	@SuppressWarnings("unused")
	private static int getProgressingRes(int resId) 
	{
		if( mResMap.size() == 0 ){
			mResMap.put( android.R.color.transparent        , android.R.color.transparent );
			mResMap.put( R.drawable.progress_download_thumb_1_n , R.drawable.ico_photo_playing_0000_1 );
			mResMap.put( R.drawable.progress_download_thumb_2_n , R.drawable.ico_photo_playing_0004_5 );
			mResMap.put( R.drawable.progress_download_thumb_3_n , R.drawable.ico_photo_playing_0008_9 );
			mResMap.put( R.drawable.progress_download_thumb_4_n , R.drawable.ico_photo_playing_0012_13);
			mResMap.put( R.drawable.progress_download_thumb_5_n , R.drawable.ico_photo_playing_0016_17);
			mResMap.put( R.drawable.progress_download_thumb_6_n , R.drawable.ico_photo_playing_0020_21);
			mResMap.put( R.drawable.progress_download_thumb_7_n , R.drawable.ico_photo_playing_0024_25);
			mResMap.put( R.drawable.progress_download_thumb_8_n , R.drawable.ico_photo_playing_0028_29);
			mResMap.put( R.drawable.progress_download_thumb_9_n , R.drawable.ico_photo_playing_0032_33);
			mResMap.put( R.drawable.progress_download_thumb_10_n, R.drawable.ico_photo_playing_0035_36);
		}
		final Integer res = mResMap.get( resId );
		return res;
	}
	
	public void setPreviewCount(int previewCount, int source) {
		// getCount reports this many placeholder cells while the list is empty.
		mPreviewCount = previewCount;	
		mPreviewSource = source;
	}

    /**
     * Non-static holder filled once per inflated cell in getView; the waiting, imageCloud and
     * downloading views are given position tags again on every bind.
     */
    public class ViewHolder{
        public ImageView imageThumbnail       ;
        public ImageView imageBackground      ;
        public ImageView checkBox             ;
        public ImageView waiting				  ;
        public ImageView imageCloud           ;
        public ImageView downloading          ;
        public ImageView videoPlayButton      ;
        public ImageView waitingMask          ;
        public ImageView imageError  		  ;

    }
}
