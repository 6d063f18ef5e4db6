/*
 * Uses StickerPackManager on the files that AppDriver.setUpFileSystem lays out, and checks each
 * change against both contents.json on disk and StickerContentProvider. The packJson helper reads
 * the JSON file directly, while providerName and opens go through content URIs that uri builds
 * under AppDriver.PROVIDER_AUTHORITY.
 */
package com.elrivik.wasticker.catalog;

import android.database.Cursor;
import android.net.Uri;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.overseas.StickerContentProvider;
import com.elrivik.wasticker.overseas.StickerPack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The packs repository as the packs screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class StickerPackManagerTest {

    @Test
    public void packsLoadRenameAndTakeTheirStickerListFromTheFolder() throws Exception {
        AppDriver.setUpFileSystem();
        StickerPackManager manager = StickerPackManager.getInstance(AppDriver.app());
        // Two packs exist, and pack 1000 starts with three stickers.
        assertEquals(2, manager.getPackCount());
        StickerPack pack = manager.getPack(1000);
        assertEquals("Warm Colours", pack.getName());
        assertEquals(3, pack.getStickers().size());

        // Renaming, as ManageStickerPackFragment.renamePack does.
        pack.setName("Sunny Days");
        manager.updatePackName(pack);
        // The new name is in contents.json and the provider reports it right away, before any
        // reload.
        assertEquals("Sunny Days", packJson(0).getString("name"));
        assertEquals("Sunny Days", providerName("1000"));
        // The provider is reloaded and the manager's cache cleared, so the name read next comes
        // back from the saved files.
        StickerContentProvider.getInstance().reloadPacks();
        manager.clearCache();
        assertEquals("Sunny Days", manager.getPack(1000).getName());
        assertEquals("Sunny Days", providerName("1000"));

        // A sticker saved into the folder and one deleted from it, then the list is saved: the new
        // sticker first, the others in the pack's order.
        File folder = manager.getPack(1000).getFolder();
        // The new sticker is a copy of an existing one, so it is a valid sticker file.
        Files.copy(new File(folder, "1001.webp").toPath(), new File(folder, "1004.webp").toPath());
        assertTrue(new File(folder, "1002.webp").delete());
        manager.updateStickerList(manager.getPack(1000));
        JSONArray stickers = packJson(0).getJSONArray("stickers");
        // Saving the list puts the new file first and keeps 1001 and 1003 in pack order, and the
        // deleted 1002 drops out.
        assertEquals("[{\"image_file\":\"1004.webp\"},{\"image_file\":\"1001.webp\"},{\"image_file\":\"1003.webp\"}]", stickers.toString());
        assertEquals(3, manager.getPack(1000).getStickers().size());
        assertEquals("1004.webp", manager.getPack(1000).getStickers().get(0).getStickerFile().getName());
        // The provider serves the new sticker's path and does not serve the deleted one's.
        assertTrue(opens("stickers_asset/1000/1004.webp"));
        assertFalse(opens("stickers_asset/1000/1002.webp"));
    }

    private static JSONObject packJson(int index) throws Exception {
        File contents = new File(FileSystem.getStickerPacksDirectory(), "contents.json");
        // Takes the pack at the given index in the sticker_packs array of contents.json in the
        // sticker packs directory.
        return new JSONObject(Utils.readFileToString(contents)).getJSONArray("sticker_packs").getJSONObject(index);
    }

    private static String providerName(String identifier) {
        // Queries the provider's metadata path for one pack and reads sticker_pack_name from its
        // first row.
        try (Cursor cursor = AppDriver.app().getContentResolver().query(uri("metadata/" + identifier), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("sticker_pack_name"));
        }
    }

    private static boolean opens(String path) throws Exception {
        // True when the provider returns a stream for the path.
        try (InputStream in = AppDriver.app().getContentResolver().openInputStream(uri(path))) {
            return in != null;
        }
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + AppDriver.PROVIDER_AUTHORITY + "/" + path);
    }
}
