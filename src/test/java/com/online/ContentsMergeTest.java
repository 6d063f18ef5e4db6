/*
 * Checks StkDownloadActivity.mergeContents, which takes a downloaded pack's icon.txt from its
 * folder under AppConfig.stickerPath and adds that pack to the sticker_packs array in
 * contents.json. Before the merge, a rename through StickerPackManager rewrites contents.json. The
 * merge therefore has to work on the file as the app itself writes it, not only on the bundled
 * copy. setupPaths fills in AppConfig.stickerPath, which the test uses both to place icon.txt and
 * to read contents.json back.
 */
package com.online;

import android.os.Environment;

import com.elrivik.boilerplate.util.Utils;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.catalog.StickerPackManager;
import com.elrivik.wasticker.config.AppConfig;
import com.elrivik.wasticker.overseas.StickerPack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** StkDownloadActivity's text merge of a downloaded pack's icon.txt into contents.json. */
@RunWith(RobolectricTestRunner.class)
public class ContentsMergeTest {

    @Test
    public void packIsAppendedToContentsTheAppWroteAndAMissingPackChangesNothing() throws Exception {
        AppDriver.setUpFileSystem();
        AppConfig.setupPaths(AppDriver.app(), Environment.getExternalStorageState(),
                AppDriver.app().getSharedPreferences(AppConfig.prefsName, 0));
        // a rename on the packs screen rewrites contents.json as JSON text of its own
        StickerPack renamed = StickerPackManager.getInstance(AppDriver.app()).getPack(1000);
        renamed.setName("Sunny Days");
        StickerPackManager.getInstance(AppDriver.app()).updatePackName(renamed);

        File icon = new File(AppConfig.stickerPath, "3000/icon.txt");
        icon.getParentFile().mkdirs();
        // icon.txt holds one pack object, indented as it would sit inside the array and with no
        // trailing comma.
        Utils.writeStringToFile(icon.getPath(), "    {\n      \"identifier\": 3000,\n      \"name\": \"Animals\",\n"
                + "      \"tray_image_file\": \"tray.png\",\n      \"stickers\": [\n        {\n"
                + "          \"image_file\": \"3001.webp\"\n        }\n      ]\n    }\n");
        // The activity is only built, not created, so mergeContents runs without any lifecycle
        // callbacks.
        StkDownloadActivity page = Robolectric.buildActivity(StkDownloadActivity.class).get();
        page.mergeContents("3000");

        File contents = new File(AppConfig.stickerPath, "contents.json");
        JSONArray packs = new JSONObject(Utils.readFileToString(contents)).getJSONArray("sticker_packs");
        // The result is the two packs from setup plus the merged one, and the renamed first pack
        // keeps its new name, so the merge keeps the existing entries.
        assertEquals(3, packs.length());
        assertEquals("Sunny Days", packs.getJSONObject(0).getString("name"));
        assertEquals("Animals", packs.getJSONObject(2).getString("name"));
        assertEquals("3001.webp", packs.getJSONObject(2).getJSONArray("stickers").getJSONObject(0).getString("image_file"));
        // The merge deletes icon.txt once it has been used.
        assertFalse(icon.exists());

        String merged = Utils.readFileToString(contents);
        // Pack 4000 has no icon.txt, so this merge must leave contents.json exactly as it was.
        page.mergeContents("4000");
        assertEquals(merged, Utils.readFileToString(contents));
    }
}
