package com.elrivik.boilerplate.widgets.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

import com.elrivik.image_editor.layer.TextLayer;

/**
 * The text view of a TextLayer. Besides the inherited shadow layer it draws an outline stroke
 * around the glyphs (setOutline), fills the glyphs with a tiled pattern (setForegroundDrawable) and
 * can bend the text along an arc (setCurvingAngle, in degrees, -360..360; positive bends the
 * middle upwards).
 */
public class ShadowTextView extends TextView {

	private final TextLayer layer;
	private float strokeWidth = 0;
	private int strokeColor = 0;
	private int curvingAngle = 0;
	private Shader patternShader = null;
	/**
	 * Room added around the text in onMeasure so the outline is not cut at the edges.
	 */
	private int strokePadding = 0;

	public ShadowTextView(Context context, TextLayer layer) {
		super(context);
		this.layer = layer;
	}

	public TextLayer getLayer() {
		return layer;
	}

	/**
	 * Removes the outer shadow (shadow layer); the outline stays.
	 */
	public void clearShadow() {
		setShadowLayer(0, 0, 0, 0);
	}

	/**
	 * The outline stroke drawn around the glyphs: its width in pixels and its colour.
	 */
	public void setOutline(float width, int color) {
		strokeWidth = width;
		strokeColor = color;
		// requestLayout because the outline width changes the extra room added in onMeasure.
		requestLayout();
		invalidate();
	}

	public void setCurvingAngle(int angle) {
		curvingAngle = angle;
		requestLayout();
		invalidate();
	}

