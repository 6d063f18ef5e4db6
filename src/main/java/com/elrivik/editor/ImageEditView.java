/*
 * Keeps two pixel copies of the set image: the untouched originalPixels and the edited
 * resultPixels, which is mirrored into resultBitmap for onDraw at the view's own pixel size. Touch
 * gestures are routed by mode to drawBrush and finishStroke, to applyLasso, or to startAutoFill,
 * whose flood search runs on a worker thread and is posted back to finishAutoFill on the UI
 * thread. The brush, lasso and fill write the effect from getEffectPixels (restore copies from
 * originalPixels) and then push only the changed rectangle to the bitmap. pushStep stores finished
 * actions as EditStep rectangles of before and after pixels, which undo and redo copy back.
 */
package com.elrivik.editor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.elrivik.image_editor.font.BitmapBlur;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Masked brush editor over a bitmap. The modes are 0 none (zoom is done by the container), 1
 * erase, 2 auto (flood by colour threshold from the touched point), 3 lasso and 4 restore. The
 * brush point sits offset pixels above the finger. With a blur radius set, erased pixels become
 * the blurred image instead of transparent ones. Every finished action can be undone and redone.
 */
public class ImageEditView extends View {

    /**
     * Shown while an auto fill runs; null when none is showing.
     */
    public ProgressDialog progressDialog;

    /**
     * Mutable copy that onDraw paints; it reflects resultPixels only after the changed rectangle
     * is pushed with setPixels, so each write to resultPixels is followed by such a push.
     */
    private Bitmap resultBitmap;
    /**
     * Only read as the source of the blur in getEffectPixels.
     */
    private Bitmap originalBitmap;
    private int width, height;
    /**
     * Its contents are not changed after setImageBitmap; restore mode copies from it and the flood
     * fill compares its colours, so both ignore earlier edits.
     */
    private int[] originalPixels;
    /**
     * Row-major, width by height, with the pixel at (px, py) at index py * width + px;
     * originalPixels, effectPixels and strokeStartPixels share this layout.
     */
    private int[] resultPixels;
    /**
     * Blurred original, built lazily; stays null while blurRadius is 0, which makes erased pixels
     * transparent.
     */
    private int[] effectPixels;
    /**
     * Snapshot of resultPixels taken when a brush stroke starts and reused between strokes; the
     * stroke's before pixels are cut from it once the stroke bounds are known.
     */
    private int[] strokeStartPixels;

    /**
     * With 0, or any value outside 1 to 4, onTouchEvent refuses touches.
     */
    private int mode = 0;
    private boolean touchEnabled = false;
    /**
     * In screen pixels; divided by scale wherever it is applied to view coordinates.
     */
    private int offset = 0;
    /**
     * Brush radius in screen pixels, turned into bitmap pixels by dividing by scale.
     */
    private int radius = 20;
    /**
     * Largest difference allowed in any one colour channel, on the 0 to 255 scale, between the
     * seed and a filled pixel.
     */
    private int threshold = 30;
    private int blurRadius = 0;
    private float scale = 1f;
    private boolean insideCut = true;

    /**
     * Set on ACTION_DOWN of an accepted gesture; moves and ups that arrive without it are consumed
     * but do nothing.
     */
    private boolean touching = false;
    /**
     * True while the flood fill thread runs; touches, undo, redo and applyThreshold are refused
     * meanwhile because finishAutoFill will still read and write resultPixels.
     */
    private boolean filling = false;
    /**
     * Indicator position in view coordinates, which equal bitmap pixels because the view is
     * measured at the bitmap's size.
     */
    private float pointX, pointY;
    private float lastX, lastY;
    /**
     * Union of the rectangles touched by the dabs of the current stroke, with right and bottom
     * exclusive.
     */
    private final Rect strokeBounds = new Rect();
    private final Path lassoPath = new Path();
    /**
     * Vertices of the last lasso, kept after the gesture so setInsideCut can redo it; the last
     * vertex joins back to the first.
     */
    private final ArrayList<float[]> lassoPoints = new ArrayList<>();

    /**
     * The top of each list is its last element; pushStep empties redoSteps whenever a new action
     * is recorded.
     */
    private final ArrayList<EditStep> undoSteps = new ArrayList<>();
    private final ArrayList<EditStep> redoSteps = new ArrayList<>();
    /**
     * The steps applyThreshold and setInsideCut may replace, which they do only while that step is
     * still on top of undoSteps.
     */
    private EditStep lastAutoStep, lastLassoStep;
    /**
     * Seed of the last fill, reused by applyThreshold.
     */
    private int lastAutoX, lastAutoY;

