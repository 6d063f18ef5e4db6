package com.elrivik.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.elrivik.boilerplate.util.Utils;

/**
 * Bitmap helpers of the erase and blur editors.
 */
public class BitmapUtils {

    /**
     * Converts with the density of the context's display.
     */
    public static int dpToPx(Context context, int dp) {
        return Utils.dpToPx(context, dp);
    }

    /**
     * Decodes a bitmap resource no larger than needed and scales it to width by height.
     */
    public static Bitmap loadScaledResource(Context context, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size into options; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        int sampleSize = 1;
        // Doubles the sample size while halving once more still leaves both sides at least the
        // target. For example, 4000x3000 aimed at 1000x750 stops at 4, because 8 would give 500
        // wide. The following scale then corrects the rest.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (bitmap == null) {
            return null;
        }
        // The size is forced to width by height, so the aspect ratio is not kept.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales the bitmap up or down to the largest size that fits maxWidth by maxHeight, keeping
     * its aspect ratio. Returns null when there is no memory for it.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio keeps both sides inside the box. For example, 2000x1000 into 500x500
        // gives min(0.25, 0.5), so 500x250.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // At least 1 keeps a very thin image from rounding a side to 0, which createScaledBitmap
        // rejects.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        try {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The pixels of src with their alpha multiplied by the alpha of mask, which is stretched to
     * the size of src.
     */
    public static Bitmap applyMask(Bitmap src, Bitmap mask) {
        int width = src.getWidth();
        int height = src.getHeight();
        if (mask.getWidth() != width || mask.getHeight() != height) {
            // Stretched on each axis on its own, so the mask's aspect ratio may change.
            mask = Bitmap.createScaledBitmap(mask, width, height, true);
        }
        int[] pixels = new int[width * height];
        int[] maskPixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Both alphas are out of 255, so the product is divided once. For example, 200 * 128 /
            // 255 = 100 (integer division). Colour channels are left as they are.
            int alpha = Color.alpha(pixels[i]) * Color.alpha(maskPixels[i]) / 255;
            pixels[i] = (alpha << 24) | (pixels[i] & 0x00FFFFFF);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
