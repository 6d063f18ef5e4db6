/*
 * Checks the font family picker opened from a text layer's change-font-family button. Picking an
 * in-built font redraws the layer and moves that font to the front of the recent list. A font
 * picked for a Tamil layer must not carry over to a later English layer. fontNames builds each
 * grid cell through the adapter's getView, so the names are read from the item layout rather than
 * from data objects.
 */
package com.elrivik.image_editor.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.TextView;

import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.activities.EditorSteps;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The font family picker of a text layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FontFamilyPickerTest {

    private static List<String> fontNames(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh view for each position, so no
            // cell needs to be on screen; the name is read from that view's font-name TextView.
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvFontFamilyName)).getText().toString());
        }
        return names;
    }

    @Test
    public void inbuiltPickRedrawsTheLayerInThatFontAndPutsItFirstInRecent() {
        EditorActivity editor = EditorSteps.openEditor();
        TextLayer layer = EditorScreen.addText(editor, FontLanguage.ENGLISH, "Hello");
        Bitmap before = EditorSteps.draw(layer.getTextView());

        Dialog picker = EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_changeFontFamily);
        // A new English layer starts with exactly one recent font.
        assertEquals(Arrays.asList("DejaVu Serif"), fontNames((GridView) picker.findViewById(R.id.gvRecentlyUsedFonts)));
        AppDriver.withText(picker.getWindow().getDecorView(), "In-built").performClick();
        // Gives the tab switch time to fill the in-built grid before it is read.
        AppDriver.idle(300);
        GridView inbuilt = picker.findViewById(R.id.gvInbuiltFonts);
        assertEquals(Arrays.asList("DejaVu Serif", "DejaVu Sans Mono"), fontNames(inbuilt));
        // Position 1 of the in-built list is the second font, DejaVu Sans Mono.
        AppDriver.clickItem(inbuilt, 1);

        assertNull(AppDriver.showingDialog());
        assertEquals("DejaVu Sans Mono", layer.getFontFamily().getFontFamily());
        // The text must render differently in the new font, not just hold a new font name.
        assertFalse(before.sameAs(EditorSteps.draw(layer.getTextView())));
        picker = EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_changeFontFamily);
        // Only the head of the recent list is checked, since the latest pick must come first.
        assertEquals("DejaVu Sans Mono", fontNames((GridView) picker.findViewById(R.id.gvRecentlyUsedFonts)).get(0));
    }

    @Test
    public void fontPickedForTamilLayerIsNotUsedForEnglishText() {
        EditorActivity editor = EditorSteps.openEditor();
        EditorScreen.addText(editor, FontLanguage.TAMIL, "anbu ");
        Dialog picker = EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_changeFontFamily);
        GridView recent = picker.findViewById(R.id.gvRecentlyUsedFonts);
        // Picks the first recent font while the Tamil layer is selected.
        AppDriver.clickItem(recent, 0);

        TextLayer english = EditorScreen.addText(editor, FontLanguage.ENGLISH, "Hi");
        // The layer added after that pick must still get an English font family.
        assertEquals(FontLanguage.ENGLISH, english.getFontFamily().getLanguage());
    }
}
