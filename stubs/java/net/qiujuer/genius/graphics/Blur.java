/*
 * Stand-in for net.qiujuer.genius.graphics.Blur (Genius-Android graphics), which blurs through a
 * native library. This one blurs in Java: a stack blur, whose triangle-shaped kernel of a given
 * radius is run here as two box passes of width radius + 1 along each axis.
 */
package net.qiujuer.genius.graphics;

import android.graphics.Bitmap;

public final class Blur {

    private Blur() {
    }

    /**
     * Blurs the bitmap in place (it must be mutable) and returns it.
     */
    public static Bitmap onStackBlur(Bitmap original, int radius) {
        if (original == null || radius < 1)
            return original;
        int w = original.getWidth();
        int h = original.getHeight();
        int[] pixels = new int[w * h];
        original.getPixels(pixels, 0, w, 0, 0, w, h);
        onStackBlurPixels(pixels, w, h, radius);
        original.setPixels(pixels, 0, w, 0, 0, w, h);
        return original;
    }

    /**
     * Blurs the ARGB pixels of a w x h image in place and returns the same array.
     */
    public static int[] onStackBlurPixels(int[] pix, int w, int h, int radius) {
        if (pix == null || w < 1 || h < 1 || radius < 1)
            return pix;
        int n = w * h;
        // Colours are weighted by alpha while blurring, so transparent pixels add no colour.
        int[][] ch = new int[4][n];
        for (int i = 0; i < n; i++) {
            int c = pix[i];
            int a = c >>> 24;
            ch[0][i] = a;
            ch[1][i] = ((c >> 16) & 0xff) * a;
            ch[2][i] = ((c >> 8) & 0xff) * a;
            ch[3][i] = (c & 0xff) * a;
        }
        int before = radius / 2;
        int after = radius - before;
        int[] tmp = new int[Math.max(w, h)];
        for (int[] plane : ch) {
            for (int y = 0; y < h; y++) {
                boxPass(plane, y * w, 1, w, before, after, tmp);
                boxPass(plane, y * w, 1, w, after, before, tmp);
            }
            for (int x = 0; x < w; x++) {
                boxPass(plane, x, w, h, before, after, tmp);
                boxPass(plane, x, w, h, after, before, tmp);
            }
        }
        for (int i = 0; i < n; i++) {
            int a = ch[0][i];
            int r = 0, g = 0, b = 0;
            if (a > 0) {
                r = Math.min(255, ch[1][i] / a);
                g = Math.min(255, ch[2][i] / a);
                b = Math.min(255, ch[3][i] / a);
            }
            pix[i] = (Math.min(255, a) << 24) | (r << 16) | (g << 8) | b;
        }
        return pix;
    }

    /**
     * Replaces each of the len values at start, start + step, ... by the mean of the window from
     * before values back to after values ahead, repeating the edge values past the ends.
     */
    private static void boxPass(int[] plane, int start, int step, int len, int before, int after, int[] tmp) {
        int size = before + after + 1;
        long sum = 0;
        for (int k = -before; k <= after; k++)
            sum += plane[start + clamp(k, len) * step];
        for (int i = 0; i < len; i++) {
            tmp[i] = (int) (sum / size);
            sum += plane[start + clamp(i + after + 1, len) * step] - plane[start + clamp(i - before, len) * step];
        }
        for (int i = 0; i < len; i++)
            plane[start + i * step] = tmp[i];
    }

    private static int clamp(int index, int len) {
        return index < 0 ? 0 : (index >= len ? len - 1 : index);
    }
}
