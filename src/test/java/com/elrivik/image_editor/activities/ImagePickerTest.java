/*
 * Robolectric tests drive the image picker dialog and its tabs over MediaStore rows that
 * ImageToolsScreen fakes, with each image a small solid-colour file identified by the pixel it
 * shows. The tests cover five things: day grouping in Recents, the Camera, WhatsApp and Folders
 * tabs, the order in which back steps out, and the 300-row limit and gif/webp filtering of the
 * recents query. They also check that thumbnails which load late or out of order still end on the
 * right cell, and that folder pages keep working after their views are rebuilt. Several tests swap
 * the AsyncTask executor through ShadowPausedAsyncTask so they can control when thumbnail loads
 * run, and they restore it with null afterwards.
 */
package com.elrivik.image_editor.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivik.image_editor.FolderBrowser;
import com.elrivik.image_editor.adapters.FolderTopItemsAdapter;
import com.elrivik.image_editor.adapters.ImageInfoAdapter;
import com.elrivik.image_editor.font.FontFile;
import com.elrivik.image_editor.fragments.RecentImagesFragment;
import com.elrivik.image_editor.layer.ImageLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.elrivik.image_editor.activities.ImageToolsScreen.added;
import static com.elrivik.image_editor.activities.ImageToolsScreen.image;
import static com.elrivik.image_editor.activities.ImageToolsScreen.solid;
import static com.elrivik.image_editor.activities.ImageToolsScreen.thumbnails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The image picker (drawer, Add image) over the device's MediaStore rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

    /**
     * Five distinct colours, in which index i becomes Pictures/Trips/t{i}.png, so a thumbnail's
     * pixel tells which file it shows.
     */
    private static final int[] TRIPS = {Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY, Color.WHITE};

    @Test
    public void tabsListImagesByDayAndByFolderAndTheConfirmedImageBecomesALayer() throws Exception {
        ImageToolsScreen.mediaStore();
        image("DCIM/Camera", "c.png", solid(Color.RED), added(0, 2), "Camera");
        image("DCIM", "d.png", solid(Color.GREEN), added(2, 0), "DCIM");
        image("WhatsApp/Media/WhatsApp Images", "w.png", solid(Color.BLUE), added(0, 3), "WhatsApp Images");
        image("Pictures/Trips", "a.gif", solid(Color.BLACK), added(0, 1), "Trips");
        for (int i = 0; i < TRIPS.length; i++) {
            image("Pictures/Trips", "t" + i + ".png", solid(TRIPS[i]), added(3, i), "Trips");
        }
        EditorActivity editor = EditorSteps.openEditor();
        SelectImageFragment picker = ImageToolsScreen.openPicker(editor);

        // Day 0 counts two images because the Trips gif added that day is left out. The expected
        // list holds eight colour entries for the eight images listed, each group following its
        // header.
        assertEquals(Arrays.asList(day(0) + " 2", Color.RED, Color.BLUE, day(2) + " 1", Color.GREEN, day(3) + " 5",
                Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY, Color.WHITE), rows(picker.pagerAdapter.recentsFragment.getView(), 8));
        // The Camera tab shows only the DCIM/Camera and DCIM images, grouped by day.
        tab(picker, "CAMERA");
        assertEquals(Arrays.asList(day(0) + " 1", Color.RED, day(2) + " 1", Color.GREEN),
                rows(picker.pagerAdapter.cameraFragment.getView(), 2));
        tab(picker, "WHATSAPP");
        assertEquals(Arrays.asList("WhatsApp Images"), folders(picker.pagerAdapter.whatsAppFragment.getView(), 1));
        tab(picker, "FOLDERS");
        View page = picker.pagerAdapter.allImagesFragment.getView();
        // The Folders tab lists DCIM and Trips, and the WhatsApp folder is not among them.
        assertEquals(Arrays.asList("DCIM", "Trips"), folders(page, 2));

        folder(page, "Trips").performClick();
        AppDriver.idle(1000);
        View contents = page.findViewById(R.id.frItemTypeFolderContentsContainer);
        // Trips holds six files but is counted as five, since the gif is not counted.
        assertEquals("5 Items", ((TextView) contents.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).getText().toString());
        ImageView cell = thumbnails(contents.findViewById(R.id.rvItemTypeFilesInFolder), 5).get(2);
        // The pixel of the third thumbnail is kept so that the preview and, later, the new layer
        // can both be checked against the same image.
        int picked = ImageToolsScreen.shown(cell).getPixel(1, 1);
        AppDriver.tap(cell);
        assertEquals(View.VISIBLE, picker.getView().findViewById(R.id.llConfirmImageContainer).getVisibility());
        ImageView preview = picker.getView().findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        AppDriver.waitUntil(() -> ImageToolsScreen.shown(preview) != null);
        assertEquals(picked, ImageToolsScreen.shown(preview).getPixel(1, 1));

        ImageLayer layer = ImageToolsScreen.confirm(editor, picker.getView());
        assertFalse(picker.isAdded());
        assertEquals(picked, ImageToolsScreen.shown(layer).getPixel(30, 20));
        // The layer is checked at (30, 20), a point inside its 60-pixel width, for the picked
        // colour.
        assertEquals(60, ImageToolsScreen.shown(layer).getWidth());
    }

    @Test
    public void backClearsThePreviewThenLeavesTheFolderThenClosesThePicker() throws Exception {
        ImageToolsScreen.mediaStore();
        image("Pictures/Few", "f.png", solid(Color.BLUE), added(1, 0), "Few");
        for (int i = 0; i < TRIPS.length; i++) {
            image("Pictures/Trips", "t" + i + ".png", solid(TRIPS[i]), added(3, i), "Trips");
        }
        EditorActivity editor = EditorSteps.openEditor();
        SelectImageFragment picker = ImageToolsScreen.openPicker(editor);
        tab(picker, "FOLDERS");
        View page = picker.pagerAdapter.allImagesFragment.getView();
        ViewGroup contents = page.findViewById(R.id.frItemTypeFolderContentsContainer);
        View confirm = picker.getView().findViewById(R.id.llConfirmImageContainer);
        folders(page, 2);

        // A folder of fewer than five images does not open; its strip still previews them, and a
        // tap on the preview's backdrop puts it away.
        folder(page, "Few").performClick();
        AppDriver.idle(1000);
        // Few holds a single image, so clicking it adds nothing to the contents container, but its
        // strip still offers the image for preview.
        assertEquals(0, contents.getChildCount());
        AppDriver.tap(thumbnails(folder(page, "Few"), 1).get(0));
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // A touch near the confirm container's corner lands on the backdrop around the preview,
        // which hides it.
        ImageToolsScreen.touch(confirm, 5, 5, 5, 5);
        assertEquals(View.GONE, confirm.getVisibility());

        folder(page, "Trips").performClick();
        AppDriver.idle(1000);
        View folder = contents.getChildAt(0);
        AppDriver.tap(thumbnails(folder, 5).get(0));
        assertEquals(View.VISIBLE, confirm.getVisibility());

        // Each back step undoes one level: the first back clears the preview and leaves the open
        // folder visible.
        picker.getDialog().onBackPressed();
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.VISIBLE, folder.getVisibility());
        // The header's back button closes the folder but not the picker; a further dialog back
        // closes the picker, and no layer is left selected.
        picker.getView().findViewById(R.id.imgBackButton).performClick();
        AppDriver.idle(1000);
        assertEquals(View.GONE, folder.getVisibility());
        assertTrue(picker.isAdded());
        picker.getDialog().onBackPressed();
        AppDriver.idle(300);
        assertFalse(picker.isAdded());
        assertNull(editor.layerManager.getSelectedLayer());
    }

    @Test
    public void recentsTakeTheNewestThreeHundredImagesAndSkipGifAndWebp() {
        ImageToolsScreen.mediaStore();
        for (int i = 0; i < 305; i++) {
            // Rows at i = 1 and 101 get .gif and rows at 201 and 301 get .webp, the other 301 get
            // .jpg, and dates fall as i rises, so x0 is the newest.
            ImageToolsScreen.row("/sdcard/x" + i + (i % 100 != 1 ? ".jpg" : i < 200 ? ".gif" : ".webp"), 1000000 - i, "Camera");
        }
        List<FontFile> recents = RecentImagesFragment.queryRecentImages(AppDriver.app(), null, 300);
        // After skipping the four excluded rows, x0..x303 make exactly 300 eligible rows, so the
        // limit drops x304 and the last entry is x303.
        assertEquals(300, recents.size());
        assertEquals("/sdcard/x0.jpg", recents.get(0).path);
        assertEquals("/sdcard/x2.jpg", recents.get(1).path);
        assertEquals("/sdcard/x303.jpg", recents.get(299).path);
        // The x0 row's date value of 1000000 comes back multiplied by 1000 in expiryMillis.
        assertEquals(1000000_000L, recents.get(0).expiryMillis);
    }

    @Test
    public void aRowReboundToAnotherImageKeepsItWhenTheEarlierThumbnailArrivesLast() throws Exception {
        ImageToolsScreen.mediaStore();
        for (int i = 0; i < TRIPS.length; i++) {
            image("Pictures/Trips", "t" + i + ".png", solid(TRIPS[i]), added(3, i), "Trips");
        }
        EditorActivity editor = EditorSteps.openEditor();
        SelectImageFragment picker = ImageToolsScreen.openPicker(editor);
        RecyclerView recents = picker.pagerAdapter.recentsFragment.getView().findViewById(R.id.rvImageInfos);
        thumbnails(recents, 5);
        // The Recents row of the newest image, rebound to the next two images.
        ImageInfoAdapter.ItemViewHolder row = (ImageInfoAdapter.ItemViewHolder) recents.getChildViewHolder(recents.getChildAt(1));
        rebindTwice((ImageInfoAdapter) recents.getAdapter(), row, 2, 3);
        // The row keeps the image of its second binding even though the first binding's load
        // finished later.
        assertEquals(TRIPS[2], ImageToolsScreen.shown((ImageView) row.itemView.findViewById(R.id.imageView)).getPixel(1, 1));

        tab(picker, "FOLDERS");
        View page = picker.pagerAdapter.allImagesFragment.getView();
        folders(page, 1);
        RecyclerView strip = folder(page, "Trips").findViewById(R.id.rvTopItemsInFolder);
        thumbnails(strip, 5);
        // The first cell of the folder's strip, rebound to the second and third files.
        FolderBrowser.TopItemViewHolder cell = (FolderBrowser.TopItemViewHolder) strip.getChildViewHolder(strip.getChildAt(0));
        // Child 2's colour is the image at position 2, which is the second binding below, so the
        // cell must end up showing it.
        int third = ImageToolsScreen.shown((ImageView) strip.getChildAt(2).findViewById(R.id.imgItemTypeFolderTopItemListItemIcon)).getPixel(1, 1);
        rebindTwice((FolderTopItemsAdapter) strip.getAdapter(), cell, 1, 2);
        assertEquals(third, ImageToolsScreen.shown(cell.iconView).getPixel(1, 1));
    }

    @Test
    public void withTheDefaultViewCacheEveryShownImageGetsItsThumbnail() throws Exception {
        ImageToolsScreen.mediaStore();
        ArrayList<Object> items = new ArrayList<>();
        for (int i = 0; i < TRIPS.length; i++) {
            File file = image("Pictures/Trips", "t" + i + ".png", solid(TRIPS[i]), added(3, i), "Trips");
            items.add(new FontFile(file.getAbsolutePath(), "0"));
        }
        EditorActivity editor = EditorSteps.openEditor();
        // The images' grid with RecyclerView's default view cache (-1), all of it on screen.
        RecyclerView grid = new RecyclerView(editor);
        grid.setLayoutManager(new GridLayoutManager(editor, 3));
        // The -1 passed to the adapter sets the default view cache that the comment above refers
        // to; the null and the other arguments are used as they stand.
        grid.setAdapter(new ImageInfoAdapter(editor, items, grid, -1, null));
        editor.addContentView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Thumbnail loads run inline only while the grid is laid out for the first time. Normal
        // execution then comes back and the grid settles again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppDriver.idle(300);
        ShadowPausedAsyncTask.overrideExecutor(null);
        AppDriver.idle(300);
        assertEquals(TRIPS.length, grid.getChildCount());
        for (int i = 0; i < TRIPS.length; i++) {
            Bitmap shown = ImageToolsScreen.shown((ImageView) grid.getChildAt(i).findViewById(R.id.imageView));
            // A missing thumbnail counts as colour 0, so it fails as a colour mismatch instead of
            // throwing on null.
            assertEquals(TRIPS[i], shown == null ? 0 : shown.getPixel(1, 1));
        }
    }

    @Test
    public void aFolderThatCannotBeListedOpensEmpty() {
        File gone = new File(Environment.getExternalStorageDirectory(), "Pictures/Gone");
        // The directory is never created, so listing it yields nothing.
        FolderBrowser folder = new FolderBrowser(AppDriver.app(), gone.getAbsolutePath(), null, null, null, null);
        assertEquals(0, folder.topItemsAdapter.getItemCount());
        folder.loadFiles();
        assertEquals(0, folder.names.length);
        assertEquals(0, folder.itemCount);
        // loadFiles leaves the names array empty and both counts at zero, without throwing.
        assertEquals(0, folder.topItemsAdapter.getItemCount());
    }

    @Test
    public void theFolderListShowsItsFoldersAgainWhenItsViewIsMadeAgain() throws Exception {
        ImageToolsScreen.mediaStore();
        image("Pictures/Few", "f.png", solid(Color.BLUE), added(1, 0), "Few");
        image("Pictures/Trips", "t.png", solid(Color.RED), added(1, 1), "Trips");
        EditorActivity editor = EditorSteps.openEditor();
        SelectImageFragment picker = ImageToolsScreen.openPicker(editor);
        tab(picker, "FOLDERS");
        Fragment page = picker.pagerAdapter.allImagesFragment;
        assertEquals(Arrays.asList("Few", "Trips"), folders(page.getView(), 2));

        // The page's view goes while the fragment stays, then a new view is made for it.
        picker.getChildFragmentManager().beginTransaction().detach(page).commitNow();
        // Loads run inline while the page is attached again, so the folder rows can be built from
        // the new view before the check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        picker.getChildFragmentManager().beginTransaction().attach(page).commitNow();
        ShadowPausedAsyncTask.overrideExecutor(null);
        AppDriver.idle(500);
        ViewGroup list = page.getView().findViewById(R.id.rvItemTypeFolders);
        assertEquals(2, list.getChildCount());
    }

    /**
     * Binds the holder to one item, then to another, and lets the second thumbnail load finish
     * before the first one.
     */
    private static <H extends RecyclerView.ViewHolder> void rebindTwice(RecyclerView.Adapter<H> adapter, H holder, int first, int second) {
        // Loads that the two bindings start are queued here in order instead of running. Exactly
        // two are expected, one for each binding.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        adapter.onBindViewHolder(holder, first);
        adapter.onBindViewHolder(holder, second);
        AppDriver.idle(300);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(2, loads.size());
        // The second binding's load runs first and its result is posted by idle(0), then the
        // earlier load runs last and must not replace the newer image.
        loads.get(1).run();
        AppDriver.idle(0);
        loads.get(0).run();
        AppDriver.idle(300);
    }

    private static String day(int daysAgo) {
        // added returns seconds, so multiplying by 1000 gives the milliseconds that Date needs.
        // The default-locale "dd MMMM" text is what the day headers are expected to show.
        return new SimpleDateFormat("dd MMMM").format(new Date(added(daysAgo, 0) * 1000));
    }

    private static void tab(SelectImageFragment picker, String title) {
        // The tab is found by its title among the tab layout's views, and the idle lets the pager
        // switch pages.
        AppDriver.withText(picker.getView().findViewById(R.id.tlMain), title).performClick();
        AppDriver.idle(300);
    }

    /** A Recents-style grid as shown: day headers with their counts, and each image's colour. */
    private static List<Object> rows(View page, int images) {
        // Waits until the given number of thumbnails have loaded, so every image row has a bitmap
        // to read.
        thumbnails(page, images);
        List<Object> rows = new ArrayList<>();
        ViewGroup grid = page.findViewById(R.id.rvImageInfos);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            TextView header = row.findViewById(R.id.tvHeaderName);
            // A child with a day header becomes "title count"; any other child becomes the colour
            // of its thumbnail at (1, 1).
            rows.add(header != null ? header.getText() + " " + ((TextView) row.findViewById(R.id.tvNumberOfItems)).getText()
                    : ImageToolsScreen.shown((ImageView) row.findViewById(R.id.imageView)).getPixel(1, 1));
        }
        return rows;
    }

    private static List<String> folders(View page, int count) {
        ViewGroup list = page.findViewById(R.id.rvItemTypeFolders);
        // Waits until exactly count folder rows exist, and the names are read only after that
        // point.
        AppDriver.waitUntil(() -> list.getChildCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvItemTypeFolderListItemFolderName)).getText().toString());
        }
        return names;
    }

    /** The row of the folder list that shows the folder. */
    private static View folder(View page, String name) {
        ViewGroup list = page.findViewById(R.id.rvItemTypeFolders);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches if any view inside it shows the name as text.
            if (AppDriver.withText(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        // Returns null when no visible row shows the name.
        return null;
    }
}
