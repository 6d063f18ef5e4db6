/*
 * Layer animation named "None"; until setInterpolator supplies another, getInterpolator falls back
 * to the AccelerateDecelerateInterpolator created here.
 */
package com.elrivik.image_editor.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.elrivik.image_editor.layer.Layer;

public class NoneAnimation extends NamedLayerAnimation {

    public NoneAnimation(Layer layer) {
        super(layer, "None");
    }

    @Override
    public Interpolator createInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }

}
