package com.elrivik.image_editor.activities;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.elrivik.image_editor.fragments.EditorScreen;
import com.elrivik.image_editor.layer.ImageLayer;
import com.elrivik.testsupport.AppDriver;
import com.elrivik.wasticker.R;

/** Steps in the editor: the clip-art picker and a clip-art layer. */
public final class ClipArtSteps {

    private ClipArtSteps() {
    }

    /** Drawer, "Add clip art": the picker's window. */
    public static View openClipArtPicker(EditorActivity editor) {
        EditorScreen.fromDrawer(editor, R.id.llAddClipArt);
        AppDriver.idle(500);
        // The picker is a dialog fragment, so its views are in its dialog's window, not in the
        // activity's view tree.
        return ((SelectClipArtFragment) editor.getSupportFragmentManager().findFragmentByTag("fragment_select_clip_art"))
                .getDialog().getWindow().getDecorView();
    }

    /** A clip-art layer through the picker: category "Gems", its first item, "Use this clip art". */
    public static ImageLayer addClipArtLayer(EditorActivity editor) {
        View picker = openClipArtPicker(editor);
        // Row 1 is Gems, which is already downloaded, so its items can be picked without a
        // download.
        AppDriver.clickItem((ListView) picker.findViewById(R.id.lvClipArtCategories), 1);
        AppDriver.clickItem((GridView) picker.findViewById(R.id.gvClipArts), 0);
        return ImageToolsScreen.confirm(editor, picker);
    }
}
