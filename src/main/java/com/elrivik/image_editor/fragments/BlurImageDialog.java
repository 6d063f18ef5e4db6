/*
 * Shows a source bitmap in an alert dialog with a seek bar for the blur radius. When the user
 * releases the bar, the clamped radius is blurred off the main flow through ExecutorAsyncTask
 * while the hosting BaseActivity shows progress. The result replaces the preview and is kept in
 * blurredBitmap. OK hands that bitmap to the BlurCallback, or calls onNoResult if no blur has
 * finished, and Cancel just dismisses.
 */
package com.elrivik.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.elrivik.boilerplate.base.BaseActivity;
import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.util.ExecutorAsyncTask;
import com.elrivik.image_editor.font.BitmapBlur;
import com.elrivik.wasticker.R;

import java.util.concurrent.Executor;

public class BlurImageDialog extends BaseFragment {

    /**
     * Arguments are stored straight into fields rather than a Bundle. blurredBitmap starts null,
     * so pressing OK before any blur reports onNoResult.
     */
    public static BlurImageDialog newInstance(Bitmap sourceBitmap, BlurCallback callback) {
        BlurImageDialog fragment = new BlurImageDialog();
        fragment.callback = callback;
        fragment.sourceBitmap = sourceBitmap;
        fragment.blurredBitmap = null;
        return fragment;
    }

    Bitmap blurredBitmap;
    Bitmap sourceBitmap;
    BlurCallback callback;

    @Override

    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_simple_image_blur, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Blur Image")
                .setPositiveButton("OK", new PositiveClickListener())
                .setNegativeButton("Cancel", new NegativeClickListener());
        // The view is inflated with a null parent, and loadData runs before create, so the preview
        // and seek bar are wired before the dialog appears. setupViews does nothing here.
        createView(LayoutInflater.from(getActivity()), null);
        builder.setView(rootView);
        loadData();
        return builder.create();
    }

    class PositiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (blurredBitmap == null) {
                callback.onNoResult();
                return;
            } else {
                callback.onBlurred(blurredBitmap);
            }
        }
    }

    class NegativeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
        }
    }

    SeekBar seekBar;

    ImageView imageView;

    private void setupImageView() {
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        imageView.setImageBitmap(sourceBitmap);
    }

    private void setupSeekBar() {
        seekBar = (SeekBar) rootView.findViewById(R.id.sbBlurRadius);
        seekBar.setOnSeekBarChangeListener(new BlurSeekListener());
    }

    class BlurSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // Progress 0 becomes radius 1 and anything above 250 is capped, so 300 gives 250. The
            // blur runs only when the touch ends, not on each progress step.
            if (progress <= 0) progress = 1;
            if (progress > 250) progress = 250;
            blurImage(progress);
        }
    }

    /**
     * Each run blurs the original sourceBitmap rather than the last result, so radii do not stack.
     * The host activity must be a BaseActivity for the cast and progress calls.
     */
    protected void blurImage(final int radius) {
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.showProgress("Blurring Image", "Please wait...");
        new ExecutorAsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... strings) {
                return BitmapBlur.blurBitmap(sourceBitmap, radius);
            }

            @Override
            protected Executor getExecutor() {
                return ThreadPools.taskExecutor;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                activity.dismissProgress();
                // A null result leaves the previous blurred bitmap and preview in place; progress
                // is dismissed either way.
                if (result != null) {
                    blurredBitmap = result;
                    imageView.setImageBitmap(blurredBitmap);
                }
            }

        }.executeTask(new String[0]);
    }

    @Override
    protected void loadData() {
        setupViews();
        setupImageView();
        setupSeekBar();
    }

    public interface BlurCallback {
        void onBlurred(Bitmap processed);

        void onNoResult();
    }

}
