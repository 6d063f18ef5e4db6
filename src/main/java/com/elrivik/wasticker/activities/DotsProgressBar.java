/*
 * Draws a row of dots, six by default, with one in the accent color and the rest grey. A Runnable
 * on the view's Handler reposts itself every 300 ms, moving the highlight one step and bouncing at
 * the ends, and invalidates so onDraw repaints. The animation starts on construction and again on
 * attach, and stops on detach. Height is the dot size plus vertical padding; width comes from the
 * parent's measure spec.
 */
package com.elrivik.wasticker.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.elrivik.wasticker.R;

public class DotsProgressBar extends View{

    private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Handler handler = new Handler();
    private int activeIndex = 0;
    private int viewWidth;
    private int viewHeight;
    private float dotRadius;
    private int dotSpacing = 7;
    private int dotCount = 6;
    private int animationStep = 1;

    //moves the active dot back and forth every 300ms
    private Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            // With six dots the highlight runs 0,1,2,3,4,5,4,3,2,1,0,1: from 5 the step reaches 6,
            // turned into 4 going down, and from 0 it reaches -1, turned into 1 going up, so one
            // cycle is ten ticks, three seconds.
            activeIndex += animationStep;
            if (activeIndex < 0) {
                activeIndex = 1;
                animationStep = 1;
            } else if (activeIndex > dotCount - 1) {
                // A single dot has no second position to bounce to, so the index stays at 0.
                if (dotCount - 2 >= 0) {
                    activeIndex = dotCount - 2;
                    animationStep = -1;
                } else {
                    activeIndex = 0;
                    animationStep = 1;
                }
            }
            invalidate();
            // The task reposts itself, so it runs until its callbacks are removed (when the view
            // leaves its window).
            handler.postDelayed(this, 300);
        }
    };

    public DotsProgressBar(Context context) {
        super(context);
        initPaints(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        // The radius of 8 and the spacing of 7 are raw canvas pixels, not scaled by screen
        // density.
        dotRadius = 8;
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(context.getResources().getColor(R.color.colorAccent));
        inactivePaint.setStyle(Paint.Style.FILL);
        String inactiveDotColor = "#8c8c8c";
        inactivePaint.setColor(Color.parseColor(inactiveDotColor));

        startAnimation();
    }

    public void startAnimation() {
        // Starting at -1 shows dot 0 on the first tick when the step is 1; if the step was left at
        // -1 the index drops below zero and dot 1 shows first.
        activeIndex = -1;
        // Removing any pending run first keeps a restart from queuing a second copy of the task,
        // which would move the highlight twice as often.
        handler.removeCallbacks(animationTask);
        handler.post(animationTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The self-reposting task would otherwise keep running and hold this view.
        handler.removeCallbacks(animationTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Six dots of radius 8 with spacing 7 make 6*16 + 5*7 = 131 pixels; in a 300-pixel view
        // the first center is (300 - 131) / 2 + 8 = 92.5, so the row is centered.
        float totalDotsWidth = (dotCount) * dotRadius * 2 + ((dotCount - 1) * dotSpacing);
        float startX = (viewWidth - totalDotsWidth) / 2 + dotRadius;
        float startY = viewHeight / 2;

        for (int i = 0; i < dotCount; i++) {
            Paint paint = (i == activeIndex) ? activePaint : inactivePaint;
            canvas.drawCircle(startX, startY, dotRadius, paint);
            startX += dotRadius * 2 + dotSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The width is the spec size whatever its mode; the height is the 16-pixel diameter plus
        // top and bottom padding.
        viewHeight = (int) dotRadius * 2 + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setDotsCount(int count) {
        // Nothing is invalidated here; the new count shows on the next tick, which also pulls an
        // index past the new last dot back into range.
        this.dotCount = count;
    }

}
