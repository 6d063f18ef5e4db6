package com.elrivik.image_editor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrivik.boilerplate.widgets.text.ShadowTextView;
import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.layer.ImageFormat;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.catalog.StickerPackManager;
import com.elrivik.wasticker.overseas.StickerPack;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The editor as the packs screen opens it, and the steps a user takes in its text panels. */
public final class EditorScreen {

    private EditorScreen() {
    }

    /** First screen, Start, the packs screen, then the editor with the intent the packs screen sends. */
    public static EditorActivity open() {
        Activity first = AppDriver.openFirstScreen();
        first.findViewById(R.id.btn_start).performClick();
        AppDriver.idle(500);
        Activity main = AppDriver.follow(AppDriver.nextStarted());
        StickerPack pack = StickerPackManager.getInstance(main).getPacks().get(0);
        EditorActivity editor = AppDriver.launch(EditorActivity.class,
                EditorActivity.newIntent(main, ImageFormat.BASIC_IMAGE_SQUARE, pack));
        AppDriver.idle(1500);
        return editor;
    }

    /** Opens the main-menu drawer with the toolbar's button and taps one of its items. */
    public static void fromDrawer(EditorActivity editor, int itemId) {
        ViewGroup toolbar = editor.findViewById(R.id.tMain);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppDriver.idle(300);
        DrawerLayout drawer = editor.findViewById(R.id.dlMain);
        assertTrue(drawer.isDrawerOpen(editor.findViewById(R.id.flEditorMainMenuToolbarDrawer)));
        editor.findViewById(itemId).performClick();
        AppDriver.idle(300);
    }

    /** Types as the keyboard does: the text goes in at the cursor. */
    public static void type(EditText field, String text) {
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        AppDriver.idle(100);
    }

    /** Picks the language in the text panel's spinner. */
    public static void chooseLanguage(EditorActivity editor, FontLanguage language) {
        ((Spinner) editor.findViewById(R.id.spLanguage)).setSelection(FontLanguage.getSupportedLanguages().indexOf(language));
        AppDriver.idle(200);
    }

    /** Drawer, Add Text, the language, the text typed, Insert: the new layer. */
    public static TextLayer addText(EditorActivity editor, FontLanguage language, String text) {
        fromDrawer(editor, R.id.llAddText);
        chooseLanguage(editor, language);
        type((EditText) editor.findViewById(R.id.etTextContent), text);
        editor.findViewById(R.id.llInsertButton).performClick();
        AppDriver.idle(1000);
        return lastTextLayer(editor);
    }

    /** The text or character layer added last. */
    public static TextLayer lastTextLayer(EditorActivity editor) {
        List<TextLayer> layers = new ArrayList<>();
        collect(editor.findViewById(R.id.zlEditor), layers);
        return layers.get(layers.size() - 1);
    }

    private static void collect(View view, List<TextLayer> layers) {
        if (view instanceof ShadowTextView) {
            layers.add(((ShadowTextView) view).getLayer());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), layers);
            }
        }
    }

    /** The layer's text as drawn. */
    public static Bitmap drawn(TextLayer layer) {
        AppDriver.idle(100);
        View view = layer.getTextView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Taps the selected layer's button in the floating options panel; the dialog it shows. */
    public static Dialog option(EditorActivity editor, int buttonId) {
        editor.findViewById(buttonId).performClick();
        AppDriver.idle(500);
        return AppDriver.showingDialog();
    }

    /** The view under root showing the text (tabs, list rows). */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
