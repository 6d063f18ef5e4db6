/*
 * Builds and drives one editable text layer: a ShadowTextView inside the layer's container, plus
 * three option popups (text options, outer shadow, advanced). The popups' seek bars, checkboxes
 * and segmented groups write into the fields at the end of the class. Setters either apply a value
 * to the view directly or call refreshBackground, which reapplies text, typeface, size, spacing,
 * shadow, outline, paint flags, gravity and curve from those fields; setTextColor, setTextSize and
 * setFontFamily only store, so a refreshBackground must follow them. State round-trips through
 * buildConfiguration and parseSavedInstanceState under the same JSON keys, and several setters
 * also overwrite public static defaults that the first constructor copies into new layers.
 */
package com.elrivik.image_editor.layer;

import android.annotation.TargetApi;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelia.tooltip.Popup;
import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.boilerplate.widgets.text.ShadowTextView;
import com.elrivik.image_editor.colorpicker.RecentColorPickerDialog;
import com.elrivik.image_editor.font.CustomFont;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.font.FontManager;
import com.elrivik.image_editor.fragments.FontFamilyDialog;
import com.elrivik.image_editor.fragments.PatternDialog;
import com.elrivik.image_editor.pattern.PatternItem;
import com.elrivik.wasticker.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

public class TextLayer extends Layer {

	/**
	 * Shared by all text layers: setTextColor overwrites it with every colour applied, and the
	 * outlineColor field initializer reads it for each new instance.
	 */
	public static int defaultTextColor = 0xffc80b0b;
	/**
	 * Only one font dialog is tracked at a time; showFontPicker sets it and the dialog's
	 * onDismissed callback clears it.
	 */
	static FontFamilyDialog fontPickerDialog;
	/**
	 * Last font picked in the font dialog, kept per language. Hindi picks go to hindiFontFamily
	 * and English picks go to fontFamily.
	 */
	public static CustomFont fontFamily, hindiFontFamily;

	/**
	 * The layer's only content view; every style setter ends up writing to it, and it is the
	 * popups' anchor when there is room around it.
	 */
	ShadowTextView textView;
	/**
	 * Toggled from the advanced options rows and saved as "isUnderline" and "isStrikeThrough";
	 * refreshBackground turns them into paint flags.
	 */
	public boolean isStrikeThrough = false, isUnderline = false;
	View underlineView, strikeThroughView, curvingAngleView, letterSpacingView, lineSpacingView, outlineWidthView,
			horizontalAlignmentView, verticalAlignmentView;

	/**
	 * Set in addUnderlineAndStrikeThroughOptions; setUnderline and setStrikeThrough dereference
	 * them, so those setters need that method to have run.
	 */
	protected CheckBox strikeThroughCheckBox = null, underlineCheckBox = null;
	protected View changeTextButton;
	/**
	 * Each popup field is non-null only while its popup is open; the show methods use that to
	 * ignore a second tap, and the dismiss listeners reset it.
	 */
	Popup textOptionsPopup, outerShadowPopup, advancedOptionsPopup;
	/**
	 * Inline drag handles set only in addResizeHandles; showSelectionHandles and
	 * hideSelectionHandles dereference them.
	 */
	ImageView heightResizeButton, widthResizeButton;
	/**
	 * Saved and restored with the layer; when true on restore, the stored keyframes are pushed to
	 * the layer's animation.
	 */
	protected boolean isTextPatternAnimationEnabled;

	/**
	 * Creates a fresh layer: the given colour, size, texts and font are stored, while outline and
	 * outer shadow start from the static defaults, which hold the last values any layer chose.
	 */
	public TextLayer(LayerEditor _editor, String textContentInUnicode, String textContentInAscii, int textColor, int textSize,
			CustomFont fontFamily, LayerListener _listener) {
		super(_editor, LayerType.TEXT, _listener);
		this.textColor = textColor;
		this.textSize = textSize;
		textContentUnicode = textContentInUnicode;
		textContentAscii = textContentInAscii;
		this.customFont = fontFamily;
		logMessage("TextLayer textSize : " + textSize + " ,, " + textContentInAscii + " ,, " + textContentInUnicode);

		outlineColor = defaultOutlineColor;
		outlineWidth = defaultOutlineWidth;
		outerShadowRadius = defaultOuterShadowRadius;
		outerShadowColor = defaultOuterShadowColor;
		outerShadowX = defaultOuterShadowX;
		outerShadowY = defaultOuterShadowY;

		// initialize runs here in the body, after this class's field initializers, which Java
		// applies only once the super constructor returns, so defaults such as centred alignment
		// and line spacing 1 are in place when createContent and refreshBackground read them.
		initialize();
	}

	/**
	 * Restores a layer from JSON; savedConfiguration, which this class reads but does not declare,
	 * is parsed in initialize through parseSavedInstanceState.
	 */
	public TextLayer(LayerEditor _editor, JSONObject configuration, JSONObject savedConfiguration, LayerListener _listener) {
		super(_editor, LayerType.TEXT, configuration, savedConfiguration, _listener);
		initialize();
	}
	
	/**
	 * Order matters: the view must exist before parsing, since the setters write to textView, and
	 * refreshBackground comes last so that values stored without redrawing, such as text, font,
	 * size and colour, reach the view.
	 */
	protected void initialize() {
		super.initLayer();
		createContent();

		try {
			if (savedConfiguration != null)
			parseSavedInstanceState();
		} catch (JSONException e) {
			// A malformed or incomplete saved configuration is logged and dropped; values parsed
			// before the failure stay, and the layer is still drawn by the refreshBackground
			// below.
			e.printStackTrace();
		}
		refreshBackground();
	}
	
	protected void refreshOuterShadow() {
		// The shadow is cleared first and re-added only for a positive radius, so radius 0 means
		// no shadow whatever the colour and offsets; for example radius 0 with X 5 draws nothing.
		textView.clearShadow();
		if (outerShadowRadius > 0) {
			textView.setShadowLayer(outerShadowRadius, outerShadowX, outerShadowY, outerShadowColor);
			textView.invalidate();
		}
	}

