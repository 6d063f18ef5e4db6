/*
 * Stand-in for com.zomato.photofilters.imageprocessors.subfilters.ToneCurveSubFilter (Zomato
 * AndroidPhotoFilters): maps each channel through a curve through the given control points (joined
 * by straight lines). The rgb curve is applied first, then the one of the channel; a null curve
 * leaves its channel as it is.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.geometry.Point;
import com.zomato.photofilters.imageprocessors.ImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class ToneCurveSubFilter implements SubFilter {
    private final int[] red;
    private final int[] green;
    private final int[] blue;

    public ToneCurveSubFilter(Point[] rgbKnots, Point[] redKnots, Point[] greenKnots, Point[] blueKnots) {
        int[] rgb = curve(rgbKnots);
        red = combine(rgb, curve(redKnots));
        green = combine(rgb, curve(greenKnots));
        blue = combine(rgb, curve(blueKnots));
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        return ImageProcessor.applyTables(red, green, blue, inputImage);
    }

    private static int[] combine(int[] first, int[] then) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++)
            table[i] = then[first[i]];
        return table;
    }

    /**
     * The knots are sorted by x; inputs before the first or after the last knot keep that knot's
     * output.
     */
    private static int[] curve(Point[] knots) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            if (knots == null || knots.length == 0) {
                table[i] = i;
                continue;
            }
            Point prev = knots[0];
            float out = prev.y;
            for (Point knot : knots) {
                if (i <= knot.x) {
                    // Knots are joined by straight lines here, while the library's
                    // ToneCurveSubFilter fits a smooth Bezier spline through them.
                    out = knot.x == prev.x ? knot.y
                            : prev.y + (knot.y - prev.y) * (i - prev.x) / (knot.x - prev.x);
                    break;
                }
                prev = knot;
                out = knot.y;
            }
            table[i] = Math.max(0, Math.min(255, Math.round(out)));
        }
        return table;
    }
}
