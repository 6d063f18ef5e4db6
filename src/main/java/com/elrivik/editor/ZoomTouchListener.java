/*
 * Moves and scales the view it listens on: one finger drags it by adding raw screen movement to
 * its translation, and two fingers set its scale from the ratio of their current spacing to the
 * spacing when the second finger went down. touchMode carries the gesture between events, and any
 * pointer lifting drops it to NONE. Every event is consumed.
 */
package com.elrivik.editor;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pinch-zooms and pans the view it is set on.
 */
public class ZoomTouchListener implements View.OnTouchListener {

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 8f;

    private int touchMode = NONE;
    private float lastX, lastY;
    private float startSpacing;
    private float startScale;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = DRAG;
                // Raw screen coordinates, because moving the view shifts its own coordinate frame
                // under the finger.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Spacing on screen: the event is in the view's own, already scaled, coordinates.
                startSpacing = spacing(event) * view.getScaleX();
                // Fingers under 10 screen pixels apart leave the current mode in place.
                if (startSpacing > 10f) {
                    startScale = view.getScaleX();
                    touchMode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                } else if (touchMode == ZOOM && event.getPointerCount() > 1) {
                    float newSpacing = spacing(event) * view.getScaleX();
                    if (newSpacing > 10f) {
                        // Example: start scale 1 and spacing going from 200 to 300 gives 1.5, held
                        // within 0.5 to 8.
                        float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * newSpacing / startSpacing));
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = NONE;
                break;
        }
        return true;
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
