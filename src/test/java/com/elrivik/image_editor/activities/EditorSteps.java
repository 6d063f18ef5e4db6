package com.elrivik.image_editor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.elrivik.image_editor.layer.LayerEditor;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.activities.MainActivity;
import com.elrivik.wasticker.fragments.ManageStickerPackFragment;

import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes on the way to and inside the editor, shared by the editor's tests. */
public final class EditorSteps {

    private EditorSteps() {
    }

    /** Launcher, first screen, Start: the packs screen once its first pack shows. */
    public static MainActivity openPacks() {
        Activity first = AppDriver.openFirstScreen();
        first.findViewById(R.id.btn_start).performClick();
        AppDriver.idle(500);
        final MainActivity main = (MainActivity) AppDriver.follow(AppDriver.nextStarted());
        AppDriver.waitUntil(() -> main.getCurrentFragment() != null && main.getCurrentFragment().getView() != null, 60000);
        return main;
    }

    /** Create new sticker on the shown pack, accepting the note: the editor MainActivity starts. */
    public static EditorActivity createSticker(MainActivity main) {
        main.getCurrentFragment().getView().findViewById(R.id.btnCreateNewSticker).performClick();
        AppDriver.idle(500);
        Dialog note = AppDriver.showingDialog();
        if (note != null) {
            note.findViewById(android.R.id.button1).performClick();
            AppDriver.idle(500);
        }
        return (EditorActivity) AppDriver.follow(AppDriver.nextStarted());
    }

    /** The packs screen, then a new sticker with its first-run tutorial dismissed. */
    public static EditorActivity newSticker(MainActivity main) {
        EditorActivity editor = createSticker(main);
        AppDriver.idle(1000);
        for (int i = 0; i < 2; i++) {
            editor.findViewById(R.id.showcase_button).performClick();
            AppDriver.idle(1000);
        }
        return editor;
    }

    public static LayerEditor layers(EditorActivity editor) {
        return editor.layerManager;
    }

    /** Drawer, Add text, type, Insert: the new text layer. */
    public static TextLayer addText(EditorActivity editor, String text) {
        editor.drawerLayout.openDrawer(editor.mainMenuDrawer);
        AppDriver.idle(300);
        editor.findViewById(R.id.llAddText).performClick();
        AppDriver.idle(300);
        ((EditText) editor.findViewById(R.id.etTextContent)).setText(text);
        editor.findViewById(R.id.llInsertButton).performClick();
        AppDriver.idle(1000);
        LayerEditor layers = editor.layerManager;
        return (TextLayer) layers.getLayers().get(layers.getLayers().size() - 1);
    }

    /** A tap beside the canvas (the selection goes, Save shows), Save, "Save sticker?" Save: waits until the editor finishes. */
    public static void export(EditorActivity editor) {
        editor.findViewById(R.id.flEditorWrapper).performClick();
        AppDriver.idle(100);
        View save = editor.findViewById(R.id.llExportToDisk);
        if (!save.isShown()) {
            throw new AssertionError("Save is not shown");
        }
        save.performClick();
        AppDriver.idle(300);
        AppDriver.showingDialog().findViewById(android.R.id.button1).performClick();
        AppDriver.waitUntil(editor::isFinishing, 20000);
    }

    /** The editor's result reaches the packs screen, which converts and saves the sticker. */
    public static long returnResult(EditorActivity editor, MainActivity main) {
        shadowOf(main).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppDriver.waitUntil(() -> AppDriver.showingDialog() == null, 20000);
        AppDriver.idle(500);
        return shadowOf(editor).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);
    }

    public static ManageStickerPackFragment pack(MainActivity main) {
        return main.getCurrentFragment();
    }

    /** A touch at the view's centre, released at once. */
    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        AppDriver.idle(200);
    }

    /** Press at the centre, move by (dx, dy), hold past a tap's 200 ms, release. */
    public static void drag(View view, int dx, int dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        AppDriver.idle(200);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The sticker as the export renders it: the layers, drawn without a selection. */
    public static Bitmap drawn(EditorActivity editor) {
        editor.layerManager.deselectLayer();
        return editor.layerManager.exportAsBitmap();
    }

    /** The thumb pressed and released at a fraction of the bar's width. */
    public static void slide(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        AppDriver.idle(300);
    }

    /** The bounds of the inked pixels. */
    public static Rect box(Bitmap bitmap) {
        Rect box = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if ((bitmap.getPixel(x, y) >>> 24) > 128) {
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
