/*
 * Layer animation named "Slide From Bottom" whose default interpolator, kept until setInterpolator
 * replaces it, is an OvershootInterpolator that passes its end and settles back.
 */
package com.elrivik.image_editor.animation;

import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.elrivik.image_editor.layer.Layer;

public class SlideFromBottomAnimation extends NamedLayerAnimation {

    public SlideFromBottomAnimation(Layer layer) {
        super(layer, "Slide From Bottom");
    }

    @Override
    public Interpolator createInterpolator() {
        return new OvershootInterpolator();
    }

}
