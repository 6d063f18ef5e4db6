package com.elrivik.wasticker.overseas;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.catalog.StickerPackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** The sticker provider queried through a ContentResolver, as WhatsApp does. */
@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {

    /**
     * Shared middle of the MIME types getType returns: a dir or item prefix goes before it and the
     * first path segment after it, so metadata/1000 gives vnd.android.cursor.item/ + TYPE +
     * metadata.
     */
    private static final String TYPE = "vnd.com.elrivik.wasticker.overseas.stickercontentprovider.";

    @Test
    public void anotherAppReadsPacksStickersAndFiles() throws Exception {
        ContentResolver resolver = setUp();
        try (Cursor packs = resolver.query(uri("metadata"), null, null, null, null)) {
            // The full column order is pinned because the checks below read columns by index (0,
            // 1, 3, 4, 6), so reordering the provider's columns breaks them even if the names stay
            // the same.
            assertArrayEquals(new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher",
                    "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
                    "sticker_pack_publisher_email", "sticker_pack_publisher_website",
                    "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website"}, packs.getColumnNames());
            assertEquals(2, packs.getCount());
            // The last row is pack 2000, so packs come back in the order contents.json lists them,
            // with 1000 first.
            packs.moveToLast();
            assertEquals("2000", packs.getString(0));
            assertEquals("Cool Colours", packs.getString(1));
            assertEquals("tray.png", packs.getString(3));
            assertEquals("https://play.google.com/store/apps/details?id=com.elrivik.wasticker", packs.getString(4));
            assertEquals("support@sticker-service.example", packs.getString(6));
        }
        // A numeric segment after metadata narrows the cursor to that one pack, so the count is 1
        // rather than 2.
        try (Cursor pack = resolver.query(uri("metadata/1000"), null, null, null, null)) {
            assertEquals(1, pack.getCount());
            pack.moveToFirst();
            assertEquals("Warm Colours", pack.getString(1));
        }
        try (Cursor stickers = resolver.query(uri("stickers/2000"), null, null, null, null)) {
            assertEquals(3, stickers.getCount());
            stickers.moveToFirst();
            // Columns are looked up by name here, because this test does not pin the stickers
            // cursor's column order.
            assertEquals("2001.webp", stickers.getString(stickers.getColumnIndex("sticker_file_name")));
            // The expected emoji is written as a UTF-16 surrogate pair, so the provider must
            // return the whole code point and not a single char.
            assertEquals("\uD83C\uDF89", stickers.getString(stickers.getColumnIndex("sticker_emoji")));
        }
        // Both a tray image and a sticker file are compared with the bytes in the sticker packs
        // directory.
        assertArrayEquals(bytesOnDisk("1000/tray.png"), read(resolver, "stickers_asset/1000/tray.png"));
        assertArrayEquals(bytesOnDisk("2000/2003.webp"), read(resolver, "stickers_asset/2000/2003.webp"));
    }

    @Test
    public void urisAreMatchedOnlyOncePacksExistAndUnknownPacksGiveEmptyCursors() throws Exception {
        // The process is started without setUp, so no packs are loaded and no URI patterns are
        // registered; the first query must throw IllegalArgumentException.
        AppDriver.startProcess();
        AppDriver.grantPermissions(true);
        ContentResolver resolver = AppDriver.app().getContentResolver();
        assertThrows(IllegalArgumentException.class, () -> resolver.query(uri("metadata"), null, null, null, null));

        // Once setUp has loaded the packs, an unknown pack id still matches the patterns and
        // yields an empty cursor instead of an exception.
        setUp();
        try (Cursor pack = resolver.query(uri("metadata/9999"), null, null, null, null);
             Cursor stickers = resolver.query(uri("stickers/9999"), null, null, null, null)) {
            assertEquals(0, pack.getCount());
            assertEquals(0, stickers.getCount());
        }
        // Paths outside the registered patterns still throw, including one with an extra segment
        // after a valid pack id.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(uri("packs"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(uri("metadata/1000/stickers"), null, null, null, null));
    }

    @Test
    public void getTypeAnswersPerUri() {
        ContentResolver resolver = setUp();
        assertEquals("vnd.android.cursor.dir/" + TYPE + "metadata", resolver.getType(uri("metadata")));
        assertEquals("vnd.android.cursor.item/" + TYPE + "metadata", resolver.getType(uri("metadata/1000")));
        assertEquals("vnd.android.cursor.dir/" + TYPE + "stickers", resolver.getType(uri("stickers/1000")));
        // For listed files the type follows the extension: png gives image/png and webp gives
        // image/webp.
        assertEquals("image/png", resolver.getType(uri("stickers_asset/1000/tray.png")));
        assertEquals("image/webp", resolver.getType(uri("stickers_asset/1000/1001.webp")));
        // The extension alone is not enough: this webp name under pack 1000 makes getType throw.
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(uri("stickers_asset/1000/other.webp")));
    }

    @Test
    public void insertUpdateAndDeleteAreRefused() {
        ContentResolver resolver = setUp();
        // These values are never stored; each write call throws UnsupportedOperationException,
        // whether it targets the pack list or a single pack.
        ContentValues values = new ContentValues();
        values.put("sticker_pack_name", "Other");
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri("metadata"), values));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri("metadata/1000"), values, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri("metadata/1000"), null, null));
    }

    @Test
    public void aFileNotListedInContentsJsonGivesNoFile() throws Exception {
        ContentResolver resolver = setUp();
        File folder = new File(FileSystem.getStickerPacksDirectory(), "1000");
        // The copy puts a real file on disk under a name contents.json does not list, so the null
        // stream shows that the provider checks the listing and not just whether the file exists.
        Files.copy(new File(folder, "1001.webp").toPath(), new File(folder, "1009.webp").toPath());
        assertNull(resolver.openInputStream(uri("stickers_asset/1000/1009.webp")));
        // A file that pack 1000 lists, asked for under pack 2000, also gives null, so the lookup
        // is made per pack.
        assertNull(resolver.openInputStream(uri("stickers_asset/2000/1001.webp")));
    }

    @Test
    public void aSavedPackTakesItsPublisherEmailFromTheCustomAttributesSetting() throws Exception {
        ContentResolver resolver = setUp();
        // commit writes the JSON setting synchronously before the pack is saved; its
        // publisher_email key is the value the provider is expected to report.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putString("CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET",
                "{\"publisher_email\": \"packs@example.org\", \"publisher_website\": \"https://example.org\"}").commit();
        StickerPackManager manager = StickerPackManager.getInstance(AppDriver.app());
        // Saving pack 1000 again is what applies the setting; the query afterwards shows the
        // provider serving the rewritten data.
        manager.updateStickerList(manager.getPack(1000));
        try (Cursor pack = resolver.query(uri("metadata/1000"), null, null, null, null)) {
            pack.moveToFirst();
            assertEquals("packs@example.org", pack.getString(pack.getColumnIndex("sticker_pack_publisher_email")));
        }
    }

    /** First run of the app: the file system is set up from the assets and the provider is ready. */
    private static ContentResolver setUp() {
        AppDriver.setUpFileSystem();
        return AppDriver.app().getContentResolver();
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + AppDriver.PROVIDER_AUTHORITY + "/" + path);
    }

    private static byte[] read(ContentResolver resolver, String path) throws IOException {
        try (InputStream in = resolver.openInputStream(uri(path))) {
            // openInputStream returns null for files that are not listed, so this helper is only
            // used for paths that are expected to resolve.
            return in.readAllBytes();
        }
    }

    private static byte[] bytesOnDisk(String path) throws IOException {
        // Paths are relative to the sticker packs directory, as in 1000/tray.png.
        return Files.readAllBytes(new File(FileSystem.getStickerPacksDirectory(), path).toPath());
    }
}
