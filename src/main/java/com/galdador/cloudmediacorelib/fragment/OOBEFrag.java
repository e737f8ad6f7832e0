/*
 * Shows a single-page welcome screen whose image, title and description depend on the app type,
 * with two buttons below it. The left button goes back. The right button removes this fragment and
 * starts sign-in to, or installation of, the cloud app, and onBackKey then reports which of the
 * two was pressed last. setupViewPager builds the page from fields that setWizardInfo fills; it
 * runs on view creation and on every configuration change, so a rotation swaps in the portrait or
 * landscape layout. updateSignInBtn runs on each resume so that the button labels follow the
 * current install and sign-in state.
 */
package com.galdador.cloudmediacorelib.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.ui.OOBEViewPager;

import java.util.ArrayList;

/**
 * The FragUtils hooks below return null or do nothing.
 */
public class OOBEFrag extends Fragment implements FragUtils {
    private static final int TAB_WELCOME = 0;
    
    private View mView;
    private ActionBarActivity mActivity;
    private ActionBar mActionBar;
    private OOBEViewPager mViewPager;
    private ViewPagerAdapter mAdapter;
    private ArrayList<ViewPagerItemHolder> mTabListView;
    /**
     * Offset at which pages are inserted into mTabListView; ArrayList.add(index, e) needs index <=
     * size, so on the freshly cleared list this works only while the offset is 0.
     */
    private int mFirstCurrentTab = TAB_WELCOME;
    /**
     * False after the left button and true after the right one; read by onBackKey.
     */
    private boolean mIsChangeStatus = false;
    private Button mBtnLeft;
    private Button mBtnRight;
    private ImageView mGap;
    
    /**
     * These three are filled by setWizardInfo just before each page build.
     */
    private int mFirstTabResId;
    private String mTitle;
    private String mDescription;
    
    /**
     * When orientation change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the pager so that the layout for the new orientation is inflated and a fresh
        // adapter is set.
        setupViewPager();
    }

    /**
     * Called after the Activity onCreate() method has returned. 
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fragment lifecycle
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cast without a check: the host must be an ActionBarActivity, because initialActionBar
        // needs its support action bar.
        mActivity = (ActionBarActivity) activity;
    }

    /**
     * Fragment lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    }
    
    /**
     * Fragment lifecycle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Add content view to the tree.
        mView = inflater.inflate(R.layout.main_oobe, container, false);        
        
        mBtnLeft = (Button)mView.findViewById(R.id.sign_up_button_previous);
        // Each button's tag is its own id, and the shared click listener unboxes that tag to tell
        // the two buttons apart.
        mBtnLeft.setTag(R.id.sign_up_button_previous);
        mBtnLeft.setOnClickListener(mBtnClickListener);
        
        mBtnRight = (Button)mView.findViewById(R.id.sign_up_button_next);
        mBtnRight.setTag(R.id.sign_up_button_next);
        mBtnRight.setOnClickListener(mBtnClickListener);
        
        mGap = (ImageView)mView.findViewById(R.id.gap);
        
        // Both calls need mActivity from onAttach and mView from the inflate above, so they must
        // stay after it.
        initialActionBar();
        setupViewPager();
        
        return mView;
    }

    /**
     * Fragment lifecycle
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fragment lifecycle
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so returning from the cloud app after installing it or
        // signing in shows the new state.
        updateSignInBtn();
    }
    
    /**
     * Fragment lifecycle
     */
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Fragment lifecycle
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fragment lifecycle
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Long attachFragInfo(FragmentActivity activity, Handler handler) {
        return null;
    }
    
    @Override
    public Long detachFragInfo(FragmentActivity activity, Handler handler) {
        return null;
    }
    
    /**
     * Called when the sdcard status changes.
     */
    @Override
    public void sdcardStatusChanged(String msg) {        
    }
    
    public boolean onBackKey() {
    	// True only when the right button was the last one pressed; it starts as false.
    	return mIsChangeStatus;
    }

