/*
 * Stand-in for the support library's
 * android.support.v4.view.animation.LinearOutSlowInInterpolator: Material's decelerating curve
 * (linear out, slow in), the cubic Bezier with control points (0, 0, 0.2, 1), handed to the
 * framework's PathInterpolator.
 */
package android.support.v4.view.animation;

import android.view.animation.PathInterpolator;

public class LinearOutSlowInInterpolator extends PathInterpolator {

    public LinearOutSlowInInterpolator() {
        super(0f, 0f, 0.2f, 1f);
    }
}
