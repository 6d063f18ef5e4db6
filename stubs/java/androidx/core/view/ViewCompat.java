// Stand-in for androidx.core.view.ViewCompat (AndroidX Core), which Maven Central does not serve
// in a usable form here. The served ShapeOfView 1.4.7 calls only getElevation(View); the
// framework's View.getElevation does the work.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

	protected ViewCompat() {
	}

	public static float getElevation(View view) {
		return view.getElevation();
	}
}
