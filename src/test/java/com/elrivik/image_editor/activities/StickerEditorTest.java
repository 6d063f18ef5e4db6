/*
 * Robolectric tests drive the sticker editor from the packs screen through the static helpers in
 * EditorSteps, with AppDriver idling the main looper and returning the dialog on screen. Two
 * private helpers find the visible tutorial overlay in the window's view tree and check that its
 * spotlight is centred on a given view. Each test opens the packs screen first. The first test
 * launches the editor twice from the same MainActivity, so what the first launch records about the
 * tutorial decides what the second launch shows. Fixed screen qualifiers keep the canvas and view
 * sizes the same from run to run.
 */
package com.elrivik.image_editor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elrivik.boilerplate.util.Size;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.image_editor.layer.ImageFormat;
import com.elrivik.image_editor.layer.Layer;
import com.elrivik.image_editor.layer.LayerEditor;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.activities.MainActivity;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.elrivik.image_editor.activities.EditorSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The editor as Create sticker opens it: canvas, tutorial, text layers, Back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickerEditorTest {

    /**
     * Depth-first search that checks a parent before its children and the children in index order,
     * returning the first ShowcaseView whose isShown() is true, which also requires every ancestor
     * to be visible. Returns null when none is shown, and the tests use that null to assert that
     * the tutorial is over.
     */
    private static ShowcaseView shownShowcase(View view) {
        if (view instanceof ShowcaseView && view.isShown()) {
            return (ShowcaseView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowcaseView found = shownShowcase(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * getLocationInWindow gives the view's top-left corner in window coordinates, and adding half
     * the width and height with integer division gives its centre. For example, a view at (20,
     * 500) of size 101x60 must have its showcase at (70, 530).
     */
    private static void assertPointsAt(ShowcaseView showcase, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        assertEquals(at[0] + target.getWidth() / 2, showcase.getShowcaseX());
        assertEquals(at[1] + target.getHeight() / 2, showcase.getShowcaseY());
    }

    @Test
    public void newStickerOpensSquareCanvasAndTutorialOnce() {
        MainActivity main = AppDriver.openPacksScreen();
        EditorActivity editor = createSticker(main);

        assertEquals("Editor", editor.toolbar.getTitle());
        Size canvas = layers(editor).getEditorSize();
        // Equal width and height means the new sticker's canvas is square.
        assertEquals(canvas.getWidth(), canvas.getHeight());
        assertTrue(editor.findViewById(R.id.llExportToDisk).isShown());
        assertNotNull(editor.mainMenuDrawer.findViewById(R.id.llAddClipArt));

        // The tutorial first spotlights the add-layer button. One click on its button moves it to
        // the export button, and a second click ends it.
        ShowcaseView showcase = shownShowcase(editor.getWindow().getDecorView());
        assertPointsAt(showcase, editor.findViewById(R.id.llAddNewLayer));
        showcase.findViewById(R.id.showcase_button).performClick();
        // Idling lets the overlay finish hiding and post its next step before the view tree is
        // searched again.
        AppDriver.idle(1000);
        showcase = shownShowcase(editor.getWindow().getDecorView());
        assertPointsAt(showcase, editor.findViewById(R.id.llExportToDisk));
        showcase.findViewById(R.id.showcase_button).performClick();
        AppDriver.idle(1000);
        assertNull(shownShowcase(editor.getWindow().getDecorView()));

        // With no drawer open and no layer selected, Back asks to exit, and button1 is the
        // dialog's positive button that confirms it. The second launch then checks that the
        // tutorial stays hidden and that the main drawer opens instead.
        editor.onBackPressed();
        AppDriver.showingDialog().findViewById(android.R.id.button1).performClick();
        EditorActivity again = createSticker(main);
        assertNull(shownShowcase(again.getWindow().getDecorView()));
        assertTrue(again.drawerLayout.isDrawerOpen(again.mainMenuDrawer));
    }

    @Test
    public void postSquareFormatSplitInTwoOpensASquareCanvasOfTwoImageLayers() {
        MainActivity main = AppDriver.openPacksScreen();
        // Besides the format and the pack, the layout is passed under the enum class's name as its
        // constant name. P_1X_1X must give two image layers on a square canvas.
        Intent intent = EditorActivity.newIntent(main, ImageFormat.FACEBOOK_POST_SQUARE, pack(main).getStickerPack())
                .putExtra(LayerEditor.LayoutType.class.getName(), LayerEditor.LayoutType.P_1X_1X.name());
        main.startActivity(intent);
        EditorActivity editor = started();

        Size canvas = layers(editor).getEditorSize();
        assertEquals(canvas.getWidth(), canvas.getHeight());
        assertEquals(2, layers(editor).getLayers().size());
        for (Layer layer : layers(editor).getLayers()) {
            assertEquals(Layer.LayerType.IMAGE, layer.getLayerType());
        }
    }

    @Test
    public void pinchOnTheCanvasZoomsItIn() {
        EditorActivity editor = newSticker(AppDriver.openPacksScreen());
        View canvas = editor.zoomLayout.getChildAt(0);
        // The scale starts at exactly 1, so the delta is zero.
        assertEquals(1f, canvas.getScaleX(), 0);

        pinch(editor.zoomLayout, 400, 700);
        // After the pinch the scale must be above 1.4 and the same on both axes. The scale value
        // is the failure message, so a failing run shows how far the zoom got.
        assertTrue(String.valueOf(canvas.getScaleX()), canvas.getScaleX() > 1.4f);
        assertEquals(canvas.getScaleX(), canvas.getScaleY(), 0);
    }

    @Test
    public void textIsAddedThenEditedAndEmptyTextIsRefused() {
        EditorActivity editor = newSticker(AppDriver.openPacksScreen());

        // Insert with nothing typed must show the toast and add no layer. Back then closes the
        // text panel before text is added through the screen helper.
        editor.findViewById(R.id.llAddText).performClick();
        AppDriver.idle(300);
        editor.findViewById(R.id.llInsertButton).performClick();
        AppDriver.idle(300);
        assertEquals("Text can't be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(layers(editor).getLayers().isEmpty());
        editor.onBackPressed();

        // Leading and trailing spaces are trimmed, so "  Hello " is stored as "Hello", and the new
        // layer becomes the selected one.
        TextLayer layer = EditorScreen.addText(editor, FontLanguage.ENGLISH, "  Hello ");
        assertEquals("Hello", layer.getTextContent());
        assertSame(layer, layers(editor).getSelectedLayer());
        // This ink figure is only compared. It must be above zero now and must grow once the
        // longer text is drawn.
        int helloInk = ink(drawn(editor));
        assertTrue(helloInk > 0);

        // Tapping the layer shows its inline buttons. Change text opens the panel filled with the
        // current text, and Update edits that same layer instead of adding a second one.
        tap(layer.getContainer());
        editor.findViewById(R.id.llLayerInlineCenteredButton_changeText).performClick();
        AppDriver.idle(300);
        EditText text = editor.findViewById(R.id.etTextContent);
        assertEquals("Hello", text.getText().toString());
        text.setText("Hello again");
        editor.findViewById(R.id.llUpdateButton).performClick();
        AppDriver.idle(500);
        assertEquals("Hello again", layer.getTextContent());
        assertEquals(1, layers(editor).getLayers().size());
        assertTrue(ink(drawn(editor)) > helloInk);
    }

    @Test
    public void backClosesDrawerThenTextPanelThenSelectionThenAsksToExit() {
        EditorActivity editor = newSticker(AppDriver.openPacksScreen());
        TextLayer layer = EditorScreen.addText(editor, FontLanguage.ENGLISH, "Hi");

        // Back undoes one level at a time. The drawer closes first and the selection stays.
        editor.drawerLayout.openDrawer(editor.mainMenuDrawer);
        AppDriver.idle(300);
        editor.onBackPressed();
        AppDriver.idle(300);
        assertFalse(editor.drawerLayout.isDrawerOpen(editor.mainMenuDrawer));
        assertSame(layer, layers(editor).getSelectedLayer());

        editor.findViewById(R.id.llAddText).performClick();
        AppDriver.idle(300);
        editor.onBackPressed();
        AppDriver.idle(300);
        // The second Back hides the text panel container (GONE) and still keeps the layer
        // selected.
        assertEquals(View.GONE, editor.findViewById(R.id.flAddOrEditTextFragmentContainer).getVisibility());
        assertSame(layer, layers(editor).getSelectedLayer());

        // The third Back clears the selection without any dialog.
        editor.onBackPressed();
        assertNull(layers(editor).getSelectedLayer());
        assertNull(AppDriver.showingDialog());

        // Only the fourth Back shows the exit dialog, and the activity keeps running until its
        // positive button is clicked.
        editor.onBackPressed();
        Dialog exit = AppDriver.showingDialog();
        assertNotNull(exit);
        assertFalse(editor.isFinishing());
        exit.findViewById(android.R.id.button1).performClick();
        // idle(0) runs the tasks already queued, which includes the finish triggered by the click.
        AppDriver.idle(0);
        assertTrue(editor.isFinishing());
        // Leaving through the dialog returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
