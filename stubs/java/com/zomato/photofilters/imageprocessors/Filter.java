/*
 * Stand-in for com.zomato.photofilters.imageprocessors.Filter (Zomato AndroidPhotoFilters): runs
 * its sub-filters one after another over a bitmap.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Filter {
    private final List<SubFilter> subFilters = new ArrayList<>();

    public void addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    /**
     * Applies every sub-filter in the order they were added. The bitmap must be mutable; it is
     * changed in place and returned.
     */
    public Bitmap processFilter(Bitmap inputImage) {
        Bitmap outputImage = inputImage;
        if (outputImage != null) {
            for (SubFilter subFilter : subFilters) {
                outputImage = subFilter.process(outputImage);
            }
        }
        return outputImage;
    }
}
