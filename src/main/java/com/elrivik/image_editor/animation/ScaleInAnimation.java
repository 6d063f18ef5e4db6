/*
 * Layer animation named "Scale In" whose default interpolator, kept until setInterpolator replaces
 * it, is an AnticipateOvershootInterpolator that pulls back before overshooting.
 */
package com.elrivik.image_editor.animation;

import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import com.elrivik.image_editor.layer.Layer;

public class ScaleInAnimation extends NamedLayerAnimation {

    public ScaleInAnimation(Layer layer) {
        super(layer, "Scale In");
    }

    @Override
    public Interpolator createInterpolator() {
        return new AnticipateOvershootInterpolator();
    }
}
