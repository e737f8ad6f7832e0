package com.galdador.c5photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (README "Start"): runs the manifest's launcher activity in Robolectric,
 * walks it to its first screen, prints the screen's visible texts and writes target/start-screen.png.
 * Not part of the test suite; run with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        String name = launchers.get(0).activityInfo.name;
        System.out.println("launcher: " + name);
        Intent intent = main;
        Dialog shown = null;
        // Follow each screen to the one it opens, as a new user would see them.
        for (int step = 1; intent != null && step <= 3; step++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean ownDialog = dialog != null && dialog != shown && dialog.isShowing();
            shown = dialog;
            System.out.println("screen " + step + ": " + name + (ownDialog ? " (with a dialog)" : ""));
            if (ownDialog) {
                printTexts(dialog.getWindow().getDecorView());
            }
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen-" + step + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getAbsolutePath());
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                name = intent.getComponent().getClassName();
                System.out.println("  it opens: " + name);
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
