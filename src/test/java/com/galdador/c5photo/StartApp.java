/*
 * Drives the app's first run screen by screen with a stack of Robolectric activity controllers,
 * with the launcher activity at the bottom. Each pass lets the top activity settle, prints its
 * texts and any newly shown dialog's, and saves a screenshot. It then opens the activity that the
 * top one asked to start for a result, or hands the top one's result down to the activity below; a
 * scripted tap comes first when the next USER_TAPS entry names the screen. The loop stops when a
 * screen starts nothing, does not finish and needs no tap, or after ten passes.
 */
package com.galdador.c5photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (README "Start"): runs the manifest's launcher activity in Robolectric
 * on a device with its storage mounted, and plays a new user: each screen is printed (visible
 * texts) and drawn to target/start-screen-N.png, then the user signs in as user@example.com,
 * skips the import, says "not now" to auto-archive, and each screen's result goes back to the one
 * that asked for it, until the first screen that asks for nothing (the "All photos" grid).
 * Not part of the test suite; run with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Pairs of an activity's simple name and the button text or view id entry name to tap; they
     * are used strictly in order, each one only while its activity is on top.
     */
    private static final String[][] USER_TAPS = {
            { "SignInActivity", "Sign in" }, { "WelcomeActivity", "manual_import_skip" },
            { "WelcomeActivity", "set_up_archive_not_now_btn" } };

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        // setup() creates, starts and resumes the launcher activity, so the first screen is live
        // before the loop reads it.
        screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup());
        Dialog shown = null;
        int tap = 0;
        // The cap of 10 ends the walk even if screens keep opening one another or a tapped screen
        // never moves on.
        for (int step = 1; step <= 10; step++) {
            Activity activity = screens.peek().get();
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog counts only if it differs from the one seen on the last pass and is still
            // showing, so a dialog left open is not printed again.
            boolean newDialog = dialog != null && dialog != shown && dialog.isShowing();
            shown = dialog;
            System.out.println("screen " + step + ": " + activity.getClass().getName()
                    + (newDialog ? " (with a dialog)" : ""));
            if (newDialog) {
                printTexts(dialog.getWindow().getDecorView());
            }
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            writePng(screen, new File("target/start-screen-" + step + ".png"));

            // Read before any tap: a screen that already asked for another activity needs no tap.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            boolean tapped = next == null && tap < USER_TAPS.length
                    && activity.getClass().getSimpleName().equals(USER_TAPS[tap][0]);
            if (tapped) {
                System.out.println("  the user taps: " + USER_TAPS[tap][1]);
                // tap++ uses up this entry even when no view matched, so the script never waits on
                // one entry twice.
                tap(screen, USER_TAPS[tap++][1]);
                settle();
                // Read again because the click may have started the next activity.
                next = shadowOf(activity).getNextStartedActivityForResult();
            }
            if (next != null) {
                System.out.println("  it opens: " + next.intent.getComponent().getClassName());
                // The covered activity goes through pause, state save and stop, as when a new
                // screen covers it; the next one is built from the very intent that was started.
                screens.peek().pause().saveInstanceState(new Bundle()).stop();
                screens.push(Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), next.intent).setup());
            } else if (activity.isFinishing() && screens.size() > 1) {
                // The result code and intent come from the finishing activity's shadow, and
                // receiveResult delivers them to the activity below before that one restarts and
                // resumes.
                int result = shadowOf(activity).getResultCode();
                System.out.println("  it finishes with result " + result);
                screens.pop().pause().stop().destroy();
                shadowOf(screens.peek().get()).receiveResult(activity.getIntent(), result,
                        shadowOf(activity).getResultIntent());
                screens.peek().restart().resume();
            } else if (!tapped) {
                break;
            }
        }
    }

    /** Runs what the screens posted and lets their background work finish. */
    private static void settle() throws InterruptedException {
        // Forty rounds of idling, 50 ms apart, give background threads about two seconds to post
        // back to the main looper.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Types the user's e-mail into the screen's text field and taps the view with this text or id name. */
    private static void tap(View view, String what) {
        // A hidden view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every visible EditText gets the e-mail, whatever is asked for, and the walk goes on
        // after a click, so each matching view is clicked.
        if (view instanceof EditText) {
            ((EditText) view).setText("user@example.com");
        } else if ((view instanceof Button && ((Button) view).getText().toString().equals(what))
                || (view.getId() > 0 && view.getResources().getResourceEntryName(view.getId()).equals(what))) {
            view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tap(((ViewGroup) view).getChildAt(i), what);
            }
        }
    }

    private static void writePng(View screen, File png) throws Exception {
        // Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects, when the
        // decor view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and the texts of hidden parents' children never print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