    private UndoRedoListener undoRedoListener;
    private EditActionListener actionListener;

    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface UndoRedoListener {

        void onUndoChanged(boolean hasUndo, int undoCount);

        void onRedoChanged(boolean hasRedo, int redoCount);
    }

    /**
     * onPanelVisibility gets 0 when a touch starts and 1 when it ends; onMaskChanged gets the
     * mode of a finished action, 5 when a lasso has been closed and 3 when its side was chosen.
     */
    public interface EditActionListener {

        void onPanelVisibility(int mode);

        void onMaskChanged(int mode);
    }

    /**
     * One undoable action: the pixels of bounds before and after it.
     */
    static class EditStep {
        /**
         * Rectangle in bitmap pixels with exclusive right and bottom; before and after hold its
         * pixels packed row by row, bounds.width() per row.
         */
        final Rect bounds;
        final int[] before;
        /**
         * Filled in by pushStep once the action has been applied.
         */
        int[] after;

        EditStep(Rect bounds, int[] before) {
            this.bounds = bounds;
            this.before = before;
        }
    }

    public ImageEditView(Context context) {
        super(context);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setColor(Color.RED);
    }

    /**
     * Resets all edit state for a new image; it has to run before touches are accepted, since
     * onTouchEvent refuses them while resultPixels is null.
     */
    public void setImageBitmap(Bitmap bitmap) {
        originalBitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        originalPixels = new int[width * height];
        bitmap.getPixels(originalPixels, 0, width, 0, 0, width, height);
        // A separate array, so edits leave originalPixels as it was for restore and the flood
        // fill.
        resultPixels = originalPixels.clone();
        resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        resultBitmap.setPixels(resultPixels, 0, width, 0, 0, width, height);
        effectPixels = null;
        strokeStartPixels = null;
        undoSteps.clear();
        redoSteps.clear();
        lastAutoStep = null;
        lastLassoStep = null;
        pointX = width / 2f;
        pointY = height / 2f;
        // The measured size follows the bitmap, so a new one needs a layout pass.
        requestLayout();
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setMODE(int mode) {
        this.mode = mode;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * A radius above 0 makes the brush, auto and lasso blur instead of erase; the blurred image
     * is made when it is next needed.
     */
    public void setBlurRadius(int blurRadius) {
        if (this.blurRadius != blurRadius) {
            this.blurRadius = blurRadius;
            // Dropping the old blur makes getEffectPixels rebuild it at the new radius.
            effectPixels = null;
        }
    }

    /**
     * The scale of the zoomed container, so the brush and its offset keep their size on screen.
     */
    public void updateScale(float scale) {
        // Guards the divisions by scale in drawing and touch handling.
        this.scale = scale <= 0 ? 1f : scale;
        invalidate();
    }

    /**
     * Switches the side of the last lasso cut when it is still the latest action.
     */
    public void setInsideCut(boolean insideCut) {
        boolean changed = this.insideCut != insideCut;
        this.insideCut = insideCut;
        // When the side changes and the lasso step is still on top, it leaves the undo list
        // without going to redo, its before pixels are put back, and applyLasso reruns on the
        // stored points with the new side, recording a new step if it changes anything.
        if (changed && lastLassoStep != null && isLatest(lastLassoStep)) {
            undoSteps.remove(undoSteps.size() - 1);
            putPixels(lastLassoStep.before, lastLassoStep.bounds);
            lastLassoStep = null;
            applyLasso();
        }
        if (actionListener != null) {
            actionListener.onMaskChanged(3);
        }
        invalidate();
    }

    /**
     * Runs the last auto fill again with the current threshold when it is still the latest
     * action.
     */
    public void applyThreshold() {
        // A later action on top of the fill's step stops the rerun, so that action's pixels are
        // left as they are.
        if (lastAutoStep == null || filling || !isLatest(lastAutoStep)) {
            return;
        }
        // The fill's step leaves the undo list without going to redo and its before pixels are
        // restored; startAutoFill then reads the current threshold.
        undoSteps.remove(undoSteps.size() - 1);
        putPixels(lastAutoStep.before, lastAutoStep.bounds);
        lastAutoStep = null;
        startAutoFill(lastAutoX, lastAutoY);
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
    }

    public void setActionListener(EditActionListener listener) {
        actionListener = listener;
    }

    public void undo() {
        // Refused during a fill, since finishAutoFill copies resultPixels as its before pixels
        // when it completes.
        if (undoSteps.isEmpty() || filling) {
            return;
        }
        // The step moves to redo and its before pixels overwrite its rectangle.
        EditStep step = undoSteps.remove(undoSteps.size() - 1);
        putPixels(step.before, step.bounds);
        redoSteps.add(step);
        notifyHistory();
        invalidate();
    }

    public void redo() {
        if (redoSteps.isEmpty() || filling) {
            return;
        }
        EditStep step = redoSteps.remove(redoSteps.size() - 1);
        // Puts back the after pixels captured by pushStep.
        putPixels(step.after, step.bounds);
        undoSteps.add(step);
        notifyHistory();
        invalidate();
    }

    /**
     * The edited image, the same size as the bitmap that was set.
     */
    public Bitmap getFinalBitmap() {
        // Null before any image is set and after release.
        if (resultPixels == null) {
            return null;
        }
        // A new bitmap, so later edits do not change the one returned.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(resultPixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Drops every buffer and the history; a fill still running is then discarded by
     * finishAutoFill, because originalPixels no longer refers to the array it searched.
     */
    public void release() {
        undoSteps.clear();
        redoSteps.clear();
        lastAutoStep = null;
        lastLassoStep = null;
        resultBitmap = null;
        originalBitmap = null;
        originalPixels = null;
        resultPixels = null;
        effectPixels = null;
        strokeStartPixels = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (resultBitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Sized to the bitmap in pixels, ignoring the specs, so view coordinates are bitmap
            // coordinates and zooming is left to scaling the view.
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (resultBitmap == null) {
            return;
        }
        canvas.drawBitmap(resultBitmap, 0, 0, null);
        if (!touchEnabled) {
            return;
        }
        // Widths are divided by scale so the indicator keeps its size on screen: at scale 2 a 1.5
        // pixel stroke shows as 3.
        indicatorPaint.setStrokeWidth(3 / scale);
        if (mode == 3) {
            if (touching) {
                canvas.drawPath(lassoPath, indicatorPaint);
            }
        } else if (mode == 1 || mode == 4) {
            // The radius drawBrush uses, before its floor of 1, so the ring outlines what a dab
            // changes.
            canvas.drawCircle(pointX, pointY, radius / scale, indicatorPaint);
        } else if (mode == 2) {
            float size = 15 / scale;
            canvas.drawCircle(pointX, pointY, size, indicatorPaint);
            canvas.drawLine(pointX - 2 * size, pointY, pointX + 2 * size, pointY, indicatorPaint);
            canvas.drawLine(pointX, pointY - 2 * size, pointX, pointY + 2 * size, indicatorPaint);
        }
        if (touching) {
            // The brush point sits offset / scale above the finger, so adding it back puts this
            // dot under the finger.
            canvas.drawCircle(pointX, pointY + offset / scale, 4 / scale, indicatorPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed by this view.
        if (!touchEnabled || resultPixels == null || filling || mode < 1 || mode > 4) {
            return false;
        }
        float x = event.getX();
        // Shifts the brush point above the finger: offset 100 at scale 2 puts it 50 bitmap pixels
        // higher.
        float y = event.getY() - offset / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                if (actionListener != null) {
                    actionListener.onPanelVisibility(0);
                }
                if (mode == 1 || mode == 4) {
                    // The snapshot is taken before the first dab, and the array is reused on later
                    // strokes.
                    if (strokeStartPixels == null) {
                        strokeStartPixels = resultPixels.clone();
                    } else {
                        System.arraycopy(resultPixels, 0, strokeStartPixels, 0, resultPixels.length);
                    }
                    strokeBounds.setEmpty();
                    // A zero-length segment still gives one dab, so a tap marks the touched spot.
                    drawBrush(x, y, x, y);
                } else if (mode == 3) {
                    lassoPoints.clear();
                    lassoPoints.add(new float[]{x, y});
                    lassoPath.reset();
                    lassoPath.moveTo(x, y);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // A move without an accepted down before it is ignored.
                if (!touching) {
                    return true;
                }
                if (mode == 1 || mode == 4) {
                    drawBrush(lastX, lastY, x, y);
                } else if (mode == 3) {
                    lassoPoints.add(new float[]{x, y});
                    lassoPath.lineTo(x, y);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!touching) {
                    return true;
                }
                touching = false;
                if (actionListener != null) {
                    actionListener.onPanelVisibility(1);
                }
                if (mode == 1 || mode == 4) {
                    finishStroke();
                } else if (mode == 2) {
                    // The fill starts where the finger was lifted; the cast drops the fraction.
                    startAutoFill((int) x, (int) y);
                } else if (mode == 3) {
                    applyLasso();
                    if (actionListener != null) {
                        actionListener.onMaskChanged(5);
                    }
                }
                break;

            default:
                // Other actions, such as a second finger, are consumed without any change.
                return true;
        }
        // Recorded after handling, so the next move draws its segment from this point.
        pointX = x;
        pointY = y;
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /**
     * What an erased pixel becomes: transparent, or the blurred image when a blur radius is set.
     */
    private int[] getEffectPixels() {
        // Built once per blur radius from originalBitmap, so the blur shows the unedited image;
        // with blurRadius 0 the field stays null.
        if (effectPixels == null && blurRadius > 0) {
            Bitmap blurred = BitmapBlur.blurBitmap(originalBitmap, blurRadius);
            effectPixels = new int[width * height];
            blurred.getPixels(effectPixels, 0, width, 0, 0, width, height);
        }
        return effectPixels;
    }

    /**
     * Paints round dabs along the segment: the effect in erase mode, the original in restore
     * mode.
     */
    private void drawBrush(float fromX, float fromY, float toX, float toY) {
        // Brush radius in bitmap pixels, at least 1.
        float brushRadius = Math.max(1f, radius / scale);
        int[] source = mode == 4 ? originalPixels : getEffectPixels();
        float distance = (float) Math.hypot(toX - fromX, toY - fromY);
        // Dab centres are about a third of the radius apart: a 30 pixel move with radius 20 at
        // scale 1 gives ceil(30 / 6.67) = 5 steps, six centres counting both ends.
        int dabs = Math.max(1, (int) Math.ceil(distance / Math.max(1f, brushRadius / 3)));
        Rect dirty = new Rect();
        for (int i = 0; i <= dabs; i++) {
            float cx = fromX + (toX - fromX) * i / dabs;
            float cy = fromY + (toY - fromY) * i / dabs;
            // The dab's box is clamped to the image; pixels are tested at their centres.
            int left = Math.max(0, (int) Math.floor(cx - brushRadius));
            int top = Math.max(0, (int) Math.floor(cy - brushRadius));
            int right = Math.min(width - 1, (int) Math.ceil(cx + brushRadius));
            int bottom = Math.min(height - 1, (int) Math.ceil(cy + brushRadius));
            for (int py = top; py <= bottom; py++) {
                for (int px = left; px <= right; px++) {
                    float dx = px + 0.5f - cx;
                    float dy = py + 0.5f - cy;
                    if (dx * dx + dy * dy <= brushRadius * brushRadius) {
                        int index = py * width + px;
                        resultPixels[index] = source == null ? Color.TRANSPARENT : source[index];
                    }
                }
            }
            // The box is empty when the dab lies wholly outside the image, e.g. a centre more than
            // the radius left of x 0.
            if (left <= right && top <= bottom) {
                dirty.union(left, top, right + 1, bottom + 1);
            }
        }
        if (!dirty.isEmpty()) {
            strokeBounds.union(dirty);
            // Only the dirty rectangle is copied, reading resultPixels from its top-left index
            // with a row stride of width.
            resultBitmap.setPixels(resultPixels, dirty.top * width + dirty.left, width,
                    dirty.left, dirty.top, dirty.width(), dirty.height());
        }
    }

    private void finishStroke() {
        // Empty when every dab fell outside the image; then no step is recorded and the listener
        // is not told.
        if (strokeBounds.isEmpty()) {
            return;
        }
        Rect bounds = new Rect(strokeBounds);
        // Before pixels come from the stroke-start snapshot, because resultPixels already holds
        // the stroke.
        EditStep step = new EditStep(bounds, copyPixels(strokeStartPixels, bounds));
        pushStep(step);
        if (actionListener != null) {
            actionListener.onMaskChanged(mode);
        }
    }

    /**
     * Gives the effect to the pixels inside the lasso (inside cut) or outside it.
     */
    private void applyLasso() {
        int count = lassoPoints.size();
        // Fewer than three points make no polygon, so nothing changes.
        if (count < 3) {
            return;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] point : lassoPoints) {
            minX = Math.min(minX, point[0]);
            maxX = Math.max(maxX, point[0]);
            minY = Math.min(minY, point[1]);
            maxY = Math.max(maxY, point[1]);
        }
        // An outside cut can change any pixel, so it works on the whole image; an inside cut is
        // limited to the polygon's box clipped to the image and stops if the two do not meet.
        Rect bounds = new Rect(0, 0, width, height);
        if (insideCut && !bounds.intersect((int) Math.floor(minX), (int) Math.floor(minY),
                (int) Math.ceil(maxX) + 1, (int) Math.ceil(maxY) + 1)) {
            return;
        }
        EditStep step = new EditStep(bounds, copyPixels(resultPixels, bounds));
        int[] source = getEffectPixels();
        float[] crossings = new float[count];
        // Scanline fill with the even-odd rule, sampled at each row's pixel centres.
        for (int py = bounds.top; py < bounds.bottom; py++) {
            float centerY = py + 0.5f;
            int found = 0;
            for (int i = 0; i < count; i++) {
                float[] a = lassoPoints.get(i);
                float[] b = lassoPoints.get((i + 1) % count);
                // An edge counts only when its ends lie on opposite sides of the row centre, which
                // skips horizontal edges and keeps the divisor below non-zero.
                if ((a[1] <= centerY) != (b[1] <= centerY)) {
                    crossings[found++] = a[0] + (centerY - a[1]) * (b[0] - a[0]) / (b[1] - a[1]);
                }
            }
            Arrays.sort(crossings, 0, found);
            int next = 0;
            boolean inside = false;
            for (int px = bounds.left; px < bounds.right; px++) {
                float centerX = px + 0.5f;
                // Each crossing left of the pixel centre flips inside: crossings at 10.2 and 40.7
                // mark pixels 10 to 40 as inside.
                while (next < found && crossings[next] <= centerX) {
                    inside = !inside;
                    next++;
                }
                // An inside cut changes the pixels inside the polygon, an outside cut the rest.
                if (inside == insideCut) {
                    int index = py * width + px;
                    resultPixels[index] = source == null ? Color.TRANSPARENT : source[index];
                }
            }
        }
        // resultPixels is already written, so only the bitmap is updated.
        putPixels(null, bounds);
        pushStep(step);
        // Kept so setInsideCut can swap the side of this cut.
        lastLassoStep = step;
    }

    /**
     * Finds the pixels joined to the touched one whose colour lies within the threshold, off
     * the UI thread, and then gives them the effect.
     */
    private void startAutoFill(final int x, final int y) {
        // A lift outside the image starts nothing and shows no dialog.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        filling = true;
        lastAutoX = x;
        lastAutoY = y;
        // Values captured now; finishAutoFill later checks whether originalPixels is still this
        // same array.
        final int limit = threshold;
        final int[] pixels = originalPixels;
        final int fillWidth = width, fillHeight = height;
        // Builds the blur on the UI thread before the worker starts, so finishAutoFill finds it
        // ready.
        getEffectPixels();
        // An indeterminate dialog that cannot be cancelled; finishAutoFill closes it.
        progressDialog = ProgressDialog.show(getContext(), "", "", true);
        progressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean[] filled = floodFill(pixels, fillWidth, fillHeight, x, y, limit);
                // Back on the UI thread, because finishAutoFill changes view state and closes the
                // dialog.
                post(new Runnable() {
                    @Override
                    public void run() {
                        finishAutoFill(filled, pixels);
                    }
                });
            }
        }).start();
    }

    /**
     * Breadth-first 4-connected search from the seed; each pixel is compared with the seed colour,
     * not its neighbour, so colour drifting slowly across a region does not spread the fill. A
     * pixel is marked before it is queued, so it enters the queue at most once and a width *
     * height queue is enough.
     */
    private static boolean[] floodFill(int[] pixels, int width, int height, int startX, int startY, int limit) {
        boolean[] filled = new boolean[width * height];
        int seed = pixels[startY * width + startX];
        int[] queue = new int[width * height];
        int head = 0, tail = 0;
        queue[tail++] = startY * width + startX;
        filled[startY * width + startX] = true;
        while (head < tail) {
            int index = queue[head++];
            int px = index % width;
            int py = index / width;
            for (int d = 0; d < 4; d++) {
                // d picks left, right, up and down in turn.
                int nx = px + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int ny = py + (d == 2 ? -1 : d == 3 ? 1 : 0);
                if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                    continue;
                }
                int next = ny * width + nx;
                if (!filled[next] && isSimilar(seed, pixels[next], limit)) {
                    filled[next] = true;
                    queue[tail++] = next;
                }
            }
        }
        return filled;
    }

    /**
     * All four ARGB channels must be within limit: at 30 a blue of 50 against 79 passes and
     * against 81 fails.
     */
    private static boolean isSimilar(int first, int second, int limit) {
        return Math.abs(Color.alpha(first) - Color.alpha(second)) <= limit
                && Math.abs(Color.red(first) - Color.red(second)) <= limit
                && Math.abs(Color.green(first) - Color.green(second)) <= limit
                && Math.abs(Color.blue(first) - Color.blue(second)) <= limit;
    }

    private void finishAutoFill(boolean[] filled, int[] pixels) {
        // The flag and dialog are cleared first, so even a dropped result unblocks the view.
        filling = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // Dropped when the image was released or replaced while the fill ran.
        if (pixels != originalPixels) {
            return;
        }
        // Bounding box of the marked pixels; right stays -1 only when none is marked.
        int left = width, top = height, right = -1, bottom = -1;
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                if (filled[py * width + px]) {
                    left = Math.min(left, px);
                    right = Math.max(right, px);
                    top = Math.min(top, py);
                    bottom = Math.max(bottom, py);
                }
            }
        }
        if (right < 0) {
            return;
        }
        Rect bounds = new Rect(left, top, right + 1, bottom + 1);
        // Before pixels come from the current result, which may already hold earlier edits.
        EditStep step = new EditStep(bounds, copyPixels(resultPixels, bounds));
        int[] source = getEffectPixels();
        for (int py = top; py <= bottom; py++) {
            for (int px = left; px <= right; px++) {
                int index = py * width + px;
                if (filled[index]) {
                    // Which pixels change depends on the original colours, while only those pixels
                    // of resultPixels are overwritten.
                    resultPixels[index] = source == null ? Color.TRANSPARENT : source[index];
                }
            }
        }
        putPixels(null, bounds);
        pushStep(step);
        // Kept so applyThreshold can rerun this fill.
        lastAutoStep = step;
        if (actionListener != null) {
            actionListener.onMaskChanged(2);
        }
        invalidate();
    }

