/*
 * Stand-in for com.zomato.photofilters.imageprocessors.subfilters.VignetteSubFilter (Zomato
 * AndroidPhotoFilters): darkens the edges; alpha 0..255 is how much the corners lose.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.content.Context;
import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.ImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class VignetteSubFilter implements SubFilter {
    private final int alpha;

    /**
     * The context is ignored here, while the library's VignetteSubFilter uses it to load the
     * vignette image it draws over the bitmap.
     */
    public VignetteSubFilter(Context context, int alpha) {
        this.alpha = alpha;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        return ImageProcessor.doVignette(alpha, inputImage);
    }
}
