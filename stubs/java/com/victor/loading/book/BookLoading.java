/*
 * Stand-in for com.victor.loading.book.BookLoading (yankai-victor's Loading library): a loading
 * indicator drawn as an open book. While started, a page turns from the right half to the left
 * half, over and over; stopped, the open book stands still.
 */
package com.victor.loading.book;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class BookLoading extends View {

    private static final long PAGE_TURN_DURATION = 1000;
    private static final long FRAME_DELAY = 16;

    private final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint turningPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private boolean started = false;
    private long startTime;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (started) {
                invalidate();
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public BookLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        coverPaint.setColor(0xFF8D4E2A);
        pagePaint.setColor(0xFFFFFFFF);
        turningPagePaint.setColor(0xFFEDE7D9);
        linePaint.setColor(0xFFB0B0B0);
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        startTime = SystemClock.uptimeMillis();
        removeCallbacks(frame);
        post(frame);
    }

    public void stop() {
        started = false;
        removeCallbacks(frame);
        invalidate();
    }

    public boolean isStart() {
        return started;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (started) {
            removeCallbacks(frame);
            post(frame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize((int) (150 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (100 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        // The book is 3:2, as large as fits, centred.
        float bookWidth = Math.min(availableWidth, availableHeight * 1.5f);
        float bookHeight = bookWidth / 1.5f;
        float left = getPaddingLeft() + (availableWidth - bookWidth) / 2;
        float top = getPaddingTop() + (availableHeight - bookHeight) / 2;
        float spine = left + bookWidth / 2;
        float cover = bookWidth * 0.04f;

        rect.set(left, top, left + bookWidth, top + bookHeight);
        canvas.drawRoundRect(rect, cover, cover, coverPaint);

        float pageTop = top + cover;
        float pageBottom = top + bookHeight - cover;
        float pageWidth = bookWidth / 2 - cover;
        rect.set(spine - pageWidth, pageTop, spine, pageBottom);
        canvas.drawRect(rect, pagePaint);
        drawLines(canvas, spine - pageWidth, spine, pageTop, pageBottom);
        rect.set(spine, pageTop, spine + pageWidth, pageBottom);
        canvas.drawRect(rect, pagePaint);
        drawLines(canvas, spine, spine + pageWidth, pageTop, pageBottom);

        if (started) {
            // The turning page is seen edge-on halfway: its width follows cos() of the turn angle.
            float fraction = ((SystemClock.uptimeMillis() - startTime) % PAGE_TURN_DURATION) / (float) PAGE_TURN_DURATION;
            float turned = (float) Math.cos(Math.PI * fraction) * pageWidth;
            if (turned >= 0) {
                rect.set(spine, pageTop, spine + turned, pageBottom);
            } else {
                rect.set(spine + turned, pageTop, spine, pageBottom);
            }
            canvas.drawRect(rect, turningPagePaint);
            canvas.drawLine(spine + turned, pageTop, spine + turned, pageBottom, linePaint);
        }
        canvas.drawLine(spine, pageTop, spine, pageBottom, linePaint);
    }

    private void drawLines(Canvas canvas, float from, float to, float top, float bottom) {
        float margin = (to - from) * 0.15f;
        float step = (bottom - top) / 6;
        for (int i = 1; i < 6; i++) {
            float y = top + step * i;
            canvas.drawLine(from + margin, y, to - margin, y, linePaint);
        }
    }
}
