package com.elrivik.image_editor.pattern;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.testsupport.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Issue 8: a saved pattern name (layer background, text pattern) leads back to its pattern. */
@RunWith(RobolectricTestRunner.class)
public class PatternItemTest {

    @Test
    public void fromFileNameReadsSavedNamesAndRejectsUnknownOnes() {
        AppDriver.startProcess();
        FileSystem.initPaths(AppDriver.app());
        for (String name : new String[]{"2_202.jpg.mtmi", "2_202.jpg"}) {
            PatternItem item = PatternItem.fromFileName(AppDriver.app(), name);
            assertEquals(202, item.getPatternId());
            assertEquals("Shapes", item.getGroup().getName());
            assertEquals("2_202.jpg.mtmi", item.getOriginalImageFile().getName());
        }
        assertNull(PatternItem.fromFileName(AppDriver.app(), "7_202.jpg.mtmi"));
        assertNull(PatternItem.fromFileName(AppDriver.app(), "pattern.png"));
    }
}
