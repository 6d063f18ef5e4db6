/*
 * Robolectric tests for the background colour dialog of a clip-art layer: the recent colours row,
 * the saturation and brightness square, and picking a colour from the editor image. The helpers
 * open the dialog by its visible label, read the recent colours from the Integer tags on the row's
 * children, and sample the layer's drawn container at its horizontal centre two pixels from the
 * top. Each applied colour is checked at that pixel. The first test also checks that the chosen
 * colour goes to the front of the recent list. The second test adds a solid white image layer
 * first, so pure white can be picked from the editor image.
 */
package com.elrivik.image_editor.colorpicker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.activities.EditorSteps;
import com.elrivik.image_editor.activities.ClipArtSteps;
import com.elrivik.image_editor.activities.ImageToolsScreen;
import com.elrivik.image_editor.fragments.ColorPickerDialog;
import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.image_editor.layer.ClipArtLayer;
import com.elrivik.image_editor.layer.Layer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The layer background's colour picker (recent colours, full picker, pick from the editor image). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecentColorPickerTest {

    private static AlertDialog openBackgroundColour() {
        AppDriver.tap(AppDriver.inDialogs("Background colour"));
        return (AlertDialog) AppDriver.showingDialog();
    }

    /**
     * Every child's tag must be an Integer, or the cast throws. Children are read in row order,
     * and the test expects the newest colour at index 0.
     */
    private static int[] recentColours(AlertDialog dialog) {
        LinearLayout row = dialog.findViewById(R.id.llRecentlySelectedColors);
        int[] colours = new int[row.getChildCount()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = (Integer) row.getChildAt(i).getTag();
        }
        return colours;
    }

    private static int backgroundPixel(Layer layer) {
        return EditorSteps.draw(layer.getContainer()).getPixel(layer.getContainer().getWidth() / 2, 2);
    }

    @Test
    public void pickedColoursFillTheLayerBackgroundAndBecomeRecent() {
        EditorActivity editor = EditorSteps.openEditor();
        Layer layer = ClipArtSteps.addClipArtLayer(editor);

        EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_showBackgroundOptions);
        AlertDialog picker = openBackgroundColour();
        int[] before = recentColours(picker);
        assertTrue(before.length > 0);
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // Tapping at 70% across and 30% down the square gives a colour the test cannot know in
        // advance, so it is read back from the label below.
        EditorSteps.tap(square, square.getWidth() * 0.7f, square.getHeight() * 0.3f);
        // The label must match "rgba( R, G, B, A )" with those exact spaces. Color.argb takes
        // alpha first, so group 4 goes first: "rgba( 10, 20, 30, 255 )" becomes argb(255, 10, 20,
        // 30).
        Matcher rgba = Pattern.compile("rgba\\( (\\d+), (\\d+), (\\d+), (\\d+) \\)")
                .matcher(((TextView) picker.findViewById(R.id.tvSelectedColor)).getText());
        assertTrue(rgba.matches());
        int chosen = Color.argb(Integer.parseInt(rgba.group(4)), Integer.parseInt(rgba.group(1)),
                Integer.parseInt(rgba.group(2)), Integer.parseInt(rgba.group(3)));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(500);
        assertEquals(chosen, backgroundPixel(layer));

        picker = openBackgroundColour();
        int[] after = recentColours(picker);
        assertEquals(chosen, after[0]);
        // The recent list grows by one and stops at 15. It goes from 3 to 4 entries, but stays at
        // 15 if it already had 15.
        assertEquals(Math.min(before.length + 1, 15), after.length);

        picker.findViewById(R.id.btnPickColorFromEditor).performClick();
        AppDriver.idle(500);
        // The pick-from-editor dialog is a fragment, reached through the fragment manager by its
        // tag.
        ColorPickerDialog fromImage = (ColorPickerDialog) editor.getSupportFragmentManager()
                .findFragmentByTag("fragment_pick_color_from_image");
        AlertDialog imageDialog = (AlertDialog) fromImage.getDialog();
        ImageView image = imageDialog.findViewById(R.id.imageView);
        Bitmap shown = EditorSteps.draw(image);
        int x = -1, y = -1;
        // Walks the bitmap's pixels in row-major order with a stride of 7, where index i is the
        // pixel (i % width, i / width). With a width of 100, i = 707 is (7, 7). The walk stops at
        // the first opaque pixel that is neither the chosen colour nor white. If none is found, x
        // stays -1 and getPixel throws.
        for (int i = 0; i < shown.getWidth() * shown.getHeight() && x < 0; i += 7) {
            int c = shown.getPixel(i % shown.getWidth(), i / shown.getWidth());
            if (Color.alpha(c) == 255 && c != chosen && c != Color.WHITE) {
                x = i % shown.getWidth();
                y = i / shown.getWidth();
            }
        }
        int touched = shown.getPixel(x, y);
        EditorSteps.tap(image, x, y);
        imageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(500);
        // The picked pixel differs from the earlier choice, so the final background check shows
        // that the new pick was applied.
        assertNotEquals(chosen, touched);
        assertEquals(touched, backgroundPixel(layer));
    }

    @Test
    public void whitePickedFromTheEditorImageFillsTheLayerBackground() throws Exception {
        ImageToolsScreen.mediaStore();
        ImageToolsScreen.image("DCIM/Camera", "white.png", ImageToolsScreen.solid(Color.WHITE), ImageToolsScreen.added(0, 0), "Camera");
        EditorActivity editor = EditorSteps.openEditor();
        ImageToolsScreen.addImageLayer(editor);
        ClipArtSteps.addClipArtLayer(editor);
        // The background options act on the selected layer, so the test waits until the clip-art
        // layer is selected before opening them.
        AppDriver.waitUntil(() -> EditorSteps.layers(editor).getSelectedLayer() instanceof ClipArtLayer);
        Layer layer = EditorSteps.layers(editor).getSelectedLayer();
        EditorScreen.option(editor, R.id.llLayerInlineCenteredButton_showBackgroundOptions);
        openBackgroundColour().findViewById(R.id.btnPickColorFromEditor).performClick();
        AppDriver.idle(500);
        AlertDialog imageDialog = (AlertDialog) ((ColorPickerDialog) editor.getSupportFragmentManager()
                .findFragmentByTag("fragment_pick_color_from_image")).getDialog();
        ImageView image = imageDialog.findViewById(R.id.imageView);
        Bitmap shown = EditorSteps.draw(image);
        int white = -1;
        // The same stride-7 scan, but it keeps the flat index. It stays -1 when no pure white
        // pixel is found, which the assertion below then catches.
        for (int i = 0; i < shown.getWidth() * shown.getHeight() && white < 0; i += 7) {
            if (shown.getPixel(i % shown.getWidth(), i / shown.getWidth()) == Color.WHITE) {
                white = i;
            }
        }
        assertTrue(white >= 0);
        EditorSteps.tap(image, white % shown.getWidth(), white / shown.getWidth());
        imageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(500);
        assertEquals(Color.WHITE, backgroundPixel(layer));
    }
}
