/*
 * Builds one list mixing a recent-recipients section with a shared-album section. Positions are
 * mapped to row kinds by getItemTypeByIndex, and getItem and getView subtract section offsets to
 * index mContactsInfo or mSharedAlbumList. setRecipients, setAlbumList and setOnlyRecepient set
 * the counts and flag that getCount reads, so they need to run before the list asks for rows. Each
 * getView call inflates a fresh row and tags it with a ViewTag carrying its row kind and widgets.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.util.ShareDBManager;

import java.util.List;

public class RecentAlbumAdapter extends BaseAdapter{
		
	/*handle the recipients and album list*/	
	private Context mContext;
	private List<ShareDBManager.RecipientListDBManager.AcerShareListItem> mContactsInfo;
	private List<AdapterAlbumItem> mSharedAlbumList;
	private int mRecipientCount = 0;
	private int mShareAlbumCount = 0;	
	/**
	 * Two title rows in total, one heading each section (mTitleOffset), plus one create-album row
	 * (mCreateAlbumOffset).
	 */
	private int mTitleCount = 2;
	private int mTitleOffset = 1;
	private int mCreateAlbumOffset = 1;	
	private final LayoutInflater mInflater;
	private boolean mOnlyRecepient;
	 
	public static final int TITLE_ITEM = 0;
	public static final int RECIPIENT_ITEM = 1;
	public static final int TITLE_ALBUM_ITEM = 2;
	public static final int CREATE_ALBUM_ITEM = 3;
	public static final int ALBUM_ITEM = 4;
	
	public RecentAlbumAdapter(Context context){
		mInflater = LayoutInflater.from(context);
		mContext = context;		
	}
	
	@Override
	public int getCount() {
		int itemCount = 0;
		if(mRecipientCount > 0){		
			itemCount += mRecipientCount+mTitleOffset;			
		}

		if(mShareAlbumCount > 0){
			itemCount += mShareAlbumCount;			
		}
		
		if(!mOnlyRecepient){
			itemCount += (mTitleOffset+mCreateAlbumOffset);			
		}
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		Object object = null;
		// Despite its name, createAlbumPos ends up as the first album row: 2 recipients give 2 + 2
		// + 1 = 5, and no recipients give 1 + 1 = 2.
		int createAlbumPos = 0;					
		if(mRecipientCount > 0){
			createAlbumPos = mRecipientCount+mTitleCount+mCreateAlbumOffset;			
		}else{
			createAlbumPos = mTitleOffset+mCreateAlbumOffset;				
		}
		
		// Title, album-title and create rows fall through both branches and return null.
		if(position > 0 && position < mRecipientCount+mTitleOffset){
			object = mContactsInfo.get(position-mTitleOffset);															
		}else if(position >= createAlbumPos){
			object = mSharedAlbumList.get(position-createAlbumPos);				
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int itemType = getItemTypeByIndex(position);
		final View rowView;
		switch(itemType){
			case TITLE_ITEM:
				rowView = mInflater.inflate(R.layout.acer_share_title_item, null);				
				TextView textViewTitle = (TextView) rowView.findViewById(R.id.list_title);
				textViewTitle.setText(mContext.getText(R.string.recent_recipients));
				ViewTag viewTagTitle = new ViewTag(TITLE_ITEM, textViewTitle);
				rowView.setTag(viewTagTitle);	
			break;
			
			case RECIPIENT_ITEM:
				rowView = mInflater.inflate(R.layout.acer_share_recipient_item, null);
				TextView textViewName = (TextView) rowView.findViewById(R.id.recipient_name);
				// The recipient's email is the shown text; position 1 maps to list index 0 because
				// of the title row.
				textViewName.setText(mContactsInfo.get(position-mTitleOffset).email);
				ViewTag viewTagName = new ViewTag(RECIPIENT_ITEM, textViewName);
				rowView.setTag(viewTagName);	
			break;
			
			case TITLE_ALBUM_ITEM:
				rowView = mInflater.inflate(R.layout.acer_share_title_item, null);				
				TextView textViewTitleAlbum = (TextView) rowView.findViewById(R.id.list_title);
				textViewTitleAlbum.setText(mContext.getText(R.string.add_to_share_album));
				ViewTag viewTagTitleAlbum = new ViewTag(TITLE_ALBUM_ITEM, textViewTitleAlbum);
				rowView.setTag(viewTagTitleAlbum);	
			break;
			
			case CREATE_ALBUM_ITEM:
				rowView = mInflater.inflate(R.layout.acer_share_create_album_item, null);
				TextView textViewCreateAlbum = (TextView) rowView.findViewById(R.id.create_album);
				ViewTag viewTagCreateAlbum = new ViewTag(CREATE_ALBUM_ITEM, textViewCreateAlbum);
				rowView.setTag(viewTagCreateAlbum);	
			break;
			
			case ALBUM_ITEM:
				rowView = mInflater.inflate(R.layout.acer_share_album_item, null);				
				TextView textViewAlbumTitle = (TextView) rowView.findViewById(R.id.album_title);
				TextView textViewAlbumRecipients = (TextView) rowView.findViewById(R.id.album_recipients);				
				ImageView albumCheck = (ImageView) rowView.findViewById(R.id.album_check);
				
				// Same first-album-row calculation as getItem, so both map a position to the same
				// album.
				int createAlbumPos = 0;					
				if(mRecipientCount > 0){
					createAlbumPos = mRecipientCount+mTitleCount+mCreateAlbumOffset;			
				}else{
					createAlbumPos = mTitleOffset+mCreateAlbumOffset;				
				}				
				
				AdapterAlbumItem albumItem = mSharedAlbumList.get(position - createAlbumPos);				
				textViewAlbumTitle.setText(albumItem.name);	
				// Drops the first and last characters, the brackets of the standard collection
				// format, so a list printing as [a, b] shows as a, b.
				String recipientInfo = albumItem.getRecipientList().toString();				
				textViewAlbumRecipients.setText(recipientInfo.substring(1, recipientInfo.length()-1));
				albumCheck.setSelected(albumItem.checked);
				
				ViewTag viewTagAlbumItem = new ViewTag(ALBUM_ITEM, textViewAlbumTitle, albumCheck, textViewAlbumRecipients);
				rowView.setTag(viewTagAlbumItem);
				
			break;
			default:
				rowView = convertView;				
			break;
		}			
		return rowView;			
	}
	
	public void setRecipients(List<ShareDBManager.RecipientListDBManager.AcerShareListItem> info){
		// A null argument leaves the previous list and count in place; the count is the size at
		// this call, so later changes to the list are not seen until it is set again.
		if(info != null){
			mRecipientCount = info.size();	
			mContactsInfo = info;
		}		
	}
	
	public void setAlbumList(List<AdapterAlbumItem> albumList){
		if(albumList != null){
			mSharedAlbumList = albumList;
			mShareAlbumCount = mSharedAlbumList.size();
		}		
	}
	
	private int getItemTypeByIndex(int index){
		// Index 0 is compared with TITLE_ITEM, whose value is 0; with 2 recipients, index 3 is the
		// album title, 4 the create row and 5 onward albums.
		int itemType = TITLE_ALBUM_ITEM;
		
		if(mRecipientCount > 0){
			if(index==TITLE_ITEM){
				itemType = TITLE_ITEM;
			}else if(index < mTitleOffset+mRecipientCount){
				itemType = RECIPIENT_ITEM;			
			}else if(index==mTitleOffset+mRecipientCount){
				itemType = TITLE_ALBUM_ITEM;
			}else if(index==(mTitleOffset+mRecipientCount+mTitleOffset)){
				itemType = CREATE_ALBUM_ITEM;
			}else{
				itemType = ALBUM_ITEM;					
			}			
		}else{
			// Without recipients the album title takes row 0 and the create row takes row 1.
			if(index==TITLE_ITEM){
				itemType = TITLE_ALBUM_ITEM;
			}else if(index==mTitleOffset){  //create album
				itemType = CREATE_ALBUM_ITEM;
			}else{
				itemType = ALBUM_ITEM;					
			}			
		}		
		return itemType;
	}
	
	
	
	/**
	 * Holds a row's kind and the widgets found in it; each constructor fills a different subset of
	 * fields, matching the row layouts built in getView.
	 */
	public class ViewTag {
		public int itemType;
		public TextView name;
		public TextView email;
		public ImageView checkBox;
		public TextView recipients;
		
		public ViewTag(int type, TextView textView1, TextView textView2){
			itemType = type;
			name = textView1;
			email = textView2;
		}
		
		public ViewTag(int type, TextView textView1){
			itemType = type;
			name = textView1;
		}
		
		public ViewTag(int type, TextView textView1, ImageView imageView1, TextView textView2){
			itemType = type;
			name = textView1;
			checkBox = imageView1;
			recipients = textView2;			
		}
	}

	public void setOnlyRecepient(boolean isOnlyRecepient) {
		mOnlyRecepient = isOnlyRecepient;
	}
}
