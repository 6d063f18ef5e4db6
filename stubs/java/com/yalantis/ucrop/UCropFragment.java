/*
 * Stand-in for uCrop's UCropFragment (com.yalantis:ucrop) in the fork the app uses, where the crop
 * screen is a full-screen DialogFragment made by newInstance(options Bundle, callback). It shows the
 * source image under a crop frame of the chosen aspect ratio (the image can be dragged, and pinched
 * when the aspect-ratio tab allows SCALE), crops the source to the frame, writes the output Uri in
 * the chosen format and reports through UCropFragmentCallback. Rotation is not offered.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class UCropFragment extends DialogFragment {

    public static final int SCALE = 1;
    public static final int ALL = 3;

    public static final int DEFAULT_COMPRESS_QUALITY = 90;
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * Longest side the source is decoded at.
     */
    private static final int MAX_BITMAP_SIZE = 2048;

    private static final int COLOR_BACKGROUND = 0xFF212121;
    private static final int COLOR_SELECTED = 0xFF25D366;

    private UCropFragmentCallback callback;

    private Bitmap sourceBitmap;
    private CropView cropView;
    private ArrayList<AspectRatio> aspectRatios;
    private ArrayList<TextView> aspectRatioViews = new ArrayList<>();
    private int selectedAspectRatio;

    public static class UCropResult {

        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent data) {
            mResultCode = resultCode;
            mResultData = data;
        }

        @Override
        public String toString() {
            return "UCropResult{" + mResultCode + ", " + mResultData + "}";
        }
    }

    public static UCropFragment newInstance(Bundle uCrop, UCropFragmentCallback callback) {
        UCropFragment fragment = new UCropFragment();
        fragment.setArguments(uCrop);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is the same as Cancel: the callback hears it and the caller dismisses.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_NoActionBar) {
            @Override
            public void onBackPressed() {
                cancelCrop();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle options = getArguments();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancelButton = new Button(context);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCrop();
            }
        });
        TextView title = new TextView(context);
        title.setText("Crop");
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        Button doneButton = new Button(context);
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropAndSaveImage();
            }
        });
        toolbar.addView(cancelButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        toolbar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        toolbar.addView(doneButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cropView = new CropView(context);
        int[] gestures = options.getIntArray(UCrop.Options.EXTRA_ALLOWED_GESTURES);
        // The screen is the aspect-ratio tab, so its gestures apply.
        int aspectRatioTabGestures = gestures != null ? gestures[2] : ALL;
        cropView.setScaleEnabled((aspectRatioTabGestures & SCALE) != 0);
        root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        aspectRatios = options.getParcelableArrayList(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS);
        if (aspectRatios == null || aspectRatios.isEmpty()) {
            aspectRatios = new ArrayList<>();
            aspectRatios.add(new AspectRatio("Original", 0, 0));
        }
        selectedAspectRatio = options.getInt(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT, 0);

        LinearLayout aspectRatioBar = new LinearLayout(context);
        aspectRatioBar.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < aspectRatios.size(); i++) {
            final int index = i;
            TextView item = new TextView(context);
            item.setText(aspectRatios.get(i).getAspectRatioTitle());
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER);
            int padding = dpToPx(context, 14);
            item.setPadding(0, padding, 0, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAspectRatio(index);
                }
            });
            aspectRatioViews.add(item);
            aspectRatioBar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(aspectRatioBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        try {
            sourceBitmap = loadSourceBitmap(context, (Uri) options.getParcelable(UCrop.EXTRA_INPUT_URI));
        } catch (Exception e) {
            e.printStackTrace();
            sourceBitmap = null;
        }
        if (sourceBitmap == null) {
            // Reported once the dialog is up, so the caller may dismiss it from the callback.
            root.post(new Runnable() {
                @Override
                public void run() {
                    finishWithError(new IOException("Cannot load the image to crop"));
                }
            });
        } else {
            cropView.setImageBitmap(sourceBitmap);
            selectAspectRatio(selectedAspectRatio);
        }
        return root;
    }

    private void selectAspectRatio(int index) {
        selectedAspectRatio = index;
        for (int i = 0; i < aspectRatioViews.size(); i++) {
            aspectRatioViews.get(i).setBackgroundColor(i == index ? COLOR_SELECTED : Color.TRANSPARENT);
        }
        AspectRatio aspectRatio = aspectRatios.get(index);
        if (aspectRatio.getAspectRatioX() > 0 && aspectRatio.getAspectRatioY() > 0) {
            cropView.setTargetAspectRatio(aspectRatio.getAspectRatioX() / aspectRatio.getAspectRatioY());
        } else if (sourceBitmap != null) {
            cropView.setTargetAspectRatio((float) sourceBitmap.getWidth() / sourceBitmap.getHeight());
        }
    }

    private void cancelCrop() {
        if (callback != null) {
            callback.onCropCancelled();
        }
    }

    private void finishWithError(Throwable throwable) {
        if (callback != null) {
            callback.onCropFinish(new UCropResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, throwable)));
        }
    }

    /**
     * Crops the decoded source to the frame and writes it to the output Uri in the chosen format.
     */
    private void cropAndSaveImage() {
        if (sourceBitmap == null) {
            finishWithError(new IOException("Cannot load the image to crop"));
            return;
        }
        Bundle options = getArguments();
        Uri outputUri = options.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        String formatName = options.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        Bitmap.CompressFormat format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName) : DEFAULT_COMPRESS_FORMAT;

        Rect cropRect = cropView.getCropRect();
        OutputStream outputStream = null;
        try {
            Bitmap cropped = Bitmap.createBitmap(sourceBitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
            outputStream = openOutput(getActivity(), outputUri);
            if (!cropped.compress(format, DEFAULT_COMPRESS_QUALITY, outputStream)) {
                throw new IOException("Cannot write " + outputUri);
            }
            outputStream.flush();
            Intent data = new Intent()
                    .putExtra(UCrop.EXTRA_OUTPUT_URI, outputUri)
                    .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, cropped.getWidth())
                    .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, cropped.getHeight());
            if (callback != null) {
                callback.onCropFinish(new UCropResult(Activity.RESULT_OK, data));
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithError(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static OutputStream openOutput(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No output Uri");
        }
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            return new FileOutputStream(file);
        }
        OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
        if (outputStream == null) {
            throw new IOException("Cannot open " + uri);
        }
        return outputStream;
    }

    private static InputStream openInput(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("Cannot open " + uri);
        }
        return inputStream;
    }

    /**
     * Decodes the source, sampled down to at most MAX_BITMAP_SIZE on its longer side, and turned
     * upright by its EXIF orientation when it is a file.
     */
    private static Bitmap loadSourceBitmap(Context context, Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream inputStream = openInput(context, uri);
        try {
            BitmapFactory.decodeStream(inputStream, null, bounds);
        } finally {
            inputStream.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > MAX_BITMAP_SIZE) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap;
        inputStream = openInput(context, uri);
        try {
            bitmap = BitmapFactory.decodeStream(inputStream, null, decode);
        } finally {
            inputStream.close();
        }
        if (bitmap == null) {
            return null;
        }
        int rotation = 0;
        if ("file".equals(uri.getScheme())) {
            try {
                int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotation = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotation = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotation = 270;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    private static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The image under a fixed crop frame. The image always covers the frame: it can be dragged, and
     * pinched larger when scaling is enabled; the part inside the frame is the crop.
     */
    static class CropView extends View {

        private static final float MAX_SCALE_MULTIPLIER = 8f;

        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private final RectF frame = new RectF();
        private final ScaleGestureDetector scaleDetector;

        private Bitmap bitmap;
        private float targetAspectRatio = 1f;
        private boolean scaleEnabled = true;
        private float scale = 1f;
        private float minScale = 1f;
        private float translateX;
        private float translateY;
        private float lastX;
        private float lastY;
        private int activePointerId = -1;

        CropView(Context context) {
            super(context);
            dimPaint.setColor(0x99000000);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(Color.WHITE);
            framePaint.setStrokeWidth(dpToPx(context, 2));
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        }

        void setImageBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            resetImage();
        }

        void setScaleEnabled(boolean scaleEnabled) {
            this.scaleEnabled = scaleEnabled;
        }

        void setTargetAspectRatio(float targetAspectRatio) {
            this.targetAspectRatio = targetAspectRatio;
            resetImage();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            resetImage();
        }

        /**
         * The frame is the largest rectangle of the target ratio inside the padded view; the image
         * is fitted to cover it and centred on it.
         */
        private void resetImage() {
            int padding = dpToPx(getContext(), 16);
            float availableWidth = getWidth() - 2 * padding;
            float availableHeight = getHeight() - 2 * padding;
            if (availableWidth <= 0 || availableHeight <= 0 || bitmap == null) {
                frame.setEmpty();
                invalidate();
                return;
            }
            float frameWidth = Math.min(availableWidth, availableHeight * targetAspectRatio);
            float frameHeight = frameWidth / targetAspectRatio;
            float left = (getWidth() - frameWidth) / 2f;
            float top = (getHeight() - frameHeight) / 2f;
            frame.set(left, top, left + frameWidth, top + frameHeight);
            minScale = Math.max(frameWidth / bitmap.getWidth(), frameHeight / bitmap.getHeight());
            scale = minScale;
            translateX = frame.centerX() - bitmap.getWidth() * scale / 2f;
            translateY = frame.centerY() - bitmap.getHeight() * scale / 2f;
            invalidate();
        }

        private void zoomBy(float factor, float focusX, float focusY) {
            float newScale = Math.max(minScale, Math.min(scale * factor, minScale * MAX_SCALE_MULTIPLIER));
            float applied = newScale / scale;
            translateX = focusX - (focusX - translateX) * applied;
            translateY = focusY - (focusY - translateY) * applied;
            scale = newScale;
            keepFrameCovered();
            invalidate();
        }

        private void keepFrameCovered() {
            if (bitmap == null || frame.isEmpty()) {
                return;
            }
            float imageWidth = bitmap.getWidth() * scale;
            float imageHeight = bitmap.getHeight() * scale;
            translateX = Math.min(frame.left, Math.max(translateX, frame.right - imageWidth));
            translateY = Math.min(frame.top, Math.max(translateY, frame.bottom - imageHeight));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) {
                return false;
            }
            if (scaleEnabled) {
                scaleDetector.onTouchEvent(event);
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    int upIndex = event.getActionIndex();
                    if (event.getPointerId(upIndex) == activePointerId) {
                        int newIndex = upIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newIndex);
                        lastX = event.getX(newIndex);
                        lastY = event.getY(newIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int index = event.findPointerIndex(activePointerId);
                    if (index < 0) {
                        break;
                    }
                    float x = event.getX(index);
                    float y = event.getY(index);
                    if (!scaleDetector.isInProgress()) {
                        translateX += x - lastX;
                        translateY += y - lastY;
                        keepFrameCovered();
                        invalidate();
                    }
                    lastX = x;
                    lastY = y;
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = -1;
                    break;
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null || frame.isEmpty()) {
                return;
            }
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(translateX, translateY);
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
            canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
            canvas.drawRect(frame, framePaint);
        }

        /**
         * The part of the bitmap inside the frame, in bitmap pixels. Before the view has a size
         * it is the largest centred rectangle of the target ratio.
         */
        Rect getCropRect() {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            RectF crop;
            if (frame.isEmpty()) {
                float width = Math.min(bitmapWidth, bitmapHeight * targetAspectRatio);
                float height = width / targetAspectRatio;
                crop = new RectF((bitmapWidth - width) / 2f, (bitmapHeight - height) / 2f, (bitmapWidth + width) / 2f, (bitmapHeight + height) / 2f);
            } else {
                crop = new RectF((frame.left - translateX) / scale, (frame.top - translateY) / scale,
                        (frame.right - translateX) / scale, (frame.bottom - translateY) / scale);
            }
            int left = Math.max(0, Math.round(crop.left));
            int top = Math.max(0, Math.round(crop.top));
            int right = Math.min(bitmapWidth, Math.max(left + 1, Math.round(crop.right)));
            int bottom = Math.min(bitmapHeight, Math.max(top + 1, Math.round(crop.bottom)));
            return new Rect(left, top, right, bottom);
        }
    }
}
