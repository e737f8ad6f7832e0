/*
 * Lists date filter labels, showing each string in a row with a "next" indicator and putting the
 * same click listener on every row. The indicator follows mShowIndicator, except that row 0 always
 * hides it when its text equals the filter_any_date string.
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

import java.util.ArrayList;

public class DateFilterAdapter extends BaseAdapter {

    private ArrayList<String> mAdapterList;
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private View.OnClickListener mDateClickListener;
    private boolean mShowIndicator = true;

    public class ViewHolder {
        TextView DateText;
        ImageView indicatorNext;
    }

    public DateFilterAdapter(Context context,ArrayList<String> arrayList,View.OnClickListener dateClickListener) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapterList = arrayList;
        mDateClickListener = dateClickListener;
    }

    /**
     * Takes effect on the next getView, because the listener is reattached to the row each time it
     * is bound.
     */
    public void setClickListener(View.OnClickListener dateClickListener){
        mDateClickListener = dateClickListener;
    }
    
    @Override
    public int getCount() {
        return mAdapterList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAdapterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does not notify the list, so visible rows change only when they are bound again.
     */
    public void showIndicator(boolean bShowIndicator)
    {
    	mShowIndicator = bShowIndicator;
    }
    
    @Override
    public View getView(int position, View in_v, ViewGroup vg) {

        View v = in_v;
        ViewHolder vh = null;
        if(v == null)
        {
            v = mInflater.inflate(
                    R.layout.date_filter_menu,
                    null);
            vh = new ViewHolder();
            vh.DateText = (TextView) v.findViewById(R.id.id_date_text);
            vh.indicatorNext = (ImageView) v.findViewById(R.id.id_indicator_next);
            v.setTag(vh);
        }
        else
            vh = (ViewHolder)v.getTag();

        String date = mAdapterList.get(position);
        vh.DateText.setText(date);
        
        updateView(vh,position);

        // The whole row gets the listener and receives the row view as its argument, not the
        // position.
        v.setOnClickListener(mDateClickListener);
        return v;
    }

    /**
     * Reads the label back from the TextView that getView has just filled; row 0 hides the
     * indicator only on an exact, case-sensitive match with filter_any_date.
     */
    private void updateView(ViewHolder vh,int position) {
    	if ( position == 0)
    	{
	    	String str = (String) vh.DateText.getText();
	    	if(str.compareTo(mContext.getString(R.string.filter_any_date)) == 0 )
	    		vh.indicatorNext.setVisibility(View.GONE);
	    	else
	    	{
	    		if ( mShowIndicator )
	    			vh.indicatorNext.setVisibility(View.VISIBLE);
	    		else
	    			vh.indicatorNext.setVisibility(View.GONE);
	    	}
    	}
    	else
    	{
    		if ( mShowIndicator )
    			vh.indicatorNext.setVisibility(View.VISIBLE);
    		else
    			vh.indicatorNext.setVisibility(View.GONE);
    	}
    	    	
    }
}