	@Override
	protected void beforeLayoutChange() {
		// Captures the view's current measured width and height into size before the layout
		// changes.
		size = new Size(textView.getWidth(), textView.getHeight());
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void refreshBackground() {
		super.refreshBackground();
		ShadowTextView targetView = textView;
		String text = textContentUnicode;

		{
			// Fonts without Unicode support get the ASCII text; Unicode fonts get the Unicode
			// text, upper-cased with Utils.getLocale() for upper-case-only fonts and passed
			// through the replacements below for HINDI fonts.
			if (customFont.isUnicodeSupported()) {
				if (customFont.getLanguage() == FontLanguage.HINDI) {
					targetView = textView;
					text = textContentUnicode;

					// bring the different encodings of the same conjunct to one form
					text = text.replace("\u0d7b\u0d31\u0d46", "\u0d28\u0d4d\u200d\u0d31\u0d46");

					text = text.replace("\u0d28\u0d4d\u0d31\u0d46", "\u0d28\u0d4d\u200d\u0d31\u0d46");
					text = text.replace("\u0d28\u0d4d\u200d\u0d31\u0d46", "\u0d28\u0d4d\u0d31\u0d46");

				} else if (customFont.isUpperCaseOnly()) {
					targetView = textView;
					text = textContentUnicode.toUpperCase(Utils.getLocale());
				} else {
					targetView = textView;
					text = textContentUnicode;
				}
			} else {
				targetView = textView;
				text = textContentAscii;
			}
		}
		// Text is set on textView in every branch, and the typeface always comes from customFont.
		targetView.setText(text);
		targetView.setTypeface(getFontFamily().getTypeface(context));

		// textSize is treated as dp here, while the text size seek bar converts it with
		// Utils.dpToPx and sets pixels.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		// lineSpacing is a multiplier with no extra spacing added, so 1 is the font's normal line
		// height.
		textView.setLineSpacing(0.0f, lineSpacing);
		// Letter spacing needs API 21; on older devices the stored value is kept only for saving.
		if (FbbApplication.isApi21OrLater)
			textView.setLetterSpacing(letterSpacing);

		refreshOuterShadow();

		// An outline width of 0 is drawn as a 0.1 outline in the text's own colour rather than
		// passed as zero, so no contrasting outline shows.
		if (outlineWidth == 0) {
			textView.setOutline(0.1f, textColor);
		} else {
			textView.setOutline(outlineWidth, outlineColor);
		}

		textView.setTextColor(textColor);

		if (isUnderline) {

			// Flags are set with OR and cleared with AND NOT so the view's other paint flags are
			// kept.
			textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}

		if (isStrikeThrough) {
			textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// Both alignment strings must be non-null, since a switch on a null String throws
		// NullPointerException; any value other than left, center or right, or top, bottom or
		// center, leaves the gravity as it was. For example "right" with "bottom" gives BOTTOM |
		// RIGHT.
		switch (horizontalAlignment) {
		case "left": {
			switch (verticalAlignment) {
			case "top":
				textView.setGravity(Gravity.TOP | Gravity.LEFT);
				break;
			case "bottom":
				textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
				break;
			case "center":
				textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				break;
			}
			break;
		}
		case "center": {
			switch (verticalAlignment) {
			case "top":
				textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				break;
			case "bottom":
				textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				break;
			case "center":
				textView.setGravity(Gravity.CENTER);
				break;
			}
			break;
		}
		case "right": {
			switch (verticalAlignment) {
			case "top":
				textView.setGravity(Gravity.TOP | Gravity.RIGHT);
				break;
			case "bottom":
				textView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				break;
			case "center":
				textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				break;
			}
			break;
		}
		}

		
		textView.setCurvingAngle(curvingAngle);

	}

	@Override
	public void onLayerReady() {
	}

	@Override
	public View getContentView() {
		return getTextView();
	}

	public TextView getTextView() {
		return textView;
	}

	@Override
	protected void createContent() {
		// The view wraps its content and sits at the container's top-left, inset on all sides by
		// getShapePadding, which is 0 for text layers.
		textView = new ShadowTextView(context, this);
		layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.setMargins(
				getShapePadding(),
				getShapePadding(),
				getShapePadding(),
				getShapePadding());
		textView.setLayoutParams(layoutParams);

		container.addView(textView);
	}

	@Override
	protected int getShapePadding() {
		// -1 marks an unset padding; text layers resolve it to 0 on the first call and keep it.
		if (shapePadding == -1) {
			shapePadding = 0;
		}
		return shapePadding;
	}

	@Override
	protected Size getMaxSize() {
		// Computed once and cached: the editor's maximum size less twice the left padding on each
		// axis, so later editor changes are not seen. For example 1080 x 1920 with padding 20
		// gives 1040 x 1880.
		if (maxSize == null) {
			maxSize = new Size(editor.getMaxSize().getWidth() - (editor.getLeftPadding() * 2),
					editor.getMaxSize().getHeight() - (editor.getLeftPadding() * 2));
		}
		return maxSize;
	}

	@Override
	protected Size getMinSize() {
		if (minSize == null) {
			// 40 x 40, which setDimensions converts as dp.
			minSize = new Size(40, 40);
		}
		return minSize;
	}

	// smallest text size the layer accepts
	protected int getMinTextSize() {
		// resizeBy and the text size seek bar both clamp to this value.
		return(14);
	}

	@Override
	protected void resizeBy(int heightChange) {
		// Only the sign of heightChange counts: above 1 adds 2, below -1 subtracts 2, and -1 to 1
		// changes nothing before clamping to 14..160. For example size 15 with change -8 gives 13,
		// clamped to 14.
		float newTextSize = textSize;
		if (heightChange > 1) {
			newTextSize += 2;
		} else if (heightChange < -1) {
			newTextSize -= 2;
		}
		if (newTextSize < getMinTextSize()) {
			newTextSize = getMinTextSize();
		} else if (newTextSize > getMaxTextSize()) {
			newTextSize = getMaxTextSize();
		}
		// The field and the view get the same clamped value, as dp.
		textSize = (int) newTextSize;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newTextSize);
	}

	@Override
	protected void setDimensions(int newWidthRequest, int newHeightRequest) {
		// Adds the requested deltas to the current size, raises each side to the minimum in
		// pixels, then, unless the layer may leave the editor, caps each side so the layer ends
		// inside the editor from its current position. For example editor width 1000, left padding
		// 10 and x 300 cap the width at 680.
		int newWidth, newHeight;
		newWidth = getSize().getWidth() + newWidthRequest;
		newHeight = getSize().getHeight() + newHeightRequest;

		if (newWidth < Utils.dpToPx(context, getMinSize().getWidth())) {
			newWidth = Utils.dpToPx(context, getMinSize().getWidth());
		}

		if (newHeight < Utils.dpToPx(context, getMinSize().getHeight())) {
			newHeight = Utils.dpToPx(context, getMinSize().getHeight());
		}

		// canGoOutsideEditor lifts only the upper cap; the minimum still applies.
		if (canGoOutsideEditor) {
			setSize(new Size(newWidth, newHeight));
		} else {
			Size maxSize = new Size(editor.getEditorSize().getWidth() - (editor.getLeftPadding() * 2) - getPosition().x,
					editor.getEditorSize().getHeight() - (editor.getLeftPadding() * 2) - getPosition().y);
			if (newWidth > maxSize.getWidth()) {
				newWidth = maxSize.getWidth();
			}
			if (newHeight > maxSize.getHeight()) {
				newHeight = maxSize.getHeight();
			}
			setSize(new Size(newWidth, newHeight));

		}
	}

	@Override
	protected void addHandles() {
		// The superclass handles come first; the current size is then set again and the two inline
		// resize handles are added.
		super.addHandles();
		setSize(getSize());
		addResizeHandles();
	}
	
	protected void addResizeHandles(){
		// Inflated with no parent, so the button has no layout params until container.addView
		// gives it default ones; reading and casting them to FrameLayout params must come after
		// addView.
		widthResizeButton = (ImageView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);
		container.addView(widthResizeButton);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) widthResizeButton.getLayoutParams();
		// The width handle sits at the middle of the right edge, handleSize square, with no
		// margin.
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		params.width = handleSize;
		params.height = handleSize;
		
		params.rightMargin = Utils.dpToPx(context, 0.0f);
		widthResizeButton.setLayoutParams(params);
		widthResizeButton.setOnTouchListener(new WidthResizeTouchListener());

		heightResizeButton = (ImageView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);
		container.addView(heightResizeButton);
		params = (FrameLayout.LayoutParams) heightResizeButton.getLayoutParams();
		// The height handle sits at the middle of the bottom edge, handleSize square, with no
		// margin.
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		params.width = handleSize;
		params.height = handleSize;
		
		params.bottomMargin = Utils.dpToPx(context, 0.0f);
		heightResizeButton.setLayoutParams(params);
		heightResizeButton.setOnTouchListener(new HeightResizeTouchListener());
	}
	
