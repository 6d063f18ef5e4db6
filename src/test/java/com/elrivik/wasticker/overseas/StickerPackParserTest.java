/*
 * Feeds contents.json text straight to StickerPackParser through an in-memory UTF-8 stream. It
 * checks which packs, stickers and defaults come back, and which inputs make the parse throw
 * JSONException. A last test breaks the real contents.json on disk and reloads the provider
 * singleton. It then checks that the provider serves no packs and has not registered its URI
 * patterns.
 */
package com.elrivik.wasticker.overseas;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.testsupport.AppDriver;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** contents.json as the provider reads it, when it is bad or incomplete. */
@RunWith(RobolectricTestRunner.class)
public class StickerPackParserTest {

    @Test
    public void packWithOnlyRequiredFieldsGetsEmptyDefaults() throws Exception {
        // The second pack has no stickers key at all; it still parses and gets an empty sticker
        // list.
        List<StickerPack> packs = parse("{\"sticker_packs\":[{\"identifier\":3000,\"name\":\"Bare\",\"tray_image_file\":\"t.png\","
                + "\"stickers\":[{\"image_file\":\"3001.webp\"}]},{\"identifier\":4000,\"name\":\"Empty\",\"tray_image_file\":\"t.png\"}]}");
        assertEquals(2, packs.size());
        StickerPack bare = packs.get(0);
        assertEquals(3000, bare.getId());
        // Optional text fields that are absent from the JSON come back as empty strings, not null.
        assertEquals("", bare.publisher);
        assertEquals("", bare.androidPlayStoreLink);
        assertEquals("3001.webp", bare.getStickers().get(0).imageFileName);
        // A sticker without an emojis key gets an empty list rather than null.
        assertTrue(bare.getStickers().get(0).emojis.isEmpty());
        assertTrue(packs.get(1).getStickers().isEmpty());
    }

    @Test
    public void badOrIncompleteContentsAreRefusedWhole() {
        // The cases, in order: truncated JSON, no sticker_packs array, a pack without a tray
        // image, a non-numeric identifier, and a sticker without image_file. Each one fails the
        // whole parse instead of skipping only the bad entry.
        assertThrows(JSONException.class, () -> parse("{\"sticker_packs\":[{\"identifier\":1000,"));
        assertThrows(JSONException.class, () -> parse("{\"android_play_store_link\":\"x\"}"));
        assertThrows(JSONException.class, () -> parse("{\"sticker_packs\":[{\"identifier\":1000,\"name\":\"No tray\"}]}"));
        assertThrows(JSONException.class, () -> parse("{\"sticker_packs\":[{\"identifier\":\"abc\",\"name\":\"n\",\"tray_image_file\":\"t.png\"}]}"));
        assertThrows(JSONException.class, () -> parse("{\"sticker_packs\":[{\"identifier\":1000,\"name\":\"n\",\"tray_image_file\":\"t.png\","
                + "\"stickers\":[{\"emojis\":[\"x\"]}]}]}"));
    }

    @Test
    public void providerServesNoPacksFromABrokenContentsFile() throws Exception {
        AppDriver.setUpFileSystem();
        File contents = new File(FileSystem.getStickerPacksDirectory(), "contents.json");
        // Dropping the comma after the first pack's name turns the file into invalid JSON.
        Utils.writeStringToFile(contents.getAbsolutePath(), Utils.readFileToString(contents).replace("\"Warm Colours\",", "\"Warm Colours\""));

        StickerContentProvider provider = StickerContentProvider.getInstance();
        // reloadPacks reads the file again; after the parse fails, the pack list is empty and
        // matcherUrisAdded stays false.
        provider.reloadPacks();
        assertTrue(provider.getStickerPacks().isEmpty());
        assertFalse(StickerContentProvider.matcherUrisAdded);
    }

    private static List<StickerPack> parse(String json) throws Exception {
        return StickerPackParser.parseStickerPacks(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }
}
