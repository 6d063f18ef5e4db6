/*
 * Drives the sticker packs screen under Robolectric with native graphics on a fixed 360x640dp
 * xhdpi screen, mostly through the AppDriver and PacksScreen helpers. Most tests open the screen
 * with PacksScreen.open and a sticker count, then act on the first pack, whose id is 1000 and
 * whose name starts as Warm Colours. Each test checks three things: what the screen shows, which
 * intents it starts or sends for a result, and what StickerContentProvider stores afterwards.
 * Calls to AppDriver.idle and waitUntil sit between each action and its checks, so the checks run
 * after the work that the action queues.
 */
package com.elrivik.wasticker.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.overseas.StickerContentProvider;
import com.elrivik.wasticker.overseas.StickerPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sticker packs screen (MainActivity), reached from the first screen's Start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PacksScreenTest {

    /**
     * Toast text expected when a pack already holds 30 stickers; the 30-sticker test compares it
     * both after the create button and after a shared image.
     */
    private static final String FULL = "Max 30 stickers are allowed per pack. Please delete some stickers to create new sticker.";

    /**
     * Checks the loading view first and the loaded tabs second, so it must hold the screen's
     * background work back until the loading state has been seen.
     */
    @Test
    public void opensWithLoadingThenOneTabPerPackWithItsGridTitleAndDrawer() {
        Activity first = AppDriver.openFirstScreen();
        // A paused executor keeps the AsyncTasks started during startPacksScreen queued, so the
        // loading view is still up when it is checked.
        PausedExecutorService setUp = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(setUp);
        MainActivity main = AppDriver.startPacksScreen(first);
        View loading = main.findViewById(R.id.flCustomLoadingScreenBasic);
        assertEquals(View.VISIBLE, loading.getVisibility());

        // Restores the default executor before running the held tasks, so tasks started later are
        // not held in setUp.
        ShadowPausedAsyncTask.overrideExecutor(null);
        setUp.runAll();
        AppDriver.packsScreenShown(main);
        assertEquals(View.GONE, loading.getVisibility());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tlMain);
        // One tab per pack, and two packs exist.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Warm Colours", tabs.getTabAt(0).getText().toString());
        assertEquals("Sticker Packs", ((android.widget.Toolbar) main.findViewById(R.id.tMain)).getTitle().toString());
        assertGridOfThumbnails(main, "Warm Colours");
        // Switching tabs shows the second pack's page; the idle lets the page change settle before
        // its grid is checked.
        tabs.getTabAt(1).select();
        AppDriver.idle(500);
        assertGridOfThumbnails(main, "Cool Colours");

        AppDriver.openDrawer(main);
        assertTrue(drawer(main).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void refusedStoragePermissionShowsRetryOrExitAndRetryAsksAgain() {
        // Builds a launch in which the storage permissions are refused and the intro is already
        // marked as seen, so the packs screen asks for permission on start.
        AppDriver.startProcess();
        AppDriver.grantPermissions(false);
        AppDriver.markIntroSeen();
        AppDriver.launchApp();
        AppDriver.idle(1000);
        // Follows the intent the first screen started, to open the packs screen from it.
        MainActivity main = AppDriver.startPacksScreen(AppDriver.follow(AppDriver.nextStarted()));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Request code the screen is expected to use for the storage permission request.
        assertEquals(84, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        int denied = PackageManager.PERMISSION_DENIED;
        // Feeds a refusal of both permissions straight into the activity's result callback.
        main.onRequestPermissionsResult(84, asked.requestedPermissions, new int[]{denied, denied});
        AlertDialog dialog = PacksScreen.dialog();
        assertEquals("Permission Not Granted", shadowOf(dialog).getTitle().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button is the retry button; a new request object afterwards shows that the
        // permission was asked for a second time.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());

        // After permission is granted and the result delivered, the screen loads normally and
        // shows both pack tabs.
        AppDriver.grantPermissions(true);
        int granted = PackageManager.PERMISSION_GRANTED;
        main.onRequestPermissionsResult(84, asked.requestedPermissions, new int[]{granted, granted});
        AppDriver.packsScreenShown(main);
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tlMain)).getTabCount());
    }

    /**
     * Each drawer item is expected to start an intent, which AppDriver.nextStarted reads in order.
     */
    @Test
    public void drawerMenuOpensPrivacyPolicyRateUsAndShareApp() throws Exception {
        MainActivity main = PacksScreen.open(3);
        View menu = main.findViewById(R.id.nvMain);
        AppDriver.openDrawer(main);
        AppDriver.tap(AppDriver.withText(menu, "Privacy Policy"));
        assertEquals(BPrivacyPolicyActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        AppDriver.idle(500);
        // Picking an item also closes the drawer; the idle before this check lets the close
        // finish.
        assertFalse(drawer(main).isDrawerOpen(GravityCompat.START));

        AppDriver.tap(AppDriver.withText(menu, "Rate Us on Google Play"));
        Intent rate = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.elrivik.wasticker", rate.getDataString());

        AppDriver.tap(AppDriver.withText(menu, "Share App"));
        Intent chooser = AppDriver.nextStarted();
        // Share App goes through a chooser, whose wrapped ACTION_SEND carries the share message
        // followed by the app's package name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_app_message) + "com.elrivik.wasticker", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A rename must reach three places: the tab text, the page's label, and the name stored under
     * pack id 1000.
     */
    @Test
    public void renameShowsTheNameInTabAndLabelAndStoresIt() throws Exception {
        MainActivity main = PacksScreen.open(3);
        rename(main, "Sunset Pack");
        assertEquals("Sunset Pack", ((TabLayout) main.findViewById(R.id.tlMain)).getTabAt(0).getText().toString());
        assertEquals("Sunset Pack", label(main));
        assertEquals("Sunset Pack", StickerContentProvider.getInstance().getPackJsonById(main, 1000).getString("name"));
    }

    @Test
    public void renameAcceptsOnly4To20Characters() throws Exception {
        MainActivity main = PacksScreen.open(3);
        // "abc" has 3 characters and the other string has 21, so each falls just outside the
        // accepted 4 to 20 range.
        for (String tooShortOrLong : new String[]{"abc", "abcdefghijklmnopqrstu"}) {
            rename(main, tooShortOrLong);
            assertEquals("Display Name should be between 4 - 20 Characters", ShadowToast.getTextOfLatestToast());
            // A rejected name leaves the label unchanged.
            assertEquals("Warm Colours", label(main));
            // After a rejection the name dialog comes back with the old name in its field, and it
            // is dismissed before the next value is tried.
            AppDriver.idle(300);
            EditText again = (EditText) PacksScreen.dialog().findViewById(R.id.etStickerPackDisplayName);
            assertEquals("Warm Colours", again.getText().toString());
            PacksScreen.dialog().dismiss();
        }
        // The two boundary lengths, 4 and 20 characters, are both accepted.
        for (String fits : new String[]{"abcd", "abcdefghijklmnopqrst"}) {
            rename(main, fits);
            assertEquals(fits, label(main));
        }
    }

    @Test
    public void addToWhatsAppSendsThePackAndShowsAlreadyAddedOnOk() throws Exception {
        MainActivity main = PacksScreen.open(3);
        View add = main.findViewById(R.id.btnAddStickerPackToWhatsApp);
        View added = main.findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp);
        assertEquals(View.GONE, added.getVisibility());
        // Captures the intent that the click sends for a result, so its request code and extras
        // can be read.
        ShadowActivity.IntentForResult sent = PacksScreen.sentForResult(main, add::performClick);
        assertEquals(200, sent.requestCode);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.intent.getAction());
        assertEquals("1000", sent.intent.getStringExtra("sticker_pack_id"));
        // The pack is identified to WhatsApp by its id, the provider authority and its name.
        assertEquals(AppDriver.PROVIDER_AUTHORITY, sent.intent.getStringExtra("sticker_pack_authority"));
        assertEquals("Warm Colours", sent.intent.getStringExtra("sticker_pack_name"));

        // Delivering RESULT_OK swaps the add button for the already-added label.
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, added.getVisibility());
        assertEquals(View.GONE, add.getVisibility());
    }

    @Test
    public void addToWhatsAppKeepsTheButtonWhenRefusedAndToastsWithoutWhatsApp() throws Exception {
        MainActivity main = PacksScreen.open(3);
        View add = main.findViewById(R.id.btnAddStickerPackToWhatsApp);
        ShadowActivity.IntentForResult sent = PacksScreen.sentForResult(main, add::performClick);
        // A cancelled result that carries a validation error leaves the add button in place and
        // keeps the label hidden.
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", "too few stickers"));
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp).getVisibility());

        // With activity checking on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves, which stands for WhatsApp being absent; the screen reports that case
        // with a toast.
        shadowOf(AppDriver.app()).checkActivities(true);
        add.performClick();
        assertEquals(main.getString(R.string.error_adding_sticker_pack), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The terms dialog appears on the first create only; the second create opens the editor at
     * once.
     */
    @Test
    public void createStickerAsksTheTermsOnceThenOpensTheEditor() throws Exception {
        MainActivity main = PacksScreen.open(3);
        View create = main.findViewById(R.id.btnCreateNewSticker);
        create.performClick();
        AppDriver.idle(0);
        AlertDialog terms = PacksScreen.dialog();
        assertEquals("Please Note", shadowOf(terms).getTitle().toString());
        ShadowActivity.IntentForResult editor = PacksScreen.sentForResult(main,
                () -> terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEditor(editor);

        // Lets the closed terms dialog go away, so that the null check on the dialog below proves
        // that no new dialog was shown.
        AppDriver.idle(300);
        editor = PacksScreen.sentForResult(main, create::performClick);
        assertNull(PacksScreen.dialog());
        assertEditor(editor);
    }

    @Test
    public void imageSharedIntoTheAppOpensTheEditorWithItsPath() throws Exception {
        AppDriver.openFirstScreen();
        Intent share = shareImage(AppDriver.app());
        MainActivity main = AppDriver.launch(MainActivity.class, share);
        // The editor intent is sent while the packs screen finishes showing, so the capture wraps
        // that wait.
        ShadowActivity.IntentForResult editor = PacksScreen.sentForResult(main, () -> AppDriver.packsScreenShown(main));
        assertEditor(editor);
        // For a file URI, the editor receives the URI's path as its image path.
        assertEquals(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath(), editor.intent.getStringExtra("IMAGE_LAYER_TO_ADD_FILE_PATH"));
    }

    @Test
    public void imageSharedFromDownloadsIsCopiedAndOpensTheEditorWithTheCopy() throws Exception {
        AppDriver.openFirstScreen();
        // the Downloads app's documents, whose ids read like "msf:42"
        ProviderInfo downloads = new ProviderInfo();
        // A provider entry for this authority, plus an intent filter for
        // DocumentsContract.PROVIDER_INTERFACE, lets the package manager list it as a documents
        // provider.
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "com.android.providers.downloads.DownloadStorageProvider";
        shadowOf(AppDriver.app().getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Uri uri = DocumentsContract.buildDocumentUri(downloads.authority, "msf:42");
        // A 64x64 PNG is served as the document's content, so the copy can be compared byte by
        // byte.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(AppDriver.app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        MainActivity main = AppDriver.launch(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(AppDriver.app(), MainActivity.class).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
        ShadowActivity.IntentForResult editor = PacksScreen.sentForResult(main, () -> AppDriver.packsScreenShown(main));
        assertEditor(editor);
        File copy = new File(editor.intent.getStringExtra("IMAGE_LAYER_TO_ADD_FILE_PATH"));
        // The editor gets a path to a local copy whose bytes equal what the content resolver
        // served.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void packOf30StickersRefusesNewAndSharedStickers() throws Exception {
        MainActivity main = PacksScreen.open(30);
        // A null capture means the click sent no intent for a result, so the editor was not
        // opened.
        assertNull(PacksScreen.sentForResult(main, main.findViewById(R.id.btnCreateNewSticker)::performClick));
        assertEquals(FULL, ShadowToast.getTextOfLatestToast());
        // A full pack refuses before the terms dialog, so no dialog is showing.
        assertNull(PacksScreen.dialog());

        // The toasts are cleared so that the second check can only pass if the shared-image path
        // shows its own toast.
        ShadowToast.reset();
        Intent share = shareImage(main);
        // A shared image that arrives through onNewIntent hits the same 30-sticker limit.
        assertNull(PacksScreen.sentForResult(main, () -> main.onNewIntent(share)));
        assertEquals(FULL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheDrawerFirstThenExitsOnASecondPressWithin2s() throws Exception {
        MainActivity main = PacksScreen.open(3);
        AppDriver.openDrawer(main);
        // With the drawer open, back only closes it and does not start the exit countdown.
        main.onBackPressed();
        AppDriver.idle(500);
        assertFalse(drawer(main).isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // The second press, 2000 ms after the first, does not finish the screen but starts a new
        // window; the press 1900 ms later falls inside that window and finishes it.
        AppDriver.idle(2000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        AppDriver.idle(1900);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static void assertGridOfThumbnails(MainActivity main, String packName) {
        assertEquals(packName, label(main));
        // Waits until the grid has exactly three cells and each cell has a thumbnail, because
        // thumbnails may appear after the cells do.
        AppDriver.waitUntil(() -> PacksScreen.grid(main).getChildCount() == 3 && PacksScreen.thumbnail(PacksScreen.grid(main).getChildAt(0)) != null
                && PacksScreen.thumbnail(PacksScreen.grid(main).getChildAt(1)) != null && PacksScreen.thumbnail(PacksScreen.grid(main).getChildAt(2)) != null);
    }

    private static void assertEditor(ShadowActivity.IntentForResult editor) {
        // Request code the editor is expected to be started with; the pack id 1000 travels as an
        // int extra keyed by the StickerPack class name.
        assertEquals(2001, editor.requestCode);
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(1000, editor.intent.getIntExtra(StickerPack.class.getName(), -1));
    }

    private static String label(MainActivity main) {
        // Reads the display name from the page of the currently selected tab.
        return ((TextView) main.getCurrentFragment().getView().findViewById(R.id.tvStickerPackDisplayName)).getText().toString();
    }

    private static void rename(MainActivity main, String name) {
        // Uses a dialog that PacksScreen.dialog still reports; otherwise it taps the edit button
        // of the current page to open one.
        if (PacksScreen.dialog() == null) {
            main.getCurrentFragment().getView().findViewById(R.id.btnEditStickerPackDisplayName).performClick();
        }
        AlertDialog dialog = PacksScreen.dialog();
        ((EditText) dialog.findViewById(R.id.etStickerPackDisplayName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's effects run before the caller checks them.
        AppDriver.idle(0);
    }

    private static DrawerLayout drawer(MainActivity main) {
        return (DrawerLayout) main.findViewById(R.id.dlMain);
    }

    /** What a gallery sends: ACTION_SEND with the image's URI, to the packs screen. */
    private static Intent shareImage(Context context) throws Exception {
        // A real PNG in the cache directory gives the file URI a file that exists, and the editor
        // path compares against that URI's path.
        File image = new File(context.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent(Intent.ACTION_SEND).setClass(context, MainActivity.class).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
    }
}
