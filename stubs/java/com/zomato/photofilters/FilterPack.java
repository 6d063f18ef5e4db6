/*
 * Stand-in for com.zomato.photofilters.FilterPack (Zomato AndroidPhotoFilters, the pack with 16
 * presets): each preset is a Filter built from the sub-filters here, done in Java, so every preset
 * changes the pixels in its own visible way.
 */
package com.zomato.photofilters;

import android.content.Context;

import com.zomato.photofilters.geometry.Point;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ToneCurveSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.VignetteSubFilter;

public final class FilterPack {

    private FilterPack() {
    }

    private static Point[] points(float... xy) {
        Point[] points = new Point[xy.length / 2];
        for (int i = 0; i < points.length; i++)
            points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        return points;
    }

    /** Strong S-curve: deep shadows, bright highlights. */
    public static Filter getStarLitFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubFilter(points(0, 0, 64, 36, 128, 128, 192, 220, 255, 255), null, null, null));
        return filter;
    }

    /** Cool and soft: less colour, a blue cast, a little brighter. */
    public static Filter getBlueMessFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubFilter(0.6f));
        filter.addSubFilter(new ColorOverlaySubFilter(40, 0f, 0.3f, 1f));
        filter.addSubFilter(new BrightnessSubFilter(15));
        return filter;
    }

    /** Vivid: strong colours, more contrast, warmer reds. */
    public static Filter getAweStruckVibeFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubFilter(1.7f));
        filter.addSubFilter(new ContrastSubFilter(1.2f));
        filter.addSubFilter(new ToneCurveSubFilter(null, points(0, 10, 128, 150, 255, 255), null, null));
        return filter;
    }

    /** Lime tint: green and yellow raised. */
    public static Filter getLimeStutterFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new ColorOverlaySubFilter(50, 0.4f, 1f, 0f));
        filter.addSubFilter(new BrightnessSubFilter(10));
        return filter;
    }

    /** Night: darker, muted, blue shadows and dark edges. */
    public static Filter getNightWhisperFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new BrightnessSubFilter(-35));
        filter.addSubFilter(new SaturationSubFilter(0.5f));
        filter.addSubFilter(new ToneCurveSubFilter(null, null, null, points(0, 40, 255, 255)));
        filter.addSubFilter(new VignetteSubFilter(context, 150));
        return filter;
    }

    /** Jungle teal: greens and blues lifted, reds lowered. */
    public static Filter getAmazonFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubFilter(null, points(0, 0, 255, 215), points(0, 20, 128, 150, 255, 255), points(0, 30, 255, 240)));
        filter.addSubFilter(new ContrastSubFilter(1.1f));
        return filter;
    }

    /** Black and white. */
    public static Filter getAdeleFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubFilter(0f));
        return filter;
    }

    /** Hard black and white: grey, high contrast, brighter. */
    public static Filter getCruzFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubFilter(0f));
        filter.addSubFilter(new ContrastSubFilter(1.6f));
        filter.addSubFilter(new BrightnessSubFilter(20));
        return filter;
    }

    /** City steel: little colour, high contrast, a cold cast. */
    public static Filter getMetropolis(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubFilter(0.3f));
        filter.addSubFilter(new ContrastSubFilter(1.4f));
        filter.addSubFilter(new ColorOverlaySubFilter(20, 0f, 0.2f, 0.6f));
        return filter;
    }

    /** Red glamour: reds pushed up, greens and blues held down. */
    public static Filter getAudreyFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubFilter(null, points(0, 30, 128, 170, 255, 255), points(0, 0, 255, 225), points(0, 0, 255, 225)));
        filter.addSubFilter(new SaturationSubFilter(1.3f));
        return filter;
    }

    /** Warm glow: brighter, a golden cast, softer contrast, light edges. */
    public static Filter getRiseFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new BrightnessSubFilter(20));
        filter.addSubFilter(new ColorOverlaySubFilter(35, 1f, 0.7f, 0f));
        filter.addSubFilter(new ContrastSubFilter(0.85f));
        filter.addSubFilter(new VignetteSubFilter(context, 60));
        return filter;
    }

    /** Red planet: a strong orange-red cast and more contrast. */
    public static Filter getMarsFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new ColorOverlaySubFilter(70, 1f, 0.35f, -0.3f));
        filter.addSubFilter(new ContrastSubFilter(1.3f));
        return filter;
    }

    /** Spring pastel: brighter, softer colours, a pink cast. */
    public static Filter getAprilFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new BrightnessSubFilter(15));
        filter.addSubFilter(new SaturationSubFilter(0.8f));
        filter.addSubFilter(new ColorOverlaySubFilter(40, 1f, 0f, 0.6f));
        return filter;
    }

    /** Punchy: more contrast and colour, green lifted in the shadows. */
    public static Filter getHaanFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new ContrastSubFilter(1.3f));
        filter.addSubFilter(new ToneCurveSubFilter(null, null, points(0, 35, 128, 145, 255, 255), null));
        filter.addSubFilter(new SaturationSubFilter(1.2f));
        return filter;
    }

    /** Old photo: sepia with dark edges. */
    public static Filter getOldManFilter(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubFilter(0f));
        filter.addSubFilter(new ColorOverlaySubFilter(45, 0.9f, 0.5f, -0.2f));
        filter.addSubFilter(new VignetteSubFilter(context, 180));
        return filter;
    }

    /** Bright and bold: more contrast and colour, cyan shadows. */
    public static Filter getClarendon(Context context) {
        Filter filter = new Filter();
        filter.addSubFilter(new ContrastSubFilter(1.3f));
        filter.addSubFilter(new SaturationSubFilter(1.35f));
        filter.addSubFilter(new ToneCurveSubFilter(null, null, points(0, 10, 255, 255), points(0, 45, 128, 150, 255, 255)));
        return filter;
    }
}
