/*
 * Stand-in for the support library's android.support.v4.view.animation.FastOutSlowInInterpolator:
 * Material's standard curve (fast out, slow in), the cubic Bezier with control points (0.4, 0,
 * 0.2, 1), handed to the framework's PathInterpolator.
 */
package android.support.v4.view.animation;

import android.view.animation.PathInterpolator;

public class FastOutSlowInInterpolator extends PathInterpolator {

    public FastOutSlowInInterpolator() {
        super(0.4f, 0f, 0.2f, 1f);
    }
}
