/*
 * Robolectric tests on a fixed 360 x 640 dp xhdpi screen follow a sticker from the editor into a
 * pack. Each test opens the packs screen, then either makes a new sticker in the editor or opens
 * an existing one from its grid menu. It exports through EditorSteps, and returnResult hands the
 * editor's result back to the main activity. The tests then check the exported PNG, its JSON
 * config, the pack's WebP file, the grid and the sticker content provider, which all refer to the
 * sticker by the same id.
 */
package com.elrivik.image_editor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.view.View;

import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.cache.ExportedImageManager;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.activities.MainActivity;
import com.elrivik.wasticker.activities.PacksScreen;
import com.elrivik.wasticker.fragments.ManageStickerPackFragment;
import com.elrivik.wasticker.overseas.StickerContentProvider;
import com.elrivik.wasticker.overseas.StickerPack;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.elrivik.image_editor.activities.EditorSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Save sticker: the editor's export, the pack's WebP and grid; editing and copying a saved sticker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SaveStickerToPackTest {

    private static int gridSize(ManageStickerPackFragment fragment) {
        // The adapter's item count is the number of stickers the pack screen lists.
        return ((RecyclerView) fragment.getView().findViewById(R.id.rvStickerPackItems)).getAdapter().getItemCount();
    }

    /** The sticker's menu in the shown pack's grid, then one of its items. */
    private static void stickerMenu(MainActivity main, long stickerId, int item) {
        ManageStickerPackFragment fragment = pack(main);
        int position = 0;
        // Walks the pack's sticker list until the id matches; an id that is not there runs past
        // the end and throws.
        while (fragment.getStickerPack().getStickers().get(position).getId() != stickerId) {
            position++;
        }
        // The grid's child at the same position is taken as that sticker's cell.
        View cell = PacksScreen.grid(main).getChildAt(position);
        PacksScreen.pick(PacksScreen.tap(cell.findViewById(R.id.imgStickerPackItemContextMenu)), item);
    }

    private static List<String> providerStickers(StickerPack pack) {
        // Asks the app's sticker provider for the pack's stickers and collects their file names.
        Cursor cursor = AppDriver.app().getContentResolver().query(Uri.parse("content://" + AppDriver.PROVIDER_AUTHORITY + "/stickers/" + pack.getIdentifier()), null, null, null, null);
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex(StickerContentProvider.STICKER_FILE_NAME_IN_QUERY)));
        }
        cursor.close();
        return names;
    }

    private static Bitmap decode(File file) throws Exception {
        // Decodes from the raw bytes, so both PNG and WebP files go through the same path.
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void savedStickerIsStoredConvertedToWebPAndShownInItsPack() throws Exception {
        MainActivity main = AppDriver.openPacksScreen();
        StickerPack pack = pack(main).getStickerPack();
        // The pack's session id is expected to become the new sticker's id.
        long expectedId = pack.getSessionId();
        int stickers = gridSize(pack(main));

        EditorActivity editor = newSticker(main);
        EditorScreen.addText(editor, FontLanguage.ENGLISH, "Saved");
        export(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        long id = returnResult(editor, main);
        assertEquals(expectedId, id);

        ExportedEditorImage image = ExportedImageManager.getInstance(AppDriver.app()).getExportedImage(id);
        // The base name joins the pack id and the sticker id.
        assertEquals("s_" + pack.getId() + "_" + id, image.getBaseName());
        Bitmap png = decode(image.getFile());
        // The export is 512 pixels wide and has some ink.
        assertEquals(512, png.getWidth());
        assertTrue(ink(png) > 0);
        // config.dat holds the layers as JSON; the single text layer keeps its class name and
        // text.
        JSONObject config = new JSONObject(Utils.readFileToString(new File(image.getFolder(), "config.dat")));
        JSONObject layer = config.getJSONArray("layers").getJSONObject(0);
        assertEquals("TextLayer", layer.getString("className"));
        assertEquals("Saved", layer.getString("textContentInUnicode"));
        assertEquals(image.getBaseName(), Utils.readFileToString(new File(image.getFolder(), "uniqueId.dat")));

        File webp = new File(pack(main).getStickerPack().getFolder(), id + ".webp");
        byte[] bytes = Files.readAllBytes(webp.toPath());
        // A WebP file is a RIFF container: bytes 0 to 3 are RIFF and bytes 8 to 11 are WEBP.
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WEBP", new String(bytes, 8, 4, "US-ASCII"));
        Bitmap decoded = decode(webp);
        assertEquals(png.getWidth(), decoded.getWidth());
        // Lossy conversion may change a few pixels, so the ink count may differ by up to a
        // twentieth.
        assertEquals(ink(png), ink(decoded), ink(png) / 20);

        assertEquals(stickers + 1, gridSize(pack(main)));
        // The content provider must list the new file name as well.
        assertTrue(providerStickers(pack).contains(id + ".webp"));
    }

    @Test
    public void pickedImageIsSavedAsAnImageLayerWithItsImageAndLeavesNoFileOpen() throws Exception {
        ImageToolsScreen.mediaStore();
        // A single red image, so the picker's newest image is this one.
        ImageToolsScreen.image("DCIM/Camera", "c.png", ImageToolsScreen.solid(Color.RED), ImageToolsScreen.added(0, 0), "Camera");
        MainActivity main = AppDriver.openPacksScreen();
        EditorActivity editor = newSticker(main);
        ImageToolsScreen.addImageLayer(editor);
        export(editor);
        long id = returnResult(editor, main);

        ExportedEditorImage image = ExportedImageManager.getInstance(AppDriver.app()).getExportedImage(id);
        JSONObject layer = new JSONObject(Utils.readFileToString(new File(image.getFolder(), "config.dat"))).getJSONArray("layers").getJSONObject(0);
        assertEquals("ImageLayer", layer.getString("className"));
        assertEquals("IMAGE", layer.getString("layerType"));
        // The layer's image is stored in the export folder under the layer's id with a .png.mtmi
        // name.
        assertTrue(new File(image.getFolder(), editor.layerManager.getLayers().get(0).getId() + ".png.mtmi").isFile());
        // Nothing in the export folder may still be open after saving.
        assertEquals(Collections.emptyList(), AppDriver.openFiles(image.getFolder()));
    }

    @Test
    public void editedStickerOpensWithItsLayersAndSavesUnderItsId() throws Exception {
        MainActivity main = AppDriver.openPacksScreen();
        StickerPack pack = pack(main).getStickerPack();
        // The sticker with this id is opened from the grid.
        long id = pack.getId() + 1;
        int stickers = gridSize(pack(main));
        File webp = new File(pack.getFolder(), id + ".webp");
        Bitmap first = decode(webp);

        stickerMenu(main, id, R.id.menuItemSingleSticker_Edit);
        EditorActivity again = started();
        assertEquals(1, layers(again).getLayers().size());
        assertEquals("Hi", ((TextLayer) layers(again).getLayers().get(0)).getTextContent());
        Bitmap opened = drawn(again);
        // The opened image is compared to the 512 x 512 WebP by ink per pixel, so different canvas
        // sizes still compare; 0.05 is the tolerance.
        assertEquals(ink(first) / 512.0 / 512, ink(opened) / (double) opened.getWidth() / opened.getHeight(), 0.05);

        EditorScreen.addText(again, FontLanguage.ENGLISH, "Two");
        export(again);
        // Saving an edited sticker returns its old id, so it replaces the sticker rather than
        // adding one.
        assertEquals(id, returnResult(again, main));
        assertEquals(stickers, gridSize(pack(main)));
        assertEquals(stickers, ExportedImageManager.getInstance(AppDriver.app()).getExportedImagesByCategory(pack.getId()).size());
        assertEquals("s_" + pack.getId() + "_" + id, ExportedImageManager.getInstance(AppDriver.app()).getExportedImage(id).getBaseName());
        // The WebP is rewritten with the added text.
        assertFalse(decode(webp).sameAs(first));
    }

    @Test
    public void copiedStickerJoinsTheOtherPack() throws Exception {
        MainActivity main = AppDriver.openPacksScreen();
        long id = pack(main).getStickerPack().getId() + 1;
        // The second pack is the copy target; its next session id is expected to be the copy's id.
        StickerPack target = StickerContentProvider.getInstance().getStickerPacks().get(1);
        long copyId = target.getSessionId();
        int targetStickers = target.getStickers().size();

        stickerMenu(main, id, R.id.menuItemSingleSticker_Copy);
        ListView packs = ((AlertDialog) AppDriver.showingDialog()).getListView();
        // The copy dialog lists packs in the same order, so item 1 names the target.
        assertEquals(target.getName(), packs.getAdapter().getItem(1));
        AppDriver.clickItem(packs, 1);
        ManageStickerPackFragment targetFragment = main.findFragmentByPackId(target.getId());
        // The copy lands asynchronously, so this waits until the target grid has one more sticker.
        AppDriver.waitUntil(() -> gridSize(targetFragment) == targetStickers + 1);

        // The copy comes first in the target pack.
        assertEquals(copyId, targetFragment.getStickerPack().getStickers().get(0).getId());
        ExportedEditorImage copy = ExportedImageManager.getInstance(AppDriver.app()).getExportedImage(copyId);
        assertEquals("s_" + target.getId() + "_" + copyId, copy.getBaseName());
        // The copy's config carries its own session id, not the source sticker's.
        assertEquals(copyId, new JSONObject(Utils.readFileToString(new File(copy.getFolder(), "config.dat"))).getLong("sessionId"));
        // The WebP bytes are copied unchanged.
        assertArrayEquals(Files.readAllBytes(new File(pack(main).getStickerPack().getFolder(), id + ".webp").toPath()),
                Files.readAllBytes(new File(target.getFolder(), copyId + ".webp").toPath()));
    }
}