	@Override
	protected void showSelectionHandles() {
		super.showSelectionHandles();
		// Needs addResizeHandles to have run, as both handle fields are set only there.
		heightResizeButton.setVisibility(View.VISIBLE);
		widthResizeButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideSelectionHandles() {
		super.hideSelectionHandles();
		heightResizeButton.setVisibility(View.GONE);
		widthResizeButton.setVisibility(View.GONE);
	}
	

	/**
	 * Turns vertical drags on the height handle into height changes; raw screen coordinates keep
	 * the delta unaffected by the handle moving with the layer.
	 */
	class HeightResizeTouchListener implements View.OnTouchListener {
		private float _lastRawY;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			
				// Records the starting raw Y; each move then applies only the distance since the
				// previous event.
				_lastRawY = event.getRawY();
				return (true);
			case MotionEvent.ACTION_MOVE:
				// For example last 500 and now 512 grow the height by 12 pixels and make 512 the
				// new reference; the int cast drops fractions while the reference still advances.
				setDimensions(0, (int) (event.getRawY() - _lastRawY));
				_lastRawY = event.getRawY();
				return (true);

			case MotionEvent.ACTION_UP:
				// positionOverlay runs once on release, not on every move.
				editor.positionOverlay();
				return (true);
			}
			// Other actions, such as cancel, are not consumed.
			return (false);
		}
	}

	/**
	 * Same scheme as the height handle on the X axis, changing only the width.
	 */
	class WidthResizeTouchListener implements View.OnTouchListener {
		private float _lastRawX;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			
				_lastRawX = event.getRawX();
				return (true);
			case MotionEvent.ACTION_MOVE:
				setDimensions((int) (event.getRawX() - _lastRawX), 0);
				_lastRawX = event.getRawX();
				return (true);

			case MotionEvent.ACTION_UP:
				editor.positionOverlay();
				return (true);
			}
			return (false);
		}
	}

	/**
	 * Builds the outline width row: a 0..30 seek bar plus reset, minus and plus buttons, all
	 * writing through setOutlineWidth, which also updates the static default.
	 */
	protected void addOutlineWidthOption() {
		outlineWidthView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_outline_width, null);
		final TextView label = (TextView) outlineWidthView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null) {
			// Keeps the layout's original label text in the tag before setValueLabel is first
			// given the label.
			label.setTag(label.getText());
		}

		outlineWidthSeekBar = (SeekBar) outlineWidthView.findViewById(R.id.sbOutlineWidth);
		outlineWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress >= 0) {
					setValueLabel(label, progress);
				}
				// Only user drags change the layer; progress set from code by the popup sync,
				// reset and buttons just updates the label, which is why the buttons and reset
				// call the setter themselves.
				if (fromUser) {
					if (progress < 0) {
						outlineWidthSeekBar.setProgress(0);
					} else {
						setOutlineWidth(progress);
					}
					editor.showResetTutorial();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				dimBackground(textOptionsPopup, outlineWidthView);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				undimBackground(textOptionsPopup, outlineWidthView);
			}
		});
		outlineWidthSeekBar.setMax(30);
		outlineWidthSeekBar.incrementProgressBy(1);
		
		outlineWidthSeekBar.setProgress(0);
		outlineWidthView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// setProgress from code reports fromUser false, so the width is also set directly.
				outlineWidthSeekBar.setProgress(0);
				setOutlineWidth( 0);
			}
		});
		
		addSeekBarButtons(outlineWidthSeekBar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int progress = outlineWidthSeekBar.getProgress();
				
				// Minus stops once progress reaches 0; each press steps by the seek bar's key
				// increment.
				if(progress != 0) {
					int newProgress = progress - outlineWidthSeekBar.getKeyProgressIncrement();
					outlineWidthSeekBar.setProgress(newProgress);
					setOutlineWidth( newProgress);
				}
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = outlineWidthSeekBar.getProgress();
				
				// Plus does nothing once progress is at the maximum.
				if(progress != outlineWidthSeekBar.getMax()) {
					int newProgress = progress + outlineWidthSeekBar.getKeyProgressIncrement();
					outlineWidthSeekBar.setProgress(newProgress);
					setOutlineWidth( newProgress);
				}
			}
		});
		// Rows appear in the text options popup in the order they are added.
		textOptionsContainer.addView(outlineWidthView);
	}

	/**
	 * Curving angle row in the advanced popup: progress 0..720 with 360 as zero, so the default
	 * angle 0 shows at the middle.
	 */
	protected void addCurvingAngleOption() {
		curvingAngleView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_curving_angle, null);
		final TextView label = (TextView) curvingAngleView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null) {
			label.setTag(label.getText());
		}
		curvingAngleSeekBar = (SeekBar) curvingAngleView.findViewById(R.id.sbCurvingAngle);
		curvingAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// the seek bar runs from 0 to 720, mapped to an angle of -360 to 360
				int newProgress = progress-360;
				setValueLabel(label, newProgress);
				if (fromUser) {
					setCurvingAngle(newProgress);
					editor.showResetTutorial();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				dimBackground(advancedOptionsPopup, curvingAngleView);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				undimBackground(advancedOptionsPopup, curvingAngleView);
			}
		});
		curvingAngleSeekBar.setMax(720);
		curvingAngleSeekBar.incrementProgressBy(10);
		// Starts at 360, the progress for angle 0.
		curvingAngleSeekBar.setProgress(360);
		curvingAngleView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The seek bar goes back to its middle and the angle is set to 0 directly, as
				// setProgress from code is not applied by the listener.
				curvingAngleSeekBar.setProgress(360);
				setCurvingAngle( 0);
			}
		});
		
		addSeekBarButtons(curvingAngleSeekBar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int progress = curvingAngleSeekBar.getProgress();
				
				if(progress >= 0) {
					int newProgress = progress - curvingAngleSeekBar.getKeyProgressIncrement();
					curvingAngleSeekBar.setProgress(newProgress);
					// Reading getProgress back after setProgress, rather than using newProgress,
					// keeps the angle inside -360..360 because the seek bar keeps its progress
					// within its range; for example progress 370 gives angle 10.
					setCurvingAngle(curvingAngleSeekBar.getProgress() - 360);
				}
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = curvingAngleSeekBar.getProgress();
				
				if(progress <= curvingAngleSeekBar.getMax()) {
					int newProgress = progress + curvingAngleSeekBar.getKeyProgressIncrement();
					curvingAngleSeekBar.setProgress(newProgress);
					setCurvingAngle(curvingAngleSeekBar.getProgress() - 360);
				}
			}
		});
		advancedOptionsContainer.addView(curvingAngleView);
	}

	/**
	 * Letter spacing row: progress 0..20 maps to (progress - 10) / 100, that is -0.10..0.10 em
	 * with 10 as zero; for example 15 gives 0.05.
	 */
	protected void addLetterSpacingOption() {
		letterSpacingView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_letter_spacing, null);
		final TextView label = (TextView) letterSpacingView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null) {
			label.setTag(label.getText());
		}
		letterSpacingSeekBar = (SeekBar) letterSpacingView.findViewById(R.id.sbLetterSpacing);
		letterSpacingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setValueLabel(label, (progress - 10) / 100.0f);
				if (fromUser) {
					// A drag to 0 is moved back to 1 without applying a value, and the minus
					// button also stops at 1, so -0.09 is the lowest spacing set from this row.
					if (progress < 1) {
						letterSpacingSeekBar.setProgress(1);
					} else {
						setLetterSpacing((progress - 10) / 100.0f);
					}
					editor.showResetTutorial();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				dimBackground(advancedOptionsPopup, letterSpacingView);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				undimBackground(advancedOptionsPopup, letterSpacingView);
			}
		});
		letterSpacingSeekBar.setMax(20);
		letterSpacingSeekBar.incrementProgressBy(1);
		letterSpacingSeekBar.setProgress(10);
		letterSpacingView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				letterSpacingSeekBar.setProgress(10);
				setLetterSpacing(0);
			}
		});
		
		addSeekBarButtons(letterSpacingSeekBar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int progress = letterSpacingSeekBar.getProgress();
				
				if(progress != 1) {
					int newProgress = progress - letterSpacingSeekBar.getKeyProgressIncrement();
					letterSpacingSeekBar.setProgress(newProgress);
					setLetterSpacing( (newProgress - 10) / 100.0f);
				}
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = letterSpacingSeekBar.getProgress();
				
				if(progress != letterSpacingSeekBar.getMax()) {
					int newProgress = progress + letterSpacingSeekBar.getKeyProgressIncrement();
					letterSpacingSeekBar.setProgress(newProgress);
					setLetterSpacing( (newProgress - 10) / 100.0f);
				}
			}
		});
		
		advancedOptionsContainer.addView(letterSpacingView);

	}

	/**
	 * Line spacing row: progress 0..20 maps to (progress - 10) / 10 + 1 as a line height
	 * multiplier, so 1 gives 0.1, 10 gives 1.0 and 20 gives 2.0.
	 */
	protected void addLineSpacingOption() {
		lineSpacingView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_line_spacing, null);
		final TextView label = (TextView) lineSpacingView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null) {
			label.setTag(label.getText());
		}
		lineSpacingSeekBar = (SeekBar) lineSpacingView.findViewById(R.id.sbLineSpacing);
		lineSpacingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 would mean 0.0 and is neither shown nor applied; a drag there is
				// moved back to 1.
				if (progress >= 1) {
					setValueLabel(label, ((progress - 10) / 10.0f) + 1);
				}
				if (fromUser) {
					if (progress < 1) {
						lineSpacingSeekBar.setProgress(1);
					} else {
						setLineSpacing(((progress - 10) / 10.0f) + 1);
					}
					editor.showResetTutorial();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				dimBackground(advancedOptionsPopup, lineSpacingView);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				undimBackground(advancedOptionsPopup, lineSpacingView);
			}
		});
		lineSpacingSeekBar.setMax(20);
		lineSpacingSeekBar.incrementProgressBy(1);
		lineSpacingSeekBar.setProgress(10);
		lineSpacingView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lineSpacingSeekBar.setProgress(10);
				setLineSpacing(1);
			}
		});
		
		addSeekBarButtons(lineSpacingSeekBar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int progress = lineSpacingSeekBar.getProgress();
				
				if(progress != 1) {
					int newProgress = progress - lineSpacingSeekBar.getKeyProgressIncrement();
					lineSpacingSeekBar.setProgress(newProgress);
					setLineSpacing( ((newProgress - 10) / 10.0f) + 1);
				}
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = lineSpacingSeekBar.getProgress();
				
				if(progress != lineSpacingSeekBar.getMax()) {
					int newProgress = progress + lineSpacingSeekBar.getKeyProgressIncrement();
					lineSpacingSeekBar.setProgress(newProgress);
					setLineSpacing( ((newProgress - 10) / 10.0f) + 1);
				}
			}
		});
		advancedOptionsContainer.addView(lineSpacingView);

	}

	protected void setCurvingAngle(int angle) {
		// Sets the angle on the view, then refreshBackground applies it again along with all other
		// style.
		curvingAngle = angle;
		textView.setCurvingAngle(angle);
		refreshBackground();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void setLetterSpacing(float spacing) {
		// The field is stored on every API level so it is saved; the view changes only on API 21
		// and later.
		letterSpacing = spacing;
		if (FbbApplication.isApi21OrLater)
			textView.setLetterSpacing(spacing);
	}

	protected void setLineSpacing(float spacing) {
		// Applied straight to the view with no added spacing and no full refresh.
		lineSpacing = spacing;
		textView.setLineSpacing(0.0f, spacing);
	}

	@Override
	protected void initControls() {
		// Containers are built in a fixed order: outer shadow, advanced, text options, then the
		// onExtraControls hook, then the change-text button; each container must exist before its
		// popup is shown.
		super.initControls();
		initOuterShadowOptions();
		addAdvancedOptionsControls();
		addTextOptionsControls();

		onExtraControls();

		addChangeTextButton();
	}

	/**
	 * Empty hook that subclasses can override to add controls before the change-text button.
	 */
	protected void onExtraControls() {
	}

	@Override
	protected void addDuplicateInsidePopupButton() {
		super.addDuplicateInsidePopupButton();

		// Both duplicate buttons are made visible for text layers.
		duplicateInsidePopupButton.setVisibility(View.VISIBLE);
		duplicateButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Tapping the row opens the pattern picker; its remove button clears the pattern and hides
	 * itself.
	 */
	protected void addTextPatternOption() {
		View colorView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_text_pattern, null);
		colorView.findViewById(R.id.tvRemoveSelectedTextPatternButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The current colour is stored again through setTextColor, which also makes it the
				// shared default, before the pattern foreground is removed.
				setTextColor(getTextColor());
				setTextPattern(null);
				view.setVisibility(View.GONE);
			}
		});
		colorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPatternPicker(TextLayer.this);
			}
		});
		textOptionsContainer.addView(colorView);
	}

	protected void addOutlineColorOption() {
		View colorView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_outline_color, null);

		colorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickOutlineColor();
			}
		});
		textOptionsContainer.addView(colorView);
	}

	protected void pickOutlineColor() {
		// Opens the colour dialog at the current outline colour; OK records the colour as recent
		// and applies it, cancel changes nothing.
		new RecentColorPickerDialog(editor, outlineColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {

			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				RecentColorPickerDialog.addRecentColor(color);
				setOutlineColor(color);
			}

			@Override
			public void onCancel(AmbilWarnaDialog dialog) {

			}

		}).show();
	}

	protected void showTextColorPicker() {
		new RecentColorPickerDialog(editor, textColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {

			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				RecentColorPickerDialog.addRecentColor(color);
				setTextColor(color);
				// Unlike the outline colour, setTextColor only stores, so refreshBackground must
				// follow to redraw.
				refreshBackground();
			}

			@Override
			public void onCancel(AmbilWarnaDialog dialog) {

			}

		}).show();
	}

	/**
	 * Text size row: progress is the size in dp, 0..getMaxTextSize, with drags below 14 moved back
	 * to 14; changes set the dp field and the view in pixels through Utils.dpToPx.
	 */
	protected void addTextSizeOption() {
		View layout = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_text_size, null);
		final TextView label = (TextView) layout.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null) {
			label.setTag(label.getText());
		}

		textSizeSeekBar = (SeekBar) layout.findViewById(R.id.sbTextSize);
		textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setValueLabel(label, (progress));
				if (fromUser) {
					if (progress < getMinTextSize()) {
						textSizeSeekBar.setProgress(getMinTextSize());
					} else {
						int pixelSize = Utils.dpToPx(context, progress);
						// textSize keeps dp while the view gets pixels.
						textSize = progress;
						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
					}
					editor.showResetTutorial();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				dimBackground(textOptionsPopup, layout);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				undimBackground(textOptionsPopup, layout);
			}
		});
		// No initial progress is set here; onTextOptionsPopupShown syncs it from textSize.
		textSizeSeekBar.setMax(getMaxTextSize());
		
		textSizeSeekBar.incrementProgressBy(2);
		layout.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reset uses the current font's default size, applied to the field, the view and
				// the seek bar.
				int defaultSize = Utils.dpToPx(context, (getFontFamily().getDefaultFontSize()));
				setTextSize(getFontFamily().getDefaultFontSize());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
				textSizeSeekBar.setProgress(textSize);
			}
		});
		
		addSeekBarButtons(textSizeSeekBar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int progress = textSizeSeekBar.getProgress();
				
				// The minus button works only above 14, and a step from just above it stops at
				// 14, as SeekBar does not clamp to the minimum.
				if(progress > getMinTextSize()) {
					int newProgress = Math.max(progress - textSizeSeekBar.getKeyProgressIncrement(), getMinTextSize());
					textSizeSeekBar.setProgress(newProgress);
					setTextSize( newProgress);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dpToPx(context, newProgress));
				}
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = textSizeSeekBar.getProgress();
				
				if(progress != textSizeSeekBar.getMax()) {
					// The step is capped at the maximum; with a step of 2, 159 gives 160.
					int newProgress = Math.min(progress + textSizeSeekBar.getKeyProgressIncrement(), textSizeSeekBar.getMax());
					textSizeSeekBar.setProgress(newProgress);
					setTextSize( newProgress);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dpToPx(context, newProgress));
				}
			}
		});
		
		textOptionsContainer.addView(layout);
	}

	protected int getMaxTextSize() {
		// Upper bound for resizeBy and the text size seek bar.
		return 160;
	}

	protected void showTextOptionsPopup() {
		// Places the popup below the text if more than 180 dp of screen lies below it, else above
		// if more than 180 dp lies above, else below the overlay's text options button. For
		// example on a 1920 px screen where 180 dp is 540 px, a layer ending at 1500 has 420 px
		// below, so it opens above when its top is lower than 540.
		if (textOptionsPopup == null) {
			Rect viewRect = getGlobalRect();
			View anchor = null;
			int position = -1;
			if ((FbbApplication.getDisplayMetrics().heightPixels - (viewRect.bottom)) > Utils.dpToPx(getActivity(), 180.0f)) {
				anchor = getTextView();
				position = Popup.BOTTOM;
			} else if (viewRect.top > Utils.dpToPx(getActivity(), 180.0f)) {
				anchor = getTextView();
				position = Popup.TOP;
			} else {
				anchor = editor.overlayPanel.findViewById(R.id.llLayerInlineCenteredButton_showChangeTextOptions);
				position = Popup.BOTTOM;
			}
			textOptionsPopup = new Popup(editor.activity).setContentView(textOptionsContainer)
					.setOverlayColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(anchor).setPosition(position).setShowAnimation(200, 0.3f, 1.0f)
					.setDismissAnimation(200, 1.0f, 0.0f).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnShowListener(new Popup.OnShowListener() {
						@Override
						public void onShow() {
							onTextOptionsPopupShown();
						}
					}).setOnDismissListener(new Popup.OnDismissListener() {
						@Override
						public void onDismiss() {
							logMessage("showChangeTextOptionsPopup : onDismissed");
							((ViewGroup) textOptionsContainer.getParent()).removeView(textOptionsContainer);
							// The container is reused by the next popup and a view can have only
							// one parent, so it is detached; resetting the field lets the popup
							// open again.
							textOptionsPopup = null;
						}
					}).setMargin(24, 24).setBackgroundColor(context.getResources().getColor(R.color.transparent)).show();
		} else {
			logMessage("Ignoring double click on show textOptionsPopup  popup ");
		}
	}

	protected void onTextOptionsPopupShown() {
		// Brings the text options in line with the layer each time the popup opens; these
		// setProgress calls are not user changes, so they only refresh the labels.
		logMessage("onTextOptionsPopupShown textSize : " + textSize);
		outlineWidthSeekBar.setProgress(outlineWidth);
		textSizeSeekBar.setProgress(textSize);
		// The remove-pattern button shows only while a pattern is set.
		if (textPatternName == null) {
			textOptionsContainer.findViewById(R.id.tvRemoveSelectedTextPatternButton).setVisibility(View.GONE);
		} else {
			textOptionsContainer.findViewById(R.id.tvRemoveSelectedTextPatternButton).setVisibility(View.VISIBLE);
		}
	}

	protected void addTextOptionsControls() {
		// Rows are added in display order: pattern, outline colour, outline width, text size.
		textOptionsContainer = (LinearLayout) editor.activity.getLayoutInflater()
				.inflate(R.layout.dialog_ll_layer_text_options, null);
		addTextPatternOption();
		addOutlineColorOption();
		addOutlineWidthOption();
		addTextSizeOption();
	}

	protected void addAdvancedOptionsControls() {
		advancedOptionsContainer = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_advanced_text_options,
				null);
		addUnderlineAndStrikeThroughOptions();
		addHorizontalAlignmentOption();
		addVerticalAlignmentOption();
		addLineSpacingOption();
		addLetterSpacingOption();
		addCurvingAngleOption();
		// Letter spacing needs API 21, so its row is hidden on older devices.
		if (!FbbApplication.isApi21OrLater)
			letterSpacingView.setVisibility(View.GONE);
	}

	protected void setVerticalAlignment(String verticalAlignment) {
		// The value must be "top", "center" or "bottom" to match refreshBackground.
		this.verticalAlignment = verticalAlignment;

		refreshBackground();

	}

	protected void addVerticalAlignmentOption() {
		verticalAlignmentView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_text_alignment_vertical,
				null);
		verticalAlignmentGroup = (SegmentedGroup) verticalAlignmentView.findViewById(R.id.sgTextAlignment);

		verticalAlignmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// clearCheck reports -1, which is ignored; otherwise the checked button's tag
				// string becomes the alignment.
				if (checkedId > -1) {
					RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
					if (checkedRadioButton != null) {
						setVerticalAlignment(checkedRadioButton.getTag().toString());
					}
				}
			}
		
		});
		advancedOptionsContainer.addView(verticalAlignmentView);
	}

	protected void addHorizontalAlignmentOption() {
		horizontalAlignmentView = editor.activity.getLayoutInflater().inflate(
				R.layout.dialog_ll_layer_text_option_set_text_alignment_horizontal, null);
		horizontalAlignmentGroup = (SegmentedGroup) horizontalAlignmentView.findViewById(R.id.sgTextAlignment);

		horizontalAlignmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId > -1) {
					RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
					if (checkedRadioButton != null) {
						setHorizontalAlignment(checkedRadioButton.getTag().toString());
					}
				}
			}
		});
		advancedOptionsContainer.addView(horizontalAlignmentView);
	}

	protected void setHorizontalAlignment(String horizontalAlignment) {
		// The value must be "left", "center" or "right" to match refreshBackground.
		this.horizontalAlignment = horizontalAlignment;
		refreshBackground();
	}

	protected void setUnderline(boolean underline) {
		// Applies the flag directly and keeps the checkbox in step with it.
		this.isUnderline = underline;
		if (this.isUnderline) {
			textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
		underlineCheckBox.setChecked(this.isUnderline);
	}

	protected void setStrikeThrough(boolean _strikeThrough) {
		this.isStrikeThrough = _strikeThrough;
		if (isStrikeThrough) {
			textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		strikeThroughCheckBox.setChecked(isStrikeThrough);
	}

	protected void addUnderlineAndStrikeThroughOptions() {
		View layout = editor.activity.getLayoutInflater().inflate(
				R.layout.dialog_ll_layer_text_option_set_underline_plus_strike_through, null);
		underlineView = layout.findViewById(R.id.llLayerTextOption_SetUnderline);
		underlineCheckBox = (CheckBox) underlineView.findViewById(R.id.cbSetUnderline);
		// A click on the row toggles the current value.
		underlineView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setUnderline(!isUnderline);
			}
		});

		TextView sampleText = (TextView) underlineView.findViewById(R.id.tvSampleUnderlined);
		// The sample text is styled once so the row previews the effect.
		sampleText.setPaintFlags(sampleText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		strikeThroughView = layout.findViewById(R.id.llLayerTextOption_SetStrikeThrough);
		strikeThroughCheckBox = (CheckBox) strikeThroughView.findViewById(R.id.cbSetStrikeThrough);
		strikeThroughView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setStrikeThrough(!isStrikeThrough);
			}

		});
		sampleText = (TextView) strikeThroughView.findViewById(R.id.tvSampleStrikeThrough);
		sampleText.setPaintFlags(sampleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		advancedOptionsContainer.addView(layout);
	}

	protected void addChangeTextButton() {
		changeTextButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_text_button, null);

		// Index 1 puts the button second in the panel, which needs at least one child already
		// there.
		buttonPanelControls.addView(changeTextButton, 1);
		changeTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Editing the text itself is left to the listener.
				listener.onLayerEdited(TextLayer.this);
			}
		});
	}

	protected static void showPatternPicker(final TextLayer layer) {
		// Opens the pattern dialog with the current pattern preselected when a name is stored; a
		// selection is applied with setTextPattern.
		PatternItem currentPattern = null;
		if (!TextUtils.isEmpty(layer.textPatternName)) {
			currentPattern = PatternItem.fromFileName(layer.getActivity(), layer.textPatternName);
		}
		PatternDialog.newInstance(currentPattern, new PatternDialog.PatternSelectionListener() {
			@Override
			public void onPatternSelected(PatternItem item) {
				layer.setTextPattern(item);
			}
		}).show(layer.getActivity().getSupportFragmentManager(), "fragment_select_pattern");
	}

	protected static void showFontPicker(final TextLayer layer) {

		// Opens the font dialog for the layer's current font language with previews of both texts,
		// each cut to 40 characters plus ".." when longer; a 55 character text shows its first 40
		// characters then "..".
		FontLanguage language = layer.customFont.getLanguage();
		CharSequence unicodeText = layer.textContentUnicode, asciiText = layer.textContentAscii;

		String uniTxtStr = unicodeText.toString();
		if (uniTxtStr.length() > 40) {
			uniTxtStr = uniTxtStr.substring(0, 40);
			uniTxtStr += "..";
		}
		String asciiTxtStr = asciiText.toString();
		if (asciiTxtStr.length() > 40) {
			asciiTxtStr = asciiTxtStr.substring(0, 40);
			asciiTxtStr += "..";
		}
		fontPickerDialog = FontFamilyDialog.newInstance(language, uniTxtStr, asciiTxtStr, new FontFamilyDialog.FontSelectionListener() {

			@Override
			public void onDismissed() {
				TextLayer.fontPickerDialog = null;
			}

			@Override
			public void onFontSelected(CustomFont font) {
				layer.setFontFamily(font);
				// The pick is remembered in the static field for its language; fonts of any other
				// language are applied but not remembered.
				if (font.getLanguage() == FontLanguage.HINDI) {
					hindiFontFamily = font;
				} else if (font.getLanguage() == FontLanguage.ENGLISH) {
					fontFamily = font;
				}
				// setFontFamily only stores the font, so the view is refreshed here.
				layer.refreshBackground();
			}
		});
		fontPickerDialog.show(layer.getActivity().getSupportFragmentManager(), "fragment_select_font_family");
	}

	@Override
	protected JSONObject getSavedConfiguration() throws JSONException {
		// Saved state is the same JSON as the configuration.
		return buildConfiguration();
	}

	@Override
	protected JSONObject buildConfiguration() throws JSONException {
		// Adds this layer's fields to the superclass JSON under the keys parseSavedInstanceState
		// reads; the pattern name and animation settings are written only when set.
		JSONObject layerInfo = super.buildConfiguration();

		layerInfo.put("textSize", textSize);
		layerInfo.put("textColor", textColor);
		layerInfo.put("outlineColor", outlineColor);
		layerInfo.put("isUnderline", isUnderline);
		
		layerInfo.put("isStrikeThrough", isStrikeThrough);
		// Written as a number; the parser reads it back with getString, which coerces it, and
		// parses the digits.
		layerInfo.put("selectedOutlineWidth", outlineWidth);
		layerInfo.put("selectedLineSpacing", lineSpacing);
		layerInfo.put("selectedLetterSpacing", letterSpacing);
		
		layerInfo.put("outerShadowX", outerShadowX);
		layerInfo.put("outerShadowY", outerShadowY);
		layerInfo.put("outerShadowColor", outerShadowColor);
		layerInfo.put("outerShadowRadius", outerShadowRadius);

		layerInfo.put("selectedTextAlignmentHorizontal", horizontalAlignment);
		layerInfo.put("selectedTextAlignmentVertical", verticalAlignment);

		layerInfo.put("textContentInUnicode", textContentUnicode);
		layerInfo.put("textContentInAscii", textContentAscii);
		// Only the font's JSON is stored; parsing looks the font up again by its language and id.
		layerInfo.put("customFont", customFont.toJson());
		layerInfo.put("selectedCurvingAngle", curvingAngle);

		if (textPatternName != null) {
			layerInfo.put("textPattern", textPatternName);
		}
		
		if(textPatternAnimationSettings != null) {
			JSONArray jsonArray = new JSONArray();
			for(Integer item : textPatternAnimationSettings) {
				jsonArray.put(item);
			}
			layerInfo.put("textPatternAnimationSettings", jsonArray);
		}
		
		layerInfo.put("isTextPatternAnimationEnabled", isTextPatternAnimationEnabled);
		
		return layerInfo;
	}

	@Override
	protected boolean parseSavedInstanceState() throws JSONException {
		// Returns false without reading anything when the superclass rejects the state; the text
		// and font keys are required, as getString and getJSONObject throw JSONException when they
		// are missing, which initialize catches.
		if (!super.parseSavedInstanceState()) {
			return false;
		}

		setTextContent(savedConfiguration.getString("textContentInUnicode"), savedConfiguration.getString("textContentInAscii"));
		JSONObject fontFamilyJson = savedConfiguration.getJSONObject("customFont");
		FontLanguage fontLanguage = FontLanguage.fromName(fontFamilyJson.getString("language"));

		CustomFont savedFont = FontManager.getInstance(editor.activity, fontLanguage)
				.findFontById(fontFamilyJson.getString("id"));
		// An id not found in that language's font manager falls back to its default font.
		if (savedFont == null) {
			savedFont = FontManager.getInstance(editor.activity, fontLanguage).getDefaultFont();
		}

		setFontFamily(savedFont);
		// setTextSize and setTextColor only store values; initialize's final refreshBackground
		// puts them on the view.
		if (savedConfiguration.has("textSize")) {
			setTextSize(savedConfiguration.getInt("textSize"));
		}
		if (savedConfiguration.has("selectedLineSpacing")) {
			setLineSpacing((float) savedConfiguration.getDouble("selectedLineSpacing"));
		}
		if (savedConfiguration.has("selectedLetterSpacing")) {
			setLetterSpacing((float) savedConfiguration.getDouble("selectedLetterSpacing"));
		}
		if (savedConfiguration.has("textColor")) {
			setTextColor(savedConfiguration.getInt("textColor"));
		}
		
		// The four shadow keys are read together: when the radius is present, X, Y and colour must
		// be too, or getInt throws.
		if (savedConfiguration.has("outerShadowRadius")) {
			outerShadowRadius = savedConfiguration.getInt("outerShadowRadius");
			outerShadowY = savedConfiguration.getInt("outerShadowY");
			outerShadowX = savedConfiguration.getInt("outerShadowX");
			outerShadowColor = savedConfiguration.getInt("outerShadowColor");
			refreshOuterShadow();
		}
		if (savedConfiguration.has("outlineColor")) {
			setOutlineColor(savedConfiguration.getInt("outlineColor"));
		}
	
		if (savedConfiguration.has("isUnderline")) {
			setUnderline(savedConfiguration.getBoolean("isUnderline"));
		}

		if (savedConfiguration.has("isStrikeThrough")) {
			setStrikeThrough(savedConfiguration.getBoolean("isStrikeThrough"));
		}

		if (savedConfiguration.has("selectedOutlineWidth")) {
			int newOutlineWidthParsed = 0;
			String newOutlineWidth = savedConfiguration.getString("selectedOutlineWidth");
			// Accepts none, thin and thick (0, 3 and 6) or a number as text; anything else is
			// logged and becomes 0. For example the stored number 12 is read as "12" and parsed to
			// 12.
			switch (newOutlineWidth) {
			case "none":
				newOutlineWidthParsed = 0;
				break;
			case "thick":
				newOutlineWidthParsed = 6;
				break;
			case "thin":
				newOutlineWidthParsed = 3;
				break;
			default:
				try {
					newOutlineWidthParsed = Integer.parseInt(newOutlineWidth);
				} catch (Exception ex) {
					logMessage("Error parsing newOutlineWidthParsed " + newOutlineWidth);
					ex.printStackTrace();
					newOutlineWidthParsed = 0;
				}
				break;
			}
			setOutlineWidth(newOutlineWidthParsed);
		}

		if (savedConfiguration.has("selectedTextAlignmentHorizontal")) {
			setHorizontalAlignment(savedConfiguration.getString("selectedTextAlignmentHorizontal"));
		}
		if (savedConfiguration.has("selectedTextAlignmentVertical")) {
			setVerticalAlignment(savedConfiguration.getString("selectedTextAlignmentVertical"));
		}
		// A missing angle means 0; this call also runs refreshBackground.
		setCurvingAngle(savedConfiguration.optInt("selectedCurvingAngle", 0));
		if (savedConfiguration.has("textPattern")) {
			// The pattern is loaded again from its stored file name.
			PatternItem pattern = PatternItem.fromFileName(context, savedConfiguration.getString("textPattern"));
			setTextPattern(pattern);
		}
		if (savedConfiguration.has("isTextPatternAnimationEnabled")) {
			isTextPatternAnimationEnabled = savedConfiguration.getBoolean("isTextPatternAnimationEnabled");
		}
		
		if (savedConfiguration.has("textPatternAnimationSettings")) {
			setTextPatternAnimationSettingsFromJson(savedConfiguration.getJSONArray("textPatternAnimationSettings"));
			// Keyframes reach the animation only when animation is enabled and the layer has an
			// animation object; the flag is read above so its value is known here.
			if(isTextPatternAnimationEnabled) {
				if(animation != null) {
					animation.setKeyframes(getTextPatternAnimationSettings());
				}
			}
		}

		return true;
	}

	@Override
	protected boolean handleOptionClick(View view) {
		// The superclass gets the click first; ids handled here return true and all others return
		// false to the caller.
		if (super.handleOptionClick(view)) {
			return true;
		}
		switch (view.getId()) {
		case R.id.llLayerInlineCenteredButton_showChangeTextOptions: {
			showTextOptionsPopup();
			return true;
		}

		case R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions: {
			showOuterShadowOptionsPopup();
			return true;
		}
		case R.id.llLayerInlineCenteredButton_showAdvancedTextOptions: {
			showAdvancedTextOptionsPopup();
			return true;
		}

		case R.id.llLayerInlineCenteredButton_changeFontColor:
			showTextColorPicker();
			return true;

		case R.id.llLayerInlineCenteredButton_changeFontFamily: {
			showFontPicker(this);
			return true;
		}

		case R.id.llLayerInlineCenteredButton_changeText: {
			listener.onLayerEdited(TextLayer.this);
			return true;
		}

		default:
			break;
		}
		return (false);
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		// Also becomes the shared default text colour; nothing is redrawn.
		TextLayer.defaultTextColor = textColor;
		this.textColor = textColor;
	}

	public void setOutlineColor(int color) {
		// Both outline setters also update the static defaults, so layers created later start with
		// these values.
		defaultOutlineColor = color;
		outlineColor = color;
		refreshBackground();
	}

	public void setOutlineWidth(int width) {
		defaultOutlineWidth = width;
		outlineWidth = width;
		refreshBackground();
	}

	public void setTextSize(int _textSize) {
		// Stores only; callers set the view themselves or rely on refreshBackground.
		this.textSize = _textSize;
	}

	public void setTextContent(String textContentInUnicode, String textContentInAscii) {
		this.textContentUnicode = textContentInUnicode;
		// Only the ASCII text is trimmed; the Unicode text is kept as given.
		this.textContentAscii = textContentInAscii.trim();
		logMessage("setTextContent : " + this.textContentUnicode + ", -- ; " + "(" + textContentInAscii + ") ");
	}

	public String getTextContent() {
		return textContentUnicode;
	}

	public CustomFont getFontFamily() {
		return (customFont);
	}

	public void setFontFamily(CustomFont fontFamily) {
		// Stores only; refreshBackground applies the typeface.
		this.customFont = fontFamily;
	}

	protected void showOuterShadowOptionsPopup() {
		// Same placement rule and 180 dp threshold as the text options popup, falling back to the
		// overlay's shadow button.
		if (outerShadowPopup == null) {
			Rect viewRect = getGlobalRect();
			View anchor = null;
			int position = -1;
			if ((FbbApplication.getDisplayMetrics().heightPixels - (viewRect.bottom)) > Utils.dpToPx(getActivity(), 180.0f)) {
				anchor = getTextView();
				position = Popup.BOTTOM;
			} else if (viewRect.top > Utils.dpToPx(getActivity(), 180.0f)) {
				anchor = getTextView();
				position = Popup.TOP;
			} else {
				anchor = editor.overlayPanel
						.findViewById(R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions);
				position = Popup.BOTTOM;
			}

			outerShadowPopup = new Popup(editor.activity).setContentView(outerShadowOptionsContainer)
					.setOverlayColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(anchor).setPosition(position)
					.setShowAnimation(200, 0.3f, 1.0f).setDismissAnimation(200, 1.0f, 0.0f).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnShowListener(new Popup.OnShowListener() {
						@Override
						public void onShow() {
							// The shadow seek bars are synced to the layer each time the popup
							// opens.
							syncOuterShadowSeekBars();
						}
					}).setOnDismissListener(new Popup.OnDismissListener() {
						@Override
						public void onDismiss() {
							logMessage("outerShadowOptionsPopup : onDismissed");
							((ViewGroup) outerShadowOptionsContainer.getParent()).removeView(outerShadowOptionsContainer);
							outerShadowPopup = null;
						}
					}).setMargin(24, 24).setBackgroundColor(context.getResources().getColor(R.color.transparent)).show();
		} else {
			logMessage("Ignoring double click on show outerShadowOptionsPopup  popup ");
		}
	}

	protected void showAdvancedTextOptionsPopup() {
		// Same placement rule with a 260 dp threshold, falling back to the overlay's advanced
		// options button.
		if (advancedOptionsPopup == null) {
			Rect viewRect = getGlobalRect();
			View anchor = null;
			int position = -1;
			if ((FbbApplication.getDisplayMetrics().heightPixels - (viewRect.bottom)) > Utils.dpToPx(getActivity(), 260.0f)) {
				anchor = getTextView();
				position = Popup.BOTTOM;
			} else if (viewRect.top > Utils.dpToPx(getActivity(), 260.0f)) {
				anchor = getTextView();
				position = Popup.TOP;
			} else {
				anchor = editor.overlayPanel
						.findViewById(R.id.llLayerInlineCenteredButton_showAdvancedTextOptions);
				position = Popup.BOTTOM;
			}

			advancedOptionsPopup = new Popup(editor.activity).setContentView(advancedOptionsContainer)
					.setOverlayColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(anchor).setPosition(position)
					.setShowAnimation(200, 0.3f, 1.0f).setDismissAnimation(200, 1.0f, 0.0f).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnShowListener(new Popup.OnShowListener() {
						@Override
						public void onShow() {
							onAdvancedOptionsPopupShown();
						}
					}).setOnDismissListener(new Popup.OnDismissListener() {
						@Override
						public void onDismiss() {
							logMessage("showChangeAdvancedTextOptionsPopup : onDismissed");
							((ViewGroup) advancedOptionsContainer.getParent()).removeView(advancedOptionsContainer);
							advancedOptionsPopup = null;
						}
					}).setMargin(24, 24).setBackgroundColor(context.getResources().getColor(R.color.transparent)).show();
		} else {
			logMessage("Ignoring double click on show advancedTextOptionsPopup  popup ");
		}
	}

	protected void syncOuterShadowSeekBars() {
		logMessage("outerShadowOptionsPopup textSize : " + outerShadowRadius);

		// X and Y progress are offset by 20, mapping -20..20 onto 0..40; for example X -5 shows as
		// 15.
		outerShadowRadiusSeekBar.setProgress(outerShadowRadius);
		outerShadowXSeekBar.setProgress(outerShadowX + 20);
		outerShadowYSeekBar.setProgress(outerShadowY + 20);
	}

	protected void onAdvancedOptionsPopupShown() {
		logMessage("onAdvancedTextOptionsPopupShown textSize : " + textSize);

		// clearCheck then setChecked makes each group report the stored value again, which
		// re-applies it; the stored value must match a button tag, since the found button is used
		// directly.
		horizontalAlignmentGroup.clearCheck();
		((RadioButton) horizontalAlignmentGroup.findViewWithTag(horizontalAlignment)).setChecked(true);

		verticalAlignmentGroup.clearCheck();
		((RadioButton) verticalAlignmentGroup.findViewWithTag(verticalAlignment)).setChecked(true);
		strikeThroughCheckBox.setChecked(isStrikeThrough);
		underlineCheckBox.setChecked(isUnderline);
		// Inverse of the seek bar mappings: line spacing 1.5 gives (0.5 x 10) + 10 = 15 and letter
		// spacing 0.05 gives 5 + 10 = 15; the int cast truncates.
		lineSpacingSeekBar.setProgress((int) (((lineSpacing - 1f) * 10f) + 10));
		letterSpacingSeekBar.setProgress((int) ((letterSpacing * 100) + 10));

	}

	/**
	 * Animation keyframes, at least four after any set; null until set or first read.
	 */
	protected ArrayList<Integer> textPatternAnimationSettings;

	public void setTextPatternAnimationSettings(ArrayList<Integer> settings){
		// Copies settings into the kept list, then pads with 0 up to four entries; longer lists
		// are kept whole. For example [30] becomes [30, 0, 0, 0].
		if(textPatternAnimationSettings==null) {
			textPatternAnimationSettings = new ArrayList<>();
		}
		textPatternAnimationSettings.clear();
		textPatternAnimationSettings.addAll(settings);
		while (textPatternAnimationSettings.size() < 4){
			textPatternAnimationSettings.add(0);
		}
	}
	
	public ArrayList<Integer> getTextPatternAnimationSettings(){
		// Without stored settings the list starts as 0, 90, 180, 270; the list itself is returned,
		// so a caller's changes change the layer's settings.
		if(textPatternAnimationSettings==null) {
			textPatternAnimationSettings = new ArrayList<>();
			textPatternAnimationSettings.add(0);
			textPatternAnimationSettings.add(90);
			textPatternAnimationSettings.add(180);
			textPatternAnimationSettings.add(270);
		}
		return textPatternAnimationSettings;
	}
	
	public void setTextPatternAnimationSettingsFromJson(JSONArray settings){
		// Entries that are not integers become 0, and a null array gives four zeros.
		ArrayList<Integer> newSettings = new ArrayList<Integer>();
		if(settings!=null){
		for (int i = 0; i < settings.length(); i++) {
			newSettings.add(settings.optInt(i, 0));
		}
		}
		setTextPatternAnimationSettings(newSettings);
	}
	
	protected void addShadowColorOption() {
		View colorView = editor.activity.getLayoutInflater().inflate(
				R.layout.dialog_ll_layer_outer_shadow_option_shadow_color, null);

		// Tapping the row opens the shadow colour picker.
		colorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickShadowColor();
			}
		});
		outerShadowOptionsContainer.addView(colorView);
	}

	protected void pickShadowColor() {
		// Opens the colour dialog at the current shadow colour; OK records it as recent and
		// applies it, cancel changes nothing.
		new RecentColorPickerDialog(editor, outerShadowColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {

			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				RecentColorPickerDialog.addRecentColor(color);
				setShadowColor(color);
			}

			@Override
			public void onCancel(AmbilWarnaDialog dialog) {

			}

		}).show();
	}

	protected void setShadowColor(int color) {
		// A colour change only needs the shadow redrawn, not a full refresh; it also becomes the
		// shared default.
		this.outerShadowColor = color;
		defaultOuterShadowColor = color;
		refreshOuterShadow();
	}

	protected void setOuterShadowRadius(int radius) {
		// Radius goes through refreshBackground, which redraws the shadow along with everything
		// else.
		this.outerShadowRadius = radius;
		defaultOuterShadowRadius = radius;

		refreshBackground();
	}

	protected void setOuterShadowX(int x) {
		// Offsets also become shared defaults and redraw only the shadow.
		this.outerShadowX = x;
		defaultOuterShadowX = x;

		refreshOuterShadow();
	}

	protected void setOuterShadowY(int y) {
		this.outerShadowY = y;
		defaultOuterShadowY = y;

		refreshOuterShadow();
	}

	protected void initOuterShadowOptions() {
		// Rows are added in order: colour, radius, X offset, Y offset.
		outerShadowOptionsContainer = (LinearLayout) editor.activity.getLayoutInflater().inflate(
				R.layout.dialog_ll_layer_outer_storke_options, null);
		addShadowColorOption();
		addShadowRadiusOption();
		addShadowXOption();
		addShadowYOption();
	}

	protected void addShadowRadiusOption() {
		View currentView = editor.activity.getLayoutInflater().inflate(
				R.layout.dialog_ll_layer_outer_shadow_option_shadow_radius, null);
		final TextView label = (TextView) currentView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null) {
			label.setTag(label.getText());
		}

		// Radius row: progress 0..20 is the radius itself, and reset sets 0.
		outerShadowRadiusSeekBar = (SeekBar) currentView.findViewById(R.id.sbRadius);
		outerShadowRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				setValueLabel(label, progress);
				if (fromUser) {

					setOuterShadowRadius((progress));
					editor.showResetTutorial();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				dimBackground(outerShadowPopup, currentView);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				undimBackground(outerShadowPopup, currentView);
			}
		});
		outerShadowRadiusSeekBar.setMax(20);
		outerShadowRadiusSeekBar.incrementProgressBy(1);
		currentView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The field is set first, then the seek bar follows it, which only updates the
				// label.
				setOuterShadowRadius(0);
				outerShadowRadiusSeekBar.setProgress(outerShadowRadius);
			}
		});
		
		
		addSeekBarButtons(outerShadowRadiusSeekBar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int progress = outerShadowRadiusSeekBar.getProgress();
				
				if(progress != 0) {
					int newProgress = progress - outerShadowRadiusSeekBar.getKeyProgressIncrement();
					outerShadowRadiusSeekBar.setProgress(newProgress);
					setOuterShadowRadius(newProgress );
				}
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = outerShadowRadiusSeekBar.getProgress();
				
				if(progress != outerShadowRadiusSeekBar.getMax()) {
					int newProgress = progress + outerShadowRadiusSeekBar.getKeyProgressIncrement();
					outerShadowRadiusSeekBar.setProgress(newProgress);
					setOuterShadowRadius(newProgress );
				}
			}
		});
		outerShadowOptionsContainer.addView(currentView);
	}

	protected void addShadowXOption() {
		View currentView = editor.activity.getLayoutInflater().inflate(
				R.layout.dialog_ll_layer_outer_shadow_option_shadow_x, null);
		final TextView label = (TextView) currentView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null) {
			label.setTag(label.getText());
		}

		// X offset row: progress 0..40 with 20 as zero.
		outerShadowXSeekBar = (SeekBar) currentView.findViewById(R.id.sbValue);
		outerShadowXSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// the seek bar runs from 0 to 40, mapped to an offset of -20 to 20
				setValueLabel(label, progress - 20);
				logMessage("sbOuterShadowX onProgressChanged : " + progress + " , " + fromUser);
				if (fromUser) {
					setOuterShadowX(progress - 20);
					editor.showResetTutorial();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				dimBackground(outerShadowPopup, currentView);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				undimBackground(outerShadowPopup, currentView);
			}
		});
		outerShadowXSeekBar.setMax(40);
		outerShadowXSeekBar.incrementProgressBy(1);

		currentView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Field first, then the seek bar at 20 for offset 0, which only updates the label.
				setOuterShadowX((0));
				outerShadowXSeekBar.setProgress(20);
			}
		});
		addSeekBarButtons(outerShadowXSeekBar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int progress = outerShadowXSeekBar.getProgress();
				
				// Minus stops at progress 0, which is offset -20; plus stops at the maximum,
				// offset 20.
				if(progress != 0) {
					int newProgress = progress - outerShadowXSeekBar.getKeyProgressIncrement();
					outerShadowXSeekBar.setProgress(newProgress);
					setOuterShadowX(newProgress-20);
				}
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = outerShadowXSeekBar.getProgress();
				
				if(progress != outerShadowXSeekBar.getMax()) {
					int newProgress = progress + outerShadowXSeekBar.getKeyProgressIncrement();
					outerShadowXSeekBar.setProgress(newProgress);
					setOuterShadowX(newProgress-20);
				}
			}
		});
		outerShadowOptionsContainer.addView(currentView);
	}

	protected void addShadowYOption() {
		View currentView = editor.activity.getLayoutInflater().inflate(
				R.layout.dialog_ll_layer_outer_shadow_option_shadow_y, null);
		final TextView label = (TextView) currentView.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (label != null) {
			label.setTag(label.getText());
		}

		// Same scheme as the X row, for the vertical offset.
		outerShadowYSeekBar = (SeekBar) currentView.findViewById(R.id.sbValue);
		outerShadowYSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setValueLabel(label, progress - 20);
				logMessage("sbOuterShadowY onProgressChanged : " + progress + " , " + fromUser );
				if (fromUser) {
					setOuterShadowY((progress - 20));
					editor.showResetTutorial();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				dimBackground(outerShadowPopup, currentView);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				undimBackground(outerShadowPopup, currentView);
			}
		});
		outerShadowYSeekBar.setMax(40);
		outerShadowYSeekBar.incrementProgressBy(1);
		currentView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setOuterShadowY(0);
				outerShadowYSeekBar.setProgress(20);
			}
		});
		
		addSeekBarButtons(outerShadowYSeekBar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int progress = outerShadowYSeekBar.getProgress();
				
				if(progress != 0) {
					int newProgress = progress - outerShadowYSeekBar.getKeyProgressIncrement();
					outerShadowYSeekBar.setProgress(newProgress);
					setOuterShadowY(newProgress-20);
				}
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = outerShadowYSeekBar.getProgress();
				
				if(progress != outerShadowYSeekBar.getMax()) {
					int newProgress = progress + outerShadowYSeekBar.getKeyProgressIncrement();
					outerShadowYSeekBar.setProgress(newProgress);
					setOuterShadowY(newProgress-20);
				}
			}
		});
		outerShadowOptionsContainer.addView(currentView);
	}

	/**
	 * Shared by all text layers: each shadow setter writes its value here and the first
	 * constructor copies them into a new layer.
	 */
	public static int defaultOuterShadowColor = 0xff000000;
	public static int defaultOuterShadowY = 0;
	public static int defaultOuterShadowX = 0;
	public static int defaultOuterShadowRadius = 0;
	/**
	 * Per-layer shadow; radius 0 means no shadow is drawn.
	 */
	int outerShadowColor = 0xff000000;
	int outerShadowRadius = 0;
	protected int outerShadowX = 0;
	int outerShadowY = 0;

	/**
	 * Built once in initControls and reused by each opening of a popup, which detaches its
	 * container on dismiss.
	 */
	protected LinearLayout advancedOptionsContainer = null, outerShadowOptionsContainer = null, textOptionsContainer = null;

	/**
	 * Shared defaults written by setOutlineColor and setOutlineWidth and read by the first
	 * constructor.
	 */
	public static int defaultOutlineColor = 0xffffffff;
	public static int defaultOutlineWidth = 20;
	/**
	 * Starts from the shared text colour; the first constructor and a saved "outlineColor" both
	 * replace it.
	 */
	int outlineColor = defaultTextColor;

	/**
	 * Assigned as each option row is built.
	 */
	protected SeekBar lineSpacingSeekBar, letterSpacingSeekBar, curvingAngleSeekBar, outerShadowRadiusSeekBar,
			outerShadowXSeekBar, outerShadowYSeekBar, textSizeSeekBar, outlineWidthSeekBar;

	SegmentedGroup horizontalAlignmentGroup, verticalAlignmentGroup;
	/**
	 * Curving angle in -360..360 as set from its seek bar.
	 */
	protected int curvingAngle = 0;
	protected int outlineWidth = 0;
	/**
	 * letterSpacing in em, 0 for none; lineSpacing as a multiplier, 1 for normal.
	 */
	protected float letterSpacing = 0, lineSpacing = 1;
	/**
	 * Alignment strings match the cases in refreshBackground; textPatternName is the pattern's
	 * file name, null when none is set.
	 */
	protected String horizontalAlignment = "center", verticalAlignment = "center", textPatternName = null;
	protected CustomFont customFont;
	/**
	 * textSize in dp; textColor as an ARGB int.
	 */
	protected int textColor, textSize;
	/**
	 * Two forms of the same text; refreshBackground shows the Unicode one for fonts with Unicode
	 * support and the ASCII one otherwise.
	 */
	protected String textContentUnicode, textContentAscii;

	protected BitmapDrawable patternDrawable;

	public void setTextPattern(PatternItem item) {
		// A pattern is drawn as a bitmap in the view's foreground and null removes it; only the
		// file name is kept for saving, and the bitmap is built from the item's original image.
		if (item == null) {
			this.textPatternName = null;
			this.patternDrawable = null;
			logMessage("removed textPattern : " + item);
			BitmapDrawable mask = null;
			textView.setForegroundDrawable(mask);
		} else {
			this.textPatternName = item.getOriginalImageFile().getName();
			this.patternDrawable = new BitmapDrawable(getActivity().getResources(), item.getOriginalImageSync(getActivity()));
			// Repeating on both axes lets a small pattern fill text of any size.
			this.patternDrawable.setTileModeX(Shader.TileMode.REPEAT);
			this.patternDrawable.setTileModeY(Shader.TileMode.REPEAT);
			logMessage("updateTextPattern textPattern : " + item);
			textView.setForegroundDrawable(patternDrawable);
		}
	}
}
