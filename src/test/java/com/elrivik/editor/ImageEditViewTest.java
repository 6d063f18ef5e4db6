/*
 * Tests ImageEditView on a 100 x 20 image of vertical grey bands, each test choosing a mode and
 * its parameters, feeding touches through ImageToolsScreen.touch and reading pixels from
 * getFinalBitmap. The tests use modes 1 for erase, 2 for auto, 3 for lasso and 4 for restore. Undo
 * and redo counts come back through the listener into history, so each test can check how many
 * steps an action left.
 */
package com.elrivik.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.elrivik.testsupport.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.elrivik.image_editor.activities.ImageToolsScreen.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The rules of the erase and brush-blur editors' view: auto threshold, brush, restore, lasso, undo/redo, zoom. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditViewTest {

    /**
     * Channel values 128, 148 and 188: B is 20 from A and C is 60 from A, 40 from B.
     */
    private static final int A = 0xFF808080, B = 0xFF949494, C = 0xFFBCBCBC;

    private ImageEditView view;
    /**
     * The latest undo count at index 0 and redo count at index 1.
     */
    private final int[] history = new int[2];

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ImageEditView(activity);
        activity.setContentView(view);
        view.setTouchEnabled(true);
        view.setUndoRedoListener(new ImageEditView.UndoRedoListener() {
            @Override
            public void onUndoChanged(boolean hasUndo, int undoCount) {
                history[0] = undoCount;
            }

            @Override
            public void onRedoChanged(boolean hasRedo, int redoCount) {
                history[1] = redoCount;
            }
        });
    }

    /** 100 x 20 in columns: A up to 30, B (20 apart from A) to 50, C (60 apart) to 60, A again. */
    private void columns() {
        Bitmap bitmap = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 20; y++) {
                bitmap.setPixel(x, y, x < 30 ? A : x < 50 ? B : x < 60 ? C : A);
            }
        }
        view.setImageBitmap(bitmap);
    }

    private int at(int x, int y) {
        // 0 is a fully transparent, erased pixel.
        return view.getFinalBitmap().getPixel(x, y);
    }

    private void autoAt(int x) {
        touch(view, x, 10, x, 10);
        // The auto fill runs in the background behind a progress dialog, and the test waits until
        // the view has cleared it.
        AppDriver.waitUntil(() -> view.progressDialog == null);
    }

    @Test
    public void autoTakesJoinedPixelsWithinTheThresholdAndANewThresholdRedoesTheLastFill() {
        columns();
        view.setMODE(2);
        // Threshold 10 is below the 20 between A and B, so the fill from column 5 stops at column
        // 29, in one undo step.
        view.setThreshold(10);
        autoAt(5);
        assertEquals(0, at(29, 10));
        assertEquals(B, at(30, 10));
        assertEquals(1, history[0]);

        // Threshold 30 takes B but not C; the last A band is not joined to the first because C
        // lies between them, and the fill replaces the last one rather than adding an undo step.
        view.setThreshold(30);
        view.applyThreshold();
        AppDriver.waitUntil(() -> view.progressDialog == null);
        assertEquals(0, at(49, 19));
        assertEquals(C, at(50, 10));
        assertEquals(A, at(60, 10));
        assertEquals(1, history[0]);
    }

    @Test
    public void eraseAndRestoreStrokesUndoAndRedoAndANewStrokeDropsTheRedo() {
        columns();
        // Radius 3 along row 10 erases rows around it but leaves row 0.
        view.setRadius(3);
        view.setMODE(1);
        touch(view, 10, 10, 80, 10);
        assertEquals(0, at(45, 10));
        assertEquals(B, at(45, 0));
        view.setMODE(4);
        // Restoring over columns 40 to 48 brings back the original B there and leaves the rest of
        // the erased stroke empty.
        touch(view, 40, 10, 48, 10);
        assertEquals(B, at(45, 10));
        assertEquals(0, at(20, 10));

        // The first undo reverses the restore and the second the erase, leaving no undo steps and
        // two redo steps.
        view.undo();
        assertEquals(0, at(45, 10));
        view.undo();
        assertEquals(B, at(45, 10));
        assertEquals(A, at(20, 10));
        assertEquals(0, history[0]);
        assertEquals(2, history[1]);
        view.redo();
        assertEquals(0, at(20, 10));
        // A new stroke after a redo clears the remaining redo step, so the next redo does nothing
        // and column 45 stays erased.
        view.setMODE(1);
        touch(view, 90, 5, 90, 5);
        assertEquals(0, history[1]);
        view.redo();
        assertEquals(0, at(45, 10));
    }

    @Test
    public void lassoCutsInsideOrOutsideAndSwitchingTheSideRedoesTheLastCut() {
        columns();
        view.setMODE(3);
        // The closed rectangle from 20 to 40 across and 5 to 15 down is cut inside first.
        touch(view, 20, 5, 40, 5, 40, 15, 20, 15);
        assertEquals(0, at(30, 10));
        assertEquals(A, at(10, 10));
        // Switching to an outside cut replaces the last cut: the inside comes back, everything
        // outside is cleared, and there is still one undo step.
        view.setInsideCut(false);
        assertEquals(B, at(30, 10));
        assertEquals(0, at(10, 10));
        assertEquals(0, at(90, 2));
        assertEquals(1, history[0]);
    }

    @Test
    public void aBlurRadiusPaintsTheBlurredImageWhereErasingWouldClear() {
        columns();
        // With a blur radius the stroke paints a blurred copy instead of clearing, so column 52,
        // two columns from the B band, stays opaque but differs from C, while row 0 outside the
        // brush is unchanged.
        view.setBlurRadius(6);
        view.setRadius(4);
        view.setMODE(1);
        touch(view, 20, 10, 70, 10);
        int blurred = at(52, 10);
        assertEquals(255, Color.alpha(blurred));
        assertNotEquals(C, blurred);
        assertEquals(C, at(52, 0));
    }

    @Test
    public void theBrushSitsOffsetAboveTheFingerAndKeepsItsScreenSizeWhenZoomed() {
        columns();
        view.setRadius(4);
        view.setOffset(8);
        // At zoom 2 the expected pixels fit a brush reaching 2 image pixels (column 11 cleared, 13
        // kept) and a lift of 4 (a touch at row 14 clears row 10), each half its screen value.
        view.updateScale(2);
        view.setMODE(1);
        touch(view, 10, 14, 10, 14);
        assertEquals(0, at(10, 10));
        assertEquals(0, at(11, 10));
        assertEquals(A, at(10, 14));
        assertEquals(A, at(13, 10));
    }
}
