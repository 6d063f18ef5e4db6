/*
 * Layer animation named "Scale Out" whose default interpolator, kept until setInterpolator
 * replaces it, is an AnticipateOvershootInterpolator that pulls back before overshooting.
 */
package com.elrivik.image_editor.animation;

import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import com.elrivik.image_editor.layer.Layer;

public class ScaleOutAnimation extends NamedLayerAnimation {

    public ScaleOutAnimation(Layer layer) {
        super(layer, "Scale Out");
    }

    @Override
    public Interpolator createInterpolator() {
        return new AnticipateOvershootInterpolator();
    }
}
