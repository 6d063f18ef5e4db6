/*
 * Drives the editor under Robolectric to check the character picker. The first test adds a
 * character layer from the drawer and checks its glyph and font language. It then reopens the
 * picker from the layer's change-character button, switches tab and picks again. The second test
 * checks that a copied layer reopens the picker on its category. The tabs and characters helpers
 * flatten the tab strip and the grid adapter into single strings, so each screen state is checked
 * with one assertEquals.
 */
package com.elrivik.image_editor.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.activities.EditorSteps;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.layer.CharacterLayer;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Character layers from the character picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CharacterPickerTest {

    /** The tab titles, and the selected one, as one string: "EMOTICON [MEME] VALENTINE ...". */
    private static String tabs(Dialog picker) {
        // The tab layout's first child is the strip holding one view per tab, and each tab view is
        // cast to TextView to read its title.
        ViewGroup strip = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.tlSelectedCharacterLayerType)).getChildAt(0);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            String title = ((TextView) strip.getChildAt(i)).getText().toString();
            // A space goes before every title but the first, so there is no leading space; the
            // selected tab is bracketed, e.g. MEME selected gives "EMOTICON [MEME] VALENTINE ...".
            tabs.append(i == 0 ? "" : " ").append(strip.getChildAt(i).isSelected() ? "[" + title + "]" : title);
        }
        return tabs.toString();
    }

    /**
     * Appends each adapter item through its toString, in adapter order; an empty grid gives "".
     */
    private static String characters(GridView grid) {
        StringBuilder characters = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            characters.append(grid.getAdapter().getItem(i));
        }
        return characters.toString();
    }

    @Test
    public void pickAddsCharacterLayerAndEditReopensOnItsCategoryAndChangesIt() {
        EditorActivity editor = EditorSteps.openEditor();
        EditorScreen.fromDrawer(editor, R.id.llAddCharacter);
        Dialog picker = AppDriver.showingDialog();
        // A fresh picker opens on MEME with its six characters in the grid.
        assertEquals("EMOTICON [MEME] VALENTINE ANIMAL ARROW BUBBLE GENERAL HUMAN SIGN", tabs(picker));
        GridView grid = picker.findViewById(R.id.gvItems);
        assertEquals("☠☹☻⚡✔✘", characters(grid));
        // Position 1 is the second character, so the new layer must show "☹".
        AppDriver.clickItem(grid, 1);

        // A pick closes the picker, so no dialog is showing afterwards.
        assertNull(AppDriver.showingDialog());
        TextLayer layer = EditorScreen.lastTextLayer(editor);
        assertTrue(layer instanceof CharacterLayer);
        assertEquals("☹", layer.getTextView().getText().toString());
        assertEquals(FontLanguage.MEME, layer.getFontFamily().getLanguage());
        // This rendering is kept to prove below that the second pick redraws the layer, not just
        // its text.
        Bitmap before = EditorSteps.draw(layer.getTextView());

        picker = EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_changeCharacter);
        assertEquals("EMOTICON [MEME] VALENTINE ANIMAL ARROW BUBBLE GENERAL HUMAN SIGN", tabs(picker));
        AppDriver.withText(picker.getWindow().getDecorView(), "ANIMAL").performClick();
        // The grid is read again after the tab click so its adapter holds the ANIMAL characters.
        grid = picker.findViewById(R.id.gvItems);
        assertEquals("♞♘♈♉♋♌♏♑♓", characters(grid));
        // Lets the tab switch settle so the click lands on the ANIMAL item.
        AppDriver.idle(300);
        AppDriver.clickItem(grid, 1);

        assertEquals("♘", layer.getTextView().getText().toString());
        assertEquals(FontLanguage.ANIMAL, layer.getFontFamily().getLanguage());
        assertFalse(before.sameAs(EditorSteps.draw(layer.getTextView())));
        picker = EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_changeCharacter);
        // Reopening now selects ANIMAL, so the picker opens on the layer's current category rather
        // than MEME.
        assertEquals("EMOTICON MEME VALENTINE [ANIMAL] ARROW BUBBLE GENERAL HUMAN SIGN", tabs(picker));
        picker.dismiss();
    }

    @Test
    public void copyOfCharacterLayerReopensThePickerOnItsCategory() {
        EditorActivity editor = EditorSteps.openEditor();
        EditorScreen.fromDrawer(editor, R.id.llAddCharacter);
        Dialog picker = AppDriver.showingDialog();
        AppDriver.withText(picker.getWindow().getDecorView(), "ARROW").performClick();
        AppDriver.clickItem((GridView) picker.findViewById(R.id.gvItems), 0);

        // "Copy" is found by its visible text in the editor window, and the new last layer must
        // carry the same arrow glyph.
        AppDriver.withText(editor.getWindow().getDecorView(), "Copy").performClick();
        AppDriver.idle(500);
        assertEquals("←", EditorScreen.lastTextLayer(editor).getTextView().getText().toString());
        picker = EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_changeCharacter);
        // ARROW must be the selected tab when the picker is opened again after the copy.
        assertEquals("EMOTICON MEME VALENTINE ANIMAL [ARROW] BUBBLE GENERAL HUMAN SIGN", tabs(picker));
    }
}
