/*
 * Stand-in for com.zomato.photofilters.geometry.Point (Zomato AndroidPhotoFilters): a control point
 * of a tone curve, input x to output y, both 0..255.
 */
package com.zomato.photofilters.geometry;

public class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
