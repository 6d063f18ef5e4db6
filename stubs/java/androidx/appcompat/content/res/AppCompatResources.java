// Stand-in for androidx.appcompat.content.res.AppCompatResources (AndroidX AppCompat), which
// Maven Central does not serve in a usable form here. The served ShapeOfView 1.4.7 calls only
// getDrawable(Context, int); the framework's Context.getDrawable does the work.
package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {

	private AppCompatResources() {
	}

	public static Drawable getDrawable(Context context, int resId) {
		return context.getDrawable(resId);
	}
}
