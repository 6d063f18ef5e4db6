/*
 * Stand-in for com.zomato.photofilters.imageprocessors.subfilters.SaturationSubFilter (Zomato
 * AndroidPhotoFilters): 1 keeps the colours, 0 makes them grey, above 1 makes them stronger.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.ImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class SaturationSubFilter implements SubFilter {
    private final float level;

    public SaturationSubFilter(float level) {
        this.level = level;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        return ImageProcessor.doSaturation(level, inputImage);
    }
}