    private void initialActionBar() {
        mActionBar = mActivity.getSupportActionBar();
        mActionBar.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.ic_actionbar_bg));
        mActionBar.setCustomView(mActivity.getLayoutInflater().
                inflate(R.layout.wizard_action_bar_title, null));
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // setDisplayOptions(options, mask) changes only the bits in the mask, here 11, and sets
        // them to 0; bits outside that mask keep the value set by the line above.
        mActionBar.setDisplayOptions(0, 11);
    }
    
    private boolean isPortraitMode() {
        final int orientation = getResources().getConfiguration().orientation;
        
        // Only an explicit portrait value counts; landscape and any undefined orientation get the
        // landscape layout.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        
        return false;
    }
    
    private void updateSignInBtn() {
    	// Sets the defaults first, two visible buttons with the postpone label, and the branches
    	// below then override them for each state.
    	mBtnLeft.setText(R.string.dialog_signin_later);
    	mBtnRight.setVisibility(View.VISIBLE);
    	mGap.setVisibility(View.VISIBLE);
    	
	    // There are three states: not installed asks the user to install, installed but signed out
	    // asks the user to sign in, and signed in leaves a single start button.
	    if (!Sys.isAcerCloudInstalled(mActivity)) {
	    	// Not installed AC. Installed immediately.
	    	mBtnRight.setText(R.string.update_dialog_button_1);
	    }
	    else {
	        if (!Sys.isSignedInAcerCloud(mActivity)) {
	        	// Installed AC, but not signed in
	        	mBtnRight.setText(R.string.dialog_signin_ok);
	        }
	        else {
	        	// Installed AC and signed in
	        	mBtnLeft.setText(R.string.wizard_get_start);
		    	// Hiding the right button and the gap leaves only the left button, which now shows
		    	// the start label but still just goes back through the click listener.
		    	mBtnRight.setVisibility(View.GONE);
		    	mGap.setVisibility(View.GONE);
	        }
	    }
    }
    
    private void setWizardInfo() {      
        // Pick the welcome image and texts for this app type (0 music, 1 video, 2 photo)
    	int apptype = Sys.getAcerCloudAppType(mActivity.getApplicationInfo());
    	// An app type outside 0, 1 and 2 leaves the three fields unchanged, and before any match
    	// they are 0 and null, so the page shows no image and empty texts.
    	switch(apptype) {    	
    	case 0: {
    		mFirstTabResId = R.drawable.ic_01_wizardmusic;
    		// The welcome title is a format string filled with the app name; for example, a
    		// pattern of "Welcome to %s" with "Music" would give "Welcome to Music".
    		mTitle = String.format(mActivity.getString(R.string.wizard_welcome_title), mActivity.getString(R.string.wizard_app_music));
    		mDescription = mActivity.getString(R.string.wizard_welcome_des_music);
    	}
    		break;
    	case 2: {
    		mFirstTabResId = R.drawable.ic_01_wizardphoto;
    		mTitle = String.format(mActivity.getString(R.string.wizard_welcome_title), mActivity.getString(R.string.wizard_app_photo));
    		mDescription = mActivity.getString(R.string.wizard_welcome_des_photo);
    	}
    		break;
    	case 1: {
    		mFirstTabResId = R.drawable.ic_01_wizardvideo;
    		mTitle = String.format(mActivity.getString(R.string.wizard_welcome_title), mActivity.getString(R.string.wizard_app_video));
    		mDescription = mActivity.getString(R.string.wizard_welcome_des_video);
    	}
    		break;
    	}    	
    }
    
    private void clearOOBEFrag() {
    	// go back
    	mActivity.onBackPressed();
    	
    	// clear OOBEFrag
    	FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.remove(this);
		ft.commit();
    }
    
    private void setupViewPager() {
    	setWizardInfo();
    	
        LayoutInflater inflater = mActivity.getLayoutInflater();
        final boolean isPortrait = isPortraitMode();
        // The array holds one layout, so the pager always has exactly one page; the layout is
        // picked when the page is built, which is why rotation rebuilds it.
        final int[] tabLayoutRes = {
                isPortrait ? R.layout.main_oobe_viewpager_port : R.layout.main_oobe_viewpager_land,  
        };
        
        if(mTabListView == null) {
            mTabListView = new ArrayList<ViewPagerItemHolder>();
        }
        
        // Cleared so that a rebuild replaces the old page instead of appending a second one.
        mTabListView.clear();
        for (int i = 0; i < tabLayoutRes.length; i++) {
            ViewPagerItemHolder item = new ViewPagerItemHolder();
            // Inflated without a parent; the adapter attaches it to the pager later.
            item.rootView = inflater.inflate(tabLayoutRes[i], null);
            item.themeView = (ImageView) item.rootView.findViewById(R.id.img_wizard_theme);
            item.themeView.setImageResource(mFirstTabResId);
            item.title = (TextView) item.rootView.findViewById(R.id.txt_title);
            item.title.setText(mTitle);
            item.description = (TextView) item.rootView.findViewById(R.id.txt_description);
            item.description.setText(mDescription);
            mTabListView.add(i + mFirstCurrentTab, item);
        }

        mViewPager = (OOBEViewPager) mView.findViewById(R.id.viewpager);

        // A fresh adapter is set on every build, so the pager requests its pages from the rebuilt
        // list.
        mAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
    }
    
    /**
     * Keeps one page's root view and the three child views that setupViewPager fills.
     */
    private class ViewPagerItemHolder {
        private View rootView;
        private ImageView themeView;
        private TextView title;
        private TextView description;
    }
    
    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mTabListView.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(mTabListView.get(position).rootView, 0);
            return mTabListView.get(position).rootView;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            // Ignores positions outside the current list, which setupViewPager clears and refills
            // while the pager may still hold pages.
            if (position < 0 || position >= mTabListView.size()) {
                return;
            }
            ((ViewPager) collection).removeView(mTabListView.get(position).rootView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the tag set in onCreateView; a view without a tag would throw here.
            final int resId = (Integer) v.getTag();
            
            if (resId == R.id.sign_up_button_previous) {
            	mIsChangeStatus = false;

            	// go back
            	mActivity.onBackPressed();
            } else if (resId == R.id.sign_up_button_next) {      
            	// The fragment is removed before sign-in starts, and the flag is set afterwards
            	// for onBackKey to report.
            	clearOOBEFrag();
            	
            	// start AC to sign in or installation AC app
            	Sys.signInAcerCloud(mActivity);            	
            	
            	mIsChangeStatus = true;
            }
        }
    };
    
    /**
     * All three callbacks are empty, so page changes have no effect.
     */
    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    
        @Override
        public void onPageSelected(int position) {
        }
    
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
