/*
 * Covers the popup menu on each sticker in a pack's grid: Delete with its confirmation, Share
 * through an in-app sheet, and Send As Sticker. PacksScreen.tap opens a cell's menu and
 * PacksScreen.pick chooses an item. The tests then check the dialogs, the started intents, the
 * sticker file on disk and the stored stickers JSON. installWhatsApp registers a package with a
 * launcher activity in Robolectric's package manager, for the tests that need that app to appear
 * installed.
 */
package com.elrivik.wasticker.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;

import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.activities.MainActivity;
import com.elrivik.wasticker.activities.PacksScreen;
import com.elrivik.wasticker.overseas.OverseasSticker;
import com.elrivik.wasticker.overseas.StickerContentProvider;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sticker menu of a pack's grid (Delete, Share, Send As Sticker). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickerMenuTest {

    @Test
    public void deleteAsksThenRemovesTheStickerAndIsNotOfferedBelow4Stickers() throws Exception {
        // Four stickers are enough for Delete to be offered once; after one deletion, three remain
        // and the menu drops it.
        MainActivity main = PacksScreen.open(4);
        ManageStickerPackFragment page = main.getCurrentFragment();
        RecyclerView grid = PacksScreen.grid(main);
        OverseasSticker sticker = page.stickers.get(0);
        assertTrue(sticker.getStickerFile().exists());

        PacksScreen.pick(PacksScreen.tap(grid.getChildAt(0)), R.id.menuItemSingleSticker_Delete);
        AlertDialog confirm = PacksScreen.dialog();
        assertEquals("Delete Sticker", shadowOf(confirm).getTitle().toString());
        // The negative button cancels, and the sticker file is still on disk.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(0);
        assertTrue(sticker.getStickerFile().exists());

        PacksScreen.pick(PacksScreen.tap(grid.getChildAt(0)), R.id.menuItemSingleSticker_Delete);
        PacksScreen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the grid to drop to three cells before checking the file, the pack and the
        // stored list.
        AppDriver.waitUntil(() -> grid.getChildCount() == 3);
        assertFalse(sticker.getStickerFile().exists());
        assertFalse(page.getStickerPack().getStickers().contains(sticker));
        JSONArray stored = StickerContentProvider.getInstance().getPackJsonById(main, 1000).getJSONArray("stickers");
        assertEquals(3, stored.length());
        // The stored sticker list no longer names the deleted file.
        assertFalse(stored.toString().contains(sticker.getStickerFile().getName()));

        PopupMenu menu = PacksScreen.tap(grid.getChildAt(0));
        // With three stickers left, Delete is missing from the menu while Share is still offered.
        assertNull(menu.getMenu().findItem(R.id.menuItemSingleSticker_Delete));
        assertNotNull(menu.getMenu().findItem(R.id.menuItemSingleSticker_Share));
    }

    @Test
    public void shareSheetListsInstalledAppsAndOtherAppsAndSendsTheStickerToThePick() throws Exception {
        installWhatsApp();
        MainActivity main = PacksScreen.open(3);
        OverseasSticker sticker = main.getCurrentFragment().stickers.get(1);
        // Opens the menu from the cell's own menu image, rather than by tapping the cell.
        View menuButton = PacksScreen.grid(main).getChildAt(1).findViewById(R.id.imgStickerPackItemContextMenu);
        PacksScreen.pick(PacksScreen.tap(menuButton), R.id.menuItemSingleSticker_Share);
        // The share sheet is read from the window of the dialog that is showing.
        View sheet = AppDriver.showingDialog().getWindow().getDecorView();
        assertNotNull(AppDriver.withText(sheet, "Other Apps"));
        // Messenger is not listed because only WhatsApp was installed here.
        assertNull(AppDriver.withText(sheet, "Messenger"));
        AppDriver.tap(AppDriver.withText(sheet, "WhatsApp"));

        Intent sent = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The read grant lets the receiving app open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(main.getString(R.string.defaultShareMessageToAppend) + "com.elrivik.wasticker", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertIsTheSticker(main, sent, sticker);

        PacksScreen.pick(PacksScreen.tap(menuButton), R.id.menuItemSingleSticker_Share);
        // Other Apps falls back to the system chooser, which wraps a send of the same sticker.
        AppDriver.tap(AppDriver.inDialogs("Other Apps"));
        Intent chooser = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertIsTheSticker(main, (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT), sticker);
    }

    @Test
    public void sendAsStickerShowsItsDialogAndOpensWhatsApp() throws Exception {
        installWhatsApp();
        MainActivity main = PacksScreen.open(3);
        PacksScreen.pick(PacksScreen.tap(PacksScreen.grid(main).getChildAt(2)), R.id.menuItemSingleSticker_SendAsSticker);
        AlertDialog dialog = PacksScreen.dialog();
        assertEquals("Send As Sticker", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        // Confirming closes the dialog and then starts WhatsApp's launcher activity.
        assertFalse(dialog.isShowing());
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Main"), AppDriver.nextStarted().getComponent());
    }

    private static void assertIsTheSticker(MainActivity main, Intent share, OverseasSticker sticker) throws Exception {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The sticker goes out as a content URI under the app's provider authority, and reading
        // that URI returns the file's exact bytes.
        assertEquals("content", uri.getScheme());
        assertEquals("com.elrivik.wasticker.provider", uri.getAuthority());
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(sticker.getStickerFile().toPath()), in.readAllBytes());
        }
    }

    /** WhatsApp installed on the device, with its launcher screen. */
    private static void installWhatsApp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        // Installing the package alone is not enough; an activity with a MAIN/LAUNCHER filter lets
        // a launch lookup for the package resolve to com.whatsapp.Main.
        shadowOf(AppDriver.app().getPackageManager()).installPackage(info);
        ComponentName home = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(home, launcher);
    }
}
