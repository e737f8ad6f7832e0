/*
 * Suggests share recipients by filtering a contact list on a typed prefix. mContactsInfo is the
 * full list; a ContactFilter builds two parallel lists from it, the display strings in
 * mTempContacts and the matching items in mTempContactsInfo, which share indices. Once a filter
 * result has been published, getCount and getItem work on the filtered lists, and getView writes
 * the display string at the same index into the row's name text.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.util.ShareDBManager;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements Filterable {
    private List<ShareDBManager.RecipientListDBManager.AcerShareListItem>  mContactsInfo = null;
    private List<ShareDBManager.RecipientListDBManager.AcerShareListItem>  mTempContactsInfo = null;
    /**
     * Parallel to mTempContactsInfo: entry i is the display text of item i there.
     */
    private List<String> mTempContacts = null;
    private LayoutInflater mInflater;
    private Filter mFilter;

    public ContactsAdapter(Context context, List<ShareDBManager.RecipientListDBManager.AcerShareListItem>  ContactsInfo) {
        mInflater = LayoutInflater.from(context);
        mContactsInfo = ContactsInfo;
    }

    /**
     * Only swaps the source list; it does not notify observers or refilter, so the current
     * filtered lists stay until the next filter runs.
     */
    public void updateList(List<ShareDBManager.RecipientListDBManager.AcerShareListItem> ContactsInfo){
        mContactsInfo=ContactsInfo;
    }


    @Override
    public int getCount() {
        // Until a filter has published results, the count is the size of the full list.
        if(mTempContactsInfo!=null)
         return mTempContactsInfo.size();
        else
         return mContactsInfo.size();
    }

    @Override
    public ShareDBManager.RecipientListDBManager.AcerShareListItem getItem(int position) {
        // Indexes the filtered list, so it relies on a filter result having been published first.
        return mTempContactsInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        if(mFilter == null){
            mFilter = new ContactFilter();
        }
        return mFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.contact_list, null);
            viewTag = new ViewTag(
                    (TextView) convertView.findViewById(R.id.name),
                    (TextView) convertView.findViewById(R.id.email));
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }
        if(mTempContacts != null && mTempContacts.size() > 0){
            viewTag.name.setText(mTempContacts.get(position));
        }
        return convertView;
    }

    class ViewTag {
        ImageView icon;
        TextView name;
        TextView email;
        public ViewTag(TextView name, TextView email) {
            this.name = name;
            this.email = email;
        }
    }

    class ContactFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem>  tempInfo = new ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem>();
            ArrayList<String> temp = new ArrayList<String>();

            // A null or empty constraint leaves result.values null and the count 0, so
            // publishResults keeps the previous lists and invalidates the data set.
            if (constraint != null && constraint.length() > 0) {
                for (int i = 0; i < mContactsInfo.size(); i++) {
                    String tempContactName = mContactsInfo.get(i).name;
                    String tempContactEmail = mContactsInfo.get(i).email;
                    boolean checkName=false;
                    // The match is a case-insensitive prefix test on name or email, so "jo"
                    // matches the name "Joan" or an email starting with "JO"; a contact with a
                    // null email never matches, even by name.
                    if(tempContactEmail!= null) {
                        boolean checkEmail = tempContactEmail.toLowerCase()
                                .startsWith(constraint.toString().toLowerCase());
                        if(tempContactName != null) {
                            checkName = tempContactName.toLowerCase()
                                    .startsWith(constraint.toString().toLowerCase());
                        }
                        if (checkName || checkEmail) {
                            // Both lists are appended together, keeping their indices aligned.
                            temp.add(mContactsInfo.get(i).getDisplayContactInfo());
                            tempInfo.add(mContactsInfo.get(i));
                        }
                    }
                }
                // Filter runs performFiltering on a worker thread, so both lists are handed to
                // publishResults and replaced on the UI thread.
                result.values = new Object[]{temp, tempInfo};
                result.count = temp.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Object[] values = (Object[]) results.values;
            List<String> tempList = values != null ? (List<String>) values[0] : null;
            if(tempList != null){
                mTempContacts = (List<String>) tempList;
                mTempContactsInfo = (List<ShareDBManager.RecipientListDBManager.AcerShareListItem>) values[1];
            }
            // An empty result calls notifyDataSetInvalidated rather than notifyDataSetChanged.
            if(results != null && results.count > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }
    }
}
