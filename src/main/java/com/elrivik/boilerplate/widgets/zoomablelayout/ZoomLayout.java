/*
 * Pinch-zooms the first child between 1x and 4x and lets it be dragged while zoomed, by setting
 * scale and translation on that child. A touch listener tracks the gesture mode and drag offset
 * and passes each event to a ScaleGestureDetector, whose onScale callback changes the scale. In
 * drag or zoom mode every event then clamps the translation to the child's edges, applies it, and
 * stops the parent intercepting; an optional listener runs when the last finger lifts.
 */
package com.elrivik.boilerplate.widgets.zoomablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout implements
		ScaleGestureDetector.OnScaleGestureListener {

	private enum TouchMode {
		NONE, DRAG, ZOOM
	}

	private float translateX = 0;
	private float translateY = 0;
	/**
	 * 0 means there is no previous scale step to compare the next factor's sign with.
	 */
	private float lastScaleFactor = 0;
	private TouchMode mode = TouchMode.NONE;
	private float previousTranslateX = 0;
	private float previousTranslateY = 0;
	private float scale = 1;
	/**
	 * Finger position minus the saved translation, so during a drag the translation is the current
	 * position minus this value and continues from where the last drag stopped.
	 */
	private float startX = 0, startY = 0;
	private OnClickListener motionUpListener;

	public ZoomLayout(Context context) {
		super(context);
		init(context);
	}

	public ZoomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void updateTransform() {
		this.getContentView().setScaleX(scale);
		this.getContentView().setScaleY(scale);
		this.getContentView().setTranslationX(translateX);
		this.getContentView().setTranslationY(translateY);
	}

	private void init(Context context) {
		final ScaleGestureDetector detector = new ScaleGestureDetector(context,
				this);
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					if (scale > 1) {
						mode = TouchMode.DRAG;
						startX = event.getX() - previousTranslateX;
						startY = event.getY() - previousTranslateY;
					}
					break;
				}
				case MotionEvent.ACTION_POINTER_DOWN: {
					mode = TouchMode.ZOOM;
					break;
				}
				case MotionEvent.ACTION_POINTER_UP: {
					mode = TouchMode.DRAG;
					break;
				}
				case MotionEvent.ACTION_UP: {
					mode = TouchMode.NONE;
					previousTranslateX = translateX;
					previousTranslateY = translateY;
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					if (mode == TouchMode.DRAG) {
						translateX = event.getX() - startX;
						translateY = event.getY() - startY;
					}

					break;
				}
				}
				detector.onTouchEvent(event);

				if ((mode == TouchMode.DRAG && scale >= 1)
						|| mode == TouchMode.ZOOM) {
					ZoomLayout.this.getParent()
							.requestDisallowInterceptTouchEvent(true);
					// keep the scaled content from being dragged past its edges
					float maxTranslateX = (getContentView().getWidth() - getContentView()
							.getWidth() / scale) / 2 * scale;
					float maxTranslateY = (getContentView().getHeight() - getContentView()
							.getHeight() / scale) / 2 * scale;
					// Example: a child 1000 wide at scale 2 gives (1000 - 500) / 2 * 2 = 500, so
					// translateX stays within -500..500, half of the extra 1000 width on each
					// side.
					translateX = Math.min(
							Math.max(translateX, -maxTranslateX),
							maxTranslateX);
					translateY = Math.min(
							Math.max(translateY, -maxTranslateY),
							maxTranslateY);

					updateTransform();
				}

				// Runs after drags and zooms as well as taps, since only the action is checked.
				if (event.getAction() == MotionEvent.ACTION_UP
						&& motionUpListener != null) {
					motionUpListener.onClick(ZoomLayout.this);
				}
				return true;
			}
		});
	}

	private View getContentView() {
		return this.getChildAt(0);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scaleFactor = detector.getScaleFactor();
		// A step is applied only when its factor has the same sign as the previous one; otherwise
		// the reference is cleared and this step is skipped, so the next step starts fresh.
		if (lastScaleFactor == 0
				|| (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
			scale *= scaleFactor;
			// Clamps to the range 1..4: no smaller than the content's own size, at most 4 times it.
			scale = Math.max(1, Math.min(scale, 4));
			lastScaleFactor = scaleFactor;
		} else {
			lastScaleFactor = 0;
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// not used
	}

	public void setOnMotionEventUpListener(OnClickListener onMotionEventUp) {
		this.motionUpListener = onMotionEventUp;
	}

}
