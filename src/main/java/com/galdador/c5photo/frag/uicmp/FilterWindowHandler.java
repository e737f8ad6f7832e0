/*
 * Builds and runs a drop-down popup under an anchor view that lists date filter values, either as
 * one flat list or as years that lead on to months. Callers pass the first-layer strings to
 * setItemList, and for two levels a year-to-months map to setSecondLayerList, before calling show.
 * On first use show creates the PopupWindow, sized from the item count, and drops it below the
 * anchor. Picking a year writes a pattern into the activity's date filter, refreshes the
 * activity's data and swaps the popup to that year's month list, resizing it. A global layout
 * listener, added on configuration change and removed on dismiss, keeps the popup as wide as the
 * anchor.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;

import java.util.ArrayList;
import java.util.Map;

public class FilterWindowHandler {
	
    Context 						mContext;
    MainActivity					mActivity;
    LayoutInflater 					mLayoutInflater;
    
    View 							popView;
    ListView 						mDateList;
    PopupWindow 					mPopWindow;
    ListView						mList;
    ListView						mSeccondLayerListView;
    ArrayList<String> 				mArraylist;
    Map<String, ArrayList<String>> 	mSecondLayerList;
    View.OnClickListener			mOnFilterClickListener;
    View							mAnchorView;
    /**
     * Cap in pixels for the list area, read from a dimension resource the first time show creates
     * the window.
     */
    int								mDefaultWindowHeight;
    /**
     * Current popup height: the smaller of item height times item count and the default cap, plus
     * the shadow height.
     */
    int								mWindowHeight;
    /**
     * Decides which click listener the first-layer rows get in setItemList.
     */
    FilterWindowLevel 				mCurrentLevel;
    
    private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			// Width syncing stops once the popup is gone; only onConfigurationChanged adds the
			// listener again.
			removeOnGlobalOnLayoutListener(mOnGlobalLayoutListener);
		}
    	
    };
    
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
        	// Runs on every layout pass of the anchor's tree, but acts only when the popup is
        	// showing and its width differs from the anchor's, for example after a rotation widens
        	// the anchor.
        	if(mPopWindow != null && mPopWindow.isShowing() && mPopWindow.getWidth() != mAnchorView.getWidth()){
        		// The listener removes itself before resizing, so each registration resizes at
        		// most once.
        		removeOnGlobalOnLayoutListener(this);
        		// A height of -1 tells PopupWindow.update to leave the current height as it is.
        		mPopWindow.update(mAnchorView.getWidth(), -1);
        	}
        }

    };
    
    @SuppressWarnings("deprecation")
	private void removeOnGlobalOnLayoutListener(ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener) {
        // API 16 renamed the removal method, so the old name is used below that level.
        if (Build.VERSION.SDK_INT >= 16) {
        	mAnchorView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        } else {
        	mAnchorView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        }
    }
    
    private View.OnClickListener mLay1ItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing happens until a second-layer map is set, so two-level mode needs
			// setSecondLayerList before rows are clicked.
			if(mSecondLayerList != null){
				// Each row must carry a DateFilterAdapter.ViewHolder as its tag; the year is read
				// from its displayed text.
				DateFilterAdapter.ViewHolder holder = (DateFilterAdapter.ViewHolder)v.getTag();
				String tmpYear = (String)holder.DateText.getText();
				//update month btn label
				if(tmpYear.equals(mContext.getString(R.string.filter_any_date))){
					// If the filter string already equals the "any date" label, the popup just
					// closes; otherwise the filter is cleared to null and the data refreshed
					// first.
					if(mActivity.mCurrentDateFilterString != null && mActivity.mCurrentDateFilterString.compareTo(tmpYear) == 0){
						dismiss();
					}else{
						mActivity.mCurrentDateFilterString = null;
						mActivity.refreshDataAfterSelectDateFilter();
						dismiss();				
					}
					
				}else{
					// The year becomes a prefix pattern, e.g. "2015" gives "2015%". The filter
					// applies at once, even if the year has no months.
					mActivity.mCurrentDateFilterString = tmpYear + "%";
					mActivity.refreshDataAfterSelectDateFilter();
					ArrayList<String> tmpMonthList = mSecondLayerList.get(tmpYear);
					// A year that is missing from the map or has an empty month list leaves the
					// year list showing.
					if(tmpMonthList != null && tmpMonthList.size() > 0){
						TextView lvMonthButton = (TextView) mAnchorView.findViewById(R.id.btn_menu_date_label);
						lvMonthButton.setText(tmpYear);
						DateFilterAdapter lvMonthAdapter = new DateFilterAdapter(mContext, tmpMonthList, mOnFilterClickListener);
						mSeccondLayerListView.setAdapter(lvMonthAdapter);
						mSeccondLayerListView.setVisibility(View.VISIBLE);
						// The month list replaces the year list inside the same popup, and month
						// rows call the caller's filter listener.
						mList.setVisibility(View.GONE);
						int tmpWindowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.filter_item_height);
						tmpWindowHeight = tmpWindowHeight * tmpMonthList.size();
						// Example: items 48px high and 12 months give 576; with a 400px cap the
						// list gets 400, and then the shadow height is added.
						mWindowHeight = tmpWindowHeight > mDefaultWindowHeight ? mDefaultWindowHeight : tmpWindowHeight;
						mWindowHeight = mWindowHeight + mContext.getResources().getDimensionPixelSize(R.dimen.photo_frag_main_filter_shadow_height);
						mPopWindow.update(mAnchorView.getWidth(), mWindowHeight);
					}	
				}
			}
		}
	}; 
	
    public FilterWindowHandler(Context context, MainActivity acitviy, View anchorView, FilterWindowLevel windowLevel, View.OnClickListener filterClickListener){
    	mContext = context;
    	mActivity = acitviy;
    	// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
    	mLayoutInflater = (LayoutInflater) mContext
                .getSystemService("layout_inflater");
    	
    	// The popup content is inflated once, and both list views live inside it.
    	popView = mLayoutInflater.inflate(R.layout.filter_menu_popup, null);
        mList = (ListView)popView.findViewById(R.id.listViewDate); 
        mSeccondLayerListView = (ListView)popView.findViewById(R.id.listViewDate2);
        mAnchorView = anchorView;
        mCurrentLevel = windowLevel;
        mOnFilterClickListener = filterClickListener;
    }
    
	public void onConfigurationChanged(Configuration newConfig){
		// Removing the listener first keeps repeated configuration changes from registering it
		// twice.
		removeOnGlobalOnLayoutListener(mOnGlobalLayoutListener);
		mAnchorView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
	}
	
    public void setItemList(ArrayList<String> list){
    	// A null list leaves the previous list and adapter in place.
    	if(list != null){
	    	mArraylist = list;
	    	// In LevelOne, rows call the caller's listener directly and hide the indicator; in
	    	// LevelTwo, rows go through the year handler above.
	    	DateFilterAdapter lvChapterAdapter = new DateFilterAdapter(mContext, mArraylist, mCurrentLevel == FilterWindowLevel.LevelOne ? mOnFilterClickListener : mLay1ItemClickListener);
	    	if(mCurrentLevel == FilterWindowLevel.LevelOne){
	    		lvChapterAdapter.showIndicator(false);
	    	}
	    	mList.setAdapter(lvChapterAdapter);
    	}
    }
    
    public void setSecondLayerList(Map<String, ArrayList<String>> list){
    	mSecondLayerList = list;
    }
    
    public void dismiss(){
    	// The window must already have been created by show.
    	mPopWindow.dismiss();
    }
    
    public enum FilterWindowLevel{
		LevelOne,
		LevelTwo
	}
    
    public void show() {
    	// show does nothing until setItemList has supplied a non-null list.
    	if(mArraylist != null){
	        // The size is fixed when the window is first created; later calls reuse the window at
	        // whatever size it was last updated to.
	        if(mPopWindow == null){
	        	int popWindowWidth = mAnchorView.getWidth();
	        	mDefaultWindowHeight = (mContext.getResources().getDimensionPixelSize(R.dimen.photo_frag_main_filter_height));
	        	int tmpWindowHeight = (mContext.getResources().getDimensionPixelSize(R.dimen.filter_item_height)) * mArraylist.size();
	        	mWindowHeight = tmpWindowHeight > mDefaultWindowHeight ? mDefaultWindowHeight : tmpWindowHeight;
	        	mWindowHeight = mWindowHeight + mContext.getResources().getDimensionPixelSize(R.dimen.photo_frag_main_filter_shadow_height);
		        mPopWindow = new PopupWindow(popView, popWindowWidth, mWindowHeight);	    
		        mPopWindow.setOnDismissListener(mOnDismissListener);
	        }
	        mPopWindow.setFocusable(true);
	        mPopWindow.setTouchable(true);
	        // The background drawable is set so the focusable popup can be closed by a touch
	        // outside it or by the back key.
	        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
	        mPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	        mPopWindow.update();
	        mPopWindow.showAsDropDown(mAnchorView);  
    	}
    }	
    	
}
