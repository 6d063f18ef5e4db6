package com.elrivik.image_editor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrivik.editor.ImageEditView;
import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.image_editor.layer.ImageFormat;
import com.elrivik.image_editor.layer.ImageLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.catalog.StickerPackManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The image picker and the image layer's tools as a user reaches them in the editor. */
public final class ImageToolsScreen {

    /** Longest wait for background work, on a busy machine. */
    public static final long WAIT = 30000;

    private ImageToolsScreen() {
    }

    /** The device's media provider, empty. */
    public static void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
    }

    /** Seconds of noon daysAgo days back, minus age seconds: newer images have smaller age. */
    public static long added(int daysAgo, int age) {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return noon.getTimeInMillis() / 1000 - age;
    }

    /** A PNG in the folder under external storage, and the MediaStore row a device would add. */
    public static File image(String folder, String name, Bitmap bitmap, long added, String bucket) throws IOException {
        File file = new File(new File(Environment.getExternalStorageDirectory(), folder), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.DATE_ADDED, added);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.Images.Media.BUCKET_ID, bucket.hashCode());
        AppDriver.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    public static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** First screen, Start, the packs screen once its packs are set up, then the editor with the intent it sends. */
    public static EditorActivity openEditor() {
        Activity first = AppDriver.openFirstScreen();
        first.findViewById(R.id.btn_start).performClick();
        Activity main = AppDriver.follow(AppDriver.nextStarted());
        AppDriver.waitUntil(() -> !StickerPackManager.getInstance(main).getPacks().isEmpty(), WAIT);
        EditorActivity editor = AppDriver.launch(EditorActivity.class, EditorActivity.newIntent(main,
                ImageFormat.BASIC_IMAGE_SQUARE, StickerPackManager.getInstance(main).getPacks().get(0)));
        AppDriver.waitUntil(() -> editor.layerManager != null, WAIT);
        AppDriver.idle(1000);
        return editor;
    }

    /** Drawer, Add image: the picker. */
    public static SelectImageFragment openPicker(EditorActivity editor) {
        EditorScreen.fromDrawer(editor, R.id.llAddImage);
        return (SelectImageFragment) editor.getSupportFragmentManager().findFragmentByTag("fragment_select_image");
    }

    /** The thumbnails of a grid once they have loaded. */
    public static List<ImageView> thumbnails(View grid, int count) {
        List<ImageView> found = new ArrayList<>();
        AppDriver.waitUntil(() -> {
            found.clear();
            collect(grid, found);
            return found.size() == count;
        }, WAIT);
        return found;
    }

    private static void collect(View view, List<ImageView> found) {
        if (view instanceof ImageView && (view.getId() == R.id.imageView || view.getId() == R.id.imgItemTypeFileListItemIcon
                || view.getId() == R.id.imgItemTypeFolderTopItemListItemIcon) && shown((ImageView) view) != null) {
            found.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** A tap on the view: the nearest clickable view holding it handles it. */
    public static void tap(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppDriver.idle(300);
    }

    /** Picker, the newest image in Recents, Use this image: the new image layer. */
    public static ImageLayer addImageLayer(EditorActivity editor) {
        SelectImageFragment picker = openPicker(editor);
        tap(thumbnails(picker.getView().findViewById(R.id.rvImageInfos), 1).get(0));
        picker.getView().findViewById(R.id.llConfirmImageButton).performClick();
        AppDriver.waitUntil(() -> editor.layerManager.getSelectedLayer() != null, WAIT);
        ImageLayer layer = (ImageLayer) editor.layerManager.getSelectedLayer();
        AppDriver.waitUntil(() -> shown(layer) != null, WAIT);
        return layer;
    }

    public static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    public static Bitmap shown(ImageLayer layer) {
        return shown(layer.getImageView());
    }

    /** Taps one of the selected layer's option buttons, then the item of its popup. */
    public static void option(EditorActivity editor, int buttonId, String item) {
        editor.findViewById(buttonId).performClick();
        AppDriver.idle(300);
        if (item != null) {
            inDialogs(item).performClick();
            AppDriver.idle(300);
        }
    }

    /** The view showing the text in a showing dialog. */
    public static View inDialogs(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? EditorScreen.withText(dialog.getWindow().getDecorView(), text) : null;
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    public static Fragment tool(EditorActivity editor, String tag) {
        return editor.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The erase or brush-blur screen's editing view, once the image is imported. */
    public static ImageEditView editView(Fragment tool) {
        ViewGroup main = tool.getView().findViewById(R.id.main_rel);
        AppDriver.waitUntil(() -> main.getChildCount() == 2, WAIT);
        return (ImageEditView) main.getChildAt(1);
    }

    /** One finger down at the first point, moving through the others, up at the last one. */
    public static void touch(View view, float... xy) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= xy.length; i += 2) {
            int at = Math.min(i, xy.length - 2);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 10, action, xy[at], xy[at + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        AppDriver.idle(100);
    }

    /** Two fingers moving apart from spacing from to spacing to, centred in the view. */
    public static void pinch(View view, float from, float to) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_DOWN, 1, cx, cy, from));
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from));
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_MOVE, 2, cx, cy, to));
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to));
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_UP, 1, cx, cy, to));
    }

    private static MotionEvent fingers(long time, int action, int count, float cx, float cy, float spacing) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -spacing : spacing) / 2;
            coords[i].y = cy;
        }
        return MotionEvent.obtain(time, time + 10, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
