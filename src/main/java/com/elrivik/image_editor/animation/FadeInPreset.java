package com.elrivik.image_editor.animation;

import com.elrivik.image_editor.layer.LayerEditor;

/**
 * Animation preset that orders the layers from top to bottom
 */
public class FadeInPreset extends EditorAnimationPreset {

    public FadeInPreset(LayerEditor document) {
        super(document, "Fade In");
    }

    @Override
    protected PresetOrderType defaultOrder() {
        // Layers start one after another from the smallest y to the largest.
        return PresetOrderType.TOP_TO_BOTTOM;
    }

}
