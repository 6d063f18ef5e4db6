/*
 * Robolectric test that builds a My_Works folder on disk by hand and checks that
 * ExportedImageManager rebuilds sticker records from it. Folder 2005 has a uniqueId.dat naming the
 * base s_2000_2005 and a matching PNG. Folder 2006 has a PNG but no uniqueId.dat, and it must not
 * become a record.
 */
package com.elrivik.image_editor.cache;

import android.graphics.Bitmap;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.testsupport.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.*;

/** Saved stickers whose rows are missing are found again in My_Works. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportedImageManagerTest {

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a PNG. PNG is lossless, so the quality
     * of 100 has no effect, and try-with-resources closes the stream even if compress throws.
     */
    private static void png(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void missingRowsAreRebuiltFromMyWorksFoldersWithTheirImage() throws Exception {
        // The process and paths must be set up before getMyWorksDirectory can resolve the folder.
        AppDriver.startProcess();
        FileSystem.initPaths(AppDriver.app());
        File works = FileSystem.getMyWorksDirectory();
        new File(works, "2005").mkdirs();
        Utils.writeStringToFile(new File(works, "2005/uniqueId.dat").getAbsolutePath(), "s_2000_2005");
        png(new File(works, "s_2000_2005.png"), 64, 48);
        new File(works, "2006").mkdirs();
        png(new File(works, "s_2000_2006.png"), 64, 48);

        ExportedImageManager manager = ExportedImageManager.getInstance(AppDriver.app());
        List<ExportedEditorImage> images = manager.getAllExportedImages();
        // Only the folder that has a uniqueId.dat is counted, so the 2006 folder is skipped.
        assertEquals(1, images.size());
        // The pack 2000 comes from the base name and the id 2005 from the folder name. The width
        // 64 is read from the PNG itself.
        ExportedEditorImage image = manager.getExportedImagesByCategory(2000).get(0);
        assertEquals(2005, image.getId());
        assertEquals("s_2000_2005", image.getBaseName());
        assertEquals(64, image.getDimensions().getWidth());
        // The WebP path is built as the pack folder under the sticker packs directory plus the id,
        // which gives 2000/2005.webp.
        assertEquals(new File(FileSystem.getStickerPacksDirectory(), "2000/2005.webp"), image.getWebpFile());
    }
}
