/*
 * Runs a full-screen dialog editor that takes a bitmap, fits and pads it off the UI thread, edits
 * it in an ImageEditView and returns the cropped result through Callback. onCreateView inflates
 * the layout and calls loadData, which binds views and measures the screen in setupEditor and then
 * starts ImportRunnable on a worker thread behind a progress dialog. Dismissing that dialog hands
 * control to ImportDismissListener, which either cancels or builds the draw view and selects the
 * erase tool. Tool clicks pass through onClick and selectTool, which set the draw view mode and
 * the matching panel. The draw view reports history and actions back through listeners that post
 * UI work with runOnUiThread. The static imageWidth and imageHeight, written during import, are
 * later used to build the overlay and to undo the scaling and padding on save.
 */
package com.elrivik.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.editor.BitmapUtils;
import com.elrivik.editor.ImageEditView;
import com.elrivik.editor.ZoomTouchListener;
import com.elrivik.wasticker.R;

/**
 * Serves as the one click listener for the tool buttons, their containers, the history, save and
 * back buttons and the cut layouts; onClick dispatches on the view id.
 */
public class BlurImageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created only after a successful import, in setupDrawView; it stays null before that, and
     * onClick and the seek listeners check for null so they do nothing until then.
     */
    private ImageEditView drawView;
    /**
     * Overlay view added beneath drawView in mainLayout; selectTool makes it visible only while
     * the restore tool is selected.
     */
    private ImageView previewImage;
    /**
     * Bitmap from newInstance; ImportRunnable replaces it with a scaled, padded copy, and
     * setupDrawView gives that copy to the draw view.
     */
    private Bitmap sourceBitmap;
    /**
     * One animation instance loaded in setupEditor and shared by every tutorial highlight.
     */
    private Animation scaleAnim;
    private LinearLayout thresholdSeekLayout, offsetSeekLayout, lassoCutLayout;
    private ImageView tbgImage;
    private ImageButton bgButton;
    /**
     * Set by newInstance; gets onImageSaved or onCancel, and the fragment dismisses itself after
     * either call.
     */
    Callback callback;
    public static Uri importedUri;
    private ImageButton undoButton, redoButton;
    private ImageButton backButton, saveButton;
    private View autoButtonRel, eraseButtonRel, restoreButtonRel, lassoButtonRel, zoomButtonRel;
    /**
     * Five top tool containers in the order auto, erase, restore, lasso, zoom. setupEditor
     * allocates the array before bindViews fills it by index.
     */
    private View[] toolButtonLayouts;
    private RelativeLayout arrowUpLayout, autoLayout, eraseLayout, bwLayout, zoomLayout,
            lassoLayout, seekContainer, instr1Layout, instr2Layout;
    private ImageButton autoButton, eraseButton, restoreButton, lassoButton, zoomButton;
    private RelativeLayout offsetSeekbarLayout, colorLayout, descLayout, mainLayout;
    private SeekBar autoOffsetSeekBar, offsetSeekBar, lassoOffsetSeekBar, radiusSeekBar,
            thresholdSeekBar;
    /**
     * The draw view's blur radius is this bar's progress plus one, both at setup and on every
     * change, so progress 0 gives radius 1.
     */
    protected SeekBar blurRadiusSeekBar;
    private TextView headerText, headerDescription, descText, undoText, redoText;
    /**
     * showTutorial comes from preferences and switches the fragment into guided mode. importFailed
     * is written by the import worker thread and read by the dismiss listener.
     */
    private boolean showTutorial, importFailed;
    /**
     * Target area for fitting bitmaps: the full display width, and the display height minus 120
     * dp. setupEditor computes both before the import starts.
     */
    private int screenWidth, availableHeight;
    /**
     * Copy of the fitted but unpadded source, taken before padding is added; createOverlayBitmap
     * draws from it.
     */
    private Bitmap originalBitmap;
    private LinearLayout instrLayout;
    private RelativeLayout insideCutLayout, outsideCutLayout;
    private RelativeLayout downButtonsLayout, downLayout;
    SharedPreferences prefs;
    /**
     * The final image width.
     */
    public static int imageWidth;

    /**
     * The final image height.
     */
    public static int imageHeight;

    /**
     * Reset to 1 by setupEditor on each setup; being static, it is shared across instances.
     */
    public static int currentStep = 1;

    /**
     * The latest bitmap which was saved.
     */
    public static Bitmap resultBitmap;

    /**
     * Stores the bitmap and callback directly in fields and uses no arguments bundle. A null
     * bitmap ends as a failed import, because either the null check or the exception handler in
     * ImportRunnable sets importFailed.
     */
    public static BlurImageFragment newInstance(Bitmap sourceBitmap, Callback callback) {
        BlurImageFragment fragment = new BlurImageFragment();
        fragment.callback = callback;
        fragment.sourceBitmap = sourceBitmap;
        return fragment;
    }


    /**
     * Looks up every view from rootView and registers this fragment as their click listener. Needs
     * rootView already inflated and toolButtonLayouts already allocated; setupEditor takes care of
     * both before calling this.
     */
    private void bindViews() {

        // arrow
        arrowUpLayout = (RelativeLayout) rootView.findViewById(R.id.rel_arrow_up);

        // rel layouts
        autoLayout = (RelativeLayout) rootView.findViewById(R.id.rel_auto);
        colorLayout = (RelativeLayout) rootView.findViewById(R.id.rel_color);
        bwLayout = (RelativeLayout) rootView.findViewById(R.id.rel_bw);
        lassoLayout = (RelativeLayout) rootView.findViewById(R.id.rel_lasso);
        zoomLayout = (RelativeLayout) rootView.findViewById(R.id.rel_zoom);
        descLayout = (RelativeLayout) rootView.findViewById(R.id.rel_desc);
        instrLayout = (LinearLayout) rootView.findViewById(R.id.rel_instr);
        instr1Layout = (RelativeLayout) rootView.findViewById(R.id.rel_instr1);
        instr2Layout = (RelativeLayout) rootView.findViewById(R.id.rel_instr2);
        offsetSeekbarLayout = (RelativeLayout) rootView.findViewById(R.id.offset_seekbar_lay); // seek bar layout
        seekContainer = (RelativeLayout) rootView.findViewById(R.id.rel_seek_container);

        // tool button containers
        autoButtonRel = rootView.findViewById(R.id.auto_btn_rel);
        eraseButtonRel = rootView.findViewById(R.id.erase_btn_rel);
        restoreButtonRel = rootView.findViewById(R.id.restore_btn_rel);
        lassoButtonRel = rootView.findViewById(R.id.lasso_btn_rel);
        zoomButtonRel = rootView.findViewById(R.id.zoom_btn_rel);

        // header text
        headerText = (TextView) rootView.findViewById(R.id.headertext);
        headerDescription = (TextView) rootView.findViewById(R.id.headerDescription);
        descText = (TextView) rootView.findViewById(R.id.txt_desc);

        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_rel);
        thresholdSeekLayout = (LinearLayout) rootView.findViewById(R.id.lay_threshold_seek);
        offsetSeekLayout = (LinearLayout) rootView.findViewById(R.id.lay_offset_seek);
        lassoCutLayout = (LinearLayout) rootView.findViewById(R.id.lay_lasso_cut);
        insideCutLayout = (RelativeLayout) rootView.findViewById(R.id.inside_cut_lay);
        outsideCutLayout = (RelativeLayout) rootView.findViewById(R.id.outside_cut_lay);

        // undo redo buttons
        undoButton = (ImageButton) rootView.findViewById(R.id.btn_undo);
        redoButton = (ImageButton) rootView.findViewById(R.id.btn_redo);

        // down layout items
        downButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.rel_down_btns);
        downLayout = (RelativeLayout) rootView.findViewById(R.id.rel_down);

        // buttons
        autoButton = (ImageButton) rootView.findViewById(R.id.auto_btn);
        eraseButton = (ImageButton) rootView.findViewById(R.id.erase_btn);
        restoreButton = (ImageButton) rootView.findViewById(R.id.restore_btn);
        lassoButton = (ImageButton) rootView.findViewById(R.id.lasso_btn);
        zoomButton = (ImageButton) rootView.findViewById(R.id.zoom_btn);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        saveButton = (ImageButton) rootView.findViewById(R.id.save_image_btn);
        bgButton = (ImageButton) rootView.findViewById(R.id.btn_bg);

        // image views
        tbgImage = (ImageView) rootView.findViewById(R.id.tbg_img);

        // text view
        undoText = (TextView) rootView.findViewById(R.id.txt_undo);
        redoText = (TextView) rootView.findViewById(R.id.txt_redo);

        // set on click listeners
        downLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);

        // Undo and redo start disabled; HistoryButtonsListener enables them later from the draw
        // view's history counts.
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);

        saveButton.setOnClickListener(this);
        bgButton.setOnClickListener(this);

        eraseButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        lassoButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);

        // buttons click listener
        ((View) eraseButton.getParent().getParent()).setOnClickListener(this);
        ((View) zoomButton.getParent().getParent()).setOnClickListener(this);

        insideCutLayout.setOnClickListener(this);
        outsideCutLayout.setOnClickListener(this);

        // top buttons
        toolButtonLayouts[0] = rootView.findViewById(R.id.auto_btn_lay);
        toolButtonLayouts[1] = rootView.findViewById(R.id.erase_btn_lay);
        toolButtonLayouts[2] = rootView.findViewById(R.id.restore_btn_lay);
        toolButtonLayouts[3] = rootView.findViewById(R.id.lasso_btn_lay);
        toolButtonLayouts[4] = rootView.findViewById(R.id.zoom_btn_lay);

        // seekbars
        offsetSeekBar = (SeekBar) rootView.findViewById(R.id.offset_seekbar);
        autoOffsetSeekBar = (SeekBar) rootView.findViewById(R.id.offset_seekbar1);
        lassoOffsetSeekBar = (SeekBar) rootView.findViewById(R.id.offset_seekbar2);

        // value changed listeners
        OffsetSeekListener offsetSeekListener = new OffsetSeekListener();
        offsetSeekBar.setOnSeekBarChangeListener(offsetSeekListener);
        autoOffsetSeekBar.setOnSeekBarChangeListener(offsetSeekListener);
        lassoOffsetSeekBar.setOnSeekBarChangeListener(offsetSeekListener);

        radiusSeekBar = (SeekBar) rootView.findViewById(R.id.radius_seekbar);
        radiusSeekBar.setOnSeekBarChangeListener(new RadiusSeekListener());

        blurRadiusSeekBar = (SeekBar) rootView.findViewById(R.id.blur_radius_seekbar);
        blurRadiusSeekBar.setOnSeekBarChangeListener(new BlurSeekListener());

        thresholdSeekBar = (SeekBar) rootView.findViewById(R.id.threshold_seekbar);
    }

    /**
     * Shows the exit dialog.
     */
    private void showExitDialog() {
        // Yes sits on the negative button and leads to ExitClickListener; No sits on the positive
        // button and only cancels this dialog.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.exit_cut_page))
                .setNegativeButton(getResources().getString(R.string.yes), new ExitClickListener())
                .setPositiveButton(getResources().getString(R.string.no), new CancelClickListener())
                .create();
        // The window animation style is set before show() so that it applies when the dialog
        // appears.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }

    /**
     * Called when the background button is clicked; does nothing.
     */
    private void openBackgroundPicker() {

    }

    /**
     * Runnable for redo button.
     */
    class RedoRunnable implements Runnable {

        @Override
        public void run() {
            // Runs on the UI thread, posted by RedoTask, because it changes a view.
            drawView.redo();
        }

    }

    /**
     * Runnable for undo button.
     */
    class UndoRunnable implements Runnable {

        @Override
        public void run() {
            drawView.undo();
        }

    }

    /**
     * Task for redo button.
     */
    class RedoTask implements Runnable {

        final ProgressDialog dialog;

        RedoTask(ProgressDialog dialogIn) {
            dialog = dialogIn;
        }

        @Override
        public void run() {
            try {
                getActivity().runOnUiThread(new RedoRunnable());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }

    }

    /**
     * Task for undo button.
     */
    class UndoTask implements Runnable {

        final ProgressDialog dialog;

        UndoTask(ProgressDialog dialogIn) {
            dialog = dialogIn;
        }

        @Override
        public void run() {
            try {
                getActivity().runOnUiThread(new UndoRunnable());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }

    }

    /**
     * Handles the end of the image import.
     */
    class ImportDismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Reached when ImportRunnable dismisses the import dialog, making this the handoff
            // from the worker back to the UI. On failure it shows a toast, releases any draw view,
            // reports onCancel and closes the fragment; the else branch builds the editor.
            if (importFailed) {
                Utils.showShortToast(getActivity(), getResources().getString(R.string.import_error));
                if (drawView != null) {
                    drawView.release();
                }
                callback.onCancel();
                dismissFragment();
            } else {

                setupDrawView();
                // Runs after setupDrawView, so the radius and tool chosen here replace the
                // defaults set there: radius progress 18 becomes 36.
                getActivity().runOnUiThread(new ImportFinishedRunnable());

            }
        }

        /**
         * Sets the brush radius and selects the erase tool.
         */
        class ImportFinishedRunnable implements Runnable {

            @Override
            public void run() {
                // Progress 36 gives a brush radius of 36 + 2 = 38 through RadiusSeekListener.
                // Calling onClick with eraseButton passes the null guard because drawView now
                // exists, so the erase case runs.
                radiusSeekBar.setProgress(36);
                onClick(eraseButton);
            }

        }

    }

    /**
     * Imports the image.
     */
    private void importImage() {
        // Starts ImportRunnable on a new thread behind a progress dialog the user cannot cancel.
        // The dialog's dismissal, not the thread's end, triggers the next step through
        // ImportDismissListener.
        importedUri = null;
        importFailed = false;
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources()
                .getString(R.string.importing_image), true);
        dialog.setCancelable(false);
        new Thread(new ImportRunnable(dialog)).start();
        dialog.setOnDismissListener(new ImportDismissListener());
    }

    /**
     * Sets up the draw view.
     */
    private void setupDrawView() {
        // Must run on the UI thread after a successful import, since it reads sourceBitmap,
        // originalBitmap, imageWidth and imageHeight as ImportRunnable left them.
        drawView = new ImageEditView(getActivity());
        previewImage = new ImageView(getActivity());
        drawView.setImageBitmap(sourceBitmap);
        // Seek bar progress starts at 0, so one is added to keep the blur radius at least 1.
        drawView.setBlurRadius(blurRadiusSeekBar.getProgress() + 1);

        previewImage.setImageBitmap(createOverlayBitmap(sourceBitmap));

        drawView.setTouchEnabled(false);
        // Mode 0 with touch disabled leaves the draw view idle until a tool is chosen; the zoom
        // tool sets the same mode.
        drawView.setMODE(0);
        drawView.invalidate();

        // drawView is already assigned, so a changed value fires the listeners: offset becomes 225
        // - 150 = 75 and radius 18 + 2 = 20. The threshold bar has no listener, so only the bar
        // itself moves.
        offsetSeekBar.setProgress(225);
        radiusSeekBar.setProgress(18);
        thresholdSeekBar.setProgress(20);

        // reset the main layout
        RelativeLayout mainRel = (RelativeLayout) rootView.findViewById(R.id.main_rel_parent);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainRel.getLayoutParams();
        // Removes old children and resets the scale to 1, so the container starts empty and
        // unzoomed. previewImage is added first so drawView draws on top of it.
        mainLayout.removeAllViews();
        mainLayout.setScaleX(1.0f);
        mainLayout.setScaleY(1.0f);

        mainLayout.addView(previewImage);
        mainLayout.addView(drawView);
        // Setting the same params back makes the parent lay itself out again.
        mainRel.setLayoutParams(params);

        drawView.invalidate();
        previewImage.setVisibility(View.GONE);

        drawView.setUndoRedoListener(new HistoryButtonsListener());
        // In tutorial mode, SimpleActionListener moves the guided steps forward on each mask
        // change. Otherwise ModeActionListener only hides the offset panel when the action is 5.
        drawView.setActionListener(showTutorial ? new SimpleActionListener() : new ModeActionListener());
    }

    /**
     * Updates either undo or redo button and its count text.
     */
    public void updateHistoryButton(final TextView text, final int value,
                                    final ImageView imageButton, final int imageRes, final boolean enabled) {
        // Safe to call from any thread in the sense that the view changes are posted to the UI
        // thread through UpdateButtonRunnable.
        getActivity().runOnUiThread(new UpdateButtonRunnable(imageButton, imageRes, enabled, text, value));
    }

    /**
     * Updates the tutorial UI.
     *
     * @param mode - the finished action to show the UI for.
     */
    private void updateModeUi(int mode) {
        // Posted to the UI thread because mask-change callbacks from the draw view may arrive off
        // it.
        getActivity().runOnUiThread(new ModeUiRunnable(mode));
    }

    private void setDownButtonsVisible(boolean visible) {
    }

    @Override
    public void onDestroyView() {
        // Drops the references to the source bitmap and the static result bitmap. Any exception
        // from this cleanup or from super.onDestroyView is printed and swallowed.
        try {
            if (sourceBitmap != null) {
                sourceBitmap = null;
            }
            if (resultBitmap != null) {
                resultBitmap = null;
            }
            // The progress dialog is touched only when the activity is still there. drawView is
            // null if the import failed or has not finished.
            if (!isActivityGone()) {
                if (drawView != null && drawView.progressDialog != null && drawView.progressDialog.isShowing()) {
                    drawView.progressDialog.dismiss();
                }
            }
            super.onDestroyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a bitmap for showing a layer to show as the original image.
     *
     * @param bitmap The source bitmap.
     */
    public Bitmap createOverlayBitmap(Bitmap bitmap) {
        // Builds a bitmap the size of the padded import: the unpadded original is drawn at the
        // padding inset, a green rectangle at alpha 80 of 255 covers exactly that area, and the
        // result is fitted to the screen area like the padded source so it lines up under
        // drawView. If the padding is 126 px, a 600x400 image gives an 852x652 overlay before
        // fitting. The bitmap config is taken from the argument.
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAlpha(80);
        int padding = BitmapUtils.dpToPx(getActivity(), 42);
        Bitmap overlay = Bitmap.createBitmap(imageWidth + 2 * padding, imageHeight + 2
                * padding, bitmap.getConfig());
        Canvas canvas = new Canvas(overlay);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(originalBitmap, padding, padding, null);
        canvas.drawRect(padding, padding, imageWidth + padding, imageHeight + padding, paint);
        return BitmapUtils.resizeBitmap(overlay, screenWidth,
                availableHeight);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Stores the inflated view in rootView, which bindViews and setupDrawView read later.
        rootView = inflater.inflate(R.layout.fragment_blur_image, container, false);
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs the whole setup chain synchronously: loadData binds views, reads preferences and
        // starts the import before the view is returned.
        View rootView = createView(inflater, container);
        loadData();
        return rootView;
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void onViewCreatedHook() {
    }

    /**
     * Scales the source image and pads it on import.
     */
    class ImportRunnable implements Runnable {

        final ProgressDialog dialog;

        ImportRunnable(ProgressDialog dialogIn) {
            dialog = dialogIn;
        }

        @Override
        public void run() {
            try {

                // In tutorial mode this first fitting pass is skipped, so the source keeps its
                // size until after padding.
                if (!showTutorial) {
                    //Check layout dimensions and scale image
                    Log.i("texting", sourceBitmap.getWidth() + " " + screenWidth + " Resizing Image " +
                            (sourceBitmap.getWidth() > screenWidth || sourceBitmap.getHeight() > availableHeight) + " " + sourceBitmap.getHeight() + " " + availableHeight);

                    // Resizes when the bitmap overflows the area in either dimension, or is
                    // smaller in both. With a 1080x1800 area, 2000x1000 and 540x900 are resized,
                    // but 1080x900 is kept because it fits and touches one edge.
                    if (sourceBitmap.getWidth() > screenWidth
                            || sourceBitmap.getHeight() > availableHeight
                            || (sourceBitmap.getWidth() < screenWidth
                            && sourceBitmap.getHeight() < availableHeight)) {
                        sourceBitmap = BitmapUtils.resizeBitmap(sourceBitmap, screenWidth, availableHeight);
                    }

                }

                // BitmapUtils.resizeBitmap may hand back null here, and a null source marks the
                // import as failed, so the dismiss listener cancels the editor instead of building
                // the draw view.
                if (sourceBitmap == null) {
                    importFailed = true;
                } else {
                    // The copy, imageWidth and imageHeight are all taken before padding, so they
                    // describe the image without the border.
                    originalBitmap = sourceBitmap
                            .copy(sourceBitmap.getConfig(), true);
                    // Adds a transparent border of 42 dp, converted to px, on every side. With 126
                    // px of padding, a 1080x900 image becomes 1332x1152.
                    int padding = BitmapUtils.dpToPx(getActivity(), 42);
                    imageWidth = sourceBitmap.getWidth();
                    imageHeight = sourceBitmap.getHeight();
                    Bitmap paddedBitmap = Bitmap.createBitmap(
                            sourceBitmap.getWidth() + 2 * padding,
                            sourceBitmap.getHeight() + 2 * padding,
                            sourceBitmap.getConfig());
                    Canvas canvas = new Canvas(paddedBitmap);
                    canvas.drawColor(Color.TRANSPARENT);
                    canvas.drawBitmap(sourceBitmap, padding, padding, null);
                    sourceBitmap = paddedBitmap;

                    // Second fitting pass on the padded bitmap, so the border counts toward what
                    // must fit on screen. In the example above, 1332 > 1080, so it is resized.
                    // Saving reverses this by resizing to the padded original size and then
                    // cropping.
                    if (sourceBitmap.getWidth() > screenWidth
                            || sourceBitmap.getHeight() > availableHeight
                            || (sourceBitmap.getWidth() < screenWidth
                            && sourceBitmap.getHeight() < availableHeight)) {
                        sourceBitmap = BitmapUtils.resizeBitmap(sourceBitmap, screenWidth, availableHeight);
                    }
                }

                // Keeps the progress dialog up for one second before the dismissal hands control
                // to ImportDismissListener.
                Thread.sleep(1000);
            } catch (Throwable e) {
                // Catching Throwable also covers errors such as running out of memory during the
                // bitmap copies; any of them marks the import as failed.
                e.printStackTrace();
                importFailed = true;
                dialog.dismiss();
            }
            dialog.dismiss();
        }

    }

    /**
     * Loads the transparency background image.
     */
    class ShowBackgroundRunnable implements Runnable {

        @Override
        public void run() {
            // Posted from setupEditor with a one-second delay; loads the transparency pattern,
            // scaled to the screen area, into tbgImage.
            tbgImage.setImageBitmap(BitmapUtils
                    .loadScaledResource(getActivity(), R.drawable.tbg, screenWidth,
                            availableHeight));
        }

    }

    /**
     * Runnable for updating the history buttons.
     */
    class UpdateButtonRunnable implements Runnable {

        final ImageView imageView;
        final int resId;
        final boolean enabled;
        final TextView textView;
        final int value;

        UpdateButtonRunnable(ImageView imageViewIn, int resIdIn,
                             boolean enabledIn, TextView textViewIn, int valueIn) {
            imageView = imageViewIn;
            resId = resIdIn;
            enabled = enabledIn;
            textView = textViewIn;
            value = valueIn;
        }

        @Override
        public void run() {
            // Sets the icon, the enabled state and the count text together, so the button and its
            // number stay in step.
            imageView.setBackgroundResource(resId);
            imageView.setEnabled(enabled);
            textView.setText(String.valueOf(value));
        }

    }

    /**
     * Runnable for the tutorial UI.
     */
    class ModeUiRunnable implements Runnable {

        final int mode;

        ModeUiRunnable(int modeIn) {
            mode = modeIn;
        }

        @Override
        public void run() {
            // Each mode finished in tutorial mode reveals the next hint and enables the next tool
            // while disabling the previous one. The numbers match the ones onClick passes to
            // setMODE, giving the order auto (2) to lasso, lasso (3) to erase, erase (1) to
            // restore, and restore (4) to zoom.
            if (mode == 2) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                lassoLayout.setVisibility(View.VISIBLE);
                lassoLayout.startAnimation(scaleAnim);
                lassoButtonRel.startAnimation(scaleAnim);
                lassoButton.setEnabled(true);
                autoButton.setEnabled(false);
            }
            if (mode == 1) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                bwLayout.setVisibility(View.VISIBLE);
                bwLayout.startAnimation(scaleAnim);
                restoreButtonRel.startAnimation(scaleAnim);
                restoreButton.setEnabled(true);
                eraseButton.setEnabled(false);
            }
            if (mode == 4) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                zoomLayout.setVisibility(View.VISIBLE);
                zoomLayout.startAnimation(scaleAnim);
                zoomButtonRel.startAnimation(scaleAnim);
                zoomButton.setEnabled(true);
                restoreButton.setEnabled(false);
            }
            if (mode == 3) {
                instrLayout.setVisibility(View.GONE);
                instr1Layout.clearAnimation();
                instr2Layout.clearAnimation();
                outsideCutLayout.clearAnimation();
                insideCutLayout.clearAnimation();
                colorLayout.setVisibility(View.VISIBLE);
                colorLayout.startAnimation(scaleAnim);
                eraseButtonRel.startAnimation(scaleAnim);
                eraseButton.setEnabled(true);
                lassoButton.setEnabled(false);
            }
            // Mode 5 shows the inside/outside cut instructions and hides the offset seek layout
            // and the zoom hint.
            if (mode == 5) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                instrLayout.setVisibility(View.VISIBLE);
                instr1Layout.startAnimation(scaleAnim);
                instr2Layout.startAnimation(scaleAnim);
                outsideCutLayout.startAnimation(scaleAnim);
                insideCutLayout.startAnimation(scaleAnim);
                offsetSeekbarLayout.setVisibility(View.GONE);

                zoomLayout.setVisibility(View.GONE);
                zoomButton.clearAnimation();
            }
        }
    }

    /**
     * Listener for history buttons.
     */
    class HistoryButtonsListener implements ImageEditView.UndoRedoListener {

        @Override
        public void onRedoChanged(boolean hasRedo, int redoAmount) {
            // The button ends up enabled exactly when hasRedo is true, and its text always shows
            // redoAmount.
            if (hasRedo) {
                updateHistoryButton(redoText, redoAmount,
                        redoButton, R.drawable.ic_redo, hasRedo);

            } else {
                updateHistoryButton(redoText, redoAmount,
                        redoButton, R.drawable.ic_redo, hasRedo);
            }
        }

        @Override
        public void onUndoChanged(boolean hasUndo, int undoAmount) {
            // The undo button is enabled exactly when hasUndo is true, and its text shows
            // undoAmount.
            if (hasUndo) {
                updateHistoryButton(undoText, undoAmount,
                        undoButton, R.drawable.ic_undo, hasUndo);
            } else {
                updateHistoryButton(undoText, undoAmount,
                        undoButton, R.drawable.ic_undo, hasUndo);
            }
        }

    }

    /**
     * Listener for offset seek bar.
     */
    class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (drawView != null) {
                // Progress is shifted by 150 so the offset can be negative: progress 225 gives 75
                // and progress 0 gives -150. selectTool adds 150 back when it syncs a bar to the
                // current offset.
                drawView.setOffset(progress - 150);
                drawView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    }


    /**
     * Listener for blur radius seek bar.
     */
    class BlurSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (drawView != null) {
                // Progress 0 gives blur radius 1, progress 9 gives 10.
                drawView.setBlurRadius(progress +1);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    }

    /**
     * Listener for radius seek bar.
     */
    class RadiusSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (drawView != null) {
                // Adding 2 keeps the brush radius at least 2; for example, progress 36 gives 38.
                drawView.setRadius(progress + 2);
                drawView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    }

    /**
     * Action listener used in tutorial mode.
     */
    class SimpleActionListener implements ImageEditView.EditActionListener {

        @Override
        public void onPanelVisibility(int action) {
            // The draw view may call this off the UI thread, so the visibility change is posted.
            getActivity().runOnUiThread(new SeekContainerSimpleRunnable(action));
        }

        @Override
        public void onMaskChanged(int action) {
            // Each finished mask action moves the tutorial to its next step through
            // ModeUiRunnable.
            updateModeUi(action);
        }

        /**
         * Shows or hides the seek bar container.
         */
        class SeekContainerSimpleRunnable implements Runnable {

            final int action;

            SeekContainerSimpleRunnable(int actionIn) {
                action = actionIn;
            }

            @Override
            public void run() {
                // Action 0 hides the seek container and action 1 shows it; any other value leaves
                // it unchanged.
                if (action == 0) {
                    seekContainer.setVisibility(View.GONE);

                }
                if (action == 1) {
                    seekContainer.setVisibility(View.VISIBLE);

                }
            }

        }

    }

    /**
     * Listener for action when started and ended.
     */
    class ModeActionListener implements ImageEditView.EditActionListener {

        @Override
        public void onPanelVisibility(int action) {
            // Same panel behavior as in tutorial mode: action 0 hides the seek container and 1
            // shows it, posted to the UI thread.
            getActivity().runOnUiThread(new SeekContainerRunnable(action));
        }

        @Override
        public void onMaskChanged(int action) {
            getActivity().runOnUiThread(new HideLassoRunnable(action));
        }

        class HideLassoRunnable implements Runnable {

            final int action;

            HideLassoRunnable(int actionIn) {
                action = actionIn;
            }

            @Override
            public void run() {
                // Only action 5 matters here; it hides the offset seek layout that the lasso tool
                // makes visible.
                if (action == 5) {
                    offsetSeekbarLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shows or hides the seek bar container.
         */
        class SeekContainerRunnable implements Runnable {

            final int action;

            SeekContainerRunnable(int actionIn) {
                action = actionIn;
            }

            @Override
            public void run() {
                if (action == 0) {
                    seekContainer.setVisibility(View.GONE);

                }
                if (action == 1) {
                    seekContainer.setVisibility(View.VISIBLE);

                }
            }

        }

    }

    /**
     * Implemented by whoever calls newInstance. Save calls onImageSaved, and exit or a failed
     * import calls onCancel, each followed by dismissing the fragment.
     */
    public interface Callback {

        /**
         * Invoked when image saved from the BlurImageFragment.
         *
         * @param bitmap   the edited bitmap.
         */
        void onImageSaved(Bitmap bitmap);

        /**
         * Invoked when the editing was cancelled.
         */
        void onCancel();

    }

    /**
     * Handles on click listener for exit dialog button.
     */
    class ExitClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (drawView != null) {
                // drawView is null when the user exits before the import has finished, so release
                // is skipped in that case.
                drawView.release();
            }
            callback.onCancel();
            dismissFragment();
        }

    }

    /**
     * Handles on click listener exit dialog button.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only closes the confirmation dialog; the editor stays open.
            dialog.cancel();
        }

    }

    /**
     * Must run after createView, because bindViews reads rootView. The array is created first
     * because bindViews writes into it. showTutorial is then read from the "needForTut"
     * preference, which defaults to false when absent.
     */
    protected void setupEditor() {

        toolButtonLayouts = new View[5];
        importFailed = false;
        showTutorial = false;
        scaleAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_anim);

        bindViews();

        prefs  = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        showTutorial = prefs.getBoolean("needForTut", false);

        DisplayMetrics dm = FbbApplication.getDisplayMetrics();
        // For example, a display 2160 px tall at a density of 3 leaves 2160 - 360 = 1800 px.
        availableHeight = dm.heightPixels - BitmapUtils.dpToPx(getActivity(), 120);
        screenWidth = dm.widthPixels;
        currentStep = 1;

        // Posted on mainLayout with a one-second delay, so the background image loads after setup
        // has returned.
        mainLayout.postDelayed(new ShowBackgroundRunnable(), 1000);

        // Tutorial mode starts with every tool, back and save disabled; ModeUiRunnable enables
        // tools one at a time as steps finish.
        if (showTutorial) {
            downButtonsLayout.setVisibility(View.VISIBLE);
            arrowUpLayout.setVisibility(View.VISIBLE);
            arrowUpLayout.startAnimation(scaleAnim);
            autoButton.setEnabled(false);
            eraseButton.setEnabled(false);
            restoreButton.setEnabled(false);
            lassoButton.setEnabled(false);
            zoomButton.setEnabled(false);
            backButton.setEnabled(false);
            saveButton.setEnabled(false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedBundle) {
        //Create dialog instance with proper style and theme
        Dialog dialog = new Dialog(getActivity(), getDialogTheme()) {
            @Override
            public void onBackPressed() {
                showExitDialog();
            }
        };

        // requestFeature has to be called before the dialog gets content, so it is done here,
        // right after creation.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to full screen once the dialog exists in onStart.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void selectTool(int id) {
        // Highlights the container whose id matches and clears the rest. It then shows the panel
        // for the tool and syncs its offset bar to the draw view offset plus 150, the inverse of
        // OffsetSeekListener. Needs drawView to be non-null, which onClick's guard ensures.
        for (int iCtr = 0; iCtr < toolButtonLayouts.length; iCtr++) {
            if (toolButtonLayouts[iCtr].getId() == id) {
                toolButtonLayouts[iCtr].setBackgroundColor(getActivity().getResources().getColor(R.color.primary_darkest));
            } else {
                toolButtonLayouts[iCtr].setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if (id == R.id.erase_btn_lay) {
            // When the value changes, setting the bar fires OffsetSeekListener, which writes the
            // same offset back to the draw view.
            offsetSeekBar.setProgress(drawView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.VISIBLE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.erase));
            headerDescription.setText(getResources().getString(R.string.eraseDescription));
        }

        if (id == R.id.auto_btn_lay) {
            autoOffsetSeekBar.setProgress(drawView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.GONE);
            thresholdSeekLayout.setVisibility(View.VISIBLE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.auto));
            headerDescription.setText(getResources().getString(R.string.autoDescription));
        }

        if (id == R.id.lasso_btn_lay) {
            lassoOffsetSeekBar.setProgress(drawView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.GONE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.VISIBLE);
            headerText.setText(getResources().getString(R.string.lasso));
            headerDescription.setText(getResources().getString(R.string.lassoDescription));
        }

        if (id == R.id.restore_btn_lay) {
            offsetSeekBar.setProgress(drawView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.VISIBLE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.restore));
            headerDescription.setText(getResources().getString(R.string.restoreDescription));
        }

        if (id == R.id.zoom_btn_lay) {
            offsetSeekLayout.setVisibility(View.GONE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.zoom));
            headerDescription.setText(getResources().getString(R.string.zoomDescription));
        }

        // The original-image overlay is visible only for the restore tool and hidden for every
        // other tool.
        if (id == R.id.restore_btn_lay)
            previewImage.setVisibility(View.VISIBLE);

        else
            previewImage.setVisibility(View.GONE);

        // For every tool except zoom, the container's current scaleX is passed to the draw view,
        // so edits made after a pinch zoom use that scale.
        if (id != R.id.zoom_btn_lay) {
            drawView.updateScale(mainLayout.getScaleX());
        }

    }

    @Override
    protected void loadData() {
        // Order matters: setupEditor must bind views and compute screenWidth and availableHeight
        // before importImage, because the worker reads those values.
        setupViews();
        onViewCreatedHook();
        setupEditor();
        importImage();
    }

    @Override
    public void onClick(View v) {

        // Only the back button works before the draw view is initialized
        if (drawView == null && v.getId() != R.id.btn_back) {
            Utils.showShortToast(getActivity(), getActivity().getResources().getString(R.string.import_img_warning));
            return;
        }

        switch (v.getId()) {
            case R.id.save_image_btn:
                // A null result from the draw view skips saving and leaves the editor open.
                resultBitmap = drawView.getFinalBitmap();

                if (resultBitmap != null) {
                    try {
                        int padding = BitmapUtils.dpToPx(getActivity(), 42);
                        // Undoes the import fitting. With imageWidth 1080, imageHeight 900 and 126
                        // px of padding, the bitmap is resized toward 1332x1152, 126 px is cropped
                        // from each side to give 1080x900, and createScaledBitmap forces exactly
                        // imageWidth x imageHeight whatever size the crop produced.
                        resultBitmap = BitmapUtils.resizeBitmap(resultBitmap, imageWidth + 2 * padding, imageHeight + 2
                                * padding);

                        resultBitmap = Bitmap.createBitmap(resultBitmap, padding, padding,
                                resultBitmap.getWidth() - 2 * padding,
                                resultBitmap.getHeight() - 2 * padding);
                        resultBitmap = Bitmap.createScaledBitmap(resultBitmap, imageWidth,
                                imageHeight, true);
                        if (drawView != null) {
                            drawView.release();
                        }
                        callback.onImageSaved(resultBitmap);
                        dismissFragment();
                    } catch (Exception e) {
                        // On an exception or error, the message is shown as a toast and the editor
                        // stays open without calling the callback.
                        e.printStackTrace();
                        Utils.showShortToast(getActivity(), "Exception : " + e.toString());

                    } catch (Error error) {
                        error.printStackTrace();
                        Utils.showShortToast(getActivity(), "Error : " + error.toString());
                    }

                }

                break;

            case R.id.btn_bg:
                openBackgroundPicker();
                break;

            case R.id.btn_back:
                showExitDialog();
                break;

            case R.id.btn_undo:
                // The progress dialog blocks input while UndoTask runs the undo on the UI thread
                // and dismisses the dialog after 500 ms.
                ProgressDialog undoProgress = ProgressDialog.show(getActivity(), "",
                        getString(R.string.undoing) + "...", true);
                undoProgress.setCancelable(false);
                new Thread(new UndoTask(undoProgress)).start();
                break;

            case R.id.btn_redo:
                ProgressDialog redoProgress = ProgressDialog.show(getActivity(), "",
                        getString(R.string.redoing) + "...", true);
                redoProgress.setCancelable(false);
                // Same flow as undo, using RedoTask.
                new Thread(new RedoTask(redoProgress)).start();
                break;

            case R.id.auto_btn:
            case R.id.auto_btn_rel:
                // Each tool case follows the same pattern: highlight with selectTool, enable
                // touch, remove any zoom touch listener from mainLayout, set the draw view mode
                // (auto 2, erase 1, lasso 3, restore 4) and redraw. In tutorial mode it also
                // replaces the hint text.
                selectTool(R.id.auto_btn_lay);
                drawView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                drawView.setMODE(2);
                drawView.invalidate();

                if (showTutorial) {
                    autoLayout.setVisibility(View.GONE);
                    autoLayout.clearAnimation();

                    descText.setText(getResources().getString(R.string.targate_drag));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnim);
                    instrLayout.setVisibility(View.GONE);
                    autoButtonRel.clearAnimation();
                }

                break;

            case R.id.erase_btn:
            case R.id.erase_btn_lay:
            case R.id.erase_btn_rel:
                selectTool(R.id.erase_btn_lay);
                drawView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                drawView.setMODE(1);
                drawView.invalidate();

                if (showTutorial) {

                    colorLayout.setVisibility(View.GONE);
                    colorLayout.clearAnimation();

                    descText.setText(getResources().getString(R.string.drag_color));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnim);
                    eraseButtonRel.clearAnimation();
                }

                break;

            case R.id.lasso_btn:
            case R.id.lasso_btn_rel:
                // Only the lasso tool makes this layout visible; action 5 from the draw view, or
                // tutorial mode 5, hides it again.
                offsetSeekbarLayout.setVisibility(View.VISIBLE);
                selectTool(R.id.lasso_btn_lay);
                drawView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                drawView.setMODE(3);
                drawView.invalidate();

                if (showTutorial) {

                    lassoLayout.setVisibility(View.GONE);
                    lassoLayout.clearAnimation();

                    descText.setText(getResources().getString(R.string.draw_lasso));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnim);
                    lassoButtonRel.clearAnimation();
                }

                break;

            case R.id.restore_btn:
            case R.id.restore_btn_rel:
                selectTool(R.id.restore_btn_lay);
                drawView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                drawView.setMODE(4);
                drawView.invalidate();

                if (showTutorial) {

                    bwLayout.setVisibility(View.GONE);
                    bwLayout.clearAnimation();

                    descText.setText(getResources().getString(R.string.drag_bw));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnim);
                    restoreButtonRel.clearAnimation();
                }

                break;

            case R.id.zoom_btn:
            case R.id.zoom_btn_lay:
            case R.id.zoom_btn_rel:

                // The draw view stops taking touches and a ZoomTouchListener on mainLayout handles
                // gestures instead. selectTool skips updateScale for zoom, and mode 0 is the same
                // idle mode set at setup.
                drawView.setTouchEnabled(false);
                mainLayout.setOnTouchListener(new ZoomTouchListener());
                selectTool(R.id.zoom_btn_lay);
                drawView.setMODE(0);
                drawView.invalidate();

                if (showTutorial) {

                    zoomLayout.setVisibility(View.GONE);
                    zoomLayout.clearAnimation();

                    descText.setText(getResources().getString(R.string.zoom_pinch));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnim);
                    zoomButtonRel.clearAnimation();
                }

                break;

            case R.id.rel_down:
                // Tapping the lower area calls setDownButtonsVisible with false.
                setDownButtonsVisible(false);
                break;

        }
    }
}
