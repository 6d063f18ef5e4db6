/*
 * Shows a full-screen dialog where the user previews one layer and picks a clip shape for it,
 * along with that shape's options. Each change is written straight onto the layer. On open,
 * loadData snapshots the layer's current shape, moves the layer's container out of its parent into
 * a centered preview area, wires the grid and option panels, then fills the controls from the live
 * shape view. Grid picks go through setShapeType, which builds a JSON configuration from the
 * option fields; later option edits go through small setters that store a field and push it to the
 * shape view. Done puts the layer view back and keeps the edits, while the back button or system
 * back also puts it back but restores the snapshot taken on open.
 */
package com.elrivik.image_editor.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import info.hoang8f.android.segmented.SegmentedGroup;
import io.github.florent37.shapeofview.ShapeOfView;
import io.github.florent37.shapeofview.shapes.ArcView;
import io.github.florent37.shapeofview.shapes.CircleView;
import io.github.florent37.shapeofview.shapes.DiagonalView;
import io.github.florent37.shapeofview.shapes.PolygonView;
import io.github.florent37.shapeofview.shapes.StarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.colorpicker.RecentColorPickerDialog;
import com.elrivik.image_editor.layer.Layer;
import com.elrivik.image_editor.layer.LayerEditor;
import com.elrivik.image_editor.pattern.ShapeType;
import com.elrivik.wasticker.R;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ShapeOfLayerFragment extends BaseFragment {

    /**
     * Set only by newInstance; every setup step reads this layer at once, so it must be set before
     * the view is created.
     */
    Layer layer;
    /**
     * Shape type the option controls refer to; null means the "none" entry, in which case every
     * option panel stays hidden and the apply methods return early.
     */
    ShapeType currentShapeType;
    SegmentedGroup directionGroup;
    SegmentedGroup positionGroup;
    ShapeTypeAdapter shapeAdapter;
    List<ShapeType> shapeTypes;
    FrameLayout layerContainer;
    GridView shapeGrid;
    LinearLayout arcOptions;
    View borderColorView;
    LinearLayout circleOptions;
    LinearLayout diagonalOptions;
    LinearLayout polygonSidesContainer;
    LinearLayout polygonOptions;
    LinearLayout shapeOptionsContainer;
    LinearLayout starOptions;
    /**
     * Done calls onConfirmed and Back calls onDismissed on it directly, while grid picks are
     * ignored when it is null.
     */
    ShapeOptionsListener listener;
    /**
     * Snapshot of the layer's shape type and shape view taken in setupViews before any edit; both
     * stay null when the layer had no shape, and commitChanges hands them back to the layer.
     */
    ShapeType savedShapeType;
    ShapeOfView savedShapeView;
    /**
     * Configuration read from savedShapeView when the dialog opens. commitChanges feeds it back into
     * the shape, which undoes any option edits made while the dialog was open.
     */
    JSONObject savedConfig;
    /**
     * Position of the layer container among its parent's children, recorded by
     * moveLayerViewToContainer so restoreLayerView can reinsert it at the same stacking position;
     * -1 until then.
     */
    int layerIndex = -1;
    LinearLayout starPointsContainer = null;
    FrameLayout.LayoutParams layerLayoutParams = null;
    ViewGroup layerParent = null;
    SeekBar arcSeekBar = null;
    SeekBar circleBorderSeekBar = null;
    SeekBar diagonalAngleSeekBar = null;
    /**
     * Option values used by setShapeType to build a configuration and pushed to the shape view by
     * the apply methods; they act as defaults when a type is picked before any value was loaded
     * for it, and loadControlValues overwrites only those of the layer's current shape.
     */
    int arcHeight = 10;
    int borderColor = Color.BLACK;
    int borderWidth = 1;
    int diagonalAngle = 10;
    int diagonalDirection = 1;
    int diagonalPosition = 1;
    int polygonSides = 4;
    int starPoints = 5;

    public static ShapeOfLayerFragment newInstance(Layer layer, ShapeOptionsListener listener) {
        ShapeOfLayerFragment fragment = new ShapeOfLayerFragment();
        fragment.listener = listener;
        fragment.layer = layer;
        return fragment;
    }


    /**
     * Applies a grid pick. For null it hides all option panels and clears the shape; otherwise it
     * puts only the keys for the chosen type, taken from the current fields, so POLYGON with the
     * default field gives {"polygonNumberOfSides":4}, and a type not listed gets an empty object.
     * A JSON error is logged and the object built so far is still passed to the layer.
     */
    private void setShapeType(ShapeType shapeType) {

        currentShapeType = shapeType;
        if (shapeType == null) {
            updateOptionsVisibility();
            layer.setShapeOfLayer(shapeType);
            return;
        }

        JSONObject configuration = new JSONObject();
        try {
            switch (currentShapeType) {
                case CIRCLE:
                    configuration.put("circleBorderWidth", borderWidth);
                    configuration.put("circleBorderColor", borderColor);
                    break;
                case ARC:
                    configuration.put("arcHeight", arcHeight);
                    break;
                case DIAGONAL:
                    configuration.put("diagonalAngle", diagonalAngle);
                    configuration.put("diagonalDirection", diagonalDirection);
                    configuration.put("diagonalPosition", diagonalPosition);
                    break;
                case POLYGON:
                    configuration.put("polygonNumberOfSides", polygonSides);
                    break;
                case STAR:
                    configuration.put("starNumberOfPoints", starPoints);
                    break;

            }
        } catch (Exception ex) {
            logMessage("Error creating configuration Json Object : " + ex);
            ex.printStackTrace();
        }

        layer.setShapeOfLayer(currentShapeType, configuration);
        updateOptionsVisibility();

    }

    /**
     * Pushes border color and width to the layer's shape view; the cast assumes that view was
     * built for CIRCLE, which holds because these values are only edited from the circle panel
     * shown for that type. A null shape view is skipped.
     */
    private void applyCircleStyle() {
        if (currentShapeType == null) return;
        if (layer == null) return;
        CircleView circleShape = (CircleView) layer.getShapeView();
        if (circleShape != null) {
            circleShape.setBorderColor(borderColor);
            circleShape.setBorderWidth(borderWidth);
        }
    }


    /**
     * Same pattern for the arc; the height arriving here is already offset into the 25 to 125
     * range by the seek bar listener.
     */
    private void applyArcStyle() {
        if (currentShapeType == null) return;
        if (layer == null) return;
        ArcView arcShape = (ArcView) layer.getShapeView();
        if (arcShape != null) {
            arcShape.setArcHeight(arcHeight);
        }
    }

    private void applyPolygonStyle() {
        if (currentShapeType == null) return;
        if (layer == null) return;
        PolygonView polygonShape = (PolygonView) layer.getShapeView();
        if (polygonShape != null) {
            polygonShape.setNoOfSides(polygonSides);
        }
    }

    private void applyStarStyle() {
        if (currentShapeType == null) return;
        if (layer == null) return;
        StarView starShape = (StarView) layer.getShapeView();
        if (starShape != null) {
            starShape.setNoOfPoints(starPoints);
        }
    }

    /**
     * Writes all three diagonal values together, so changing any one of them re-sends the other
     * two; direction goes through Layer.setDiagonalDirection instead of a setter on the view.
     */
    @SuppressLint("WrongConstant")
    private void applyDiagonalStyle() {
        if (currentShapeType == null) return;
        if (layer == null) return;
        DiagonalView diagonalShape = (DiagonalView) layer.getShapeView();
        if (diagonalShape != null) {
            diagonalShape.setDiagonalAngle(diagonalAngle);
            diagonalShape.setDiagonalPosition(diagonalPosition);
            Layer.setDiagonalDirection(diagonalShape, diagonalDirection);
        }
    }

    /**
     * Hides every child of the options container first, so at most one panel is visible; for null
     * or a type without a panel nothing is shown.
     */
    private void updateOptionsVisibility() {

        for (int i = 0; i < shapeOptionsContainer.getChildCount(); i++)
            shapeOptionsContainer.getChildAt(i).setVisibility(View.GONE);

        if (currentShapeType == null) return;

        LinearLayout optionsToSHow = null;
        switch (currentShapeType) {
            case CIRCLE:
                optionsToSHow = circleOptions;
                break;
            case ARC:
                optionsToSHow = arcOptions;
                break;
            case DIAGONAL:
                optionsToSHow = diagonalOptions;
                break;
            case POLYGON:
                optionsToSHow = polygonOptions;
                break;
            case STAR:
                optionsToSHow = starOptions;
                break;
            default:
                return;
        }

        optionsToSHow.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the live shape view's values into the fields and controls so editing starts from what
     * the layer already has. Must run after bindShapeOptions, since it uses the seek bars, radio
     * groups and item containers that binding looks up. Setting progress from code fires
     * onProgressChanged with fromUser false, so labels refresh without writing back to the shape.
     */
    private void loadControlValues() {

        if (layer.getShapeOfLayer() == null) {
            currentShapeType = null;
            return;
        }

        logMessage("setControlsValuesFromLayer : " + savedConfig);

        currentShapeType = layer.getShapeOfLayer();
        updateOptionsVisibility();

        switch (currentShapeType) {
            case CIRCLE:
                // The width is truncated to int and the field is read back from the seek bar, so a
                // width above the maximum of 100 ends as 100 in both.
                circleBorderSeekBar.setProgress((int) ((CircleView) layer.getShapeView()).getBorderWidth());
                borderWidth = circleBorderSeekBar.getProgress();
                borderColorView.setBackgroundColor(((CircleView) layer.getShapeView()).getBorderColor());
                borderColor = ((CircleView) layer.getShapeView()).getBorderColor();
                break;
            case ARC:
                arcHeight = (int) ((ArcView) layer.getShapeView()).getArcHeight();
                // Inverse of the listener's progress + 25 mapping: a height of 60 gives progress
                // 35, and the label shows 60 again.
                arcSeekBar.setProgress(arcHeight - 25);
                break;
            case DIAGONAL:
                // Only the magnitude is shown; an angle of -30 sets both the progress and
                // diagonalAngle to 30.
                diagonalAngleSeekBar.setProgress((int) Math.abs(((DiagonalView) layer.getShapeView()).getDiagonalAngle()));
                diagonalAngle = diagonalAngleSeekBar.getProgress();
                diagonalPosition = ((DiagonalView) layer.getShapeView()).getDiagonalPosition();
                diagonalDirection = ((DiagonalView) layer.getShapeView()).getDiagonalDirection();
                // Position and direction are read before any button is checked, because checking
                // one fires the group listener, which calls a setter and applyDiagonalStyle with
                // all three fields. The clearCheck calls report -1 and are skipped by those
                // listeners, and buttons are found by a tag equal to the number as text.
                try {
                    directionGroup.clearCheck();
                    ((RadioButton) directionGroup.findViewWithTag(diagonalDirection + "")).setChecked(true);
                    positionGroup.clearCheck();
                    ((RadioButton) positionGroup.findViewWithTag(diagonalPosition + "")).setChecked(true);

                } catch (Exception ex) {

                    // Any failure here, such as no button carrying the matching tag, becomes a
                    // toast and does not stop the dialog from opening.
                    Utils.showShortToast(getActivity(), "Exp caught : " + ex.toString());
                    ex.printStackTrace();
                }

                break;
            case POLYGON:
                // Highlights the item whose tag is the side count as text by scaling it to 1.2;
                // the other items keep their current scale.
                polygonSides = ((PolygonView) layer.getShapeView()).getNoOfSides();
                View currentPolygonSides = polygonSidesContainer.findViewWithTag(polygonSides + "");
                currentPolygonSides.setScaleX(1.2f);
                currentPolygonSides.setScaleY(1.2f);
                break;
            case STAR:
                // Same highlighting as for polygon sides, keyed by the point count.
                starPoints = ((StarView) layer.getShapeView()).getNoOfPoints();
                View currentPoints = starPointsContainer.findViewWithTag(starPoints + "");
                currentPoints.setScaleX(1.2f);
                currentPoints.setScaleY(1.2f);
                break;
        }
    }

    /**
     * Builds a single-row grid: the adapter adds a leading null "none" item, the column count
     * equals the item count, and the grid is 80dp wide per item, so six items make a 480dp row. A
     * pick is ignored when no listener was given.
     */
    private void setupShapeGrid() {

        shapeGrid = (GridView) rootView.findViewById(R.id.gvShapeOfLayerTypes);

        shapeTypes = Arrays.asList(ShapeType.values());
        shapeAdapter = new ShapeTypeAdapter(getActivity(), shapeTypes);

        shapeGrid.setNumColumns(shapeAdapter.getCount());
        shapeGrid.setAdapter(shapeAdapter);
        shapeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener == null) return;

                ShapeType shapeOfLayer = (ShapeType) parent.getItemAtPosition(position);

                logMessage("shapeOfLayerType : selected : " + shapeOfLayer);

                setShapeType(shapeOfLayer);
            }
        });

        //-- gridview root LinearLayout
        LinearLayout.LayoutParams rootParams = (LinearLayout.LayoutParams) shapeGrid.getLayoutParams();
        // Uses the grid's count after the adapter is set, so the none item is included in the
        // width.
        rootParams.width = Utils.dpToPx(getActivity(), 80.0F) * shapeGrid.getCount();
        shapeGrid.setLayoutParams(rootParams);

        //-- setup grid column
        shapeGrid.setColumnWidth(Utils.dpToPx(getActivity(), 80.0F));
    }

    /**
     * Reverses moveLayerViewToContainer: removes the container from the preview area, reinserts it
     * into the recorded parent at the recorded index with the recorded layout params, and
     * re-enables its background and dragging. It relies on the fields that
     * moveLayerViewToContainer sets, so that must have run first.
     */
    private void restoreLayerView() {
        layerContainer.removeView(getLayerView());
        layerParent.addView(getLayerView(), layerIndex);
        getLayerView().setLayoutParams(layerLayoutParams);
        getLayer().setContainerBackground(true);
        getLayer().setDraggable(true);
    }

    /**
     * Back path. The view is put back first, then the snapshot from setupViews is handed to the
     * layer, with both values null when the layer had no shape. The saved configuration is
     * reapplied only when both view and config were captured, so a JSONException in setupViews
     * skips that step.
     */
    private void commitChanges() {

        restoreLayerView();

        //-- update the layer
        layer.setShapeOfLayer(savedShapeType, savedShapeView);
        if (savedShapeView != null && savedConfig != null)
            layer.applyShapeConfiguration(savedConfig);

        //-- dismiss
        listener.onDismissed();
        dismiss();
    }

    //region Overrides

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup container) {
        rootView = layoutInflater.inflate(R.layout.fragment_choose_shape_of_layer, container, false);
        return rootView;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Runs the whole setup through loadData right after inflating, because every step of
        // loadData looks up views in rootView.
        createView(inflater, container);
        loadData();
        return rootView;
    }

    @Override
    protected void setupViews() {

        // Clears the snapshot before taking it, so a layer without a shape leaves all three null;
        // the type is copied by passing its name to fromName.
        savedShapeType = null;
        savedShapeView = null;
        savedConfig = null;

        if (layer.getShapeOfLayer() != null) {
            savedShapeType = ShapeType.fromName(layer.getShapeOfLayer().toString());
            savedShapeView = layer.getShapeView();
            try {
                savedConfig = layer.getShapeConfiguration();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onViewCreatedHook() {
        // Back reverts through commitChanges, Done keeps the edits.
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new BackClickListener());
        rootView.findViewById(R.id.imgDoneButton).setOnClickListener(new DoneClickListener());
    }

    /**
     * Background color and pattern actions are delegated to the layer itself.
     */
    protected void bindBackgroundOptions() {
        View backgroundOptions = rootView.findViewById(R.id.llBackgroundOptions);
        backgroundOptions.findViewById(R.id.llBackgroundOptions_Color).setOnClickListener(new ColorClickListener());
        backgroundOptions.findViewById(R.id.llBackgroundOptions_Pattern).setOnClickListener(new PatternClickListener());
    }

    /**
     * Each bind method looks up its panel inside shapeOptionsContainer, so that field must be
     * assigned before any of them run.
     */
    protected void bindShapeOptions() {

        //-- get ref
        shapeOptionsContainer = (LinearLayout) rootView.findViewById(R.id.llShapeOptionsContainer);

        //-- bind events
        bindCircleOptions();
        bindArcOptions();
        bindPolygonOptions();
        bindStarOptions();
        bindDiagonalOptions();

    }

    /**
     * The label's original text is stored in its tag so each progress change rebuilds it as "text
     * - value" instead of appending to the previous value; the arc and diagonal angle panels use
     * the same scheme.
     */
    protected void bindCircleOptions() {

        circleOptions = (LinearLayout) shapeOptionsContainer.findViewById(R.id.llCircleOptions);
        circleOptions.setVisibility(View.GONE);

        final TextView valueLabel = (TextView) circleOptions.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (valueLabel != null) {
            valueLabel.setTag(valueLabel.getText());
        }

        circleBorderSeekBar = (SeekBar) circleOptions.findViewById(R.id.sbCircleBorderWidth);
        circleBorderSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueLabel.setText(valueLabel.getTag() + " - " + String.valueOf(progress));
                if (fromUser) {
                    setBorderWidth(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Border width range is 0 to 100.
        circleBorderSeekBar.setMax(100);
        circleBorderSeekBar.incrementProgressBy(1);


        // Colored swatch that opens the picker and shows the chosen border color.
        borderColorView = circleOptions.findViewById(R.id.llBorderColor);
        borderColorView.setOnClickListener(new BorderColorClickListener());

    }


    class BorderColorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            openColorPicker();
        }
    }

    /**
     * On OK the color goes to the shape and to the swatch; cancel leaves both unchanged.
     */
    class ColorPickerListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
        @Override
        public void onCancel(AmbilWarnaDialog dialog) {
        }

        @Override
        public void onOk(AmbilWarnaDialog dialog, int color) {
            setBorderColor(color);
            borderColorView.setBackgroundColor(color);
        }
    }

    protected void openColorPicker() {
        // The picker starts from borderColor, which loadControlValues took from the shape for a
        // circle layer; otherwise it is the black default or the last picked color.
        RecentColorPickerDialog dialog = new RecentColorPickerDialog(LayerEditor.getInstance(), borderColor, true, new ColorPickerListener());
        dialog.show();
    }

    protected void bindArcOptions() {
        arcOptions = (LinearLayout) shapeOptionsContainer.findViewById(R.id.llArcOptions);
        arcOptions.setVisibility(View.GONE);

        final TextView valueLabel = (TextView) arcOptions.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (valueLabel != null)
            valueLabel.setTag(valueLabel.getText());

        arcSeekBar = (SeekBar) arcOptions.findViewById(R.id.sbArcHeight);
        arcSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 100 maps to arc heights 25 to 125; progress 35 gives height 60,
                // shown in the label and applied only when the user dragged.
                valueLabel.setText(valueLabel.getTag() + " - " + String.valueOf(progress + 25));
                if (fromUser) {
                    setArcHeight(progress + 25);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        arcSeekBar.setMax(100);
        arcSeekBar.incrementProgressBy(4);
    }

    protected void bindPolygonOptions() {
        polygonOptions = (LinearLayout) shapeOptionsContainer.findViewById(R.id.llPolygonOptions);
        polygonOptions.setVisibility(View.GONE);

        //-- number of sides
        polygonSidesContainer = (LinearLayout) polygonOptions.findViewById(R.id.llPolygonNumberOfSideOptionItems);
        // Each child's tag must be a number as text. The click handler calls setPolygonSides
        // first, which resets every item to scale 1, and only then enlarges the clicked one, so a
        // single item stays highlighted.
        for (int i = 0; i < polygonSidesContainer.getChildCount(); i++) {
            polygonSidesContainer.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPolygonSides(Integer.parseInt(view.getTag().toString()));
                    view.setScaleX(1.2f);
                    view.setScaleY(1.2f);

                }
            });
        }
    }

    protected void bindStarOptions() {

        starOptions = (LinearLayout) shapeOptionsContainer.findViewById(R.id.llStarOptions);
        starOptions.setVisibility(View.GONE);

        //-- points
        starPointsContainer = (LinearLayout) starOptions.findViewById(R.id.llStarNumberOfPointOptionItems);
        // Same scheme as polygon sides: setStarPoints resets every item's scale before the clicked
        // one is enlarged.
        for (int i = 0; i < starPointsContainer.getChildCount(); i++) {
            starPointsContainer.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setStarPoints(Integer.parseInt(view.getTag().toString()));
                    view.setScaleX(1.2f);
                    view.setScaleY(1.2f);
                }
            });
        }
    }

    protected void bindDiagonalOptions() {
        diagonalOptions = (LinearLayout) shapeOptionsContainer.findViewById(R.id.llDiagonalOptions);
        diagonalOptions.setVisibility(View.GONE);

        // Each of these looks up its control inside diagonalOptions, so diagonalOptions must be
        // assigned first.
        bindDiagonalAngle();
        bindDiagonalPosition();
        bindDiagonalDirection();
    }

    protected void bindDiagonalAngle() {
        View view = diagonalOptions.findViewById(R.id.llDiagonalAngle);
        final TextView valueLabel = (TextView) view.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (valueLabel != null)
            valueLabel.setTag(valueLabel.getText());

        // Looked up in diagonalOptions, not in the llDiagonalAngle view that holds the label.
        diagonalAngleSeekBar = (SeekBar) diagonalOptions.findViewById(R.id.sbDiagonalAngle);
        diagonalAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueLabel.setText(valueLabel.getTag() + " - " + String.valueOf(progress));
                if (fromUser) {
                    setDiagonalAngle(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        diagonalAngleSeekBar.setMax(100);
        diagonalAngleSeekBar.incrementProgressBy(4);
    }

    protected void bindDiagonalPosition() {
        positionGroup = (SegmentedGroup) diagonalOptions.findViewById(R.id.sgDiagonalPosition);
        positionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // clearCheck reports -1, which is skipped, so only a real selection reaches
                // setDiagonalPosition; the button's tag carries the numeric value.
                if (checkedId > -1) {
                    RadioButton checkedView = (RadioButton) radioGroup.findViewById(checkedId);
                    if (checkedView != null) {
                        setDiagonalPosition(Integer.parseInt(checkedView.getTag().toString()));
                    }
                }
            }
        });
    }

    protected void bindDiagonalDirection() {
        directionGroup = (SegmentedGroup) diagonalOptions.findViewById(R.id.sgDiagonalDirection);
        directionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Same filtering as for position; the tag of the checked button becomes the
                // direction.
                if (checkedId > -1) {
                    RadioButton checkedView = (RadioButton) radioGroup.findViewById(checkedId);
                    if (checkedView != null) {
                        setDiagonalDirection(Integer.parseInt(checkedView.getTag().toString()));
                    }
                }
            }
        });
    }

    protected Layer getLayer() {
        return layer;
    }

    protected FrameLayout getLayerView() {
        return getLayer().getContainer();
    }

    /**
     * Records index, parent and layout params before removing the container, since its parent is
     * gone once it is detached. It then turns off the container's background and dragging for the
     * preview and centers it at wrap-content size in the preview area.
     */
    protected void moveLayerViewToContainer() {

        layerIndex = getLayer().getLayerIndex();
        layerContainer = (FrameLayout) rootView.findViewById(R.id.flShapeOfLayerViewContainer);
        layerParent = (ViewGroup) getLayerView().getParent();
        layerLayoutParams = (FrameLayout.LayoutParams) getLayerView().getLayoutParams();
        layerParent.removeView(getLayerView());
        getLayer().setContainerBackground(false);
        getLayer().setDraggable(false);
        getLayerView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        layerContainer.addView(getLayerView());

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // System back is routed to commitChanges, the same as the back button, so leaving that way
        // also restores the snapshot and puts the layer back.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                commitChanges();
            }
        };

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }
    //endregion

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the window to full screen once it exists; getDialog is null when the fragment
        // is not shown as a dialog, and then nothing is changed.
        Dialog d = getDialog();
        if (d != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Each setter stores the value and pushes it to the shape view at once, so the preview follows
     * every drag or click.
     */
    protected void setBorderWidth(int width) {
        borderWidth = width;
        applyCircleStyle();
    }

    protected void setBorderColor(int color) {
        borderColor = color;
        applyCircleStyle();
    }

    protected void setArcHeight(int height) {
        arcHeight = height;
        applyArcStyle();
    }

    /**
     * Resets every item's scale to 1 after applying; the click handler enlarges the chosen item
     * afterwards, so this must run first.
     */
    protected void setPolygonSides(int count) {
        polygonSides = count;
        logMessage("Setting new setSelectedPolygonNumberOfSides (" + count + ")");
        applyPolygonStyle();
        for (int i = 0; i < polygonSidesContainer.getChildCount(); i++) {
            polygonSidesContainer.getChildAt(i).setScaleX(1f);
            polygonSidesContainer.getChildAt(i).setScaleY(1f);
        }
    }

    /**
     * Order matters: the snapshot is taken before anything changes the layer, the layer view is
     * moved before Back or Done can restore it, and controls are bound before loadControlValues
     * fills them.
     */
    @Override
    protected void loadData() {
        setupViews();
        moveLayerViewToContainer();
        onViewCreatedHook();
        setupShapeGrid();
        bindBackgroundOptions();
        bindShapeOptions();
        loadControlValues();
    }

    protected void setStarPoints(int points) {
        starPoints = points;
        logMessage("Setting new setSelectedStarNumberOfPoints (" + points + ")");
        applyStarStyle();
        for (int i = 0; i < starPointsContainer.getChildCount(); i++) {
            starPointsContainer.getChildAt(i).setScaleX(1f);
            starPointsContainer.getChildAt(i).setScaleY(1f);
        }
    }

    protected void setDiagonalAngle(int angle) {
        diagonalAngle = angle;
        applyDiagonalStyle();
    }

    protected void setDiagonalPosition(int position) {
        diagonalPosition = position;
        applyDiagonalStyle();
    }

    protected void setDiagonalDirection(int direction) {
        diagonalDirection = direction;
        applyDiagonalStyle();
    }

    /**
     * Done calls onConfirmed and Back calls onDismissed, each after the layer view is back in its
     * parent and before the dialog is dismissed; for Back the layer has already been reset to its
     * snapshot.
     */
    public interface ShapeOptionsListener {

        void onConfirmed();

        void onDismissed();

    }

    /**
     * Lists a null "none" entry at position 0 followed by the given types in their given order.
     */
    static class ShapeTypeAdapter extends BaseAdapter {

        LayoutInflater inflater;
        Context context;
        ArrayList<ShapeType> items = new ArrayList<>();
        /**
         * One inflated view per type name, returned again on later calls in place of convertView;
         * the none item is never cached and is inflated on every call.
         */
        HashMap<String, View> viewCache = new HashMap<>();

        public ShapeTypeAdapter(Context context, List<ShapeType> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items.add(null); // this is to represent "none" shape
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; clicks read the item by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ShapeType type = (ShapeType) getItem(position);

            if (type != null && viewCache.containsKey(type.toString())) {
                return viewCache.get(type.toString());
            }

            View v = inflater.inflate(R.layout.item_shape_image_type, null);
            if (type == null) {
                ((ImageView) v.findViewById(R.id.imageView)).setImageResource(R.drawable.ic_shape_of_layer_none);
                return v;
            }

            ((ImageView) v.findViewById(R.id.imageView)).setImageResource(type.getDrawableResId());
            // Cached only after its image is set, so a returned cached view already shows the
            // type's drawable.
            viewCache.put(type.toString(), v);

            return v;
        }


    }

    //region EventListeners
    class ColorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Background color for the layer, handled entirely by the layer.
            layer.showColorPicker();
        }
    }

    class PatternClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Layer.showPatternPicker(layer);
        }
    }

    class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Keeps the current shape and options: the layer view goes back to its parent and the
            // listener is told before the dialog closes.
            restoreLayerView();
            listener.onConfirmed();
            dismiss();
        }
    }

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            commitChanges();
        }
    }
    //endregion


}
