/*
 * Stand-in for com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter (Zomato
 * AndroidPhotoFilters): scales every channel around the middle grey.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.ImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class ContrastSubFilter implements SubFilter {
    /**
     * Final here; the library class can change it via setContrast.
     */
    private final float contrast;

    public ContrastSubFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        return ImageProcessor.doContrast(contrast, inputImage);
    }
}
