package com.elrivik.wasticker.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.overseas.StickerPack;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker packs screen (AppDriver.openPacksScreen) with more stickers in its first pack, and
 * taps on it. Not a test: shared by the packs screen's tests.
 */
public final class PacksScreen {

    private PacksScreen() {
    }

    /** The packs screen with its pages shown; the first pack holds at least the given number of stickers. */
    public static MainActivity open(int stickersInFirstPack) throws Exception {
        Activity first = AppDriver.openFirstScreen();
        MainActivity main = AppDriver.packsScreenShown(AppDriver.startPacksScreen(first));
        StickerPack pack = main.getCurrentFragment().getStickerPack();
        int have = pack.getStickers().size();
        // A pack that already holds enough stickers is left unchanged.
        if (have >= stickersInFirstPack) {
            return main;
        }
        // More stickers in the pack's folder, indexed as the app indexes a pack after a change.
        for (int i = have + 1; i <= stickersInFirstPack; i++) {
            Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            // Each sticker gets its own opaque colour. The alpha byte is forced to FF, which also
            // hides any carry into it; for example, i = 2 gives 0xFF5E9436.
            bitmap.eraseColor(0xFF000000 | (i * 0x2F4A1B));
            try (FileOutputStream out = new FileOutputStream(new File(pack.getFolder(), (pack.getId() + i) + ".webp"))) {
                bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out);
            }
        }
        // The app re-indexes the pack. The screen is then closed and opened again, so its grid
        // reads the new list.
        main.getRepository().updateStickerList(pack);
        main.finish();
        return AppDriver.packsScreenShown(AppDriver.startPacksScreen(first));
    }

    public static RecyclerView grid(MainActivity main) {
        return (RecyclerView) main.getCurrentFragment().getView().findViewById(R.id.rvStickerPackItems);
    }

    public static Drawable thumbnail(View cell) {
        return ((ImageView) cell.findViewById(R.id.imgStickerPackItemPreview)).getDrawable();
    }

    /** Taps a sticker cell (or its menu button) and returns the sticker menu it opens. */
    public static PopupMenu tap(View view) {
        view.performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Picks an item of a popup menu; the app acts on it 100 ms later. */
    public static void pick(PopupMenu menu, int itemId) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        // Runs the app's action, which the app posts 100 ms after the pick.
        AppDriver.idle(100);
    }

    /** What the screen starts for a result when tapped (earlier starts are dropped). */
    public static ShadowActivity.IntentForResult sentForResult(Activity activity, Runnable tap) {
        // Each call removes one earlier start, so the loop empties the queue with no body.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // earlier starts
        }
        tap.run();
        // Runs the main-looper tasks posted by the tap, so a start it posts is recorded.
        AppDriver.idle(0);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) AppDriver.showingDialog();
    }
}
