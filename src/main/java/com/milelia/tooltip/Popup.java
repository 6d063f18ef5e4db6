/*
 * Shows a content view in a coloured bubble with a pointer triangle, inside a dialog that covers
 * the whole screen, placed next to an anchor view, a screen point or, failing both, the screen
 * centre. The fluent setters change the inflated views' layout rules, margins and drawables and
 * return this, so they can be chained before show. show adds a global layout listener that reruns
 * placeTip on every layout pass and fades the bubble in; dismiss fades it out and closes the
 * dialog when the fade ends. Every touch lands on the full-screen root, whose listener sorts a
 * press into inside or outside the bubble and may dismiss. The show and dismiss listeners are
 * looked up when the dialog fires, so they can be set at any time.
 */
package com.milelia.tooltip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A bubble that holds a content view and points at an anchor view (or a point on the screen),
 * shown above or below it in a translucent full-screen dialog. The layout and its views are
 * looked up through the ids in {@link Resources}.
 */
public class Popup {

	/**
	 * Popup positions: above or below the anchor.
	 */
	public static final int TOP = 0;
	public static final int BOTTOM = 1;

	public interface OnShowListener {
		void onShow();
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Activity activity;
	private final Dialog dialog;
	private final RelativeLayout outsideBackground;
	/**
	 * Parent of the content and the triangle: placeTip moves it by its top margin, the fades
	 * change its alpha, and the touch listener offsets the children's hit rects by its position.
	 */
	private final RelativeLayout tipView;
	private final ImageView triangle;
	private final LinearLayout contentLayout;

	private View anchorView;
	/**
	 * Screen coordinates {x, y}; when set it wins over anchorView in placeTip.
	 */
	private int[] anchorLocation;
	/**
	 * placeTip reads this value, but the triangle and content layout rules and the triangle
	 * drawable change only when setPosition runs; without that call they stay as the layout file
	 * has them.
	 */
	private int position = BOTTOM;
	/**
	 * Kept so colorTriangle can colour the triangle again after setPosition swaps its drawable.
	 */
	private int bubbleColor = Color.BLACK;

	/**
	 * With zero durations and both alphas at 1 the default show and dismiss run no visible fade,
	 * though the animators still start.
	 */
	private long showDuration = 0;
	private float showFromAlpha = 1, showToAlpha = 1;
	private long dismissDuration = 0;
	private float dismissFromAlpha = 1, dismissToAlpha = 1;

	private boolean dismissOnTouchOutside = true;
	private boolean dismissOnTouchInside = false;
	/**
	 * Set while a dismiss fade is running so repeated dismiss calls do not start a second fade;
	 * show clears it so the popup can be shown again.
	 */
	private boolean dismissing = false;

	private OnShowListener onShowListener;
	private OnDismissListener onDismissListener;

	/**
	 * The last margins placeTip applied; MIN_VALUE makes the first layout pass always apply them,
	 * and the early return on equal values stops setLayoutParams from requesting layout passes
	 * that would call placeTip again without end.
	 */
	private int lastTipTop = Integer.MIN_VALUE, lastTriangleLeft = Integer.MIN_VALUE;

	public Popup(Activity activity) {
		this.activity = activity;
		outsideBackground = (RelativeLayout) activity.getLayoutInflater().inflate(Resources.LayoutRes.layout_dialog, null, false);
		tipView = (RelativeLayout) outsideBackground.findViewById(Resources.IdRes.rlParentForAnimate);
		triangle = (ImageView) outsideBackground.findViewById(Resources.IdRes.ivTriangle);
		contentLayout = (LinearLayout) outsideBackground.findViewById(Resources.IdRes.llContent);

		// The translucent no-title theme plus the MATCH_PARENT layout and transparent window
		// background make the dialog fill the screen, so the root receives every touch.
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(outsideBackground, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Window window = dialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Without the dim flag the only tint around the bubble is the colour given to
		// setBackgroundColor.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		outsideBackground.setOnTouchListener(new OutsideTouchListener());
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				if (onShowListener != null) {
					onShowListener.onShow();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (onDismissListener != null) {
					onDismissListener.onDismiss();
				}
			}
		});
	}

