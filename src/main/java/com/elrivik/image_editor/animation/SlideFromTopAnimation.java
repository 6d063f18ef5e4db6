/*
 * Layer animation named "Slide From Top" whose default interpolator, kept until setInterpolator
 * replaces it, is an OvershootInterpolator that passes its end and settles back.
 */
package com.elrivik.image_editor.animation;

import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.elrivik.image_editor.layer.Layer;

public class SlideFromTopAnimation extends NamedLayerAnimation {

    public SlideFromTopAnimation(Layer layer) {
        super(layer, "Slide From Top");
    }

    @Override
    public Interpolator createInterpolator() {
        return new OvershootInterpolator();
    }

}
