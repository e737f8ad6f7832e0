/*
 * Plays the system's part in adding an account. It resolves the authenticator service through the
 * manifest, reads the account type from its metadata XML, binds the service and calls addAccount
 * through the binder interface as AccountManager would. The returned intent opens WelcomeActivity,
 * the sign-in screen is driven by its first text field and button, and the result is fed back by
 * hand. The test then polls the looper until AccountManager lists one account of the type and
 * WelcomeActivity is finishing.
 */
package com.galdador.c5photo.authenticator;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.EditText;

import com.galdador.aop.accounts.SignInActivity;
import com.galdador.c5photo.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    /**
     * Must equal the accountType in the authenticator's metadata XML and the type the service
     * accepts; the test checks both.
     */
    private static final String ACCOUNT_TYPE = "com.galdador.accounts.ACERCLOUD";

    /** Settings > Add account: the system binds the authenticator and follows the intent it answers. */
    @Test
    public void addAccountFromTheSystemSignsInThroughWelcomeActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test app is granted the account-manager permission that the system holds when it
        // talks to an authenticator.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // GET_META_DATA is needed so that loadXmlMetaData below can find the authenticator's XML
        // on the returned service info.
        ResolveInfo info = app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
        assertEquals(AuthenticatorService.class.getName(), info.serviceInfo.name);
        XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // Skips the prolog up to the first start tag, which is the element that carries
        // accountType.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals(ACCOUNT_TYPE, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));

        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class, bind).create().get();
        // A bind with any other action must get no binder; only the authenticator action is
        // served.
        assertNull(service.onBind(new Intent("other.action")));
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
        // Slot 0 takes the first callback and slot 1 the second, so the two addAccount calls below
        // can be checked in order.
        final Bundle[] answer = new Bundle[2];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                // An answer may come as onResult or onError, and both fill the first free slot; a
                // third answer would overwrite slot 1.
                answer[answer[0] == null ? 0 : 1] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Errors are stored as a Bundle holding only the error code, so both kinds of
                // answer are read the same way.
                Bundle error = new Bundle();
                error.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                answer[answer[0] == null ? 0 : 1] = error;
            }
        };
        // The wrong type goes first, so slot 0 must hold ERROR_CODE_BAD_ARGUMENTS and slot 1 the
        // right type's intent; this relies on both answers arriving before the calls return.
        authenticator.addAccount(response, "other.type", null, null, new Bundle());
        authenticator.addAccount(response, ACCOUNT_TYPE, null, null, new Bundle());
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, answer[0].getInt(AccountManager.KEY_ERROR_CODE));
        Intent welcome = answer[1].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        // The intent opens WelcomeActivity, which shows the sign-in screen; the user signs in there.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        ShadowActivity shadowWelcome = shadowOf(controller.get());
        // WelcomeActivity starts the sign-in screen for a result during setup, before any user
        // input.
        ShadowActivity.IntentForResult signIn = shadowWelcome.getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        SignInActivity signInScreen = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
        // Only the first EditText and the first Button in the tree are used, so the sign-in layout
        // must keep the email field and its button ahead of any others.
        EditText email = findFirst(signInScreen.getWindow().getDecorView(), EditText.class);
        email.setText("ann@example.com");
        findFirst(signInScreen.getWindow().getDecorView(), Button.class).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signInScreen).getResultCode());
        // The result is delivered by hand because Robolectric does not return results between
        // activities.
        shadowWelcome.receiveResult(signIn.intent, Activity.RESULT_OK, null);

        Account[] accounts = new Account[0];
        // The account is added in the background, so this polls up to 200 rounds of 20 ms, about
        // four seconds, idling the main looper each round so posted callbacks run.
        for (int i = 0; i < 200 && accounts.length == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            accounts = AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE);
        }
        assertEquals(1, accounts.length);
        assertEquals("ann@example.com", accounts[0].name);
        // Finishing comes after the account is created, so a second bounded poll of about two
        // seconds waits for it.
        for (int i = 0; i < 100 && !controller.get().isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * if there is none.
     */
    private static <T> T findFirst(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
