// Stand-in for the cloud SDK's account API: sign-in goes through SignInActivity, which signs in the e-mail typed there.
package com.galdador.aop.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.debug.L;

import java.util.ArrayList;

public class AccountApi {

    private static final String TAG = "AccountApi";

    private final Context mContext;

    /** One page of the welcome banner; all ids are app resource ids. */
    public static class BannerItem {
        /** 0 = logo page (icon_id), 1 = title and description page. */
        public int itemType;
        public int icon_id;
        public int title_string_id;
        public int description_string_id;
    }

    /** Result of login(userId, deviceId, listener): 0 = success. */
    public interface OnLogInListener {
        void onResult(int result);
    }

    public AccountApi(Context context) {
        mContext = context;
    }

    public AccountApi(Activity activity, String appKey) {
        mContext = activity;
    }

    public boolean isLoggedIn() {
        return CloudStore.get(mContext).isSignedIn();
    }

    /** Opens the sign-in screen; the result comes back to onActivityResult with requestCode. */
    public void login(int requestCode) {
        startSignIn(requestCode, SignInActivity.MODE_SIGN_IN, null);
    }

    public void createAccount(int requestCode) {
        startSignIn(requestCode, SignInActivity.MODE_CREATE_ACCOUNT, null);
    }

    /** Social providers are not available in this stand-in: the plain e-mail screen is shown. */
    public void loginWithSocialProvider(int requestCode, int provider) {
        L.i(TAG, "social provider %d is served by the e-mail sign-in screen", provider);
        startSignIn(requestCode, SignInActivity.MODE_SIGN_IN, null);
    }

    /** Asks the user of accountName to sign in again; requestCode -1 expects no result. */
    public void relogin(String accountName, int requestCode) {
        startSignIn(requestCode, SignInActivity.MODE_SIGN_IN, accountName);
    }

    public void showWelcome(int requestCode, boolean showMinFbIcon, ArrayList<BannerItem> items) {
        Intent intent = signInIntent(SignInActivity.MODE_WELCOME, null);
        if (items != null) {
            ArrayList<Integer> titles = new ArrayList<Integer>();
            ArrayList<Integer> descriptions = new ArrayList<Integer>();
            for (BannerItem item : items) {
                if (item.itemType == 1) {
                    titles.add(item.title_string_id);
                    descriptions.add(item.description_string_id);
                }
            }
            intent.putIntegerArrayListExtra(SignInActivity.EXTRA_BANNER_TITLES, titles);
            intent.putIntegerArrayListExtra(SignInActivity.EXTRA_BANNER_DESCRIPTIONS, descriptions);
        }
        start(intent, requestCode);
    }

    /**
     * Portal mode: the daemon is already signed in as userId on deviceId; 0 when that is the
     * store's signed-in user on this device, -1 otherwise.
     */
    public void login(long userId, long deviceId, OnLogInListener listener) {
        CloudStore store = CloudStore.get(mContext);
        int result = store.isSignedIn() && store.getUserId() == userId && store.getDeviceId() == deviceId
                ? 0 : -1;
        if (listener != null) {
            listener.onResult(result);
        }
    }

    private Intent signInIntent(int mode, String accountName) {
        Intent intent = new Intent(mContext, SignInActivity.class);
        intent.putExtra(SignInActivity.EXTRA_MODE, mode);
        if (accountName != null) {
            intent.putExtra(SignInActivity.EXTRA_ACCOUNT_NAME, accountName);
        }
        return intent;
    }

    private void startSignIn(int requestCode, int mode, String accountName) {
        start(signInIntent(mode, accountName), requestCode);
    }

    private void start(Intent intent, int requestCode) {
        if (mContext instanceof Activity && requestCode >= 0) {
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
