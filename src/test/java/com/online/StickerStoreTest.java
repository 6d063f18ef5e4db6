/*
 * Drives the sticker store end to end under Robolectric with native graphics, against a store
 * server that has two packs: Animals (3000) and Birds (4000). setUp opens the first screen, opens
 * the packs screen once, drains the recorded activity starts and then opens the first screen
 * again. Tests go from the Online button to OnlineStkGifActivity's grid and on to a pack's
 * StkDownloadActivity. From there they follow the download, unzip and merge into contents.json,
 * and then pass activity results back to the packs screen and the content provider. Image checks
 * read the centre pixel of the bitmap Glide loaded. Network state is set by replacing
 * ConnectivityManager's network info.
 */
package com.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.stubs.server.StoreServer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.activities.MainActivity;
import com.elrivik.wasticker.config.AppConfig;
import com.github.lzyzsd.circleprogress.CircleProgress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sticker store from the first screen's Online button, against the store's stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerStoreTest {
    /**
     * The corrupt-archive test replaces this with a server reading a modified copy, so tearDown
     * stops whichever server is current.
     */
    private StoreServer server;
    /**
     * The second instance of the first screen; every store visit and result goes through it.
     */
    private Activity first;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startStoreServer();
        first = AppDriver.openFirstScreen();
        openPacksScreen();
        // a later launch of the first screen, now with the Online button
        while (AppDriver.nextStarted() != null) ;
        first = AppDriver.openFirstScreen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storeListsThePacksTheServerHasAndAsksForInternetOffline() {
        // While offline, the store shows a message and an empty grid, and it makes no list call at
        // all: lastListRequest stays null.
        setOnline(false);
        OnlineStkGifActivity store = openStore();
        TextView status = store.findViewById(R.id.textView1);
        assertEquals("Please Connect to Internet", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(0, grid(store).getCount());
        assertNull(server.lastListRequest);

        setOnline(true);
        // A new store instance is opened after going online; the offline one is not reused.
        store = openStore();
        assertEquals("Sticker Store", ((TextView) store.findViewById(R.id.textHeader)).getText().toString());
        waitForItems(store, 2);
        assertEquals(View.GONE, store.findViewById(R.id.textView1).getVisibility());
        assertEquals(Arrays.asList("Animals", "Birds"), titles(store));
        GridView grid = grid(store);
        // Grid child 1 is Birds; the test waits until Glide has replaced the placeholder, then
        // compares the centre pixel with the colour of that thumbnail.
        AppDriver.waitUntil(() -> loaded((ImageView) grid.getChildAt(1).findViewById(R.id.grid_item1)));
        assertEquals(0xFF3498DB, centre((ImageView) grid.getChildAt(1).findViewById(R.id.grid_item1)));
    }

    @Test
    public void searchFiltersByNamePrefixIgnoringCaseAndBackHidesTheBoxFirst() {
        OnlineStkGifActivity store = openStore();
        waitForItems(store, 2);
        // The search icon reveals the box, and typing filters at once, ignoring case: "BI" keeps
        // Birds, and "nimals" keeps nothing because only the start of a title is matched.
        store.findViewById(R.id.ivsearch).performClick();
        EditText box = store.findViewById(R.id.tvsearch);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setText("BI");
        waitForItems(store, 1);
        assertEquals(Arrays.asList("Birds"), titles(store));
        box.setText("nimals");
        waitForItems(store, 0);

        // The first back press hides the box and restores both packs without finishing; only the
        // second press finishes the store.
        store.onBackPressed();
        assertEquals(View.GONE, box.getVisibility());
        assertFalse(store.isFinishing());
        waitForItems(store, 2);
        store.onBackPressed();
        assertTrue(store.isFinishing());
    }

    @Test
    public void packPageShowsIconTitleAndTenPreviewsAndWhyItWillNotDownload() {
        // Position 0 is Animals, pack 3000.
        StkDownloadActivity page = openPack(openStore(), 0);
        assertEquals("Animals", ((TextView) page.findViewById(R.id.txticon)).getText().toString());
        ImageView icon = page.findViewById(R.id.ivicon);
        AppDriver.waitUntil(() -> loaded(icon));
        assertEquals(0xFFE67E22, centre(icon));
        GridView previews = page.findViewById(R.id.gvdata);
        AppDriver.waitUntil(() -> previews.getAdapter() != null);
        // The preview grid holds ten images, and the tenth is s10.png under the pack's content
        // folder.
        assertEquals(10, previews.getAdapter().getCount());
        assertTrue(previews.getAdapter().getItem(9).toString().endsWith("/ContentData/3000/s10.png"));
        ImageView preview = previews.getChildAt(1).findViewById(R.id.grid_item);
        AppDriver.waitUntil(() -> loaded(preview));

        // Download refusals appear as toasts. While still offline, the second click reports the
        // existing folder 3000, so the folder check runs before the connection check.
        setOnline(false);
        page.findViewById(R.id.ivdownload).performClick();
        assertEquals("No Internet Connection Found", ShadowToast.getTextOfLatestToast());
        new File(AppConfig.stickerPath, "3000").mkdirs();
        page.findViewById(R.id.ivdownload).performClick();
        assertEquals("Already Downloaded..!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedPackIsMergedAndShowsOnThePacksScreenAndInTheProvider() throws Exception {
        OnlineStkGifActivity store = openStore();
        // openStore only peeks, so the store's intent is still queued on the first screen; it is
        // taken here for the later receiveResult.
        Intent storeIntent = shadowOf(first).getNextStartedActivityForResult().intent;
        StkDownloadActivity page = openPack(store, 0);
        Intent pageIntent = shadowOf(store).getNextStartedActivityForResult().intent;
        page.findViewById(R.id.ivdownload).performClick();
        // The progress overlay appears during the download; RESULT_OK, which the test waits for,
        // is set only after the whole chain has finished.
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlprogress).getVisibility());
        AppDriver.waitUntil(() -> shadowOf(page).getResultCode() == Activity.RESULT_OK);
        assertEquals(100, ((CircleProgress) page.findViewById(R.id.pvdown)).getProgress());
        File pack = new File(AppConfig.stickerPath, "3000");
        // After success: stickers are unpacked into stickerPath/3000, icon.txt has been used up by
        // the merge, the zip is gone, the works image s_3000_3001.png is in myWorksPath, and pack
        // 3000 is last in contents.json.
        assertTrue(new File(pack, "3003.webp").isFile());
        assertFalse(new File(pack, "icon.txt").exists());
        assertFalse(new File(AppConfig.stickerPath, "3000.zip").exists());
        assertTrue(new File(AppConfig.myWorksPath, "s_3000_3001.png").isFile());
        JSONArray packs = new JSONObject(Utils.readFileToString(new File(AppConfig.stickerPath, "contents.json"))).getJSONArray("sticker_packs");
        assertEquals(3000, packs.getJSONObject(packs.length() - 1).getInt("identifier"));

        // back to the first screen, which passes the result on to the packs screen
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // Results are handed back one step at a time with receiveResult: page to store, then store
        // to first screen, each with the request intent kept earlier.
        shadowOf(store).receiveResult(pageIntent, shadowOf(page).getResultCode(), null);
        store.onBackPressed();
        shadowOf(first).receiveResult(storeIntent, shadowOf(store).getResultCode(), null);
        // Reopening the packs screen shows a third tab for Animals, and the provider's metadata
        // now lists it too, so the provider sees the merged file.
        MainActivity main = openPacksScreen();
        TabLayout tabs = main.findViewById(R.id.tlMain);
        AppDriver.waitUntil(() -> tabs.getTabCount() == 3);
        assertEquals("Animals", tabs.getTabAt(2).getText().toString());
        List<String> names = new ArrayList<>();
        try (Cursor cursor = first.getContentResolver().query(Uri.parse("content://" + AppDriver.PROVIDER_AUTHORITY + "/metadata"), null, null, null, null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name")));
        }
        assertTrue(names.toString(), names.contains("Animals"));
    }

    @Test
    public void aFailedDownloadStopsThereWithoutMergeOrResult() throws Exception {
        // Position 1 is Birds, pack 4000; the server is stopped only after the page has opened, so
        // the failure happens during the download itself.
        StkDownloadActivity page = openPack(openStore(), 1);
        File contents = new File(AppConfig.stickerPath, "contents.json");
        String before = Utils.readFileToString(contents);
        server.stop();
        page.findViewById(R.id.ivdownload).performClick();
        AppDriver.waitUntil(() -> page.findViewById(R.id.rlprogress).getVisibility() == View.GONE);
        // Idling for a while after the overlay hides lets late callbacks run, so a result or merge
        // that arrived afterwards would still be caught.
        AppDriver.idle(500);
        // A failed download leaves the result at RESULT_CANCELED, contents.json unchanged and no
        // pack folder.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertEquals(before, Utils.readFileToString(contents));
        assertFalse(new File(AppConfig.stickerPath, "4000").exists());
    }

    @Test
    public void aCorruptPackArchiveStopsThereWithoutWorksMergeOrResult() throws Exception {
        // The store served from a copy whose Birds pack archive is cut off half way.
        Path from = StoreServer.defaultStoreDir().toPath();
        // Every regular file except the Birds archive is copied into a temp directory, keeping
        // paths relative to the store root.
        Path copy = Files.createTempDirectory("store");
        Path archive = copy.resolve("com.elrivik.wasticker/ZipData/4000.zip");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(from.relativize(file).toString());
                // Path.startsWith compares whole name elements, so only the archive path itself is
                // skipped.
                if (Files.isRegularFile(file) && !to.startsWith(archive)) {
                    Files.createDirectories(to.getParent());
                    Files.copy(file, to);
                }
            }
        }
        // The real archive is fetched from the running server before it stops, and its first half
        // is written into the copy.
        byte[] zip = new URL(server.getUrl() + "/com.elrivik.wasticker/ZipData/4000.zip").openStream().readAllBytes();
        Files.write(archive, Arrays.copyOf(zip, zip.length / 2));
        server.stop();
        // The store.dir property points the next server at the copy; it is cleared as soon as that
        // server has started.
        System.setProperty("store.dir", copy.toString());
        server = AppDriver.startStoreServer();
        System.clearProperty("store.dir");

        StkDownloadActivity page = openPack(openStore(), 1);
        File contents = new File(AppConfig.stickerPath, "contents.json");
        String before = Utils.readFileToString(contents);
        page.findViewById(R.id.ivdownload).performClick();
        AppDriver.waitUntil(() -> page.findViewById(R.id.rlprogress).getVisibility() == View.GONE);
        AppDriver.idle(500);
        // The truncated zip fails extraction, so there is no result, contents.json is unchanged
        // and no works image is made for 4001.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertEquals(before, Utils.readFileToString(contents));
        assertFalse(new File(AppConfig.myWorksPath, "s_4000_4001.png").exists());
    }

    private MainActivity openPacksScreen() {
        MainActivity main = AppDriver.startPacksScreen(first);
        // Waits until the boolean preference "first" is true before handing back the packs screen.
        AppDriver.waitUntil(() -> AppConfig.preferences.getBoolean("first", false));
        return main;
    }

    private OnlineStkGifActivity openStore() {
        View online = first.findViewById(R.id.btn_online);
        assertEquals(View.VISIBLE, online.getVisibility());
        online.performClick();
        // peek leaves the intent queued, so a test can still pop it with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(first).peekNextStartedActivityForResult().intent;
        return (OnlineStkGifActivity) AppDriver.follow(intent);
    }

    private static StkDownloadActivity openPack(OnlineStkGifActivity store, int position) {
        // Both packs must be on screen before the click, so that the position refers to the loaded
        // grid.
        waitForItems(store, 2);
        GridView grid = grid(store);
        AppDriver.clickItem(grid, position);
        return (StkDownloadActivity) AppDriver.follow(shadowOf(store).peekNextStartedActivityForResult().intent);
    }

    private static GridView grid(Activity store) {
        return store.findViewById(R.id.gvonlinestk);
    }

    private static void waitForItems(Activity store, int count) {
        // The adapter count and the laid-out children must both match, because titles reads the
        // child views.
        AppDriver.waitUntil(() -> grid(store).getCount() == count && grid(store).getChildCount() == count);
    }

    private static List<String> titles(Activity store) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(store).getChildCount(); i++) {
            titles.add(((TextView) grid(store).getChildAt(i).findViewById(R.id.txttext)).getText().toString());
        }
        return titles;
    }

    /** The image Glide put in the view (cross-faded from the placeholder), or null. */
    private static GlideBitmapDrawable image(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Layer 1 of the transition is the loaded image and layer 0 the placeholder; getCurrent
        // then unwraps any state drawable.
        if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
        drawable = drawable == null ? null : drawable.getCurrent();
        return drawable instanceof GlideBitmapDrawable ? (GlideBitmapDrawable) drawable : null;
    }

    private static boolean loaded(ImageView view) {
        return image(view) != null;
    }

    private static int centre(ImageView view) {
        Bitmap bitmap = image(view).getBitmap();
        // Reads the middle pixel as an ARGB int; a 100 by 100 bitmap is sampled at (50, 50).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Wifi and mobile are both set, so whichever network type the app checks sees the same
        // state.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE, 0, true, state));
    }
}