	public Popup setContentView(View view) {
		// One content view at a time: a new one replaces the old.
		contentLayout.removeAllViews();
		contentLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	/**
	 * The colour of the bubble: the rounded content background and the triangle.
	 */
	public Popup setOverlayColor(int color) {
		bubbleColor = color;
		Drawable background = contentLayout.getBackground();
		// mutate gives this view its own copy of the shaped background, so recolouring does not
		// reach other views built from the same drawable resource; a background that is not a
		// GradientDrawable is replaced by a plain colour, which drops any rounded shape.
		if (background instanceof GradientDrawable) {
			((GradientDrawable) background.mutate()).setColor(color);
		} else {
			contentLayout.setBackgroundColor(color);
		}
		colorTriangle();
		return this;
	}

	/**
	 * The colour of the screen around the bubble.
	 */
	public Popup setBackgroundColor(int color) {
		outsideBackground.setBackgroundColor(color);
		return this;
	}

	public Popup setAnchorView(View view) {
		anchorView = view;
		return this;
	}

	/**
	 * Points the bubble at a point on the screen ({x, y}); it takes the place of the anchor view.
	 */
	public Popup setAnchorLocation(int[] location) {
		anchorLocation = location;
		return this;
	}

	/**
	 * {@link #TOP} puts the bubble above the anchor, {@link #BOTTOM} below it.
	 */
	public Popup setPosition(int position) {
		this.position = position;
		RelativeLayout.LayoutParams triangleParams = (RelativeLayout.LayoutParams) triangle.getLayoutParams();
		RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
		// Each branch first removes the rule the other branch added, so the content and the
		// triangle never both sit BELOW each other, which RelativeLayout cannot resolve; TOP
		// stacks content then a downward triangle, BOTTOM an upward triangle then content.
		if (position == TOP) {
			contentParams.removeRule(RelativeLayout.BELOW);
			triangleParams.addRule(RelativeLayout.BELOW, Resources.IdRes.llContent);
			triangle.setBackgroundResource(Resources.DrawableRes.triangle_bottom);
		} else {
			triangleParams.removeRule(RelativeLayout.BELOW);
			contentParams.addRule(RelativeLayout.BELOW, Resources.IdRes.ivTriangle);
			triangle.setBackgroundResource(Resources.DrawableRes.triangle_top);
		}
		triangle.setLayoutParams(triangleParams);
		contentLayout.setLayoutParams(contentParams);
		// setBackgroundResource loaded a fresh triangle drawable, which has lost the bubble
		// colour, so it is coloured again here.
		colorTriangle();
		return this;
	}

	public Popup setShowAnimation(int duration, float fromAlpha, float toAlpha) {
		showDuration = duration;
		showFromAlpha = fromAlpha;
		showToAlpha = toAlpha;
		return this;
	}

	public Popup setDismissAnimation(int duration, float fromAlpha, float toAlpha) {
		dismissDuration = duration;
		dismissFromAlpha = fromAlpha;
		dismissToAlpha = toAlpha;
		return this;
	}

	public Popup setDismissOnTouchOutside(boolean dismiss) {
		dismissOnTouchOutside = dismiss;
		return this;
	}

	public Popup setDismissOnTouchInside(boolean dismiss) {
		dismissOnTouchInside = dismiss;
		return this;
	}

	public Popup setOnShowListener(OnShowListener listener) {
		onShowListener = listener;
		return this;
	}

	public Popup setOnDismissListener(OnDismissListener listener) {
		onDismissListener = listener;
		return this;
	}

	/**
	 * Left and right margins of the bubble, in dp.
	 */
	public Popup setMargin(int left, int right) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
		// The margins are converted from dp to pixels through toPx.
		params.leftMargin = toPx(left);
		params.rightMargin = toPx(right);
		contentLayout.setLayoutParams(params);
		return this;
	}

