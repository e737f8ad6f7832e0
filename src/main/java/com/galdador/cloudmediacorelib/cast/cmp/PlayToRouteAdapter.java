/*
 * Backs the route picker list: it keeps route snapshots in display order and binds each one to a
 * row with a title and subtitle. mItems holds the sorted rows and mItemMap indexes the same
 * objects by route id, so adding and removing must update both to keep them in step. Each accepted
 * add, and each updateRoute call, re-sorts with DeviceTypeComparator. getView also records the
 * position of the selected route for getSelectedItemIndex.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.cloudmediacorelib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PlayToRouteAdapter extends BaseAdapter {

    private static final String TAG = PlayToRouteAdapter.class.getSimpleName();
    private final ArrayList<PacrelableRouteInfo> mItems = new ArrayList<PacrelableRouteInfo>();
    private final HashMap<String, PacrelableRouteInfo> mItemMap = new HashMap<String, PacrelableRouteInfo>();
    
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Position of the last selected row bound by getView; it starts at 0 and is not reset when the
     * list changes.
     */
    private int mSelectedIdx = 0;
    
    public PlayToRouteAdapter(Context context) {
        mContext = context;
        // Cache layout inflater for reuse
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
   
    public void clearList() {
        mItems.clear();
        notifyDataSetChanged();
        mItemMap.clear();
    }
    
    /**
     * A duplicate id is ignored with a warning, keeping the first snapshot. The list is re-sorted
     * on every add; when needToUpdateUI is false the view is not refreshed, so a caller adding in
     * bulk should call updateRoute afterwards.
     */
    public void addDevice(PacrelableRouteInfo info, boolean needToUpdateUI) {
        if (mItemMap.containsKey(info.getId())) {
            L.w(TAG, "already added route: " + info.getName() + ", id: " + info.getId());
            return;
        }
        
        mItemMap.put(info.getId(), info);
        mItems.add(info);
        Collections.sort(mItems, new DeviceTypeComparator());
        
        if (needToUpdateUI) {
            notifyDataSetChanged();
        }
    }
    
    /**
     * Looks up the stored snapshot by id, so any object with the same id removes the entry; an
     * empty or unknown id does nothing.
     */
    public void removeDevice(PacrelableRouteInfo inforamtion) {
        String id = inforamtion.getId();
        L.i(TAG, "device id: " + id);
        
        if (TextUtils.isEmpty(id)) {
            L.w(TAG, "id is empty");
            return;
        }
        
        PacrelableRouteInfo info = mItemMap.get(id);
        if (null != info) {
            mItems.remove(info);
            notifyDataSetChanged();
            mItemMap.remove(id);
            L.i(TAG, "remove route: " + inforamtion.getName() + ", id: " + inforamtion.getId());
        }
    }
    
    /**
     * Re-sorts and refreshes, for use after route flags change in place (for example through
     * setSelected or setEnabled), since the sort order depends on those flags.
     */
    public void updateRoute() {
        Collections.sort(mItems, new DeviceTypeComparator());
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }

    /**
     * Every row reports id 0, so row ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Caches the two TextViews in the row's tag so reused rows skip repeated findViewById calls.
     */
    private class ViewHolder {
        public TextView title, subtitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.route_pick_list_item, null /*root*/);
        }

        // Check if a view holder is associated with this view
        holder = (ViewHolder) convertView.getTag();
        // The tag is checked separately from inflation, so a recycled view without a holder still
        // gets one.
        if (holder == null) {
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            convertView.setTag(holder);
        }
        
        final PacrelableRouteInfo device = mItems.get(position);
        // The selected row uses the pressed background with white text and is disabled.
        if (device.isSelected()) {
            convertView.setBackgroundResource(R.drawable.ic_listview_press_bg);
            convertView.setEnabled(false);
            holder.title.setTextColor(Color.WHITE);
            holder.subtitle.setTextColor(Color.WHITE);
            mSelectedIdx = position;
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
            holder.title.setTextColor(mContext.getResources().getColorStateList(R.color.sel_listitem_main_text_color));
            holder.subtitle.setTextColor(mContext.getResources().getColorStateList(R.color.sel_listitem_sub_text_color));
            // Other rows are disabled only when the route is both disabled and not the default, so
            // the default route's row stays enabled.
            if (!device.isEnabled() && !device.isDefault()) {
                convertView.setEnabled(false);
            } else {
                convertView.setEnabled(true);
            }
        }
        // The default route shows a fixed string resource instead of its own name.
        if (device.isDefault()) {
            holder.title.setText(R.string.title_default_route);
        } else {
            holder.title.setText(device.getName());
        }
        
        
        // Route type 2 shows the Digital Media Renderer label, others their description
        if (device.getRouteType() == 2) {
            holder.subtitle.setText(R.string.title_digital_media_renderer);
        } else {
            holder.subtitle.setText(device.getDescription());
        }

        return convertView;
    }
    
    /**
     * Orders nulls first, then default before non-default, enabled before disabled, lower route
     * type before higher, and finally by name. For example, an enabled type-1 route sorts before
     * an enabled type-2 route, and a disabled default route still sorts first.
     */
    private class DeviceTypeComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhsObj, Object rhsObj) {
            final PacrelableRouteInfo lhs = (PacrelableRouteInfo)lhsObj;
            final PacrelableRouteInfo rhs = (PacrelableRouteInfo)rhsObj;
            
            if (lhs != null && rhs == null) {
                return 1;
            } else if (lhs == null && rhs != null) {
                return -1;
            } else if (lhs == null && rhs == null) {
                return 0;
            }
            
            if (lhs.isDefault() && !rhs.isDefault()) {
                return -1;
            } else if (!lhs.isDefault() && rhs.isDefault()) {
                return 1;
            }
            
            if (lhs.isEnabled() && !rhs.isEnabled()) {
                return -1;
            } else if (!lhs.isEnabled() && rhs.isEnabled()) {
                return 1;
            }
            
            final int lhsType = lhs.getRouteType();
            final int rhsType = rhs.getRouteType();
            final String lhsName = lhs.getName();
            final String rhsName = rhs.getName();
            
            if (lhsType != rhsType) {
                // Negative when lhs has the lower type, so lower types come first; for example, 1
                // - 2 = -1.
                return lhsType - rhsType;
            } else {
                return compareDeviceName(lhsName, rhsName);
            }
        }
        
        /**
         * Null names sort before any name; otherwise String.compareTo compares case-sensitively,
         * so "Zeta" sorts before "alpha".
         */
        private int compareDeviceName(String lhs, String rhs) {
            if (lhs != null && rhs == null) {
                return 1;
            } else if (lhs == null && rhs != null) {
                return -1;
            } else if (lhs == null && rhs == null) {
                return 0;
            }
            
            return lhs.compareTo(rhs);
        }
    }

    /**
     * Reflects only rows that getView has bound, so after sorting or removal it can lag until the
     * list redraws.
     */
    public int getSelectedItemIndex() {
        return mSelectedIdx;
    }
}
