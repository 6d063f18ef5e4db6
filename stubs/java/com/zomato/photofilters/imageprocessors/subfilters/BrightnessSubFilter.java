/*
 * Stand-in for com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter (Zomato
 * AndroidPhotoFilters): adds a value to every channel.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.ImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class BrightnessSubFilter implements SubFilter {
    /**
     * Final here; the library class can change it via setBrightness.
     */
    private final int brightness;

    public BrightnessSubFilter(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        return ImageProcessor.doBrightness(brightness, inputImage);
    }
}
