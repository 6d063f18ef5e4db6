/*
 * Follows launch from SplashActivity: its one-second hand-over to FirstActivity and its cancel by
 * Back. It then covers the first run, where missing storage permission routes to the intro. The
 * intro blocks Next until permission is granted and, once finished, records AppIntro so
 * FirstActivity stays. AppDriver.idle advances the main looper's simulated clock, so the waits are
 * exact.
 */
package com.elrivik.wasticker.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash to first screen, and the first run's intro. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensFirstScreenAfterOneSecondAndBackCancelsIt() {
        AppDriver.startProcess();
        AppDriver.markIntroSeen();
        SplashActivity splash = AppDriver.launchApp();
        // 900 ms starts nothing; 100 ms more, reaching one second, starts FirstActivity and
        // finishes the splash.
        AppDriver.idle(900);
        assertNull(AppDriver.nextStarted());
        AppDriver.idle(100);
        assertEquals(FirstActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SplashActivity second = AppDriver.launchApp();
        // Back before the delay ends: even 2000 ms later nothing is started.
        second.onBackPressed();
        AppDriver.idle(2000);
        assertNull(AppDriver.nextStarted());
        assertTrue(second.isFinishing());
    }

    @Test
    public void firstRunShowsIntroUntilPermissionsAreGrantedThenOnlyOnce() {
        AppDriver.startProcess();
        AppDriver.grantPermissions(false);
        AppDriver.launchApp();
        AppDriver.idle(1000);
        // Without storage permission FirstActivity finishes at once and starts the intro.
        Activity first = AppDriver.follow(AppDriver.nextStarted());
        assertTrue(first.isFinishing());
        Activity intro = AppDriver.follow(AppDriver.nextStarted());
        assertTrue(intro instanceof TimerAppIntroActivity);

        intro.findViewById(R.id.btn_grant_permission).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
        // Drops any start the permission request left queued, so the later read sees only the
        // intro's own start.
        AppDriver.nextStarted();
        Button next = (Button) AppDriver.withText(intro.getWindow().getDecorView(), "NEXT");
        // Next without permission keeps the slide, shows the grant message and keeps the NEXT
        // label.
        next.performClick();
        assertTrue(AppDriver.withText(intro.getWindow().getDecorView(), "Grant permission to move further").isShown());
        assertEquals("NEXT", next.getText().toString());

        AppDriver.grantPermissions(true);
        // Once permission is granted, two Next taps reach the last slide, labelled FINISH; a third
        // finishes the intro, stores AppIntro and starts FirstActivity again.
        next.performClick();
        next.performClick();
        assertEquals("FINISH", next.getText().toString());
        next.performClick();
        assertTrue(intro.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("AppIntro", false));
        Intent firstAgain = AppDriver.nextStarted();
        assertEquals(FirstActivity.class.getName(), firstAgain.getComponent().getClassName());

        Activity reopened = AppDriver.follow(firstAgain);
        // Reopened after the intro, FirstActivity stays and starts nothing.
        assertFalse(reopened.isFinishing());
        assertNull(AppDriver.nextStarted());
    }

}
