/*
 * Layer animation named "Fade In" whose default interpolator, used until setInterpolator supplies
 * another, is an AccelerateDecelerateInterpolator.
 */
package com.elrivik.image_editor.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.elrivik.image_editor.layer.Layer;

public class FadeInAnimation extends NamedLayerAnimation {

    public FadeInAnimation(Layer layer) {
        super(layer, "Fade In");
    }

    @Override
    public Interpolator createInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }

}
