/*
 * Preset named "Custom" whose default order, CUSTOM, makes applyOrder return without touching any
 * layer's animation delay.
 */
package com.elrivik.image_editor.animation;

import com.elrivik.image_editor.layer.LayerEditor;

public class CustomAnimationPreset extends EditorAnimationPreset {

    public CustomAnimationPreset(LayerEditor document) {
        super(document, "Custom");
    }

    @Override
    protected PresetOrderType defaultOrder() {
        return PresetOrderType.CUSTOM;
    }

}
