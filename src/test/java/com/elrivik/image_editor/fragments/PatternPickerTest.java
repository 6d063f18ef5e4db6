/*
 * Opens a clip-art layer's background options and then the pattern dialog. It checks the category
 * spinner and the pattern grid. It checks that a pick closes the dialog and fills the layer
 * background with that pattern's tile, and that reopening shows the category of the last pick.
 * openPatterns reaches the dialog through the fragment manager by tag, so it must run while the
 * background options popup is showing.
 */
package com.elrivik.image_editor.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.elrivik.image_editor.activities.ClipArtSteps;
import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.activities.EditorSteps;
import com.elrivik.image_editor.layer.ImageLayer;
import com.elrivik.image_editor.pattern.PatternItem;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The pattern picker from the layer's background options (the text pattern: TextOptionsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatternPickerTest {

    private static View openPatterns(EditorActivity editor) {
        // Taps the entry labelled "Background pattern" in whichever dialog shows it.
        AppDriver.tap(AppDriver.inDialogs("Background pattern"));
        // The dialog's decor view is returned so callers can search the whole dialog window, not
        // just the fragment's view.
        return ((PatternDialog) editor.getSupportFragmentManager().findFragmentByTag("fragment_select_pattern"))
                .getDialog().getWindow().getDecorView();
    }

    private static String label(View row) {
        // Spinner rows, both drop-down and selected, carry their label in a TextView with id
        // textView.
        return ((TextView) row.findViewById(R.id.textView)).getText().toString();
    }

    private static long patternId(GridView grid, int position) {
        return ((PatternItem) grid.getItemAtPosition(position)).getPatternId();
    }

    @Test
    public void categoriesAndPatternsFromTheAssetAPickFillsTheLayerBackground() {
        EditorActivity editor = EditorSteps.openEditor();
        ImageLayer layer = ClipArtSteps.addClipArtLayer(editor);
        EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_showBackgroundOptions);
        View dialog = openPatterns(editor);

        Spinner categories = dialog.findViewById(R.id.spSelectedPatternCategory);
        SpinnerAdapter adapter = categories.getAdapter();
        // Two categories of three patterns each; the drop-down label carries the count, e.g. "Dots
        // ( 3 )", while the selected view shows only "Dots".
        assertEquals(2, adapter.getCount());
        assertEquals("Dots ( 3 )", label(adapter.getDropDownView(0, null, categories)));
        assertEquals("Shapes ( 3 )", label(adapter.getDropDownView(1, null, categories)));
        assertEquals("Dots", label(categories.getSelectedView()));
        GridView grid = dialog.findViewById(R.id.gvItems);
        assertEquals(3, grid.getCount());
        // Items are PatternItem objects: ids 101 to 103 in the first category, starting at 201 in
        // the second.
        assertEquals(101, patternId(grid, 0));
        assertEquals(103, patternId(grid, 2));

        categories.setSelection(1);
        AppDriver.idle(500);
        assertEquals(3, grid.getCount());
        assertEquals(201, patternId(grid, 0));
        // Waits for the second cell's thumbnail to load before it is picked.
        AppDriver.waitUntil(() -> ((ImageView) grid.getChildAt(1).findViewById(R.id.imageView)).getDrawable() != null);
        PatternItem picked = (PatternItem) grid.getItemAtPosition(1);
        AppDriver.clickItem(grid, 1);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("fragment_select_pattern"));

        Bitmap tile = BitmapFactory.decodeFile(picked.getOriginalImageFile().getAbsolutePath());
        Bitmap background = EditorSteps.draw(layer.getContentView());
        // The layer's top-left pixel must equal the tile's top-left pixel and must not be 0, the
        // value of an unpainted transparent pixel, so the fill came from the tile.
        assertEquals(tile.getPixel(0, 0), background.getPixel(0, 0));
        assertFalse(background.getPixel(0, 0) == 0);

        dialog = openPatterns(editor);
        // Reopening selects Shapes, the category of the last pick.
        assertEquals("Shapes", label(((Spinner) dialog.findViewById(R.id.spSelectedPatternCategory)).getSelectedView()));
    }
}
