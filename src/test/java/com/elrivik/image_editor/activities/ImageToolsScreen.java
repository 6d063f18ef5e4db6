package com.elrivik.image_editor.activities;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrivik.editor.ImageEditView;
import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.image_editor.layer.ImageLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The image picker and the image layer's tools as a user reaches them in the editor. */
public final class ImageToolsScreen {

    private ImageToolsScreen() {
    }

    /** The device's media provider, empty. */
    public static void mediaStore() {
        // Registers the provider for the "media" authority that MediaStore URIs use. Each new
        // provider builds a new in-memory table, so call this before any row is inserted.
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
    }

    /** Noon daysAgo days back, less age seconds (newer images have smaller age), in seconds. */
    public static long added(int daysAgo, int age) {
        // Only the hour is set: minutes, seconds and milliseconds stay those of the current
        // moment. For example, at 09:41:30 with daysAgo 1 and age 3 this gives yesterday 12:41:30
        // less 3 s.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // DATE_ADDED is in seconds, hence the division by 1000.
        return noon.getTimeInMillis() / 1000 - age;
    }

    /** The MediaStore row a device adds for an image. */
    public static void row(String path, long added, String bucket) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, path);
        row.put(MediaStore.Images.Media.DATE_ADDED, added);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        // Goes through the app's resolver, so it reaches the provider set up by mediaStore().
        AppDriver.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** A PNG in the folder under external storage, and its MediaStore row. */
    public static File image(String folder, String name, Bitmap bitmap, long added, String bucket) throws IOException {
        File file = new File(new File(Environment.getExternalStorageDirectory(), folder), name);
        // FileOutputStream fails on a missing folder, so the folders are made first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The row is added only after the file is fully written, so the picker never lists an
        // unfinished file.
        row(file.getAbsolutePath(), added, bucket);
        return file;
    }

    public static Bitmap solid(int color) {
        // 60 x 40, one colour.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Drawer, Add image: the picker. */
    public static SelectImageFragment openPicker(EditorActivity editor) {
        EditorScreen.fromDrawer(editor, R.id.llAddImage);
        return (SelectImageFragment) tool(editor, "fragment_select_image");
    }

    /** The thumbnails under the view, once there are at least count and all have loaded. */
    public static List<ImageView> thumbnails(View view, int count) {
        List<ImageView> found = new ArrayList<>();
        AppDriver.waitUntil(() -> {
            // Cleared on every poll so repeated passes don't add the same views twice.
            found.clear();
            collect(view, found);
            return found.size() >= count && found.stream().allMatch(thumbnail -> shown(thumbnail) != null);
        });
        return found;
    }

    private static void collect(View view, List<ImageView> found) {
        int id = view.getId();
        // The walk stops at a matching view, so image views nested inside one are not counted.
        if (id == R.id.imageView || id == R.id.imgItemTypeFileListItemIcon || id == R.id.imgItemTypeFolderTopItemListItemIcon) {
            found.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Picker, the newest image in Recents, Use this image: the new image layer. */
    public static ImageLayer addImageLayer(EditorActivity editor) {
        SelectImageFragment picker = openPicker(editor);
        // The first thumbnail. With rows added by editorWith, the one with age 0 is the newest.
        AppDriver.tap(thumbnails(picker.getView().findViewById(R.id.rvImageInfos), 1).get(0));
        return confirm(editor, picker.getView());
    }

    /** "Use this image" (or clip art) in the picker: the new layer, once its image shows. */
    public static ImageLayer confirm(EditorActivity editor, View picker) {
        picker.findViewById(R.id.llConfirmImageButton).performClick();
        // Keeps waiting while the selection is some other kind of layer or its image has no bitmap
        // yet.
        AppDriver.waitUntil(() -> editor.layerManager.getSelectedLayer() instanceof ImageLayer
                && shown((ImageLayer) editor.layerManager.getSelectedLayer()) != null);
        return (ImageLayer) editor.layerManager.getSelectedLayer();
    }

    public static Bitmap shown(ImageView view) {
        // Null when there is no drawable, or it is not a BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    public static Bitmap shown(ImageLayer layer) {
        return shown(layer.getImageView());
    }

    /** Taps one of the selected layer's option buttons, then the item of its popup. */
    public static void option(EditorActivity editor, int buttonId, String item) {
        EditorScreen.option(editor, buttonId);
        // A null item only taps the button, for options that open their tool without a popup.
        if (item != null) {
            AppDriver.tap(AppDriver.inDialogs(item));
        }
    }

    public static Fragment tool(EditorActivity editor, String tag) {
        return editor.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The erase or brush-blur screen's editing view, once the image is imported. */
    public static ImageEditView editView(Fragment tool) {
        ViewGroup main = tool.getView().findViewById(R.id.main_rel);
        // The editing view is the second child of main_rel, so wait for both children before
        // taking it.
        AppDriver.waitUntil(() -> main.getChildCount() == 2);
        return (ImageEditView) main.getChildAt(1);
    }

    /** One finger down at the first point, moving through the others, up at the last one. */
    public static void touch(View view, float... xy) {
        // Runs once more than there are points. The extra pass reuses the last point and sends
        // ACTION_UP. For 3 points this gives DOWN at p0 (0 ms), MOVE at p1 (20 ms), MOVE at p2 (40
        // ms) and UP at p2 (60 ms). A single point makes a tap. Takes an even count of at least
        // two values; with an odd count, i never equals the length and no UP is sent.
        for (int i = 0; i <= xy.length; i += 2) {
            int at = Math.min(i, xy.length - 2);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, xy[at], xy[at + 1], 0));
        }
        AppDriver.idle(100);
    }

    /** Two fingers moving apart from spacing from to spacing to, across the view's centre. */
    public static void pinch(View view, float from, float to) {
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int step = 0; step < actions.length; step++) {
            // The first and last steps carry one finger, the middle three carry two.
            int count = step == 0 || step == 4 ? 1 : 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = i;
                coords[i] = new MotionEvent.PointerCoords();
                // Fingers sit at centre ∓ spacing/2. Steps 0 and 1 use from, the rest use to. For
                // a width of 300 with from 100 and to 200, they start at 100 and 200 and move to
                // 50 and 250.
                coords[i].x = view.getWidth() / 2f + (i == 0 ? -1 : 1) * (step < 2 ? from : to) / 2;
                coords[i].y = view.getHeight() / 2f;
            }
            view.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, actions[step], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
