/*
 * Robolectric tests of a text layer on a new sticker. They cover selecting by tap, moving by drag,
 * resizing by the handle, copying, deleting with confirmation, and the rotation, position, border
 * and background popups. Most checks measure the rendered editor through the EditorSteps helpers
 * draw, box and ink, so they fail if a change is stored but not drawn. The order of the taps
 * matters, because selection changes with each tap on the container.
 */
package com.elrivik.image_editor.layer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.elrivik.image_editor.activities.EditorSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A text layer selected, moved, resized, copied, deleted and changed through its option popups. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LayerHandlingTest {

    @Test
    public void tapSelectsDragMovesHandleResizesCopyAndDelete() {
        EditorActivity editor = newSticker(AppDriver.openPacksScreen());
        TextLayer layer = EditorScreen.addText(editor, FontLanguage.ENGLISH, "Move");
        LayerEditor layers = layers(editor);
        View overlay = editor.findViewById(R.id.llEditorLayerFloatingOverlayButtonPanel);

        // A just-added layer is selected, so the first tap deselects it: no selected layer, no
        // container background, overlay hidden.
        tap(layer.getContainer());
        assertNull(layers.getSelectedLayer());
        assertNull(layer.getContainer().getBackground());
        assertEquals(View.GONE, overlay.getVisibility());
        // A second tap selects it again, showing the frame background and the floating overlay.
        tap(layer.getContainer());
        assertSame(layer, layers.getSelectedLayer());
        assertNotNull(layer.getContainer().getBackground());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        Rect before = box(drawn(editor));
        tap(layer.getContainer());
        Point at = layer.getPosition();
        drag(layer.getContainer(), 60, 40);
        // The drag offset goes straight into the position, and the drawn bounding box shifts by
        // the same 60 and 40 pixels.
        assertEquals(new Point(at.x + 60, at.y + 40), layer.getPosition());
        Rect moved = box(drawn(editor));
        assertEquals(before.left + 60, moved.left);
        assertEquals(before.top + 40, moved.top);

        tap(layer.getContainer());
        // ink counts the drawn pixels; the resize below must raise it.
        int ink = ink(drawn(editor));
        tap(layer.getContainer());
        // The handle receives a down event, five moves 10 px apart out to 50 px, and an up event,
        // as a finger drag would send them.
        touch(layer.resizeHandle, MotionEvent.ACTION_DOWN, 0, 0);
        for (int x = 10; x <= 50; x += 10) {
            touch(layer.resizeHandle, MotionEvent.ACTION_MOVE, x, 0);
        }
        touch(layer.resizeHandle, MotionEvent.ACTION_UP, 50, 0);
        AppDriver.idle(100);
        assertTrue(ink(drawn(editor)) > ink);

        tap(layer.getContainer());
        layer.duplicateButton.performClick();
        AppDriver.idle(300);
        assertEquals(2, layers.getLayers().size());
        TextLayer copy = (TextLayer) layers.getLayers().get(1);
        assertEquals("Move", copy.getTextContent());
        // The copy sits at the original's pre-drag x plus 10, with y 0, and becomes the selected
        // layer.
        assertEquals(new Point(at.x + 10, 0), copy.getPosition());
        assertSame(copy, layers.getSelectedLayer());

        copy.deleteButton.performClick();
        AppDriver.idle(300);
        // Delete first asks for confirmation, so the count stays 2 until the dialog's positive
        // button, button1, is pressed.
        assertEquals(2, layers.getLayers().size());
        AppDriver.showingDialog().findViewById(android.R.id.button1).performClick();
        AppDriver.idle(300);
        assertEquals(1, layers.getLayers().size());
        // Deleting detaches the copy's container from the view tree.
        assertNull(copy.getContainer().getParent());
    }

    @Test
    public void rotationPositionBorderAndBackgroundOptionsChangeTheDrawing() {
        EditorActivity editor = newSticker(AppDriver.openPacksScreen());
        TextLayer layer = EditorScreen.addText(editor, FontLanguage.ENGLISH, "Wide");
        Rect plain = box(drawn(editor));
        // "Wide" is drawn wider than tall, so a 90 degree turn shows as a box that is taller than
        // wide.
        assertTrue(plain.width() > plain.height());

        tap(layer.getContainer());
        layer.commonOptionsButton.performClick();
        AppDriver.idle(300);
        layer.rotationOptionsButton.performClick();
        AppDriver.idle(500);
        slide(layer.rotationSeekBar, 0.75f);
        // Three quarters along the rotation bar must read as 90 degrees, within 1 degree.
        assertEquals(90f, layer.getContainer().getRotation(), 1f);
        Rect turned = box(drawn(editor));
        assertTrue(turned.height() > turned.width());
        AppDriver.showingDialog().dismiss();

        tap(layer.getContainer());
        layer.commonOptionsButton.performClick();
        AppDriver.idle(300);
        layer.positionOptionsButton.performClick();
        AppDriver.idle(500);
        int x = layer.getPosition().x;
        View right = AppDriver.showingDialog().findViewById(R.id.imgMoveButton_Right);
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        for (int i = 0; i < 20; i++) {
            // Running 20 queued main-looper tasks while the arrow is held lets the layer move more
            // than once before the up event.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        AppDriver.idle(100);
        int moved = layer.getPosition().x - x;
        assertTrue(moved > 0);
        // The drawing must shift by exactly the distance the layer's x moved.
        assertEquals(turned.left + moved, box(drawn(editor)).left);
        AppDriver.showingDialog().dismiss();

        int ink = ink(drawn(editor));
        tap(layer.getContainer());
        layer.borderOptionsButton.performClick();
        AppDriver.idle(500);
        slide(layer.borderWidthSeekBar, 1f);
        // The full bar gives a border width of 24, and the border must add over 1000 inked pixels.
        assertEquals(24, layer.borderWidth);
        assertTrue(ink(drawn(editor)) > ink + 1000);
        AppDriver.showingDialog().dismiss();

        tap(layer.getContainer());
        EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_showBackgroundOptions);
        layer.backgroundOptionsLayout.getChildAt(0).performClick();
        AppDriver.idle(500);
        Dialog picker = AppDriver.showingDialog();
        ViewGroup swatches = picker.findViewById(R.id.llRecentlySelectedColors);
        int swatch = 0;
        // Tags hold ARGB ints; the loop skips swatches whose top 8 bits (alpha, via >>> 24) are
        // not 0xff, and skips black, so the chosen colour is fully opaque and not black.
        while (((Integer) swatches.getChildAt(swatch).getTag() >>> 24) != 0xff || (Integer) swatches.getChildAt(swatch).getTag() == Color.BLACK) {
            swatch++;
        }
        int color = (Integer) swatches.getChildAt(swatch).getTag();
        swatches.getChildAt(swatch).performClick();
        AppDriver.idle(300);
        Bitmap filled = drawn(editor);
        Rect box = box(filled);
        // A point 30 px inside the box's top-left corner must carry exactly the swatch colour.
        assertEquals(color, filled.getPixel(box.left + 30, box.top + 30));
    }
}
