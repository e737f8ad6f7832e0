/*
 * Builds a dialog for choosing where to share: it asks the package manager for the activities that
 * accept a send intent of the given MIME type and lists each with its icon and label. The
 * constructor does all the setup, from the custom view to the adapter and click listener, so the
 * caller only shows the result. Choosing an entry only logs its position.
 */
package com.galdador.cloudmediacorelib.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.cloudmediacorelib.R;

import java.util.List;

/**
 * A builder, not a dialog; call create or show on it to display it.
 */
public class ShareDialog extends AlertDialog.Builder {
	private final String TAG = "ShareDialog";
	private Context mContext = null;
	private Activity mActivity = null;
	private List<ResolveInfo> list;
	private AppAdapter mAdapter;
	/**
	 * MIME type for the query intent, one of the TYPE_ constants or any other type string.
	 */
	private String mType = null;
	public final static String TYPE_IMAGE = "image/*";
	public final static String TYPE_VIDEO = "video/*";
	public final static String TYPE_AUDIO = "audio/*";

	
	public ShareDialog(Context context, Activity activity, String whichType) {
		super(context);
		mContext = context;
		mActivity = activity;
		mType = whichType;
		Initial();
	}

	private void Initial(){
		setTitle(R.string.share_to_title);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.share_diag_layout, null);
		setView(v);
		getSysAvailableList();
	}
	/**
	 * Set in getSysAvailableList and read by AppAdapter.getView to load icons and labels, so it
	 * must be set before the list is drawn.
	 */
	private PackageManager pm = null;
	private Intent intent = null;
	private void getSysAvailableList(){
		pm = mActivity.getPackageManager();		
		intent = getContentIntent();
		// An empty result leaves the dialog with an empty list.
		list = pm.queryIntentActivities(intent, 0);
		mAdapter = new AppAdapter(mContext, list);
		setAdapter(mAdapter, mFinishListener);
	}	
	
	/**
	 * Logs the chosen position only; no intent is launched here.
	 */
	private DialogInterface.OnClickListener mFinishListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Log.v(TAG, "mFinishListener, which:"+ which);
		}
	};

	/**
	 * Matching uses the action, type and categories, so the extra and flag don't change which
	 * activities are listed.
	 */
	private Intent getContentIntent(){
		Intent newIntent = new Intent();
		newIntent.setType(mType);
		newIntent.setAction(android.content.Intent.ACTION_SEND);
		newIntent.putExtra(Intent.EXTRA_STREAM, "/sdcard/DCIM/Camera/2011-10-19 18.42.11.jpg");
		newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		return newIntent;
	}
	/**
	 * Keeps a row's views in its tag so a recycled row needs no findViewById.
	 */
	class AppHolder {
		ImageView icon;
		TextView tv;
	}
	
	class AppAdapter extends BaseAdapter {
		private Context mContext;
		private List<ResolveInfo> list;
		private LayoutInflater inflater;
		// constructor
		public AppAdapter(Context context, List<ResolveInfo> list) {
			mContext = context;
			this.list = list;
			inflater = LayoutInflater.from(mContext);
		}
		
		
	
		public int getCount() {
			return list.size();
		}
	
		public Object getItem(int position) {
			return list.get(position);
		}
	
		public long getItemId(int position) {
			// The position serves as the id, so ids shift if the list changes.
			return position;
		}
		
		// setting views
		public View getView(int position, View v, ViewGroup parent) {
			AppHolder holder;
			// A new row is inflated and given a holder; a recycled row reuses its saved holder.
			if (v == null) {
				v = inflater.inflate(R.layout.share_diag_item, null);
				holder = new AppHolder();
				holder.icon = (ImageView) v.findViewById(R.id.id_icon);
				holder.tv = (TextView) v.findViewById(R.id.id_tv);
				// save the holder to view
				v.setTag(holder);
			} else {
				holder = (AppHolder) v.getTag(); // get holder
			}
			holder.icon.setImageDrawable(list.get(position).loadIcon(pm));
			holder.tv.setText(list.get(position).loadLabel(pm).toString());
			return v;
		}
	} // AppAdapter
}
