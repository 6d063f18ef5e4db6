/*
 * Lists the available photo filters, each mapped to its factory method in the photofilters
 * FilterPack. apply builds a new Filter from createProcessor on every call and runs it on the
 * given bitmap. The display and string forms are both derived from the constant name.
 */
package com.elrivik.image_editor.pattern;

import android.content.Context;
import android.graphics.Bitmap;

import com.zomato.photofilters.FilterPack;
import com.zomato.photofilters.imageprocessors.Filter;

public enum PhotoFilter {
    STAR_LIT,
    BLUE_MESS,
    LIME_STUTTER,
    AWE_STRUCK_VIBE,
    NIGHT_WHISPER,
    CLARENDON,
    OLD_MAN,
    MARS,
    RISE,
    APRIL,
    AMAZON,
    HAAN,
    ADELE,
    CRUZ,
    METROPOLIS,
    AUDREY;

    /**
     * Each of the 16 constants has its own case, so the default branch returns null only for a
     * constant added without a case. apply would then fail with a NullPointerException.
     */
    public Filter createProcessor(Context context) {
        switch (this) {
            case AMAZON:
                return FilterPack.getAmazonFilter(context);
            case CRUZ:
                return FilterPack.getCruzFilter(context);
            case AUDREY:
                return FilterPack.getAudreyFilter(context);
            case RISE:
                return FilterPack.getRiseFilter(context);
            case METROPOLIS:
                return FilterPack.getMetropolis(context);
            case ADELE:
                return FilterPack.getAdeleFilter(context);
            case APRIL:
                return FilterPack.getAprilFilter(context);
            case NIGHT_WHISPER:
                return FilterPack.getNightWhisperFilter(context);
            case BLUE_MESS:
                return FilterPack.getBlueMessFilter(context);
            case AWE_STRUCK_VIBE:
                return FilterPack.getAweStruckVibeFilter(context);
            case LIME_STUTTER:
                return FilterPack.getLimeStutterFilter(context);
            case MARS:
                return FilterPack.getMarsFilter(context);
            case HAAN:
                return FilterPack.getHaanFilter(context);
            case CLARENDON:
                return FilterPack.getClarendon(context);
            case OLD_MAN:
                return FilterPack.getOldManFilter(context);
            case STAR_LIT:
                return FilterPack.getStarLitFilter(context);
            default:
                return null;
        }
    }

    public Bitmap apply(Context context, Bitmap sourceBitmap) {
        Filter filter = createProcessor(context);
        return filter.processFilter(sourceBitmap);
    }

    /**
     * Underscores become spaces, so AWE_STRUCK_VIBE is shown as "AWE STRUCK VIBE".
     */
    public String getDisplayName() {
        String name = name().toUpperCase();
        return name.replace("_"," ");
    }

    @Override
    public String toString() {
        // Returns the upper-cased constant name with its underscores kept, unlike getDisplayName.
        return name().toUpperCase();
    }
}
