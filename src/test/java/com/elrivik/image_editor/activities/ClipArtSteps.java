package com.elrivik.image_editor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.image_editor.layer.Layer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Issue 8's steps in the editor: the clip-art picker, a clip-art layer, taps in dialogs and popups. */
public final class ClipArtSteps {

    private ClipArtSteps() {
    }

    /** First screen, Start, the first pack's "create sticker" button, Accept: the editor as the packs screen opens it. */
    public static EditorActivity openEditor() {
        Activity first = AppDriver.openFirstScreen();
        first.findViewById(R.id.btn_start).performClick();
        Activity main = AppDriver.follow(AppDriver.nextStarted());
        AppDriver.waitUntil(() -> main.findViewById(R.id.btnCreateNewSticker) != null, 20000);
        main.findViewById(R.id.btnCreateNewSticker).performClick();
        AppDriver.idle(0);
        ((AlertDialog) AppDriver.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        EditorActivity editor = (EditorActivity) AppDriver.follow(AppDriver.nextStarted());
        AppDriver.idle(1000);
        return editor;
    }

    /** Drawer, "Add clip art": the picker's window. */
    public static View openClipArtPicker(EditorActivity editor) {
        EditorScreen.fromDrawer(editor, R.id.llAddClipArt);
        AppDriver.idle(500);
        return ((SelectClipArtFragment) editor.getSupportFragmentManager().findFragmentByTag("fragment_select_clip_art"))
                .getDialog().getWindow().getDecorView();
    }

    public static void clickRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        AppDriver.idle(500);
    }

    public static void clickCell(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
        AppDriver.idle(500);
    }

    /** A clip-art layer through the picker: category "Gems", its first item, "Use this clip art". */
    public static Layer addClipArtLayer(EditorActivity editor) {
        View picker = openClipArtPicker(editor);
        clickRow((ListView) picker.findViewById(R.id.lvClipArtCategories), 1);
        clickCell((GridView) picker.findViewById(R.id.gvClipArts), 0);
        picker.findViewById(R.id.llConfirmImageButton).performClick();
        AppDriver.waitUntil(() -> editor.layerManager.getSelectedLayer() != null, 5000);
        AppDriver.idle(500);
        return editor.layerManager.getSelectedLayer();
    }

    /** Taps the option with this text in the latest showing popup or dialog that has it. */
    public static void clickInDialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? EditorScreen.withText(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (found != null) {
                found.performClick();
                AppDriver.idle(500);
                return;
            }
        }
        throw new AssertionError("no showing dialog has " + text);
    }

    public static Bitmap draw(View view) {
        AppDriver.idle(100);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger put down and lifted at (x, y) of the view. */
    public static void touch(View view, float x, float y) {
        AppDriver.idle(100);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        AppDriver.idle(100);
    }
}
