/*
 * Drives whole-document animation presets that stagger the start of each layer's animation by its
 * place in an ordering. A preset keeps its LayerEditor and display name. getOrderType returns
 * resolvedOrder when it is set and otherwise the subclass's defaultOrder, and applyOrder has that
 * PresetOrderType sort the layers before giving each one a delay from its index. Presets are saved
 * by class name: toJson writes the simple name, and fromJson maps it, or an older name, back to a
 * new subclass instance.
 */
package com.elrivik.image_editor.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.layer.Layer;
import com.elrivik.image_editor.layer.LayerEditor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EditorAnimationPreset {

    public void log(String text) {
        Utils.logEvent(getClass().getSimpleName(), new String[]{text});
    }

    public static String SLEEP_TIMEOUT_KEY = "SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF";

    public enum PresetOrderType {
        CUSTOM,
        TOP_TO_BOTTOM {

            // Puts layers with smaller y positions first; the logging is a side effect only and
            // does not affect the result.
            class TopToBottomComparator implements Comparator<Layer> {
                @Override
                public int compare(Layer first, Layer second) {
                    return compareLayers(first, second);
                }

                public int compareLayers(Layer first, Layer second) {
                    log("Diff compare : " + second.getLayerType().name() + " | " + first.getLayerType().name() + " || " + (second.getPosition().y - first.getPosition().y));
                    return first.getPosition().y - second.getPosition().y;
                }
            }

            @Override
            public ArrayList<Layer> sortLayers(LayerEditor document) {
                ArrayList<Layer> layers = document.getLayersSortedByZ();
                // Collections.sort is stable, so layers with equal y keep the Z order they had.
                // The list from getLayersSortedByZ is sorted in place and returned.
                Collections.sort(layers, new TopToBottomComparator());
                return layers;
            }
        };

        public static void log(String text) {
            Utils.logEvent("EditorAnimationOrderType", new String[]{text});
        }

        /**
         * Default behaviour, used by CUSTOM, keeps the layers in Z order; TOP_TO_BOTTOM overrides
         * it.
         */
        public ArrayList<Layer> sortLayers(LayerEditor document) {
            if (this == CUSTOM) {
                return document.getLayersSortedByZ();
            }
            return document.getLayersSortedByZ();
        }
    }

    protected int priority = 6;

    /**
     * Here we define our saved animation name
     */
    protected String displayName;
    /**
     * The ordering type
     */
    protected PresetOrderType resolvedOrder;

    LayerEditor document;

    public String getDisplayName() {
        return displayName;
    }

    public EditorAnimationPreset(LayerEditor document, String displayName) {

        log("EditorAnimationPreset : " + document);
        this.document = document;
        this.displayName = displayName;
    }

    public void applyOrder() {
        // Under CUSTOM nothing is sorted, so delays already set on the layers are kept.
        if (getOrderType() == PresetOrderType.CUSTOM) return;
        ArrayList<Layer> orderedLayers = getOrderType().sortLayers(document);
        // Each layer starts 10 later than the one before it
        int delay = -1;
        // delay starts at -1 and is raised before use, so the first layer gets 0, and four layers
        // get 0, 10, 20 and 30. Each layer's current timing mode is passed back unchanged.
        for (Layer item : orderedLayers) {
            delay += 1;
            int delayToUse = delay * 10;
            item.setAnimation(delayToUse, item.getAnimationTimingMode());
        }

    }

    public PresetOrderType getOrderType() {
        if (resolvedOrder == null) {
            return defaultOrder();
        }
        return resolvedOrder;
    }

    protected abstract PresetOrderType defaultOrder();

    /**
     * Reads only className, and each subclass answers to two names. Any other name returns null,
     * and a missing key makes getString throw JSONException. friendlyName is ignored because each
     * subclass constructor sets its own display name.
     */
    public static EditorAnimationPreset fromJson(LayerEditor document, JSONObject json) throws JSONException {
        String className = json.getString("className");
        EditorAnimationPreset preset = null;
        switch (className) {
            case "CustomEditorAnimationPreset":
            case "CustomAnimationPreset":
                preset = new CustomAnimationPreset(document);
                break;
            case "FadeInAllLayersEditorAnimationPreset":
            case "FadeInPreset":
                preset = new FadeInPreset(document);
                break;

        }
        return preset;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // The simple class name written here is one of the names fromJson matches, so a saved
        // preset reads back as itself.
        object.put("className", this.getClass().getSimpleName());
        object.put("friendlyName", this.getDisplayName());
        return object;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
