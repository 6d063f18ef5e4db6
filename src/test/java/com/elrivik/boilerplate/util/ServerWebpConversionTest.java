/*
 * Runs the packs screen's path for a new sticker against a local store server stub with native
 * WebP encoding disallowed by preference. The test opens the create flow, stands in for the editor
 * by saving a work and returning its id as the activity result, then waits until the pack holds
 * one more sticker. The saved WebP must match the server's converted file byte for byte and decode
 * to the same pixels as the exported image.
 */
package com.elrivik.boilerplate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;

import com.elrivik.image_editor.database.ExportedImageDataSource;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.stubs.server.StoreServer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.activities.MainActivity;
import com.elrivik.wasticker.overseas.StickerPack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The packs screen's server path for stickers: upload, WebP conversion on the server, download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerWebpConversionTest {
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        // The stub server is started before each test and stopped after it.
        server = AppDriver.startStoreServer();
        // a fresh process reads the preference again
        ExportedEditorImage.minSdkIntForWebP = -1;
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared again so later tests in this process do not see the value this test caused to be
        // read.
        ExportedEditorImage.minSdkIntForWebP = -1;
    }

    @Test
    public void exportedStickerIsConvertedByTheServerWhenTheNativeEncoderIsNotAllowed() throws Exception {
        // A minimum SDK one above the running one disallows the native encoder; commit writes
        // synchronously, before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
                .putInt("minSdkIntForLibWebPEncoding2", Build.VERSION.SDK_INT + 1).commit();
        MainActivity main = AppDriver.openPacksScreen();
        main.getCurrentFragment().getView().findViewById(R.id.btnCreateNewSticker).performClick();
        AppDriver.idle(0);
        ((AlertDialog) AppDriver.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the confirmation click posted, which start the editor activity.
        AppDriver.idle(0);
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        // 2001 is the request code the packs screen starts the editor with.
        assertEquals(2001, editor.requestCode);

        // what the editor's export leaves: the image saved as a work, its id as the result
        StickerPack pack = main.getCurrentFragment().getStickerPack();
        // The count before the export, so the wait below looks for exactly one new sticker.
        int stickers = pack.getStickers().size();
        Bitmap art = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF8E44AD);
        new Canvas(art).drawCircle(256, 256, 200, paint);
        ExportedImageDataSource works = new ExportedImageDataSource(main);
        works.open();
        // The session id is one above the highest sticker id in the pack, or the pack id plus one:
        // pack 1000 with stickers up to 1003 gives 1004, and an empty pack 1000 gives 1001.
        ExportedEditorImage work = works.insertAndGet("s_" + pack.getId() + "_" + pack.getSessionId(),
                Size.fromBitmap(art), pack.getId(), pack.getSessionId());
        work.saveBitmap(art, main, null);
        // Delivers the result to the editor request the screen started.
        shadowOf(main).receiveResult(editor.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXPORTED_EDITOR_IMAGE_ID", work.getId()));

        // Upload, conversion and download run asynchronously, so the test waits for the new
        // sticker to appear in the pack.
        AppDriver.waitUntil(() -> main.getCurrentFragment().getStickerPack().getStickers().size() == stickers + 1);
        byte[] saved = Files.readAllBytes(work.getWebpFile().toPath());
        // The server publishes its output under CONVERTED_PATH, the pack id and the work id;
        // matching bytes show the app stored the server's file unchanged.
        try (InputStream converted = new URL(server.getUrl() + StoreServer.CONVERTED_PATH + pack.getId() + "/" + work.getId() + ".webp").openStream()) {
            assertArrayEquals(converted.readAllBytes(), saved);
        }
        // lossless: the sticker holds the exported pixels
        BitmapFactory.Options unpremultiplied = new BitmapFactory.Options();
        // Decoding without premultiplied alpha compares the stored values of the anti-aliased
        // circle's translucent edge pixels, which premultiplication could round differently.
        unpremultiplied.inPremultiplied = false;
        assertTrue(BitmapFactory.decodeByteArray(saved, 0, saved.length, unpremultiplied)
                .sameAs(BitmapFactory.decodeFile(work.getFile().getPath(), unpremultiplied)));
    }
}
