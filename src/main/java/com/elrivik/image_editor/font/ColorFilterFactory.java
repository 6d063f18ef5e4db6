/*
 * Builds one ColorMatrixColorFilter from brightness, contrast, saturation and hue sliders, where
 * zero means no change. Each apply method post-concatenates a 5x4 matrix onto a shared
 * ColorMatrix, so a pixel passes through the stages in call order: hue rotation, then contrast,
 * then brightness, then saturation. A zero input skips its stage, so all zeros leave the identity
 * matrix.
 */
package com.elrivik.image_editor.font;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilterFactory {
    /**
     * Limits value to the range [-max, max]. For example, clamp(150, 100) gives 100 and
     * clamp(-150, 100) gives -100.
     */
    private static float clamp(float value, float max) {
        return Math.min(max, Math.max(-max, value));
    }

    // contrast curve, indexed by positive contrast values 0..100
    private static double[] curveTable = new double[]{
            0,0.01,0.02,0.04,0.05,0.06,0.07,0.08,0.1,0.11,0.12,0.14,0.15,0.16,0.17,
            0.18,0.2,0.21,0.22,0.24,0.25,0.27,0.28,0.3,0.32,0.34,0.36,0.38,0.4,0.42,
            0.44,0.46,0.48,0.5,0.53,0.56,0.59,0.62,0.65,0.68,0.71,0.74,0.77,0.8,
            0.83,0.86,0.89,0.92,0.95,0.98,1,1.06,1.12,1.18,1.24,1.3,1.36,1.42,
            1.48,1.54,1.6,1.66,1.72,1.78,1.84,1.9,1.96,2,2.12,2.25,
            2.37, 2.5,2.62,2.75,2.87, 3, 3.2, 3.4,3.6,3.8,
            4,4.3,4.7,4.9,5,5.5,6,6.5,6.8,7,7.3,7.5,7.8,8,8.4,8.7,9,9.4,
            9.6,9.8,10
    };

    /**
     * postConcat applies each new matrix after the existing one, so reordering these calls changes
     * the result. For example, brightness offsets would be scaled if contrast came after
     * brightness.
     */
    public static ColorFilter createColorFilter(int brightness, int contrast, int saturation, int hue){
        ColorMatrix cm = new ColorMatrix();

        applyHueRotation(cm, hue);
        applyContrast(cm,contrast);
        applyBrightness(cm,brightness);
        applySaturation(cm,saturation);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Adds value to red, green and blue in 0..255 units and leaves alpha alone. Brightness 40
     * turns a channel of 100 into 140.
     */
    public static void applyBrightness(ColorMatrix cm, float value) {
        value = clamp(value, 100.0f);
        if (value == 0) {
            return;
        }
        cm.postConcat(new ColorMatrix(new float[]{
                        1f, 0f, 0f, 0f, clamp(value, 100),
                        0f, 1f, 0f, 0f, clamp(value, 100),
                        0f, 0f, 1f, 0f, clamp(value, 100),
                        0f, 0f, 0f, 1f, 0f,
                        0f, 0f, 0f, 0f, 1f
                })
        );
    }

    /**
     * Each channel becomes scale*c + 63.5*(1 - scale), so a channel of 63.5 stays fixed. Contrast
     * -100 gives scale 0, which sets every channel to 63.5.
     */
    public static void applyContrast(ColorMatrix cm, int constrast) {
        int contrast = (int) clamp(constrast, 100.0f);
        if (contrast == 0) {
            return;
        }
        float value;
        if (contrast < 0) {
            // Falls linearly from 127 at contrast 0 to 0 at -100, e.g. -50 gives 63.5.
            value = 127 + (contrast / 100f) * 127;
        } else {
            float x;
            if (contrast % 1 == 0) {
                x = (float) curveTable[contrast];
            } else {
                int integer = (int) contrast << 0;
                float decimal = contrast - integer;
                x = (float) curveTable[integer] * (1 - decimal) + (float) curveTable[integer + 1] * decimal;
            }
            // x comes from the table: index 1 gives 0.01, 50 gives 1 and 100 gives 10. So scale =
            // 1 + x runs from 1.01 to 11, and contrast 50 gives value 254, scale 2 and translate
            // -63.5.
            value = x * 127 + 127;
        }
        // For negative input, -50 gives scale 0.5 and translate 31.75, which pulls a channel of
        // 255 down to 159.25.
        float scale = value / 127;
        float translate = (0.5f * (127 - value));
        cm.postConcat(new ColorMatrix(new float[]{
                        scale, 0f, 0f, 0f, translate,
                        0f, scale, 0f, 0f, translate,
                        0f, 0f, scale, 0f, translate,
                        0f, 0f, 0f, 1f, 0f,
                        0f, 0f, 0f, 0f, 1f
                })
        );
    }

    public static void applySaturation(ColorMatrix cm, float value) {
        value = clamp(value, 100.0f);
        if (value == 0) {
            return;
        }

        // x is the saturation factor: 100 gives 4, -100 gives 0 (grayscale) and 1 would be the
        // identity.
        float x;
        if (value > 0) {
            x = 1 + ((value * 3) / 100);
        } else {
            x = 1 + (value / 100);
        }

        float scale_r = 0.3086f;
        float scale_g = 0.6094f;
        float scale_b = 0.0820f;

        // Each row blends the identity (weight x) with the luminance weights (weight 1 - x). The
        // three weights sum to 1, so gray pixels stay unchanged for any x, and at x = 0 every
        // channel equals 0.3086 R + 0.6094 G + 0.0820 B.
        cm.postConcat(new ColorMatrix(new float[]{
                        (scale_r * (1.0f - x)) + x, scale_g * (1.0f - x), scale_b * (1.0f - x), 0, 0,
                        scale_r * (1.0f - x), (scale_g * (1.0f - x)) + x, scale_b * (1.0f - x), 0, 0,
                        scale_r * (1.0f - x), scale_g * (1.0f - x), (scale_b * (1.0f - x)) + x, 0, 0,
                        0f, 0f, 0f, 1f, 0f,
                        0f, 0f, 0f, 0f, 1f
                })
        );
    }

    private static void applyHueRotation(ColorMatrix cm, float hue) {
        // Converts degrees, clamped to ±180, into radians. For example, 90 gives π/2, so cos is 0
        // and sin is 1.
        hue = clamp(hue, 180) / 180 * (float) Math.PI;
        if (hue == 0) {
            return;
        }

        float cosVal = (float) Math.cos(hue);
        float sinVal = (float) Math.sin(hue);

        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // Rotates colors about the gray axis. Each row sums to 1 because the luminance weights sum
        // to 1, so gray pixels keep their value at any angle.
        cm.postConcat(new ColorMatrix(new float[]{
                        lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                        0f, 0f, 0f, 1f, 0f,
                        0f, 0f, 0f, 0f, 1f
                })
        );
    }

}
