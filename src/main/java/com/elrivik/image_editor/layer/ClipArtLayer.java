/*
 * Implements an image layer backed by a clip art item, loading the item's file as a full-size icon
 * in the background and adding the item's JSON under "clipArt" to the saved configuration. The
 * first constructor takes the item directly and uses its file path as the image path. The JSON
 * constructor leaves clipArt unset until parseSavedInstanceState finds a "clipArt" entry, rebuilds
 * the item and reloads the thumbnail. getSavedConfiguration returns the same object as
 * buildConfiguration.
 */
package com.elrivik.image_editor.layer;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.image_editor.cache.ClipArtManager;
import com.elrivik.image_editor.pattern.ClipArtItem;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image layer showing a clip art item, saved and restored together with its configuration.
 */
public class ClipArtLayer extends ImageLayer {

    /**
     * Null after the JSON constructor unless the saved state held a "clipArt" entry.
     */
    protected ClipArtItem clipArt;


    public ClipArtLayer(LayerEditor editor, ClipArtItem clipArt, LayerListener listener) {
        super(editor, clipArt.getFile().getAbsolutePath(), listener);
        this.clipArt = clipArt;
    }

    public ClipArtLayer(LayerEditor editor, JSONObject configuration, JSONObject savedInstanceState,
                        LayerListener listener) {
        super(editor, configuration, savedInstanceState, listener);
        logMessage("New ClipArtLayer " + configuration);
    }

    @Override
    protected Size getIconSize() {
        return FileIconLoader.IconSizes.fullSize;
    }

    @Override
    protected void updateThumbnail() {
        // Prefer the stored image path, falling back to the clip art's own file.
        File iconFile = (!TextUtils.isEmpty(imagePath)) ? getImageFile() : (this.clipArt != null) ? this.clipArt.getFile() : null;
        // With no image path and no clip art there is nothing to load, and the view keeps its
        // current bitmap.
        if (iconFile != null) {
            if (!iconFile.exists()) {
                // A stored path whose file is gone falls back to the clip art's file, which needs
                // clipArt to be set.
                iconFile = this.clipArt.getFile();
            }
            final File file = iconFile;

            FileIconLoader.IconCallback fileIconCallback = new FileIconLoader.IconCallback() {
                @Override
                public void onSuccess(Bitmap resource) {
                    // The layer is resized to the bitmap only while the view still has the default
                    // element size, so a size already changed is kept.
                    if (imageView.getHeight() == ImageLayer.elementSize.height && ImageLayer.elementSize.getWidth() == imageView.getWidth()) {
                        setElementSizeBasedOnBitmap(resource);
                    }
                    // The bitmap is stored before beforeLayoutChange, which may read it.
                    bitmap = resource;
                    beforeLayoutChange();
                    imageView.setImageBitmap(resource);
                }

                @Override
                public void onFailure() {
                    // A failed load clears the image.
                    imageView.setImageBitmap(null);
                    logMessage("onFileIconLoadingError in clipArt : " + imagePath + "," + file);
                }
            };

            FileIconLoader loader = new FileIconLoader(context, file, fileIconCallback, true, getIconSize());

            loader.loadInBackground();
        }
    }

    @Override
    protected void initControls() {
        super.initControls();
        // The image comes from the clip art item, so the change-image button is hidden.
        changeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void addDuplicateInsidePopupButton() {
        super.addDuplicateInsidePopupButton();
        duplicateInsidePopupButton.setVisibility(View.VISIBLE);
        duplicateButton.setVisibility(View.VISIBLE);

    }

    @Override
    protected boolean parseSavedInstanceState() throws JSONException {
        if (super.parseSavedInstanceState()) {
            // Runs only when the base class parsed the saved state; a saved clipArt entry then
            // replaces the current item.
            //override clipArt
            if (savedConfiguration.has("clipArt")) {
                JSONObject clipArtJson = savedConfiguration.getJSONObject("clipArt");
                // The file name comes from "filename" and the category from ClipArtManager by the
                // saved "clipArtCategoryId".
                clipArt = new ClipArtItem(clipArtJson.getString("filename"),
                        ClipArtManager.getInstance(editor.activity).getClipArtById(clipArtJson.getLong("clipArtCategoryId")));
                imagePath = clipArt.getFile().getAbsolutePath();

                if (editor.isEditable())
                    imagePath = new File(editor.getSaveFile(editor.sessionId), getImagePath()).getAbsolutePath();
                logMessage("layerConfiguration setting new clipArt file path : " + imagePath);
                updateThumbnail();
            }
            return true;

        }
        // False tells the caller the base class found no saved state to parse.
        return false;

    }

    @Override
    protected void initFilterControls() {
        super.initFilterControls();
    }


    @Override
    protected JSONObject buildConfiguration() throws JSONException {
        JSONObject configuration = super.buildConfiguration();
        configuration.put("clipArt", clipArt.toJson());
        return configuration;
    }


    @Override
    protected JSONObject getSavedConfiguration() throws JSONException {
        return buildConfiguration();
    }
}
