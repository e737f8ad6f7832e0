/*
 * Base activity that drives a "play to" control and an indicator bar from a route list supplied by
 * a background service. The control is either a menu item or an image view, whichever setter ran
 * last. onStart refreshes the sign-in and media-server flags, starts and binds the subclass's
 * service, and registers a broadcast receiver; onStop tears these down again. The service hands
 * over its route list and a Handler through onGetRouteListFromServiced, and every later route
 * callback posts its change onto that Handler before it updates the shared list and the controls.
 * Opening the picker dialog switches the media callback mode to 1, and dismissing it or a cloud PC
 * broadcast switches it to 4.
 */
package com.galdador.cloudmediacorelib.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRoutePickerDialogFragment;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply the background service action and connection and react to callback-mode
 * changes; the route callbacks receive route snapshots and apply them to matching entries of the
 * shared list.
 */
public abstract class PlayToBaseFragActivity extends ActionBarActivity
	implements PlayToRoutePickerDialogFragment.OnPlayToPickerDialogChangedListener {
	
	private static final String TAG = PlayToBaseFragActivity.class.getSimpleName( );
	private static final int TYPE_PLAY_TO_ITEM_MENU	= 1;
	private static final int TYPE_PLAY_TO_ITEM_IMAGE = 2;
	
	/**
	 * Holds 0 until setPlayToMenuItem or setPlayToButton runs; the two update dispatchers do
	 * nothing while it is 0.
	 */
	private int mPlayToItemType = 0;

	/**
	 * Holds the same list object the service passed in, so additions, removals and flag changes
	 * made here act on that list; it is null before the first delivery and after
	 * onServiceDisConnected.
	 */
	private List<PacrelableRouteInfo> mRouteInfos;
	private PlayToRoutePickerDialogFragment mPlayToRoutePickerDialogFragment;
	private MenuItem mPlayToMenuItem;
	private LinearLayout mIndicatorBar;
	private TextView mIndicatorBarTextView; 
	
	/**
	 * mHasMediaServer and mIsUserSingin are refreshed in each onStart; when both are false, every
	 * control and the indicator bar are hidden whatever the routes are.
	 */
	private boolean mHasMediaServer = false;
	private boolean mPlayToVisibility = true;
	private boolean mPlayToIndicatorBarVisibility = true;
	private boolean mIsUserSingin;
	/**
	 * Received together with the route list; route callbacks are ignored until it is set.
	 */
	private Handler mHandler;
	private ImageView mPlayToImage;

	/**
	 * Chooses the in-player "on" drawable for the image control when a non-default route is
	 * selected.
	 */
	private boolean mPlayToIconInPlayer = false;	
	private CloudPCNetworkStateReceiver mCloudPCNetworkStateReceiver;
	/**
	 * Set only by onGetRouteListFromServiced and cleared by onServiceDisConnected; all four route
	 * callbacks check it first.
	 */
	private boolean mIsServiceConnected = false;
	private CcdiClient mCcdiClient = null;
	private ServiceConnection mServiceBinder = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// Runs before super.onCreate, so the menu-key flag is already cleared when the base
		// activity sets itself up.
		if(isMenuWorkaroundRequired()){
			forceOverflowMenu();
		}
		super.onCreate( savedInstanceState );
		PreferencesManager.getString(
		                           getApplicationContext( ), "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH",
		                           null );
		// Init ccdiclient
		mCcdiClient = new CcdiClient(this);
		// Background sync mode is enabled only for app type 2; a failure is printed and creation
		// continues.
		if(Sys.getAppType( getPackageName( ) ) == 2){
			try {			
				L.i(TAG, "execute updateBackgroundSyncMode");
				mCcdiClient.updateBackgroundSyncMode( true );
			} catch( AcerCloudException e ) {
				e.printStackTrace( );
			}
		}
	}

	@Override
	protected void onStart( ) {
		super.onStart( );
		// Recomputed on every start, before the controls are refreshed, so install or sign-in
		// changes made while stopped are picked up.
		mHasMediaServer = AcerDmsProvider.isAcerMediaServerInstalled( this );
		mIsUserSingin = Sys.isSignedInAcerCloud( this );
		updatePlayToButtonStatus( );
		updatePlayToButtonVisibility( );
		updatePlayToIndicatorBar( );
		
		String serviceAction = getBgpServiceAction();
		mServiceBinder = getBgpServiceConnection();
		   
		// The service is skipped when the subclass returns a null or empty action or no
		// connection; it is both started and bound, so it is not tied only to this binding.
		if (serviceAction != null && serviceAction.length() > 0 && mServiceBinder != null) {
			Intent service = new Intent(serviceAction);
			// Restricting the intent to this app's package makes it resolve only within this app.
			service.setPackage(getPackageName());
			startService(service);
			bindService(service, mServiceBinder, Context.BIND_AUTO_CREATE);
		}
		registerCloudPCStatusForMediaRouter();
	}

	/**
	 * The receiver field doubles as the registered flag, so repeated starts do not register twice
	 * and unregister runs only after a register.
	 */
	private void registerCloudPCStatusForMediaRouter() {
		if(mCloudPCNetworkStateReceiver == null){
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED");
			filter.addAction("com.galdador.ccd.action.ACTION_CLIENT_POWER_MODE_CHANGED");
			mCloudPCNetworkStateReceiver = new CloudPCNetworkStateReceiver();
			registerReceiver(mCloudPCNetworkStateReceiver, filter);
		}
	}
	
	private void unregisterCloudPCStatusForMediaRouter() {
		if(mCloudPCNetworkStateReceiver!=null){
			unregisterReceiver( mCloudPCNetworkStateReceiver);
			mCloudPCNetworkStateReceiver = null;
		}
	}
	@Override
	protected void onResume( ) {	
		super.onResume( );
	}
	@Override
	protected void onPause( ) {
		super.onPause( );
	}

	@Override
	protected void onStop( ) {
		super.onStop( );
		// The client SDK is torn down on each stop; an illegal-state failure is logged and the
		// unbind and unregister steps still run.
		try {
			mCcdiClient.deInitSDK();	
		} catch( AcerCloudIllegalStateException e ) {
			L.e(TAG, "destory ccdiclient error!");
			e.printStackTrace( );
		}
        // Clearing the connection prevents a second unbind; onStart fetches a new one from the
        // subclass.
        if (mServiceBinder != null) {
        	unbindService(mServiceBinder);
            mServiceBinder = null;
        }
        
        unregisterCloudPCStatusForMediaRouter();
	}
	@Override
	protected void onDestroy( ) {
		super.onDestroy( );
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On affected devices the menu key-down is consumed, so the menu opens only once, from
        // onKeyUp.
        return (keyCode == KeyEvent.KEYCODE_MENU && isMenuWorkaroundRequired()) || super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && isMenuWorkaroundRequired()) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    private boolean isMenuWorkaroundRequired() {
		// True only for API levels 11 to 18 (above Gingerbread MR1, below KitKat) and only when
		// the manufacturer string matches the checked value, ignoring case.
		return  Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
                && Build.MANUFACTURER.equalsIgnoreCase("LGE");
    }
    
    /**
     * Uses reflection to set sHasPermanentMenuKey to false on the ViewConfiguration for this
     * context, so the device is treated as having no hardware menu key; if the field is missing or
     * inaccessible, only a warning is logged.
     */
    private void forceOverflowMenu() {
		try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if (menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
		} catch (IllegalAccessException | NoSuchFieldException e) {
            Log.w(TAG, "Failed to force overflow menu.");
        }
    }

	/**
	 * Switches the control type to image; a null argument only logs and leaves the previous
	 * control in place.
	 */
	public void setPlayToButton( ImageView item ) {
		if( item != null ) {
			mPlayToItemType = TYPE_PLAY_TO_ITEM_IMAGE;
			mPlayToImage = item;
			mPlayToImage.setOnClickListener( new View.OnClickListener( ) {
				
				@Override
				public void onClick( View v ) {
					
					PacrelableRouteInfo routeInfo = getSelectedRoute( );
                    // The analytics event fires only for the checked package and only when the
                    // selected route is the default one.
                    if( PlayToBaseFragActivity.this.getPackageName( ).equals( "com.galdador.c5music" ) 
                    		&& routeInfo != null && routeInfo.isDefault( ) ) {
                    	
                    	AnalyticsUtil.getInstance( ).sendEvent( "play_to", "cloud", 0L  );   
                    }
					
					showDeviceDialog( );
				}
			} );
			
			updatePlayToImageItemVisibility( );
			updatePlayToImageItemStatus( );
		}
		else {
			L.w( TAG, "item is null" );
		}
	}
	 
	/**
	 * Needs the layout holding both ids to be set first; otherwise the fields stay null and later
	 * bar updates only log warnings.
	 */
	public void setupIndicatorBar() {
		mIndicatorBar = (LinearLayout) findViewById( R.id.playto_indicator_bar );
		mIndicatorBarTextView = (TextView) findViewById( R.id.playto_indicator_bar_textView );
		L.i( TAG , "bar: " + mIndicatorBar);
		updatePlayToIndicatorBar( );
	}
	
	/**
	 * The same listener instance is reattached by controlMiracastAnimation after a connecting
	 * animation ends.
	 */
	public void setPlayToMenuItem( MenuItem item ) {
		if( item != null ) {
			mPlayToItemType = TYPE_PLAY_TO_ITEM_MENU;
			mPlayToMenuItem = item;
			mPlayToMenuItem.setOnMenuItemClickListener( mPlayToMenuItemClickListener );
			
			updatePlayToMenuItemVisibility( );
			updatePlayToMenuItemStatus( );
		}
		else {
			L.w( TAG, "mPlayToMenuItem is null" );
		}
	}
	
	public void updatePlayToButtonVisibility( ) {
		if( mPlayToItemType == TYPE_PLAY_TO_ITEM_MENU ) {
			updatePlayToMenuItemVisibility( );
		}
		else if( mPlayToItemType == TYPE_PLAY_TO_ITEM_IMAGE ) {
			updatePlayToImageItemVisibility( );
		}
	}
	
	public void updatePlayToButtonStatus( ) {
		if( mPlayToItemType == TYPE_PLAY_TO_ITEM_MENU ) {
			updatePlayToMenuItemStatus( );
		}
		else if( mPlayToItemType == TYPE_PLAY_TO_ITEM_IMAGE ) {
			updatePlayToImageItemStatus( );
		}
	}
	
	/**
	 * The bar shows only when a non-default route is selected, the user is signed in or the media
	 * server is installed, and the bar was not disabled; for example, a signed-out user with no
	 * server sees no bar even while a non-default route is selected.
	 */
	private void updatePlayToIndicatorBar( ) {
		if( mIndicatorBar == null ) {
			L.w( TAG, "mIndicatorBar is null" );
		}
		else if( ( !mIsUserSingin && !mHasMediaServer ) || !mPlayToIndicatorBarVisibility ) {
			hidePlayToIndicatorBar( );
		}
		else {
			PacrelableRouteInfo routeInfo = getSelectedRoute( );
			if( routeInfo != null && !routeInfo.isDefault( ) ) {
				showPlayToIndicatorBar( );
				// The route name fills the placeholder of the localized string.
				mIndicatorBarTextView.setText( getResources().getString( R.string.playto_on_other_device, routeInfo.getName( ) ) );
			}
			else {
				hidePlayToIndicatorBar( );
			}
		}
	}
	
	public void showPlayToIndicatorBar( ) {
		if( mIndicatorBar == null ) {
			L.w( TAG, "mIndicatorBar is null" );
		}
		else {
			mIndicatorBar.setVisibility( View.VISIBLE );
		}
	}
 
	public void hidePlayToIndicatorBar( ) {
		if( mIndicatorBar == null ) {
			L.w( TAG, "mIndicatorBar is null" );
		}
		else {
			mIndicatorBar.setVisibility( View.GONE );
		}
	}
	
	
	/**
	 * Only picks the icon: the off icon for the default route, the on icon (or its in-player
	 * variant) for any other. A null route, which happens when no list is present, hides the
	 * image, and only updatePlayToImageItemVisibility shows it again.
	 */
	private void updatePlayToImageItemStatus( ) {
		
		if( mPlayToImage == null ) {
			L.w( TAG, "mPlayToImage is null." );
		}
		else {
			PacrelableRouteInfo mRouteInfo = getSelectedRoute( );	
			
			if( mRouteInfo == null ) {
				mPlayToImage.setVisibility( View.GONE );
			}
			else {
				L.v( TAG, "selected route: " + mRouteInfo.getName( ) + ", isDefault: " + mRouteInfo.isDefault( ) );
				if( mRouteInfo.isDefault( ) ) {
					mPlayToImage.setImageDrawable( getResources( ).getDrawable( R.drawable.sel_controller_playto_off ) );
				}
				else {
					if(!mPlayToIconInPlayer){
						mPlayToImage.setImageDrawable( getResources( ).getDrawable( R.drawable.sel_controller_playto_on ) );
					}else{
						mPlayToImage.setImageDrawable( 
								getResources( ).getDrawable( R.drawable.sel_controller_playto_on_in_player ) );
					}
				}					
			}
		}
	}
	
	/**
	 * The image is visible only when all of these hold: the visibility flag is on, the user is
	 * signed in or the server is installed, and at least one enabled non-default route exists.
	 */
	private void updatePlayToImageItemVisibility( ) {		
		if( mPlayToImage == null ) {
			L.w( TAG, "mPlayToImage is null." );
		}
		else if( !mPlayToVisibility ) {
			mPlayToImage.setVisibility( View.GONE );
		}
		else {
			if( !mIsUserSingin && !mHasMediaServer ) {
				mPlayToImage.setVisibility( View.GONE );
			}
			else {
				if( hasValidRoute( ) ) {
					mPlayToImage.setVisibility( View.VISIBLE );
				} else {
					mPlayToImage.setVisibility( View.GONE );
				}
			}
		}
	}
	
	/**
	 * Same icon rule as the image control but without an in-player variant; no list means the item
	 * is hidden.
	 */
	private void updatePlayToMenuItemStatus( ) {
		if( mPlayToMenuItem == null ) {
			L.v( TAG, "mPlayToMenuItem is null" );
		}
		else {
			PacrelableRouteInfo mRouteInfo = getSelectedRoute( );	
	
			if( mRouteInfo == null ) {
				mPlayToMenuItem.setVisible( false );
			}
			else {
				L.v( TAG, "selected route: " + mRouteInfo.getName( ) + ", isDefault: " + mRouteInfo.isDefault( ) );
		
				if( mRouteInfo.isDefault( ) ) {
					mPlayToMenuItem.setIcon( R.drawable.sel_controller_playto_off );
				}
				else {
					mPlayToMenuItem.setIcon( R.drawable.sel_controller_playto_on );
				}
			}
		}
	}
	
	/**
	 * Same three conditions as the image visibility check, applied to the menu item.
	 */
	private void updatePlayToMenuItemVisibility( ) {
		
		if( mPlayToMenuItem == null ) {
			L.v( TAG, "mPlayToMenuItem is null" );
		}
		else if( !mPlayToVisibility ) {
			mPlayToMenuItem.setVisible( false );
		}
		else {
			if( !mIsUserSingin && !mHasMediaServer ) {
				mPlayToMenuItem.setVisible( false );
			}
			else {
				if( hasValidRoute( ) ) {
					mPlayToMenuItem.setVisible( true );
				} else {
					mPlayToMenuItem.setVisible( false );
				}
			}
		}
	}

	/**
	 * Applies immediately, unlike setPlayToBarVisibility, which only stores its flag until the
	 * next indicator-bar update.
	 */
	public void setPlayToVisibility( boolean b ) {
		mPlayToVisibility = b;
		updatePlayToButtonVisibility( );
	}
	
	public void setPlayToBarVisibility( boolean b ) {
		mPlayToIndicatorBarVisibility = b;
	}
	
	/**
	 * Before the picker opens, the default route is marked selected only when no non-default route
	 * is selected; for example, with A selected the default gets false. The dialog receives the
	 * shared list itself.
	 */
	private void showDeviceDialog( ) {	
		boolean hasSelected = true;
		PacrelableRouteInfo defaultRoute = null;
		for(PacrelableRouteInfo info : mRouteInfos){
			if(info.isDefault()){
				defaultRoute = info;
			}else{
				if(info.isSelected()){
					hasSelected = false;
				}
			}
		}
		if(defaultRoute!=null){
			defaultRoute.setSelected(hasSelected);
		}
		mPlayToRoutePickerDialogFragment = new PlayToRoutePickerDialogFragment(mRouteInfos);	
		changeMediaCallbackMode(1);
		mPlayToRoutePickerDialogFragment.show( getSupportFragmentManager( ), TAG );
		onPlayToMenuShow( );
	}
	
	public abstract void changeMediaCallbackMode( int mode );
	
	/**
	 * Returns false, so the click is not reported as handled; the event fires for the checked
	 * package only when the route returned by getSelectedRoute is not flagged selected.
	 */
	private MenuItem.OnMenuItemClickListener mPlayToMenuItemClickListener = new MenuItem.OnMenuItemClickListener( ) {

		@Override
		public boolean onMenuItemClick( MenuItem item ) {			
			
			if( PlayToBaseFragActivity.this.getPackageName( ).equals( "com.galdador.c5music" ) ) {
				
			    PacrelableRouteInfo routeInfo = getSelectedRoute( );
                if( routeInfo != null && !routeInfo.isSelected( ) ) {		
                	AnalyticsUtil.getInstance( ).sendEvent( "play_to", "cloud", 0L  );        	
                }   
            }
			
			showDeviceDialog( );
			return false;
		}
		
	};
	
	// mult-screen listener
	public void onRouteRemoved( final PacrelableRouteInfo removedRoute ) {
		L.i( TAG, "route name: " + removedRoute.getName( ) + ", route id: " + removedRoute.getId( ) );
		if( mIsServiceConnected && mRouteInfos != null && mHandler != null ){
			mHandler.post( new Runnable( ) {
				@Override
				public void run( ) {
					if( mRouteInfos == null ) return;
					mRouteInfos.remove( removedRoute );
					updatePlayToButtonVisibility( );
					if( mPlayToRoutePickerDialogFragment != null && mPlayToRoutePickerDialogFragment.isVisible( ) ) {
						mPlayToRoutePickerDialogFragment.onRouteRemoved( removedRoute );
					}
				}
			} );
		}
	}

	/**
	 * Copies the selected, connecting and enabled flags onto the entry that indexOf finds; a route
	 * that is not in the list is ignored. A visible picker is told as well.
	 */
	public void onRouteChanged( final PacrelableRouteInfo selectRoute ) {
		L.i( TAG, "route name: " + selectRoute.getName( ) + ", route id: " + selectRoute.getId( )
				+ ",isSelected:" + selectRoute.isSelected( ) );
		if( mIsServiceConnected && mRouteInfos != null && mHandler != null ){
			mHandler.post( new Runnable( ) {
				public void run( ) {
					if( mRouteInfos == null ) return;
					int i = mRouteInfos.indexOf( selectRoute );
					if( i >= 0 ) {
						PacrelableRouteInfo ci = mRouteInfos.get( i );
						ci.setSelected( selectRoute.isSelected( ) );
						ci.setConnecting( selectRoute.isConnecting( ) );
						ci.setEnabled( selectRoute.isEnabled( ) );
						if( mPlayToRoutePickerDialogFragment != null
								&& mPlayToRoutePickerDialogFragment.isVisible( ) ) {
							mPlayToRoutePickerDialogFragment.onRouteChanged( selectRoute );
						}
						// Runs after the flags are copied, so the check sees the updated
						// selection; only route type 1 drives the connecting animation.
						if( selectRoute.getId( ).equals( getSelectedRouteId( ) ) 
								&& selectRoute.getRouteType( ) == 1 ) {
							
							controlMiracastAnimation( selectRoute.isConnecting( ) );
						}
					}
				}
			} );
		}
	}	
    @SuppressLint("NewApi")
	private void controlMiracastAnimation( boolean isConnecting ) {
    	if( mPlayToImage != null ) {
    		if( isConnecting ) {
    			mPlayToImage.setImageResource(R.drawable.anim_playto_connecting);
				AnimationDrawable frameAnimation = (AnimationDrawable) mPlayToImage.getDrawable();
				if (isConnecting && !frameAnimation.isRunning()) {
					frameAnimation.start();
				}
    		} else {
    			if (mPlayToImage.getDrawable() instanceof AnimationDrawable) {
					AnimationDrawable frameAnimation = (AnimationDrawable) mPlayToImage.getDrawable();
					frameAnimation.stop();
					mPlayToImage.setImageDrawable(getResources().getDrawable(R.drawable.sel_controller_playto_on));
				}
    		}    		
    	} else if( mPlayToMenuItem != null ) {
    		if( isConnecting ) {
    			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent; only its ImageView is kept as the menu item's action
				// view.
				View view = inflater.inflate(R.layout.playto_action_view, null);
				ImageView playtoActionView = (ImageView) view.findViewById(R.id.btn_playto);
    			playtoActionView.setVisibility( View.VISIBLE );		
       			AnimationDrawable frameAnimation = (AnimationDrawable) playtoActionView.getDrawable();
				if( !frameAnimation.isRunning() ) {
					frameAnimation.start();
	       		}
				mPlayToMenuItem.setActionView( playtoActionView );
				mPlayToMenuItem.setVisible( true );
    		} else {
    			View actionView = mPlayToMenuItem.getActionView();
    			if( actionView != null ) {
    				ImageView playtoActionView = (ImageView) actionView.findViewById(R.id.btn_playto);
           			AnimationDrawable frameAnimation = (AnimationDrawable) playtoActionView.getDrawable();
					frameAnimation.stop();
    				actionView.setVisibility( View.GONE );
    				mPlayToMenuItem.setActionView( null );
					mPlayToMenuItem.setIcon( R.drawable.sel_controller_playto_on );
					mPlayToMenuItem.setOnMenuItemClickListener( mPlayToMenuItemClickListener );
    			}
    		}    		
    	}
    }

	/**
	 * Clears only this entry's selected flag; getSelectedRoute may then fall back to the default
	 * route, which turns the icon off and hides the bar.
	 */
	public void onRouteUnselected( final PacrelableRouteInfo selectRoute ) {
		L.i( TAG, "route name: " + selectRoute.getName( ) + ", route id: " + selectRoute.getId( )
				+ ",isSelected:" + selectRoute.isSelected( ) );
		if( mIsServiceConnected && mRouteInfos != null && mHandler != null ){	
			mHandler.post( new Runnable( ) {
				@Override
				public void run( ) {
					if( mRouteInfos == null ) return;
					int i = mRouteInfos.indexOf( selectRoute );
					if( i >= 0 ) {	
						PacrelableRouteInfo ci = mRouteInfos.get( i );
						ci.setSelected( false );
						updatePlayToButtonStatus( );
						updatePlayToIndicatorBar( );
					}		
				}
			} );
		}
	}

	/**
	 * Appends the route and refreshes only visibility, since a new route can make hasValidRoute
	 * true; icon status is not recomputed.
	 */
	public void onRouteAdded( final PacrelableRouteInfo addedRoute ) {
		L.i( TAG, "route name: " + addedRoute.getName( ) + ", route id: " + addedRoute.getId( )
				+ ",isSelected:" + addedRoute.isSelected( ) );
		if( mIsServiceConnected && mRouteInfos != null && mHandler != null ){	
			mHandler.post( new Runnable( ) {
				@Override
				public void run( ) {
					if( mRouteInfos == null ) return;
					mRouteInfos.add( addedRoute );
					updatePlayToButtonVisibility( );
					if( mPlayToRoutePickerDialogFragment != null && mPlayToRoutePickerDialogFragment.isVisible( ) ) {
						mPlayToRoutePickerDialogFragment.onRouteAdded( addedRoute );
					}
				}
			} );
		}
	}

	/**
	 * Sets this entry selected without clearing the others, so getSelectedRoute returns the first
	 * selected non-default route in list order.
	 */
	public void onRouteSelected( final PacrelableRouteInfo route ) {
		L.i( TAG, "route name: " + route.getName( ) + ", route id: " + route.getId( ) + ",isSelected:"
				+ route.isSelected( ) );
		if( mIsServiceConnected && mRouteInfos != null && mHandler != null ){
			mHandler.post( new Runnable( ) {
				@Override
				public void run( ) {
					if( mRouteInfos == null ) return;
					int i = mRouteInfos.indexOf( route );
					if( i >= 0 ) {
						PacrelableRouteInfo ci = mRouteInfos.get( i );
						ci.setSelected( true );
						updatePlayToButtonStatus( );
						updatePlayToIndicatorBar( );
					}
				}
			} );
		}
	}
	
	/**
	 * Returns the first default route in list order, or null when there is no list or no default
	 * entry.
	 */
	private PacrelableRouteInfo getDefaultRoute() {
		if(mRouteInfos!=null){
			for(PacrelableRouteInfo routeInfo : mRouteInfos){
				if(routeInfo.isDefault()){
					return routeInfo;
				}
			}
		}
		return null;
	}
	
	public String getSelectedRouteId( ) {
		PacrelableRouteInfo route = getSelectedRoute( );
		return route == null ? null : route.getId();
	}
	
	/**
	 * A selected non-default route wins; otherwise it falls back to the default route. For
	 * example, [default, A selected] gives A and [default, A unselected] gives default; it gives
	 * null when there is no list, or when nothing is selected and there is no default.
	 */
	public PacrelableRouteInfo getSelectedRoute() {
		if(mRouteInfos!=null){
			for(PacrelableRouteInfo routeInfo : mRouteInfos){
				if(!routeInfo.isDefault()){
					if(routeInfo.isSelected()){
						return routeInfo;
					}
				}
			}
			return getDefaultRoute();
		}
		return null;
	}
	
	/**
	 * Default routes and disabled routes never count; an empty or missing list gives false.
	 */
	private boolean hasValidRoute( ) {
		if(mRouteInfos==null || mRouteInfos.size()<1){
			return false;
		}else{
			for(PacrelableRouteInfo routeInfo : mRouteInfos){
				if(!routeInfo.isDefault()){
					if(routeInfo.isEnabled()){
						return true;
					}
				}
			}
		}	
		return false;
	}
	
	/**
	 * Ignored unless both arguments are non-null; the refresh order is bar, then visibility, then
	 * icon, posted to the new handler.
	 */
	public void onGetRouteListFromServiced(List<PacrelableRouteInfo> list, Handler handler) {
		if(list !=null && handler!=null){
			mIsServiceConnected = true;
			mRouteInfos = list;
			mHandler = handler;
			mHandler.post( new Runnable( ) {		
				@Override
				public void run( ) {
					updatePlayToIndicatorBar( );
					updatePlayToButtonVisibility( );
					updatePlayToButtonStatus( );
				}
			} );
		}		
	}
	
	/**
	 * Updates run directly on the calling thread; with the list gone, hasValidRoute and
	 * getSelectedRoute fail, so both the controls and the bar hide. The handler is kept.
	 */
	public void onServiceDisConnected( ) {
		mIsServiceConnected = false;
		mRouteInfos = null;
		updatePlayToIndicatorBar( );
		updatePlayToButtonVisibility( );
	}
	
	@Override
	public void onDismiss( PlayToRoutePickerDialogFragment dialog ) {
        if (mPlayToRoutePickerDialogFragment == dialog) {
        	mPlayToRoutePickerDialogFragment = null;
        	changeMediaCallbackMode(4);
        }
	}
	
	// GA	
	public void onPlayToMenuShow(){	
		// Sent every time the picker opens, in addition to the click-time events above.
		AnalyticsUtil.getInstance( ).sendEvent( "play_to", "cloud", 0L  );
	}
	
	public abstract String getBgpServiceAction();

	public abstract ServiceConnection getBgpServiceConnection();

	/**
	 * The default listener only logs the result; setSDKInitListener replaces it and must run
	 * before initSDK to take effect.
	 */
	private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
		@Override
		public void onResult( int ccdiServiceResult ) {			
			L.i( TAG, "initial ccdiclient result:" + ccdiServiceResult );
		}
	};
	
	public CcdiClient getCcdiClient(){		
		if(mCcdiClient==null){
			L.e(TAG, "getCcdiClient() error, mCcdClient is null");
		}
		return mCcdiClient;
	}
	
	public void setSDKInitListener(CcdiClient.OnSDKInitListener listener){
		mSDKIniListener = listener;
	}
	
	/**
	 * onCreate only constructs the client, so subclasses must call this themselves; init failures
	 * are logged and swallowed.
	 */
	protected void initSDK(){
		if(mCcdiClient!=null){
			try {
				mCcdiClient.initSDK( mSDKIniListener, false );
			} catch( AcerCloudException e ) {
				e.printStackTrace( );
				Log.e( TAG, "CcdiClient initial error with exception: " + e.getMessage() );	
			}
		}
	}
	
	/**
	 * Returns 1 when the network is down or no-sync mode is on; otherwise it returns the cached
	 * connection state from global preferences, or 2 when none is stored. The no-sync check uses
	 * the bound client when one is available.
	 */
	public int getCloudState(){
		NetworkUtility networkUtil = new NetworkUtility( getApplicationContext() );
		boolean isNetworkAvailable = networkUtil.isNetworkConnected( );
		boolean isNoSyncMode = false;
		if(mCcdiClient.isBound( )){
			isNoSyncMode = Sys.isNoSyncMode( getApplicationContext(), mCcdiClient );
        }else{
			isNoSyncMode = Sys.isNoSyncMode( getApplicationContext() );
		}
		int cloudStatus = 1;
		if(isNetworkAvailable && !isNoSyncMode){						
			// get local cache for the time
			cloudStatus = Sys.getCloudPCInfoInGlobalSP( getApplicationContext( ), 
					"cloud_pc_device_connection_state", 2 );
		}
		return cloudStatus;
	}
	
	public void setPlayToIconInPlayer(boolean playToIconInPlayer){
		mPlayToIconInPlayer = playToIconInPlayer;	
	}
	
	/**
	 * Any broadcast with an action, which here means either registered action, resets the callback
	 * mode to 4, the same as dismissing the picker.
	 */
	private class CloudPCNetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			if(intent!=null){
				String action = intent.getAction( );
				if(action!=null){
					changeMediaCallbackMode(4);
				}
			}
		}
	}
	
	public boolean isInCloudPCRender(){
		PacrelableRouteInfo route = getSelectedRoute();
		// Depends only on the route type of getSelectedRoute, so a default route of type 3 also
		// counts; with no list the result is false.
		boolean isInCloudPCRender = (route!=null && route.getRouteType()==3);
		return isInCloudPCRender;
	}
}
