package com.elrivik.image_editor.activities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.elrivik.image_editor.layer.LayerEditor;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.activities.MainActivity;
import com.elrivik.wasticker.fragments.ManageStickerPackFragment;

import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes on the way to and inside the editor, shared by the editor's tests. */
public final class EditorSteps {

    private EditorSteps() {
    }

    /** Launcher, first screen, Start, Create new sticker on the first pack: the editor as the packs screen opens it. */
    public static EditorActivity openEditor() {
        // The packs screen opens first, and the editor is started from it.
        return createSticker(AppDriver.openPacksScreen());
    }

    /** Create new sticker on the shown pack, accepting the note: the editor MainActivity starts. */
    public static EditorActivity createSticker(MainActivity main) {
        // The button is on the current fragment's view, not the activity's.
        main.getCurrentFragment().getView().findViewById(R.id.btnCreateNewSticker).performClick();
        AppDriver.idle(500);
        Dialog note = AppDriver.showingDialog();
        // The note does not always show; when it does, button1 (the positive button) accepts it.
        if (note != null) {
            note.findViewById(android.R.id.button1).performClick();
            AppDriver.idle(500);
        }
        return started();
    }

    /** The editor the packs screen has started, once it has built its layer editor. */
    public static EditorActivity started() {
        // The editor is started from the packs screen's intent. layerManager is filled in later,
        // so the step waits for it.
        EditorActivity editor = (EditorActivity) AppDriver.follow(AppDriver.nextStarted());
        AppDriver.waitUntil(() -> editor.layerManager != null);
        AppDriver.idle(1000);
        return editor;
    }

    /** The packs screen, then a new sticker with its first-run tutorial dismissed. */
    public static EditorActivity newSticker(MainActivity main) {
        EditorActivity editor = createSticker(main);
        // Two clicks on the showcase button, one for each step of the first-run tutorial.
        for (int i = 0; i < 2; i++) {
            editor.findViewById(R.id.showcase_button).performClick();
            AppDriver.idle(1000);
        }
        return editor;
    }

    public static LayerEditor layers(EditorActivity editor) {
        return editor.layerManager;
    }

    /** A tap beside the canvas (the selection goes, Save shows), Save, "Save sticker?" Save: waits until the editor finishes. */
    public static void export(EditorActivity editor) {
        // Save only shows once the selection is gone, so the step fails early if it is still
        // hidden.
        editor.findViewById(R.id.flEditorWrapper).performClick();
        AppDriver.idle(100);
        View save = editor.findViewById(R.id.llExportToDisk);
        if (!save.isShown()) {
            throw new AssertionError("Save is not shown");
        }
        save.performClick();
        AppDriver.idle(300);
        AppDriver.showingDialog().findViewById(android.R.id.button1).performClick();
        AppDriver.waitUntil(editor::isFinishing);
    }

    /** The editor's result reaches the packs screen, which converts and saves the sticker. */
    public static long returnResult(EditorActivity editor, MainActivity main) {
        // The result is handed to the packs screen explicitly, under the editor's intent.
        shadowOf(main).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Conversion shows a dialog; the sticker counts as saved once no dialog is left.
        AppDriver.waitUntil(() -> AppDriver.showingDialog() == null);
        AppDriver.idle(500);
        // -1 when the result carries no image id.
        return shadowOf(editor).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);
    }

    public static ManageStickerPackFragment pack(MainActivity main) {
        return main.getCurrentFragment();
    }

    /** A touch at the view's centre, released at once. */
    public static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger put down and lifted at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        AppDriver.idle(200);
    }

    /** Press at the centre, move by (dx, dy), hold past a tap's 200 ms, release. */
    public static void drag(View view, int dx, int dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        try {
            // A 250 ms hold between the move and the release, longer than the 200 ms a tap may
            // take, so the gesture reads as a drag.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        AppDriver.idle(200);
    }

    /** Two fingers put down on either side of the view's centre, spread from one span to another, lifted. */
    public static void pinch(View view, float fromSpan, float toSpan) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Pointer index 1 shifted into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, down, down, MotionEvent.ACTION_DOWN, 1, x, y, fromSpan);
        touch(view, down, down, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, fromSpan);
        for (int step = 1; step <= 10; step++) {
            // The span moves in ten 20 ms steps, ending at down+200. For example, from 100 to 200,
            // step 3 sends a span of 130. The pointer-up follows at +220 and the last up at +240,
            // so event times keep rising.
            touch(view, down, down + step * 20, MotionEvent.ACTION_MOVE, 2, x, y, fromSpan + (toSpan - fromSpan) * step / 10);
        }
        touch(view, down, down + 220, MotionEvent.ACTION_POINTER_UP | second, 2, x, y, toSpan);
        // Only the first finger is left for the final up.
        touch(view, down, down + 240, MotionEvent.ACTION_UP, 1, x, y, toSpan);
        AppDriver.idle(200);
    }

    /** The first finger left of (x, y) by half the span; the second, if down, right of it. */
    private static void touch(View view, long down, long time, int action, int fingers, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // With span 100 at x 50, the fingers sit at 0 and 100; a span of 0 puts both on (x,
            // y).
            coords[i].x = i == 0 ? x - span / 2 : x + span / 2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool and is not touched after dispatch.
        event.recycle();
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** What the view shows, drawn into a bitmap. */
    public static Bitmap draw(View view) {
        AppDriver.idle(100);
        // At least 1×1, since createBitmap refuses a zero width or height, for example on a view
        // not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The sticker as the export renders it: the layers, drawn without a selection. */
    public static Bitmap drawn(EditorActivity editor) {
        // Deselecting first keeps the selection's handles out of the exported bitmap.
        editor.layerManager.deselectLayer();
        return editor.layerManager.exportAsBitmap();
    }

    /** The thumb pressed and released at a fraction of the bar's width. */
    public static void slide(SeekBar bar, float fraction) {
        // Width 200 with 10 px padding on each side and fraction 0.5 gives x = 10 + 0.5 × 180 =
        // 100.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        tap(bar, x, bar.getHeight() / 2f);
        AppDriver.idle(100);
    }

    /** The bounds of the inked pixels. */
    public static Rect box(Bitmap bitmap) {
        // The box starts inverted (left = width, right = 0) so the first inked pixel sets it. With
        // no ink it stays inverted, and Rect.isEmpty() is true.
        Rect box = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The unsigned shift yields alpha from 0 to 255. Only alpha above 128 counts, so a
                // pixel at exactly 128 is not ink.
                if ((bitmap.getPixel(x, y) >>> 24) > 128) {
                    // right and bottom are exclusive, hence x + 1 and y + 1.
                    box.set(Math.min(box.left, x), Math.min(box.top, y), Math.max(box.right, x + 1), Math.max(box.bottom, y + 1));
                }
            }
        }
        return box;
    }

    /** Pixels whose alpha is above half: what the layers put on the sticker. */
    public static int ink(Bitmap bitmap) {
        int count = 0;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if ((pixel >>> 24) > 128) {
                count++;
            }
        }
        return count;
    }
}
