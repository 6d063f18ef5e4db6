/*
 * Tests WebP.compressToWebP, which writes a bitmap to a file and returns null on success or an
 * error message, using native graphics under Robolectric. Random noise, which compresses badly,
 * drives the size checks: a 512 px image must fit the 100 KB limit after lower-quality passes, and
 * a 1536 px image still too large at quality 0 must be reported. Further cases cover a null
 * bitmap, a result too small and an output path that cannot be opened.
 */
package com.briralor.libwebp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The sticker's WebP encoding: the 100 KB limit and the failures it reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stickerOver100KbIsEncodedAgainAtLowerQualityUntilItFits() throws Exception {
        Bitmap noise = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise, and with it the encoded sizes, the same on every run.
        Random random = new Random(1);
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                noise.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        File webp = folder.newFile("1001.webp");

        // Null means success; the size bounds check the file ended within the limit and above half
        // of it.
        assertNull(WebP.compressToWebP(noise, webp));
        assertTrue(webp.length() <= 100 * 1024);
        assertTrue(webp.length() > 50 * 1024);
        Bitmap decoded = BitmapFactory.decodeFile(webp.getAbsolutePath());
        // Width and height are unchanged, so the limit was met through quality and not by scaling.
        assertEquals(512, decoded.getWidth());
        assertEquals(512, decoded.getHeight());
    }

    @Test
    public void stickerStillOver100KbAtQuality0IsReportedAfterThatPass() throws Exception {
        // 1536 px of noise: about 160 KB even at quality 0
        Bitmap noise = Bitmap.createBitmap(1536, 1536, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        // One setPixels call over a prepared array fills the 2,359,296 pixels much faster than a
        // setPixel call each.
        int[] pixels = new int[1536 * 1536];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
        }
        noise.setPixels(pixels, 0, 1536, 0, 0, 1536, 1536);
        File webp = folder.newFile("1004.webp");

        // on a thread of its own, so that endless passes fail the test instead of hanging it
        Future<String> result = Executors.newSingleThreadExecutor().submit(() -> WebP.compressToWebP(noise, webp));
        // A TimeoutException after three minutes fails the test.
        String error = result.get(3, TimeUnit.MINUTES);
        assertTrue(error, error.startsWith("Converted file size is too large "));
        // The oversized output of the last pass stays on disk.
        assertTrue(webp.length() > 100 * 1024);
    }

    @Test
    public void missingBitmapTinyResultAndUnwritableFileAreReported() throws Exception {
        File webp = folder.newFile("1002.webp");
        // A null bitmap gives a message rather than an exception.
        assertEquals("Failed to init bitmap", WebP.compressToWebP(null, webp));

        Bitmap dot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A solid 4 x 4 image encodes to a file so small it is reported, yet the file is still
        // written.
        dot.eraseColor(Color.RED);
        String error = WebP.compressToWebP(dot, webp);
        assertTrue(error, error.startsWith("Converted file size is too small "));
        assertTrue(webp.length() > 0);

        try {
            // The "missing" folder does not exist, so opening the file throws
            // FileNotFoundException out of compressToWebP instead of returning a message.
            WebP.compressToWebP(dot, new File(folder.getRoot(), "missing/1003.webp"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
