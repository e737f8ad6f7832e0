/*
 * Shows a popup menu of text entries near an anchor view. The constructor inflates the popup
 * layout and finds its list; setItemList fills it through a MenuItemAdapter that routes clicks to
 * the listener given at construction; show creates the PopupWindow once and reuses it. dismiss
 * needs show to have run first, because the window is created only there.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galdador.c5photo.R;

import java.util.ArrayList;

public class ShareMenuWindowHandler {
    

	Context mContext;
	
	LayoutInflater mLayoutInflater;
	View popView;
	ListView mListView;
	ArrayList<MenuListItem> mItemList;
	ArrayList<String> mArraylist;
	PopupWindow mPopWindow;
	View mAnchorView;
	View.OnClickListener mOnMenuClickListener;
	
	public ShareMenuWindowHandler(Context context, View anchor, View.OnClickListener onItemClickListener){
		mContext = context;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popView = mLayoutInflater.inflate(R.layout.share_menu_popup_window_layout, null);
		mListView = (ListView) popView.findViewById(R.id.popList);
		mAnchorView = anchor;
		mOnMenuClickListener = onItemClickListener;
	}
	
	public void setItemList(ArrayList<String> itemList, ArrayList<Boolean> menuEnableList){
		mArraylist = itemList;
		// The previous item list is emptied before being replaced by a fresh one.
		if(mItemList != null){
			mItemList.clear();
			mItemList = null;
		}
		mItemList = new ArrayList<MenuListItem>();
		
		
		// Only labels whose flag is true are kept, so disabled entries are left out rather than
		// shown disabled. indexOf finds the first match, so with labels [A, B, A] and flags [true,
		// false, false] both A entries are kept.
		for(String item:itemList){
			if(menuEnableList.get(itemList.indexOf(item))==true)
			mItemList.add(new MenuListItem(item, menuEnableList.get(itemList.indexOf(item))));
		}
			
		MenuItemAdapter adapter = new MenuItemAdapter(mContext, R.layout.menu_list_item, mItemList, mOnMenuClickListener);
		mListView.setAdapter(adapter);		
	}
	
	
	public void dismiss(){
		mPopWindow.dismiss();
	}
	
	public void show(){
		
		if (mPopWindow == null){
			mPopWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		mPopWindow.setFocusable(true);
		mPopWindow.setTouchable(true);
		mPopWindow.setBackgroundDrawable(new BitmapDrawable()); //need background to do showAtLocation
		mPopWindow.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mPopWindow.update();
		// Places the popup at the bottom-right of the window, inset by 2 pixels on each axis.
		mPopWindow.showAtLocation(mAnchorView, Gravity.BOTTOM | Gravity.RIGHT , 2 , 2 );
	}
	
	
	
	/**
	 * Same window setup as show(), with a choice of placement.
	 */
	public void show(boolean isLocaWindow){
		
		if (mPopWindow == null){
			mPopWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		mPopWindow.setFocusable(true);
		mPopWindow.setTouchable(true);
		mPopWindow.setBackgroundDrawable(new BitmapDrawable()); //need background to do showAtLocation
		mPopWindow.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mPopWindow.update();
		
		// Aligns the popup's left edge with the anchor's on-screen x position and places its top
		// at the height taken from the menu top layout dimension.
		if(isLocaWindow){
			int [] location = new int[2];
			mAnchorView.getLocationOnScreen(location);
			
			mContext.getResources().getDisplayMetrics();
			int statusbarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.photo_player_photos_player_menu_top_layout_height);
			mPopWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, location[0], statusbarHeight );	
		}else {
			// Otherwise it takes the same bottom-right placement as show().
			mPopWindow.showAtLocation(mAnchorView, Gravity.BOTTOM | Gravity.RIGHT , 2 , 2 );	
		}
	}
	
}
