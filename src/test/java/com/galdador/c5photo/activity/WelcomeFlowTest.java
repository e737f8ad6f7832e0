/*
 * Walks MainActivity's sign-in paths under Robolectric by building each activity by hand and
 * handing results back with receiveResult, because Robolectric does not run the activity stack
 * itself. The first test takes a new user from the welcome screen through sign-in, import and
 * auto-archive. It checks the account and cloud-PC id written to preferences and the services
 * started, then relaunches to check the grid and the drawer's settings rows. The second test adds
 * a device account with no session and checks both the cancel path, which finishes MainActivity,
 * and the confirm path. The views, texts and signIn helpers walk view trees so screens can be
 * driven without their ids.
 */
package com.galdador.c5photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galdador.c5photo.testutil.CameraRollFixtures.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.accounts.SignInActivity;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.CloudPhotoItemFrag;
import com.galdador.c5photo.service.PicStreamControlService;
import com.galdador.c5photo.service.UploadLocalPhotoService;
import com.galdador.cloudbaselib.activity.AccountConfirmActivity;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.utility.Sys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The launcher MainActivity (behind its service-end notice) sends a new user through
 * WelcomeActivity and the sign-in stand-in, the import and auto-archive screens, to the
 * "All photos" grid; a signed-in user starts on the grid and the drawer opens the settings pages.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {

    /**
     * Shared by both tests; the launch intent comes from the package manager, so MainActivity
     * starts as it would from the launcher.
     */
    private Application mApp;
    private Intent mLaunch;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mLaunch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // The flow works with photos on device storage, so external storage is reported as mounted
        // before any activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void newUserSignsInAndReachesAllPhotos() throws Exception {
        // setup() takes MainActivity to resumed; with no account present it must immediately start
        // WelcomeActivity for a result with request code 700.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mLaunch).setup();
        IntentForResult toWelcome = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(700, toWelcome.requestCode);
        // Pausing, saving state and stopping mirrors WelcomeActivity covering MainActivity, so the
        // later restart exercises a real return from the stopped state.
        main.pause().saveInstanceState(new Bundle()).stop();
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, toWelcome.intent)
                .setup().get();
        IntentForResult toSignIn = shadowOf(welcome).getNextStartedActivityForResult();
        // The sign-in screen is driven through its views; signIn returns it after the button click
        // so its result code can be read.
        SignInActivity signIn = signIn(toSignIn.intent, "ann@example.com");
        assertTrue(signIn.isFinishing());

        // Robolectric does not deliver results between activities, so the sign-in result code is
        // passed to WelcomeActivity by hand with no data intent.
        shadowOf(welcome).receiveResult(toSignIn.intent, shadowOf(signIn).getResultCode(), null);
        // waitFor polls until the import page is visible and the signed-in flag is set, so the
        // assertions below do not race the background sign-in work.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return welcome.findViewById(R.id.import_content).getVisibility() == View.VISIBLE
                        && Sys.isSignedInAcerCloud(mApp);
            }
        });
        assertEquals("ann@example.com", Sys.getAcerCloudId(mApp));
        // The cloud-PC id kept in global preferences must equal the cloud store's id; -1 comes
        // back if the key was never written, which would fail this check.
        assertEquals(CloudStore.get(mApp).getCloudPcId(),
                Sys.getCloudPCInfoInGlobalSP(mApp, "cloud_pc_device_id", -1L));
        welcome.findViewById(R.id.quick_import_content_btn).performClick();
        welcome.findViewById(R.id.set_up_archive_btn).performClick();
        // Pressing both buttons finishes the welcome flow with RESULT_OK, the result MainActivity
        // is given further down.
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        // "import all" (action 2) and "turn on" auto-archive (WHAT_ACTION 2) reach the manifest's services
        List<String> started = new ArrayList<String>();
        // Drains every queued service start; resolveService drops intents that match no service in
        // the manifest, so only services the app declares are compared.
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (mApp.getPackageManager().resolveService(i, 0) != null) {
                // Each entry is the service class name, a space and the extras' string form, such
                // as UploadLocalPhotoService's name followed by Bundle[{action=2}]; because the
                // Bundle text is matched exactly, any further extra on these intents breaks the
                // match.
                started.add(mApp.getPackageManager().resolveService(i, 0).serviceInfo.name + " " + i.getExtras());
            }
        }
        assertTrue(started.toString(), started.contains(UploadLocalPhotoService.class.getName() + " Bundle[{action=2}]"));
        assertTrue(started.toString(), started.contains(PicStreamControlService.class.getName()
                + " Bundle[{com.galdador.ccd.extra.WHAT_ACTION=2}]"));

        // A stopped activity gets its result before it starts again.
        shadowOf(main.get()).receiveResult(toWelcome.intent, Activity.RESULT_OK, null);
        // restart then resume runs onRestart, onStart and onResume after the result is in, and the
        // grid must then be the details fragment.
        main.restart().resume();
        assertTrue(showsAllPhotos(main.get()));
        main.pause().stop().destroy();

        // A second start with the account present goes straight to the grid, and the drawer's
        // account header (row 0), Settings (row 10) and Help (row 11) open their settings pages.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, mLaunch).setup();
        // With the account from the first run still present, no activity is started for a result.
        assertNull(shadowOf(again.get()).getNextStartedActivityForResult());
        assertTrue(showsAllPhotos(again.get()));
        // The premium service's answer arrives and turns premium off: nobody has paid.
        waitFor(() -> !again.get().isPrimeUser());
        ListView drawer = (ListView) again.get().findViewById(R.id.drawer_list);
        // Row 0's first visible TextView is expected to hold the signed-in id.
        assertEquals("ann@example.com", texts(drawer.getAdapter().getView(0, null, drawer)).get(0));
        DrawerLayout layout = (DrawerLayout) again.get().findViewById(R.id.drawer_layout);
        // Clears activities started so far, so getNextStartedActivity below returns only what each
        // drawer click starts.
        shadowOf(mApp).clearNextStartedActivities();
        // Each pair is a drawer row position and the title string the opened settings page must
        // show.
        int[][] rowAndTitle = { { 0, R.string.settings_account }, { 10, R.string.pref_title }, { 11, R.string.help } };
        for (int[] expected : rowAndTitle) {
            // Opening without animation puts the drawer in its open state at once, so the click is
            // handled as if it came from an open drawer.
            layout.openDrawer(GravityCompat.START, false);
            drawer.performItemClick(null, expected[0], 0);
            layout.closeDrawer(GravityCompat.START, false); // the end of the closing slide
            // The click's action waits for the drawer to close; idling the main looper runs that
            // posted work before the started activity is read.
            ShadowLooper.idleMainLooper();
            Intent settings = shadowOf(again.get()).getNextStartedActivity();
            assertEquals(SettingsDashboardActivity.class.getName(), settings.getComponent().getClassName());
            // Building the settings activity from the captured intent checks that the intent picks
            // the right page, judged by its title.
            assertEquals(mApp.getString(expected[1]), Robolectric.buildActivity(SettingsDashboardActivity.class,
                    settings).setup().get().getTitle());
        }
        again.pause().stop().destroy();
    }

    @Test
    public void accountWithoutSessionIsConfirmedFirst() throws Exception {
        // An account of the app's type with no password or user data makes MainActivity ask for
        // confirmation before anything else.
        AccountManager.get(mApp).addAccountExplicitly(new Account("cy@example.com", Sys.ACCOUNT_TYPE), null, null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mLaunch).setup();
        IntentForResult confirm = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(AccountConfirmActivity.class.getName(), confirm.intent.getComponent().getClassName());

        // Cancelling the confirmation must finish MainActivity rather than fall through to the
        // welcome pages.
        shadowOf(main.get()).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();

        // "Yes" signs the device's account in, and the welcome pages lead to the grid.
        main = Robolectric.buildActivity(MainActivity.class, mLaunch).setup();
        confirm = shadowOf(main.get()).getNextStartedActivityForResult();
        // The confirm screen is built from the captured intent, and its Yes button must sign the
        // cloud store in before returning.
        Activity yes = Robolectric.buildActivity(AccountConfirmActivity.class, confirm.intent).setup().get();
        yes.findViewById(R.id.account_confirm_yes).performClick();
        assertTrue(CloudStore.get(mApp).isSignedIn());
        shadowOf(main.get()).receiveResult(confirm.intent, shadowOf(yes).getResultCode(), null);
        IntentForResult toWelcome = shadowOf(main.get()).getNextStartedActivityForResult();
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, toWelcome.intent)
                .setup().get();
        // Only the import page is awaited here, because the cloud store was already signed in by
        // the confirm screen.
        waitFor(() -> welcome.findViewById(R.id.import_content).getVisibility() == View.VISIBLE);
        welcome.findViewById(R.id.quick_import_content_btn).performClick();
        welcome.findViewById(R.id.set_up_archive_btn).performClick();
        // Handing back the welcome result lets MainActivity go on to the grid without being
        // stopped and restarted.
        shadowOf(main.get()).receiveResult(toWelcome.intent, shadowOf(welcome).getResultCode(), null);
        assertTrue(showsAllPhotos(main.get()));
        // The user name comes from the device account confirmed above, not from a typed sign-in.
        assertEquals("cy@example.com", CloudStore.get(mApp).getUserName());
        main.pause().stop().destroy();
    }

    /**
     * Fills every EditText with the address and clicks each button labelled exactly Sign in, in
     * tree order; the fields are filled before the click only if they come before the button in
     * that order.
     */
    private static SignInActivity signIn(Intent intent, String email) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        for (View view : views(signIn.getWindow().getDecorView())) {
            if (view instanceof EditText) {
                ((EditText) view).setText(email);
            } else if (view instanceof Button && "Sign in".equals(((Button) view).getText().toString())) {
                view.performClick();
            }
        }
        return signIn;
    }

    /**
     * Waits until the details fragment is the photo grid, then reports whether the action bar
     * title is the All photos string.
     */
    private static boolean showsAllPhotos(final MainActivity main) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.details) instanceof CloudPhotoItemFrag;
            }
        });
        return main.getString(R.string.drawer_title_all_photos).equals(main.getSupportActionBar().getTitle());
    }

    /**
     * Collects the text of each TextView that is itself visible, in tree order; a visible view
     * inside a hidden parent is still included.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        for (View view : views(root)) {
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                out.add(((TextView) view).getText().toString());
            }
        }
        return out;
    }

    /** The view and all views under it, in drawing order. */
    private static List<View> views(View view) {
        // Pre-order walk: each parent is added before its children, and the children's subtrees
        // follow in index order.
        List<View> out = new ArrayList<View>();
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
