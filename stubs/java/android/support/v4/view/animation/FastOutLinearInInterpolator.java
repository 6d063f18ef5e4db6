/*
 * Stand-in for the support library's
 * android.support.v4.view.animation.FastOutLinearInInterpolator: Material's accelerating curve
 * (fast out, linear in), the cubic Bezier with control points (0.4, 0, 1, 1), handed to the
 * framework's PathInterpolator.
 */
package android.support.v4.view.animation;

import android.view.animation.PathInterpolator;

public class FastOutLinearInInterpolator extends PathInterpolator {

    public FastOutLinearInInterpolator() {
        super(0.4f, 0f, 1f, 1f);
    }
}
