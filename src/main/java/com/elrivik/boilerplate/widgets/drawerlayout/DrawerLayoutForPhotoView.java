package com.elrivik.boilerplate.widgets.drawerlayout;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * DrawerLayout that can hold a zoomable PhotoView: multi-touch gestures ending inside the photo can
 * make the superclass throw on a pointer index it no longer has.
 */
public class DrawerLayoutForPhotoView extends DrawerLayout {

	public DrawerLayoutForPhotoView(Context context) {
		super(context);
	}

	public DrawerLayoutForPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Such exceptions are swallowed and the event is reported as not intercepted.
		try {
			return super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
		}
		// false leaves the gesture to the children, e.g. the PhotoView.
		return false;
	}
}
