/*
 * Robolectric tests, with native graphics, drive the image layer's tools the way a user reaches
 * them in the editor. Each test starts with editorWith, which fills an empty in-memory media
 * provider with generated PNGs and opens the editor. It then adds the newest image as a layer
 * through ImageToolsScreen, opens one tool from the layer's option buttons, and checks the bitmap
 * the layer shows. The test images are flat coloured blocks (quadrants, halves), so corners,
 * pixels, mixed and pure can tell which part survived a crop, erase, blur or filter without exact
 * pixel matching. Results are read only after AppDriver.idle or waitUntil.
 */
package com.elrivik.image_editor.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrivik.editor.ImageEditView;
import com.elrivik.image_editor.layer.ImageLayer;
import com.elrivik.image_editor.pattern.PhotoFilter;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.elrivik.image_editor.activities.ImageToolsScreen.editView;
import static com.elrivik.image_editor.activities.ImageToolsScreen.option;
import static com.elrivik.image_editor.activities.ImageToolsScreen.shown;
import static com.elrivik.image_editor.activities.ImageToolsScreen.tool;
import static com.elrivik.image_editor.activities.ImageToolsScreen.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The image layer's crop, erase, blur and filter tools, from the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolsTest {

    /**
     * The drag moves the crop frame's left edge, so only the image's right column should remain.
     */
    @Test
    public void freeCropPutsTheFramedPartIntoTheLayer() throws Exception {
        EditorActivity editor = editorWith(quadrants());
        ImageLayer layer = ImageToolsScreen.addImageLayer(editor);
        option(editor, R.id.llLayerInlineCenteredButton_cropImage, "Free crop");
        Fragment crop = tool(editor, "fragment_crop_image");
        View frame = crop.getView().findViewById(R.id.cropImageView);
        float w = frame.getWidth(), h = frame.getHeight();
        // The image fills the width and the frame starts a tenth in: its left edge goes past the middle.
        touch(frame, 0.1f * w, h / 2, 0.3f * w, h / 2, 0.55f * w, h / 2);
        crop.getView().findViewById(R.id.llOkButton).performClick();
        // Gives the crop result time to reach the layer before its bitmap is read.
        AppDriver.idle(300);

        Bitmap cropped = shown(layer);
        assertFalse(crop.isAdded());
        // The order is top-left, top-right, bottom-left, bottom-right, so two greens over two
        // yellows means only the right column of quadrants is left.
        assertEquals(Arrays.asList(Color.GREEN, Color.GREEN, Color.YELLOW, Color.YELLOW), corners(cropped));
        // 0.35 is the frame's width once its left edge moves from 0.1 to 0.55 of the view while
        // the right edge stays at 0.9. 0.4 is the height of a 2:1 image filling the width, less a
        // tenth at top and bottom (0.5 × 0.8). The 0.05 allows for rounding.
        assertEquals(0.35f / 0.4f, (float) cropped.getWidth() / cropped.getHeight(), 0.05f);
    }

    @Test
    public void aspectRatioCropWritesTheFileAndTheLayerShowsTheCrop() throws Exception {
        // A 60 x 40 cyan image whose lower half, rows 20 to 39, is magenta; the picker uses it
        // later as the change image.
        Bitmap second = ImageToolsScreen.solid(Color.CYAN);
        fill(second, 0, 20, 60, 40, Color.MAGENTA);
        // quadrants gets age 0 and second gets age 1, so quadrants is the newest and is the one
        // addImageLayer picks.
        EditorActivity editor = editorWith(quadrants(), second);
        ImageLayer layer = ImageToolsScreen.addImageLayer(editor);
        option(editor, R.id.llLayerInlineCenteredButton_cropImage, "Crop with aspect ratio");
        AppDriver.inDialogs("1:1").performClick();
        AppDriver.inDialogs("Done").performClick();
        // A 1:1 crop of the 200 x 100 image keeps its full height, so the layer is ready once it
        // is 100 wide.
        AppDriver.waitUntil(() -> shown(layer).getWidth() == 100);

        // The cropped file on disk must decode to the same square the layer shows.
        Bitmap file = BitmapFactory.decodeFile(ImageLayer.getCroppedFile(editor).getPath());
        assertEquals(100, file.getHeight());
        assertEquals(corners(file), corners(shown(layer)));
        // All four quadrant colours still sit at the corners, so the 100 x 100 square straddles
        // the image's middle column.
        assertEquals(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW), corners(shown(layer)));

        // Change image: the newly picked image is cropped before it goes into the layer.
        option(editor, R.id.llLayerInlineCenteredButton_changeImage, null);
        SelectImageFragment picker = (SelectImageFragment) tool(editor, "fragment_select_image");
        // Thumbnails are newest first, so index 1 is the older cyan and magenta image; waiting for
        // 2 ensures both have loaded.
        AppDriver.tap(ImageToolsScreen.thumbnails(picker.getView().findViewById(R.id.rvImageInfos), 2).get(1));
        picker.getView().findViewById(R.id.llConfirmImageButton).performClick();
        AppDriver.idle(300);
        AppDriver.inDialogs("1:1").performClick();
        AppDriver.inDialogs("Done").performClick();
        // A 1:1 crop of the 60 x 40 image is 40 x 40.
        AppDriver.waitUntil(() -> shown(layer).getWidth() == 40);
        assertEquals(40, shown(layer).getHeight());
        // Cyan over magenta at the corners shows the full height was kept.
        assertEquals(Arrays.asList(Color.CYAN, Color.CYAN, Color.MAGENTA, Color.MAGENTA), corners(shown(layer)));
    }

    /**
     * The first pass erases the red half and saves it; the second pass cuts and zooms, then leaves
     * without saving.
     */
    @Test
    public void erasedBackgroundGoesIntoTheLayerAndExitChangesNothing() throws Exception {
        EditorActivity editor = editorWith(halves());
        ImageLayer layer = ImageToolsScreen.addImageLayer(editor);
        option(editor, R.id.llLayerInlineCenteredButton_eraseBackground, null);
        Fragment eraser = tool(editor, "fragment_erase_image");
        ImageEditView view = editView(eraser);
        // Touches add getOffset to y, but reads of getFinalBitmap do not, so each sample is taken
        // at the point the finger meant.
        float w = view.getWidth(), h = view.getHeight(), offset = view.getOffset();
        // Auto is chosen after the import: a tap on the red half takes all of it.
        touch(view, 0.3f * w, h / 2 + offset, 0.3f * w, h / 2 + offset);
        // The automatic erase runs behind a progress dialog; it is finished once the view drops
        // that dialog.
        AppDriver.waitUntil(() -> view.progressDialog == null);
        assertEquals(0, Color.alpha(view.getFinalBitmap().getPixel((int) (0.3f * w), (int) (h / 2))));
        click(eraser, R.id.btn_undo);
        // Undo brings the opaque red back at the tapped point, and redo clears it to 0 (fully
        // transparent) again.
        AppDriver.waitUntil(() -> view.getFinalBitmap().getPixel((int) (0.3f * w), (int) (h / 2)) == Color.RED);
        click(eraser, R.id.btn_redo);
        AppDriver.waitUntil(() -> view.getFinalBitmap().getPixel((int) (0.3f * w), (int) (h / 2)) == 0);
        click(eraser, R.id.save_image_btn);

        Bitmap erased = shown(layer);
        assertFalse(eraser.isAdded());
        // Three pixels in from the left lies in the erased red half; the same distance from the
        // right lies in the kept blue half.
        assertEquals(0, Color.alpha(erased.getPixel(3, erased.getHeight() / 2)));
        assertEquals(Color.BLUE, erased.getPixel(erased.getWidth() - 3, erased.getHeight() / 2));

        // Lasso, outside cut and zoom; then Back asks, No stays, Yes leaves the layer as it was.
        option(editor, R.id.llLayerInlineCenteredButton_eraseBackground, null);
        Fragment again = tool(editor, "fragment_erase_image");
        ImageEditView cut = editView(again);
        click(again, R.id.lasso_btn);
        // The four points trace a rectangle from 0.6 to 0.8 of the width and 0.35 to 0.65 of the
        // height, all inside the blue half.
        touch(cut, 0.6f * w, 0.35f * h + offset, 0.8f * w, 0.35f * h + offset, 0.8f * w, 0.65f * h + offset, 0.6f * w, 0.65f * h + offset);
        // The lasso clears inside its loop (0.7 of the width) and keeps outside it (0.55 of the
        // width, still blue).
        assertEquals(0, cut.getFinalBitmap().getPixel((int) (0.7f * w), (int) (0.5f * h)));
        assertEquals(Color.BLUE, cut.getFinalBitmap().getPixel((int) (0.55f * w), (int) (0.5f * h)));
        // Outside cut swaps the kept side, so the two samples trade places.
        click(again, R.id.outside_cut_lay);
        assertEquals(Color.BLUE, cut.getFinalBitmap().getPixel((int) (0.7f * w), (int) (0.5f * h)));
        assertEquals(0, cut.getFinalBitmap().getPixel((int) (0.55f * w), (int) (0.5f * h)));
        click(again, R.id.zoom_btn);
        View zoomed = again.getView().findViewById(R.id.main_rel);
        ImageToolsScreen.pinch(zoomed, 100, 200);
        // The finger spacing grows from 100 to 200, which is double, so the zoomed layout's scale
        // should be 2.
        assertEquals(2f, zoomed.getScaleX(), 0.01f);

        ((android.support.v4.app.DialogFragment) again).getDialog().onBackPressed();
        AppDriver.idle(300);
        // No dismisses the confirmation and leaves the eraser open.
        AppDriver.inDialogs("No").performClick();
        AppDriver.idle(300);
        assertTrue(again.isAdded());
        // The tool's own back button asks the same question; Yes closes it.
        click(again, R.id.btn_back);
        AppDriver.inDialogs("Yes").performClick();
        AppDriver.idle(300);
        assertFalse(again.isAdded());
        // The layer still holds the exact bitmap object from the first save, so nothing from the
        // cancelled session reached it.
        assertSame(erased, shown(layer));
        assertEquals(Color.BLUE, erased.getPixel(erased.getWidth() - 3, erased.getHeight() / 2));
    }

    @Test
    public void brushBlurWherePaintedAndSimpleBlurByTheChosenRadiusGoIntoTheLayer() throws Exception {
        EditorActivity editor = editorWith(halves());
        ImageLayer layer = ImageToolsScreen.addImageLayer(editor);
        option(editor, R.id.llLayerInlineCenteredButton_blurImage, "Brush blur");
        Fragment brush = tool(editor, "fragment_blur_image");
        ImageEditView view = editView(brush);
        // The stroke runs across the upper part of the image, from the red half over the middle
        // into the blue half.
        float w = view.getWidth(), y = 0.3f * view.getHeight() + view.getOffset();
        touch(view, 0.2f * w, y, 0.5f * w, y, 0.8f * w, y);
        click(brush, R.id.save_image_btn);

        Bitmap painted = shown(layer);
        // top lies in the painted band and bottom lies below it; middle is the red and blue
        // boundary.
        int middle = painted.getWidth() / 2, top = painted.getHeight() / 5, bottom = painted.getHeight() * 9 / 10;
        assertFalse(brush.isAdded());
        assertTrue(mixed(painted.getPixel(middle - 6, top)));
        // Below the stroke, both sides of the edge stay unblurred.
        assertTrue(pure(painted.getPixel(middle - 6, bottom)));
        assertTrue(pure(painted.getPixel(middle + 6, bottom)));

        option(editor, R.id.llLayerInlineCenteredButton_blurImage, "Simple blur");
        Dialog dialog = AppDriver.showingDialog();
        SeekBar radius = dialog.findViewById(R.id.sbBlurRadius);
        // The thumb is dragged from near the bar's start to a tenth of its width; the last point
        // is repeated so the finger lifts there.
        touch(radius, 5, 5, 0.1f * radius.getWidth(), 5, 0.1f * radius.getWidth(), 5);
        int r = radius.getProgress();
        ImageView preview = dialog.findViewById(R.id.imageView);
        // The preview is compared by reference, so this waits until the dialog has drawn a new
        // bitmap for the chosen radius.
        AppDriver.waitUntil(() -> shown(preview) != painted);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);

        Bitmap blurred = shown(layer);
        assertTrue(r > 5);
        // After a simple blur the whole image is blurred, so pixels next to the boundary on the
        // bottom row mix red and blue.
        assertTrue(mixed(blurred.getPixel(middle - 2, bottom)));
        assertTrue(mixed(blurred.getPixel(middle + 1, bottom)));
        // Six pixels beyond the radius on either side the colour stays pure, which ties the blur's
        // reach to the chosen radius.
        assertTrue(pure(blurred.getPixel(middle - r - 6, bottom)));
        assertTrue(pure(blurred.getPixel(middle + r + 6, bottom)));
    }

    @Test
    public void filterRowShowsTheOriginalAndSixteenFiltersAndOnlyConfirmChangesTheLayer() throws Exception {
        EditorActivity editor = editorWith(quadrants());
        ImageLayer layer = ImageToolsScreen.addImageLayer(editor);
        // A copy keeps the starting pixels for the comparisons after cancel and confirm.
        Bitmap original = shown(layer).copy(Bitmap.Config.ARGB_8888, false);
        option(editor, R.id.llLayerInlineCenteredButton_showImageFilters, null);
        Fragment effects = tool(editor, "fragment_choose_effect_of_image");
        GridView row = effects.getView().findViewById(R.id.gvEffectOfImageTypes);

        List<String> names = new ArrayList<>();
        Set<Integer> previews = new HashSet<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            names.add(((TextView) row.getChildAt(i).findViewById(R.id.tvEffectOfImageDisplayName)).getText().toString());
            // Hashing each preview's pixels into a set counts the distinct previews, so 17 entries
            // means each cell shows a different image.
            previews.add(Arrays.hashCode(pixels(shown((ImageView) row.getChildAt(i).findViewById(R.id.imageView)))));
        }
        assertEquals(Arrays.asList("ORIGINAL", "STAR LIT", "BLUE MESS", "LIME STUTTER", "AWE STRUCK VIBE", "NIGHT WHISPER",
                "CLARENDON", "OLD MAN", "MARS", "RISE", "APRIL", "AMAZON", "HAAN", "ADELE", "CRUZ", "METROPOLIS", "AUDREY"), names);
        assertEquals(17, previews.size());

        ImageView preview = effects.getView().findViewById(R.id.imgEffectOfImagePreview);
        // Index 8 is MARS; choosing it must change only the preview, not the layer.
        AppDriver.clickItem(row, 8);
        assertNotEquals(Arrays.hashCode(pixels(original)), Arrays.hashCode(pixels(shown(preview))));
        effects.getView().findViewById(R.id.llCancelButton).performClick();
        AppDriver.idle(300);
        assertFalse(effects.isAdded());
        assertArrayEquals(pixels(original), pixels(shown(layer)));

        option(editor, R.id.llLayerInlineCenteredButton_showImageFilters, null);
        Fragment again = tool(editor, "fragment_choose_effect_of_image");
        GridView filters = again.getView().findViewById(R.id.gvEffectOfImageTypes);
        // Index 6 is CLARENDON, which matches the filter applied below.
        AppDriver.clickItem(filters, 6);
        again.getView().findViewById(R.id.llOkButton).performClick();
        AppDriver.idle(300);
        // The layer must equal CLARENDON applied to a mutable copy of the original pixels.
        assertArrayEquals(pixels(PhotoFilter.CLARENDON.apply(editor, original.copy(Bitmap.Config.ARGB_8888, true))), pixels(shown(layer)));
        assertFalse(Arrays.equals(pixels(original), pixels(shown(layer))));
    }

    @Test
    public void contrastMinusButtonLowersTheContrastOfTheShownImage() throws Exception {
        EditorActivity editor = editorWith(halves());
        ImageLayer layer = ImageToolsScreen.addImageLayer(editor);
        option(editor, R.id.llLayerInlineCenteredButton_showImageManualOptions, null);
        // The rows are brightness, contrast, saturation and hue, each with minus, bar and plus.
        ViewGroup rows = (ViewGroup) AppDriver.showingDialog().findViewById(R.id.sbColorFilter).getParent().getParent().getParent();
        // Row 1 of the four rows is contrast; its minus button is the first child of the bar's
        // parent.
        SeekBar contrast = rows.getChildAt(1).findViewById(R.id.sbColorFilter);
        for (int i = 0; i < 4; i++) {
            ((ViewGroup) contrast.getParent()).getChildAt(0).performClick();
        }
        // Four presses of minus bring the bar to 30.
        assertEquals(30, contrast.getProgress());

        // The view is drawn instead of reading its bitmap, so the check sees what the view
        // renders.
        Bitmap drawn = EditorSteps.draw(layer.getImageView());
        // A quarter of the width, at mid height, lies in the red half.
        int red = drawn.getPixel(drawn.getWidth() / 4, drawn.getHeight() / 2);
        // Contrast -20 scales each channel by 0.8 about the middle grey: 255 becomes 217, 0 becomes 13.
        assertEquals(217, Color.red(red), 2);
        assertEquals(13, Color.green(red), 2);
    }

    /** The editor as the packs screen opens it, with the images in the Camera folder, newest first. */
    private static EditorActivity editorWith(Bitmap... images) throws Exception {
        // Each call installs a fresh, empty provider, so rows from an earlier test do not show.
        ImageToolsScreen.mediaStore();
        for (int i = 0; i < images.length; i++) {
            // added(0, i) is today's noon less i seconds, so images[0] is the newest and later
            // ones are each a second older.
            ImageToolsScreen.image("DCIM/Camera", "i" + i + ".png", images[i], ImageToolsScreen.added(0, i), "Camera");
        }
        return EditorSteps.openEditor();
    }

    private static void click(Fragment tool, int id) {
        // The click is followed by a 300 ms idle, so its effects settle before the next read.
        tool.getView().findViewById(id).performClick();
        AppDriver.idle(300);
    }

    /** 200 x 100: red, green over blue, yellow. */
    private static Bitmap quadrants() {
        // Starts from halves and paints all four quadrants over it.
        Bitmap bitmap = halves();
        fill(bitmap, 0, 0, 100, 50, Color.RED);
        fill(bitmap, 100, 0, 200, 50, Color.GREEN);
        fill(bitmap, 100, 50, 200, 100, Color.YELLOW);
        fill(bitmap, 0, 50, 100, 100, Color.BLUE);
        return bitmap;
    }

    /** 200 x 100: red | blue. */
    private static Bitmap halves() {
        // A new ARGB_8888 bitmap starts fully transparent until the two fills cover it.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        fill(bitmap, 0, 0, 100, 100, Color.RED);
        fill(bitmap, 100, 0, 200, 100, Color.BLUE);
        return bitmap;
    }

    private static void fill(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        // The drawing goes into the given bitmap in place; right and bottom bound the rectangle,
        // so 0 to 100 covers columns 0 to 99.
        new Canvas(bitmap).drawRect(left, top, right, bottom, paint);
    }

    private static List<Integer> corners(Bitmap bitmap) {
        // Each sample lies two pixels in from its edges, since the last index is size - 1; the
        // order is top-left, top-right, bottom-left, bottom-right.
        int right = bitmap.getWidth() - 3, bottom = bitmap.getHeight() - 3;
        return Arrays.asList(bitmap.getPixel(2, 2), bitmap.getPixel(right, 2), bitmap.getPixel(2, bottom), bitmap.getPixel(right, bottom));
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads the bitmap row by row with a stride of its width, so equal arrays mean equal
        // pixels.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** Red and blue both well present: blurred across the edge. */
    private static boolean mixed(int pixel) {
        // Both channels above 0x30 (48) means the pixel mixes red and blue.
        return Math.min(Color.red(pixel), Color.blue(pixel)) > 0x30;
    }

    /** Red or blue with next to none of the other. */
    private static boolean pure(int pixel) {
        // Below 0x10 (16) in the weaker channel means the pixel is essentially one colour.
        return Math.min(Color.red(pixel), Color.blue(pixel)) < 0x10;
    }
}
