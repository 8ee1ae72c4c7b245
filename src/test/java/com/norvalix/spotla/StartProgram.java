/*
 * Launches the app's launcher activity under Robolectric with StandIns running and lets the main
 * looper run for about two seconds. It then prints every visible, non-blank text on the screen and
 * saves a PNG of the window's decor view. Native graphics mode makes drawing go through real
 * rendering, so the saved bitmap holds the drawn screen.
 */
package com.norvalix.spotla;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start in its host, Robolectric (not part of the test suite): with the stand-in
 * servers up on 127.0.0.1 it launches the activity the launcher intent names, prints the text of
 * the visible screen and writes a screenshot to target/screen.png, then stops.
 * Run: mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Context context = RuntimeEnvironment.getApplication();
            // The launch intent comes from the manifest's launcher entry, so this follows
            // whichever activity the app declares rather than a fixed class.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Forty rounds of idling plus a 50 ms sleep give about two seconds in which background
            // work can post results to the main thread; each idle runs what has been posted so
            // far.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + launcher.getName() + " ==");
            printText(root);
            // The bitmap takes the root view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            // The relative path resolves against the working directory of the test run.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    private static void printText(View view) {
        // Returns before looking at any children, so a hidden or fully clipped group skips its
        // whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Whitespace-only text is skipped so empty labels do not print blank lines.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text);
            }
        }
        // Depth-first walk in child order, so texts print in layout order within each group.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
