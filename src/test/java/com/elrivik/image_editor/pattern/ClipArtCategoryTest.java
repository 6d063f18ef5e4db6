/*
 * Tests ClipArtCategory's download, its downloaded check and its archive extraction in the app's
 * file paths. startApp runs before each test: it starts the app, sets up FileSystem paths, takes
 * category 3 from ClipArtManager and creates its directory. download serves an archive from a
 * local JDK HttpServer that answers only requests carrying the app's id header, and it records
 * every header value, so a test sees both what was sent and what the listener reported. archive
 * builds zip bytes in memory from seeded random content.
 */
package com.elrivik.image_editor.pattern;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.image_editor.cache.ClipArtManager;
import com.elrivik.testsupport.AppDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules a clip-art category's download rests on (category 3, "Badges", as the asset lists it). */
@RunWith(RobolectricTestRunner.class)
public class ClipArtCategoryTest {

    private ClipArtCategory badges;

    @Before
    public void startApp() {
        AppDriver.startProcess();
        AppDriver.launchApp();
        FileSystem.initPaths(AppDriver.app());
        // Category 3 is the one whose directory the file tests write into.
        badges = ClipArtManager.getInstance(AppDriver.app()).getClipArtById(3);
        badges.getDirectory().mkdirs();
    }

    private static byte[] archive(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The fixed seed gives the same 4096 random bytes per entry on every run, so the archive
        // is reproducible.
        Random random = new Random(3);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                byte[] image = new byte[4096];
                random.nextBytes(image);
                zip.putNextEntry(new ZipEntry(name));
                zip.write(image);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Downloads a two-item category's archive from a server that, as the store's does, answers
     * only requests with the app's headers; returns what the listener was told.
     */
    private static String download(byte[] archive, List<String> requests) throws IOException {
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String appId = exchange.getRequestHeaders().getFirst("X-App-Id");
            // Each request's header value, null when it is absent, is recorded before the check.
            requests.add(appId);
            if ("com.elrivik.wasticker".equals(appId)) {
                exchange.sendResponseHeaders(200, archive.length);
                exchange.getResponseBody().write(archive);
            } else {
                // A length of -1 means a response with no body.
                exchange.sendResponseHeaders(403, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            // A two-item category whose expected size is the archive's length.
            ClipArtCategory hearts = new ClipArtCategory(9, "Hearts", 2, 0, "/clipArts/thumbnails/9.png",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/clipArts/archives/9.zip", archive.length);
            // A one-slot array lets the anonymous listener hand back its result; waitUntil polls
            // until it is set.
            final String[] told = new String[1];
            hearts.downloadArchive(new ClipArtCategory.DownloadListener() {
                @Override
                public void onSuccess() {
                    // isDownloaded tells a success that left items on disk apart from one that did
                    // not.
                    told[0] = hearts.isDownloaded() ? "downloaded" : "success without items";
                }

                @Override
                public void onFailure(String reason) {
                    told[0] = "failure";
                }

                @Override
                public void onProgress(int progress) {
                }
            });
            AppDriver.waitUntil(() -> told[0] != null);
            return told[0];
        } finally {
            // Stopped in finally so the port is freed even when the wait fails.
            server.stop(0);
        }
    }

    @Test
    public void archiveIsFetchedOnceWithTheAppsHeadersAndACutArchiveIsAFailure() throws IOException {
        List<String> requests = new ArrayList<>();
        byte[] archive = archive("icon.png", "heart.png", "kiss.png");
        assertEquals("downloaded", download(archive, requests));
        // Exactly one request was made, and it carried the app's id.
        assertEquals(Arrays.asList("com.elrivik.wasticker"), requests);

        // Half the bytes give an unreadable zip, which must be reported as failure.
        assertEquals("failure", download(Arrays.copyOf(archive, archive.length / 2), requests));
    }

    private void write(String name) throws IOException {
        // Creates an empty file; only its name matters.
        new FileOutputStream(new File(badges.getDirectory(), name)).close();
    }

    @Test
    public void onlyItemFilesCountAsDownloaded() throws IOException {
        write("icon.png");
        write("temp.zip");
        write("ring.png.mtmi");
        // The icon and the temp zip do not count, and one .mtmi file is not enough here, while the
        // three present after the next writes are.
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
                // Each entry holds one byte; the contents do not matter.
                zip.write(1);
                zip.closeEntry();
            }
        }
        assertTrue(badges.extractArchive());
        assertTrue(badges.getIconFile().isFile());
        assertTrue(new File(badges.getDirectory(), "ring.png.mtmi").isFile());
        // The entry naming the parent directory must not produce a file outside the category
        // directory.
        assertFalse(new File(badges.getDirectory().getParentFile(), "outside.png.mtmi").exists());
        // Extraction deletes the temporary archive.
        assertFalse(badges.getTempZipFile().exists());
        badges.loadClipArtItems();
        // After two loads the list holds only ring: the icon is not an item, and the second load
        // adds no duplicate.
        badges.loadClipArtItems();
        assertEquals(1, badges.getClipArtItems().size());
    }
}
