/*
 * Drives the first screen, reached through splash with the intro already seen. It covers the More
 * popup's privacy, rate and share items, and the Start and Online buttons. pickMoreItem opens the
 * popup, calls its item listener directly and returns the intent the screen then starts. Each
 * assertion inspects that intent or launches it through AppDriver.follow.
 */
package com.elrivik.wasticker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The first screen's More menu, Start and Online buttons. */
@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {

    /**
     * Returns null when the picked item starts nothing; the popup is the latest one Robolectric
     * recorded, so the More click must come first.
     */
    private static Intent pickMoreItem(Activity first, int itemId) {
        first.findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        return AppDriver.nextStarted();
    }

    @Test
    public void moreMenuOpensPrivacyPageRatingAndSharing() {
        Activity first = AppDriver.openFirstScreen();

        Activity privacy = AppDriver.follow(pickMoreItem(first, R.id.privacy));
        WebView page = privacy.findViewById(R.id.webView1);
        assertEquals("https://app-policy.example/privacy-policy.html", shadowOf(page).getLastLoadedUrl());

        // With no active network the same item loads the bundled asset page instead and shows a
        // toast asking for a connection.
        shadowOf((ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity offline = AppDriver.follow(pickMoreItem(first, R.id.privacy));
        assertEquals("file:///android_asset/Privacypolicy.html",
                shadowOf((WebView) offline.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("Please connect to internet! ", ShadowToast.getTextOfLatestToast());

        // Rating opens the store's details page for the app's package through a view intent.
        Intent rate = pickMoreItem(first, R.id.rateus);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.elrivik.wasticker", rate.getDataString());

        // Sharing wraps a send intent in a chooser; its text is the share message string followed
        // by the package name.
        Intent chooser = pickMoreItem(first, R.id.tellfriend);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(first.getString(R.string.share_app_message) + "com.elrivik.wasticker",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startOpensPacksAndOnlineShowsOnlyAfterPacksRan() {
        Activity first = AppDriver.openFirstScreen();
        // Online is hidden on this first visit.
        assertEquals(View.GONE, first.findViewById(R.id.btn_online).getVisibility());
        first.findViewById(R.id.btn_start).performClick();
        assertEquals(MainActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // Start queues exactly one start, for MainActivity; a second read finds nothing.
        assertNull(AppDriver.nextStarted());

        // Setting the first flag in AppConfig.preferences stands for the packs screen having run;
        // a new FirstActivity then shows Online.
        AppConfig.preferences.edit().putBoolean("first", true).commit();
        Activity later = AppDriver.follow(new Intent(first, FirstActivity.class));
        assertEquals(View.VISIBLE, later.findViewById(R.id.btn_online).getVisibility());
    }
}