	/**
	 * Fills the glyphs with the drawable's bitmap, tiled in both directions; null gives plain
	 * text colour again.
	 */
	public void setForegroundDrawable(BitmapDrawable drawable) {
		Bitmap bitmap = drawable == null ? null : drawable.getBitmap();
		// The tiles start at the canvas origin, repeating across all glyphs.
		patternShader = bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		getPaint().setShader(patternShader);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Curved text is sized from the arc bounds alone; they already include the outline, so
		// strokePadding is 0.
		if (curvingAngle != 0) {
			RectF bounds = getCurvedBounds();
			int width = (int) Math.ceil(bounds.width()) + getPaddingLeft() + getPaddingRight();
			int height = (int) Math.ceil(bounds.height()) + getPaddingTop() + getPaddingBottom();
			strokePadding = 0;
			setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		strokePadding = 0;
		int extra = (int) Math.ceil(strokeWidth);
		// Only when neither side is EXACTLY. The extra is added once per axis and onDraw shifts by
		// half: 4.5 px gives 5 px, 2.5 on each edge.
		if (extra > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			strokePadding = extra;
			setMeasuredDimension(resolveSize(getMeasuredWidth() + extra, widthMeasureSpec), resolveSize(getMeasuredHeight() + extra, heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (curvingAngle != 0) {
			drawCurved(canvas);
			return;
		}
		canvas.save();
		// Half the room goes to the left and top; the other half stays at right and bottom.
		canvas.translate(strokePadding / 2f, strokePadding / 2f);
		Layout layout = getLayout();
		if (strokeWidth > 0 && layout != null) {
			canvas.save();
			// Layout.draw starts at (0, 0), so the canvas is moved to where TextView puts its
			// text: left compound padding, top padding plus the gravity offset.
			canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + getTextVerticalOffset(layout));
			drawStroke(canvas, null, layout);
			canvas.restore();
		}
		getPaint().setShader(patternShader);
		// The fill is drawn after the outline, so it covers the inner half of the stroke.
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Draws the outline pass: the same glyphs, stroked, in the outline colour, without the
	 * pattern. With a path the text follows the path, else the layout draws it.
	 */
	private void drawStroke(Canvas canvas, Path path, Layout layout) {
		TextPaint paint = getPaint();
		// TextView draws its text with this same paint, so every setting changed here is put back
		// below.
		Paint.Style style = paint.getStyle();
		float width = paint.getStrokeWidth();
		Paint.Join join = paint.getStrokeJoin();
		int color = paint.getColor();
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		// Round joins keep wide strokes from spiking at sharp glyph corners.
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(strokeColor);
		if (path != null) {
			canvas.drawTextOnPath(getFlatText(), path, 0, 0, paint);
		} else {
			layout.draw(canvas);
		}
		paint.setStyle(style);
		paint.setStrokeWidth(width);
		paint.setStrokeJoin(join);
		paint.setColor(color);
		paint.setShader(patternShader);
	}

	/**
	 * The same offset TextView gives its text for the vertical gravity.
	 */
	private int getTextVerticalOffset(Layout layout) {
		int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
		if (gravity == Gravity.TOP) {
			return 0;
		}
		// The height of the text box without the outline room added in onMeasure.
		int boxHeight = getMeasuredHeight() - strokePadding - getExtendedPaddingTop() - getExtendedPaddingBottom();
		int textHeight = layout.getHeight();
		if (textHeight >= boxHeight) {
			return 0;
		}
		return gravity == Gravity.BOTTOM ? boxHeight - textHeight : (boxHeight - textHeight) / 2;
	}

	private String getFlatText() {
		// drawTextOnPath draws a single line, so line breaks become spaces.
		return String.valueOf(getText()).replace('\n', ' ');
	}

	/**
	 * The arc the text follows, centred on (0, 0) of the circle's top (positive angle) or bottom
	 * (negative angle), with a length equal to the text width.
	 */
	private Path getCurvePath() {
		float textWidth = Math.max(1, getPaint().measureText(getFlatText()));
		// Capped at 360, a full circle.
		float sweep = Math.min(Math.abs(curvingAngle), 360);
		// Arc length = radius x angle in radians, so the arc is as long as the text: 300 px at 90
		// degrees gives a radius of about 191 px.
		float radius = (float) (textWidth / Math.toRadians(sweep));
		RectF oval = new RectF(-radius, -radius, radius, radius);
		Path path = new Path();
		if (curvingAngle > 0) {
			// 270 is the top; sweeping clockwise from 270 - sweep/2 runs left to right with the
			// glyphs outside the circle.
			path.addArc(oval, 270 - sweep / 2, sweep);
		} else {
			// From 90 + sweep/2 backwards runs left to right along the bottom, so the text still
			// reads normally with its middle lowest.
			path.addArc(oval, 90 + sweep / 2, -sweep);
		}
		return path;
	}

	/**
	 * The arc's bounds grown by the text height and the outline on every side.
	 */
	private RectF getCurvedBounds() {
		RectF bounds = new RectF();
		getCurvePath().computeBounds(bounds, true);
		Paint.FontMetrics metrics = getPaint().getFontMetrics();
		// Glyphs stand off the arc, so the path bounds grow by a full line height plus the outline
		// on every side.
		float grow = (metrics.descent - metrics.ascent) + strokeWidth;
		bounds.inset(-grow, -grow);
		return bounds;
	}

	private void drawCurved(Canvas canvas) {
		Path path = getCurvePath();
		RectF bounds = getCurvedBounds();
		float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		canvas.save();
		// Centres the grown bounds in the content area; -bounds.left and -bounds.top move the arc,
		// built around (0, 0), into the view.
		canvas.translate(getPaddingLeft() + (contentWidth - bounds.width()) / 2 - bounds.left, getPaddingTop() + (contentHeight - bounds.height()) / 2 - bounds.top);
		if (strokeWidth > 0) {
			drawStroke(canvas, path, null);
		}
		TextPaint paint = getPaint();
		// TextView's own onDraw is skipped here, so the current text colour is set on the paint
		// explicitly.
		paint.setColor(getCurrentTextColor());
		paint.setShader(patternShader);
		canvas.drawTextOnPath(getFlatText(), path, 0, 0, paint);
		canvas.restore();
	}
}
