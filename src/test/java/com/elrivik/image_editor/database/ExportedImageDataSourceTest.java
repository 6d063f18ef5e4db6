/*
 * Robolectric test that opens the saved stickers' data source directly and inserts three rows
 * across packs 1000 and 2000. It checks reading by id, the order of the listings, that a second
 * insert with the same id is refused without changing the first row, and that deleting a row
 * removes it.
 */
package com.elrivik.image_editor.database;

import com.elrivik.boilerplate.util.Size;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.testsupport.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The saved stickers' table: rows by id, per pack newest first, and one row per id. */
@RunWith(RobolectricTestRunner.class)
public class ExportedImageDataSourceTest {

    /**
     * Reduces rows to their ids in the same order, so listings can be compared as plain lists.
     */
    private static List<Long> ids(List<ExportedEditorImage> images) {
        List<Long> ids = new ArrayList<>();
        for (ExportedEditorImage image : images) {
            ids.add(image.getId());
        }
        return ids;
    }

    @Test
    public void rowsAreReadByIdListedPerPackNewestFirstAndKeptOnePerId() {
        ExportedImageDataSource database = new ExportedImageDataSource(AppDriver.app());
        database.open();
        // The arguments are base name, size, pack and id, and the call returns the stored row.
        ExportedEditorImage first = database.insertAndGet("s_1000_1004", new Size(512, 384), 1000, 1004);
        database.insertAndGet("s_2000_2001", new Size(512, 512), 2000, 2001);
        database.insertAndGet("s_1000_1005", new Size(512, 512), 1000, 1005);

        assertEquals(1004, first.getId());
        assertEquals("s_1000_1004", first.getBaseName());
        assertEquals(384, first.getDimensions().getHeight());
        assertEquals("s_2000_2001", database.getById(2001).getBaseName());
        assertNull(database.getById(3001));
        // Rows are listed by id from highest to lowest, not by insert order. Pack 1000 gives 1005
        // then 1004, and all rows give 2001, 1005, 1004, even though 2001 was inserted second.
        assertEquals(List.of(1005L, 1004L), ids(database.getByPack(1000)));
        assertEquals(List.of(2001L, 1005L, 1004L), ids(database.getAll()));

        // A second row with id 1004 is refused in two ways: insertAndGet throws a
        // RuntimeException, and insertImage returns false. A new id is accepted, and the first
        // row's base name stays the same.
        try {
            database.insertAndGet("s_1000_1004_again", new Size(1, 1), 1000, 1004);
            fail();
        } catch (RuntimeException expected) {
        }
        assertFalse(database.insertImage("s_1000_1004_again", new Size(1, 1), 1000, 1004));
        assertTrue(database.insertImage("s_3000_3001", new Size(1, 1), 3000, 3001));
        assertEquals("s_1000_1004", database.getById(1004).getBaseName());

        // After the delete, the id no longer exists and the pack listing keeps only 1005.
        database.deleteById(1004);
        assertFalse(database.exists(1004));
        assertEquals(List.of(1005L), ids(database.getByPack(1000)));
    }
}
