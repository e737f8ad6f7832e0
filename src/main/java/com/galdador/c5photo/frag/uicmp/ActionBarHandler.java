/*
 * Drives the app bar, the multi-select bars, the search bar and the navigation drawer of
 * MainActivity from the state of the current list and the top fragment. Callers hand it the shared
 * item list and the options menu. createActionMenu adds every menu item hidden, and updateMenus
 * then shows or hides them by numeric id, based on select mode, the checked items and the top
 * fragment's type and data source. Select mode swaps in a custom app bar view and a bottom button
 * bar whose clicks are sent to the top fragment as menu selections. Drawer clicks record the
 * chosen section and pass it to the activity once the drawer has closed.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.AlbumFrag;
import com.galdador.c5photo.frag.CloudPhotoItemFrag;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.utility.Sys;

import java.text.MessageFormat;
import java.util.ArrayList;

public class ActionBarHandler {
	public static final int INVALID_POSITION = -1;
	
	private static final long ANIMATION_DURATION = 500;
	
	private MainActivity mActivity;
	private ActionBar mActionBar;
	
	private boolean mIsPremiumPurchased = false;
	private boolean mMultiSelect = false;
	private int mSelectedCount = 0;
	private long mDiskTotalSize = 0;
	private long mDiskUsedSize = 0;
	/**
	 * Running byte total of items whose check state changed while mIsPin is set. incPinSize,
	 * decPinSize and resetItemCheckStatus adjust it, and nothing clamps it at zero.
	 */
	private long mChangesSize = 0;
	/**
	 * Positions of null entries in mItemList that count as selected. They are filled only when
	 * every item is checked at once, and computeSelectedCount adds them to the count.
	 */
	private ArrayList<Integer> mSelectdNullPos = new ArrayList<Integer>();
	/**
	 * Pin state: while true, check changes made by resetItemCheckStatus also move mChangesSize.
	 * Entering and leaving select mode both clear it.
	 */
	private boolean mIsPin;
	private boolean mSpinnerEnable;
	private CharSequence mTitle;
	/**
	 * The caller's list itself, not a copy. Selection is kept in each item's checked flag, so
	 * changes made here show in the caller's adapter data.
	 */
	private ArrayList<? extends AdapterItem> mItemList;
	private boolean mBackKeyVisible;
	private boolean mLoadingVisible = false;
	
	private View mSpinnerView;
	private TextView mSpinnerTitle;

	private View mMultiSelectView;
	private TextView mTextSelected;
	private View mButtonSelected;
	private View mButtonCancel;
	private View.OnClickListener mCancelClickListener;
	private View.OnClickListener mSelectedClickListener;	
	
	private View mAcerShareView;
	private View.OnClickListener mAcerShareBackListener;
	private View.OnClickListener mAcerShareClickListener;
	private ArrayList<String> mShareMenuItems;
	private String mShareTitleAcerShare;
	private String mShareTitleOtherShare;
	
	private View mMultiSelectBottomView;
	private View mButtonSlide;
	private View mButtonDelete;
	private View mButtonSave;
	private View mButtonShare;

	private ProgressDialog mPremiumCircleDialog;
	private Dialog mPremiumDialog;
	private View mBtnBack;
    private View mBtnShare;
	private Menu mMenu;

	
	/**
	 * True when select mode was opened from the menu rather than by a press on an item. With this
	 * flag set, setupActionIcon keeps select mode open even when no item is checked.
	 */
	private boolean mEnterFromMenu = false;
	// Item 32 ("add to new album") is offered by the album picker itself (showAddToNewAlbum).
	private boolean mShowAddToNewAlbum = false;
	private View mSearchView;
	private TextWatcher mSearchWatcher;
	/**
	 * The popup for the current share-button press. It is replaced on each press and dismissed by
	 * mOnShareClickListener.
	 */
	private ShareMenuWindowHandler mShareMenuWindowHandler = null;
		
	/**
	 * Drawer section in use, matched against DrawerItem.sortType. It starts at 1, the all-photos
	 * entry, and decides both the drawer highlight and several menu rules.
	 */
	private int mCurrentSortingType = 1;

	// DRAWER related data
	private DrawerLayout mDrawerLayout;
	private View mLeftDrawer;
	private ListView mDrawerListView;
	private DrawerAdapterNew mDrawerAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	
	/**
	 * initDrawer must run before leaveMultiSelect, because leaveMultiSelect reaches
	 * setBackKeyVisibility, which dereferences mDrawerToggle. The bottom bar is looked up in the
	 * activity layout, so the activity's content view must already be set. updateMenus returns
	 * early here because no menu has been passed in yet.
	 */
	public ActionBarHandler(MainActivity activity
			, AdapterView.OnItemClickListener drawerItemClickListener){
		mActivity = activity;
		mActionBar = mActivity.getSupportActionBar();
		
		mSpinnerView = mActivity.getLayoutInflater()
				.inflate(R.layout.action_dlna_spinner, null);
		mSpinnerTitle = (TextView) mSpinnerView.findViewById(R.id.action_text_title);
		
		mMultiSelectView = mActivity.getLayoutInflater()
				.inflate(R.layout.action_multiselect, null);
		
		mAcerShareView = mActivity.getLayoutInflater()
				.inflate(R.layout.action_acershare, null);		
		
		mMultiSelectBottomView = mActivity.findViewById(R.id.bottom_action_bar_wrapper);

		initDrawer(drawerItemClickListener);
		leaveMultiSelect();
	}

	/**
	 * Needs setMenu first. Every item that updateMenus, the bottom buttons or the share popup
	 * later look up by id is created here, hidden, so findItem never returns null for those ids.
	 */
	public void createActionMenu() {
		
		// The refresh item sits in group 2 and shows the progress layout as its action view
		// instead of a text entry.
		MenuItem item = mMenu.add(2, 25, 0, R.string.refresh)
					.setVisible(false); 
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setActionView(item, R.layout.progress);
		
		mMenu.add(0, 18, 0, R.string.menu_text_play_slideshow)
			.setVisible(false); 
		
		mMenu.add(0, 36, 0, R.string.menu_text_add_to_cloud)
			.setVisible(false); 
		
		mMenu.add(0, 17, 0, R.string.menu_text_select_items)
			.setVisible(false); 
		
		mMenu.add(0, 27, 0, R.string.create_album_title)
			.setVisible(false);
		
		mMenu.add(0, 37, 0, R.string.filter_old_to_new)
			.setVisible(false);
		
		mMenu.add(0, 38, 0, R.string.filter_new_to_old)
			.setVisible(false);
		
		MenuItemCompat.setShowAsAction(
			mMenu.add(0, 34, 0, R.string.menu_text_share_edit)
			.setIcon(R.drawable.ic_sharedwith_n)
			.setVisible(false)
			, MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItemCompat.setShowAsAction(
			mMenu.add(0, 32, 0, R.string.add_my_albums_title)
			.setIcon(R.drawable.sel_add_icon)
			.setVisible(false)
			, MenuItem.SHOW_AS_ACTION_ALWAYS);		
		
		mMenu.add(0, 26, 0, R.string.add_my_albums_title)
			.setVisible(false);	
		mMenu.add(0, 30, 0, R.string.string_rename)
			.setVisible(false);
		mMenu.add(0, 40, 0, R.string.hide)
			.setVisible(false);
		mMenu.add(0, 12, 0, R.string.details_title)
			.setVisible(false);
		
		MenuItemCompat.setShowAsAction(
			mMenu.add(0, 24, 0, R.string.app_name)
			.setIcon(R.drawable.sel_controller_playto_off)
			.setVisible(false)
			, MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		mMenu.add(0, 29, 0, "setFilter")
			.setVisible(false);
		
		mMenu.add(0, 11, 0, R.string.quick_item_slideshow)
			.setVisible(false);
		
		mMenu.add(0, 13, 0, R.string.menu_text_delete)
			.setVisible(false);
		
		mMenu.add(0, 8, 0, R.string.confirm_delete)
			.setVisible(false);
		
		mMenu.add(0, 7, 0, R.string.menu_text_share)
			.setVisible(false);
		
		// Items 31 and 39 have empty titles and stay hidden. They exist only so the share popup
		// and the save button can pass a MenuItem with that id to the top fragment.
		mMenu.add(0, 31, 0, "")
			.setVisible(false);
		
		mMenu.add(0, 39, 0, "")
			.setVisible(false);			
			
	}

	/**
	 * A no-op until setMenu has been called. In select mode it expects mItemList to be set,
	 * because it walks the list without a null check.
	 */
	public void updateMenus() {	
		if (mMenu == null) return;
		
		// Normal mode: the selection-only items are hidden, and the flags below start false and
		// are switched on only by the rules for the top fragment.
		if (!mMultiSelect) {
			mMenu.findItem(26).setVisible(false);
			mMenu.findItem(30).setVisible(false);
			mMenu.findItem(40).setVisible(false);
			mMenu.findItem(12).setVisible(false);
			
			boolean showSlideShow = false;
			boolean showImport = false;
			boolean showSelectItem = false;
			boolean showCreateAlbum = false;
			boolean showOldToNew = false;
			boolean showNewToOld = false;
			boolean isEditRecipientMenuVisible = false;
			boolean showAddToMyAlbumNew = false;
			
			Fragment curFrag = FragComponent.getTopFragment();
			if (curFrag instanceof AlbumFrag) {
				if (mItemList != null && mItemList.size() > 0) {
					showSelectItem = true;
				}
				// determine which type in My_Albums frag
				int albumType = ((AlbumFrag) curFrag).getTabMenuCurrentSortType();
				// Create album appears only on the albums tab whose sort type is 2, and only when
				// a cloud PC is set (not 999999).
				if (albumType == 2 && mActivity.getCloudPCId() != 999999L) {
					showCreateAlbum = true;
				}
			} else if (curFrag instanceof CloudPhotoItemFrag) {
		
				if (mItemList != null && mItemList.size() > 0) {
					showSlideShow = true;
				    showSelectItem = true;
				}
		
				int source = ((CloudPhotoItemFrag) curFrag).getDataSource();
				// Add to cloud needs data source 2 together with drawer section 1 and a cloud PC.
				// Source 10 instead offers share editing, except for the album whose shareAlbumId
				// is "ScrapBook".
				if (source == 2
						&& mCurrentSortingType == 1) {
					if (mActivity.getCloudPCId() != 999999L) {
						showImport = true;
					}
				} else if (source == 10
						&& !((CloudPhotoItemFrag) curFrag).getCurrentAlbum().shareAlbumId.equals("ScrapBook") ) {
					
					isEditRecipientMenuVisible = true;					
				}
				
				// Only the opposite order is offered. If the current sort string equals the
				// new-to-old title, old-to-new (37) is shown. Any other non-null string shows
				// new-to-old (38), and a null string shows neither.
				String filterString = mActivity.mCurrentSortString;

				if (filterString != null)				
				{
					if (filterString.equals(mActivity.getString(R.string.filter_new_to_old))) {
						showOldToNew = true;
					} else {
						showNewToOld = true;
					}
				}
			}

			mMenu.findItem(18).setVisible(showSlideShow);
			mMenu.findItem(36).setVisible(showImport);
			mMenu.findItem(17).setVisible(
					showSelectItem);
			mMenu.findItem(27).setVisible(
					showCreateAlbum);
			mMenu.findItem(37).setVisible(showOldToNew);
			mMenu.findItem(38).setVisible(showNewToOld);
			mMenu.findItem(34).setVisible(isEditRecipientMenuVisible);
			// showAddToMyAlbumNew is never set true above, so item 32 always ends hidden here, and
			// updateMenu re-applies it afterwards.
			mMenu.findItem(32).setVisible(showAddToMyAlbumNew);
		} else {
			// Select mode: every normal-mode item is hidden before the selection rules run.
			mMenu.findItem(18).setVisible(false);
			mMenu.findItem(36).setVisible(false);
			mMenu.findItem(17).setVisible(false);
			mMenu.findItem(27).setVisible(false);
			mMenu.findItem(37).setVisible(false);
			mMenu.findItem(38).setVisible(false);
			mMenu.findItem(34).setVisible(false);
			mMenu.findItem(32).setVisible(false);

			int selectedCount = 0;
			int videoItemsSelected = 0;
			boolean showAddToMyAlbum = false;
			boolean showRename = false;
			boolean showHide = false;
			boolean showDetails = false;
			boolean onlyCloudPhotoSelected = true;

			// One pass counts the checked items, tests whether all of them come from source 2, and
			// totals videos. An album adds its videoCount; any other item adds one when mediaType
			// is 2. Example: a photo plus an album holding 3 videos gives selectedCount 2 and
			// videoItemsSelected 3.
			for (int i = 0, len = mItemList.size(); i < len; i++) {
				AdapterItem item = mItemList.get(i);

				if (item != null && item.checked) {
					selectedCount++;

					if (onlyCloudPhotoSelected && item.source != 2) {
						onlyCloudPhotoSelected = false;
					}

					if (item instanceof AdapterAlbumItem
							&& ((AdapterAlbumItem) item).videoCount > 0) {
						videoItemsSelected += ((AdapterAlbumItem) item).videoCount;
					} else if (item.mediaType == 2) {
						videoItemsSelected++;
					}
				}
			}

			if (selectedCount == 1) {
				showDetails = true;
			}

			boolean showSlideShowButton = false;
			boolean showShareButton = false;
			boolean showDeleteButton = false;
			boolean showSaveButton = false;

			boolean isAlbumSelected = false;
			boolean isShare_with_me = false;
			Fragment curFrag = FragComponent.getTopFragment();
			// On the albums screen, rename needs exactly one album on sort type 2, and hide needs
			// at least one album on sort type 7. Sort type 7 also allows the save button.
			if (curFrag instanceof AlbumFrag) {
				isAlbumSelected = true;
				int albumType = ((AlbumFrag) curFrag).getTabMenuCurrentSortType();
				if (albumType == 2) {
					if (selectedCount == 1) {
						showRename = true;
					} 
				} else if (albumType == 7) {
					isShare_with_me = true;

					if (selectedCount > 0) {
						showHide = true;
					}
				}
			} else if (curFrag instanceof CloudPhotoItemFrag) {
				int source = ((CloudPhotoItemFrag) curFrag).getDataSource();
				// Add to my albums (26) needs source 2, a cloud PC, and a selection taken only
				// from source 2 items.
				if (source == 2) {
		
					if (mActivity.getCloudPCId() != 999999L) {
						if (selectedCount > 0 && onlyCloudPhotoSelected) {
							showAddToMyAlbum = true;
						}
					}
		
				} else if (mCurrentSortingType == 7) {
					isShare_with_me = true;
					if (selectedCount > 0) {
						showHide = true;
					}
				}
		
			}

			// The title on the album screen uses mSelectedCount, the other cases use the local
			// count. Example: 2 checked videos give the videos plural. 2 items of which 1 is a
			// video give the MessageFormat string. 2 photos give the items plural.
			if (isAlbumSelected) {
				setSelectedTitle(R.plurals.number_of_albums_selected, mSelectedCount);
			} else if (selectedCount > 0 && videoItemsSelected == selectedCount) {
				setSelectedTitle(R.plurals.number_of_videos_selected, mSelectedCount);
			} else {
				if (videoItemsSelected > 0) {
					String format = mActivity.getResources().getString(
							R.string.multi_select_title_item_selected);
					String str = MessageFormat.format(format, selectedCount);
					if (str != null) {
						setSelectedTitle(str);
					}
				} else {
					setSelectedTitle(R.plurals.number_of_item_selected, selectedCount);
				}
			}

			mMenu.findItem(26).setVisible(
					showAddToMyAlbum);
			mMenu.findItem(30).setVisible(showRename);
			mMenu.findItem(40).setVisible(showHide);
			mMenu.findItem(12).setVisible(showDetails);

			// With nothing checked, all bottom buttons are disabled. With one checked album,
			// slideshow needs photoCount above 1. Share needs a selection without videos, and on
			// albums only a single album. Delete is enabled for any selection.
			if (selectedCount > 0) {
				if (selectedCount > 1) {
					showSlideShowButton = true;
				} else {
					if (isAlbumSelected) {
						AdapterItem item = getFirstSelectedItem();
						if (item != null) {
							if (((AdapterAlbumItem)item).photoCount > 1)
								showSlideShowButton = true;
						}
					}
				}
				if (videoItemsSelected == 0) {
					if (!isAlbumSelected) {
						showShareButton = true;
					} else {
						if (selectedCount == 1) {
							showShareButton = true;
						}
					}
				}
				showDeleteButton = true;
				if (isShare_with_me) {
					showSaveButton = true;
				}
			}

			// The buttons exist only after showMultiSelectView has bound the bottom bar, hence the
			// null checks.
			if(mButtonSlide != null) 
				mButtonSlide.setEnabled(showSlideShowButton);
			if(mButtonShare != null)
				mButtonShare.setEnabled(showShareButton);
			if(mButtonDelete != null)
				mButtonDelete.setEnabled(showDeleteButton);
			if(mButtonSave != null)
				mButtonSave.setEnabled(showSaveButton);
		}
	}

	/**
	 * mIsPin is cleared before the reset so the uncheck pass leaves mChangesSize alone. The list
	 * is cleared before mMultiSelect is set so updateMenus sees no stale selection.
	 */
	public void enterMultiSelect(boolean isFromMenu) {
		mEnterFromMenu = isFromMenu;
		mIsPin = false;
		resetItemCheckStatus(false);
		mMultiSelect = true;
		showMultiSelectView();
		updateMenus();
		mActivity.setPlayToVisibility(false);
	}

	/**
	 * Only the counter and the views are reset here. Item check flags stay as they are until the
	 * next enterMultiSelect or deselectAll.
	 */
	public void leaveMultiSelect() {
		mSelectedCount = 0;
		mIsPin = false;
		mMultiSelect = false;
		showNormalView();
		
		mMultiSelectBottomView.setVisibility(View.GONE);
		updateMenus();
		mActivity.setPlayToVisibility(true);
	}

	/**
	 * Adds to the pin byte total. The decrement below mirrors it, and neither checks for going
	 * negative or overflowing.
	 */
	public void incPinSize(long size) {
		mChangesSize += size;
	}

	public void decPinSize(long size) {
		mChangesSize -= size;
	}

	public boolean isMakeAvailableOffline() {
		return mIsPin;
	}

	public boolean isMultiSelect() {
		return mMultiSelect;
	}

	/**
	 * Callers keep this counter in step with their own check toggles. It has no bounds, and
	 * computeSelectedCount rebuilds it from the list.
	 */
	public int incSelectedCount() {
		mSelectedCount++;
		return mSelectedCount;
	}

	public int decSelectedCount() {
		mSelectedCount--;
		return mSelectedCount;
	}

	public int getSelectedCount() {
		return mSelectedCount;
	}

	/**
	 * Counts null positions plus checked items. Example: list [A, null, B] after selectAll has
	 * null positions [1] and A and B checked, giving 1 + 2 = 3. Throws if mItemList is null.
	 */
	public void computeSelectedCount() {
		mSelectedCount = mSelectdNullPos.size();
		for (AdapterItem item : mItemList) {
			if (item != null && item.checked) {
				mSelectedCount++;
			}
		}
	}

	/**
	 * Returns the first checked item, or null if none is checked.
	 */
	public AdapterItem getFirstSelectedItem() {
		if (mItemList == null || mItemList.size() == 0) {
			return null;
		}

		for (AdapterItem item : mItemList) {
			if (item != null && item.checked) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Sets the count to the list size, null entries included, which agrees with
	 * computeSelectedCount because the nulls are recorded as selected positions.
	 */
	public void selectAll() {
		resetItemCheckStatus(true);
		mSelectedCount = mItemList.size();
		updateMenus();
	}

	public void deselectAll() {
		resetItemCheckStatus(false);
		mSelectedCount = 0;
		updateMenus();
	}

	/**
	 * Compares against the full size, null entries included. Needs mItemList set.
	 */
	public boolean isSelectAll() {
		return mSelectedCount == mItemList.size();
	}

	/**
	 * Returns null when no list is set, or else a new list of checked non-null items in list
	 * order. Selected null positions are not included.
	 */
	public ArrayList<AdapterItem> getSelectedItems() {
		if (mItemList == null) {
			return null;
		}

		ArrayList<AdapterItem> result = new ArrayList<AdapterItem>();
		for (AdapterItem item : mItemList) {
			if (item != null && item.checked) {
				result.add(item);
			}
		}

		return result;
	}

	/**
	 * The text is stored so it survives view swaps. It goes to the spinner's text view while the
	 * spinner is the custom view, and to the app bar title otherwise.
	 */
	public void setTitle(CharSequence title) {
		mTitle = title;

		if (mActionBar.getCustomView() != mSpinnerView) {
			mActionBar.setTitle(mTitle);
		} else {
			mSpinnerTitle.setText(mTitle);
		}
	}

	public void setTitle(int resId) {
		CharSequence title = mActivity.getText(resId);
		if (title != null) {
			setTitle(title);
		}
	}

	public void setSelectedTitle(CharSequence title) {
		mTextSelected.setText(title);
	}

	/**
	 * getQuantityString picks the plural form from count and also passes it as the format
	 * argument, so 1 and 5 produce different phrasing with the number filled in.
	 */
	public void setSelectedTitle(int pluralId, int count) {
		String title = mActivity.getResources().getQuantityString(pluralId,
				count, count);
		if (title != null) {
			setSelectedTitle(title);
		}
	}

	public void setItemList(ArrayList<? extends AdapterItem> list) {
		mItemList = list;
	}

	/**
	 * The up affordance stays enabled in both cases. Only the drawer indicator is switched off,
	 * and then the toggle shows the up arrow in its place.
	 */
	public void setBackKeyVisibility(boolean visible) {
		mBackKeyVisible = visible;
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mDrawerToggle.setDrawerIndicatorEnabled(!mBackKeyVisible);
	}

	/**
	 * Acts only on a real change: the spinner is installed only when it is not already the custom
	 * view, and removed only when it is, so repeated calls do nothing. The title moves between the
	 * spinner text and the app bar title accordingly.
	 */
	public void setSpinnerEnable(boolean enable) {
		mSpinnerEnable = enable;
		mActionBar.setDisplayShowTitleEnabled(!mSpinnerEnable);

		// Looks up the platform home id first, then the app's own id.
		ImageView btnHome = (ImageView) mActivity.findViewById(android.R.id.home);
		if (btnHome == null) {
			btnHome = (ImageView) mActivity.findViewById(R.id.home);
		}

		if (mSpinnerEnable && mActionBar.getCustomView() != mSpinnerView) {
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(mSpinnerView);
			mSpinnerTitle.setText(mTitle);

			if (btnHome != null) {
				btnHome.setPadding(0, 0, 0, 0);
			}
		} else if (!mSpinnerEnable
				&& mActionBar.getCustomView() == mSpinnerView) {
			mActionBar.setDisplayShowCustomEnabled(false);
			mActionBar.setCustomView(null);
			mActionBar.setTitle(mTitle);

			if (btnHome != null) {
				btnHome.setPadding(0, 0, (int) mActivity.getResources().getDimension(
						R.dimen.title_padding_left), 0);
			}
		}
	}

	public boolean isSelectedNullItem(int pos) {
		return mSelectdNullPos.contains(pos);
	}

	/**
	 * The Integer parameter makes this ArrayList.remove(Object), which removes the value pos. An
	 * int would select remove(int) and drop the element at that index.
	 */
	public boolean removeSelectedNullItem(Integer pos) {
		return mSelectdNullPos.remove(pos);
	}

	public boolean hasNullSelectedNullItem() {
		return mSelectdNullPos.size() > 0;
	}

	/**
	 * Returns a new list, so the caller can change it without touching the stored positions.
	 */
	public ArrayList<Integer> getSelectedNullPos() {
		ArrayList<Integer> result = new ArrayList<Integer>();

		result.addAll(mSelectdNullPos);

		return result;
	}

	/**
	 * Records null positions only when checking everything, so unchecking all leaves the list
	 * empty. While pinned, only items whose flag actually flips change mChangesSize: checking a
	 * 10-byte unchecked item adds 10, and an already checked one adds nothing.
	 */
	private void resetItemCheckStatus(boolean value) {
		mSelectdNullPos.clear();
		if (mItemList != null) {
			int pos = -1;
			for (AdapterItem item : mItemList) {
				++pos;

				if (item == null) {
					if (value) {
						mSelectdNullPos.add(pos);
					}
					continue;
				}

				if (mIsPin && item.checked != value) {
					if (value) {
						mChangesSize += item.size;
					} else {
						mChangesSize -= item.size;
					}
				}

				item.checked = value;
			}
		}
	}

	/**
	 * The one-argument setDisplayOptions replaces all options, so the custom view is switched off.
	 * Title, back key and spinner are then re-applied from the stored fields.
	 */
	private void showNormalView() {
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

            setTitle(mTitle);
            setBackKeyVisibility(mBackKeyVisible);
            setSpinnerEnable(false);
        }
	}

	/**
	 * The custom view's children are looked up again on each entry, and the stored cancel and
	 * selected listeners are re-bound to them.
	 */
	private void showMultiSelectView() {
		mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		mActionBar.setCustomView(mMultiSelectView);
		mTextSelected = (TextView) mMultiSelectView
				.findViewById(R.id.spinner_title);
		mButtonCancel = mMultiSelectView.findViewById(R.id.btn_cancel);

		setButtonCancelListener();
		
		mButtonSelected = mMultiSelectView.findViewById(R.id.layout_spinner);
		if (mSelectedClickListener != null) {
			mButtonSelected.setOnClickListener(mSelectedClickListener);
		}
		
		mMultiSelectBottomView.setVisibility(View.VISIBLE);
		// AlbumFrag with sort type 7, or CloudPhotoItemFrag with data source 9, gets the
		// share-with-me bottom bar. Every other screen gets the regular one, and
		// initMultiSelectBottomView binds its buttons.
		boolean isShare_with_me = false;
		Fragment curFrag = FragComponent.getTopFragment();
		if (curFrag instanceof AlbumFrag) {
			int albumType = ((AlbumFrag) curFrag).getTabMenuCurrentSortType();
			if (albumType == 7) {
				isShare_with_me = true;
			} else{
				isShare_with_me = false;
			}
		} else if (curFrag instanceof CloudPhotoItemFrag) {
			int source = ((CloudPhotoItemFrag) curFrag).getDataSource();
			if (source == 9) {
				isShare_with_me = true;  
			} else {
				isShare_with_me = false;
			}

		}
		if(!isShare_with_me) {
			mMultiSelectBottomView.findViewById(R.id.bottom_action_bar_cloud_item).setVisibility(View.VISIBLE);
			mMultiSelectBottomView.findViewById(R.id.bottom_action_bar_share_with_me).setVisibility(View.GONE);			
		}else {
			mMultiSelectBottomView.findViewById(R.id.bottom_action_bar_cloud_item).setVisibility(View.GONE);
			mMultiSelectBottomView.findViewById(R.id.bottom_action_bar_share_with_me).setVisibility(View.VISIBLE);
		}

		initMultiSelectBottomView(isShare_with_me);
	}

	/**
	 * Swaps in the share custom view and binds whatever listeners were stored earlier. The setters
	 * below also apply a listener at once if the buttons have already been found.
	 */
	public void showAcerShareView() {
		mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(mAcerShareView);
		mBtnBack = mAcerShareView.findViewById(R.id.button_back);
		mBtnShare = mAcerShareView.findViewById(R.id.button_acershare);
		mBtnBack.setOnClickListener(mAcerShareBackListener);
		mBtnShare.setOnClickListener(mAcerShareClickListener);
	}

	public void setOnAcerShareClickListener(View.OnClickListener listener) {
		mAcerShareClickListener = listener;
		if (mBtnShare != null) {
			mBtnShare.setOnClickListener(listener);
		}
	}

	public void setOnAcerShareBackClickListener(View.OnClickListener listener) {
		mAcerShareBackListener = listener;
		if (mBtnBack != null) {
			mBtnBack.setOnClickListener(listener);
		}
	}

	public void setButtonAcerShareEnable(boolean enable) {
		if (mBtnShare != null) {
			mBtnShare.setEnabled(enable);
		}
	}

	public boolean isEnterFromMenu() {
		return mEnterFromMenu;
	}

	public void setOnTitleClickListener(View.OnClickListener listener) {
		mSpinnerView.setOnClickListener(listener);
	}

	/**
	 * Options menu of a list screen that is neither AlbumFrag nor CloudPhotoItemFrag: select
	 * items (17) and slideshow (18) are offered in normal mode while the list has items.
	 */
	public void showOptionMenu(boolean isNormalMode, boolean isMyLib, boolean hasItems) {
		// The override runs after updateMenus, so for items 17 and 18 it wins over the
		// fragment-based rules.
		updateMenus();
		if (mMenu != null) {
			mMenu.findItem(17).setVisible(isNormalMode && hasItems);
			mMenu.findItem(18).setVisible(isNormalMode && hasItems);
		}
	}

	/**
	 * Item 17 is then set from showSelect instead of hasItems.
	 */
	public void showOptionMenu(boolean isNormalMode, boolean isMyLib, boolean hasItems, boolean showSelect) {
		showOptionMenu(isNormalMode, isMyLib, hasItems);
		if (mMenu != null) {
			mMenu.findItem(17).setVisible(isNormalMode && showSelect);
		}
	}

	/**
	 * Sets the bottom buttons from the current selection: slideshow for more than one item, share
	 * where the list allows it, delete only in my library. Returns true when select mode should
	 * be left: entered by a long press and the last item was unchecked.
	 */
	public boolean setupActionIcon(boolean isMyLib, boolean canShare) {
		if (!mMultiSelect || mItemList == null) {
			return false;
		}
		// Recounting from the list covers checks the caller toggled directly on items, and also
		// counts selected null positions.
		computeSelectedCount();
		if (mSelectedCount == 0 && !mEnterFromMenu) {
			return true;
		}
		if (mButtonSlide != null)
			mButtonSlide.setEnabled(mSelectedCount > 1);
		if (mButtonShare != null)
			mButtonShare.setEnabled(mSelectedCount > 0 && canShare);
		if (mButtonDelete != null)
			mButtonDelete.setEnabled(mSelectedCount > 0 && isMyLib);
		return false;
	}

	/**
	 * Select mode entered from the menu starts with nothing checked, so the bottom buttons are
	 * grayed out until setupActionIcon sees a selection.
	 */
	public void showGrayOutIcon(boolean isPicStream, boolean isAlbumList) {
		for (View button : new View[] {mButtonSlide, mButtonShare, mButtonDelete, mButtonSave}) {
			if (button != null) {
				button.setEnabled(false);
			}
		}
	}

	// The other version's bottom tab bar is the host's filter bar here.
	public void showBottomTabBar() {
		mActivity.setFilterHide(false);
	}

	public void hideBottomTabBar() {
		mActivity.setFilterHide(true);
	}

	public void showAddToNewAlbum() {
		mShowAddToNewAlbum = true;
	}

	public void hideAddToNewAlbum() {
		mShowAddToNewAlbum = false;
	}

	public void resetFlag() {
		mShowAddToNewAlbum = false;
	}

	/**
	 * Item 32 is set only here, after updateMenus, from the flag kept by showAddToNewAlbum and
	 * hideAddToNewAlbum.
	 */
	public void updateMenu(boolean isNormalMode) {
		updateMenus();
		if (mMenu != null) {
			mMenu.findItem(32).setVisible(isNormalMode && mShowAddToNewAlbum);
		}
	}

	/**
	 * The search view is inflated once and reused. The old watcher is removed before the new one
	 * is added, so repeated calls do not stack listeners on the edit text.
	 */
	public void showSearchBar(View.OnClickListener closeListener, TextWatcher watcher) {
		if (mSearchView == null) {
			mSearchView = mActivity.getLayoutInflater().inflate(R.layout.action_search, null);
		}
		EditText edit = (EditText) mSearchView.findViewById(R.id.search_edit_text);
		if (mSearchWatcher != null) {
			edit.removeTextChangedListener(mSearchWatcher);
		}
		mSearchWatcher = watcher;
		edit.addTextChangedListener(watcher);
		mSearchView.findViewById(R.id.search_close_button).setOnClickListener(closeListener);
		// The masked calls clear only the logo and title bits, leaving the home bit as it was,
		// then turn on the custom view. hideSearchBar restores the normal bar.
		mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(mSearchView);
	}

	public void hideSearchBar() {
		showNormalView();
	}

	/**
	 * Setting empty text also notifies the installed TextWatcher, so the caller sees the query
	 * cleared.
	 */
	public void clearSearchBar(boolean resetText) {
		if (mSearchView != null && resetText) {
			((EditText) mSearchView.findViewById(R.id.search_edit_text)).setText("");
		}
	}

	public void showSearchCloceBtn(boolean show) {
		if (mSearchView != null) {
			mSearchView.findViewById(R.id.search_close_button)
					.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void setLoadingVisible(boolean visible) {
		mLoadingVisible = visible;
	}

	/**
	 * Applied now if the cancel button was already found. Otherwise showMultiSelectView binds it
	 * when select mode is entered.
	 */
	public void setOnCancelClickListener(View.OnClickListener listener) {
		mCancelClickListener = listener;
		setButtonCancelListener();
	}

	private void setButtonCancelListener() {
		if (mButtonCancel != null && mCancelClickListener != null) {
			mButtonCancel.setOnClickListener(mCancelClickListener);
		}
	}

	/**
	 * Only stored: it reaches the title area at the next showMultiSelectView.
	 */
	public void setOnSelectedClickListener(View.OnClickListener listener) {
		mSelectedClickListener = listener;
	}
	
	
	/**
	 * The slideshow and share buttons differ between the two bars, while delete and save share one
	 * id each. Each click passes a MenuItem from mMenu to the current top fragment, so mMenu must
	 * be set and populated before any button is pressed.
	 */
	private void initMultiSelectBottomView( boolean isShare_with_me )  {
		if(!isShare_with_me)
			mButtonSlide = mMultiSelectBottomView.findViewById(R.id.action_button_slide);
		else
			mButtonSlide = mMultiSelectBottomView.findViewById(R.id.action_button_slide_share_with_me);
		mButtonSlide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragComponent.getTopFragment().onOptionsItemSelected(mMenu.findItem(11));
			}
		});
		
		mButtonDelete = mMultiSelectBottomView.findViewById(R.id.action_button_delete);
		mButtonDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragComponent.getTopFragment().onOptionsItemSelected(mMenu.findItem(13));
			}
		});
		
		mButtonSave = mMultiSelectBottomView.findViewById(R.id.action_button_save);
		mButtonSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragComponent.getTopFragment().onOptionsItemSelected(mMenu.findItem(39));
			}
		});
		
		if(!isShare_with_me)
			mButtonShare = mMultiSelectBottomView.findViewById(R.id.action_button_share);
		else
			mButtonShare = mMultiSelectBottomView.findViewById(R.id.action_button_share_share_with_me);
		
		mShareTitleAcerShare = mActivity.getString(R.string.acer_share_title);
		mShareTitleOtherShare = mActivity.getString(R.string.other_apps);
		
		mShareMenuItems = new ArrayList<String>();
		mShareMenuItems.add(mShareTitleAcerShare);
		mShareMenuItems.add(mShareTitleOtherShare);			
		
		// On data source 1, share goes straight to the share item (7) with no popup. Otherwise a
		// two-entry popup opens, with the first entry disabled for album sort type 8 or data
		// source 10.
		mButtonShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				boolean bDisableAcerShare = false;
				Fragment curFrag = FragComponent.getTopFragment();
				if (curFrag instanceof AlbumFrag) {
					int albumType = ((AlbumFrag) curFrag).getTabMenuCurrentSortType();
					if ( albumType == 8) {
						bDisableAcerShare = true;
					} else {
						bDisableAcerShare = false;
					}
				} else if (curFrag instanceof CloudPhotoItemFrag) {
					int source = ((CloudPhotoItemFrag) curFrag).getDataSource();
					if (source == 1) {
						FragComponent.getTopFragment().onOptionsItemSelected(mMenu.findItem(7));
						return;
					} else if (source == 10) {
						bDisableAcerShare = true;							
					} else {
						bDisableAcerShare = false;	
					}
				}				
				
				// The flags line up with mShareMenuItems by position, so the index of the first
				// title selects which flag to clear.
				ArrayList<Boolean> isShareEnable = new ArrayList<Boolean>();
				isShareEnable.add(true);
				isShareEnable.add(true);
				if ( bDisableAcerShare )
				{
					isShareEnable.set(mShareMenuItems.indexOf(mShareTitleAcerShare), false);
				}
				
				mShareMenuWindowHandler = new ShareMenuWindowHandler(mActivity, mButtonShare, mOnShareClickListener);
				mShareMenuWindowHandler.setItemList(mShareMenuItems, isShareEnable);
				mShareMenuWindowHandler.show();
			}
		});	
	}
	
	public void setMenu(Menu menu) {
		mMenu = menu;
	}

	public Menu getMenu() {
		return mMenu;
	}
	
	public void setCurrentSortingType( int type ) {
		mCurrentSortingType = type;
	}
	
	/**
	 * Redrawing the adapter re-runs isItemSelect, which moves the highlight to the new section.
	 */
	public void changeDrawerItemSelected( int sortingType ) {
		mCurrentSortingType = sortingType;
		mDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * The drawer, its list and the toggle must all exist in the activity layout. The DrawerLayout
	 * tag carries one Boolean from the click handler to onDrawerClosed, saying whether a new
	 * section must be loaded.
	 */
	private void initDrawer(
			AdapterView.OnItemClickListener drawerItemClickListener) {
		mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
		mLeftDrawer = mActivity.findViewById(R.id.left_drawer);
		mDrawerListView = (ListView) mActivity.findViewById(R.id.drawer_list);

		// Set the list's click listener
		mDrawerListView.setOnItemClickListener(drawerItemClickListener);

		// set data adapter
		mDrawerAdapter = new DrawerAdapterNew();
		mDrawerListView.setAdapter(mDrawerAdapter);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {

						DrawerItem item = mDrawerAdapter.getItemList().get(position);

						// Only account and item entries react. A click on a separator or a
						// category header leaves the drawer open.
						if (item.type == DrawerAdapterNew.TYPE_ACCOUNT
								|| item.type == DrawerAdapterNew.TYPE_ITEM) {
							
						    boolean bSignedInAcerCloud = Sys.isSignedInAcerCloud(mActivity.getApplicationContext());
							 
							// The account entry opens the welcome flow when not signed in, and the
							// settings dashboard otherwise. It never changes the section, so the
							// tag is set false.
							if(item.type == DrawerAdapterNew.TYPE_ACCOUNT) {
								// Click the account
								if ( !bSignedInAcerCloud) {
									mActivity.startWelcome(0);
								} 
								else {	
									Intent intent = new Intent();
						            intent.setClass(mActivity, SettingsDashboardActivity.class);	            
						            intent.putExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", 0);
						            mActivity.startActivity(intent);					            
								}
								
								mDrawerLayout.setTag(false);
							}
							else {
								// My Albums (2), shared-by-me (8) and share-with-me (7) need a
								// signed-in account and a cloud PC (999999 = none). Otherwise the
								// user is sent to sign-in or device connection and the section
								// stays as it is.
								if(!bSignedInAcerCloud || mActivity.getCloudPCId() == 999999L) {
									if(item.sortType == 2 
											|| item.sortType == 7 
											|| item.sortType == 8) {					 
										if(!bSignedInAcerCloud)
											mActivity.startWelcome(0);
										else
											 mActivity.startConnectDeviceActivity();
										
										mDrawerLayout.setTag(false);
										
										mDrawerLayout.closeDrawers();
										return;
									}
								}
								
								// A new section first leaves select mode through the cancel
								// button's listener. That button exists whenever select mode is
								// on, because showMultiSelectView found it. The section is loaded
								// only after the drawer closes.
								if (mCurrentSortingType != item.sortType) {
									if (isMultiSelect()) {
										mButtonCancel.performClick();
									}
									
									mCurrentSortingType = item.sortType;
									
									mDrawerLayout.setTag(true);
									mDrawerAdapter.notifyDataSetChanged();
								}else{
									mDrawerLayout.setTag(false);
								}
		
							}
							
							mDrawerLayout.closeDrawers();
						}

					}
				});
		
		mDrawerToggle = new ActionBarDrawerToggle(mActivity, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.string.app_name, /* "open drawer" description for accessibility */
		R.string.app_name /* "close drawer" description for accessibility */
		) {
			
			@Override
			public void onDrawerClosed(View view) {
				
				super.onDrawerClosed(view);
				// Reading the tag and resetting it to false makes each chosen section load once,
				// even if the drawer later closes again without a click.
				Boolean bOpenAlbum = (Boolean)mDrawerLayout.getTag();
				if (bOpenAlbum != null && bOpenAlbum) {
					bOpenAlbum = false;
					mDrawerLayout.setTag(bOpenAlbum);

					boolean bIsResetAlbums = false;
					boolean bDefaultSortAlphabet = true;

					// Sections 2, 7 and 8 reset album state with alphabetical default sorting. Any
					// other section passes false for both.
					if ( mCurrentSortingType == 2 || mCurrentSortingType == 7 || mCurrentSortingType == 8 ) {
						bDefaultSortAlphabet = true;
						bIsResetAlbums = true;						
					} else{
						bDefaultSortAlphabet = false;						
					}

					mActivity.drawerSelectItem( mCurrentSortingType );
					mActivity.resetFilters(bIsResetAlbums, false, bDefaultSortAlphabet);
				}				
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mActionBar.setHomeButtonEnabled(true);
	}

	public void setPremiumServiceStatus( boolean bIsPremiumPurchased ) {
		mIsPremiumPurchased = bIsPremiumPurchased;
		
		if (mMenu != null && mMenu.size() == 0) {
		}
	}

	/**
	 * The dialog is resized to 90% of the display on each change. Example: 1080 by 1920 gives 972
	 * by 1728.
	 */
	public void onConfigureChange( Configuration newConfig ) {
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		} 
				
		if (mPremiumDialog != null) {
						
	        Window dialogWindow = mPremiumDialog.getWindow();
	        dialogWindow.setGravity(Gravity.CENTER);
	        WindowManager m = mActivity.getWindowManager();
	        Display d = m.getDefaultDisplay();
	        WindowManager.LayoutParams p = dialogWindow.getAttributes(); 
	        p.height = (int) (d.getHeight() * 0.9);
	        p.width = (int) (d.getWidth() * 0.9); 
	        dialogWindow.setAttributes(p);
		}
	}

	public void onActivityPostCreate() {
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	/**
	 * Returns true when the toggle handled the item, for example the home button opening the
	 * drawer. With no toggle it reports every item as handled.
	 */
	public boolean onOptionsItemSelected( MenuItem item ) {
	   return (mDrawerToggle != null) 
				? mDrawerToggle.onOptionsItemSelected(item) 
				: true;
	}
	
	public void showDrawer(){		
		if ( mDrawerLayout.isDrawerOpen(mLeftDrawer)) {
			mDrawerLayout.closeDrawer(mLeftDrawer);
		} else {
			mDrawerLayout.openDrawer(mLeftDrawer);
		} 	   
		
	}	
	/**
	 * Returns true only when it closed the drawer, so a caller can use the return value to consume
	 * a back press.
	 */
	public boolean closeDrawerIfOpened() {
		boolean bRet = false;	
       if (mDrawerLayout.isDrawerOpen(mLeftDrawer)) {
        	mDrawerLayout.closeDrawer(mLeftDrawer);
        	bRet = true;
        } 	   
        
        return bRet;
	}

	public void setDrawerTitle( String title ) {
		if (mDrawerAdapter != null) {
			mDrawerAdapter.setDrawerTitle(title);
		}
	}
	
	/**
	 * One drawer row. type picks the behaviour and layoutRedId the layout. sortType is the section
	 * id compared with mCurrentSortingType, and the title and icons are resource ids, with 0
	 * meaning unset.
	 */
	class DrawerItem {
		int layoutRedId;
		public int type;
		public int title;
		public int iconNormal;
		public int iconPress;
		
		public int sortType;
	}
	
	class DrawerAdapterNew extends BaseAdapter {
		public static final int TYPE_ACCOUNT = 0;
		public static final int TYPE_SEPERATOR = 1;
		public static final int TYPE_CATEGORY = 2;
		public static final int TYPE_ITEM = 3;
		
		/**
		 * getCount returns this constant rather than the list size. It matches the 12 entries
		 * built in the constructor and must change whenever an entry is added or removed.
		 */
		private static final int DRAWER_ITEM_COUNT = 12;
		
		LayoutInflater mInflater;
		ArrayList<DrawerItem> mItemList = new ArrayList<DrawerItem>();
		String mAccount;
		
		/**
		 * Order matters: click handling reads entries by list position. Account is row 0, and
		 * section ids are 1 for all photos, 2 for my albums, 8 for shared by me, 7 for share with
		 * me, 9 for settings and 10 for help.
		 */
		public DrawerAdapterNew() {
			super();
			
			mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			DrawerItem item = new DrawerItem();
			item.type = TYPE_ACCOUNT;
			item.layoutRedId = R.layout.drawer_content_storage;
			mItemList.add(item);
			
			item = new DrawerItem();
			item.type = TYPE_SEPERATOR;
			item.layoutRedId = R.layout.drawer_seperator;
			mItemList.add(item);

			item = new DrawerItem();
			item.type = TYPE_CATEGORY;
			item.title = R.string.my_photos;
			item.layoutRedId = R.layout.drawer_title;
			mItemList.add(item);

			item = new DrawerItem();
			item.type = TYPE_ITEM;
			item.sortType = 1;
			item.title = R.string.drawer_title_all_photos;
			item.iconNormal = R.drawable.sel_drawer_allphoto;
			item.iconPress = R.drawable.ico_drawer_all_f;
			item.layoutRedId = R.layout.drawer_content;
		    mItemList.add(item);
		    
		    item = new DrawerItem();
		    item.type = TYPE_ITEM;
		    item.sortType = 2;
		    item.title = R.string.drawer_title_my_albums;
		    item.iconNormal = R.drawable.sel_drawer_album;
		    item.iconPress = R.drawable.ico_drawer_albums_f;
		    item.layoutRedId = R.layout.drawer_content;
		    mItemList.add(item);
		    

		    item = new DrawerItem();
			item.type = TYPE_SEPERATOR;
			item.layoutRedId = R.layout.drawer_seperator;
			mItemList.add(item);

			item = new DrawerItem();
			item.type = TYPE_CATEGORY;
			item.title = R.string.shared_photos;
			item.layoutRedId = R.layout.drawer_title;
			mItemList.add(item);

			item = new DrawerItem();
			item.type = TYPE_ITEM;
			item.sortType = 8;
			item.title = R.string.str_share_by_me;
			item.iconNormal = R.drawable.sel_drawer_shared;
			item.iconPress = R.drawable.ico_drawer_shared_f;
			item.layoutRedId = R.layout.drawer_content;
			mItemList.add(item);
			
			item = new DrawerItem();
			item.type = TYPE_ITEM;
			item.sortType = 7;
			item.title = R.string.drawer_title_share_with_me;
			item.iconNormal = R.drawable.sel_drawer_shared;
			item.iconPress = R.drawable.ico_drawer_shared_f;
			item.layoutRedId = R.layout.drawer_content;
			mItemList.add(item);

			item = new DrawerItem();
			item.type = TYPE_SEPERATOR;
			item.layoutRedId = R.layout.drawer_seperator;
			mItemList.add(item);
			
			item = new DrawerItem();
			item.type = TYPE_ITEM;
			item.sortType = 9;
			item.title = R.string.pref_title;
			item.iconNormal = R.drawable.sel_drawer_settings;
			item.iconPress = R.drawable.sel_drawer_settings;
			item.layoutRedId = R.layout.drawer_content;
			mItemList.add(item);
			
			item = new DrawerItem();
			item.type = TYPE_ITEM;
			item.sortType = 10;
			item.title = R.string.help;
			item.iconNormal = R.drawable.sel_drawer_help;
			item.iconPress = R.drawable.sel_drawer_help;
			item.layoutRedId = R.layout.drawer_content;
			mItemList.add(item);
		}
		
		/**
		 * Sets the text of the account row and redraws the list.
		 */
		public void setDrawerTitle(String title) {
			mAccount = title;
			notifyDataSetChanged();
		}

		public ArrayList<DrawerItem> getItemList() {
			return mItemList;
		}

		@Override
		public int getCount() {
			return DRAWER_ITEM_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return mItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		class Holder {
			int type;
			TextView text;
			ImageView img;
		}

		/**
		 * Separator, category and item rows use different layouts, so the holder keeps its row's
		 * type together with its views.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DrawerItem item = mItemList.get(position);

			boolean bInflate = true;
			
			if (convertView != null) {
				Holder holder = (Holder) convertView.getTag();
				if (holder.type != item.type) {
					bInflate = true;
				}
			}
			
			Holder holder = null;
			
			if (bInflate) {
				convertView = mInflater.inflate(item.layoutRedId, null);
			
				holder = new Holder();

				// A layout without the title or icon view leaves that holder field null, which is
				// why every use below checks for null and for a title id above 0.
				holder.text = (TextView) convertView
						.findViewById(R.id.drawer_content_title);
				holder.img = (ImageView) convertView
						.findViewById(R.id.drawer_image);

				convertView.setTag(holder);
			} 
			else {
				holder = (Holder) convertView.getTag();
			}
			
			holder.type = item.type;
			
			if (item.type == TYPE_ACCOUNT) {
				if(mAccount != null){
					holder.text.setText(mAccount);
					}
				  
				convertView.setBackgroundResource(R.drawable.sel_drawer_item_bg);		  
			} else if (item.type == TYPE_SEPERATOR || item.type == TYPE_CATEGORY) {
				convertView.setOnClickListener(null);
				if(holder.text != null && item.title > 0){
					holder.text.setText(item.title);					
				}
				
				return convertView;
			} else if (item.type == TYPE_ITEM) {
				if(holder.text != null && item.title > 0){
					holder.text.setText(item.title);					
				}
				convertView.setEnabled(true);
				convertView.setBackgroundResource(R.drawable.sel_drawer_item_bg);
				
			}
			
			// The selected row gets the plain highlight background, the pressed icon and white
			// text. Other rows show the normal icon.
			boolean isSelect = isItemSelect(item);

			if (isSelect) {
				// highlight the selected item
				convertView.setBackgroundResource(R.color.drawer_item_bg_n);
				
				if(holder.img != null && item.iconPress > 0){
					holder.img.setImageResource(item.iconPress);
				}

				if(holder.text != null){
					holder.text.setTextColor(Color.WHITE);
				}
			}
			else{
				if(holder.img != null && item.iconPress > 0){
					holder.img.setImageResource(item.iconNormal);
				}
			}

			return convertView;
		}

		/**
		 * Section 4 is an album view: the row is highlighted by data source, so source 2 marks my
		 * albums, 10 marks shared by me and 9 marks share with me. Elsewhere only sections 1, 2, 7
		 * and 8 can be highlighted, so with section 9 no row is marked.
		 */
		private boolean isItemSelect(DrawerItem item) {
			if (mCurrentSortingType == 4) {
				// inside an album: highlight the drawer entry matching the album's source
				Fragment currentFragment = FragComponent.getTopFragment();
				int source = 0;
				if (currentFragment instanceof CloudPhotoItemFrag) {
					source = ((CloudPhotoItemFrag) currentFragment)
							.getDataSource();

				}

				return (source == 2 && item.sortType == 2)
						|| (source == 10 && item.sortType == 8)
						|| (source == 9 && item.sortType == 7);
			} else {
                return (mCurrentSortingType == item.sortType)
                        && (mCurrentSortingType == 1
                        || mCurrentSortingType == 2
                        || mCurrentSortingType == 8
                        || mCurrentSortingType == 7);
			}
		}
	}
	
    /**
     * Tells the entries apart by comparing the clicked row's title with the two stored titles. The
     * first goes to item 31 and the other to the share item 7, and the popup is dismissed in
     * either case.
     */
    private View.OnClickListener mOnShareClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	String currentTitle = ((TextView)v.findViewById(R.id.txtTitle)).getText().toString();

        	if (currentTitle.equals(mShareTitleAcerShare)) {
        		FragComponent.getTopFragment().onOptionsItemSelected(mMenu.findItem(31));
			} else if (currentTitle.equals(mShareTitleOtherShare)) {
				FragComponent.getTopFragment().onOptionsItemSelected(mMenu.findItem(7));
			} 

			mShareMenuWindowHandler.dismiss();
        }
    };
    
	/**
	 * Shows the sort item opposite to the current sort string on a CloudPhotoItemFrag when show is
	 * true, and hides the other one. A null or unmatched string changes nothing.
	 */
	private void updateSortFilter(boolean show){
		
        String filterString = mActivity.mCurrentSortString;
		
        Fragment curFrag = FragComponent.getTopFragment();

		if (curFrag instanceof CloudPhotoItemFrag) {
			
			if (filterString != null)				
			{
				if (filterString.equals(mActivity.getString(R.string.filter_new_to_old))) {
					mMenu.findItem(38).setVisible(false);
					mMenu.findItem(37).setVisible(show);
				} else if (filterString.equals(mActivity.getString(R.string.filter_old_to_new))){
					mMenu.findItem(38).setVisible(show);
					mMenu.findItem(37).setVisible(false);					
				}
			}			
		}
	}
}
