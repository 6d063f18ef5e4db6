/*
 * Drives the Shape dialog of a clip-art layer through every shape in its grid and through each
 * shape's options. Each step must alter the rendered layer. Done keeps the last shape and its
 * drawing, and Back undoes changes made since the dialog opened. The fields layer, dialog and
 * drawn are shared. openShapeDialog sets dialog, and changes compares against drawn and then
 * replaces it, so each step is measured against the one before.
 */
package com.elrivik.image_editor.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.activities.EditorSteps;
import com.elrivik.image_editor.activities.ClipArtSteps;
import com.elrivik.image_editor.layer.ImageLayer;
import com.elrivik.image_editor.pattern.ShapeType;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The layer's Shape button and its dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeOfLayerTest {

    private ImageLayer layer;
    private View dialog;
    private Bitmap drawn;

    private Bitmap outline() {
        // Draws the shape view when the layer has one, otherwise the content view, so the helper
        // works with or without a shape set.
        return EditorSteps.draw(layer.getShapeView() != null ? layer.getShapeView() : layer.getContentView());
    }

    /** The step changes the layer as drawn. */
    private void changes(Runnable step) {
        step.run();
        Bitmap now = outline();
        assertFalse(now.sameAs(drawn));
        // Moving the baseline forward means the next step must differ from this one, not from the
        // start.
        drawn = now;
    }

    private void openShapeDialog(EditorActivity editor) {
        AppDriver.withText(editor.getWindow().getDecorView(), "Shape").performClick();
        AppDriver.idle(500);
        // The fragment is found by tag after the idle, and its dialog's decor view is kept so
        // later lookups search the whole dialog window.
        dialog = ((ShapeOfLayerFragment) editor.getSupportFragmentManager().findFragmentByTag("fragment_choose_shape_of_layer"))
                .getDialog().getWindow().getDecorView();
    }

    private void pickShape(int position) {
        // Grid position 0 clears the shape, position 1 gives CIRCLE, and position 5 gives STAR, as
        // the checks after Done show.
        AppDriver.clickItem((GridView) dialog.findViewById(R.id.gvShapeOfLayerTypes), position);
    }

    private void drag(int seekBarId, int progress) {
        SeekBar bar = dialog.findViewById(seekBarId);
        bar.setProgress(progress);
        // setProgress moves the bar, and the registered listener is then called by hand with
        // fromUser true, as a finger drag would report it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private void chooseColour() {
        AppDriver.idle(100);
        AlertDialog picker = (AlertDialog) AppDriver.showingDialog();
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // Taps 80% across and 20% down the saturation and brightness square, then confirms with
        // the positive button.
        EditorSteps.tap(square, square.getWidth() * 0.8f, square.getHeight() * 0.2f);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
    }

    @Test
    public void shapesAndOptionsChangeTheOutlineDoneKeepsBackRestores() {
        EditorActivity editor = EditorSteps.openEditor();
        layer = ClipArtSteps.addClipArtLayer(editor);
        openShapeDialog(editor);
        drawn = outline();
        changes(() -> { dialog.findViewById(R.id.llBackgroundOptions_Color).performClick(); chooseColour(); });
        int w = drawn.getWidth(), h = drawn.getHeight();
        // The chosen colour fills the rectangular layer, so pixel (1,1) near the corner is fully
        // opaque.
        assertEquals(255, Color.alpha(drawn.getPixel(1, 1)));

        changes(() -> pickShape(1));
        assertEquals(ShapeType.CIRCLE, layer.getShapeOfLayer());
        // With a circle, pixel (1,1) falls outside it and turns transparent while the centre stays
        // opaque.
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
        assertEquals(255, Color.alpha(drawn.getPixel(w / 2, h / 2)));
        changes(() -> pickShape(0));
        // Position 0 removes the shape, leaving getShapeOfLayer null.
        assertNull(layer.getShapeOfLayer());
        changes(() -> pickShape(1));
        changes(() -> drag(R.id.sbCircleBorderWidth, 30));
        changes(() -> { dialog.findViewById(R.id.llBorderColor).performClick(); chooseColour(); });
        changes(() -> pickShape(2));
        changes(() -> drag(R.id.sbArcHeight, 90));
        changes(() -> pickShape(3));
        changes(() -> drag(R.id.sbDiagonalAngle, 45));
        changes(() -> dialog.findViewById(R.id.rbDiagonalPositionTop).performClick());
        changes(() -> dialog.findViewById(R.id.rbDiagonalDirectionRight).performClick());
        changes(() -> pickShape(4));
        // Option choices are found by view tag: "6" here and "8" inside the star options.
        changes(() -> dialog.findViewWithTag("6").performClick());
        changes(() -> pickShape(5));
        changes(() -> dialog.findViewById(R.id.llStarOptions).findViewWithTag("8").performClick());

        dialog.findViewById(R.id.imgDoneButton).performClick();
        AppDriver.idle(500);
        assertEquals(ShapeType.STAR, layer.getShapeOfLayer());
        // Done must keep exactly the last drawing.
        assertTrue(outline().sameAs(drawn));

        openShapeDialog(editor);
        pickShape(2);
        drag(R.id.sbArcHeight, 10);
        // Changes preview live, so the arc height shows before Back is pressed.
        assertFalse(outline().sameAs(drawn));
        dialog.findViewById(R.id.imgBackButton).performClick();
        AppDriver.idle(500);
        assertEquals(ShapeType.STAR, layer.getShapeOfLayer());
        // Back restores the star and its drawing, and the fragment is removed.
        assertTrue(outline().sameAs(drawn));
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("fragment_choose_shape_of_layer"));
    }
}
