/*
 * Tests FileSystem.initialize on an app process driven by AppDriver, recording callback events and
 * the local broadcast about registered packs as strings in one list so their order can be
 * compared. The first run must copy the bundled packs and works into external storage and announce
 * two packs, and a second run must report that it did not initialize again and leave the files as
 * they are. A run that cannot create the app folder must report failure and store the initialized
 * flag as false. A last test checks that FileSystem and AppConfig work on the same folders.
 */
package com.elrivik.boilerplate.util;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.config.AppConfig;
import com.elrivik.wasticker.overseas.StickerContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app folder set up from the assets, as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemSetupTest {

    @Test
    public void firstRunExtractsAssetsAndRegistersProviderSecondRunDoesNotExtractAgain() {
        AppDriver.startProcess();
        AppDriver.grantPermissions(true);
        Application app = AppDriver.app();
        // One list for callbacks and broadcasts lets a single assertion check their order.
        final List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 would show a broadcast that carries no pack count.
                events.add("broadcast " + intent.getIntExtra("MATCHER_URIS_ADDED_BROADCAST_NUMBER_OF_PACKS", -1));
            }
        }, new IntentFilter("MATCHER_URIS_ADDED_BROADCAST_TAG"));

        FileSystem.initialize(app, recorder(events));
        // The broadcast arrives after initialize returns, so the test waits for it before
        // comparing.
        AppDriver.waitUntil(() -> events.contains("broadcast 2"));
        // Start, then justInitialized and success both true, then the broadcast counting the two
        // packs 1000 and 2000.
        assertEquals(Arrays.asList("start", "result true true", "broadcast 2"), events);
        assertTrue(StickerContentProvider.matcherUrisAdded);

        File root = new File(Environment.getExternalStorageDirectory(), "Android/data/com.elrivik.wasticker/StickerMaker");
        assertTrue(new File(root, "STICKER_PACKS/contents.json").isFile());
        for (String file : new String[]{"1000/tray.png", "1000/1003.webp", "2000/tray.png", "2000/2001.webp"}) {
            assertTrue(file, new File(root, "STICKER_PACKS/" + file).isFile());
        }
        // More than one entry in My_Works means at least one work was copied besides the .nomedia
        // file.
        assertTrue(new File(root, "My_Works/.nomedia").isFile());
        assertTrue(new File(root, "My_Works").list().length > 1);

        File sticker = new File(root, "STICKER_PACKS/1000/1001.webp");
        // The deleted sticker shows whether the second run copies the assets again: it must still
        // be missing afterwards.
        assertTrue(sticker.delete());
        events.clear();
        FileSystem.initialize(app, recorder(events));
        // Running pending tasks with no delay is enough here, since the second run produces only
        // its result line: no start event and no broadcast.
        AppDriver.idle(0);
        assertEquals(Arrays.asList("result false true"), events);
        assertFalse(sticker.exists());
    }

    @Test
    public void firstRunThatCannotWriteTheAssetsReportsFailure() throws Exception {
        AppDriver.startProcess();
        AppDriver.grantPermissions(true);
        Application app = AppDriver.app();
        // a file where the app's data folder goes, as when storage refuses the folder
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.elrivik.wasticker");
        // The parent is created first so a plain file can take the data folder's path, which
        // blocks creating the folder there.
        data.getParentFile().mkdirs();
        assertTrue(data.createNewFile());
        final List<String> events = new ArrayList<>();

        FileSystem.initialize(app, recorder(events));
        AppDriver.waitUntil(() -> events.size() == 2);
        assertEquals(Arrays.asList("start", "result true false"), events);
        // The read uses true as its default, so false shows the flag was stored as false.
        assertFalse(Utils.getBooleanPreference(app, "FILE_SYSTEM_INITIALIZED", true));
    }

    @Test
    public void storeAndProviderUseOneStickerPacksFolder() {
        AppDriver.startProcess();
        Application app = AppDriver.app();
        FileSystem.initPaths(app);
        // AppConfig reads the same app's preferences, so both setups start from the same state
        // before their paths are compared.
        AppConfig.setupPaths(app, Environment.getExternalStorageState(), app.getSharedPreferences(AppConfig.prefsName, 0));
        assertEquals(FileSystem.getStickerPacksDirectory().getPath(), AppConfig.stickerPath);
        assertEquals(FileSystem.getMyWorksDirectory().getPath(), AppConfig.myWorksPath);
    }

    /**
     * Turns each callback into a string: "result" followed by justInitialized and success.
     */
    private static FileSystem.InitCallback recorder(final List<String> events) {
        return new FileSystem.InitCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onResult(boolean justInitialized, boolean success) {
                events.add("result " + justInitialized + " " + success);
            }
        };
    }
}
