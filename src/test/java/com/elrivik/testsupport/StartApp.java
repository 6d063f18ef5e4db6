package com.elrivik.testsupport;

import android.app.Activity;
import android.content.Intent;

import com.elrivik.stubs.server.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README), not a test: starts the app's launcher activity in Robolectric,
 * runs the main looper as a device would, follows each activity that the shown one starts, and
 * writes a PNG of each screen to target/screens/ and its name to stdout. The stand-in server of
 * the sticker store runs first, with the app's server settings pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The system property screens.dir overrides the default target/screens.
        File screens = new File(System.getProperty("screens.dir", "target/screens"));
        StoreServer server = AppDriver.startStoreServer();
        System.out.println("Store server: " + server.getUrl());
        AppDriver.startProcess();
        // Storage is not granted, so the run goes through the first-run intro, as on a fresh
        // install.
        AppDriver.grantPermissions(false);
        Activity shown = AppDriver.launchApp();
        int step = 1;
        while (shown != null) {
            String name = shown.getClass().getSimpleName();
            System.out.println("Screen " + step + ": " + shown.getClass().getName());
            // The two-digit step keeps the files in order, for example 01-SplashActivity.png.
            AppDriver.saveScreenshot(shown, new File(screens, String.format("%02d-%s.png", step, name)));
            Intent next = null;
            // Waits up to 5 seconds of looper time in 250 ms steps. If nothing starts in that
            // time, the run ends.
            for (int waited = 0; waited < 5000 && next == null; waited += 250) {
                AppDriver.idle(250);
                next = AppDriver.nextStarted();
            }
            shown = next == null ? null : AppDriver.follow(next);
            step++;
        }
        server.stop();
    }
}
