package com.elrivik.image_editor.pattern;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.image_editor.cache.ClipArtManager;
import com.elrivik.testsupport.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 8: the rules a clip-art category's download rests on (category 3, "Badges", as the asset lists it). */
@RunWith(RobolectricTestRunner.class)
public class ClipArtCategoryTest {

    private ClipArtCategory badges;

    @Before
    public void startApp() {
        AppDriver.startProcess();
        AppDriver.launchApp();
        FileSystem.initPaths(AppDriver.app());
        badges = ClipArtManager.getInstance(AppDriver.app()).getClipArtById(3);
        badges.getDirectory().mkdirs();
    }

    private void write(String name) throws IOException {
        new FileOutputStream(new File(badges.getDirectory(), name)).close();
    }

    @Test
    public void onlyItemFilesCountAsDownloaded() throws IOException {
        write("icon.png");
        write("temp.zip");
        write("ring.png.mtmi");
        assertFalse(badges.isDownloaded());
        write("bar.png.mtmi");
        write("star.png.mtmi");
        assertTrue(badges.isDownloaded());
    }

    @Test
    public void extractKeepsTheIconRenamesItemsSkipsPathsOutsideAndListsEachItemOnce() throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(badges.getTempZipFile()))) {
            for (String name : new String[]{"icon.png", "ring.png", "../outside.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
                zip.closeEntry();
            }
        }
        assertTrue(badges.extractArchive());
        assertTrue(badges.getIconFile().isFile());
        assertTrue(new File(badges.getDirectory(), "ring.png.mtmi").isFile());
        assertFalse(new File(badges.getDirectory().getParentFile(), "outside.png.mtmi").exists());
        assertFalse(badges.getTempZipFile().exists());
        badges.loadClipArtItems();
        badges.loadClipArtItems();
        assertEquals(1, badges.getClipArtItems().size());
    }
}
