/*
 * Robolectric tests for typing transliterated text in the editor's text panel. Before each test
 * the setup starts the process, stores TRANSLITERATION_URL, opens the editor with the text panel
 * from the drawer, and keeps its EditText. A word ended by a space is replaced with its first
 * suggestion. The suggestion chips hold the candidates as tags, with the typed Latin word last.
 * Clicking a chip swaps the word last replaced, and words that merely contain it are left alone.
 * One test starts the local store server so that a word missing from the lists is answered by the
 * service.
 */
package com.elrivik.image_editor.font;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.activities.EditorSteps;
import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.stubs.server.StoreServer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/** Text in another language with transliteration from the bundled words lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TransliterationTest {

    /**
     * Both fields are set again by the setup before each test.
     */
    EditorActivity editor;
    EditText text;

    @Before
    public void openTextPanel() {
        AppDriver.startProcess();
        // Words missing from words.json would be posted here, to a closed local port, not the internet.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
                .putString("TRANSLITERATION_URL", "http://127.0.0.1:9/request").commit();
        // commit() writes synchronously, so the URL is already stored when the editor opens.
        editor = EditorSteps.openEditor();
        EditorScreen.fromDrawer(editor, R.id.llAddText);
        text = editor.findViewById(R.id.etTextContent);
    }

    /**
     * Returns the chips' tags in display order, which is the order the suggestions are offered.
     */
    private List<Object> suggestions() {
        LinearLayout chips = editor.findViewById(R.id.llTransliterationSuggestions);
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            tags.add(chips.getChildAt(i).getTag());
        }
        return tags;
    }

    @Test
    public void tamilWordIsSuggestedFromItsWordsListPickedAndInsertedInTamilDefaultFont() {
        EditorScreen.chooseLanguage(editor, FontLanguage.TAMIL);
        // The space ends the word, and the first suggestion replaces it with the space kept. The
        // last of the four chips is the Latin text as typed.
        EditorScreen.type(text, "vanakkam ");
        assertEquals("வணக்கம் ", text.getText().toString());
        assertEquals(Arrays.asList("வணக்கம்", "வணக்கம", "வனக்கம்", "vanakkam"), suggestions());

        ((LinearLayout) editor.findViewById(R.id.llTransliterationSuggestions)).getChildAt(2).performClick();
        // Clicking the chip at index 2 swaps the inserted word for that candidate and keeps the
        // trailing space.
        assertEquals("வனக்கம் ", text.getText().toString());

        // Insert drops the trailing space. The new layer uses the Tamil default font, and its
        // TextView holds that font's very Typeface object.
        editor.findViewById(R.id.llInsertButton).performClick();
        AppDriver.idle(1000);
        TextLayer layer = EditorScreen.lastTextLayer(editor);
        CustomFont tamilDefault = FontManager.getInstance(editor, FontLanguage.TAMIL).getDefaultFont();
        assertEquals("வனக்கம்", layer.getTextContent());
        assertSame(tamilDefault, layer.getFontFamily());
        assertSame(tamilDefault.getTypeface(editor), layer.getTextView().getTypeface());
    }

    @Test
    public void wordMissingFromTheWordsListsIsTransliteratedByTheService() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave it running.
        StoreServer server = AppDriver.startStoreServer();
        try {
            EditorScreen.chooseLanguage(editor, FontLanguage.RUSSIAN);
            EditorScreen.type(text, "zvezda ");
            // The text changes only after the service answers, so the test waits for it instead of
            // checking at once.
            AppDriver.waitUntil(() -> text.getText().toString().equals("звезда "));
            assertEquals(Arrays.asList("звезда", "zvezda"), suggestions());
        } finally {
            server.stop();
        }
    }

    @Test
    public void finishedWordsAreReplacedAndTheWordAtTheCursorIsLeft() {
        EditorScreen.chooseLanguage(editor, FontLanguage.HINDI);
        EditorScreen.type(text, "dost ");
        EditorScreen.type(text, "namaste ");
        // Earlier words ended by a space are replaced, while "khu" has no space after it and stays
        // Latin with the cursor at the end. The chips still show the last finished word, with its
        // Latin form at index 3.
        EditorScreen.type(text, "khu");
        assertEquals("दोस्त नमस्ते khu", text.getText().toString());
        assertEquals(text.length(), text.getSelectionStart());
        assertEquals("namaste", suggestions().get(3));
    }

    @Test
    public void wordsThatOnlyContainTheReplacedWordAreLeftAsTheyAre() {
        EditorScreen.chooseLanguage(editor, FontLanguage.HINDI);
        EditorScreen.type(text, "dosti");
        // With the cursor moved to 0, "dost " is typed before "dosti". Only the new standalone
        // word is replaced, even though "dosti" contains it.
        text.setSelection(0);
        EditorScreen.type(text, "dost ");
        assertEquals("दोस्त dosti", text.getText().toString());

        LinearLayout chips = editor.findViewById(R.id.llTransliterationSuggestions);
        // Clicking chip 1 swaps only the word that was replaced, and the cursor stays after it, so
        // the next word is typed there.
        chips.getChildAt(1).performClick();
        assertEquals("दोस्ती dosti", text.getText().toString());
        EditorScreen.type(text, "dost ");
        assertEquals("दोस्ती दोस्त dosti", text.getText().toString());
        // Chip 2 now acts on the second replaced word and leaves the first one as it is.
        chips.getChildAt(2).performClick();
        assertEquals("दोस्ती दस्त dosti", text.getText().toString());
    }

    @Test
    @Config(qualifiers = "tr-rTR-w360dp-h640dp-xhdpi")
    public void hindiTextOnATurkishDeviceIsTransliteratedAndInsertedInTheHindiDefaultFont() {
        EditorScreen.chooseLanguage(editor, FontLanguage.HINDI);
        EditorScreen.type(text, "namaste ");
        assertEquals("नमस्ते ", text.getText().toString());

        editor.findViewById(R.id.llInsertButton).performClick();
        AppDriver.idle(1000);
        TextLayer layer = EditorScreen.lastTextLayer(editor);
        CustomFont hindiDefault = FontManager.getInstance(editor, FontLanguage.HINDI).getDefaultFont();
        assertSame(hindiDefault, layer.getFontFamily());
        // The default font must resolve to a real Typeface, so the identity check below is not
        // just null compared with null.
        assertNotNull(hindiDefault.getTypeface(editor));
        assertSame(hindiDefault.getTypeface(editor), layer.getTextView().getTypeface());
    }

    @Test
    public void fontPickedForTamilTextIsNotUsedForHindiText() {
        EditorScreen.chooseLanguage(editor, FontLanguage.TAMIL);
        // Opens the font chooser and picks the first inbuilt font while Tamil is the language,
        // before Tamil text is inserted.
        editor.findViewById(R.id.llChooseFontFamily).performClick();
        AppDriver.idle(300);
        GridView inbuilt = AppDriver.showingDialog().findViewById(R.id.gvInbuiltFonts);
        AppDriver.clickItem(inbuilt, 0);
        EditorScreen.type(text, "anbu ");
        editor.findViewById(R.id.llInsertButton).performClick();
        AppDriver.idle(1000);
        assertEquals(FontLanguage.TAMIL, EditorScreen.lastTextLayer(editor).getFontFamily().getLanguage());

        // Hindi text added afterwards still gets a Hindi font, so the font picked for Tamil does
        // not carry over to another language.
        TextLayer hindi = EditorScreen.addText(editor, FontLanguage.HINDI, "pyaar ");
        assertEquals(FontLanguage.HINDI, hindi.getFontFamily().getLanguage());
    }
}
