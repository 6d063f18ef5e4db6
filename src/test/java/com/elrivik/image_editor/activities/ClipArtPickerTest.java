/*
 * Robolectric tests drive the clip-art picker dialog that the editor opens, reading its window's
 * views by id while a stub store server started through AppDriver answers for the categories. The
 * tests cover four things: an empty category list, opening straight onto a category that is
 * already downloaded, search and preview in the picker, and downloading a category and then adding
 * one of its items as a layer. Each test that starts the server stops it in a finally block, so a
 * failed assertion does not leave it running for the next test.
 */
package com.elrivik.image_editor.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivik.image_editor.cache.ClipArtManager;
import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.image_editor.layer.ClipArtLayer;
import com.elrivik.image_editor.pattern.ClipArtCategory;
import com.elrivik.image_editor.pattern.ClipArtItem;
import com.elrivik.stubs.server.StoreServer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The clip-art picker from the editor's drawer, with a category downloaded from the store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipArtPickerTest {

    /**
     * Reads a TextView's text under the given root as a plain String, so that it can be compared
     * with expected literals by equals.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutCategoriesThePickerOpensEmptyAndBackClosesIt() {
        EditorActivity editor = EditorSteps.openEditor();
        // The manager's category list is emptied before the picker is built, so both the category
        // list and the item grid come up with no rows.
        ClipArtManager.getInstance(editor).getClipArts().clear();
        View picker = ClipArtSteps.openClipArtPicker(editor);
        assertEquals(0, ((ListView) picker.findViewById(R.id.lvClipArtCategories)).getCount());
        assertEquals(0, ((GridView) picker.findViewById(R.id.gvClipArts)).getCount());
        ((DrawerLayout) picker.findViewById(R.id.dlMain)).closeDrawers();
        // The idle lets the drawer finish closing before the back button is clicked; the assertion
        // then expects the picker's fragment to be gone from the manager.
        AppDriver.idle(500);
        picker.findViewById(R.id.imgBackButton).performClick();
        AppDriver.idle(500);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("fragment_select_clip_art"));
    }

    @Test
    public void aDownloadedFirstCategoryOpensWithoutDownloadAndAnotherCanBeChosenBeforeItsRowShows() throws Exception {
        StoreServer server = AppDriver.startStoreServer();
        try {
            EditorActivity editor = EditorSteps.openEditor();
            ArrayList<ClipArtCategory> all = ClipArtManager.getInstance(editor).getClipArts();
            // This is the second category as the manager lists it; the assertions below expect it
            // to be the already downloaded "Gems" with three items.
            ClipArtCategory gems = all.get(1);
            for (int i = 0; i < 20; i++) {
                // Each insert goes to index 0, so after twenty of them "More 19" is first and Gems
                // has moved from index 1 to 21, past the rows the list can show at once.
                all.add(0, new ClipArtCategory(100 + i, "More " + i, 3, 0, "/clipArts/thumbnails/3.png", "/clipArts/archives/3.zip", 5448));
            }
            // The count of dialogs shown so far is taken here, so the loop below checks only the
            // dialogs that opening the picker shows, and none of them may be a download progress
            // dialog.
            int shown = ShadowDialog.getShownDialogs().size();
            editor.openClipArtPicker(gems);
            AppDriver.idle(1000);
            View picker = ((SelectClipArtFragment) editor.getSupportFragmentManager().findFragmentByTag("fragment_select_clip_art"))
                    .getDialog().getWindow().getDecorView();
            assertEquals("Gems", text(picker, R.id.tvHeaderDisplayName));
            assertEquals(3, ((GridView) picker.findViewById(R.id.gvClipArts)).getCount());
            for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
                assertFalse(dialog instanceof ProgressDialog);
            }

            ListView categories = picker.findViewById(R.id.lvClipArtCategories);
            // Gems is open in the header while its own row is still off screen below the last
            // visible position.
            assertTrue(categories.getLastVisiblePosition() < all.indexOf(gems));
            AppDriver.clickItem(categories, 0);
            // Row 0 is the last category inserted, "More 19"; it has not been downloaded, so
            // choosing it shows the download panel.
            assertEquals("More 19", text(picker, R.id.tvHeaderDisplayName));
            assertEquals(View.VISIBLE, picker.findViewById(R.id.llDownloadClipArtCategory).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void searchPickDownloadAndAddAClipArtLayer() throws Exception {
        StoreServer server = AppDriver.startStoreServer();
        try {
            EditorActivity editor = EditorSteps.openEditor();
            View picker = ClipArtSteps.openClipArtPicker(editor);
            ListView categories = picker.findViewById(R.id.lvClipArtCategories);
            // The store server offers three categories.
            assertEquals(3, categories.getCount());
            // The filter ignores case here, since "GEM" matches only "Gems"; clearing the text
            // brings all three rows back.
            EditorScreen.type((EditText) picker.findViewById(R.id.etSearchTerm), "GEM");
            assertEquals(1, categories.getAdapter().getCount());
            assertEquals("Gems", ((ClipArtCategory) categories.getAdapter().getItem(0)).getName());
            ((EditText) picker.findViewById(R.id.etSearchTerm)).setText("");
            assertEquals(3, categories.getAdapter().getCount());
            AppDriver.idle(500);

            // Row 1 is Gems, which is already downloaded, so its three items show at once and the
            // download panel stays hidden.
            AppDriver.clickItem(categories, 1);
            GridView grid = picker.findViewById(R.id.gvClipArts);
            assertEquals("Gems", text(picker, R.id.tvHeaderDisplayName));
            assertEquals(3, grid.getCount());
            assertEquals(View.GONE, picker.findViewById(R.id.llDownloadClipArtCategory).getVisibility());
            AppDriver.clickItem(grid, 2);
            // Tapping an item loads its preview asynchronously, so the test waits for the
            // preview's drawable before checking that the confirm container shows.
            AppDriver.waitUntil(() -> ((ImageView) picker.findViewById(R.id.imgLocalZoomablePreviewCustomIcon)).getDrawable() != null);
            assertEquals(View.VISIBLE, picker.findViewById(R.id.llConfirmImageContainer).getVisibility());
            picker.findViewById(R.id.imgBackButton).performClick();
            // Back here only hides the preview and leaves the picker open.
            assertEquals(View.GONE, picker.findViewById(R.id.llConfirmImageContainer).getVisibility());

            ((DrawerLayout) picker.findViewById(R.id.dlMain)).openDrawer(picker.findViewById(R.id.flNavigationDrawer));
            AppDriver.idle(500);
            // Row 2 is "Badges", which is not downloaded yet; its panel shows the archive's size
            // and item count as text from the server's data.
            AppDriver.clickItem(categories, 2);
            View panel = picker.findViewById(R.id.llDownloadClipArtCategory);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals("5.32 KB", text(panel, R.id.tvSizeOfArchiveFile));
            assertEquals("3 Items ", text(panel, R.id.tvNumberOfItemsInArchiveFile));
            panel.findViewById(R.id.llDownloadArchiveFileButton).performClick();
            ProgressDialog progress = (ProgressDialog) AppDriver.showingDialog();
            // The download runs under a ProgressDialog that ends at 100 and closes, after which
            // the panel hides and the grid fills with the archive's items.
            AppDriver.waitUntil(() -> !progress.isShowing());
            assertEquals(100, progress.getProgress());
            assertEquals(View.GONE, panel.getVisibility());
            assertEquals("Badges", text(picker, R.id.tvHeaderDisplayName));
            assertEquals(3, grid.getCount());
            Set<String> names = new HashSet<>();
            for (int i = 0; i < grid.getCount(); i++) {
                names.add(((ClipArtItem) grid.getItemAtPosition(i)).getFile().getName());
            }
            // The distinct names show that the three items are three separate extracted files.
            assertEquals(3, names.size());

            AppDriver.clickItem(grid, 0);
            ClipArtItem chosen = (ClipArtItem) grid.getItemAtPosition(0);
            ClipArtLayer layer = (ClipArtLayer) ImageToolsScreen.confirm(editor, picker);
            assertNull(editor.getSupportFragmentManager().findFragmentByTag("fragment_select_clip_art"));
            Bitmap shown = ((BitmapDrawable) ((ImageView) layer.getContentView()).getDrawable()).getBitmap();
            // The new layer's bitmap must match, pixel for pixel, the chosen item's file decoded
            // from disk.
            assertTrue(shown.sameAs(BitmapFactory.decodeFile(chosen.getFile().getAbsolutePath())));
        } finally {
            server.stop();
        }
    }
}
