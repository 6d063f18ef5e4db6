/*
 * Shows a full-screen dialog in which the user edits a supplied bitmap in ImageEditView and gets
 * the edited bitmap back through EraseCallback. onCreateView calls loadData, which reads
 * preferences and screen size in setupDefaults and then runs ImageLoadTask on a worker thread.
 * That thread resizes the image, surrounds it with a transparent 42 dp border and dismisses a
 * progress dialog. The dismiss listener builds the editor in setupEditor and opens auto mode.
 * Saving reverses the border and scaling using the static imageWidth and imageHeight, masks the
 * result with workingBitmap and passes it to the callback. Worker threads hand every view change
 * to the UI thread with runOnUiThread.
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
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.editor.BitmapUtils;
import com.elrivik.editor.ImageEditView;
import com.elrivik.editor.ZoomTouchListener;
import com.elrivik.wasticker.R;

import java.io.File;
import java.util.Date;

/**
 * Create instances through newInstance, because sourceBitmap and callback are assigned only there
 * and the import and the exit paths dereference both.
 */
public class EraseImageFragment extends BaseFragment implements View.OnClickListener {

    private ImageEditView editView;
    private ImageButton eraseButton;
    private ImageButton autoButton;
    private ImageButton lassoButton;
    private ImageButton restoreButton;
    private ImageButton zoomButton;
    private View[] modeViews;
    private RelativeLayout lassoLayout;
    private RelativeLayout descLayout;
    private LinearLayout instrLayout;
    private RelativeLayout colorLayout;
    private RelativeLayout autoLayout;
    private RelativeLayout bwLayout;
    private RelativeLayout instr1Layout;
    private RelativeLayout instr2Layout;
    private RelativeLayout zoomLayout;
    private RelativeLayout seekContainer;
    private RelativeLayout mainLayout;
    /**
     * Static, so it is shared by every instance. The save handler sets it and onDestroyView clears
     * it.
     */
    public static Bitmap resultBitmap;
    /**
     * Mutable copy of the image taken after the first resize and before padding, so its size
     * equals imageWidth by imageHeight. addBorder draws it and the save handler uses it as the
     * mask source.
     */
    private Bitmap workingBitmap;
    /**
     * Replaced in place during import. It starts as the caller's bitmap, is then resized, is then
     * padded and is finally resized to the canvas. setupEditor hands the final form to editView.
     */
    private Bitmap sourceBitmap;
    private ImageView backgroundImage;
    private int screenWidth;
    /**
     * Set to null at the start of each import.
     */
    public static Uri pendingUri;
    /**
     * Written by the loader thread and read on the UI thread by ImportDismissListener once the
     * progress dialog closes.
     */
    private boolean importFailed;
    private ImageButton saveButton;
    private ImageButton backButton;
    private TextView descriptionText;
    private RelativeLayout arrowUpLayout;
    private LinearLayout thresholdSeekLayout;
    private LinearLayout offsetSeekLayout;
    private LinearLayout lassoCutLayout;
    private RelativeLayout insideCutLayout;
    private RelativeLayout outsideCutLayout;
    private SeekBar thresholdSeekBar;
    private SeekBar offsetSeekBar;
    private SeekBar offsetSeekBar1;
    private SeekBar offsetSeekBar2;
    private ImageView previewImage;
    private Animation scaleAnimation;
    private RelativeLayout offsetSeekbarLayout;
    private SeekBar radiusSeekBar;
    private View autoButtonRel;
    private View eraseButtonRel;
    private View restoreButtonRel;
    private View lassoButtonRel;
    private View zoomButtonRel;
    private RelativeLayout downLayout;
    private RelativeLayout downButtonsLayout;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private TextView headerText;
    private TextView undoText;
    private TextView redoText;
    private TextView headerDescriptionText;
    /**
     * Static value that setupDefaults resets to 1 each time the fragment is set up.
     */
    public static int scaleFactor = 1;
    /**
     * Static size of the image before the transparent border was added. Import writes it, and both
     * the save crop and addBorder read it.
     */
    public static int imageWidth;
    public static int imageHeight;
    SharedPreferences prefs;
    /**
     * Taken from the "needForTut" preference. It chooses the step-by-step tutorial UI and the
     * listener that editView reports to.
     */
    private boolean needTutorial;
    /**
     * Must be non-null. Save, exit confirmation and a failed import all call it.
     */
    EraseCallback callback;
    private ImageButton bgButton;
    /**
     * Screen height minus 120 dp, the space the image is fitted into alongside screenWidth.
     */
    private int canvasHeight;

    /**
     * onSave receives the masked bitmap at the recorded image size. onCancel is called when the
     * user confirms leaving or when the import fails.
     */
    public interface EraseCallback {

        public void onSave(Bitmap resultBitmap);

        public void onCancel();
    }

