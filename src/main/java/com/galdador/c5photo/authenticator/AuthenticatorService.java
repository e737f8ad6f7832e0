/*
 * Android bound service that hands the system the binder of an account authenticator when it is
 * bound with the authenticator action.
 */
package com.galdador.c5photo.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    private AccountAuthenticatorImpl mAuthenticator = null;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        // Any other action leaves ret null, so the bind yields no interface.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAuthenticator().getIBinder();
        return ret;
    }

    private AccountAuthenticatorImpl getAuthenticator() {
        // Created on the first authenticator bind and reused for every later bind.
        if (mAuthenticator == null)
            mAuthenticator = new AccountAuthenticatorImpl(this);
        return mAuthenticator;
    }
}
