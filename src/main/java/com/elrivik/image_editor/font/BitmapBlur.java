/*
 * Blurs bitmaps with the Genius graphics stack blur, either as a whole mutable copy or as one
 * rectangle whose pixels are read, blurred and written back.
 */
package com.elrivik.image_editor.font;

import android.graphics.Bitmap;
import android.graphics.RectF;

import net.qiujuer.genius.graphics.Blur;

public class BitmapBlur {

    public static Bitmap blurBitmap(Bitmap src, int radius){
        Bitmap mutableBitmap = src.copy(src.getConfig(), true);
        return Blur.onStackBlur(mutableBitmap,radius);
    }

    /**
     * src must be mutable because setPixels writes into it. The rectangle is truncated to whole
     * pixels and must lie inside the bitmap.
     */
    public static Bitmap blurBitmapRegion(Bitmap src, RectF rectF, int radius) {
        int width = (int) rectF.width();
        int height = (int) rectF.height();
        int[] pixels = new int[width*height];
        src.getPixels(pixels,0,width,(int)rectF.left,(int)rectF.top,width,height);
        src.setPixels(Blur.onStackBlurPixels(pixels,width,height,radius),0,width,(int)rectF.left,(int)rectF.top,width,height);
        return src;
    }
}