    /**
     * The bitmap is held by reference rather than copied here, and ImageLoadTask later replaces
     * the field with resized and padded versions.
     */
    public static EraseImageFragment newInstance(Bitmap sourceBitmap, EraseCallback callback) {
        EraseImageFragment frag = new EraseImageFragment();

        frag.callback = callback;

        frag.sourceBitmap = sourceBitmap;
        return frag;
    }

    /**
     * Expects modeViews to be allocated already, since it stores into indexes 0 to 4.
     * setupDefaults creates the array before calling this.
     */
    private void findViews() {
        arrowUpLayout = (RelativeLayout) rootView.findViewById(R.id.rel_arrow_up);

        autoLayout = (RelativeLayout) rootView.findViewById(R.id.rel_auto);

        colorLayout = (RelativeLayout) rootView.findViewById(R.id.rel_color);
        bwLayout = (RelativeLayout) rootView.findViewById(R.id.rel_bw);
        lassoLayout = (RelativeLayout) rootView.findViewById(R.id.rel_lasso);

        zoomLayout = (RelativeLayout) rootView.findViewById(R.id.rel_zoom);
        descLayout = (RelativeLayout) rootView.findViewById(R.id.rel_desc);
        instrLayout = (LinearLayout) rootView.findViewById(R.id.rel_instr);
        instr1Layout = (RelativeLayout) rootView.findViewById(R.id.rel_instr1);
        instr2Layout = (RelativeLayout) rootView.findViewById(R.id.rel_instr2);
        offsetSeekbarLayout = ((RelativeLayout) rootView.findViewById(R.id.offset_seekbar_lay));
        seekContainer = ((RelativeLayout) rootView.findViewById(R.id.rel_seek_container));

        autoButtonRel = rootView.findViewById(R.id.auto_btn_rel);
        eraseButtonRel = rootView.findViewById(R.id.erase_btn_rel);
        restoreButtonRel = rootView.findViewById(R.id.restore_btn_rel);
        lassoButtonRel = rootView.findViewById(R.id.lasso_btn_rel);
        zoomButtonRel = rootView.findViewById(R.id.zoom_btn_rel);

        headerText = (TextView) rootView.findViewById(R.id.headertext);
        headerDescriptionText = (TextView) rootView.findViewById(R.id.headerDescription);

        descriptionText = (TextView) rootView.findViewById(R.id.txt_desc);

        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_rel);
        thresholdSeekLayout = (LinearLayout) rootView.findViewById(R.id.lay_threshold_seek);
        offsetSeekLayout = (LinearLayout) rootView.findViewById(R.id.lay_offset_seek);
        lassoCutLayout = (LinearLayout) rootView.findViewById(R.id.lay_lasso_cut);
        insideCutLayout = (RelativeLayout) rootView.findViewById(R.id.inside_cut_lay);
        outsideCutLayout = (RelativeLayout) rootView.findViewById(R.id.outside_cut_lay);
        undoButton = (ImageButton) rootView.findViewById(R.id.btn_undo);
        redoButton = (ImageButton) rootView.findViewById(R.id.btn_redo);
        downButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.rel_down_btns);
        downLayout = (RelativeLayout) rootView.findViewById(R.id.rel_down);
        autoButton = (ImageButton) rootView.findViewById(R.id.auto_btn);
        eraseButton = (ImageButton) rootView.findViewById(R.id.erase_btn);
        restoreButton = (ImageButton) rootView.findViewById(R.id.restore_btn);
        lassoButton = (ImageButton) rootView.findViewById(R.id.lasso_btn);
        zoomButton = (ImageButton) rootView.findViewById(R.id.zoom_btn);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        saveButton = (ImageButton) rootView.findViewById(R.id.save_image_btn);
        bgButton = (ImageButton) rootView.findViewById(R.id.btn_bg);

        backgroundImage = (ImageView) rootView.findViewById(R.id.tbg_img);

        undoText = (TextView) rootView.findViewById(R.id.txt_undo);
        redoText = (TextView) rootView.findViewById(R.id.txt_redo);

        downLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        // Both stay disabled until editView reports undo or redo state through
        // UndoRedoChangeListener.
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        saveButton.setOnClickListener(this);
        bgButton.setOnClickListener(this);
        eraseButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        lassoButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        // The grandparent container of each mode button also gets this listener, which is why
        // onClick accepts three ids per mode.
        zoomButton.setOnClickListener(this);

        ((View) eraseButton.getParent().getParent()).setOnClickListener(this);
        ((View) autoButton.getParent().getParent()).setOnClickListener(this);
        ((View) lassoButton.getParent().getParent()).setOnClickListener(this);
        ((View) restoreButton.getParent().getParent()).setOnClickListener(this);
        ((View) zoomButton.getParent().getParent()).setOnClickListener(this);
        insideCutLayout.setOnClickListener(this);
        outsideCutLayout.setOnClickListener(this);

        // Array order is auto, erase, restore, lasso, zoom. highlightMode matches entries by view
        // id, not by index.
        modeViews[0] = rootView.findViewById(R.id.auto_btn_lay);
        modeViews[1] = rootView.findViewById(R.id.erase_btn_lay);
        modeViews[2] = rootView.findViewById(R.id.restore_btn_lay);
        modeViews[3] = rootView.findViewById(R.id.lasso_btn_lay);
        modeViews[4] = rootView.findViewById(R.id.zoom_btn_lay);

        offsetSeekBar = (SeekBar) rootView.findViewById(R.id.offset_seekbar);
        offsetSeekBar1 = (SeekBar) rootView.findViewById(R.id.offset_seekbar1);
        offsetSeekBar2 = (SeekBar) rootView.findViewById(R.id.offset_seekbar2);
        // One listener instance serves all three offset bars, so whichever bar is moved sets the
        // same editView offset.
        SeekBar.OnSeekBarChangeListener listener = new OffsetListener();
        offsetSeekBar.setOnSeekBarChangeListener(listener);
        offsetSeekBar1.setOnSeekBarChangeListener(listener);
        offsetSeekBar2.setOnSeekBarChangeListener(listener);

        radiusSeekBar = (SeekBar) rootView.findViewById(R.id.radius_seekbar);
        radiusSeekBar.setOnSeekBarChangeListener(new RadiusListener());

        thresholdSeekBar = (SeekBar) rootView.findViewById(R.id.threshold_seekbar);
        thresholdSeekBar.setOnSeekBarChangeListener(new ThresholdListener());
    }

    /**
     * editView exists only after a successful import, so until then every click except back shows
     * a warning toast and does nothing else.
     */
    @Override
    public void onClick(View v) {
        if (editView == null && v.getId() != R.id.btn_back) {
            Utils.showShortToast(getActivity(), getActivity().getResources().getString(R.string.import_img_warning));
            return;
        }
        switch (v.getId()) {
            case R.id.btn_bg:
                onBackgroundClick();
                break;

            case R.id.rel_down:
                onDownClick(false);
                break;

            case R.id.btn_back:
                showExitDialog();
                break;

            // Both cut choices show the offset bar again and stop the tutorial pulse on the two
            // choices. They differ only in the flag passed to setInsideCut.
            case R.id.inside_cut_lay:
                offsetSeekbarLayout.setVisibility(View.VISIBLE);
                editView.setInsideCut(true);
                insideCutLayout.clearAnimation();
                outsideCutLayout.clearAnimation();
                break;

            case R.id.outside_cut_lay:
                offsetSeekbarLayout.setVisibility(View.VISIBLE);
                editView.setInsideCut(false);
                insideCutLayout.clearAnimation();
                outsideCutLayout.clearAnimation();
                break;

            // Mode numbers passed to setMODE are 0 for zoom, 1 for erase, 2 for auto, 3 for lasso
            // and 4 for restore. ModeUiTask reads the same numbers back from editView.
            case R.id.lasso_btn:
            case R.id.lasso_btn_lay:
            case R.id.lasso_btn_rel:
                offsetSeekbarLayout.setVisibility(View.VISIBLE);
                highlightMode(R.id.lasso_btn_lay);
                editView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                editView.setMODE(3);
                editView.invalidate();
                // In the tutorial, picking the highlighted mode hides its hint, shows the matching
                // instruction text and stops the button's pulse animation.
                if (needTutorial) {
                    lassoLayout.setVisibility(View.GONE);
                    lassoLayout.clearAnimation();
                    descriptionText.setText(getResources().getString(R.string.draw_lasso));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnimation);
                    lassoButtonRel.clearAnimation();
                }

                break;

            case R.id.auto_btn:
            case R.id.auto_btn_lay:
            case R.id.auto_btn_rel:
                highlightMode(R.id.auto_btn_lay);
                editView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                editView.setMODE(2);
                editView.invalidate();
                if (needTutorial) {
                    autoLayout.setVisibility(View.GONE);
                    autoLayout.clearAnimation();
                    descriptionText.setText(getResources().getString(R.string.targate_drag));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnimation);
                    instrLayout.setVisibility(View.GONE);
                    autoButtonRel.clearAnimation();
                }

                break;

            // Zoom is the only mode that turns off editView's touch handling and gives mainLayout
            // a ZoomTouchListener. Every other mode removes that listener again by setting it to
            // null.
            case R.id.zoom_btn:
            case R.id.zoom_btn_lay:
            case R.id.zoom_btn_rel:
                editView.setTouchEnabled(false);
                mainLayout.setOnTouchListener(new ZoomTouchListener());
                highlightMode(R.id.zoom_btn_lay);
                editView.setMODE(0);
                editView.invalidate();
                if (needTutorial) {
                    zoomLayout.setVisibility(View.GONE);
                    zoomLayout.clearAnimation();
                    descriptionText.setText(getResources().getString(R.string.zoom_pinch));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnimation);
                    zoomButtonRel.clearAnimation();
                }
                break;

            case R.id.restore_btn:
            case R.id.restore_btn_lay:
            case R.id.restore_btn_rel:
                highlightMode(R.id.restore_btn_lay);
                editView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                editView.setMODE(4);
                editView.invalidate();
                if (needTutorial) {
                    bwLayout.setVisibility(View.GONE);
                    bwLayout.clearAnimation();
                    descriptionText.setText(getResources().getString(R.string.drag_bw));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnimation);
                    restoreButtonRel.clearAnimation();
                }
                break;

            case R.id.erase_btn:
            case R.id.erase_btn_lay:
            case R.id.erase_btn_rel:
                highlightMode(R.id.erase_btn_lay);
                editView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                editView.setMODE(1);
                editView.invalidate();
                if (needTutorial) {
                    colorLayout.setVisibility(View.GONE);
                    colorLayout.clearAnimation();
                    descriptionText.setText(getResources().getString(R.string.drag_color));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnimation);
                    eraseButtonRel.clearAnimation();
                }
                break;

            case R.id.save_image_btn:
                // When getFinalBitmap returns null, nothing is saved and the dialog stays open.
                EraseImageFragment.resultBitmap = editView.getFinalBitmap();
                if (EraseImageFragment.resultBitmap != null) {
                    try {

                        // padding is the transparent margin, in pixels, that ImageLoadTask added
                        // on every side at import; the same 42 dp must be used here or the crop
                        // below cuts into the image or leaves a border.
                        int padding = BitmapUtils.dpToPx(getActivity(), 42);

                        // Strip the transparent padding that was added around the image on import
                        resultBitmap = BitmapUtils.resizeBitmap(EraseImageFragment.resultBitmap, EraseImageFragment.imageWidth + padding + padding, EraseImageFragment.imageHeight + padding + padding);

                        // Cuts padding from each edge, so the bitmap must be wider and taller
                        // than 2*padding; after the resize above it is exactly imageWidth by
                        // imageHeight, e.g. 500x400 image with padding=126 gives a 752x652 bitmap
                        // cropped back to 500x400.
                        resultBitmap = Bitmap.createBitmap(resultBitmap, padding, padding, resultBitmap.getWidth() - (padding + padding), resultBitmap.getHeight() - (padding + padding));

                        // Makes the output exactly the recorded image size, which is also the size
                        // of workingBitmap used as the mask below.
                        resultBitmap = Bitmap.createScaledBitmap(resultBitmap, EraseImageFragment.imageWidth, EraseImageFragment.imageHeight, true);

                        // workingBitmap holds the unpadded image at imageWidth by imageHeight, so
                        // both arguments have matching dimensions here.
                        resultBitmap = BitmapUtils.applyMask(workingBitmap, resultBitmap);

                        File folder = FileSystem.getRootDirectory();
                        folder.mkdirs();
                        Date date = new Date();
                        File imagePath = new File(folder, "test_" + date.getTime() + ".png");

                        // The callback runs before dismiss, so the receiver gets the bitmap while
                        // this dialog is still attached.
                        callback.onSave(resultBitmap);

                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showShortToast(getActivity(), "Exception : " + e.toString());
                    } catch (Error er) {
                        er.printStackTrace();
                        Utils.showShortToast(getActivity(), "Error : " + er.toString());
                    }

                }
                break;

            case R.id.btn_undo:
                // The dialog cannot be cancelled, and UndoTask dismisses it after posting the undo
                // to the UI thread.
                ProgressDialog undoProgDialog = ProgressDialog.show(getActivity(), "", getString(R.string.undoing) + "...", true);
                undoProgDialog.setCancelable(false);
                new Thread(new UndoTask(undoProgDialog)).start();
                break;

            case R.id.btn_redo:
                ProgressDialog redoProgDialog = ProgressDialog.show(getActivity(), "", getString(R.string.redoing) + "...", true);
                redoProgDialog.setCancelable(false);
                new Thread(new RedoTask(redoProgDialog)).start();
                break;
        }
    }

    /**
     * The threshold is applied only when the drag ends, as progress plus 10. The default progress
     * of 20 set in setupEditor gives a threshold of 30.
     */
    class ThresholdListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if (editView != null) {
                int progress = seekBar.getProgress();
                editView.setThreshold(progress + 10);
                editView.applyThreshold();
            }
        }
    }

    /**
     * Radius follows the bar live, as progress plus 2. The default progress of 18 gives a radius
     * of 20.
     */
    class RadiusListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
            if (editView != null) {
                int progress = seekBar.getProgress();
                editView.setRadius(progress + 2);
                editView.invalidate();
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Offset is progress minus 150, so it can be negative. The default progress of 225 gives an
     * offset of 75, and highlightMode reverses this by adding 150.
     */
    class OffsetListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
            if (editView != null) {
                int progress = seekBar.getProgress();
                editView.setOffset(progress - 150);
                editView.invalidate();
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private void onBackgroundClick() {

    }

    private void onDownClick(boolean fromMulti) {

    }

    /**
     * The "yes" label sits on the negative button and leaves the editor. The "no" label sits on
     * the positive button and only closes the alert.
     */
    private void showExitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.exit_cut_page))
                .setNegativeButton(getResources().getString(R.string.yes), new ExitConfirmListener())
                .setPositiveButton(getResources().getString(R.string.no), new CancelClickListener()).create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }

    class CancelClickListener implements Dialog.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
        }
    }

    /**
     * Confirming the exit reports cancellation to the caller and then closes this dialog.
     */
    class ExitConfirmListener implements Dialog.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            callback.onCancel();
            dismiss();
        }
    }

    /**
     * Clears the failure flag before the worker starts. The dismiss listener registered here is
     * what continues the flow to setupEditor or to cancellation once the worker closes the dialog.
     */
    private void startImport() {
        pendingUri = null;
        importFailed = false;

        ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.importing_image), true);
        progressDialog.setCancelable(false);
        Thread importThread = new Thread(new ImageLoadTask(progressDialog));
        importThread.start();
        progressDialog.setOnDismissListener(new ImportDismissListener());
    }

    /**
     * Runs after the loader dismisses the progress dialog. On failure it toasts, calls onCancel
     * and closes. Otherwise it builds the editor and then opens auto mode.
     */
    class ImportDismissListener implements Dialog.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (importFailed) {
                Utils.showShortToast(getActivity(), getResources().getString(R.string.import_error));
                callback.onCancel();
                dismiss();
            } else {
                setupEditor();
                getActivity().runOnUiThread(new OpenEditorTask());
            }
        }

        /**
         * Calls onClick with autoButton directly. This bypasses the button's enabled state, so
         * auto mode starts even when the tutorial has disabled every button.
         */
        class OpenEditorTask implements Runnable {

            @Override
            public void run() {
                onClick(autoButton);
            }
        }
    }

    /**
     * Used when the tutorial is on. Panel events toggle the seek bar container, and mask changes
     * advance the tutorial through ModeUiTask.
     */
    class PanelActionListener implements ImageEditView.EditActionListener {

        @Override
        public void onPanelVisibility(int mode) {
            getActivity().runOnUiThread(new PanelTask(mode));
        }

        @Override
        public void onMaskChanged(int mode) {
            postModeUi(mode);
        }

        class PanelTask implements Runnable {

            final int mode;

            PanelTask(int mode) {
                this.mode = mode;
            }

            @Override
            public void run() {
                // Mode 0 hides the container and mode 1 shows it. Any other value leaves it as it
                // is.
                if (mode == 0) {
                    seekContainer.setVisibility(View.GONE);
                }
                if (mode == 1) {
                    seekContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Used outside the tutorial. Panel events behave as in PanelActionListener, but a mask change
     * only matters for mode 5, which hides the offset bar.
     */
    class ModeActionListener implements ImageEditView.EditActionListener {

        @Override
        public void onPanelVisibility(int mode) {
            getActivity().runOnUiThread(new PanelVisibilityTask(mode));
        }

        @Override
        public void onMaskChanged(int mode) {
            getActivity().runOnUiThread(new HideMaskTask(mode));
        }

        class PanelVisibilityTask implements Runnable {

            final int mode;

            PanelVisibilityTask(int mode) {
                this.mode = mode;
            }

            @Override
            public void run() {
                if (mode == 0) {
                    seekContainer.setVisibility(View.GONE);
                }
                if (mode == 1) {
                    seekContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        class HideMaskTask implements Runnable {

            final int mode;

            HideMaskTask(int mode) {
                this.mode = mode;
            }

            @Override
            public void run() {
                if (mode == 5) {
                    offsetSeekbarLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Both branches forward the same arguments, so each report refreshes the icon, enabled state
     * and counter of the matching button.
     */
    class UndoRedoChangeListener implements ImageEditView.UndoRedoListener {
        @Override
        public void onRedoChanged(boolean enable, int count) {
            if (enable) {
                updateButtonAsync(redoText, count, redoButton, R.drawable.ic_redo, enable);
            } else {
                updateButtonAsync(redoText, count, redoButton, R.drawable.ic_redo, enable);

            }
        }

        @Override
        public void onUndoChanged(boolean enable, int count) {
            if (enable) {
                updateButtonAsync(undoText, count, undoButton, R.drawable.ic_undo, enable);

            } else {
                updateButtonAsync(undoText, count, undoButton, R.drawable.ic_undo, enable);
            }
        }
    }

    /**
     * Callable from any thread, because the view changes are posted to the UI thread.
     */
    public void updateButtonAsync(TextView tv, int count, ImageView v, int resId,
                                  boolean enabled) {
        getActivity().runOnUiThread(new ButtonUpdateTask(v, resId, enabled, tv, count));
    }

    class ButtonUpdateTask implements Runnable {

        final ImageView v;
        final int resId;
        final boolean enabled;
        final TextView tv;
        final int count;

        ButtonUpdateTask(ImageView v, int resId, boolean enabled, TextView tv, int count) {
            this.v = v;
            this.resId = resId;
            this.enabled = enabled;
            this.tv = tv;
            this.count = count;
        }

        @Override
        public void run() {
            // The icon is reset on every update whether the button is enabled or not, and the
            // counter shows the count as given.
            v.setBackgroundResource(resId);
            v.setEnabled(enabled);
            tv.setText(String.valueOf(count));
        }
    }

    /**
     * Runs on a worker thread. It fits the image to the canvas, records its size, adds the
     * transparent border, fits again, and always ends by dismissing the dialog.
     */
    class ImageLoadTask implements Runnable {

        final ProgressDialog progressDialog;

        ImageLoadTask(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {

                // Resizes when the image is larger than the canvas in either dimension or smaller
                // in both. With a 1080 by 1800 canvas, 2000 by 1000 and 800 by 1000 are both
                // resized, while 1080 by 900 is left as is.
                if (!needTutorial) {
                    Log.i("texting", sourceBitmap.getWidth() + " " + screenWidth + " Resizing Image " + ((sourceBitmap.getWidth() > screenWidth) || (sourceBitmap.getHeight() > canvasHeight)) + " " + sourceBitmap.getHeight() + " " + canvasHeight);
                    if ((sourceBitmap.getWidth() > screenWidth) || (sourceBitmap.getHeight() > canvasHeight) || (sourceBitmap.getWidth() < screenWidth && sourceBitmap.getHeight() < canvasHeight)) {
                        sourceBitmap = BitmapUtils.resizeBitmap(sourceBitmap, screenWidth, canvasHeight);
                    }
                }

                // Also guards against the resize result being null, which marks the import as
                // failed.
                if (sourceBitmap == null) {
                    importFailed = true;
                } else {
                    // Taken before padding, so the mask and the preview use the image without its
                    // border.
                    workingBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
                    int padding = BitmapUtils.dpToPx(getActivity(), 42);
                    // Recorded before padding, so imageWidth and imageHeight are the image's own
                    // size and exclude the 2*padding border.
                    imageWidth = sourceBitmap.getWidth();
                    imageHeight = sourceBitmap.getHeight();

                    // Surround the image with a transparent border of padding pixels
                    Bitmap bmOverlay = Bitmap.createBitmap(sourceBitmap.getWidth() + padding + padding, sourceBitmap.getHeight() + padding + padding, sourceBitmap.getConfig());
                    Canvas canvas = new Canvas(bmOverlay);
                    canvas.drawColor(Color.TRANSPARENT);
                    canvas.drawBitmap(sourceBitmap, padding, padding, null);
                    sourceBitmap = bmOverlay;

                    // Same fitting rule applied to the padded bitmap. editView therefore works on
                    // a canvas-sized bitmap, and the save handler first resizes back to imageWidth
                    // plus twice the padding before cropping.
                    if ((sourceBitmap.getWidth() > screenWidth) || (sourceBitmap.getHeight() > canvasHeight) || (sourceBitmap.getWidth() < screenWidth && sourceBitmap.getHeight() < canvasHeight)) {
                        sourceBitmap = BitmapUtils.resizeBitmap(sourceBitmap, screenWidth, canvasHeight);
                    }

                }
                // Keeps the progress dialog on screen for at least one second on the success path.
                Thread.sleep(1000);
            } catch (Throwable t) {
                t.printStackTrace();
                importFailed = true;
                progressDialog.dismiss();
            }
            // Dismissing the dialog triggers ImportDismissListener, which by then sees the final
            // importFailed value and the final sourceBitmap.
            progressDialog.dismiss();
        }
    }

    /**
     * Posts the redo to the UI thread and waits 500 ms before dismissing, so the progress dialog
     * stays visible briefly. The redo can still be running when the dialog closes.
     */
    class RedoTask implements Runnable {
        final ProgressDialog pd;

        RedoTask(ProgressDialog pd) {
            this.pd = pd;
        }

        public void run() {
            try {
                getActivity().runOnUiThread(new ResultRedoTask());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pd.dismiss();
        }

        /**
         * editView is touched only on the UI thread, here through runOnUiThread from RedoTask.
         */
        class ResultRedoTask implements Runnable {

            public void run() {
                editView.redo();
            }
        }
    }

    /**
     * Mirrors RedoTask: the undo runs on the UI thread and the dialog closes after 500 ms.
     */
    class UndoTask implements Runnable {

        final ProgressDialog pd;

        UndoTask(ProgressDialog pd) {
            this.pd = pd;
        }

        public void run() {
            try {
                getActivity().runOnUiThread(new ResultUndoTask());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pd.dismiss();
        }

        class ResultUndoTask implements Runnable {

            public void run() {
                editView.undo();
            }
        }
    }

    /**
     * Advances the tutorial from the mode editView reports. Auto (2) leads to lasso, lasso (3) to
     * erase, erase (1) to restore and restore (4) to zoom. Each step enables the next button and
     * disables the finished one, and mode 5 shows the inside and outside cut choices.
     */
    class ModeUiTask implements Runnable {
        final int mode;

        ModeUiTask(int mode) {
            this.mode = mode;
        }

        public void run() {
            if (mode == 2) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                lassoLayout.setVisibility(View.VISIBLE);
                lassoLayout.startAnimation(scaleAnimation);
                lassoButtonRel.startAnimation(scaleAnimation);
                lassoButton.setEnabled(true);
                autoButton.setEnabled(false);
            }
            if (mode == 1) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                bwLayout.setVisibility(View.VISIBLE);
                bwLayout.startAnimation(scaleAnimation);
                restoreButtonRel.startAnimation(scaleAnimation);
                restoreButton.setEnabled(true);
                eraseButton.setEnabled(false);
            }
            if (mode == 4) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                zoomLayout.setVisibility(View.VISIBLE);
                zoomLayout.startAnimation(scaleAnimation);
                zoomButtonRel.startAnimation(scaleAnimation);
                zoomButton.setEnabled(true);
                restoreButton.setEnabled(false);
            }
            // Besides enabling erase, this hides the cut instructions and stops their animations,
            // which mode 5 started.
            if (mode == 3) {
                instrLayout.setVisibility(View.GONE);
                instr1Layout.clearAnimation();
                instr2Layout.clearAnimation();
                outsideCutLayout.clearAnimation();
                insideCutLayout.clearAnimation();
                colorLayout.setVisibility(View.VISIBLE);
                colorLayout.startAnimation(scaleAnimation);
                eraseButtonRel.startAnimation(scaleAnimation);
                eraseButton.setEnabled(true);
                lassoButton.setEnabled(false);
            }
            if (mode == 5) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                instrLayout.setVisibility(View.VISIBLE);
                instr1Layout.startAnimation(scaleAnimation);
                instr2Layout.startAnimation(scaleAnimation);
                outsideCutLayout.startAnimation(scaleAnimation);
                insideCutLayout.startAnimation(scaleAnimation);
                offsetSeekbarLayout.setVisibility(View.GONE);
                zoomLayout.setVisibility(View.GONE);
                zoomButton.clearAnimation();
            }
        }
    }

    /**
     * Safe to call from editView's callback thread, because the views are changed only inside the
     * posted task.
     */
    private void postModeUi(int mode) {
        getActivity().runOnUiThread(new ModeUiTask(mode));
    }

    /**
     * Must run only after a successful import, because it wraps the final sourceBitmap.
     * setProgress fires the radius and offset listeners only when the value differs from the
     * current progress, while the threshold is applied only on a drag stop.
     */
    private void setupEditor() {
        editView = new ImageEditView(getActivity());
        previewImage = new ImageView(getActivity());
        editView.setImageBitmap(sourceBitmap);
        previewImage.setImageBitmap(addBorder(sourceBitmap));
        editView.setTouchEnabled(false);
        editView.setMODE(0);
        editView.invalidate();

        offsetSeekBar.setProgress(225);
        radiusSeekBar.setProgress(18);
        thresholdSeekBar.setProgress(20);

        RelativeLayout parentLayout = (RelativeLayout) rootView.findViewById(R.id.main_rel_parent);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parentLayout.getLayoutParams();

        // Clears views from any earlier setup and resets the container scale. highlightMode later
        // passes this scale to editView.
        mainLayout.removeAllViews();
        mainLayout.setScaleX(1);
        mainLayout.setScaleY(1);

        // The preview is added first so that editView draws above it.
        mainLayout.addView(previewImage);
        mainLayout.addView(editView);

        // Setting the same parameters again requests a new layout of the parent.
        parentLayout.setLayoutParams(params);
        editView.invalidate();

        // The preview stays hidden until restore mode, as controlled by highlightMode.
        previewImage.setVisibility(View.GONE);

        editView.setUndoRedoListener(new UndoRedoChangeListener());

        if (needTutorial) {
            editView.setActionListener(new PanelActionListener());
        } else {
            editView.setActionListener(new ModeActionListener());
        }
    }

    /**
     * bgBitmap supplies only the bitmap config. The overlay is rebuilt from workingBitmap at
     * unpadded size plus padding and then fitted to the canvas the same way as editView's bitmap,
     * so the two line up.
     */
    public Bitmap addBorder(Bitmap bgBitmap) {

        int padding = BitmapUtils.dpToPx(getActivity(), 42);
        Paint borderPaint = new Paint();
        // Translucent green fill over the image area, leaving the padding margin transparent.
        borderPaint.setColor(Color.GREEN);

        // Alpha 80 out of 255 keeps the green tint translucent over the image.
        borderPaint.setAlpha(80);

        Bitmap bmOverlay = Bitmap.createBitmap(imageWidth + padding + padding, imageHeight + padding + padding, bgBitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(workingBitmap, padding, padding, null);

        // Covers exactly the image area. With imageWidth 500 and padding 126, the rectangle spans
        // x from 126 to 626.
        canvas.drawRect(padding, padding, imageWidth + padding, imageHeight + padding, borderPaint);

        bmOverlay = BitmapUtils.resizeBitmap(bmOverlay, screenWidth, canvasHeight);

        return bmOverlay;
    }

    /**
     * Drops the bitmap references and closes editView's progress dialog if it is still showing
     * while the activity is alive. Any exception, including one from super.onDestroyView, is
     * caught and printed.
     */
    @Override
    public void onDestroyView() {

        try {
            if (sourceBitmap != null) {
                sourceBitmap = null;
            }
            if (resultBitmap != null) {
                resultBitmap = null;
            }
            if (!isActivityGone()) {
                if (editView != null) {
                    if (editView.progressDialog != null) {
                        if (editView.progressDialog.isShowing())
                            editView.progressDialog.dismiss();
                    }
                }
            }
            super.onDestroyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted one second after setup, it loads the tbg drawable scaled to the screen width and
     * canvas height into the background image.
     */
    class BackgroundLoader implements Runnable {

        @Override
        public void run() {
            backgroundImage.setImageBitmap(BitmapUtils.loadScaledResource(getActivity(), R.drawable.tbg, screenWidth, canvasHeight));
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_erase_image, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {

    }

    /**
     * Order matters here. modeViews and scaleAnimation must exist before findViews and the
     * tutorial animations, and screenWidth and canvasHeight must be set before startImport, since
     * the loader reads them. For example, a 2340 px high screen at density 3 gives 2340 minus 360,
     * which is 1980.
     */
    protected void setupDefaults() {
        modeViews = new View[5];
        importFailed = false;
        needTutorial = false;

        scaleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_anim);

        findViews();
        prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Replaces the earlier false with the stored preference, which also defaults to false.
        needTutorial = prefs.getBoolean("needForTut", false);

        DisplayMetrics dp = FbbApplication.getDisplayMetrics();
        int height = dp.heightPixels;
        screenWidth = dp.widthPixels;
        canvasHeight = height - BitmapUtils.dpToPx(getActivity(), 120);

        EraseImageFragment.scaleFactor = 1;

        mainLayout.postDelayed(new BackgroundLoader(), 1000);

        // The tutorial starts with every button disabled. ModeUiTask enables them one at a time as
        // editView reports each finished step.
        if (needTutorial) {
            downButtonsLayout.setVisibility(View.VISIBLE);
            arrowUpLayout.setVisibility(View.VISIBLE);
            arrowUpLayout.startAnimation(scaleAnimation);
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
    protected void onViewCreatedHook() {

    }

    /**
     * Sends the system back key to the exit confirmation instead of closing the dialog directly.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                showExitDialog();
            }
        };
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return d;
    }

    /**
     * Stretches the dialog window to fill the screen after the dialog exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * loadData starts the import here, so the worker thread begins before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createView(inflater, container);
        loadData();
        return rootView;
    }

    /**
     * Must run setupDefaults before startImport, because the import depends on the views, the
     * preferences and the screen size it sets up.
     */
    @Override
    protected void loadData() {
        setupViews();
        onViewCreatedHook();
        setupDefaults();

        startImport();
    }

    /**
     * Colours the entry whose id matches and clears the rest. It then shows only the panel that
     * belongs to the mode and syncs that mode's bar from editView's offset, so an offset of 75
     * becomes progress 225.
     */
    public void highlightMode(int id) {

        for (int i = 0; i < modeViews.length; i++) {
            if (modeViews[i].getId() == id) {
                int color = getActivity().getResources().getColor(R.color.primary_darkest);
                modeViews[i].setBackgroundColor(color);
            } else {
                modeViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if (id == R.id.erase_btn_lay) {
            offsetSeekBar.setProgress(editView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.VISIBLE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.erase));
            headerDescriptionText.setText(getResources().getString(R.string.eraseDescription));
        }

        if (id == R.id.auto_btn_lay) {
            offsetSeekBar1.setProgress(editView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.GONE);
            thresholdSeekLayout.setVisibility(View.VISIBLE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.auto));
            headerDescriptionText.setText(getResources().getString(R.string.autoDescription));
        }

        if (id == R.id.lasso_btn_lay) {
            offsetSeekBar2.setProgress(editView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.GONE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.VISIBLE);
            headerText.setText(getResources().getString(R.string.lasso));
            headerDescriptionText.setText(getResources().getString(R.string.lassoDescription));
        }

        if (id == R.id.restore_btn_lay) {
            offsetSeekBar.setProgress(editView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.VISIBLE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.restore));
            headerDescriptionText.setText(getResources().getString(R.string.restoreDescription));
        }

        if (id == R.id.zoom_btn_lay) {
            offsetSeekLayout.setVisibility(View.GONE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.zoom));
            headerDescriptionText.setText(getResources().getString(R.string.zoomDescription));

        }

        // The green preview appears only in restore mode and is hidden in every other mode.
        if (id == R.id.restore_btn_lay) {
            previewImage.setVisibility(View.VISIBLE);
        } else {
            previewImage.setVisibility(View.GONE);
        }

        // Zoom mode skips updateScale. Every other mode passes the container's current X scale to
        // editView.
        if (id != R.id.zoom_btn_lay)
            editView.updateScale(mainLayout.getScaleX());
    }
}
