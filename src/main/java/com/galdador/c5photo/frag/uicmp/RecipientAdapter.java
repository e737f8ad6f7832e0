/*
 * Shows a header row followed by one row per recipient name. Row 0 formats the recipient count
 * into the current_recipients string, and every later position reads mRecipients at position minus
 * one, which getCount and getItem share. setRecipientItem copies the given names into the
 * adapter's own list.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdador.c5photo.R;

import java.util.ArrayList;
import java.util.List;

public class RecipientAdapter extends BaseAdapter{
	public static final int TITLE_ITEM = 0;
	public static final int RECIPIENT_ITEM = 1;
	private final LayoutInflater mInflater;
	private final Context mContext;
	private List<String>mRecipients = new ArrayList<String>();
	public RecipientAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return mRecipients.size()+1;
	}
	
	@Override
	public Object getItem(int position) {
		Object object = null;
		// The header at position 0 has no backing item and returns null.
		if(position>0){
			object = mRecipients.get(position-1);
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		if(position==0){
			rowView = mInflater.inflate(R.layout.acer_share_change_recipient_title, null);
			int recipientCounts;
			if(mRecipients == null || mRecipients.size() < 0){
				recipientCounts = 0;
			}else{
				recipientCounts = mRecipients.size();
			}
			String title = mContext.getString(R.string.current_recipients,recipientCounts);
			TextView textView = (TextView)rowView.findViewById(R.id.list_title);
			textView.setText(title);
		}else{
			rowView = mInflater.inflate(R.layout.acer_share_change_recipient_item, null);
			TextView textView = (TextView)rowView.findViewById(R.id.recipient_name);
			textView.setText(mRecipients.get(position-1));
		}
		return rowView;
	}
	
	public void setRecipientItem(List<String>names){
		// Clearing and re-adding keeps the same list object while replacing its contents with the
		// given names.
		mRecipients.clear();
		mRecipients.addAll(names);
	}
	
}
