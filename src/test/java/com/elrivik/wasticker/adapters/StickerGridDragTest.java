/*
 * Checks drag-to-reorder in a pack's sticker grid by feeding synthetic touch events to the
 * RecyclerView, then compares the grid order, the adapter and the stored sticker list. The shown
 * helper rebuilds grid order from each child's adapter position, names turns stickers into file
 * names, and stored reads the file names that pack 1000 lists in the provider's JSON. Because
 * children can be reordered on screen, cell locates a child by adapter position rather than by
 * child index.
 */
package com.elrivik.wasticker.adapters;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.activities.MainActivity;
import com.elrivik.wasticker.activities.PacksScreen;
import com.elrivik.wasticker.overseas.OverseasSticker;
import com.elrivik.wasticker.overseas.StickerContentProvider;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Dragging a sticker by its handle reorders the pack's grid and the pack. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickerGridDragTest {

    @Test
    public void draggingAStickerDownARowMovesItThereAndThePackStoresAndKeepsThatOrder() throws Exception {
        // With five stickers in three columns, the first row holds positions 0 to 2 and the second
        // row holds 3 and 4.
        MainActivity main = PacksScreen.open(5);
        RecyclerView grid = PacksScreen.grid(main);
        List<OverseasSticker> before = shown(grid);

        // Down on the handle of the second cell, then down past the cell below it (3 columns).
        View from = grid.getChildAt(1);
        View handle = from.findViewById(R.id.imgStickerPackItemDragHandle);
        // Sums the left offsets of the cell, the handle's parent and the handle, then adds half
        // the handle's width, to get the handle's centre in grid coordinates; y is built the same
        // way.
        float x = from.getLeft() + ((View) handle.getParent()).getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = from.getTop() + ((View) handle.getParent()).getTop() + handle.getTop() + handle.getHeight() / 2f;
        // The distance from cell 1's top to cell 4's top is one row; 1.25 times it carries the
        // finger past that row, so a row step of 120 px gives 150 px.
        float down = (grid.getChildAt(4).getTop() - from.getTop()) * 1.25f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 16 ms apart, each add a tenth of the distance, and each is followed by an
        // idle so the grid can react.
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + down * i / 10, 0));
            AppDriver.idle(16);
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + down, 0));
        AppDriver.idle(500);

        // Sticker 1 ends at position 4 and stickers 2 to 4 each move up one, giving the order 0,
        // 2, 3, 4, 1.
        assertEquals(Arrays.asList(before.get(0), before.get(2), before.get(3), before.get(4), before.get(1)), shown(grid));
        StickerPackItemsAdapter adapter = (StickerPackItemsAdapter) grid.getAdapter();
        // The adapter's own list has to agree with what each cell shows, position by position.
        for (int position = 0; position < 5; position++) {
            assertEquals(adapter.getSticker(position), shown(grid).get(position));
        }
        assertEquals(names(shown(grid)), stored(main));

        // Deleting another sticker saves and reloads the pack, which keeps the dragged order.
        PacksScreen.pick(PacksScreen.tap(cell(grid, 0)), R.id.menuItemSingleSticker_Delete);
        PacksScreen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion finishes when the grid holds four cells; the idle then lets the reload
        // settle.
        AppDriver.waitUntil(() -> grid.getChildCount() == 4);
        AppDriver.idle(0);
        // With sticker 0 gone, the remaining stickers keep the dragged order and sticker 1 stays
        // last.
        assertEquals(Arrays.asList(before.get(2), before.get(3), before.get(4), before.get(1)), shown(grid));
        assertEquals(names(shown(grid)), stored(main));
    }

    /** The cell that shows the adapter's position. */
    private static View cell(RecyclerView grid, int position) {
        int i = 0;
        // Scans the children until one reports the requested adapter position, so a child showing
        // that position must be on screen.
        while (grid.getChildViewHolder(grid.getChildAt(i)).getAdapterPosition() != position) {
            i++;
        }
        return grid.getChildAt(i);
    }

    private static List<String> names(List<OverseasSticker> stickers) {
        List<String> names = new ArrayList<>();
        for (OverseasSticker sticker : stickers) {
            names.add(sticker.getStickerFile().getName());
        }
        return names;
    }

    /** The first pack's sticker files in the order contents.json lists them. */
    private static List<String> stored(MainActivity main) throws Exception {
        JSONArray stickers = StickerContentProvider.getInstance().getPackJsonById(main, 1000).getJSONArray("stickers");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stickers.length(); i++) {
            names.add(stickers.getJSONObject(i).getString("image_file"));
        }
        return names;
    }

    /** The sticker each cell shows, in grid order. */
    private static List<OverseasSticker> shown(RecyclerView grid) {
        // Places each cell's sticker at its adapter position, so every position from 0 to the
        // child count minus 1 must be on screen exactly once, which holds when the whole pack
        // fits.
        OverseasSticker[] cells = new OverseasSticker[grid.getChildCount()];
        for (int i = 0; i < grid.getChildCount(); i++) {
            StickerPackItemsAdapter.StickerPackItemViewHolder holder =
                    (StickerPackItemsAdapter.StickerPackItemViewHolder) grid.getChildViewHolder(grid.getChildAt(i));
            cells[holder.getAdapterPosition()] = holder.sticker;
        }
        return new ArrayList<>(Arrays.asList(cells));
    }
}
