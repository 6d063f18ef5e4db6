/*
 * Stand-in for com.github.lzyzsd.circleprogress.CircleProgress (lzyzsd CircleProgress): a circle
 * that fills from the bottom as the progress rises, with the percentage written in its middle.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {
    private int progress = 0;
    private int max = 100;
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        unfinishedPaint.setColor(Color.rgb(72, 106, 176));
        finishedPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (this.progress > getMax()) {
            this.progress %= getMax();
        }
        invalidate();
    }

    public int getMax() {
        return max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) (100 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, unfinishedPaint);

        // The finished part is the circle below a level that rises with the progress.
        float level = cy + radius - 2 * radius * progress / (float) getMax();
        canvas.save();
        clip.reset();
        clip.addRect(cx - radius, level, cx + radius, cy + radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawCircle(cx, cy, radius, finishedPaint);
        canvas.restore();

        textPaint.setTextSize(radius / 2.5f);
        String text = progress + "%";
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
