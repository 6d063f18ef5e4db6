package com.elrivik.image_editor.activities;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivik.image_editor.font.FontFile;
import com.elrivik.image_editor.fragments.RecentImagesFragment;
import com.elrivik.image_editor.layer.ImageLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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

/** Issue 7, job 1: the image picker (drawer, Add image) over the device's MediaStore rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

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

        assertEquals(Arrays.asList(day(0) + " 2", Color.RED, Color.BLUE, day(2) + " 1", Color.GREEN, day(3) + " 5",
                Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY, Color.WHITE), rows(picker.pagerAdapter.recentsFragment.getView(), 8));
        tab(picker, "CAMERA");
        assertEquals(Arrays.asList(day(0) + " 1", Color.RED, day(2) + " 1", Color.GREEN),
                rows(picker.pagerAdapter.cameraFragment.getView(), 2));
        tab(picker, "WHATSAPP");
        assertEquals(Arrays.asList("WhatsApp Images"), folders(picker.pagerAdapter.whatsAppFragment.getView(), 1));
        tab(picker, "FOLDERS");
        View page = picker.pagerAdapter.allImagesFragment.getView();
        assertEquals(Arrays.asList("DCIM", "Trips"), folders(page, 2));

        folder(page, "Trips").performClick();
        AppDriver.idle(1000);
        View contents = page.findViewById(R.id.frItemTypeFolderContentsContainer);
        assertEquals("5 Items", ((TextView) contents.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).getText().toString());
        ImageView cell = thumbnails(contents.findViewById(R.id.rvItemTypeFilesInFolder), 5).get(2);
        int picked = ImageToolsScreen.shown(cell).getPixel(1, 1);
        AppDriver.tap(cell);
        assertEquals(View.VISIBLE, picker.getView().findViewById(R.id.llConfirmImageContainer).getVisibility());
        ImageView preview = picker.getView().findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        AppDriver.waitUntil(() -> ImageToolsScreen.shown(preview) != null);
        assertEquals(picked, ImageToolsScreen.shown(preview).getPixel(1, 1));

        ImageLayer layer = ImageToolsScreen.confirm(editor, picker.getView());
        assertFalse(picker.isAdded());
        assertEquals(picked, ImageToolsScreen.shown(layer).getPixel(30, 20));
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
        assertEquals(0, contents.getChildCount());
        AppDriver.tap(thumbnails(folder(page, "Few"), 1).get(0));
        assertEquals(View.VISIBLE, confirm.getVisibility());
        ImageToolsScreen.touch(confirm, 5, 5, 5, 5);
        assertEquals(View.GONE, confirm.getVisibility());

        folder(page, "Trips").performClick();
        AppDriver.idle(1000);
        View folder = contents.getChildAt(0);
        AppDriver.tap(thumbnails(folder, 5).get(0));
        assertEquals(View.VISIBLE, confirm.getVisibility());

        picker.getDialog().onBackPressed();
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.VISIBLE, folder.getVisibility());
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
            ImageToolsScreen.row("/sdcard/x" + i + (i % 100 != 1 ? ".jpg" : i < 200 ? ".gif" : ".webp"), 1000000 - i, "Camera");
        }
        List<FontFile> recents = RecentImagesFragment.queryRecentImages(AppDriver.app(), null, 300);
        assertEquals(300, recents.size());
        assertEquals("/sdcard/x0.jpg", recents.get(0).path);
        assertEquals("/sdcard/x2.jpg", recents.get(1).path);
        assertEquals("/sdcard/x303.jpg", recents.get(299).path);
        assertEquals(1000000_000L, recents.get(0).expiryMillis);
    }

    private static String day(int daysAgo) {
        return new SimpleDateFormat("dd MMMM").format(new Date(added(daysAgo, 0) * 1000));
    }

    private static void tab(SelectImageFragment picker, String title) {
        AppDriver.withText(picker.getView().findViewById(R.id.tlMain), title).performClick();
        AppDriver.idle(300);
    }

    /** A Recents-style grid as shown: day headers with their counts, and each image's colour. */
    private static List<Object> rows(View page, int images) {
        thumbnails(page, images);
        List<Object> rows = new ArrayList<>();
        ViewGroup grid = page.findViewById(R.id.rvImageInfos);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            TextView header = row.findViewById(R.id.tvHeaderName);
            rows.add(header != null ? header.getText() + " " + ((TextView) row.findViewById(R.id.tvNumberOfItems)).getText()
                    : ImageToolsScreen.shown((ImageView) row.findViewById(R.id.imageView)).getPixel(1, 1));
        }
        return rows;
    }

    private static List<String> folders(View page, int count) {
        ViewGroup list = page.findViewById(R.id.rvItemTypeFolders);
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
            if (AppDriver.withText(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
