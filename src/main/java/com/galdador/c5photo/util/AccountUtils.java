/*
 * Reads and writes two independent camera-roll settings and looks up cloud accounts. The first
 * setting is the automatic-sync flag of the camera-roll stream authority on the first account of
 * the cloud account type. The second is a boolean app preference stored under its own key.
 * Changing one does not change the other.
 */
package com.galdador.c5photo.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;

import com.galdador.aop.util.GlobalPreferencesManager;

public class AccountUtils {

	public static boolean isCameraRollStreamSync(Context c){
	    AccountManager am = AccountManager.get(c);
        Account[] accounts = am.getAccountsByType("com.galdador.accounts.ACERCLOUD");
        boolean val = false;
        // With no account of the type, the flag reads false. With several accounts, only the first
        // one returned is consulted.
        if(accounts.length!=0){
            val = ContentResolver.getSyncAutomatically(accounts[0], "com.galdador.android.camerarollstream");
        }
        return val;
	}
	
	public static void setCameraRollStreamSync(Context c, boolean enable){
	    AccountManager am = AccountManager.get(c);
        Account[] accounts = am.getAccountsByType("com.galdador.accounts.ACERCLOUD");
        // With no account present, nothing is written and the caller gets no signal.
        if(accounts.length!=0){
            ContentResolver.setSyncAutomatically(accounts[0], "com.galdador.android.camerarollstream", enable);
        }
        
	}
	
	public static boolean getCameraRollSwitch(Context c){
		boolean enable = false;
		// Returns false when the preference has never been stored.
		enable = GlobalPreferencesManager.getBoolean(c, "preference_sync_cameraroll", false);
		return enable;
	}
	
	public static void setCameraRollSwitch(Context c, boolean enable){
	    GlobalPreferencesManager.putBoolean(c, "preference_sync_cameraroll", enable);
	}

    public static Account getAcerCloudAccount(Context ctx) {
        Account account = null;
        Account[] accs = getAcerCloudAccounts(ctx);
        // A null or empty array gives null, so callers must handle a missing account.
        if (accs != null && accs.length > 0) {
            account = accs[0];
        }
        return account;
    }
    public static Account[] getAcerCloudAccounts(Context ctx) {
        AccountManager amgr = AccountManager.get(ctx);
        return amgr.getAccountsByType("com.galdador.accounts.ACERCLOUD");
    }

}
