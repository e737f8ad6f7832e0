/*
 * Shows a borderless list dialog of cast routes and reports the user's pick to the host activity.
 * Routes live in mRouteInfos, which the add, remove and change methods keep current. On each start
 * the adapter is refilled from that list, and on each stop the adapter is emptied, so the list
 * rather than the adapter carries routes across stops. A click on an enabled, unselected route
 * sends its id through onSelectedRouteId and then dismisses the dialog. Every dismissal, including
 * that one, ends with onDismiss on the host when the host implements the listener.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudmediacorelib.R;

import java.util.ArrayList;
import java.util.List;

public class PlayToRoutePickerDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Implemented by the host activity, not registered on the fragment; both callbacks are
     * delivered only when getActivity() is an instance of this interface.
     */
    public interface OnPlayToPickerDialogChangedListener {
        public void onSelectedRouteId(String iid);        
        public void onDismiss(PlayToRoutePickerDialogFragment fragment);
    }
    
    private final static String TAG = PlayToRoutePickerDialogFragment.class.getSimpleName();
    private View mView = null;
    
    private PlayToRouteAdapter mRouteAdapter;
    private List<PacrelableRouteInfo> mRouteInfos;
    private ListView mListView;
    private LayoutInflater mInflater;
    
    public PlayToRoutePickerDialogFragment() {
        // With this empty list, onStart dismisses the dialog straight away unless onRouteAdded
        // runs first.
        mRouteInfos = new ArrayList<PacrelableRouteInfo>();
    }
    
    /**
     * Initialize the route picker dialog fragment with a list of route information.
     */
    public PlayToRoutePickerDialogFragment(List<PacrelableRouteInfo> routeInfos) {
        // Keeps the caller's list itself, so onRouteAdded and onRouteRemoved change that same
        // list.
        mRouteInfos = routeInfos;
    }
    
    @Override
    public void onAttach(Activity activity) {
        // Set before the dialog is built, because DialogFragment reads its style when it creates
        // the dialog.
        setStyle(R.style.dialog_noborder, R.style.dialog_noborder);        
        super.onAttach(activity);
        // The adapter needs the activity, so it exists only from attach onward; the route methods
        // and onStart must not run before this.
        mRouteAdapter = new PlayToRouteAdapter(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        
        mView = mInflater.inflate(R.layout.media_route_chooser_layout, container, false);
        mListView = (ListView) mView.findViewById(R.id.media_route_chooser_listView);
        mListView.setAdapter(mRouteAdapter);
        mListView.setOnItemClickListener(this);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // With a null or empty route list there is nothing to choose, so the dialog closes before
        // the adapter is touched.
        if(mRouteInfos == null || mRouteInfos.size() < 1) {
            dismiss();
            return;
        }
        
        L.i(TAG);
        // Cleared first so that a restart does not list each route twice.
        mRouteAdapter.clearList();
        for(PacrelableRouteInfo route : mRouteInfos) {
            mRouteAdapter.addDevice(route, false);
        }
        
        mRouteAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onStop() {
    	L.i(TAG);
    	mRouteAdapter.clearList();
        super.onStop();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    public void onRouteAdded(PacrelableRouteInfo route) {
        mRouteInfos.add(route);
        mRouteAdapter.addDevice(route, true);
    }
    
    public void onRouteRemoved(PacrelableRouteInfo route) {
        mRouteInfos.remove(route);
        mRouteAdapter.removeDevice(route);
    }
    
    public void onRouteChanged(PacrelableRouteInfo route) {
        // contains relies on PacrelableRouteInfo equality. A change to a route the dialog never
        // listed is ignored, and a known route makes the adapter refresh, since updateRoute takes
        // no route.
        final boolean contain = mRouteInfos.contains(route);
        if(contain) {
        	mRouteAdapter.updateRoute();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	PacrelableRouteInfo route = (PacrelableRouteInfo) mRouteAdapter.getItem(position);
        // There are three outcomes here: a null item is only logged, an already selected route
        // just closes the dialog with no callback, and a disabled route does nothing, so the
        // dialog stays open.
        if (route == null) {
            L.v(TAG, "route is null");
        } else if(route.isSelected()) {
            dismiss();
        } else if(route.isEnabled()) {
        	// Looks up the route the adapter currently marks as selected, so a switch from one
        	// type-1 route to another can be refused.
        	PacrelableRouteInfo focusRoute = (PacrelableRouteInfo) mRouteAdapter.getItem(mRouteAdapter.getSelectedItemIndex());
        	if(route.getRouteType() == 1&&
        			focusRoute!= null&&focusRoute.getRouteType() == 1){
        		// Switching directly from one Miracast receiver to another is not allowed, so ignore the click.
        		L.i(TAG, "not allow to directly swith between Miracast receiver by system's limitation. Ignore the action!");
        	}
        	else{
        		// Analytics fire only when the host app has one particular package name; other
        		// apps go straight to the callback.
        		if(getActivity().getPackageName().equals("com.galdador.c5music")){
        			if(route.getRouteType() == -2){
	        			// Track selection of the local device
	        			AnalyticsUtil.getInstance().sendEvent("play_to_select_device", "local", Long.valueOf(0));
	        		}
	        		else{
	        			// Track selection of a remote device
	        			AnalyticsUtil.getInstance().sendEvent("play_to_select_device", "remote", Long.valueOf(0));
	        		}
            	}
            	if(getActivity() instanceof OnPlayToPickerDialogChangedListener) {
	                OnPlayToPickerDialogChangedListener linstenter = (OnPlayToPickerDialogChangedListener)getActivity();
	                linstenter.onSelectedRouteId(route.getId());
	            }
	            // Dismissing after the callback means the host receives onSelectedRouteId first
	            // and onDismiss second.
	            dismiss();
        	}        	
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        
        if(getActivity() instanceof OnPlayToPickerDialogChangedListener) {
            OnPlayToPickerDialogChangedListener linstenter = (OnPlayToPickerDialogChangedListener)getActivity();
            linstenter.onDismiss(this);
        }
    }
}
