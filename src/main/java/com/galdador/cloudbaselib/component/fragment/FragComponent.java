package com.galdador.cloudbaselib.component.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import java.util.List;

/**
 * Fragment navigation helper. It keeps the fragment on top (only that one redraws) and wraps the
 * transactions that place, switch and remove the fragments of a container.
 */
public class FragComponent {

    private static final String TAG = "FragComponent";

    /** Prefix of the tags given to fragments placed by setFragment. */
    private static final String TAG_FRAGMENT_PREFIX = "com.galdador.cloudbaselib.fragment.";

    private static Fragment sTopFragment = null;

    public static synchronized Fragment getTopFragment() {
        return sTopFragment;
    }

    /**
     * Registers the fragment on top. Null clears it.
     */
    public static synchronized void setTopFragment(Fragment fragment) {
        sTopFragment = fragment;
    }

    /**
     * Places the first fragment of a container: the back stack is emptied and the fragment
     * replaces whatever the container held. The type is kept in the fragment's tag.
     */
    public static void setFragment(int containerId, Fragment fragment, int type, FragmentActivity activity) {
        if (fragment == null || activity == null || activity.isFinishing()) {
            Log.w(TAG, "setFragment skipped, fragment = " + fragment + ", activity = " + activity);
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        popWholeBackStack(fm);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerId, fragment, TAG_FRAGMENT_PREFIX + type);
        ft.commitAllowingStateLoss();
        setTopFragment(fragment);
    }

    /**
     * Replaces the fragment of a container, adding the transaction to the back stack when asked.
     */
    public static void switchFragment(int containerId, FragmentManager fm, Fragment fragment, boolean addToBackStack) {
        switchFragment(containerId, fm, fragment, addToBackStack, null);
    }

    /**
     * As above; the back stack entry gets the given name. The fragment switched in is the one on top.
     */
    public static void switchFragment(int containerId, FragmentManager fm, Fragment fragment,
            boolean addToBackStack, String backStackTag) {
        if (fm == null || fragment == null) {
            Log.w(TAG, "switchFragment skipped, fm = " + fm + ", fragment = " + fragment);
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerId, fragment);
        if (addToBackStack) {
            ft.addToBackStack(backStackTag);
        }
        ft.commitAllowingStateLoss();
        setTopFragment(fragment);
    }

    /**
     * Removes one fragment from its host; if it was on top, no fragment is on top afterwards.
     */
    public static void removeFragment(FragmentActivity activity, Fragment fragment) {
        if (activity == null || fragment == null) {
            return;
        }

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commitAllowingStateLoss();

        synchronized (FragComponent.class) {
            if (sTopFragment == fragment) {
                sTopFragment = null;
            }
        }
    }

    /**
     * Drops the fragments a previous instance of the activity left in the manager (restored
     * after the process or the activity was recreated), with their back stack, so the activity
     * starts from an empty container.
     */
    public static void cleanObsoleteFragment(FragmentManager fm, FragmentActivity activity) {
        if (fm == null) {
            return;
        }

        popWholeBackStack(fm);

        List<Fragment> fragments = fm.getFragments();
        if (fragments != null && !fragments.isEmpty()) {
            FragmentTransaction ft = fm.beginTransaction();
            boolean removed = false;
            for (Fragment f : fragments) {
                if (f != null) {
                    ft.remove(f);
                    removed = true;
                }
            }
            if (removed) {
                ft.commitAllowingStateLoss();
            }
        }

        setTopFragment(null);
    }

    private static void popWholeBackStack(FragmentManager fm) {
        try {
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "popBackStack failed: " + e.getMessage());
        }
    }
}
