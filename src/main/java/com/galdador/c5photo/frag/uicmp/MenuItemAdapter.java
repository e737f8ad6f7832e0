package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdador.c5photo.R;

import java.util.ArrayList;

/**
 * Rows of the share popup (ShareMenuWindowHandler). Each row is the given layout with its title
 * in txtTitle. A tap on an enabled row goes to the click listener with the row view, which reads
 * the title back from txtTitle to tell the entries apart.
 */
public class MenuItemAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int mLayoutResId;
    private final ArrayList<MenuListItem> mItemList;
    private final View.OnClickListener mOnClickListener;

    public MenuItemAdapter(Context context, int layoutResId, ArrayList<MenuListItem> itemList,
            View.OnClickListener onClickListener) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutResId = layoutResId;
        mItemList = itemList != null ? itemList : new ArrayList<MenuListItem>();
        mOnClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public MenuListItem getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return mItemList.get(position).getEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
        }
        MenuListItem item = mItemList.get(position);

        TextView title = (TextView) view.findViewById(R.id.txtTitle);
        if (title != null) {
            title.setText(item.getTitle());
            title.setEnabled(item.getEnabled());
        }
        view.setEnabled(item.getEnabled());
        view.setOnClickListener(item.getEnabled() ? mOnClickListener : null);
        view.setClickable(item.getEnabled());
        return view;
    }
}
