/*
 * Runs a layer-based image editor: it sizes a canvas inside a ZoomLayout and keeps an ordered list
 * of Layer objects, mirrored one-for-one as child views of the zoom layout's first child. It also
 * handles selection, cloning, bitmap export and JSON save and restore. The constructor records its
 * arguments, sets the static instance and calls initialize. That call sizes the container, builds
 * the add-layer panel and overlay buttons, then either rebuilds layers from a saved configuration
 * or creates the base and layout layers. Selecting a layer dims the others and places a floating
 * option overlay near it, whose buttons route clicks back to that layer. Add and export buttons
 * forward to AddLayerListener, and ScaleHelper keeps static scale factors used when a saved size
 * is restored.
 */
package com.elrivik.image_editor.layer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elrivik.boilerplate.base.BaseActivity;
import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.boilerplate.widgets.zoomablelayout.ZoomLayout;
import com.elrivik.image_editor.font.TextNormalizer;
import com.elrivik.image_editor.animation.CustomAnimationPreset;
import com.elrivik.image_editor.animation.EditorAnimationPreset;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.wasticker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerEditor {
    /**
     * Most recently constructed editor, read through getInstance; setWorkInProgress(true, ...)
     * sets it back to null.
     */
    private static LayerEditor instance = null;
    /**
     * Stays 0 unless restoreFromConfig finds a draft or exported-template flag, and isEditable
     * reports true only when it is above 0.
     */
    protected long sessionId;
    /**
     * Creation time in milliseconds, later replaced by the exported image id; it names the save
     * directory and is written as "sessionId" by toSaveJson.
     */
    protected long sessionTime;
    protected boolean isWorkInProgress;
    protected boolean fromDraftTemplate;
    protected boolean fromExportedTemplate;
    /**
     * ARGB color used by setBackgroundColor and applyBackground; initialize always ends by setting
     * it to Color.TRANSPARENT.
     */
    protected int backgroundColor = 0;
    protected String backgroundPattern = null;
    /**
     * Current canvas size, first equal to maxSize and then replaced by updateRootSize or by the
     * CUSTOM branch of setupContainer.
     */
    Size editorSize;
    protected String aspectRatio = null;
    /**
     * Bounding size the canvas must fit within; setAspectRatio, updateRootSize and ScaleHelper
     * measure against it.
     */
    Size maxSize;
    boolean tutorialShown = false;
    public boolean isSaving = false;
    boolean isDirty = false;
    /**
     * Configuration passed in at construction; when it is non-null, initialize rebuilds the editor
     * from it instead of creating default layers.
     */
    JSONObject savedConfig;
    /**
     * Layout params of the zoom layout, captured in setupContainer and changed in place whenever
     * the canvas is resized.
     */
    protected FrameLayout.LayoutParams rootLayoutParams;
    BaseActivity activity;
    protected View exportButton;
    /**
     * Layer order here matches child order in layerContainer, because addLayerAt and removeLayer
     * always change both together.
     */
    ArrayList<Layer> layers;
    /**
     * Layer that currently shows the option overlay, or null when nothing is selected.
     */
    Layer selectedLayer;
    ZoomLayout zoomLayout;
    SizeType sizeType;
    LayoutType layoutType;
    ImageFormat imageFormat;
    int packId;
    long baseId;
    protected LinearLayout addLayerPanel;
    FrameLayout layerContainer;
    FrameLayout parentContainer;
    FrameLayout overlayPanel;
    Context context;
    AddLayerListener actionListener;
    /**
     * Delay for the animation's last frame in milliseconds, saved and restored with the
     * configuration; 2000 matches getDefaultFrameDelay.
     */
    int animationLastFrameDelay = 2000;
    int animationRepeatCount = 0;
    /**
     * Read only by isAnimationPreviewVisible; while it is visible, back presses are swallowed.
     */
    View animationPreviewView;
    EditorAnimationPreset animationPreset;
    /*

        Constructor

     */
    public LayerEditor(Activity activity,
                       ZoomLayout zoomLayout,
                       JSONObject savedInstanceStateConfiguration,
                       SizeType sizeType,
                       LayoutType layoutType,
                       ImageFormat imageFormat,
                       int packId,
                       long baseId,
                       FrameLayout parentContainer,
                       FrameLayout overlayPanel,
                       Size maxSize,
                       AddLayerListener actionListener) {
        // The static instance is replaced by every new editor. getInstance returns whichever
        // editor was constructed last, unless setWorkInProgress has cleared it.
        instance = this;
        // The cast requires the host activity to be a BaseActivity, and other methods also cast it
        // to Layer.LayerListener.
        this.activity = (BaseActivity) activity;
        // Buttons are inflated with the application context, while the panel and dialog use the
        // activity itself.
        context = activity.getApplicationContext();
        this.savedConfig = savedInstanceStateConfiguration;
        this.zoomLayout = zoomLayout;
        this.sizeType = sizeType;
        this.layoutType = layoutType;
        this.imageFormat = imageFormat;
        this.packId = packId;
        this.baseId = baseId;
        this.parentContainer = parentContainer;
        this.overlayPanel = overlayPanel;
        this.editorSize = maxSize;
        this.maxSize = maxSize;
        this.actionListener = actionListener;
        this.fromDraftTemplate = false;
        this.fromExportedTemplate = false;
        this.isWorkInProgress = true;
        // Default session time; setWorkInProgress or saveAsEditable may later replace it with an
        // exported image id.
        this.sessionTime = new Date().getTime();
        // Must run last, because every setup step reads the fields assigned above.
        initialize();
    }

    public static float getPaddingRatio(Context context) {
        // Fraction of the canvas width used as inner padding, read from a preference with a
        // default of 0.05.
        return Utils.getFloatPreference(context, "LAYER_CONTAINER_PADDING_PERCENTAGE_TO_USE", 0.05F);
    }

    public static LayerEditor getInstance() {
        return instance;
    }

    public static int getDefaultFrameDelay(Context context) {
        // Ignores the context and always returns 2000 milliseconds.
        return 2000;
    }

    private void initialize() {
        layers = new ArrayList<>();
        // setupContainer has to run first, because it captures rootLayoutParams, which the padding
        // calculation below reads.
        setupContainer();
        setupAddPanel();
        setupOverlayButtons();
        // Layers are attached to the zoom layout's first child, which must be a FrameLayout, not
        // to the zoom layout itself.
        layerContainer = (FrameLayout) zoomLayout.getChildAt(0);
        // Turning off clipping lets layer containers and their handles draw outside the padded
        // area.
        layerContainer.setClipChildren(false);
        layerContainer.setClipToPadding(false);
        layerContainer.setBackgroundColor(Color.TRANSPARENT);
        // Padding is derived from the canvas width and applied equally on all four sides: a 1080
        // px wide canvas with ratio 0.05 gets 54 px of padding.
        int paddingInPx = (int) (rootLayoutParams.width * getPaddingRatio(getActivity()));
        logDebug("paddingInPx : " + paddingInPx + " | total : " + rootLayoutParams.width + " | " + getPaddingRatio(getActivity()));
        layerContainer.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
        if (savedConfig != null) {
            try {
                // Any failure is caught and logged, so a malformed configuration leaves the editor
                // holding only the layers restored before the error.
                restoreFromConfig();
            } catch (Exception e) {
                logDebug("Error initialing editor from savedInstanceStateConfiguration " + e);
                e.printStackTrace();
            }
        } else {
            // On a fresh start, a CUSTOM size first gets its base image layer, and then the layout
            // type adds its partition layers on top.
            addBaseBitmapAsLayerIfRequired();
            applyLayoutType();
        }
        // Whatever was restored, the background is reset to transparent, and applyBackground then
        // picks the transparent-mode drawable.
        setBackgroundColor(Color.TRANSPARENT);
        applyBackground();
        tutorialShown = false;
    }

    /*
        A small hack to export as bitmap via drawingCache.
     */
    private Bitmap exportDrawingCache() {
        // Fallback used by exportAsBitmap: the cache bitmap is copied before the cache is turned
        // off, because disabling it discards the cache.
        layerContainer.setDrawingCacheEnabled(true);
        Bitmap bm = Bitmap.createBitmap(layerContainer.getDrawingCache());
        layerContainer.setDrawingCacheEnabled(false);
        logDebug("exportAsBitmapUsingDrawingCache using drawing cache : " + bm + " || " + bm.getByteCount());
        return bm;

    }

    public Size getEditorSize() {
        return editorSize;
    }

    public Size getMaxSize() {
        return maxSize;
    }

    public void deselectLayer() {
        // Every layer is made clickable again at full opacity, undoing the dimming that
        // selectLayer applied.
        for (Layer l : layers) {
            if (l != null) {
                l.getContainer().setClickable(true);
                l.getContainer().setAlpha(1.0F);
            }
        }
        if (selectedLayer != null) {
            selectedLayer.setSelected(false);
            selectedLayer = null;
        }
        // The add-layer panel comes back and the overlay is hidden, so exactly one of the two is
        // shown.
        addLayerPanel.setVisibility(View.VISIBLE);
        hideOverlay();
    }

    public Layer getSelectedLayer() {
        return selectedLayer;
    }

    public Bitmap exportAsBitmap() {
        try {
            // We won't use the drawing cache but render the layout itself
            Bitmap returnedBitmap = Bitmap.createBitmap(layerContainer.getWidth(), layerContainer.getHeight(),
                    Bitmap.Config.ARGB_8888);

            // Bind a canvas to it
            Canvas canvas = new Canvas(returnedBitmap);

            // Lays the container out at the origin so it draws from (0,0) into the canvas.
            layerContainer.layout(0, 0, layerContainer.getWidth(), layerContainer.getHeight());
            layerContainer.draw(canvas);
            return returnedBitmap;
        } catch (Exception ex) {
            // Both Exception and Error are caught, OutOfMemoryError included; garbage collection
            // is requested before the drawing-cache attempt allocates again.
            Utils.runGarbageCollection();
            ex.printStackTrace();
        } catch (Error ex) {
            Utils.runGarbageCollection();
            ex.printStackTrace();
        }
        return exportDrawingCache();

    }

    public int getLeftPadding() {
        return layerContainer.getPaddingLeft();
    }

    protected JSONObject toSaveJson() throws JSONException {
        JSONObject jsonRoot = new JSONObject();
        // The session time is written under the key "sessionId"; restoreFromConfig reads that key
        // back into sessionId for template loads.
        jsonRoot.put("sessionId", sessionTime);
        jsonRoot.put("isWorkInProgress", isWorkInProgress);

        // Both sizes are stored so a restore can rescale the saved canvas size to a different
        // maxSize through ScaleHelper.
        jsonRoot.put("maxSize", getMaxSize().toJson());
        jsonRoot.put("size", getEditorSize().toJson());
        jsonRoot.put("editorSizeType", sizeType.toString());
        jsonRoot.put("editorLayoutType", layoutType.toString());
        jsonRoot.put("backgroundColor", backgroundColor);
        jsonRoot.put("backgroundPattern", backgroundPattern);
        if (animationPreset != null) {
            jsonRoot.put("selectedEditorAnimationPreset", animationPreset.toJson());
        }
        jsonRoot.put("selectedEditorAnimationLastFrameDelay", animationLastFrameDelay);
        jsonRoot.put("selectedEditorAnimationRepeatCount", animationRepeatCount);
        JSONArray jsonLayers = new JSONArray();
        int i = 0;
        // Layers are written in list order, which is also their stacking order, using
        // getConfiguration; toJson uses getSavedConfiguration instead.
        for (Layer l : getLayers()) {
            jsonLayers.put(i, l.getConfiguration());
            i++;
        }
        jsonRoot.put("layers", jsonLayers);
        return jsonRoot;
    }

    public File getSaveDirectory() {
        // Drafts and finished works go to separate directories, each named by sessionTime.
        if (isWorkInProgress) {
            return new File(FileSystem.getDraftWorksDirectory(), sessionTime + "");
        } else {
            return new File(FileSystem.getMyWorksDirectory(), sessionTime + "");
        }

    }

    public boolean consumeBackPress() {
        // The first back press clears a selection; while the animation preview is visible, the
        // press is consumed without any other action.
        if (getSelectedLayer() != null) {
            deselectLayer();
            return true;
        } else if (isAnimationPreviewVisible()) {
            logDebug("isTouchBlockedForAnimationPreview is true");
            return true;
        }
        return false;
    }

    public void restoreFromConfig() throws JSONException {
        // Template flags set sessionId, and with it isEditable. A config from saveState carries
        // neither flag, so sessionId stays 0.
        if (savedConfig.optBoolean("isFromDraftTemplate", false)) {
            sessionId = savedConfig.getLong("sessionId");
            fromDraftTemplate = true;
            fromExportedTemplate = false;
        } else if (savedConfig.optBoolean("isFromExportedEditorImageTemplate", false)) {
            sessionId = savedConfig.getLong("sessionId");
            fromExportedTemplate = true;
            fromDraftTemplate = false;
        }

        // Scale factors are set from the saved size before it is scaled. A saved 720x720 with
        // maxSize 1080x1600 gives factors 1.5 and about 2.22, the minimum 1.5 is kept, and the
        // canvas becomes 1080x1080.
        ScaleHelper.updateScaleFactors(this, Size.fromJson(savedConfig.getJSONObject("size")));
        updateRootSize(ScaleHelper.scaleSize(Size.fromJson(savedConfig.getJSONObject("size"))));
        try {
            applyBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONArray jsonLayers = savedConfig.getJSONArray("layers");
        // Restored layers receive the activity as their listener, which requires the activity to
        // implement Layer.LayerListener.
        Layer.LayerListener layerListener = (Layer.LayerListener) activity;
        for (int i = 0; i < jsonLayers.length(); i++) {
            JSONObject layerConfiguration = jsonLayers.getJSONObject(i);
            logDebug("layerConfiguration : " + layerConfiguration);
            // Entries without a className, or with a name not listed below, are skipped without
            // error.
            if (layerConfiguration.has("className")) {
                Layer layer = null;
                String className = layerConfiguration.getString("className");
                switch (className) {
                    // Layers are rebuilt and added in array order, which reproduces the saved
                    // stacking order.
                    case "CharacterLayer": {
                        layer = new CharacterLayer(this, null, layerConfiguration, layerListener);
                        break;
                    }
                    case "TextLayer": {
                        layer = new TextLayer(this, null, layerConfiguration, layerListener);
                        break;
                    }
                    case "ClipArtLayer": {
                        layer = new ClipArtLayer(this, null, layerConfiguration, layerListener);
                        break;
                    }
                    case "ImageLayer": {
                        layer = new ImageLayer(this, null, layerConfiguration, layerListener);
                        break;
                    }
                }
                logDebug("Added layer " + layer);
                if (layer != null) {
                    addLayer(layer);
                }
            }
        }
        if (savedConfig.has("selectedEditorAnimationPreset")) {
            animationPreset = EditorAnimationPreset.fromJson(this, savedConfig.getJSONObject("selectedEditorAnimationPreset"));
            // For presets other than CustomAnimationPreset, applyOrder runs after all layers
            // exist, so it can work on the restored layers.
            if (!(animationPreset instanceof CustomAnimationPreset)) {
                animationPreset.applyOrder();
            }
        }
        if (savedConfig.has("selectedEditorAnimationLastFrameDelay")) {
            // The stored delay is applied only when the key is present; otherwise the field keeps
            // its current value.
            setAnimationLastFrameDelay(savedConfig.optInt("selectedEditorAnimationLastFrameDelay", getDefaultFrameDelay(getActivity())));
        }
        if (savedConfig.has("selectedEditorAnimationRepeatCount")) {
            setAnimationRepeatCount(savedConfig.optInt("selectedEditorAnimationRepeatCount", 0));
        }
    }

    /**
     * Same shape as toSaveJson but without session fields, using each layer's
     * getSavedConfiguration; saveState stores this in the Bundle.
     */
    protected JSONObject toJson() throws JSONException {
        JSONObject jsonRoot = new JSONObject();
        jsonRoot.put("maxSize", getMaxSize().toJson());
        jsonRoot.put("size", getEditorSize().toJson());
        jsonRoot.put("editorSizeType", sizeType.toString());
        jsonRoot.put("editorLayoutType", layoutType.toString());
        jsonRoot.put("backgroundColor", backgroundColor);
        jsonRoot.put("backgroundPattern", backgroundPattern);
        if (animationPreset != null) {
            jsonRoot.put("selectedEditorAnimationPreset", animationPreset.toJson());
        }
        jsonRoot.put("selectedEditorAnimationLastFrameDelay", animationLastFrameDelay);
        jsonRoot.put("selectedEditorAnimationRepeatCount", animationRepeatCount);
        JSONArray jsonLayers = new JSONArray();
        int i = 0;
        for (Layer l : getLayers()) {
            jsonLayers.put(i, l.getSavedConfiguration());
            i++;
        }
        jsonRoot.put("layers", jsonLayers);
        return jsonRoot;
    }


    public void showResetTutorial() {
        // The tutorial toast appears at most once per editor, because initialize resets the flag
        // only at construction.
        if (!tutorialShown) {
            tutorialShown = true;
            Utils.showLongToast(activity, activity.getResources().getString(R.string.resetDefaultValueOfLayerOptionTutorialTitle));
        }

    }

    public boolean isEditable() {
        // True only for editors loaded from a draft or exported template, since only those paths
        // set sessionId.
        return sessionId > 0;
    }

    public Bitmap exportScaled(float scaleFactor) {
        int width = layerContainer.getWidth();
        int height = layerContainer.getHeight();
        // Output size is the container size times the factor: a 1000x800 container at 0.5 gives a
        // 500x400 bitmap, and the canvas scale below shrinks the full-size draw to fit.
        Bitmap scaledBitmap = Bitmap.createBitmap((int) (width * scaleFactor), (int) (height * scaleFactor),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(scaledBitmap);
        layerContainer.layout(0, 0, width, height);
        canvas.scale(scaleFactor, scaleFactor);
        layerContainer.draw(canvas);
        return scaledBitmap;
    }

    public ClipArtLayer cloneClipArtLayer(ClipArtLayer layer) throws JSONException {
        // Built from the original's saved configuration, then given a new id so findLayerByTag can
        // tell the two apart.
        ClipArtLayer clonedLayer = new ClipArtLayer(this, null, layer.getSavedConfiguration(), (Layer.LayerListener) activity);
        clonedLayer.generateId();
        // The bitmap is copied as mutable, so changing the clone's pixels leaves the original
        // untouched.
        clonedLayer.bitmap = layer.bitmap.copy(layer.bitmap.getConfig(), true);
        clonedLayer.getImageView().setImageBitmap(clonedLayer.bitmap);
        return clonedLayer;
    }

    public ImageLayer cloneImageLayer(ImageLayer layer) throws JSONException {
        // The copied bitmap goes into the constructor, so the clone never shares pixel data with
        // the source layer.
        ImageLayer clonedLayer = new ImageLayer(this, null, layer.getSavedConfiguration(), layer.bitmap.copy(layer.bitmap.getConfig(), true), (Layer.LayerListener) activity);
        clonedLayer.generateId();
        clonedLayer.getImageView().setImageBitmap(clonedLayer.bitmap);
        return clonedLayer;
    }

    public Layer cloneLayer(Layer layer) {
        Layer clonedLayer = null;
        try {
            // CharacterLayer is tested before TextLayer because a CharacterLayer is also a
            // TextLayer, as cloneCharacterLayer's return type shows; the reverse order would clone
            // it as plain text.
            if (layer instanceof CharacterLayer) {
                clonedLayer = cloneCharacterLayer((CharacterLayer) layer);
            } else if (layer instanceof TextLayer) {
                clonedLayer = cloneTextLayer((TextLayer) layer);
            } else if (layer instanceof ClipArtLayer) {
                clonedLayer = cloneClipArtLayer((ClipArtLayer) layer);
            } else if (layer instanceof ImageLayer) {
                clonedLayer = cloneImageLayer((ImageLayer) layer);
            }
            // Returns null for layer types not listed above.
            if (clonedLayer == null)
                return null;
            Point pos = clonedLayer.getPosition();
            // The clone is shifted 50 px up and left so it doesn't cover the original, clamped at
            // 0: (30, 200) becomes (0, 150). A coordinate that is already 0 or negative is left
            // unchanged.
            int x = pos.x;
            if (x > 0) {
                x -= 50;
                if (x < 0)
                    x = 0;
            }
            int y = pos.y;
            if (y > 0) {
                y -= 50;
                if (y < 0)
                    y = 0;
            }
            clonedLayer.setPosition(new Point(x, y));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clonedLayer;

    }

    public TextLayer cloneTextLayer(TextLayer layer) throws JSONException {
        TextLayer clonedLayer = new TextLayer(this, null, layer.getSavedConfiguration(), (Layer.LayerListener) activity);
        clonedLayer.generateId();
        return clonedLayer;
    }

    public TextLayer cloneCharacterLayer(CharacterLayer layer) throws JSONException {
        // Returned as TextLayer, which CharacterLayer extends.
        CharacterLayer clonedLayer = new CharacterLayer(this, null, layer.getSavedConfiguration(), (Layer.LayerListener) activity);
        clonedLayer.generateId();
        return clonedLayer;
    }

    public File getSaveFile(long id) {
        // Chooses the directory from fromDraftTemplate, not isWorkInProgress, and names the file
        // by the given id.
        if (fromDraftTemplate) {
            return new File(FileSystem.getDraftWorksDirectory(), id + "");
        } else {
            return new File(FileSystem.getMyWorksDirectory(), id + "");
        }
    }

    protected void setBackgroundColor(int color) {
        // Setting a plain color clears any background pattern.
        backgroundColor = color;
        backgroundPattern = null;
        logDebug("onOK : " + color);
        layerContainer.setBackgroundColor(backgroundColor);
    }

    public void saveState(Bundle outState) {
        try {
            // Stored under "editorConfiguration"; a JSON failure is only logged, and the Bundle is
            // then left without the key.
            outState.putString("editorConfiguration", toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logDebug(String log) {
        Utils.logEvent(getClass().getSimpleName(), log);
    }

    public void dispatchViewClick(View v) {
        // Overlay option clicks go to the selected layer and are ignored when none is selected.
        if (selectedLayer != null)
            selectedLayer.handleOptionClick(v);
    }

    public void exportWithScale(FileIconLoader.IconCallback callback) {
        // An empty editor reports failure and produces no bitmap.
        if (layers.size() == 0) {
            callback.onFailure();
            return;
        }
        Bitmap scaledBitmap = null;
        try {
            int width = layerContainer.getWidth();
            int height = layerContainer.getHeight();

            // The scale comes from FileIconLoader.computeScale applied to the container's own
            // size; the canvas is then scaled by the same factor so the whole container fits the
            // new bitmap.
            float scaleFactor = (float) FileIconLoader.computeScale(width,height, new Size(width, height));
            float scaledWidth = width * scaleFactor;
            float scaledHeight = height * scaleFactor;

            Bitmap renderedBitmap = Bitmap.createBitmap((int) scaledWidth, (int) scaledHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(renderedBitmap);
            layerContainer.layout(0, 0, width, height);
            canvas.scale(scaleFactor, scaleFactor);
            layerContainer.draw(canvas);

            logDebug(" ~~~~~~~~~~\n" +
                    " - scalingFactor : " + scaleFactor);
            logDebug("original Size : " + width + ", " + height);
            logDebug("scaled Size : " + scaledWidth + ", " + scaledHeight);
            logDebug(" ~~~~~~~~~~\n" + "\n" +
                    " exportWithScale - done : ");
            scaledBitmap = renderedBitmap;
        } catch (Error e) {
            logDebug("using backup exportAsBitmap due to Error : " + e);
            e.printStackTrace();
        } catch (Exception e) {
            logDebug("using backup exportAsBitmap due to Exception : " + e);
            e.printStackTrace();
        }
        if (scaledBitmap == null) {
            scaledBitmap = exportAsBitmap();
        }
        // Whichever path produced the bitmap, it is passed through scaleTo512 before going to the
        // callback.
        Bitmap exportedBitmap = FileIconLoader.scaleTo512(scaledBitmap);

        logDebug("export and resize : " + Size.fromBitmap(scaledBitmap) + " to " + Size.fromBitmap(exportedBitmap));
        callback.onSuccess(exportedBitmap);
    }

    /**
     * Marking the editor as work in progress clears the static instance, so getInstance returns
     * null until another editor is constructed.
     */
    public void setWorkInProgress(boolean workInProgress, ExportedEditorImage image) {
        this.isWorkInProgress = workInProgress;
        if (isWorkInProgress) {
            // See the comment above the method.
            instance = null;
        }
        // A non-null image moves the session onto that image's id, and with it the save directory.
        if (image != null)
            sessionTime = image.getId();
    }

    public boolean saveAsEditable(ExportedEditorImage image) {
        logDebug("saveAsEditableExportedEditorImage : " + isSaving);
        try {
            isSaving = true;
            // The image id becomes the session time, so the directory below is named after the
            // image, under drafts or works depending on isWorkInProgress.
            this.sessionTime = image.getId();
            File saveDirectory = getSaveDirectory();
            // An existing directory is passed to FileSystem.deleteFile with false, while a missing
            // one is created along with its parents.
            if (saveDirectory.exists()) {
                FileSystem.deleteFile(saveDirectory, false);
            } else {
                saveDirectory.mkdirs();
            }
            JSONObject json = toSaveJson();
            logDebug("saveAsEditableExportedEditorImage config : " + json.toString(2));
            File configFile = new File(saveDirectory, "config.dat");
            // The JSON text is passed through TextNormalizer before being written to config.dat.
            String configString = TextNormalizer.normalizeText(json.toString());
            isSaving = false;
            // The image base name goes into uniqueId.dat, and that write's result is ignored; only
            // the config write decides the return value.
            Utils.writeStringToFile(new File(saveDirectory, "uniqueId.dat").getAbsolutePath(), image.getBaseName());
            return Utils.writeStringToFile(configFile.getAbsolutePath(), configString);
        } catch (Exception e) {
            isSaving = false;
            return false;
        }
    }

    public void addLayerAt(Layer layer, int indexBefore) {
        logDebug("addLayer (" + indexBefore + ") : (" + layers.size() + ") " + (layers.size() - indexBefore));
        // List index and child-view index move together, so both orders stay equal; indexBefore
        // must be between 0 and size, or ArrayList.add throws IndexOutOfBoundsException.
        layers.add(indexBefore, layer);
        layerContainer.addView(layer.getContainer(), indexBefore);
    }

    protected void updateRootSize(Size size) {
        this.editorSize = size;
        rootLayoutParams.width = size.getWidth();
        // Resizes the zoom layout itself by changing the shared layout params in place.
        rootLayoutParams.height = size.getHeight();

        logDebug("updateRootViewSize " + size.getHeight() + "," + getMaxSize().getHeight() + " ,, " + (size.getHeight() < getMaxSize().getHeight() - 200));
        // Canvases shorter than the max height minus 350 px are centered; taller ones stick to the
        // top. With a max height of 1600, a 1080 px canvas is centered and a 1300 px one goes to
        // the top.
        if (size.getHeight() < getMaxSize().getHeight() - 350) {
            logDebug("Setting to CENTER ");
            rootLayoutParams.gravity = Gravity.CENTER;
        } else {
            logDebug("Setting to CENTER Gravity.TOP|Gravity.CENTER_HORIZONTAL");
            rootLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        zoomLayout.setLayoutParams(rootLayoutParams);
    }

    protected void setAspectRatio(String key) {
        logDebug("setSelectedAspectRatio : " + key);
        this.aspectRatio = key;
        Size marginSize = getMaxSize();
        double baseWidth;
        double baseHeight;
        // Every key takes the default branch: a square whose side is the smaller max dimension, so
        // 1080x1600 gives 1080x1080.
        switch (key) {
            default:
                if (marginSize.getHeight() > marginSize.getWidth()) {
                    baseWidth = marginSize.getWidth();
                    baseHeight = marginSize.getWidth();
                } else {
                    baseWidth = marginSize.getHeight();
                    baseHeight = marginSize.getHeight();
                }
        }
        Size size = new Size(baseWidth, baseHeight);
        // Scales down only when a side is larger than the max size.
        if (baseWidth > marginSize.getWidth() || baseHeight > marginSize.getHeight()) {
            size = FileIconLoader.getScaledSize(new Size(baseWidth, baseHeight), marginSize);
        }
        updateRootSize(size);
    }

    public int getPackId() {
        return packId;
    }

    public void setAnimationRepeatCount(int animationRepeatCount) {
        this.animationRepeatCount = animationRepeatCount;
    }

    public void addLayer(Layer layer) {
        // Appends at the end, which puts the new layer above all existing ones.
        addLayerAt(layer, layers.size());
    }

    public int indexOfLayer(Layer layer) {
        return layers.indexOf(layer);
    }

    public long getBaseId() {
        return baseId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setAnimationLastFrameDelay(int animationLastFrameDelay) {
        this.animationLastFrameDelay = animationLastFrameDelay;
    }

    protected void applyLayoutType() {
        if (layoutType != null) {
            // A null layout type adds no layers.
            layoutType.layoutInto(this);
        }
    }

    public void removeLayer(Layer layer) {
        // Removes both the list entry and the child view, keeping them in step.
        layers.remove(layer);
        layerContainer.removeView(layer.getContainer());
    }

    public Layer findLayerByTag(int tag) {
        for (Layer layer : layers) {
            // Returns the first layer whose id equals the tag, or null when none match.
            if (layer.getId() == tag) {
                return layer;
            }
        }
        return null;
    }

    protected void addBaseBitmapAsLayerIfRequired() {
        // Only CUSTOM sizes get a base image layer, built from the enum constant's label and
        // backgroundBitmap and stretched to the canvas size.
        if (sizeType == SizeType.CUSTOM) {
            logDebug("addBaseBitmapAsLayerIfRequired : " + sizeType.label);
            ImageLayer baseBitmapLayer = new ImageLayer(this, sizeType.label, sizeType.backgroundBitmap, (Layer.LayerListener) activity);
            addLayer(baseBitmapLayer);
            logDebug("Setting size of base Layer : " + getEditorSize());
            baseBitmapLayer.setSize(getEditorSize());
        }
    }

    public void selectLayer(final Layer l) {
        // Deselecting first resets every layer, so only the loop below decides which layers end up
        // dimmed.
        deselectLayer();
        selectedLayer = l;
        selectedLayer.setSelected(true);
        addLayerPanel.setVisibility(View.INVISIBLE);
        // All other layers become unclickable at half opacity, and the chosen layer is then
        // restored to full opacity and clickable.
        for (Layer o : layers) {
            if (o != null) {

                o.getContainer().setClickable(false);
                o.getContainer().setAlpha(0.5F);
            }
        }
        l.getContainer().setClickable(true);
        l.getContainer().setAlpha(1.0F);
        // onLayerReady runs after 100 ms, and only if the layer is still selected, so a quick
        // deselect within that time skips it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    if (l != null && l.isSelected)
                        l.onLayerReady();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
        // The overlay is shown before showOverlayForSelected, which can hide it again when no
        // option applies to this layer type.
        overlayPanel.setVisibility(View.VISIBLE);
        showOverlayForSelected();
    }

    protected void setupContainer() {
        zoomLayout.setClipChildren(true);
        zoomLayout.setClipToPadding(true);
        rootLayoutParams = (FrameLayout.LayoutParams) zoomLayout.getLayoutParams();
        // An ImageFormat decides the aspect ratio when present; otherwise the size type does.
        // LANDSCAPE goes through setAspectRatio, which makes a square.
        if (imageFormat != null) {
            imageFormat.applyAspectRatio(this);
        } else if (sizeType == SizeType.LANDSCAPE) {
            setAspectRatio("4:3");
        } else if (sizeType == SizeType.CUSTOM) {
            // Set as Base resource size if the aspect ratio is not fixed
            Size baseBitmapSize = FileIconLoader.getScaledSize(sizeType.backgroundBitmap, new Size(zoomLayout.getWidth(), zoomLayout.getHeight()));

            editorSize = baseBitmapSize;
            if (editorSize.getHeight() < getMaxSize().getHeight() - 350) {
                rootLayoutParams.gravity = Gravity.CENTER;
            } else {
                rootLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            rootLayoutParams.width = baseBitmapSize.width;
            rootLayoutParams.height = baseBitmapSize.height;
            zoomLayout.setLayoutParams(rootLayoutParams);
        } else if (sizeType == SizeType.PORTRAIT) {
            // PORTRAIT uses the zoom layout's current width and height unchanged.
            updateRootSize(new Size(zoomLayout.getWidth(), zoomLayout.getHeight()));
        }
        // A motion-up on the zoom layout clears the selection.
        zoomLayout.setOnMotionEventUpListener(new DeselectListener());
    }

    protected void setupAddPanel() {
        addLayerPanel = new LinearLayout(activity);
        // Centered inside parentContainer, with buttons added in order: text, image, emoticon,
        // clip art, then export.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addLayerPanel.setLayoutParams(layoutParams);
        addLayerButtons();
        addExportButton();
        parentContainer.addView(addLayerPanel);

        // Ensure it is visible initially
        addLayerPanel.setVisibility(View.VISIBLE);
    }

    protected void setupOverlayButtons() {
        overlayPanel.findViewById(R.id.imgCloseFloatingOverlayLayerButtonPanel).setOnClickListener(new OverlayCloseListener());
        LayerThumbnailListener listener = new LayerThumbnailListener();
        LinearLayout panelIcons = (LinearLayout) overlayPanel.getChildAt(0);
        // Only icons with a tag get the click listener; showOverlayForSelected uses those same
        // tags to decide which icons to show.
        for (int i = 0; i < panelIcons.getChildCount(); i++) {
            if (panelIcons.getChildAt(i).getTag() != null)
                panelIcons.getChildAt(i).setOnClickListener(listener);
        }
        // Dragging the header moves the whole overlay panel.
        overlayPanel.findViewById(R.id.tvFloatingOverlayLayerButtonPanelHeader).setOnTouchListener(new OverlayDragListener());
    }

    public void hideOverlay() {
        overlayPanel.setVisibility(View.GONE);
    }

    public void showOverlayForSelected() {
        // Does nothing when no layer is selected.
        if (selectedLayer != null) {
            LinearLayout panelIcons = (LinearLayout) overlayPanel.getChildAt(0);
            boolean atleastOneEnabled = false;
            for (int i = 0; i < panelIcons.getChildCount(); i++) {
                Object tag = panelIcons.getChildAt(i).getTag();
                if (tag != null) {
                    // An icon is shown when its tag text contains the selected layer's simple
                    // class name: a tag containing "ImageLayer" is shown for an ImageLayer and
                    // hidden for a TextLayer.
                    if (tag.toString().indexOf(selectedLayer.getClass().getSimpleName()) == -1) {
                        panelIcons.getChildAt(i).setVisibility(View.GONE);
                    } else {
                        panelIcons.getChildAt(i).setVisibility(View.VISIBLE);
                        atleastOneEnabled = true;
                    }
                }
            }
            // Without any visible icon the overlay is hidden rather than positioned.
            if (atleastOneEnabled) {
                positionOverlay();
            } else {
                overlayPanel.setVisibility(View.GONE);
            }
        }
    }

    public void positionOverlay() {
        try {
            Rect layerLocationRect = new Rect();
            selectedLayer.getContentView().getGlobalVisibleRect(layerLocationRect);
            int viewTop = layerLocationRect.top;
            // Space to the right and below the layer in screen pixels: the right side uses the
            // layer's position, and the bottom uses the top of the content's visible rectangle.
            int viewRight = FbbApplication.getDisplayMetrics().widthPixels - (selectedLayer.getPosition().x + selectedLayer.getSize().width);
            int viewBottom = FbbApplication.getDisplayMetrics().heightPixels - (selectedLayer.getSize().height + viewTop);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) overlayPanel.getLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The vertical room the panel needs: 310 dp for text layers, 300 dp for the others.
            int requiredTopSpace = selectedLayer instanceof TextLayer ? Utils.dpToPx(getContext(), 310) : Utils.dpToPx(getContext(), 300);
            // Placement order: below the layer if it fits, otherwise above it, 5 px clear,
            // otherwise pinned 5 px from the top.
            if (viewBottom > requiredTopSpace) {
                layoutParams.topMargin = viewTop + selectedLayer.getSize().height;
                layoutParams.leftMargin = selectedLayer.getPosition().x;
            } else if (viewTop > requiredTopSpace) {
                layoutParams.topMargin = viewTop - (requiredTopSpace) - 5;
                layoutParams.leftMargin = selectedLayer.getPosition().x;
            } else {
                layoutParams.topMargin = 5;
                int requiredTopOptionsSpace = Utils.dpToPx(getContext(), 120);
                if (viewRight > requiredTopOptionsSpace) {
                    // When pinned to the top, the panel sits 120 dp plus 20 px from the right
                    // screen edge if the layer leaves that much room on its right, otherwise at
                    // the left edge.
                    layoutParams.leftMargin = FbbApplication.getDisplayMetrics().widthPixels - (requiredTopOptionsSpace) - 20;
                } else {
                    layoutParams.leftMargin = 0;

                }
            }
            overlayPanel.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void addLayerButtons() {
        addTextButton();
        addImageButton();
        addEmoticonButton();
        addClipArtButton();
    }

    protected void addTextButton() {
        View layerButton = LayoutInflater.from(context)
                .inflate(R.layout.partial_ll_editor_add_layer_button_text, null);
        addLayerPanel.addView(layerButton);
        layerButton.setOnClickListener(new TextButtonListener());
    }

    protected void addImageButton() {
        View layerButton = LayoutInflater.from(context)
                .inflate(R.layout.partial_ll_editor_add_layer_button_image, null);
        addLayerPanel.addView(layerButton);
        layerButton.setOnClickListener(new ImageButtonListener());
    }

    protected void addEmoticonButton() {
        View layerButton = LayoutInflater.from(context)
                .inflate(R.layout.partial_ll_editor_add_layer_button_emoticon, null);
        addLayerPanel.addView(layerButton);
        layerButton.setOnClickListener(new EmoticonButtonListener());
    }

    protected void addClipArtButton() {
        View layerButton = LayoutInflater.from(context)
                .inflate(R.layout.partial_ll_editor_add_layer_button_clip_art, null);
        addLayerPanel.addView(layerButton);
        layerButton.setOnClickListener(new ClipArtButtonListener());
    }

    protected void addExportButton() {
        exportButton = LayoutInflater.from(context)
                .inflate(R.layout.partial_ll_editor_export_button, null);
        addLayerPanel.addView(exportButton);
        exportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSaveDialog();
            }
        });
    }

    protected void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle(R.string.editorStringItem_SaveStickerTitle);
        builder.setMessage(R.string.editorStringItem_SaveStickerDescription);
        builder.setPositiveButton(R.string.editorStringItem_Save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Save hands export to the listener; Cancel has an empty handler, so the dialog
                // simply closes.
                actionListener.onExport();
            }
        });
        builder.setNegativeButton(R.string.editorStringItem_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();

    }

    protected void applyBackground() {
        try {
            // Color.TRANSPARENT, which is 0, maps to "transparent"; any other color is converted
            // to its string form.
            String background = backgroundColor == Color.TRANSPARENT ? "transparent" : backgroundColor == 0 ? "default" :
                    Utils.colorDrawableToString(new ColorDrawable(backgroundColor));
            if (background == "transparent") {
                // Transparent mode gets its own drawable, and every other color gets the card
                // background.
                zoomLayout.setBackgroundResource(R.drawable.bg_editor_in_transparent_mode);
            } else {
                zoomLayout.setBackgroundResource(R.drawable.bg_card_material_normal);
            }
            // A 1 dp padding keeps the background visible as a border around the canvas.
            int borderPadding = Utils.dpToPx(activity, 1);
            zoomLayout.setPadding(borderPadding, borderPadding, borderPadding, borderPadding);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isAnimationPreviewVisible() {
        // A preview view that was never set counts as not visible.
        return animationPreviewView != null && animationPreviewView.getVisibility() != View.GONE;
    }

    public ArrayList<Layer> getLayers() {
        return layers;
    }

    public ArrayList<Layer> getLayersSortedByZ() {
        // Sorts a copy, so the editing and stacking order in layers stays unchanged.
        ArrayList<Layer> sortedLayers = new ArrayList<>();
        for (Layer l : layers) {
            sortedLayers.add(l);
        }
        Collections.sort(sortedLayers, new Comparator<Layer>() {
            @Override
            public int compare(Layer o1, Layer o2) {
                // Ascending by animation index: indices 3, 1, 2 come out in the order 1, 2, 3.
                return o1.getAnimationIndex() - o2.getAnimationIndex();
            }
        });
        return sortedLayers;
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    public enum SizeType {
        PORTRAIT, LANDSCAPE, CUSTOM;
        /**
         * Fields on enum constants are shared by every editor in the process; the CUSTOM branches
         * read backgroundBitmap and label, which must be set before construction.
         */
        public Bitmap backgroundBitmap;
        public String label;

        public static SizeType fromName(String name) {
            // Unknown names return null; unlike LayoutType.fromName there is no null check, and a
            // switch on a null String throws NullPointerException.
            switch (name) {
                case "PORTRAIT":
                    return PORTRAIT;
                case "LANDSCAPE":
                    return LANDSCAPE;
                case "CUSTOM":
                    return CUSTOM;
                default:
                    return null;
            }
        }
        @Override
        public String toString() {
            // Names are already uppercase, so this returns the same text fromName accepts.
            return this.name().toUpperCase();
        }
    }

    public enum LayoutType {
        P, P_1X_1X, P_1X_1X_1X, L, L_2X;

        public static LayoutType fromName(String name) {
            // A null name returns null before the switch, which would otherwise throw.
            if (name == null) {
                return null;
            }
            switch (name) {
                case "P":
                    return P;
                case "P_1X_1X":
                    return P_1X_1X;
                case "P_1X_1X_1X":
                    return P_1X_1X_1X;
                case "L":
                    return L;
                case "L_2X":
                    return L_2X;
                default:
                    return null;
            }
        }

        public static Bitmap createBackgroundBitmap(LayerEditor editor) {
            // Always returns null, so the partition layers below are built without a bitmap.
            return null;
        }

        public void layoutInto(LayerEditor editor) {
            Size largeSize = editor.getEditorSize();
            ImageLayer layer;
            // P and L have no case and add nothing; the other types split the canvas into equal
            // slots that share one padded size.
            switch (this) {
                case P_1X_1X: {
                    // Two stacked halves: a 1080x1080 canvas gives 1080x540 slots at y 0 and 540.
                    Size partitionSize = new Size(largeSize.getWidth(), largeSize.getHeight() / 2);
                    layer = new ImageLayer(editor, null, createBackgroundBitmap(editor), (Layer.LayerListener) editor.activity);
                    Size size = layer.getPaddedSize(partitionSize);
                    layer.setSize(size);
                    layer.setPosition(new Point(0, 0));

                    ImageLayer layer2 = new ImageLayer(editor, null, createBackgroundBitmap(editor), (Layer.LayerListener) editor.activity);
                    layer2.setSize(size);
                    layer2.setPosition(new Point(0, partitionSize.getHeight()));

                    editor.addLayer(layer);
                    editor.addLayer(layer2);
                    break;
                }
                case P_1X_1X_1X: {
                    // Three stacked thirds: a 1080x1080 canvas gives 1080x360 slots at y 0, 360
                    // and 720.
                    Size partitionSize = new Size(largeSize.getWidth(), largeSize.getHeight() / 3);
                    layer = new ImageLayer(editor, null, createBackgroundBitmap(editor), (Layer.LayerListener) editor.activity);
                    Size size = layer.getPaddedSize(partitionSize);
                    layer.setSize(size);
                    layer.setPosition(new Point(0, 0));

                    ImageLayer layer2 = new ImageLayer(editor, null, createBackgroundBitmap(editor), (Layer.LayerListener) editor.activity);
                    layer2.setSize(size);
                    layer2.setPosition(new Point(0, partitionSize.getHeight()));

                    ImageLayer layer3 = new ImageLayer(editor, null, createBackgroundBitmap(editor), (Layer.LayerListener) editor.activity);
                    layer3.setSize(size);
                    layer3.setPosition(new Point(0, partitionSize.getHeight() * 2));

                    editor.addLayer(layer);
                    editor.addLayer(layer2);
                    editor.addLayer(layer3);
                    break;
                }
                case L_2X: {
                    // Two side-by-side halves: a 1080x1080 canvas gives 540x1080 slots at x 0 and
                    // 540.
                    Size partitionSize = new Size(largeSize.getWidth() / 2, largeSize.getHeight());
                    layer = new ImageLayer(editor, null, createBackgroundBitmap(editor), (Layer.LayerListener) editor.activity);
                    Size size = layer.getPaddedSize(partitionSize);
                    layer.setSize(size);
                    layer.setPosition(new Point(0, 0));

                    ImageLayer layer2 = new ImageLayer(editor, null, createBackgroundBitmap(editor), (Layer.LayerListener) editor.activity);
                    layer2.setSize(size);
                    layer2.setPosition(new Point(partitionSize.getWidth(), 0));

                    editor.addLayer(layer);
                    editor.addLayer(layer2);

                    break;
                }
            }
        }

        @Override
        public String toString() {
            return this.name().toUpperCase();
        }
    }

    /*
        Listeners
     */
    class OverlayDragListener implements View.OnTouchListener {
        FrameLayout.LayoutParams dragParams;
        private int startLeftMargin;
        private int startTopMargin;
        private float touchStartX;
        private float touchStartY;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On touch down, the panel's starting margins and the raw screen touch point
                    // are recorded.
                    dragParams = (FrameLayout.LayoutParams) overlayPanel.getLayoutParams();
                    startLeftMargin = dragParams.leftMargin;
                    startTopMargin = dragParams.topMargin;
                    touchStartX = motionEvent.getRawX();
                    touchStartY = motionEvent.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Offsets use raw screen coordinates, so moving the panel under the finger
                    // doesn't change them: down at x 100 with margin 40, then moved to x 160,
                    // gives margin 100.
                    int dy = (int) (motionEvent.getRawY() - touchStartY);
                    int dx = (int) (motionEvent.getRawX() - touchStartX);

                    dragParams.leftMargin = startLeftMargin + dx;
                    dragParams.topMargin = startTopMargin + dy;
                    overlayPanel.setLayoutParams(dragParams);
                    return true;

            }

            // Other actions, cancel included, are left unhandled.
            return false;
        }
    }

    public interface AddLayerListener {
        void onAddText();

        void onAddImage();

        void onAddEmoticon();

        void onAddClipArt();

        void onExport();
    }

    public static class ScaleHelper {
        /**
         * Static and shared by all editors; both start at 1.0, so scaling changes nothing until a
         * restore calls updateScaleFactors.
         */
        static double scaleY = 1.0f;
        static double scaleX = 1.0f;

        public static int toScaledWidth(int width) {
            // Results are truncated toward zero: 333 at factor 1.5 gives 499.
            return (int) (width * scaleX);
        }

        public static int toScaledHeight(int height) {
            return (int) (height * scaleY);
        }

        public static Size scaleSize(Size size) {
            return new Size(toScaledWidth(size.getWidth()), toScaledHeight(size.getHeight()));
        }

        private static void updateScaleFactors(LayerEditor editor, Size size) {
            Size marginSize = editor.getMaxSize();
            // Each factor is max size divided by saved size, and the smaller one is kept for both
            // axes, so the restored canvas keeps its aspect ratio and fits inside maxSize.
            scaleX = (double) marginSize.getWidth() * 1.0 / (double) size.getWidth();
            scaleY = (double) marginSize.getHeight() * 1.0 / (double) size.getHeight();
            scaleX = Math.min(scaleX, scaleY);
            scaleY = scaleX;
        }
    }

    class TextButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            actionListener.onAddText();
        }
    }

    class ImageButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            actionListener.onAddImage();
        }
    }

    class EmoticonButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            actionListener.onAddEmoticon();

        }
    }

    class ClipArtButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            actionListener.onAddClipArt();

        }
    }

    class DeselectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            deselectLayer();
        }
    }

    class LayerThumbnailListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // The tapped icon shrinks and stops accepting clicks until the posted runnable runs,
            // which blocks repeat taps in the meantime.
            v.setClickable(false);
            v.setScaleX(0.9F);
            v.setScaleY(0.9F);
            v.post(new Runnable() {
                @Override
                public void run() {
                    // The click reaches the selected layer on the next message-loop pass, after
                    // which the icon's size and clickability are restored.
                    dispatchViewClick(v);
                    v.setClickable(true);
                    v.setScaleX(1.0F);
                    v.setScaleY(1.0F);
                }

            });
        }
    }

    class OverlayCloseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideOverlay();
        }
    }

}
