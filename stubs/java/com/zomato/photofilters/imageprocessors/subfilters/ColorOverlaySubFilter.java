/*
 * Stand-in for com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter (Zomato
 * AndroidPhotoFilters): tints by adding depth times a factor to each channel.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.ImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

/**
 * Unlike the library class, this stub has no getTag or setTag.
 */
public class ColorOverlaySubFilter implements SubFilter {
    private final int colorOverlayDepth;
    private final float colorOverlayRed;
    private final float colorOverlayGreen;
    private final float colorOverlayBlue;

    public ColorOverlaySubFilter(int depth, float red, float green, float blue) {
        this.colorOverlayDepth = depth;
        this.colorOverlayRed = red;
        this.colorOverlayGreen = green;
        this.colorOverlayBlue = blue;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        return ImageProcessor.doColorOverlay(colorOverlayDepth, colorOverlayRed, colorOverlayGreen,
                colorOverlayBlue, inputImage);
    }
}
