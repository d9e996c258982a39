/*
 * Launches MainActivity under Robolectric the way a launcher would, with the real Server service
 * bound in by hand. It then prints the action-bar title, the two switches and the target-app rows,
 * and renders the decor view to target/main-screen.png. The nested Runner sets the graphics mode
 * in a static block, so the property exists before RobolectricTestRunner reads its configuration.
 * start() must bind the service before building the activity, then pump the main looper, then
 * force a 1080x1920 layout before reading or drawing any view.
 */
package com.privenex.automaticscroll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.privenex.automaticscroll.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, `mvn -q test -Dtest=StartApp`: Robolectric plays the phone,
 * launches MainActivity as the launcher does, prints the screen and saves target/main-screen.png.
 * Not part of the test suite (no *Test name).
 */
@RunWith(StartApp.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")   // a 1080x1920 phone
public class StartApp {
    /** Picks native graphics (real pixels) where Robolectric ships it, before it reads its config. */
    public static class Runner extends RobolectricTestRunner {
        static {
            // An unset os.name becomes empty, so no contains check matches and LEGACY is chosen.
            // arch is compared exactly, so Linux on anything but amd64/x86_64 also gets LEGACY.
            String os = System.getProperty("os.name", "").toLowerCase(), arch = System.getProperty("os.arch", "");
            boolean nativeOk = os.contains("mac") || os.contains("windows")
                    || (os.contains("linux") && (arch.equals("amd64") || arch.equals("x86_64")));
            // A graphicsMode given on the command line wins; only an unset property is filled in.
            if (System.getProperty("robolectric.graphicsMode") == null)
                System.setProperty("robolectric.graphicsMode", nativeOk ? "NATIVE" : "LEGACY");
        }

        /**
         * Only passes the test class up; the static block has already run when the class was
         * initialised.
         */
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the system creates the service when the app binds to it.
        Server server = Robolectric.buildService(Server.class).create().get();
        // Any bindService to Server's component now connects to this instance's binder, so the
        // activity talks to the service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Server.class), server.onBind(null));

        // setup() drives the activity through create, start, resume and visible; the MAIN/LAUNCHER
        // intent matches a tap on the app icon.
        MainActivity act = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        for (int i = 0; i < 50; i++) {   // lets the service connection and the list loader finish
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background work time to post its results to the main looper; 50
            // rounds bound the wait to about half a second plus idle time.
            Thread.sleep(10);
        }
        // Measuring and laying out exactly at 1080x1920 (360dp x 640dp at xxhdpi's factor of 3)
        // makes the list bind its rows and matches the bitmap size drawn below.
        View root = act.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        System.out.println("Title: " + act.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.start_server, R.id.global_activation}) {
            SwitchCompat sw = (SwitchCompat) act.findViewById(id);
            System.out.println("Switch: " + sw.getText() + " [" + (sw.isChecked() ? "on" : "off") + "]");
        }
        RecyclerView list = (RecyclerView) act.findViewById(R.id.list);
        // getChildCount counts only attached rows, so a list longer than the screen prints just
        // the rows that fit.
        System.out.println("Target apps: " + list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "main-screen.png");
        // The result of mkdirs is ignored; if target/ cannot be made, FileOutputStream throws
        // instead.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
