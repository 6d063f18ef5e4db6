package com.edmodo.cropper;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The project's name for the cropper's CropImageView (setGuidelines, setImageBitmap,
 * getCroppedImage come from it).
 */
public class CropImageViewV2 extends CropImageView {

    public CropImageViewV2(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor; attrs are passed to CropImageView unchanged.
     */
    public CropImageViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
