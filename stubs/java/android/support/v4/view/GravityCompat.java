/*
 * Stand-in for the support library's android.support.v4.view.GravityCompat: the relative
 * gravity START, which the framework has had since API 17.
 */
package android.support.v4.view;

import android.view.Gravity;

public final class GravityCompat {

    public static final int START = Gravity.START;

    private GravityCompat() {
    }
}
