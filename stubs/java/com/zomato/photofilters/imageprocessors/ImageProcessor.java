/*
 * Stand-in for com.zomato.photofilters.imageprocessors.ImageProcessor (Zomato AndroidPhotoFilters),
 * whose pixel work is native there; here it is done in Java on the bitmap's ARGB pixels. Alpha is
 * kept as it is.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public final class ImageProcessor {

    private ImageProcessor() {
    }

    /**
     * Per-channel lookup tables (256 entries each) applied to red, green and blue.
     */
    public static Bitmap applyTables(int[] red, int[] green, int[] blue, Bitmap inputImage) {
        int[] pixels = getPixels(inputImage);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = (c & 0xff000000) | (red[(c >> 16) & 0xff] << 16)
                    | (green[(c >> 8) & 0xff] << 8) | blue[c & 0xff];
        }
        return setPixels(inputImage, pixels);
    }

    /**
     * Adds value (-255..255) to every channel.
     */
    public static Bitmap doBrightness(int value, Bitmap inputImage) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++)
            table[i] = clamp(i + value);
        return applyTables(table, table, table, inputImage);
    }

    /**
     * Stretches (above 1) or flattens (below 1) every channel around the middle grey.
     */
    public static Bitmap doContrast(float contrast, Bitmap inputImage) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++)
            table[i] = clamp(Math.round((i - 127.5f) * contrast + 127.5f));
        return applyTables(table, table, table, inputImage);
    }

    /**
     * Moves each colour away from (level above 1) or towards (below 1, 0 is grey) its luminance.
     */
    public static Bitmap doSaturation(float level, Bitmap inputImage) {
        int[] pixels = getPixels(inputImage);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            float lum = 0.299f * r + 0.587f * g + 0.114f * b;
            pixels[i] = (c & 0xff000000)
                    | (clamp(Math.round(lum + (r - lum) * level)) << 16)
                    | (clamp(Math.round(lum + (g - lum) * level)) << 8)
                    | clamp(Math.round(lum + (b - lum) * level));
        }
        return setPixels(inputImage, pixels);
    }

    /**
     * Adds depth times each factor to its channel, e.g. depth 60 and red 1.0 adds 60 to red.
     */
    public static Bitmap doColorOverlay(int depth, float red, float green, float blue, Bitmap inputImage) {
        int[] r = new int[256], g = new int[256], b = new int[256];
        for (int i = 0; i < 256; i++) {
            r[i] = clamp(Math.round(i + depth * red));
            g[i] = clamp(Math.round(i + depth * green));
            b[i] = clamp(Math.round(i + depth * blue));
        }
        return applyTables(r, g, b, inputImage);
    }

    /**
     * Darkens towards the edges: the corners lose alpha / 255 of their brightness, the centre
     * none.
     */
    public static Bitmap doVignette(int alpha, Bitmap inputImage) {
        int w = inputImage.getWidth(), h = inputImage.getHeight();
        int[] pixels = getPixels(inputImage);
        float cx = w / 2f, cy = h / 2f;
        float maxDist = cx * cx + cy * cy;
        float strength = Math.max(0, Math.min(255, alpha)) / 255f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
                float f = 1 - strength * (dx * dx + dy * dy) / maxDist;
                int i = y * w + x;
                int c = pixels[i];
                pixels[i] = (c & 0xff000000)
                        | (clamp(Math.round(((c >> 16) & 0xff) * f)) << 16)
                        | (clamp(Math.round(((c >> 8) & 0xff) * f)) << 8)
                        | clamp(Math.round((c & 0xff) * f));
            }
        }
        return setPixels(inputImage, pixels);
    }

    static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    private static int[] getPixels(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    private static Bitmap setPixels(Bitmap bitmap, int[] pixels) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
