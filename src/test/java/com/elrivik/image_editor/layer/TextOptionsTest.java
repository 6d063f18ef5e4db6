/*
 * Walks a two-line English text layer through the colour, outline, pattern, shadow and advanced
 * option popups, and checks that each step changes how the text renders. changesText shares the
 * layer and drawn fields: it runs the step, waits, redraws, compares with drawn and then stores
 * the new bitmap, so each step is compared with the one before. plus reaches a seek bar's + button
 * by its position in the row, and recentColors waits before reading the showing dialog's swatches.
 */
package com.elrivik.image_editor.layer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.activities.EditorSteps;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The text layer's option popups, each changing the text as drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TextOptionsTest {

    TextLayer layer;
    Bitmap drawn;

    /** Runs a user step and checks the text is drawn differently afterwards. */
    private void changesText(String option, Runnable step) {
        step.run();
        AppDriver.idle(300);
        Bitmap now = EditorSteps.draw(layer.getTextView());
        // The option name goes into the failure message, so a failing step is named.
        assertFalse(option + " left the text as drawn", now.sameAs(drawn));
        drawn = now;
    }

    /** Taps the + button beside a seek bar. */
    private static void plus(Dialog popup, int seekBarId) {
        SeekBar bar = popup.findViewById(seekBarId);
        ViewGroup row = (ViewGroup) bar.getParent();
        // Takes the sibling right after the seek bar in its row as the + button.
        row.getChildAt(row.indexOfChild(bar) + 1).performClick();
    }

    /** The colour dialog's recent swatches. */
    private static ViewGroup recentColors() {
        AppDriver.idle(300);
        return AppDriver.showingDialog().findViewById(R.id.llRecentlySelectedColors);
    }

    @Test
    public void everyOptionPopupChangesTheTextAsDrawn() {
        final EditorActivity editor = EditorSteps.openEditor();
        // Two lines give line spacing something to change.
        layer = EditorScreen.addText(editor, FontLanguage.ENGLISH, "Hi\nyou");
        drawn = EditorSteps.draw(layer.getTextView());

        changesText("colour", () -> EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_changeFontColor)
                .findViewById(R.id.llRecentlySelectedColors).findViewWithTag(0xff0482c3).performClick());
        EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_changeFontColor);
        // After the pick, that colour becomes the first recent swatch.
        assertEquals(0xff0482c3, recentColors().getChildAt(0).getTag());
        AppDriver.showingDialog().dismiss();

        final Dialog textOptions = EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_showChangeTextOptions);
        changesText("outline width", () -> plus(textOptions, R.id.sbOutlineWidth));
        changesText("outline colour", () -> {
            AppDriver.withText(textOptions.getWindow().getDecorView(), "Outline colour").performClick();
            // Uses the fourth recent swatch as the outline colour.
            recentColors().getChildAt(3).performClick();
        });
        changesText("pattern", () -> {
            ((View) textOptions.findViewById(R.id.tvRemoveSelectedTextPatternButton).getParent()).performClick();
            // Waits longer here, for the pattern dialog and its grid.
            AppDriver.idle(1000);
            GridView patterns = AppDriver.showingDialog().findViewById(R.id.gvItems);
            AppDriver.clickItem(patterns, 0);
        });
        textOptions.dismiss();

        final Dialog shadow = EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions);
        changesText("shadow radius", () -> plus(shadow, R.id.sbRadius));
        shadow.dismiss();

        final Dialog advanced = EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_showAdvancedTextOptions);
        // Underline and strike-through each apply on a single tap of their row.
        changesText("underline", () -> advanced.findViewById(R.id.llLayerTextOption_SetUnderline).performClick());
        changesText("strike-through", () -> advanced.findViewById(R.id.llLayerTextOption_SetStrikeThrough).performClick());
        changesText("line spacing", () -> plus(advanced, R.id.sbLineSpacing));
        changesText("letter spacing", () -> plus(advanced, R.id.sbLetterSpacing));
        changesText("curving angle", () -> plus(advanced, R.id.sbCurvingAngle));
    }
}
