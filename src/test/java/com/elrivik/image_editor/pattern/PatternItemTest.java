/*
 * Checks three things about saved pattern names. They resolve back to a PatternItem in its group.
 * A category rebuilt from JSON counts as the same hash key as the loaded one. Saving a downloaded
 * image leaves no file open. Each test first resets the app's statics with AppDriver.startProcess
 * and sets FileSystem paths against the fresh application.
 */
package com.elrivik.image_editor.pattern;

import android.graphics.Bitmap;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.image_editor.cache.PatternManager;
import com.elrivik.testsupport.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A saved pattern name (layer background, text pattern) leads back to its pattern. */
@RunWith(RobolectricTestRunner.class)
public class PatternItemTest {

    @Test
    public void fromFileNameReadsSavedNamesAndRejectsUnknownOnes() {
        AppDriver.startProcess();
        FileSystem.initPaths(AppDriver.app());
        // Both the stored name and the name without the .mtmi suffix give pattern 202 of group 2,
        // and the item's file name carries the suffix either way.
        for (String name : new String[]{"2_202.jpg.mtmi", "2_202.jpg"}) {
            PatternItem item = PatternItem.fromFileName(AppDriver.app(), name);
            assertEquals(202, item.getPatternId());
            assertEquals("Shapes", item.getGroup().getName());
            assertEquals("2_202.jpg.mtmi", item.getOriginalImageFile().getName());
        }
        // Changing only the leading group number to 7 yields null, as does a name without the
        // group_id form.
        assertNull(PatternItem.fromFileName(AppDriver.app(), "7_202.jpg.mtmi"));
        assertNull(PatternItem.fromFileName(AppDriver.app(), "pattern.png"));
    }

    @Test
    public void categoryReadAgainIsTheSameKeyInHashedSets() throws Exception {
        AppDriver.startProcess();
        FileSystem.initPaths(AppDriver.app());
        QuoteCategory shapes = PatternManager.getInstance(AppDriver.app()).getPatternById(2);
        QuoteCategory again = QuoteCategory.fromJson(new JSONObject().put("id", 2).put("name", "Shapes").put("patternItems", new JSONArray()));
        // The set holds one element, so the same id and name compare and hash equal even though
        // the rebuilt category has an empty item list.
        assertEquals(1, new HashSet<>(Arrays.asList(shapes, again)).size());
    }

    @Test
    public void downloadedPatternImageIsSavedAndItsFileClosed() throws Exception {
        AppDriver.startProcess();
        FileSystem.initPaths(AppDriver.app());
        PatternItem item = PatternItem.fromFileName(AppDriver.app(), "2_209.jpg");
        item.saveOriginalImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertTrue(item.hasOriginalImageFile());
        // Reads /proc/self/fd, so the check holds on Linux only: no descriptor under the pattern
        // folder may stay open after the save.
        assertEquals(Collections.emptyList(), AppDriver.openFiles(item.getPatternDirectory()));
    }
}
