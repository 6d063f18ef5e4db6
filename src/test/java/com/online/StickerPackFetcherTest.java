/*
 * Runs StickerPackFetcher.fetchPacks against the store server that AppDriver starts. It checks the
 * SOAP action and the ordered request fields the server recorded, and the URLs built for each pack
 * from the reply. Each test gets its own server and a fully set-up plain Activity as the context.
 * tearDown stops the server, and the fault test also stops it early to simulate no server.
 */
package com.online;

import android.app.Activity;

import com.elrivik.stubs.server.StoreServer;
import com.elrivik.testsupport.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The store's SOAP list call as the stand-in server receives it, and the URLs made from its reply. */
@RunWith(RobolectricTestRunner.class)
public class StickerPackFetcherTest {
    /**
     * Records the SOAP action and the list request fields of the most recent call.
     */
    private StoreServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startStoreServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** In the order OnlineStkGifActivity passes them: token, zip, thumbnail, content and works folders. */
    private ArrayList<StickerItem> fetch(String token) {
        return new StickerPackFetcher().fetchPacks(activity, token, "ZipData", "ThumbData", "ContentData", "WorkData");
    }

    @Test
    public void listCallSendsTheServiceFieldsAndEachNameGivesThePackUrls() {
        List<StickerItem> packs = fetch("wasm42");
        assertEquals("\"GetAppsData/GetAppsData\"", server.lastSoapAction);
        // Keys are compared in keySet order, so the order in which the fetcher writes the request
        // fields matters.
        assertEquals(Arrays.asList("UserId", "Password", "PackageId", "FolderName", "CallActionName", "TokenId"),
                new ArrayList<>(server.lastListRequest.keySet()));
        // FolderName carries the thumbnail folder argument, and CallActionName is the literal
        // name.
        assertEquals(Arrays.asList(AppConstants.supportEmail, AppConstants.supportPassword, "com.elrivik.wasticker",
                "ThumbData", "name", "wasm42"), new ArrayList<>(server.lastListRequest.values()));

        assertEquals(2, packs.size());
        // Every pack URL starts with baseUrl, the package name and the token, followed by one of
        // the folder arguments and a name derived from the listed file.
        String store = AppConstants.baseUrl + "com.elrivik.wasticker/wasm42/";
        StickerItem birds = packs.get(1);
        // Traced for 4000_birds.png: the thumbnail keeps the listed name, the zip is 4000.zip, the
        // preview folder is 4000, the works archive is 4000_myworks.zip, and the icon reuses the
        // image URL.
        assertEquals(store + "ThumbData/4000_birds.png", birds.imageUrl);
        assertEquals(birds.imageUrl, birds.iconUrl);
        assertEquals(store + "ZipData/4000.zip", birds.packUrl);
        assertEquals(store + "ContentData/4000", birds.previewUrl);
        assertEquals("4000", birds.folderName);
        assertEquals(store + "WorkData/4000_myworks.zip", birds.dataUrl);
    }

    @Test
    public void aFaultOrNoServerGivesAnEmptyList() {
        // the service faults without a token
        assertTrue(fetch("").isEmpty());
        server.stop();
        // With the server stopped, the connection fails and also gives an empty list.
        assertTrue(fetch("wasm42").isEmpty());
    }
}
