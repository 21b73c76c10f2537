/*
 * Launches the app as the launcher would and follows it from SplashActivity to MainActivity. It
 * then prints the home screen's visible texts and saves a PNG of that screen. TestHost.setUp and
 * registerStore run first, so that server data, shared AppCommon state and the billing binding are
 * ready before any activity exists.
 */
package com.rennerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the host starts the API stand-in and what a device starts, launches the app
 * as the launcher does, follows it to the home screen, prints its texts and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        CommonApplication app = TestHost.setUp();
        TestHost.registerStore(app);
        // Creates the process lifecycle initializer under its authority before any activity
        // starts.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.rennerex.app.lifecycle-process");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Takes the intent the splash screen started from its shadow and replays it, so
        // MainActivity gets exactly what splash sent; if splash started nothing, this is null.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Runs the main looper clock in ten 100 ms steps so that work posted by the home screen
        // can run.
        TestHost.idle(1000);

        System.out.println("Home screen (" + home.getClass().getSimpleName() + "), store ready: " + AppCommon.storeReady);
        printTexts(home.getWindow().getDecorView());
        View root = home.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Skips INVISIBLE and GONE views along with all their children. The rest is walked depth
        // first in child order, printing only non-empty TextView texts, buttons included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
