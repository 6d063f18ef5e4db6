/*
 * Stand-in for the support library's android.support.v4.content.res.ResourcesCompat: a drawable
 * resolved against a theme, handed to Resources.getDrawable(int, Theme). The app and the
 * ShowcaseView AAR call it.
 */
package android.support.v4.content.res;

import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Theme theme)
            throws Resources.NotFoundException {
        // This stub always calls the API 21 overload. The support library falls back to
        // getDrawable(id) below API 21.
        return res.getDrawable(id, theme);
    }
}