	/**
	 * Padding inside the bubble around the content, in dp.
	 */
	public Popup setContentPadding(int horizontal, int vertical) {
		contentLayout.setPadding(toPx(horizontal), toPx(vertical), toPx(horizontal), toPx(vertical));
		return this;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public Popup show() {
		// Clearing the flag lets a popup that was dismissed be shown again.
		dismissing = false;
		// The bubble and triangle sizes are known only after layout, so placement is done in the
		// layout callback rather than here.
		outsideBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				placeTip();
			}
		});
		// The starting alpha is applied before the dialog shows, so the first drawn frame already
		// uses it.
		tipView.setAlpha(showFromAlpha);
		dialog.show();
		ObjectAnimator animator = ObjectAnimator.ofFloat(tipView, View.ALPHA, showFromAlpha, showToAlpha);
		animator.setDuration(showDuration);
		animator.start();
		return this;
	}

	/**
	 * Runs the dismiss animation, then closes the dialog; the dismiss listener is called once the
	 * dialog is gone.
	 */
	public void dismiss() {
		// Calls during a running fade or while the dialog is hidden do nothing.
		if (dismissing || !dialog.isShowing()) {
			return;
		}
		dismissing = true;
		ObjectAnimator animator = ObjectAnimator.ofFloat(tipView, View.ALPHA, dismissFromAlpha, dismissToAlpha);
		animator.setDuration(dismissDuration);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The dialog may already have been closed another way during the fade, for example
				// by the back key.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		animator.start();
	}

	/**
	 * Moves the bubble next to the anchor: its top edge below the anchor (BOTTOM) or its bottom
	 * edge above it (TOP), the triangle under the anchor's horizontal centre.
	 */
	private void placeTip() {
		// All positions are brought into the root's coordinates, because the margins set below are
		// measured from the root.
		int[] rootOnScreen = new int[2];
		outsideBackground.getLocationOnScreen(rootOnScreen);
		Rect anchor = new Rect();
		if (anchorLocation != null) {
			// A point anchor is a rectangle of zero size, so its top and bottom are both the
			// point's y.
			anchor.set(anchorLocation[0], anchorLocation[1], anchorLocation[0], anchorLocation[1]);
		} else if (anchorView != null) {
			int[] anchorOnScreen = new int[2];
			anchorView.getLocationOnScreen(anchorOnScreen);
			anchor.set(anchorOnScreen[0], anchorOnScreen[1], anchorOnScreen[0] + anchorView.getWidth(), anchorOnScreen[1] + anchorView.getHeight());
		} else {
			// With no anchor at all the bubble points at the centre of the root.
			int centerX = rootOnScreen[0] + outsideBackground.getWidth() / 2;
			int centerY = rootOnScreen[1] + outsideBackground.getHeight() / 2;
			anchor.set(centerX, centerY, centerX, centerY);
		}
		anchor.offset(-rootOnScreen[0], -rootOnScreen[1]);

		int tipTop;
		if (position == TOP) {
			// TOP puts the tip's bottom at the anchor's top: anchor top 400 and tip height 150
			// give tipTop 250; before the first layout the height may still read 0.
			tipTop = anchor.top - tipView.getHeight();
		} else {
			tipTop = anchor.bottom;
		}
		// The triangle is centred on the anchor and kept within the root: with a root 1080 wide
		// and a triangle 40 wide, an anchor centre of 1070 gives 1050, clamped to 1040, and a
		// centre of 5 gives -15, clamped to 0.
		int triangleLeft = anchor.centerX() - triangle.getWidth() / 2;
		int maxTriangleLeft = outsideBackground.getWidth() - triangle.getWidth();
		if (triangleLeft > maxTriangleLeft) {
			triangleLeft = maxTriangleLeft;
		}
		if (triangleLeft < 0) {
			triangleLeft = 0;
		}
		if (tipTop == lastTipTop && triangleLeft == lastTriangleLeft) {
			return;
		}
		lastTipTop = tipTop;
		lastTriangleLeft = triangleLeft;

		RelativeLayout.LayoutParams tipParams = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
		tipParams.topMargin = tipTop;
		tipView.setLayoutParams(tipParams);
		RelativeLayout.LayoutParams triangleParams = (RelativeLayout.LayoutParams) triangle.getLayoutParams();
		triangleParams.leftMargin = triangleLeft;
		triangle.setLayoutParams(triangleParams);
	}

	/**
	 * The triangle drawable is a layer list whose shape_id layer is a rotated rectangle.
	 */
	private void colorTriangle() {
		Drawable background = triangle.getBackground();
		// With no triangle drawable there is nothing to colour.
		if (background == null) {
			return;
		}
		// mutate keeps the colour change out of other views that use the same triangle resource.
		background = background.mutate();
		if (background instanceof LayerDrawable) {
			Drawable shape = ((LayerDrawable) background).findDrawableByLayerId(Resources.IdRes.shape_id);
			// The coloured shape may sit inside a RotateDrawable, which is unwrapped to reach it;
			// any other layer type is left uncoloured without an error.
			if (shape instanceof RotateDrawable) {
				shape = ((RotateDrawable) shape).getDrawable();
			}
			if (shape instanceof GradientDrawable) {
				((GradientDrawable) shape).setColor(bubbleColor);
			}
		}
	}

	private int toPx(int dp) {
		// Scales by the display density and truncates: 16 dp at density 2.0 gives 32 px, and 3 dp
		// at density 1.5 gives 4 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
	}

	class OutsideTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Only the press decides; later events of the gesture are consumed and ignored, and
			// returning true keeps every touch from reaching the windows below.
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				return true;
			}
			// Inside means on the bubble itself (content or triangle), in root coordinates.
			Rect contentRect = new Rect(), triangleRect = new Rect();
			contentLayout.getHitRect(contentRect);
			triangle.getHitRect(triangleRect);
			// Hit rects come in tipView's coordinates, so they are shifted by tipView's position
			// to match the event, whose coordinates are relative to the root that owns this
			// listener.
			contentRect.offset(tipView.getLeft(), tipView.getTop());
			triangleRect.offset(tipView.getLeft(), tipView.getTop());
			int x = (int) event.getX(), y = (int) event.getY();
			boolean inside = contentRect.contains(x, y) || triangleRect.contains(x, y);
			// A press on the bubble uses the inside flag and any other press the outside flag; by
			// default only a press outside dismisses.
			if (inside ? dismissOnTouchInside : dismissOnTouchOutside) {
				dismiss();
			}
			return true;
		}
	}
}
