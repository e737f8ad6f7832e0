package com.galdador.c5photo.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galdador.c5photo.activity.WelcomeActivity;

/**
 * Authenticator of the "com.galdador.accounts.ACERCLOUD" account type, served by
 * AuthenticatorService. The account only records who is signed in: WelcomeActivity adds it with
 * addAccountExplicitly after the cloud sign-in, with the user and device ids as user data. The
 * app asks for no auth tokens and keeps no password in the account.
 *
 * "Add account" in the system settings opens WelcomeActivity with EXTRA_MANUAL_ADD_ACCOUNT: it
 * signs the user in, adds the account and closes (or closes at once when someone is already
 * signed in).
 */
public class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {

    private static final String TAG = "AccountAuthenticatorImpl";
    private static final String ACCOUNT_TYPE = "com.galdador.accounts.ACERCLOUD";
    private static final String EXTRA_MANUAL_ADD_ACCOUNT = "com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT";

    private final Context mContext;

    public AccountAuthenticatorImpl(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        Log.i(TAG, "addAccount() accountType = " + accountType);
        if (!ACCOUNT_TYPE.equals(accountType)) {
            return errorBundle(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "unknown account type: " + accountType);
        }
        Intent intent = new Intent(mContext, WelcomeActivity.class);
        intent.putExtra(EXTRA_MANUAL_ADD_ACCOUNT, true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        // The cloud session lives in the SDK; the account carries no token.
        return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no auth token for " + ACCOUNT_TYPE);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) throws NetworkErrorException {
        return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no credentials kept for " + ACCOUNT_TYPE);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no credentials kept for " + ACCOUNT_TYPE);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no properties for " + ACCOUNT_TYPE);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) throws NetworkErrorException {
        // The account type has no optional features: only an empty request is met.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    private static Bundle errorBundle(int code, String message) {
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, code);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        return result;
    }
}
