package com.elrivik.image_editor.fragments;

import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.elrivik.boilerplate.widgets.text.ShadowTextView;
import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The steps a user takes in the editor's drawer, its text panel and a layer's option popups. */
public final class EditorScreen {

    private EditorScreen() {
    }

    /** Opens the main-menu drawer with the toolbar's button (unless it is open) and taps one of its items. */
    public static void fromDrawer(EditorActivity editor, int itemId) {
        DrawerLayout drawer = editor.findViewById(R.id.dlMain);
        View menu = editor.findViewById(R.id.flEditorMainMenuToolbarDrawer);
        // The drawer is only opened when it is closed, and the assert below then requires it open
        // in either case.
        if (!drawer.isDrawerOpen(menu)) {
            AppDriver.openDrawer(editor);
        }
        assertTrue(drawer.isDrawerOpen(menu));
        editor.findViewById(itemId).performClick();
        AppDriver.idle(300);
    }

    /** Types as the keyboard does: the text goes in at the cursor. */
    public static void type(EditText field, String text) {
        // Going through the input connection follows the keyboard's path. A new cursor position of
        // 1 leaves the cursor after the inserted text, so repeated calls append.
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        AppDriver.idle(100);
    }

    /** Picks the language in the text panel's spinner. */
    public static void chooseLanguage(EditorActivity editor, FontLanguage language) {
        ((Spinner) editor.findViewById(R.id.spLanguage)).setSelection(FontLanguage.getSupportedLanguages().indexOf(language));
        // The spinner position set above is the language's index in getSupportedLanguages, so the
        // spinner must list the languages in that order.
        AppDriver.idle(200);
    }

    /** Drawer, Add Text, the language, the text typed, Insert: the new layer. */
    public static TextLayer addText(EditorActivity editor, FontLanguage language, String text) {
        fromDrawer(editor, R.id.llAddText);
        chooseLanguage(editor, language);
        type((EditText) editor.findViewById(R.id.etTextContent), text);
        editor.findViewById(R.id.llInsertButton).performClick();
        // Inserting takes longer to settle than the other steps, so this waits 1000 ms.
        AppDriver.idle(1000);
        return lastTextLayer(editor);
    }

    /** The text or character layer added last. */
    public static TextLayer lastTextLayer(EditorActivity editor) {
        List<TextLayer> layers = new ArrayList<>();
        collect(editor.findViewById(R.id.zlEditor), layers);
        // Layers are collected depth first in child order, and the last one found counts as added
        // last. With no text layers, get(-1) throws IndexOutOfBoundsException.
        return layers.get(layers.size() - 1);
    }

    private static void collect(View view, List<TextLayer> layers) {
        // A ShadowTextView ends the descent, and each one found adds its layer once.
        if (view instanceof ShadowTextView) {
            layers.add(((ShadowTextView) view).getLayer());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), layers);
            }
        }
    }

    /** Taps the selected layer's button in the floating options panel; the dialog it shows. */
    public static Dialog option(EditorActivity editor, int buttonId) {
        editor.findViewById(buttonId).performClick();
        AppDriver.idle(500);
        return AppDriver.showingDialog();
    }
}
