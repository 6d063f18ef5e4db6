/*
 * Wraps an abstract content view in a draggable FrameLayout container and keeps its appearance
 * state: background color or tiled pattern, border, corner radius, opacity, three rotations, an
 * optional ShapeOfView clip and animation settings. It applies that state to views and writes it
 * to and reads it from JSON. Subclasses supply the content view, sizing and the beforeLayoutChange
 * hook. The constructor only sets fields and draws an id; initLayer then builds the container and
 * the button panel with its option popups, and the first setSelected call adds the on-layer
 * handles. Touch listeners and popup seek bars all go through the same setters (moveTo, resizeBy,
 * setRotation, setOpacity and the border and background setters), and selection, deletion and
 * duplication are reported to a LayerListener.
 */
package com.elrivik.image_editor.layer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.elrivik.boilerplate.base.BaseActivity;
import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.animation.LayerAnimation;
import com.elrivik.image_editor.fragments.PatternDialog;
import com.elrivik.image_editor.fragments.ShapeOfLayerFragment;
import com.elrivik.image_editor.pattern.PatternItem;
import com.elrivik.image_editor.pattern.ShapeType;
import com.elrivik.image_editor.colorpicker.RecentColorPickerDialog;
import com.elrivik.wasticker.R;
import com.milelia.tooltip.Popup;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import io.github.florent37.shapeofview.ShapeOfView;
import io.github.florent37.shapeofview.shapes.ArcView;
import io.github.florent37.shapeofview.shapes.CircleView;
import io.github.florent37.shapeofview.shapes.DiagonalView;
import io.github.florent37.shapeofview.shapes.PolygonView;
import io.github.florent37.shapeofview.shapes.StarView;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Base layer class
 */

public abstract class Layer
{
	/**
	 * Callbacks through which a layer reports to its owner. Taps on the container, the select
	 * listener and the delete and duplicate buttons route here, passing the layer itself.
	 */
	public interface LayerListener
	{
		public void onLayerSelected(Layer layer);

		public void onLayerEdited(Layer layer);

		public void onLayerDeleted(Layer layer);

		public void onLayerDuplicated(Layer layer);
	}