    /**
     * Compares by identity.
     */
    private boolean isLatest(EditStep step) {
        return !undoSteps.isEmpty() && undoSteps.get(undoSteps.size() - 1) == step;
    }

    /**
     * Cuts bounds out of a full-width array into a packed array of bounds.width() per row;
     * putPixels does the reverse.
     */
    private int[] copyPixels(int[] pixels, Rect bounds) {
        int[] copy = new int[bounds.width() * bounds.height()];
        for (int row = 0; row < bounds.height(); row++) {
            System.arraycopy(pixels, (bounds.top + row) * width + bounds.left, copy, row * bounds.width(), bounds.width());
        }
        return copy;
    }

    /**
     * Copies the pixels of bounds into the result (when given) and shows the result there.
     */
    private void putPixels(int[] pixels, Rect bounds) {
        // Null skips the copy when resultPixels was already written directly.
        if (pixels != null) {
            for (int row = 0; row < bounds.height(); row++) {
                System.arraycopy(pixels, row * bounds.width(), resultPixels, (bounds.top + row) * width + bounds.left, bounds.width());
            }
        }
        resultBitmap.setPixels(resultPixels, bounds.top * width + bounds.left, width,
                bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    /**
     * After pixels are taken once the action is applied; a new action clears redo, since those
     * steps no longer follow the current image.
     */
    private void pushStep(EditStep step) {
        step.after = copyPixels(resultPixels, step.bounds);
        undoSteps.add(step);
        redoSteps.clear();
        notifyHistory();
    }

    private void notifyHistory() {
        if (undoRedoListener != null) {
            undoRedoListener.onUndoChanged(!undoSteps.isEmpty(), undoSteps.size());
            undoRedoListener.onRedoChanged(!redoSteps.isEmpty(), redoSteps.size());
        }
    }
}
