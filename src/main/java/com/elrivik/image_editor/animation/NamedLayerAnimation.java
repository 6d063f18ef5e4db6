package com.elrivik.image_editor.animation;

import com.elrivik.image_editor.layer.Layer;

/**
 * Common base of the concrete layer animations
 */
public abstract class NamedLayerAnimation extends LayerAnimation {

    /**
     * Passes the display name through to LayerAnimation.
     */
    public NamedLayerAnimation(Layer layer, String name) {
        super(layer, name);
    }

}