	/**
	 * Turns a drag on the resize handle into resizeBy calls. Raw screen coordinates are used so
	 * the deltas are not disturbed by the handle moving along with the layer as it grows.
	 */
	class ResizeTouchListener implements OnTouchListener
	{
		private float lastRawX;
		private float lastRawY;

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					lastRawX = event.getRawX();
					lastRawY = event.getRawY();
					return true;
				// On release only image layers ask the editor to reposition its overlay; every
				// other layer type just consumes the event.
				case MotionEvent.ACTION_UP:
					if (!(Layer.this instanceof ImageLayer))
					{
						return true;
					}
					editor.positionOverlay();
					return true;
				case MotionEvent.ACTION_MOVE:
					// The deltas are since the previous event, not since the press, because the
					// last coordinates are reset at the end of each move. The float difference is
					// truncated toward zero, so moves under one pixel give 0.
					int dX = (int) (event.getRawX() - lastRawX);
					int dY = (int) (event.getRawY() - lastRawY);
					int resizeBy = dX;
					// The axis with the larger movement wins and ties go to Y. Example: dX = 5 and
					// dY = -3 gives resizeBy(5); dX = 2 and dY = -4 gives resizeBy(-4).
					if (Math.abs(dX) <= Math.abs(dY))
					{
						resizeBy = dY;
					}
					resizeBy(resizeBy);
					lastRawX = event.getRawX();
					lastRawY = event.getRawY();
					return true;
			}
			return false;
		}
	}

	class CommonOptionsButtonListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			showCommonOptionsPopup();
		}
	}

	/**
	 * Rotates the container by a fixed step per move event. Only the direction of the dominant
	 * axis counts, not how far the finger went.
	 */
	class RotateTouchListener implements OnTouchListener
	{
		private float lastRawX;
		private float lastRawY;

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					lastRawX = event.getRawX();
					lastRawY = event.getRawY();
					return true;
				case MotionEvent.ACTION_UP:
					return true;
				case MotionEvent.ACTION_MOVE:

					float currentRotation = container.getRotation();
					int dX = (int) (event.getRawX() - lastRawX);
					int dY = (int) (event.getRawY() - lastRawY);

					// Right or down adds 3 degrees and left or up subtracts 3. A delta of -1, 0 or
					// 1 pixel on the dominant axis changes nothing, which filters out jitter.
					if (Math.abs(dX) > Math.abs(dY))
					{
						if (dX > 1)
						{
							currentRotation += 3;
						} else if (dX < -1)
						{
							currentRotation -= 3;
						}
					} else
					{
						if (dY > 1)
						{
							currentRotation += 3;
						} else if (dY < -1)
						{
							currentRotation -= 3;
						}
					}

					logMessage("ACTION_MOVE : " + currentRotation + " => " + dX + "," + dY);

					// Keeps the angle within 0 to just under 360. Reaching +360 or -360 resets to
					// 0, and a negative value is shifted up by 360. Example: 0 - 3 = -3 becomes
					// 357, and 357 + 3 = 360 becomes 0.
					if (currentRotation >= 360 || currentRotation <= -360)
					{
						currentRotation = 0;
					}
					if (currentRotation < 0)
					{
						currentRotation = 360 + currentRotation;
					}

					container.setRotation(currentRotation);
					// The field is read back from the container so that buildConfiguration and
					// onRotationPopupShown see the angle actually applied.
					rotation = container.getRotation();
					lastRawX = event.getRawX();
					lastRawY = event.getRawY();
					return true;
			}
			return false;
		}
	}

	class SelectButtonListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			listener.onLayerSelected(Layer.this);
		}
	}

	/**
	 * Moves the layer by rewriting its container margins. Each move sets the margins to the
	 * margins at press time plus the total finger travel since the press, so truncation errors
	 * never pile up across events. A press released within 200 ms counts as a tap and selects the
	 * layer.
	 */
	class DragTouchListener implements OnTouchListener
	{
		private int startMarginX;
		private int startMarginY;
		private float startRawX;
		private float startRawY;

		long startTime = -1;

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// When dragging is turned off, every event is consumed and nothing happens, not even
			// tap selection, because this listener returning true also keeps the container's click
			// listener from firing.
			if (!draggable)
			{
				return true;
			}
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:

					startMarginX = containerLayoutParams.leftMargin;
					startMarginY = containerLayoutParams.topMargin;

					// The subclass hook runs and the movement bounds are recomputed at the start
					// of each drag, so clamping in moveTo uses the layer's current size.
					beforeLayoutChange();
					computeMaxPosition();

					startRawX = event.getRawX();
					startRawY = event.getRawY();
					startTime = new Date().getTime();
					return true;
				case MotionEvent.ACTION_UP:
					long endTime = new Date().getTime();
					// A press shorter than 200 ms is treated as a tap and reported as a selection;
					// a longer one ends a drag, and the editor repositions its overlay.
					if (endTime - startTime < 200)
					{
						listener.onLayerSelected(Layer.this);
						return true;
					}
					editor.positionOverlay();
					return true;
				case MotionEvent.ACTION_MOVE:
					// Example: press at raw (500, 800) with margins (100, 200), move to (530,
					// 780): dX = 30 and dY = -20, so moveTo(130, 180), which is then clamped.
					int dX = (int) (event.getRawX() - startRawX);
					int dY = (int) (event.getRawY() - startRawY);
					moveTo(startMarginX + dX, startMarginY + dY);
					return true;
			}
			return false;
		}
	}

	/**
	 * The kinds of layer; each instance stores one, and buildConfiguration writes it under
	 * "layerType".
	 */
	static public enum LayerType
	{
		IMAGE, TEXT, SMILEY, MEME
	}

	/**
	 * Set to 1000 by the constructor, changed through setAnimation and restored from JSON; it is
	 * stored and returned here but not interpreted.
	 */
	protected int animationIndex;

	protected int animationTimingMode;

	/**
	 * JSON read by parseSavedInstanceState; null means there is nothing to restore and that method
	 * returns false.
	 */
	protected JSONObject savedConfiguration;

	/**
	 * JSON read by parseConfiguration, and read again by the delayed shape task it posts.
	 */
	protected JSONObject configuration;

	/**
	 * Shared by all layers. Each new layer starts with it as its border color, and setBorderColor
	 * overwrites it, so the next layer created starts with the last color picked on any layer.
	 */
	public static int defaultBorderColor = Color.BLACK;

	/**
	 * Created in createPositionOptionsPopup on the thread that builds the popup; it runs the
	 * repeating move tasks of the position buttons.
	 */
	Handler handler;

	/**
	 * Read by updateSelection to choose between the selected and unselected look and touch
	 * handling.
	 */
	protected boolean isSelected;

	/**
	 * Opens the same common options popup as the inline handle; that popup holds the opacity
	 * slider.
	 */
	class OpacityButtonListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			logMessage("imgButtonPanelOpacityButtonClicked : " + Layer.this);
			showCommonOptionsPopup();
		}
	}

	/**
	 * Closes the common options popup before reporting, so the popup is not left open over a layer
	 * that has just been duplicated.
	 */
	class DuplicateButtonListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			dismissCommonOptionsPopup();
			listener.onLayerDuplicated(Layer.this);
		}
	}

	class DeleteButtonListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			dismissCommonOptionsPopup();
			listener.onLayerDeleted(Layer.this);

		}
	}

	/**
	 * The editor is assigned before generateId because that method asks the editor whether the id
	 * is already taken. handleSize is static, so each construction recomputes the 30 dp handle
	 * size shared by every layer. No views are built here; initLayer does that.
	 */
	public Layer(LayerEditor layerEditor, LayerType layerType, LayerListener listener)
	{
		editor = layerEditor;
		generateId();
		context = layerEditor.getContext();
		this.layerType = layerType;
		this.listener = listener;
		canGoOutsideEditor = false;
		animationIndex = 1000;
		animationTimingMode = 0;
		handleSize = Utils.dpToPx(context, 30);
	}

	/**
	 * Only stores the two JSON objects. They are applied later, when parseConfiguration or
	 * parseSavedInstanceState runs.
	 */
	public Layer(LayerEditor layerEditor, LayerType layerType, JSONObject configuration, JSONObject savedConfiguration, LayerListener listener)
	{
		this(layerEditor, layerType, listener);
		this.configuration = configuration;
		this.savedConfiguration = savedConfiguration;
	}

	/**
	 * Builds the container before the controls. Handles are not added here; setSelected adds them
	 * the first time it runs.
	 */
	protected void initLayer()
	{
		createContainer();
		initControls();
	}

	/**
	 * Produces text such as "---TEXT (4521) ---TextLayer": the layer type, the id in parentheses
	 * and the runtime class name.
	 */
	@Override
	public String toString()
	{
		String generated = "";
		generated += "---";
		generated += layerType;
		generated += " (";
		generated += id;
		generated += ") ---";
		generated += getClass().getSimpleName();
		return generated;
	}

	/**
	 * Layers compare by id alone, so two distinct objects holding the same id are treated as
	 * equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		return id == ((Layer) o).getId();
	}

	protected abstract void beforeLayoutChange();

	/**
	 * Rebuilds the content view's background from the current color, pattern and border fields.
	 */
	public void refreshBackground()
	{
		applyBackground();
	}

	protected JSONObject getConfiguration() throws JSONException
	{
		return buildConfiguration();
	}

	/**
	 * Returns false when no configuration was given. Otherwise it restores id and appearance in
	 * place. "id" and "position" are required, since getInt and getJSONObject throw JSONException
	 * when a key is absent; every other key is optional and keeps the current value. Unlike
	 * parseSavedInstanceState it reads neither the background pattern nor the size.
	 */
	protected boolean parseConfiguration() throws JSONException
	{
		if (configuration == null)
		{
			return false;
		}
		id = configuration.getInt("id");
		if (configuration.has("selectedBackgroundColor"))
		{
			backgroundColor = configuration.getInt("selectedBackgroundColor");
		}
		if (configuration.has("selectedBorderCornerRadius"))
		{
			cornerRadius = configuration.getInt("selectedBorderCornerRadius");
		}
		if (configuration.has("selectedBorderColor"))
		{
			borderColor = configuration.getInt("selectedBorderColor");
		}
		if (configuration.has("selectedBorderWidth"))
		{
			borderWidth = configuration.getInt("selectedBorderWidth");
		}
		// The background is rebuilt once, after all four appearance fields are read. This calls
		// getContentView, so the subclass content must already exist.
		applyBackground();
		if (configuration.has("selectedOpacity"))
		{
			setOpacity((float) configuration.getDouble("selectedOpacity"));
		}
		if (configuration.has("selectedRotation"))
		{
			setRotation(configuration.getInt("selectedRotation"));
		}
		if (configuration.has("selectedRotationX"))
		{
			setRotationX(configuration.getInt("selectedRotationX"));
		}
		if (configuration.has("selectedRotationY"))
		{
			setRotationY(configuration.getInt("selectedRotationY"));
		}
		if (configuration.has("canGoOutsideEditor"))
		{
			canGoOutsideEditor = configuration.getBoolean("canGoOutsideEditor");
		}

		if (configuration.has("animationIndex"))
		{
			animationIndex = configuration.getInt("animationIndex");
		}
		if (configuration.has("animationTimingMode"))
		{
			animationTimingMode = configuration.getInt("animationTimingMode");
		}

		if (configuration.has("selectedAnimation"))
		{
			animation = LayerAnimation.fromJson(this, configuration.getJSONObject("selectedAnimation"));
		}

		// Throws JSONException when the "position" key is absent.
		JSONObject positionJson = configuration.getJSONObject("position");
		if (configuration.has("selectedShapeOfLayerType"))
		{
			// The shape is applied later on the content view's message queue, after the editor's
			// default frame delay, rather than inline. The task re-reads the type and its optional
			// settings from the configuration field when it runs, and a JSONException there is
			// only printed.
			getContentView().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							setShapeOfLayer(ShapeType.fromName(Layer.this.configuration.getString("selectedShapeOfLayerType")),Layer.this.configuration.optJSONObject("selectedShapeOfLayerConfiguration"));
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}, LayerEditor.getDefaultFrameDelay(getActivity()));
		}
		return true;
	}

	/**
	 * Empty hook for subclasses.
	 */
	public void onLayerReady()
	{

	}

	protected abstract View getContentView();

	protected abstract void createContent();

	/**
	 * Opacity is applied to the content view, not the container, so the handles drawn in the
	 * container keep full opacity. The seek bar feeds values from 0 to 1.
	 */
	protected void setOpacity(float newOpacity)
	{
		opacity = newOpacity;
		logMessage("Setting new alpha (" + newOpacity + ") : " + opacity);
		getContentView().setAlpha(opacity);
	}

	protected abstract void resizeBy(int a);

	protected abstract void setDimensions(int width, int height);

	protected abstract Size getMinSize();

	protected abstract Size getMaxSize();

	/**
	 * Negative coordinates are raised to 0, and the passed Point itself is changed. Because moveTo
	 * ends here, a layer can never sit left of or above the editor origin, even when
	 * canGoOutsideEditor is set. The margins are the layer's position inside its parent
	 * FrameLayout.
	 */
	public void setPosition(Point p)
	{
		if (p.x < 0)
		{
			p.x = 0;
		}
		if (p.y < 0)
		{
			p.y = 0;
		}
		containerLayoutParams.leftMargin = p.x;
		containerLayoutParams.topMargin = p.y;
		container.setLayoutParams(containerLayoutParams);
	}

	/**
	 * Shrinks the seek bar by 48 dp and places 24 dp minus and plus buttons on either side of it.
	 * The plus button is inserted after the bar first; the minus button then goes in at the bar's
	 * old index, which pushes the bar and the plus button one slot right, giving the order minus,
	 * bar, plus. The seek bar must already have a parent and a fixed pixel width.
	 */
	protected void addSeekBarButtons(SeekBar seekBar, OnClickListener lessClickListener, OnClickListener moreClickListener)
	{
		ViewGroup viewGroup = (ViewGroup) seekBar.getParent();
		int childIndex = viewGroup.indexOfChild(seekBar);
		ViewGroup.LayoutParams seekBarLayoutParams = seekBar.getLayoutParams();
		seekBarLayoutParams.width -= Utils.dpToPx(context, 24 + 24);
		seekBar.setLayoutParams(seekBarLayoutParams);

		LayoutInflater inflater = LayoutInflater.from(context);
		View moreButton = inflater.inflate(R.layout.partial_popup_seekbar_plus_button, null, false);
		moreButton.setOnClickListener(moreClickListener);
		viewGroup.addView(moreButton, childIndex + 1);
		ViewGroup.LayoutParams layoutParams = moreButton.getLayoutParams();
		layoutParams.width = Utils.dpToPx(context, 24);
		layoutParams.height = LayoutParams.MATCH_PARENT;
		moreButton.setLayoutParams(layoutParams);

		View lessButton = inflater.inflate(R.layout.partial_popup_seekbar_minus_button, null, false);
		lessButton.setOnClickListener(lessClickListener);
		viewGroup.addView(lessButton, childIndex);
		layoutParams = lessButton.getLayoutParams();
		layoutParams.width = Utils.dpToPx(context, 24);
		layoutParams.height = LayoutParams.MATCH_PARENT;
		lessButton.setLayoutParams(layoutParams);
	}

	/**
	 * The value is cut to its first four characters: 0.35 stays "0.35", 0.33333 becomes "0.33" and
	 * 100.0 becomes "100.".
	 */
	protected void setValueLabel(final TextView label, float newProgress)
	{
		String newValue = String.valueOf(newProgress);
		if (newValue.length() > 4)
		{
			newValue = newValue.substring(0, 4);
		}
		setValueLabel(label, newValue);
	}

	protected void setValueLabel(final TextView label, int newProgress)
	{
		String newValue = String.valueOf(newProgress);
		setValueLabel(label, newValue);
	}

	/**
	 * The label's tag holds its plain caption, which the create*Option methods store before any
	 * call here. The caption is drawn at 7 dp, followed by a space and " (value) " at 6 dp, so
	 * repeated calls never stack values onto the caption.
	 */
	protected void setValueLabel(final TextView label, String newValue)
	{
		if (label != null)
		{
			String labelOriginalValue = label.getTag() + "";
			SpannableString ss1 = new SpannableString(labelOriginalValue);
			ss1.setSpan(new AbsoluteSizeSpan(Utils.dpToPx(context, 7)), 0, labelOriginalValue.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			String value = " (" + newValue + ") ";
			SpannableString ss2 = new SpannableString(value);
			ss2.setSpan(new AbsoluteSizeSpan(Utils.dpToPx(context, 6)), 0, value.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			label.setText(TextUtils.concat(ss1, " ", ss2));
		}
	}

	/**
	 * Chooses where a popup opens from the container's on-screen rectangle. Below is used if more
	 * than neededSpace pixels remain under it, otherwise above if there is room. Example: screen
	 * height 1920, container top 400 and bottom 1700, neededSpace 720: 220 pixels below is too
	 * little, 400 above is also too little, so the fallback runs.
	 */
	protected void positionPopup(Popup popup, int neededSpace)
	{
		Rect r3 = new Rect();
		container.getGlobalVisibleRect(r3);
		if (FbbApplication.getDisplayMetrics().heightPixels - r3.bottom > neededSpace)
		{
			popup.setPosition(Popup.BOTTOM);
		} else if (r3.top > neededSpace)
		{
			popup.setPosition(Popup.TOP);
		} else
		{
			// not enough room above or below: place the popup at an explicit offset
			popup.setPosition(Popup.BOTTOM);
			// With handleSize 90 px, layer x 100 and neededSpace 720, the anchor becomes (280,
			// 810). The early return keeps setAnchorView from replacing this anchor.
			int x = getPosition().x;
			int y = neededSpace;
			popup.setAnchorLocation(new int[] { x + handleSize * 2, (handleSize + y) });
			return;
		}
		// In the above and below cases the popup is anchored to the content view rather than the
		// container.
		popup.setAnchorView(getContentView());
	}

	/**
	 * While a seek bar is dragged, the whole popup window is drawn at half alpha, its content
	 * panel is tinted and the option row gets the darkest tint; undimBackground reverses all
	 * three. The popup window must contain an llContent LinearLayout whose background is null or a
	 * GradientDrawable, because of the cast.
	 */
	protected void dimBackground(Popup popup, View optionsView)
	{
		if (popup != null)
		{
			LinearLayout llContent = (LinearLayout) popup.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
			GradientDrawable bgShape = (GradientDrawable) llContent.getBackground();
			if (bgShape != null)
			{
				bgShape.setColor(context.getResources().getColor(R.color.blackWithOpacity));
			} else
			{
				llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity));
			}
			optionsView.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
			popup.getDialog().getWindow().getDecorView().setAlpha(0.5f);
		}
	}

	/**
	 * Writes the size into the content view's layout params and reapplies them. The container
	 * wraps its content, so it follows. layoutParams must already be set by the subclass.
	 */
	public void setSize(Size newSize)
	{
		size = newSize;
		layoutParams.width = newSize.getWidth();
		layoutParams.height = newSize.getHeight();
		getContentView().setLayoutParams(layoutParams);
	}

	/**
	 * Rebuilds the clip wrapper for the given type. Any old shape view is detached first. For
	 * null, the content goes back into the container at index 0. For any other type, the content
	 * is moved into a new ShapeOfView, which goes at container index 0 so the handles added later
	 * stay drawn on top of it.
	 */
	public void setShapeOfLayer(ShapeType shape)
	{

		shapeType = shape;
		if (shapeView != null)
		{
			((ViewGroup) shapeView.getParent()).removeView(shapeView);
		}

		if (shape == null)
		{
			// If no shape view existed, the content already sits in the container and nothing
			// moves.
			if (shapeView != null)
			{
				if (getContentView().getParent() != null)
				{
					((ViewGroup) getContentView().getParent()).removeView(getContentView());
				}
				container.addView(getContentView(), 0);
				shapeView = null;
			}
			shapeType = null;
			return;
		} else
		{
			if (getContentView().getParent() != null)
			{
				((ViewGroup) getContentView().getParent()).removeView(getContentView());
			}
		}
		switch (shape)
		{
			case CIRCLE:
				// A circle takes the layer's border width and color as its own border.
				shapeView = new CircleView(context);
				CircleView circleShapeView = (CircleView) shapeView;
				circleShapeView.setBorderWidth(borderWidth);
				circleShapeView.setBorderColor(borderColor);
				break;

			case DIAGONAL:
				shapeView = new DiagonalView(context);
				DiagonalView diagonalShapeView = (DiagonalView) shapeView;
				// The angle is set before setDiagonalDirection because that helper keeps the
				// current magnitude and only chooses its sign; the order gives 20 degrees in the
				// chosen direction.
				diagonalShapeView.setDiagonalAngle(20);
				setDiagonalDirection(diagonalShapeView, 1);
				diagonalShapeView.setDiagonalPosition(1);
				break;

			case ARC:
				shapeView = new ArcView(context);
				ArcView arcShapeView = (ArcView) shapeView;
				// Same order as for the diagonal: a height of 40 first, then the helper signs it
				// for the given crop direction.
				arcShapeView.setArcHeight(40);
				setCropDirection(arcShapeView, 2);
				arcShapeView.setArcPosition(1);
				break;

			case STAR:
				shapeView = new StarView(context);
				StarView starShapeView = (StarView) shapeView;
				starShapeView.setNoOfPoints(5);
				break;

			case POLYGON:
				shapeView = new PolygonView(context);
				PolygonView polygonShapeView = (PolygonView) shapeView;
				polygonShapeView.setNoOfSides(4);
				break;

			default:
				break;
		}
		// Shape padding becomes equal margins on all four sides, with the view pinned top-left, so
		// computeMaxPosition and getPaddedSize subtract it twice.
		container.addView(shapeView, 0);
		FrameLayout.LayoutParams shapeLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		shapeLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		shapeLayoutParams.leftMargin = getShapePadding();
		shapeLayoutParams.topMargin = getShapePadding();
		shapeLayoutParams.rightMargin = getShapePadding();
		shapeLayoutParams.bottomMargin = getShapePadding();

		shapeView.setLayoutParams(shapeLayoutParams);
		shapeView.addView(getContentView());
	}

	/**
	 * Same as the single-argument form, except that the caller supplies an already configured
	 * ShapeOfView instead of one built with defaults here. The content view is detached from its
	 * current parent only after the new shape view is laid out, then added inside it.
	 */
	public void setShapeOfLayer(ShapeType shape, ShapeOfView newShapeView)
	{
		shapeType = shape;
		if (shapeView != null)
		{
			((ViewGroup) shapeView.getParent()).removeView(shapeView);
		}

		if (shape == null)
		{
			if (shapeView != null)
			{
				if (getContentView().getParent() != null)
				{
					((ViewGroup) getContentView().getParent()).removeView(getContentView());
				}
				container.addView(getContentView(), 0);
				shapeView = null;
			}
			shapeType = null;
			return;
		}
		shapeView = newShapeView;
		container.addView(shapeView, 0);
		FrameLayout.LayoutParams shapeLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		shapeLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		shapeLayoutParams.leftMargin = getShapePadding();
		shapeLayoutParams.topMargin = getShapePadding();
		shapeLayoutParams.rightMargin = getShapePadding();
		shapeLayoutParams.bottomMargin = getShapePadding();

		shapeView.setLayoutParams(shapeLayoutParams);
		if (getContentView().getParent() != null)
		{
			((ViewGroup) getContentView().getParent()).removeView(getContentView());
		}
		shapeView.addView(getContentView());

	}

	/**
	 * The shape view must exist before its settings are applied, because applyShapeConfiguration
	 * picks its branch by the shape view's class; a null configuration leaves the defaults.
	 */
	public void setShapeOfLayer(ShapeType shapeOfLayerType, JSONObject configuration)
	{
		setShapeOfLayer(shapeOfLayerType);
		applyShapeConfiguration(configuration);
	}

	/**
	 * Applies a shape configuration, as ShapeOfLayerFragment builds it and getShapeConfiguration
	 * writes it, to the layer's shape view. Keys that are absent keep the view's current values.
	 */
	public void applyShapeConfiguration(JSONObject configuration)
	{
		// Nothing changes when no configuration is given.
		if (configuration == null)
		{
			return;
		}
		if (shapeView instanceof CircleView)
		{
			CircleView circleView = (CircleView) shapeView;
			// Each optDouble or optInt falls back to the view's current value, so a partial object
			// changes only the keys it holds.
			circleView.setBorderWidth((float) configuration.optDouble("circleBorderWidth", circleView.getBorderWidth()));
			circleView.setBorderColor(configuration.optInt("circleBorderColor", circleView.getBorderColor()));
		} else if (shapeView instanceof ArcView)
		{
			ArcView arcView = (ArcView) shapeView;
			// The direction is captured before setArcHeight stores an unsigned magnitude, then
			// restored through setCropDirection. Example: height -40 and a configuration holding
			// only arcHeight 60: the captured direction gives -60, not 60.
			int cropDirection = configuration.optInt("arcCropDirection", arcView.getCropDirection());
			arcView.setArcHeight((float) configuration.optDouble("arcHeight", Math.abs(arcView.getArcHeight())));
			arcView.setArcPosition(configuration.optInt("arcPosition", arcView.getArcPosition()));
			setCropDirection(arcView, cropDirection);
		} else if (shapeView instanceof DiagonalView)
		{
			DiagonalView diagonalView = (DiagonalView) shapeView;
			// Same pattern as the arc: the direction is captured first, the unsigned angle is
			// written, then the sign is reapplied.
			int direction = configuration.optInt("diagonalDirection", diagonalView.getDiagonalDirection());
			diagonalView.setDiagonalAngle((float) configuration.optDouble("diagonalAngle", Math.abs(diagonalView.getDiagonalAngle())));
			diagonalView.setDiagonalPosition(configuration.optInt("diagonalPosition", diagonalView.getDiagonalPosition()));
			setDiagonalDirection(diagonalView, direction);
		} else if (shapeView instanceof PolygonView)
		{
			PolygonView polygonView = (PolygonView) shapeView;
			polygonView.setNoOfSides(configuration.optInt("polygonNumberOfSides", polygonView.getNoOfSides()));
		} else if (shapeView instanceof StarView)
		{
			StarView starView = (StarView) shapeView;
			starView.setNoOfPoints(configuration.optInt("starNumberOfPoints", starView.getNoOfPoints()));
		}
	}

	/**
	 * Writes the layer's shape view properties under the keys applyShapeConfiguration reads.
	 */
	public JSONObject getShapeConfiguration() throws JSONException
	{
		// An empty object is returned when there is no shape view or its class is not one of the
		// five handled here.
		JSONObject configuration = new JSONObject();
		if (shapeView instanceof CircleView)
		{
			CircleView circleView = (CircleView) shapeView;
			configuration.put("circleBorderWidth", circleView.getBorderWidth());
			configuration.put("circleBorderColor", circleView.getBorderColor());
		} else if (shapeView instanceof ArcView)
		{
			ArcView arcView = (ArcView) shapeView;
			// The magnitude and the direction go under separate keys, matching how
			// applyShapeConfiguration rebuilds the sign.
			configuration.put("arcHeight", Math.abs(arcView.getArcHeight()));
			configuration.put("arcPosition", arcView.getArcPosition());
			configuration.put("arcCropDirection", arcView.getCropDirection());
		} else if (shapeView instanceof DiagonalView)
		{
			DiagonalView diagonalView = (DiagonalView) shapeView;
			configuration.put("diagonalAngle", Math.abs(diagonalView.getDiagonalAngle()));
			configuration.put("diagonalDirection", diagonalView.getDiagonalDirection());
			configuration.put("diagonalPosition", diagonalView.getDiagonalPosition());
		} else if (shapeView instanceof PolygonView)
		{
			configuration.put("polygonNumberOfSides", ((PolygonView) shapeView).getNoOfSides());
		} else if (shapeView instanceof StarView)
		{
			configuration.put("starNumberOfPoints", ((StarView) shapeView).getNoOfPoints());
		}
		return configuration;
	}

	/**
	 * ArcView keeps its crop direction in the sign of the arc height: positive crops outside
	 * (ArcView.CROP_OUTSIDE), negative inside (ArcView.CROP_INSIDE).
	 */
	public static void setCropDirection(ArcView arcView, int cropDirection)
	{
		// Example: height -40 with CROP_OUTSIDE becomes 40, and any other direction value gives
		// -40.
		float arcHeight = Math.abs(arcView.getArcHeight());
		arcView.setArcHeight(cropDirection == ArcView.CROP_OUTSIDE ? arcHeight : -arcHeight);
	}

	/**
	 * DiagonalView keeps its direction in the sign of the angle: positive is
	 * DiagonalView.DIRECTION_LEFT, negative DiagonalView.DIRECTION_RIGHT.
	 */
	public static void setDiagonalDirection(DiagonalView diagonalView, int direction)
	{
		// Example: angle 20 with DIRECTION_LEFT stays 20, and any other value gives -20.
		float angle = Math.abs(diagonalView.getDiagonalAngle());
		diagonalView.setDiagonalAngle(direction == DiagonalView.DIRECTION_LEFT ? angle : -angle);
	}

	/**
	 * Returns true when the view id is one of the two inline option buttons and its popup was
	 * requested, so a caller can fall back to its own handling on false.
	 */
	protected boolean handleOptionClick(View view)
	{
		switch (view.getId())
		{
			case R.id.llLayerInlineCenteredButton_showBackgroundOptions:
				showBackgroundOptionsPopup();
				return true;

			case R.id.llLayerInlineCenteredButton_showCommonOptions:
				showCommonOptionsPopup();
				return true;
		}
		return false;
	}

	/**
	 * A non-null field means a popup is already showing, so a second request is ignored. The
	 * dismiss listener detaches the reused layout from its parent and clears the field; without
	 * that, the next show would try to add a view that still has a parent, and the guard would
	 * block reopening.
	 */
	protected void showCommonOptionsPopup()
	{
		if (commonOptionsPopup == null)
		{
			editor.hideOverlay();
			commonOptionsPopup = new Popup(editor.activity).setContentView(commonOptionsLayout).setOverlayColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setShowAnimation(200, 0.3f, 1).setDismissAnimation(200, 1, 0).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnShowListener(new Popup.OnShowListener()
				{
					@Override
					public void onShow()
					{
						onOpacityPopupShown();
					}
				}).setOnDismissListener(new Popup.OnDismissListener()
				{
					@Override
					public void onDismiss()
					{
						logMessage("showChangeOpacityPopup : onDismissed");
						((ViewGroup) commonOptionsLayout.getParent()).removeView(commonOptionsLayout);
						commonOptionsPopup = null;
					}
				}).setMargin(0, 0).setContentPadding(0, 0).setBackgroundColor(context.getResources().getColor(R.color.transparent));

			// 240 dp of free space is requested above or below the layer.
			positionPopup(commonOptionsPopup, Utils.dpToPx(context, 240));
			commonOptionsPopup.show();
		} else
		{
			logMessage("Ignoring double click on show common options popup ");
		}
	}

	/**
	 * Opacity from 0 to 1 maps to progress 0 to 100, truncated: 0.35 gives 35 and 0.999 gives 99.
	 * Because this change is programmatic, onProgressChanged only updates the label.
	 */
	protected void onOpacityPopupShown()
	{
		logMessage("sbOpacity : onShow : " + (int) (opacity * 100));
		opacitySeekBar.setProgress((int) (opacity * 100));
	}

	/**
	 * The button goes into the layer's button panel, and its popup content is built immediately so
	 * it exists before the first click.
	 */
	protected void addBorderOptionsButton()
	{
		borderOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_border_options_button, null);
		buttonPanelControls.addView(borderOptionsButton);
		borderOptionsButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					logMessage("showChangeBorderOptionsPopup : " + Layer.this);
					showBorderOptionsPopup();
				}
			});
		createBorderOptionsPopup();
	}

	/**
	 * Builds the border popup content once: width row, corner radius row, color row, in that
	 * order. Later shows reuse it.
	 */
	protected void createBorderOptionsPopup()
	{
		borderOptionsLayout = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_options, null);
		createBorderWidthOption();
		createCornerRadiusOption();
		createBorderColorOption();
	}

	/**
	 * Width row with a range of 0 to 24, used directly as stroke pixels. Dragging dims the popup
	 * through dimBackground.
	 */
	protected void createBorderWidthOption()
	{
		final View optionView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_option_width, null);
		final TextView label = (TextView) optionView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null)
		{
			label.setTag(label.getText());
		}
		borderWidthSeekBar = (SeekBar) optionView.findViewById(R.id.sbBorderWidth);
		borderWidthSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					dimBackground(borderOptionsPopup, optionView);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					undimBackground(borderOptionsPopup, optionView);
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// The label follows every change, including programmatic ones such as
					// onBorderPopupShown. Only user drags apply the width and trigger the reset
					// tutorial.
					setValueLabel(label, progress);
					if (fromUser)
					{
						setBorderWidth(progress);
						editor.showResetTutorial();
					}
				}
			});
		borderWidthSeekBar.setMax(24);
		borderWidthSeekBar.incrementProgressBy(2);

		// Resets both the bar and the width to 0, which also removes the stroke and the padding in
		// applyBackground.
		View resetButton = optionView.findViewById(R.id.imgResetToDefaultValueButton);
		resetButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					borderWidthSeekBar.setProgress(0);
					setBorderWidth(0);
				}
			});

		addSeekBarButtons(borderWidthSeekBar, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = borderWidthSeekBar.getProgress();
					// Minus and plus step by the bar's key increment and stop at the ends;
					// setProgress clamps any overshoot. setBorderWidth is called explicitly
					// because a programmatic setProgress reports fromUser as false.
					if (progress == 0)
					{
						return;
					}
					progress -= borderWidthSeekBar.getKeyProgressIncrement();
					borderWidthSeekBar.setProgress(progress);
					setBorderWidth(progress);
				}
			}, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = borderWidthSeekBar.getProgress();
					if (progress == borderWidthSeekBar.getMax())
					{
						return;
					}
					progress += borderWidthSeekBar.getKeyProgressIncrement();
					borderWidthSeekBar.setProgress(progress);
					setBorderWidth(progress);
				}
			});

		borderOptionsLayout.addView(optionView);
	}

	/**
	 * Corner radius row with a range of 0 to 16 pixels. It has the same wiring as the width row
	 * and feeds setCornerRadius.
	 */
	protected void createCornerRadiusOption()
	{
		final View optionView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_option_corner_radius, null);
		final TextView label = (TextView) optionView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null)
		{
			label.setTag(label.getText());
		}
		cornerRadiusSeekBar = (SeekBar) optionView.findViewById(R.id.sbBorderCornerRadius);
		cornerRadiusSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					dimBackground(borderOptionsPopup, optionView);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					undimBackground(borderOptionsPopup, optionView);
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					setValueLabel(label, progress);
					if (fromUser)
					{
						setCornerRadius(progress);
						editor.showResetTutorial();
					}
				}
			});
		cornerRadiusSeekBar.setMax(16);
		cornerRadiusSeekBar.incrementProgressBy(2);

		View resetButton = optionView.findViewById(R.id.imgResetToDefaultValueButton);
		resetButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cornerRadiusSeekBar.setProgress(0);
					setCornerRadius(0);
				}
			});

		addSeekBarButtons(cornerRadiusSeekBar, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = cornerRadiusSeekBar.getProgress();
					if (progress == 0)
					{
						return;
					}
					progress -= cornerRadiusSeekBar.getKeyProgressIncrement();
					cornerRadiusSeekBar.setProgress(progress);
					setCornerRadius(progress);
				}
			}, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = cornerRadiusSeekBar.getProgress();
					if (progress == cornerRadiusSeekBar.getMax())
					{
						return;
					}
					progress += cornerRadiusSeekBar.getKeyProgressIncrement();
					cornerRadiusSeekBar.setProgress(progress);
					setCornerRadius(progress);
				}
			});

		borderOptionsLayout.addView(optionView);
	}

	/**
	 * A single tappable row that opens the border color picker.
	 */
	protected void createBorderColorOption()
	{
		final View optionView = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_border_option_color, null);
		borderOptionsLayout.addView(optionView);
		optionView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showBorderColorPicker();
				}
			});
	}

	/**
	 * Opens with the current border color. OK adds the color to the recent list and applies it,
	 * which also makes it the default for new layers; cancel changes nothing.
	 */
	protected void showBorderColorPicker()
	{
		RecentColorPickerDialog dialog = new RecentColorPickerDialog(editor, borderColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener()
			{
				@Override
				public void onOk(AmbilWarnaDialog colorDialog, int color)
				{
					RecentColorPickerDialog.addRecentColor(color);
					setBorderColor(color);
				}

				@Override
				public void onCancel(AmbilWarnaDialog colorDialog)
				{
				}
			});
		dialog.show();
	}

	/**
	 * Same single-instance guard and detach-on-dismiss as the common options popup. On show, the
	 * seek bars are synced to the current width and radius; 140 dp of space is requested.
	 */
	protected void showBorderOptionsPopup()
	{
		if (borderOptionsPopup == null)
		{
			borderOptionsPopup = new Popup(editor.activity).setContentView(borderOptionsLayout).setOverlayColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setShowAnimation(200, 0.3f, 1).setDismissAnimation(200, 1, 0).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnDismissListener(new Popup.OnDismissListener()
				{
					@Override
					public void onDismiss()
					{
						logMessage("showChangeOpacityPopup : onDismissed");
						((ViewGroup) borderOptionsLayout.getParent()).removeView(borderOptionsLayout);
						borderOptionsPopup = null;
					}
				}).setMargin(24, 24).setBackgroundColor(context.getResources().getColor(R.color.transparent));

			borderOptionsPopup.setOnShowListener(new Popup.OnShowListener()
				{
					@Override
					public void onShow()
					{
						onBorderPopupShown();
					}
				});
			positionPopup(borderOptionsPopup, Utils.dpToPx(context, 140));
			borderOptionsPopup.show();
		} else
		{
			logMessage("Ignoring double click on show common options popup ");
		}
	}

	/**
	 * Programmatic progress, so the listeners only refresh labels and apply nothing.
	 */
	protected void onBorderPopupShown()
	{
		logMessage("sbOpacity : onShow : " + borderWidth);
		borderWidthSeekBar.setProgress(borderWidth);
		logMessage("sbRotation : onShow : " + cornerRadius);
		cornerRadiusSeekBar.setProgress(cornerRadius);
	}

	/**
	 * Background popup content in the order color, pattern, transparent, built once and reused.
	 */
	protected void createBackgroundOptionsPopup()
	{
		backgroundOptionsLayout = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_background_options, null);
		createBackgroundColorOption();
		createBackgroundPatternOption();
		createTransparentBackgroundOption();
	}

	/**
	 * Setting a transparent color also clears any pattern, because setBackgroundColor resets it.
	 */
	protected void createTransparentBackgroundOption()
	{
		final View optionView = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_transparent, null);
		backgroundOptionsLayout.addView(optionView);
		optionView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setBackgroundColor(Color.TRANSPARENT);
				}
			});
	}

	protected void createBackgroundColorOption()
	{
		final View optionView = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_color, null);
		backgroundOptionsLayout.addView(optionView);
		optionView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showColorPicker();
				}
			});
	}

	protected void createBackgroundPatternOption()
	{
		final View optionView = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_pattern, null);
		backgroundOptionsLayout.addView(optionView);
		optionView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showPatternPicker(Layer.this);
				}
			});
	}

	/**
	 * Static so it can be called with any layer. The current pattern is passed as the preselected
	 * item, or null when none is set. Picking one stores the file name of its original image as
	 * the layer's pattern and redraws the background.
	 */
	public static void showPatternPicker(final Layer layer)
	{
		PatternDialog fragment = PatternDialog.newInstance(!TextUtils.isEmpty(layer.backgroundPattern) ? PatternItem.fromFileName(layer.context, layer.backgroundPattern) : null, new PatternDialog.PatternSelectionListener()
			{
				@Override
				public void onPatternSelected(PatternItem pi)
				{
					layer.setBackgroundPattern(pi.getOriginalImageFile().getName());
				}
			});
		fragment.show(layer.getActivity().getSupportFragmentManager(), "fragment_select_pattern");
	}

	protected void setBackgroundPattern(String assetName)
	{
		backgroundPattern = assetName;
		applyBackground();
	}

	/**
	 * Four cases. Pattern without border: a tiled bitmap. Pattern with border: a LayerDrawable
	 * with a stroked, rounded, transparent-filled rectangle over the tiles. Color without border:
	 * a plain color. Color with border: one GradientDrawable holding fill, stroke and radius. The
	 * corner radius therefore shows only when the border width is above 0.
	 */
	private void applyBackground()
	{
		if (!TextUtils.isEmpty(backgroundPattern))
		{
			File patternsPath = new File(FileSystem.backgroundPatternsPath, backgroundPattern);
			// A missing pattern file triggers extraction of the patterns from assets, and the path
			// is built again for the extracted copy.
			if (!patternsPath.exists())
			{
				FileSystem.extractBackgroundPatternsFromAssets(getActivity());
				patternsPath = new File(FileSystem.backgroundPatternsPath, backgroundPattern);
			}

			BitmapDrawable bmp = new BitmapDrawable(context.getResources(), FileIconLoader.getFileIcon(context, patternsPath, true));
			// Repeat mode on both axes tiles the pattern across the whole content view instead of
			// stretching it.
			bmp.setTileModeX(Shader.TileMode.REPEAT);
			bmp.setTileModeY(Shader.TileMode.REPEAT);
			if (borderWidth == 0)
			{
				getContentView().setBackground(bmp);
			} else
			{
				GradientDrawable gd = new GradientDrawable();
				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setStroke(borderWidth, borderColor);
				gd.setCornerRadius(cornerRadius);
				gd.setColor(Color.TRANSPARENT);

				Drawable[] array = new Drawable[] { bmp, gd };
				LayerDrawable ld = new LayerDrawable(array);
				getContentView().setBackground(ld);
			}
		} else
		{
			if (borderWidth == 0)
			{
				getContentView().setBackgroundColor(backgroundColor);
			} else
			{
				GradientDrawable gd2 = new GradientDrawable();
				gd2.setShape(GradientDrawable.RECTANGLE);
				gd2.setStroke(borderWidth, borderColor);
				gd2.setCornerRadius(cornerRadius);
				gd2.setColor(backgroundColor);
				getContentView().setBackground(gd2);
			}
		}
		// Padding equals the border width on every side so the content sits inside the stroke; for
		// example, width 6 gives 6 px of padding, and width 0 removes it.
		getContentView().setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
	}

	/**
	 * Picks an anchor and direction with a 150 dp threshold: the content view below or above,
	 * otherwise the inline background button in the editor's overlay panel. positionPopup then
	 * sets the position and anchor again with a 140 dp threshold before the popup shows.
	 */
	protected void showBackgroundOptionsPopup()
	{
		if (backgroundOptionsPopup == null)
		{
			View attachView = null;
			int direction = -1;
			Rect r3 = getGlobalRect();
			if ((FbbApplication.getDisplayMetrics().heightPixels - r3.bottom > Utils.dpToPx(getActivity(), 150)))
			{
				direction = Popup.BOTTOM;
				attachView = getContentView();
			} else if (r3.top > Utils.dpToPx(getActivity(), 150))
			{
				direction = Popup.TOP;
				attachView = getContentView();
			} else
			{
				attachView = editor.overlayPanel.findViewById(R.id.llLayerInlineCenteredButton_showBackgroundOptions);
				direction = Popup.BOTTOM;
			}
			backgroundOptionsPopup = new Popup(editor.activity).setContentView(backgroundOptionsLayout).setOverlayColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(attachView).setPosition(direction).setShowAnimation(200, 0.3f, 1).setDismissAnimation(200, 1, 0).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnDismissListener(new Popup.OnDismissListener()
				{
					@Override
					public void onDismiss()
					{
						logMessage("showChangeOpacityPopup : onDismissed");
						((ViewGroup) backgroundOptionsLayout.getParent()).removeView(backgroundOptionsLayout);
						backgroundOptionsPopup = null;
					}
				}).setMargin(24, 24).setBackgroundColor(context.getResources().getColor(R.color.transparent));

			backgroundOptionsPopup.setOnShowListener(new Popup.OnShowListener()
				{
					@Override
					public void onShow()
					{
						onBackgroundPopupShown();
					}
				});
			positionPopup(backgroundOptionsPopup, Utils.dpToPx(context, 140));
			backgroundOptionsPopup.show();
		} else
		{
			logMessage("Ignoring double click on show common options popup ");
		}
	}

	/**
	 * Empty hook called each time the background popup shows.
	 */
	protected void onBackgroundPopupShown()
	{

	}

	/**
	 * Added to the second child of the common options controls, which must be a LinearLayout. It
	 * gets a quarter of the row width with a 5 dp gap on the right. Clicking closes the common
	 * popup first so only one popup is open.
	 */
	protected void addRotationOptionsButton()
	{
		rotationOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_rotation_options_button, null);

		LinearLayout.LayoutParams rotateParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.250f);
		rotateParams.rightMargin = Utils.dpToPx(context, 5);
		rotationOptionsButton.setLayoutParams(rotateParams);

		((LinearLayout) commonOptionsPopupControls.getChildAt(1)).addView(rotationOptionsButton);
		rotationOptionsButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissCommonOptionsPopup();
					showRotationOptionsPopup();
				}
			});
		createRotationOptionsPopup();
	}

	/**
	 * Rotation popup rows in the order Z, X, Y, built once and reused.
	 */
	protected void createRotationOptionsPopup()
	{
		rotationOptionsLayout = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_rotation_options, null);
		createRotationOption();
		createRotationXOption();
		createRotationYOption();
	}

	/**
	 * Single-instance popup with 180 dp of needed space. On show, its three seek bars are synced
	 * to the current angles.
	 */
	protected void showRotationOptionsPopup()
	{
		if (rotationOptionsPopup == null)
		{
			rotationOptionsPopup = new Popup(editor.activity).setContentView(rotationOptionsLayout).setOverlayColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setShowAnimation(200, 0.3f, 1).setDismissAnimation(200, 1, 0).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnDismissListener(new Popup.OnDismissListener()
					{
						@Override
						public void onDismiss()
						{
							logMessage("showChangeOpacityPopup : onDismissed");
							((ViewGroup) rotationOptionsLayout.getParent()).removeView(rotationOptionsLayout);
							rotationOptionsPopup = null;
						}
					}).setMargin(24, 24).setBackgroundColor(context.getResources().getColor(R.color.transparent));
			rotationOptionsPopup.setOnShowListener(new Popup.OnShowListener()
			{
				@Override
				public void onShow()
				{
					onRotationPopupShown();
				}
			});
			positionPopup(rotationOptionsPopup, Utils.dpToPx(context, 180));
			rotationOptionsPopup.show();
		} else
		{
			logMessage("Ignoring double click on show rotation options popup ");
		}
	}

	/**
	 * Angles from -180 to 180 map to progress 0 to 360 by adding 180, so -90 gives 90 and 0 gives
	 * 180; setProgress clamps anything outside that range.
	 */
	protected void onRotationPopupShown()
	{
		rotationSeekBar.setProgress((int) (rotation + 180));
		rotationXSeekBar.setProgress(rotationX + 180);
		rotationYSeekBar.setProgress(rotationY + 180);
	}

	/**
	 * Same row and quarter weight as the rotation button. On click it closes the common popup and
	 * hides the editor overlay before opening the move popup.
	 */
	protected void addPositionOptionsButton()
	{
		positionOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_position_options_button, null);

		LinearLayout.LayoutParams rotateParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.250f);
		rotateParams.rightMargin = Utils.dpToPx(context, 5);

		positionOptionsButton.setLayoutParams(rotateParams);

		((LinearLayout) commonOptionsPopupControls.getChildAt(1)).addView(positionOptionsButton);
		positionOptionsButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissCommonOptionsPopup();
					editor.hideOverlay();
					showPositionOptionsPopup();
				}
			});
		createPositionOptionsPopup();
	}

	/**
	 * The handler is created here, so it belongs to the thread that builds this popup. One touch
	 * listener is shared by all four arrow buttons, and it tells them apart by view id.
	 */
	protected void createPositionOptionsPopup()
	{
		positionOptionsLayout = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_position_options, null);
		handler = new Handler();

		// pressing a move button repeats the move every 10 ms until released
		View.OnTouchListener moveListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// Cleared first so the task stored is the one for the button just pressed.
						// The task is posted at once, giving an immediate one-pixel step.
						moveRunnable = null;

						switch (v.getId())
						{
							case R.id.imgMoveButton_Right:
								moveRunnable = new MoveRightRunnable();
								break;
							case R.id.imgMoveButton_Left:
								moveRunnable = new MoveLeftRunnable();
								break;
							case R.id.imgMoveButton_Down:
								moveRunnable = new MoveDownRunnable();
								break;
							case R.id.imgMoveButton_Up:
								moveRunnable = new MoveUpRunnable();
								break;
						}

						longClickOngoing = true;
						handler.post(moveRunnable);
						break;

					case MotionEvent.ACTION_UP:
						// Removing the stored task stops the loop, because each run reposts that
						// same object.
						if (longClickOngoing)
						{
							logMessage("isLongClickRunnableOngoing is true : removing callbacks " + moveRunnable);
							longClickOngoing = false;
							handler.removeCallbacks(moveRunnable);
							moveRunnable = null;
							return true;
						}
						break;
				}

				// Every event is consumed, so the arrow buttons never produce ordinary click or
				// long-click callbacks.
				return true;
			}

			class MoveDownRunnable implements Runnable
			{
				@Override
				public void run()
				{
					// getPosition returns a new Point, so changing it does not move the layer
					// until moveTo runs. The next step is scheduled before moving, and moveTo
					// clamps, so at an edge the loop keeps running while the position stays put.
					Point currentPosition = getPosition();
					currentPosition.y += 1;
					handler.postDelayed(moveRunnable, 10);
					moveTo(currentPosition.x, currentPosition.y);
				}
			}

			class MoveUpRunnable implements Runnable
			{
				@Override
				public void run()
				{
					Point currentPosition = getPosition();
					currentPosition.y -= 1;
					handler.postDelayed(moveRunnable, 10);
					moveTo(currentPosition.x, currentPosition.y);
				}
			}

			class MoveLeftRunnable implements Runnable
			{
				@Override
				public void run()
				{
					Point currentPosition = getPosition();
					currentPosition.x -= 1;
					handler.postDelayed(moveRunnable, 10);
					moveTo(currentPosition.x, currentPosition.y);
				}
			}

			class MoveRightRunnable implements Runnable
			{
				@Override
				public void run()
				{
					Point currentPosition = getPosition();
					currentPosition.x += 1;
					handler.postDelayed(moveRunnable, 10);
					moveTo(currentPosition.x, currentPosition.y);
				}
			}
		};

		positionOptionsLayout.findViewById(R.id.imgMoveButton_Up).setOnTouchListener(moveListener);
		positionOptionsLayout.findViewById(R.id.imgMoveButton_Down).setOnTouchListener(moveListener);
		positionOptionsLayout.findViewById(R.id.imgMoveButton_Left).setOnTouchListener(moveListener);
		positionOptionsLayout.findViewById(R.id.imgMoveButton_Right).setOnTouchListener(moveListener);

	}

	/**
	 * Anchored above the position button. Besides the usual detach and clearing of the field,
	 * dismissing also cancels a running move loop, so closing the popup while a button is held
	 * leaves no task repeating.
	 */
	protected void showPositionOptionsPopup()
	{
		if (positionOptionsPopup == null)
		{
			positionOptionsPopup = new Popup(editor.activity).setContentView(positionOptionsLayout).setOverlayColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(positionOptionsButton).setPosition(Popup.TOP).setShowAnimation(200, 0.3f, 1).setDismissAnimation(200, 1, 0).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnDismissListener(new Popup.OnDismissListener()
					{
						@Override
						public void onDismiss()
						{
							logMessage("showChangePositionOptionsPopup (move) : onDismissed");
							((ViewGroup) positionOptionsLayout.getParent()).removeView(positionOptionsLayout);
							positionOptionsPopup = null;

							if (longClickOngoing)
							{
								logMessage("isLongClickRunnableOngoing is true : removing callbacks " + moveRunnable);
								longClickOngoing = false;
								handler.removeCallbacks(moveRunnable);
							}
						}
					}).setMargin(24, 24).setBackgroundColor(context.getResources().getColor(R.color.transparent));

			positionOptionsPopup.setOnShowListener(new Popup.OnShowListener()
				{
					@Override
					public void onShow()
					{
						onPositionPopupShown();
					}
				});
			// positionPopup sets the position and anchor again with a 140 dp threshold, replacing
			// the anchor chosen above.
			positionPopup(positionOptionsPopup, Utils.dpToPx(context, 140));
			positionOptionsPopup.show();
		} else
		{
			logMessage("Ignoring double click on show position (move) options popup ");
		}
	}

	/**
	 * Recomputes the movement bounds so arrow moves clamp against the layer's current size.
	 */
	protected void onPositionPopupShown()
	{
		logMessage("onPositionOptionsPopupShown (move) : onShow : ");
		computeMaxPosition();
	}

	/**
	 * The panel delete button reports at once; no popup needs closing here.
	 */
	protected void addDeleteButton()
	{
		deleteButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_delete_button, null);
		buttonPanelControls.addView(deleteButton);
		deleteButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					listener.onLayerDeleted(Layer.this);

				}
			});
	}

	/**
	 * Created hidden, so the panel shows no duplicate button until something makes it visible.
	 */
	protected void addDuplicateButton()
	{
		duplicateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button, null);
		duplicateButton.setVisibility(View.GONE);
		buttonPanelControls.addView(duplicateButton);
		duplicateButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					listener.onLayerDuplicated(Layer.this);
				}
			});
	}

	/**
	 * Draws a random id between 100 and 10000, as Utils.randomInt defines that range. If a layer
	 * with that id already exists, one more value is drawn and kept. Parsing JSON later replaces
	 * the id with the stored one.
	 */
	public void generateId()
	{
		id = Utils.randomInt(100, 10000);
		Layer existingLayer = editor.findLayerByTag(id);
		if (existingLayer != null)
		{
			id = Utils.randomInt(100, 10000);
		}
	}

	/**
	 * The container wraps its content and clips its children. The drag listener is created here
	 * but only attached while the layer is selected. When it is not selected, a plain click on the
	 * container selects the layer.
	 */
	protected void createContainer()
	{
		container = new FrameLayout(context);
		containerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(containerLayoutParams);
		container.setClipChildren(true);
		container.setClipToPadding(true);
		dragListener = new DragTouchListener();
		container.setOnClickListener(new SelectButtonListener());
	}

	/**
	 * Largest margins that keep the layer inside the editor: editor size minus layer size, minus
	 * twice the editor's left padding, minus twice the shape padding. The left padding is used for
	 * both axes. Example: width 1080, layer 400, padding 20, shape padding 0 gives 640. A layer
	 * larger than the editor gets a negative bound, and moveTo then pins it at 0.
	 */
	protected void computeMaxPosition()
	{
		maxPosition = new Point();
		maxPosition.x = editor.getEditorSize().getWidth() - getSize().getWidth() - editor.getLeftPadding() * 2 - getShapePadding() * 2;
		maxPosition.y = editor.getEditorSize().getHeight() - getSize().getHeight() - editor.getLeftPadding() * 2 - getShapePadding() * 2;
	}

	public BaseActivity getActivity()
	{
		return editor.getActivity();
	}

	/**
	 * A new Point built from the container margins on each call, so callers may change it freely.
	 */
	public Point getPosition()
	{
		return new Point(containerLayoutParams.leftMargin, containerLayoutParams.topMargin);
	}

	/**
	 * On-screen rectangle of the visible part of the content view.
	 */
	Rect getGlobalRect()
	{
		Rect rect = new Rect();
		getContentView().getGlobalVisibleRect(rect);
		return rect;
	}

	/**
	 * Square handle of handleSize in the container's top-right corner that rotates through
	 * RotateTouchListener.
	 */
	protected void addRotateHandle()
	{
		rotateHandle = new ImageView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(handleSize, handleSize);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		rotateHandle.setLayoutParams(params);
		rotateHandle.setBackgroundResource(R.drawable.ic_rotate_black);
		container.addView(rotateHandle);
		rotateHandle.setOnTouchListener(new RotateTouchListener());
	}

	/**
	 * Does nothing with fewer than two layers or when this layer already has the last index.
	 * Otherwise it is removed, added back one index higher and selected again.
	 */
	public void moveForward()
	{
		int indexOfLayer = editor.indexOfLayer(Layer.this);
		if (editor.layers.size() < 2)
		{
			return;
		}
		if (indexOfLayer == editor.layers.size() - 1)
		{
			return;
		}
		editor.removeLayer(Layer.this);
		editor.addLayerAt(Layer.this, indexOfLayer + 1);
		editor.selectLayer(Layer.this);
	}

	/**
	 * Does nothing at index 0. Otherwise it is removed, added back one index lower and selected
	 * again.
	 */
	public void moveBackward()
	{
		int indexOfLayer = editor.indexOfLayer(Layer.this);
		if (indexOfLayer == 0)
		{
			return;
		}
		editor.removeLayer(Layer.this);
		editor.addLayerAt(Layer.this, indexOfLayer - 1);
		editor.selectLayer(Layer.this);
	}

	/**
	 * The view is added to the container before its params are read: inflated without a parent it
	 * has none, and addView supplies FrameLayout params, which are then set to 24 dp at the
	 * top-left corner.
	 */
	protected void addCommonOptionsHandle()
	{
		commonOptionsHandle = (ImageView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_common_options_button, null, false);
		container.addView(commonOptionsHandle);

		FrameLayout.LayoutParams layoutParams = (LayoutParams) commonOptionsHandle.getLayoutParams();
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.width = Utils.dpToPx(context, 24);
		layoutParams.height = Utils.dpToPx(context, 24);
		layoutParams.leftMargin = 0;
		layoutParams.topMargin = 0;

		commonOptionsHandle.setLayoutParams(layoutParams);
		commonOptionsHandle.setOnClickListener(new CommonOptionsButtonListener());
	}

	/**
	 * Same ordering as the options handle. A square of handleSize pinned to the bottom-right
	 * corner drives resizing.
	 */
	protected void addResizeHandle()
	{
		resizeHandle = (ImageView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_button, null, false);
		container.addView(resizeHandle);

		FrameLayout.LayoutParams layoutParams = (LayoutParams) resizeHandle.getLayoutParams();
		layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		layoutParams.width = handleSize;
		layoutParams.height = handleSize;
		layoutParams.rightMargin = Utils.dpToPx(context, 0);
		layoutParams.bottomMargin = Utils.dpToPx(context, 0);

		resizeHandle.setLayoutParams(layoutParams);
		resizeHandle.setOnTouchListener(new ResizeTouchListener());
	}

	/**
	 * The last button initControls adds to the quarter-weight row, so it gets no right margin. It
	 * closes the popup before reporting the delete.
	 */
	protected void addDeleteInsidePopupButton()
	{
		deleteInsidePopupButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_delete_button_inside_popup, null);
		LinearLayout.LayoutParams opacityParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.250f);
		deleteInsidePopupButton.setLayoutParams(opacityParams);
		((LinearLayout) commonOptionsPopupControls.getChildAt(1)).addView(deleteInsidePopupButton);
		deleteInsidePopupButton.setOnClickListener(new DeleteButtonListener());

	}

	/**
	 * Opacity is reset to 1 before the popup that displays it is built.
	 */
	protected void addCommonOptionsButton()
	{
		opacity = 1;
		commonOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_common_options_button, null);
		buttonPanelControls.addView(commonOptionsButton);
		commonOptionsButton.setOnClickListener(new OpacityButtonListener());
		createCommonOptionsPopup();
	}

	/**
	 * Bring-to-front and send-to-back rows. They reorder layers without closing the common popup.
	 */
	protected void addLayerButtons()
	{
		final View optionView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_bring_to_front_and_send_to_back, null);

		optionView.findViewById(R.id.tvLayerOptionItemBringToFront).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					moveForward();
				}
			});

		optionView.findViewById(R.id.tvLayerOptionItemSendToBack).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					moveBackward();
				}
			});
		commonOptionsLayout.addView(optionView);
	}

	public int getAnimationIndex()
	{
		return animationIndex;
	}

	public int getAnimationTimingMode()
	{
		return animationTimingMode;
	}

	/**
	 * The layer's position in the editor's layer list, as the editor reports it.
	 */
	public int getLayerIndex()
	{
		return editor.indexOfLayer(this);
	}

	/**
	 * Progress 0 to 100 maps to opacity by dividing by 100, so 35 gives 0.35. The label shows the
	 * float text, and reset returns to 100, which is fully opaque.
	 */
	protected void createOpacityOption()
	{
		final View optionView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_opacity, null);
		final TextView label = (TextView) optionView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null)
		{
			label.setTag(label.getText());
		}
		opacitySeekBar = (SeekBar) optionView.findViewById(R.id.sbOpacity);
		opacitySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					dimBackground(commonOptionsPopup, optionView);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					undimBackground(commonOptionsPopup, optionView);
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					float newProgress = progress / 100f;
					setValueLabel(label, String.valueOf(newProgress));
					if (fromUser)
					{
						setOpacity(newProgress);
						editor.showResetTutorial();
					}
				}
			});
		opacitySeekBar.setMax(100);
		opacitySeekBar.incrementProgressBy(5);

		View resetButton = optionView.findViewById(R.id.imgResetToDefaultValueButton);
		resetButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					opacitySeekBar.setProgress(100);
					setOpacity(1);
				}
			});

		addSeekBarButtons(opacitySeekBar, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = opacitySeekBar.getProgress();
					if (progress == 0)
					{
						return;
					}
					progress -= opacitySeekBar.getKeyProgressIncrement();
					opacitySeekBar.setProgress(progress);
					setOpacity(progress / 100f);
				}
			}, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = opacitySeekBar.getProgress();
					if (progress == opacitySeekBar.getMax())
					{
						return;
					}
					progress += opacitySeekBar.getKeyProgressIncrement();
					opacitySeekBar.setProgress(progress);
					setOpacity(progress / 100f);
				}
			});

		commonOptionsLayout.addView(optionView);
	}

	/**
	 * Progress 0 to 360 becomes an angle from -180 to 180 by subtracting 180: progress 90 is -90
	 * degrees, and reset puts the bar at 180 for 0 degrees. The minus and plus buttons apply the
	 * same offset when they call setRotation.
	 */
	protected void createRotationOption()
	{
		final View optionView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation, null);
		final TextView label = (TextView) optionView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null)
		{
			label.setTag(label.getText());
		}
		rotationSeekBar = (SeekBar) optionView.findViewById(R.id.sbRotation);
		rotationSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					dimBackground(rotationOptionsPopup, optionView);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					undimBackground(rotationOptionsPopup, optionView);
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					progress -= 180;
					setValueLabel(label, String.valueOf(progress));
					if (fromUser)
					{
						setRotation(progress);
						editor.showResetTutorial();
					}
				}
			});
		rotationSeekBar.setMax(360);
		rotationSeekBar.incrementProgressBy(2);

		View resetButton = optionView.findViewById(R.id.imgResetToDefaultValueButton);
		resetButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					rotationSeekBar.setProgress(180);
					setRotation(0);
				}
			});

		addSeekBarButtons(rotationSeekBar, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = rotationSeekBar.getProgress();
					if (progress == 0)
					{
						return;
					}
					progress -= rotationSeekBar.getKeyProgressIncrement();
					rotationSeekBar.setProgress(progress);
					setRotation(progress - 180);
				}
			}, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = rotationSeekBar.getProgress();
					if (progress == rotationSeekBar.getMax())
					{
						return;
					}
					progress += rotationSeekBar.getKeyProgressIncrement();
					rotationSeekBar.setProgress(progress);
					setRotation(progress - 180);
				}
			});

		rotationOptionsLayout.addView(optionView);
	}

	/**
	 * Same offset mapping as the main rotation, but the tilt goes to the content view's X axis.
	 * The row view is kept in a field.
	 */
	protected void createRotationXOption()
	{
		rotationXView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation_x, null);
		final TextView label = (TextView) rotationXView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null)
		{
			label.setTag(label.getText());
		}
		rotationXSeekBar = (SeekBar) rotationXView.findViewById(R.id.sbRotationX);
		rotationXSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					dimBackground(rotationOptionsPopup, rotationXView);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					undimBackground(rotationOptionsPopup, rotationXView);
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					progress -= 180;
					setValueLabel(label, String.valueOf(progress));
					if (fromUser)
					{
						setRotationX(progress);
						editor.showResetTutorial();
					}
				}
			});
		rotationXSeekBar.setMax(360);
		rotationXSeekBar.incrementProgressBy(2);

		View resetButton = rotationXView.findViewById(R.id.imgResetToDefaultValueButton);
		resetButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					rotationXSeekBar.setProgress(180);
					setRotationX(0);
				}
			});

		addSeekBarButtons(rotationXSeekBar, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = rotationXSeekBar.getProgress();
					if (progress == 0)
					{
						return;
					}
					progress -= rotationXSeekBar.getKeyProgressIncrement();
					rotationXSeekBar.setProgress(progress);
					setRotationX(progress - 180);
				}
			}, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = rotationXSeekBar.getProgress();
					if (progress == rotationXSeekBar.getMax())
					{
						return;
					}
					progress += rotationXSeekBar.getKeyProgressIncrement();
					rotationXSeekBar.setProgress(progress);
					setRotationX(progress - 180);
				}
			});

		rotationOptionsLayout.addView(rotationXView);
	}

	/**
	 * Same as the X row, for the content view's Y axis.
	 */
	protected void createRotationYOption()
	{
		rotationYView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation_y, null);
		final TextView label = (TextView) rotationYView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null)
		{
			label.setTag(label.getText());
		}
		rotationYSeekBar = (SeekBar) rotationYView.findViewById(R.id.sbRotationY);
		rotationYSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					dimBackground(rotationOptionsPopup, rotationYView);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					undimBackground(rotationOptionsPopup, rotationYView);
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					progress -= 180;
					setValueLabel(label, String.valueOf(progress));
					if (fromUser)
					{
						setRotationY(progress);
						editor.showResetTutorial();
					}
				}
			});
		rotationYSeekBar.setMax(360);
		rotationYSeekBar.incrementProgressBy(2);

		View resetButton = rotationYView.findViewById(R.id.imgResetToDefaultValueButton);
		resetButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					rotationYSeekBar.setProgress(180);
					setRotationY(0);
				}
			});

		addSeekBarButtons(rotationYSeekBar, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = rotationYSeekBar.getProgress();
					if (progress == 0)
					{
						return;
					}
					progress -= rotationYSeekBar.getKeyProgressIncrement();
					rotationYSeekBar.setProgress(progress);
					setRotationY(progress - 180);
				}
			}, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int progress = rotationYSeekBar.getProgress();
					if (progress == rotationYSeekBar.getMax())
					{
						return;
					}
					progress += rotationYSeekBar.getKeyProgressIncrement();
					rotationYSeekBar.setProgress(progress);
					setRotationY(progress - 180);
				}
			});

		rotationOptionsLayout.addView(rotationYView);
	}

	/**
	 * Two rows that stretch the layer to the editor's full width or height; the popup stays open.
	 */
	protected void createFullSizeOptions()
	{
		fullSizeOptionsView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_use_full_width_or_height, null);
		fullSizeOptionsView.findViewById(R.id.tvLayerOptionItemUseFullWidth).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					useFullWidth();
				}
			});
		fullSizeOptionsView.findViewById(R.id.tvLayerOptionItemUseFullHeight).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					useFullHeight();
				}
			});
		commonOptionsLayout.addView(fullSizeOptionsView);
	}

	/**
	 * Moves the layer to the left edge and sets its width to the editor width minus twice the left
	 * padding, keeping the height: 1080 with padding 20 gives 1040. The subclass hook runs first,
	 * before position and size change.
	 */
	public void useFullWidth()
	{
		beforeLayoutChange();
		Point p = getPosition();
		p.x = 0;
		setPosition(p);
		setSize(new Size(editor.getEditorSize().getWidth() - editor.getLeftPadding() * 2, getSize().getHeight()));
	}

	/**
	 * Same as useFullWidth for the vertical axis: y becomes 0 and the height becomes the editor
	 * height minus twice the left padding.
	 */
	public void useFullHeight()
	{
		beforeLayoutChange();
		Point p = getPosition();
		p.y = 0;
		setPosition(p);
		setSize(new Size(getSize().getWidth(), editor.getEditorSize().getHeight() - editor.getLeftPadding() * 2));
	}

	/**
	 * While the background still holds its initial field value, the picker opens on a fixed
	 * starting color instead. A pick equal to that starting color is ignored; any other pick is
	 * added to the recent colors and applied, clearing any pattern.
	 */
	public void showColorPicker()
	{
		int initialColor = -13724488;
		if (backgroundColor != 5838872)
		{
			initialColor = backgroundColor;
		}
		RecentColorPickerDialog dialog = new RecentColorPickerDialog(editor, initialColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener()
			{
				@Override
				public void onOk(AmbilWarnaDialog colorDialog, int color)
				{
					if (color != -13724488)
					{
						RecentColorPickerDialog.addRecentColor(color);
						setBackgroundColor(color);
					}
				}

				@Override
				public void onCancel(AmbilWarnaDialog colorDialog)
				{
				}
			});
		dialog.show();
	}

	/**
	 * Returns whether a popup was open. The field is cleared by the popup's own dismiss listener,
	 * not here.
	 */
	protected boolean dismissCommonOptionsPopup()
	{
		if (commonOptionsPopup == null)
		{
			return false;
		}
		commonOptionsPopup.dismiss();
		return true;
	}

	/**
	 * Removes the shape padding from both sides of each dimension: 400 by 300 with padding 10
	 * gives 380 by 280.
	 */
	public Size getPaddedSize(Size originalSize)
	{
		return new Size(originalSize.getWidth() - getShapePadding() - getShapePadding(), originalSize.getHeight() - getShapePadding() - getShapePadding());
	}

	/**
	 * Z rotation turns the whole container, handles included, while X and Y tilt only the content
	 * view.
	 */
	protected void setRotation(int newProgress)
	{
		rotation = newProgress;
		logMessage("Setting new rotation (" + newProgress + ") : " + newProgress);
		container.setRotation(rotation);
	}

	protected void setRotationX(int newProgress)
	{
		rotationX = newProgress;
		logMessage("Setting new newRotationX (" + newProgress + ") : " + rotationX);
		getContentView().setRotationX(rotationX);
	}

	protected void setRotationY(int newProgress)
	{
		rotationY = newProgress;
		logMessage("Setting new newRotationX (" + newProgress + ") : " + rotationY);
		getContentView().setRotationY(rotationY);
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Restores a full saved state. It reads the same keys as parseConfiguration plus the
	 * background pattern, and also applies the size and position. "id", "size" and "position" are
	 * required; other keys are optional. Appearance is applied first, then size, then position,
	 * and the shape last, after a delay.
	 */
	protected boolean parseSavedInstanceState() throws JSONException
	{
		logMessage("parseSavedInstanceStateConfiguration : " + savedConfiguration);
		if (savedConfiguration == null)
		{
			return false;
		}
		id = savedConfiguration.getInt("id");
		if (savedConfiguration.has("selectedBackgroundColor"))
		{
			backgroundColor = savedConfiguration.getInt("selectedBackgroundColor");
		}
		if (savedConfiguration.has("selectedBackgroundPattern"))
		{
			backgroundPattern = savedConfiguration.getString("selectedBackgroundPattern");
		}
		if (savedConfiguration.has("selectedBorderCornerRadius"))
		{
			cornerRadius = savedConfiguration.getInt("selectedBorderCornerRadius");
		}
		if (savedConfiguration.has("selectedBorderColor"))
		{
			borderColor = savedConfiguration.getInt("selectedBorderColor");
		}
		if (savedConfiguration.has("selectedBorderWidth"))
		{
			borderWidth = savedConfiguration.getInt("selectedBorderWidth");
		}
		// The pattern is read before this call, so a saved pattern is drawn together with the
		// border settings.
		applyBackground();
		if (savedConfiguration.has("selectedOpacity"))
		{
			setOpacity((float) savedConfiguration.getDouble("selectedOpacity"));
		}
		if (savedConfiguration.has("selectedRotation"))
		{
			setRotation(savedConfiguration.getInt("selectedRotation"));
		}
		if (savedConfiguration.has("selectedRotationX"))
		{
			setRotationX(savedConfiguration.getInt("selectedRotationX"));
		}
		if (savedConfiguration.has("selectedRotationY"))
		{
			setRotationY(savedConfiguration.getInt("selectedRotationY"));
		}
		if (savedConfiguration.has("canGoOutsideEditor"))
		{
			canGoOutsideEditor = savedConfiguration.getBoolean("canGoOutsideEditor");
		}

		if (savedConfiguration.has("animationIndex"))
		{
			animationIndex = savedConfiguration.getInt("animationIndex");
		}
		if (savedConfiguration.has("animationTimingMode"))
		{
			animationTimingMode = savedConfiguration.getInt("animationTimingMode");
		}

		if (savedConfiguration.has("selectedAnimation"))
		{
			animation = LayerAnimation.fromJson(this, savedConfiguration.getJSONObject("selectedAnimation"));
		}

		// Saved sizes and coordinates go through LayerEditor.ScaleHelper before use. Size is set
		// before position so that the layer has its size before it is placed.
		setSize(LayerEditor.ScaleHelper.scaleSize(Size.fromJson(savedConfiguration.getJSONObject("size"))));
		JSONObject positionJson = savedConfiguration.getJSONObject("position");
		setPosition(new Point(LayerEditor.ScaleHelper.toScaledWidth(positionJson.getInt("x")), LayerEditor.ScaleHelper.toScaledHeight(positionJson.getInt("y"))));
		if (savedConfiguration.has("selectedShapeOfLayerType"))
		{
			// Deferred by the editor's default frame delay, like the shape in parseConfiguration;
			// a JSONException inside the task is only printed.
			getContentView().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							setShapeOfLayer(ShapeType.fromName(savedConfiguration.getString("selectedShapeOfLayerType")),savedConfiguration.optJSONObject("selectedShapeOfLayerConfiguration"));
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}, LayerEditor.getDefaultFrameDelay(getActivity()));
		}
		return true;
	}

	/**
	 * Selection shows resize and options handles only; the rotate handle stays hidden, so selected
	 * layers rotate through the rotation popup.
	 */
	protected void showSelectionHandles()
	{
		rotateHandle.setVisibility(View.GONE);
		resizeHandle.setVisibility(View.VISIBLE);
		commonOptionsHandle.setVisibility(View.VISIBLE);
	}

	protected void hideSelectionHandles()
	{
		rotateHandle.setVisibility(View.GONE);
		resizeHandle.setVisibility(View.GONE);
		commonOptionsHandle.setVisibility(View.GONE);
	}

	/**
	 * The button panel lives in the editor's parent container, outside the layer container, so it
	 * is toggled separately from the on-layer handles.
	 */
	protected void showHandles()
	{
		buttonPanel.setVisibility(View.VISIBLE);
	}

	protected void hideHandles()
	{
		buttonPanel.setVisibility(View.GONE);
	}

	/**
	 * The bounds are computed on first use and cached; they are refreshed at each drag start and
	 * each time the position popup shows. Unless the layer may leave the editor, each axis is
	 * clamped to 0 through its bound. Example: bounds (640, 900) and a request of (700, -5) give
	 * (640, 0).
	 */
	protected void moveTo(int newX, int newY)
	{
		if (maxPosition == null)
		{
			computeMaxPosition();
		}
		Point newLocation = null;
		if (canGoOutsideEditor)
		{
			newLocation = new Point(newX, newY);
		} else
		{
			if (newX > maxPosition.x)
			{
				newX = maxPosition.x;
			} else if ((newX < 0))
			{
				newX = 0;
			}
			if (newY > maxPosition.y)
			{
				newY = maxPosition.y;
			} else if (newY < 0)
			{
				newY = 0;
			}
			newLocation = new Point(newX, newY);
		}
		setPosition(newLocation);
	}

	public Size getSize()
	{
		return size;
	}

	/**
	 * The subclass hook runs before any state is read. Keys match those the parse methods read. A
	 * null background pattern passed to JSONObject.put removes that key, so layers without a
	 * pattern store none.
	 */
	protected JSONObject buildConfiguration() throws JSONException
	{
		beforeLayoutChange();
		JSONObject configuration = new JSONObject();
		configuration.put("id", id);
		configuration.put("layerType", layerType);
		configuration.put("selectedBackgroundColor", backgroundColor);
		configuration.put("selectedBackgroundPattern", backgroundPattern);
		configuration.put("selectedBorderCornerRadius", cornerRadius);
		configuration.put("selectedBorderColor", borderColor);
		configuration.put("selectedBorderWidth", borderWidth);
		configuration.put("selectedOpacity", (opacity));
		configuration.put("selectedRotation", (rotation));
		configuration.put("selectedRotationX", (rotationX));
		configuration.put("selectedRotationY", (rotationY));
		configuration.put("size", getSize().toJson());
		configuration.put("canGoOutsideEditor", canGoOutsideEditor);
		configuration.put("className", getClass().getSimpleName());
		JSONObject position = new JSONObject();
		position.put("x", getPosition().x);
		position.put("y", getPosition().y);
		configuration.put("position", position);

		// The shape is saved only when both the type and its view exist, together with the view's
		// own settings.
		if (shapeType != null && shapeView != null)
		{
			configuration.put("selectedShapeOfLayerType", shapeType.toString());
			configuration.put("selectedShapeOfLayerConfiguration", getShapeConfiguration());
		}

		configuration.put("animationIndex", animationIndex);
		configuration.put("animationTimingMode", animationTimingMode);

		if (animation != null)
		{
			configuration.put("selectedAnimation", animation.toJson());
		}
		return configuration;
	}

	protected JSONObject getSavedConfiguration() throws JSONException
	{
		return buildConfiguration();
	}

	/**
	 * The first match wins, so the order matters if one of these classes extends another.
	 */
	public String getLayerName()
	{
		if (this instanceof ClipArtLayer)
		{
			return "Clip Art Layer";
		}
		if (this instanceof ImageLayer)
		{
			return "Image Layer";
		}
		if (this instanceof CharacterLayer)
		{
			return "Icon Layer";
		}
		if (this instanceof TextLayer)
		{
			return "Text Layer";
		}
		return "Layer";
	}

	/**
	 * Set once by the constructor; written to JSON by buildConfiguration.
	 */
	protected LayerType layerType;

	/**
	 * Null when the content is not wrapped in a shape.
	 */
	public ShapeType shapeType = null;

	LayerListener listener;

	protected Context context;

	protected Size size;

	/**
	 * Holds the content, or the shape view wrapping it, at index 0, with the handles above it; its
	 * margins are the layer's position.
	 */
	FrameLayout container;

	/**
	 * leftMargin and topMargin are the layer's x and y, as read by getPosition and written by
	 * setPosition.
	 */
	FrameLayout.LayoutParams containerLayoutParams;
	/**
	 * The content view's params, which setSize writes into; a subclass must set this before
	 * setSize runs.
	 */
	protected FrameLayout.LayoutParams layoutParams;
	protected SeekBar opacitySeekBar = null, rotationSeekBar = null, rotationXSeekBar = null, rotationYSeekBar = null, borderWidthSeekBar = null, cornerRadiusSeekBar = null;
	/**
	 * Each popup field is non-null only while that popup is open; its dismiss listener clears it,
	 * and the show methods use it as a guard.
	 */
	Popup commonOptionsPopup, positionOptionsPopup, borderOptionsPopup, backgroundOptionsPopup, rotationOptionsPopup;
	/**
	 * Popup contents built once and reused across shows; each is detached from its parent on
	 * dismiss.
	 */
	protected LinearLayout commonOptionsLayout = null, positionOptionsLayout = null, borderOptionsLayout = null, backgroundOptionsLayout = null, rotationOptionsLayout = null;
	protected LinearLayout commonOptionsPopupControls;
	OnTouchListener dragListener;
	protected ImageView rotateHandle, commonOptionsHandle, resizeHandle;
	protected Size maxSize, minSize;
	View fullSizeOptionsView, rotationXView, rotationYView;
	LayerEditor editor;

	protected int borderColor = Layer.defaultBorderColor;
	/**
	 * Initial background value; showColorPicker treats this exact value as "no color chosen yet".
	 */
	protected int backgroundColor = 5838872;
	protected String backgroundPattern = null;
	/**
	 * Pixel values taken directly from seek bars, width 0 to 24 and radius 0 to 16. A width of 0
	 * also disables the stroke and the padding.
	 */
	protected int cornerRadius = 0, borderWidth = 0;
	protected int id;

	protected float opacity = 1;

	/**
	 * Container rotation in degrees: 0 to under 360 after the rotate handle, -180 to 180 from the
	 * popup.
	 */
	float rotation = 0;
	protected int rotationX = 0, rotationY = 0;
	protected View commonOptionsButton;
	View deleteButton, shapeOfLayerButton;

	protected View rotationOptionsButton, positionOptionsButton, borderOptionsButton;
	protected View deleteInsidePopupButton, duplicateInsidePopupButton, duplicateButton;
	protected View buttonPanel;
	protected LinearLayout buttonPanelControls;
	protected boolean canGoOutsideEditor = false;

	/**
	 * Cached movement bounds from computeMaxPosition, read by moveTo.
	 */
	Point maxPosition = null;

	protected String pendingBackgroundPattern = null;

	/**
	 * True while an arrow button is held and its move task is repeating.
	 */
	boolean longClickOngoing = false;
	ShapeOfView shapeView;

	/**
	 * The single move task currently repeating; the same object is reposted and removed.
	 */
	Runnable moveRunnable;
	/**
	 * Static and shared by all layers; every constructor resets it to 30 dp.
	 */
	protected static int handleSize;
	/**
	 * When false, DragTouchListener consumes touches without moving or selecting.
	 */
	boolean draggable = true;

	/**
	 * Opens the shape chooser for the given layer; its two callbacks only log.
	 */
	protected static void showShapeOfLayerChooser(final Layer layer)
	{
		ShapeOfLayerFragment dialogFragment = ShapeOfLayerFragment.newInstance(layer, new ShapeOfLayerFragment.ShapeOptionsListener()
			{
				@Override
				public void onConfirmed()
				{
					Utils.logDebug("onShapeOfLayerSelected : " + layer);
				}

				@Override
				public void onDismissed()
				{
					Utils.logDebug("onShapeOfLayerCancelled : " + layer);
				}
			});
		dialogFragment.show(layer.getActivity().getSupportFragmentManager(), "fragment_choose_shape_of_layer");
	}

	LayerAnimation animation = null;

	/**
	 * -1 means unset and is turned into 0 on first read, so a subclass can set the field
	 * beforehand to pad the shape.
	 */
	protected int getShapePadding()
	{
		if (shapePadding == -1)
		{
			shapePadding = 0;
		}
		return shapePadding;
	}

	protected int shapePadding = -1;

	/**
	 * Cache file name built from the id, so each id maps to its own PNG name, such as "4521.png".
	 */
	protected String getImagePath()
	{
		return FileIconLoader.getCacheFileName(id + ".png");
	}

	/**
	 * When selected, the selection drawable is shown and the drag listener attached; because that
	 * listener consumes all touches, tap selection then goes through it. When not selected, the
	 * touch listener is removed, so the container's click listener selects again.
	 */
	protected void updateSelection()
	{
		if (isSelected)
		{
			setContainerBackground(true);
			container.setOnTouchListener(dragListener);
			showSelectionHandles();
			showHandles();
			return;
		}
		setContainerBackground(false);
		container.setOnTouchListener(null);
		hideSelectionHandles();
		hideHandles();
	}

	/**
	 * A 500 ms fade-in of the whole container with ease-in-out timing.
	 */
	public void animateIn()
	{
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(500);
		container.startAnimation(animation);
	}

	/**
	 * The options controls row is inflated before the add methods run: addCommonOptionsButton
	 * places it in the common popup, and the rotation, position, duplicate and delete buttons then
	 * fill its second child. The panel starts hidden and is added to the editor's parent
	 * container.
	 */
	protected void initControls()
	{
		buttonPanel = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_button_panel, null);
		buttonPanel.setVisibility(View.GONE);
		buttonPanelControls = (LinearLayout) buttonPanel.findViewById(R.id.llLayerButtonPanelControls);
		commonOptionsPopupControls = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_common_option_popup_controls_, null, false);
		addDeleteButton();
		addDuplicateButton();
		addCommonOptionsButton();
		addBorderOptionsButton();
		addShapeOfLayerButton();
		createBackgroundOptionsPopup();
		addRotationOptionsButton();
		addPositionOptionsButton();
		addDuplicateInsidePopupButton();
		addDeleteInsidePopupButton();
		editor.parentContainer.addView(buttonPanel);
	}

	/**
	 * The order sets drawing order in the container, so the resize handle, added last, draws on
	 * top.
	 */
	protected void addHandles()
	{
		addCommonOptionsHandle();
		addRotateHandle();
		addResizeHandle();
	}

	protected void addDuplicateInsidePopupButton()
	{
		duplicateInsidePopupButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button_inside_popup, null);
		duplicateInsidePopupButton.setVisibility(View.GONE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.250f);
		params.rightMargin = Utils.dpToPx(context, 5);
		duplicateInsidePopupButton.setLayoutParams(params);
		((LinearLayout) commonOptionsPopupControls.getChildAt(1)).addView(duplicateInsidePopupButton);
		duplicateInsidePopupButton.setOnClickListener(new DuplicateButtonListener());
	}

	/**
	 * Marks the editor dirty, since the animation settings are saved state.
	 */
	public void setAnimation(int animationIndex, int timingMode)
	{
		this.animationIndex = animationIndex;
		animationTimingMode = timingMode;
		editor.isDirty = true;
	}

	public LayerType getLayerType()
	{
		return layerType;
	}

	/**
	 * Selecting runs the subclass hook first. The handles are created on the first call, either
	 * selecting or deselecting, and a non-null resize handle marks them as already built.
	 */
	public void setSelected(boolean flag)
	{
		if (flag)
		{
			beforeLayoutChange();
		}
		if (resizeHandle == null)
		{
			addHandles();
		}

		isSelected = flag;
		updateSelection();
	}

	/**
	 * Resource id 0 removes the selection drawable.
	 */
	public void setContainerBackground(boolean shouldSetBackground)
	{
		container.setBackgroundResource(shouldSetBackground ? R.drawable.bg_selection_layer : 0);
	}

	/**
	 * Also updates the shared default, so layers created later start with this border color.
	 */
	protected void setBorderColor(int color)
	{
		borderColor = color;
		defaultBorderColor = color;
		applyBackground();
	}

	public void logMessage(String message)
	{
		Utils.logEvent(getClass().getSimpleName(), new String[] { message });
	}

	public FrameLayout getContainer()
	{
		return container;
	}

	/**
	 * Removes every child, including the content or its shape view and all handles; the handle
	 * fields keep their references.
	 */
	public void clearContainer()
	{
		container.removeAllViews();
	}

	/**
	 * Clearing the pattern makes the color branch of applyBackground take effect.
	 */
	protected void setBackgroundColor(int color)
	{
		backgroundColor = color;
		backgroundPattern = null;
		applyBackground();
	}

	/**
	 * Rows in the order opacity, layer order, full size, then the shared controls row, which is
	 * filled by later calls in initControls.
	 */
	protected void createCommonOptionsPopup()
	{
		commonOptionsLayout = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_options, null);
		createOpacityOption();
		addLayerButtons();
		createFullSizeOptions();

		commonOptionsLayout.addView(commonOptionsPopupControls);
	}

	protected void setBorderWidth(int newProgress)
	{
		borderWidth = newProgress;
		logMessage("Setting newBorderWidth (" + newProgress + ") : " + borderWidth);
		applyBackground();
	}

	protected void setCornerRadius(int newProgress)
	{
		cornerRadius = newProgress;
		logMessage("Setting newBorderWidth (" + newProgress + ") : ");
		applyBackground();
	}

	/**
	 * The button is disabled while the chooser is requested and enabled again on the next pass of
	 * its message queue, so a quick second tap does not open a second chooser.
	 */
	protected void addShapeOfLayerButton()
	{
		shapeOfLayerButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_shape_of_layer_button, null);
		buttonPanelControls.addView(shapeOfLayerButton);
		shapeOfLayerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					shapeOfLayerButton.setEnabled(false);
					showShapeOfLayerChooser(Layer.this);
					shapeOfLayerButton.post(new EnableShapeButtonRunnable());
				}

				class EnableShapeButtonRunnable implements Runnable
				{
					@Override
					public void run()
					{
						shapeOfLayerButton.setEnabled(true);
					}
				}
			});
	}

	public ShapeType getShapeOfLayer()
	{
		return shapeType;
	}

	public ShapeOfView getShapeView()
	{
		return shapeView;
	}

	/**
	 * Undoes dimBackground: full window alpha, the darkest panel tint restored and the option row
	 * made transparent again. It needs the same llContent layout.
	 */
	protected void undimBackground(Popup popup, View optionsView)
	{
		if (popup != null)
		{
			LinearLayout llContent = (LinearLayout) popup.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
			GradientDrawable bgShape = (GradientDrawable) llContent.getBackground();
			if (bgShape != null)
			{
				bgShape.setColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
			} else
			{
				llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
			}
			optionsView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			popup.getDialog().getWindow().getDecorView().setAlpha(1f);
		}
	}

	/**
	 * Read by DragTouchListener on every event.
	 */
	public void setDraggable(boolean draggable)
	{
		this.draggable = draggable;
	}
}
