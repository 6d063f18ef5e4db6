package com.elrivik.image_editor.pattern;

import android.content.Context;
import android.graphics.Bitmap;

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
     * Maps each filter to its processor factory; returns null only for a constant added without a
     * case here.
     */
    public com.zomato.photofilters.imageprocessors.Filter createProcessor(Context context) {
        switch (this) {
            case AMAZON:
                return com.zomato.photofilters.FilterPack.getAmazonFilter(context);
            case CRUZ:
                return com.zomato.photofilters.FilterPack.getCruzFilter(context);
            case AUDREY:
                return com.zomato.photofilters.FilterPack.getAudreyFilter(context);
            case RISE:
                return com.zomato.photofilters.FilterPack.getRiseFilter(context);
            case METROPOLIS:
                return com.zomato.photofilters.FilterPack.getMetropolis(context);
            case ADELE:
                return com.zomato.photofilters.FilterPack.getAdeleFilter(context);
            case APRIL:
                return com.zomato.photofilters.FilterPack.getAprilFilter(context);
            case NIGHT_WHISPER:
                return com.zomato.photofilters.FilterPack.getNightWhisperFilter(context);
            case BLUE_MESS:
                return com.zomato.photofilters.FilterPack.getBlueMessFilter(context);
            case AWE_STRUCK_VIBE:
                return com.zomato.photofilters.FilterPack.getAweStruckVibeFilter(context);
            case LIME_STUTTER:
                return com.zomato.photofilters.FilterPack.getLimeStutterFilter(context);
            case MARS:
                return com.zomato.photofilters.FilterPack.getMarsFilter(context);
            case HAAN:
                return com.zomato.photofilters.FilterPack.getHaanFilter(context);
            case CLARENDON:
                return com.zomato.photofilters.FilterPack.getClarendon(context);
            case OLD_MAN:
                return com.zomato.photofilters.FilterPack.getOldManFilter(context);
            case STAR_LIT:
                return com.zomato.photofilters.FilterPack.getStarLitFilter(context);
            default:
                return null;
        }
    }

    /**
     * Throws if createProcessor returns null, so every constant needs a case above.
     */
    public Bitmap apply(Context context, Bitmap sourceBitmap) {
        com.zomato.photofilters.imageprocessors.Filter filter = createProcessor(context);
        return filter.processFilter(sourceBitmap);
    }

    /**
     * Underscores become spaces, e.g. AWE_STRUCK_VIBE shows as "AWE STRUCK VIBE".
     */
    public String getDisplayName() {
        String name = name().toUpperCase();
        return name.replace("_"," ");
    }

    @Override
    public String toString() {
        return name().toUpperCase();
    }
}
