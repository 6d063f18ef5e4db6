/*
 * Shows one bitmap as an editor layer inside an ImageView and lets the user crop, blur, erase,
 * filter, tint and resize it. Each constructor ends in init, which sets up the base layer, adds
 * the view at a shared 150 dp default size and reads saved or plain JSON state. If no bitmap was
 * passed in, init then loads one in the background from imagePath and fits the view to it while
 * the view is still at that default size. Editing tools open as dialogs or fragments, and their
 * callbacks replace the bitmap field and the view's image; crops may also resize the layer.
 * Brightness, contrast, saturation and hue are kept as ints, applied as a view color filter,
 * mirrored by seek bars in a popup, and written back to JSON with the file path by
 * buildConfiguration.
 */
package com.elrivik.image_editor.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelia.tooltip.Popup;
import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.cache.ExportedImageManager;
import com.elrivik.image_editor.font.ColorFilterFactory;
import com.elrivik.image_editor.fragments.BlurImageDialog;
import com.elrivik.image_editor.fragments.BlurImageFragment;
import com.elrivik.image_editor.fragments.CropImageDialog;
import com.elrivik.image_editor.fragments.EraseImageFragment;
import com.elrivik.image_editor.fragments.ImageEffectFragment;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.image_editor.pattern.PhotoFilter;
import com.elrivik.wasticker.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallback;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLayer extends Layer {

    /**
     * Static, so all ImageLayer instances share it, and each constructor resets it to 150 dp
     * square. createContent starts the view at this size, and updateThumbnail treats a view still
     * exactly this size as not yet sized, so it fits that view to the loaded image.
     */
    static Size elementSize;
    /**
     * A popup field is non-null only while its popup is up. The show methods use that to ignore a
     * second tap, and the dismiss listeners set it back to null.
     */
    Popup blurOptionsPopup, cropOptionsPopup;
    TextView chooseImageButton;
    protected View changeImageButton;
    Popup imageOptionsPopup;
    ImageView widthResizeButton, heightResizeButton;
    /**
     * Stays null until initFilterControls runs from initControls. syncFilterSeekBars needs all
     * four seek bars to exist.
     */
    protected SeekBar brightnessSeekBar = null;
    SeekBar contrastSeekBar, saturationSeekBar, hueSeekBar;
    /**
     * When true, a finished crop resizes the layer to fit the cropped bitmap. Configurations
     * marked isFromInstantTemplate set it to false, so such layers keep their size after a crop.
     */
    protected boolean resizeAfterCrop = true;
    protected LinearLayout imageOptionsLayout = null;
    /**
     * The color filter values are kept in -50..50 when set through the seek bars, whose 0..100
     * progress is shifted down by 50. applyColorFilter writes all four at once.
     */
    protected int brightness = 0;
    protected int contrast = 0;
    /**
     * The bitmap on show. Every editing callback replaces it, and it stays null until one is
     * passed in or loaded from imagePath.
     */
    protected Bitmap bitmap;
    protected LinearLayout blurOptionsLayout = null;
    protected LinearLayout cropOptionsLayout = null;
    ImageView addImageIcon = null;
    /**
     * Built lazily from imagePath by getImageFile. setImagePath refreshes it, but assigning
     * imagePath directly, as the parse methods do, leaves any earlier File in place.
     */
    protected File imageFile;
    protected String imagePath;
    /**
     * Read from the configuration and written back by buildConfiguration. No other code in this
     * class uses it.
     */
    protected Size originalSize;
    protected int saturation = 0;
    protected int hue = 0;
    /**
     * Held in a field so that the crop callbacks can dismiss the same fragment they were created
     * with.
     */
    UCropFragment uCropFragment;
    /**
     * The confirmed photo effect. Once set, it is applied again to bitmaps reloaded after a UCrop
     * crop, and buildConfiguration writes it under effectOfImageType.
     */
    PhotoFilter photoFilter;
    protected ImageView imageView;

    /**
     * Restores a layer from JSON with a bitmap already in hand. Because the bitmap is non-null,
     * init skips the background load from the file path.
     */
    public ImageLayer(LayerEditor editor, JSONObject configuration, JSONObject savedConfiguration, Bitmap bitmap, LayerListener listener) {
        super(editor, LayerType.IMAGE, configuration, savedConfiguration, listener);
        this.bitmap = bitmap;
        resizeAfterCrop = true;
        // The default size is set before init, because createContent reads it to size the new
        // view.
        elementSize = new Size(Utils.dpToPx(context, 150.0f), Utils.dpToPx(context, 150.0f));
        init();
    }

    /**
     * Creates a fresh layer for an image file whose bitmap the caller has already decoded. The
     * path is still kept, so that saving and UCrop can use the file.
     */
    public ImageLayer(LayerEditor editor, String imagePath, Bitmap bitmap, LayerListener listener) {
        super(editor, LayerType.IMAGE, listener);
        elementSize = new Size(Utils.dpToPx(context, 150.0f), Utils.dpToPx(context, 150.0f));
        this.imagePath = imagePath;
        this.bitmap = bitmap;
        resizeAfterCrop = true;
        init();
    }

    /**
     * Restores a layer from JSON alone. The path comes from the configuration, and the bitmap is
     * then loaded by refreshBackground at the end of init.
     */
    public ImageLayer(LayerEditor editor, JSONObject configuration, JSONObject savedConfiguration, LayerListener listener) {
        super(editor, LayerType.IMAGE, configuration, savedConfiguration, listener);
        resizeAfterCrop = true;
        elementSize = new Size(Utils.dpToPx(context, 150.0f), Utils.dpToPx(context, 150.0f));
        init();
    }

    /**
     * Creates a fresh layer from a file path only. The null bitmap makes init load the image and
     * size the view to it.
     */
    public ImageLayer(LayerEditor editor, String imagePath, LayerListener listener) {
        super(editor, LayerType.IMAGE, listener);
        elementSize = new Size(Utils.dpToPx(context, 150.0f), Utils.dpToPx(context, 150.0f));
        this.imagePath = imagePath;
        this.bitmap = null;
        resizeAfterCrop = true;
        init();
    }

    /**
     * Every layer uses this same fixed name in the cache directory, so each UCrop result
     * overwrites the last one. It is read back right after the crop finishes.
     */
    public static File getCroppedFile(Context context) {
        return new File(FileSystem.getCacheDirectory(context), "_cropped.png");
    }

    /**
     * An empty hook run each time the blur popup appears. Subclasses can override it.
     */
    protected void onBlurOptionsPopupShown() {
    }

    /**
     * Builds the content of the blur popup once, with two rows: a simple blur and an advanced
     * blur. The popup detaches this layout on dismiss, so the same instance can be shown again.
     */
    protected void initBlurOptions() {
        blurOptionsLayout = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_options, null);
        addSimpleBlurOption();
        addAdvancedBlurOption();
    }

    protected void addSimpleBlurOption() {
        View optionView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_blur_option_simple_blur, null);
        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySimpleBlur();
            }
        });
        blurOptionsLayout.addView(optionView);
    }

    /**
     * Opens the blur dialog on the current bitmap. On success, the result replaces both the field
     * and the view's image; the layer size is left as it is. Cancelling only logs.
     */
    protected void applySimpleBlur() {
        BlurImageDialog dialog = BlurImageDialog.newInstance(bitmap, new BlurImageDialog.BlurCallback() {

            @Override
            public void onNoResult() {
                ImageLayer.this.logMessage("onImageBlurringCancelled Simple");
            }

            @Override
            public void onBlurred(Bitmap bitmap) {
                Utils.logDebug("onImageBlurred Simple : " + bitmap);
                ImageLayer.this.bitmap = bitmap;
                imageView.setImageBitmap(bitmap);
            }
        });
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        dialog.show(editor.activity.getSupportFragmentManager(), "fragment_simple_image_blur");
    }

    protected void addAdvancedBlurOption() {
        View optionView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_blur_option_advanced_blur, null);
        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyAdvancedBlur();
            }
        });
        blurOptionsLayout.addView(optionView);
    }

    /**
     * Does nothing while no bitmap is loaded. Otherwise the fragment's saved result replaces the
     * shown bitmap.
     */
    protected void applyAdvancedBlur() {
        if (bitmap != null) {
            BlurImageFragment fragment = BlurImageFragment.newInstance(bitmap, new BlurImageFragment.Callback() {

                @Override
                public void onCancel() {
                    Utils.logDebug("onBackgroundBlurrFragmentCancelled");
                }

                @Override
                public void onImageSaved(Bitmap bitmap) {
                    Utils.logDebug("onImageBlurred : " + bitmap);
                    ImageLayer.this.bitmap = bitmap;
                    imageView.setImageBitmap(bitmap);
                }
            });
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
            fragment.show(editor.activity.getSupportFragmentManager(), "fragment_blur_image");
        }
    }


    /**
     * Image effects need a native library. If it fails to load, only a toast is shown and no
     * fragment opens.
     */
    protected void showImageFilters() {
        if (ImageEffectFragment.loadNativeLibrary()) {
            ImageEffectFragment.newInstance(bitmap, new ImageEffectFragment.OnEffectSelectedListener() {
                @Override
                public void onCancelled() {
                    Utils.logDebug("onEffectOfImageCancelled : ");
                }

                @Override
                public void onEffectConfirmed(PhotoFilter photoFilter) {
                    Utils.logDebug("onEffectOfImageSelected : " + photoFilter);
                    ImageLayer.this.photoFilter = photoFilter;
                    // Here bitmap is the layer's field, the image currently shown.
                    // applyPhotoFilter filters a copy of it and then recycles it.
                    applyPhotoFilter(bitmap);
                }
            }).show(getActivity().getSupportFragmentManager(), "fragment_choose_effect_of_image");
            return;
        }
        Utils.showShortToast(getActivity(), "Failed to load Image Filters");
    }

    /**
     * Inserted at index 1 of the button panel, so it sits right after the first control that the
     * base class put there. A click hands the layer to the listener, which decides how the image
     * is replaced.
     */
    protected void addChangeImageButton() {
        this.changeImageButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_layer_change_image_button, null);
        buttonPanelControls.addView(changeImageButton, 1);
        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLayerEdited(ImageLayer.this);
            }
        });
    }

    /**
     * Builds the crop popup content with two choices, the in-app cropper and UCrop, in that order.
     */
    protected void initCropOptions() {
        cropOptionsLayout = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_crop_options, null);
        addCropperOption();
        addUCropOption();
    }


    protected void addCropperOption() {
        View optionView = LayoutInflater.from(this.context).inflate(R.layout.dialog_ll_layer_crop_option_cropper, null);
        cropOptionsLayout.addView(optionView);
        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImage();
            }
        });
    }

    protected void addUCropOption() {
        View optionView = LayoutInflater.from(this.context).inflate(R.layout.dialog_ll_layer_crop_option_u_crop, null);
        cropOptionsLayout.addView(optionView);
        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropWithUCrop();
            }
        });
    }

    /**
     * Opens the crop choices popup. While it is showing, further calls only log.
     */
    protected void showCropOptionsPopup() {
        if (cropOptionsPopup == null) {
            Rect globalRect = getGlobalRect();
            View anchorView;
            int position;


            // Prefers to anchor below the image when more than 150 dp of screen is free under the
            // layer, then above it when 150 dp is free over it. Otherwise it falls back to the
            // crop button in the overlay panel. For example, with a 1920 px screen, density 3 and
            // a layer bottom at 1600, 320 px is below the 450 px threshold, so the top side is
            // tried next.
            if (FbbApplication.getDisplayMetrics().heightPixels - globalRect.bottom > Utils.dpToPx(getActivity(), 150.0f)) {
                anchorView = getImageView();
                position = Popup.BOTTOM;
            } else if (globalRect.top > Utils.dpToPx(getActivity(), 150.0f)) {
                anchorView = getImageView();
                position = Popup.TOP;
            } else {
                anchorView = editor.overlayPanel.findViewById(R.id.llLayerInlineCenteredButton_cropImage);
                position = Popup.BOTTOM;
            }
            // On dismiss, the content layout is taken out of its parent first, because an Android
            // view that still has a parent cannot be added to a new popup the next time.
            this.cropOptionsPopup = new Popup(editor.activity).setContentView(cropOptionsLayout).setOverlayColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(anchorView).setPosition(position).setShowAnimation(200, 0.3f, 1.0f).setDismissAnimation(200, 1.0f, 0.0f).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnDismissListener(new Popup.OnDismissListener() {

                @Override
                public void onDismiss() {
                    ImageLayer.this.logMessage("showChangeOpacityPopup : onDismissed");
                    ((ViewGroup) cropOptionsLayout.getParent()).removeView(cropOptionsLayout);
                    cropOptionsPopup = null;
                }
            }).setMargin(24, 24).setBackgroundColor(context.getResources().getColor(R.color.transparent));
            this.cropOptionsPopup.setOnShowListener(new Popup.OnShowListener() {

                @Override
                public void onShow() {
                    onCropOptionsPopupShown();
                }
            });
            // The popup is positioned with a 140 dp size hint before show, so it appears already
            // placed.
            positionPopup(this.cropOptionsPopup, Utils.dpToPx(this.context, 140.0f));
            this.cropOptionsPopup.show();
            return;
        }
        logMessage("Ignoring double click on show common options popup ");
    }

    /**
     * An empty hook run when the crop popup appears. Subclasses can override it.
     */
    protected void onCropOptionsPopupShown() {
    }

    /**
     * Does nothing while no bitmap is loaded. A crop replaces the bitmap and, if resizeAfterCrop
     * is set, refits the layer to the cropped shape.
     */
    protected void cropImage() {
        if (bitmap != null) {
            CropImageDialog dialog = CropImageDialog.newInstance(bitmap, new CropImageDialog.CropResultListener() {
                @Override
                public void onCropCancelled() {
                    logMessage("onImageCroppingCancelled");
                }

                @Override
                public void onCropped(Bitmap bitmap) {
                    ImageLayer.this.bitmap = bitmap;
                    imageView.setImageBitmap(bitmap);
                    if (resizeAfterCrop) {
                        updateSizeAfterCrop();
                    }
                }
            });
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
            dialog.show(editor.activity.getSupportFragmentManager(), "fragment_crop_image");
        }
    }

    /**
     * Crops the source file, not the bitmap in memory, so it needs both a loaded bitmap and a
     * non-empty imagePath; otherwise it does nothing. The result is a PNG in the shared cropped
     * file.
     */
    public void cropWithUCrop() {
        int defaultAspectRatioIndex = 2;
        if (bitmap != null && !TextUtils.isEmpty(imagePath)) {
            File croppedFile = getCroppedFile(getActivity());
            Uri sourceUri = Uri.fromFile(getImageFile());
            Uri destinationUri = Uri.fromFile(croppedFile);
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setAllowedGestures(1, 0, 1);
            // The default preset index refers to the five aspect ratios given below, in the order
            // 1:1, 2:3, 3:4, 4:3, 16:9.
            Size size = getSize();
            float ratio = ((float) size.width) / ((float) size.height);
            // picks the preset closest to the layer's current shape
            if (((double) ratio) < 0.85d || ((double) ratio) > 1.15d) {
                // Worked examples: 180x200 gives a ratio of 0.9, which is inside 0.85..1.15, so
                // index 0 (1:1) is used. 300x200 gives 1.5, so index 3 (4:3). 320x180 gives about
                // 1.78, so index 4 (16:9). 200x400 gives 0.5, so index 1 (2:3). 200x280 gives
                // about 0.71, so it keeps index 2 (3:4).
                if (size.width > size.height) {
                    if (((double) ratio) <= 1.5d) {
                        defaultAspectRatioIndex = 3;
                    } else {
                        defaultAspectRatioIndex = 4;
                    }
                } else if (((double) ratio) <= 0.66d) {
                    defaultAspectRatioIndex = 1;
                }
            } else {
                defaultAspectRatioIndex = 0;
            }
            logMessage("defaultAspectRatioIndex : " + defaultAspectRatioIndex + " || for : " + ratio);
            options.setAspectRatioOptions(defaultAspectRatioIndex, new AspectRatio("1:1", 1.0f, 1.0f), new AspectRatio("2:3", 2.0f, 3.0f), new AspectRatio("3:4", 3.0f, 4.0f), new AspectRatio("4:3", 4.0f, 3.0f), new AspectRatio("16:9", 16.0f, 9.0f));
            // UCrop's own builder builds the argument bundle, and the fragment is then created
            // from those arguments with this callback, so the crop runs in a fragment rather than
            // a separate activity.
            this.uCropFragment = UCropFragment.newInstance(UCrop.of(sourceUri, destinationUri).withOptions(options).getFragment().getArguments(), new UCropFragmentCallback() {
                @Override
                public void onCropCancelled() {
                    ImageLayer.this.logMessage("onCroppingCancelled : ");
                    uCropFragment.dismiss();
                }

                @Override
                public void onCropFinish(UCropFragment.UCropResult result) {
                    // UCrop.RESULT_ERROR is treated as a failed crop. The fragment is closed, and
                    // the layer keeps its current bitmap and size.
                    if (result.mResultCode == UCrop.RESULT_ERROR) {
                        logMessage("onCropFinish Error : " + result);
                        uCropFragment.dismiss();
                        return;
                    }
                    logMessage("onCropFinish Success : " + result);
                    uCropFragment.dismiss();
                    // Passing true reapplies any confirmed photo effect to the reloaded crop,
                    // since the cropped file was made from the unfiltered source image.
                    updateThumbnailBasedOnCroppedImageFile(true);
                }
            });
            this.uCropFragment.show(getActivity().getSupportFragmentManager(), "fragment_u_crop");
        }
    }

    /**
     * Refits the view to the new bitmap. FileIconLoader.getScaledSize fits the bitmap against the
     * layer's current size, the result goes into the shared layoutParams, and beforeLayoutChange
     * then records the view size.
     */
    public void updateSizeAfterCrop() {
        Size size = getSize();
        Size bitmapSize = Size.fromBitmap(this.bitmap);
        int width = bitmapSize.getWidth();
        int height = bitmapSize.getHeight();
        logMessage("oldLayerSize : " + size);
        logMessage("New : " + width + ", " + height);
        Size scaledSize = FileIconLoader.getScaledSize(this.bitmap, size);
        width = scaledSize.getWidth();
        height = scaledSize.getHeight();
        logMessage("Bigger than current view : " + width + ", " + height);
        logMessage("scaledSize (" + scaledSize + ") oldLayerSize : " + size + ", newBitmapSize : " + bitmapSize);
        layoutParams.width = width;
        layoutParams.height = height;
        imageView.setLayoutParams(layoutParams);
        beforeLayoutChange();
    }

    /**
     * Does nothing while no bitmap is loaded. A saved erase result replaces the bitmap and the
     * view's image; the layer size stays the same.
     */
    protected void eraseBackground() {
        if (this.bitmap != null) {
            EraseImageFragment fragment = EraseImageFragment.newInstance(this.bitmap, new EraseImageFragment.EraseCallback() {
                @Override
                public void onCancel() {
                    Utils.logDebug("onBackgroundEraserFragmentCancelled");
                }

                @Override
                public void onSave(Bitmap bitmap) {
                    Utils.logDebug("onImageErased : " + bitmap);
                    ImageLayer.this.bitmap = bitmap;
                    imageView.setImageBitmap(bitmap);
                }
            });
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
            fragment.show(editor.activity.getSupportFragmentManager(), "fragment_erase_image");
        }
    }

    /**
     * The order matters. The base layer must exist before createContent adds the view to its
     * container, and the view must exist before parsing, because applyColorFilter sets the filter
     * on it.
     */
    protected void init() {
        super.initLayer();
        createContent();
        // Saved state takes priority over the plain configuration. A JSONException is only
        // printed, so the layer is still built, with whatever was parsed before the failure.
        try {
            if (savedConfiguration != null) {
                parseSavedInstanceState();
            } else {
                parseConfiguration();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This load is needed only when no bitmap was passed in. refreshBackground loads the image
        // from imagePath and also calls the base refresh.
        if (this.bitmap == null) {
            refreshBackground();
        }
    }

    /**
     * Puts a placeholder icon in the middle of the container while the layer has neither a bitmap
     * nor a path.
     */
    protected void addImageIconIfEmpty() {
        if (bitmap != null || !TextUtils.isEmpty(imagePath)) {
            return;
        }
        // With a configuration, the icon is shown only when className is exactly ImageLayer. If
        // className is missing, the exception is printed and the icon is still added.
        if (configuration != null) {
            try {
                if (!configuration.getString("className").equals("ImageLayer")) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Guarded, so repeated calls add at most one icon. removeImageIcon clears the field again.
        if (addImageIcon == null) {
            logMessage("addImageIconIfNoImageIsSelected");
            addImageIcon = new ImageView(context);
            addImageIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addImageIcon.setImageResource(R.drawable.bg_image_black_small);
            FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            iconLayoutParams.gravity = Gravity.CENTER;
            addImageIcon.setLayoutParams(iconLayoutParams);
            container.addView(addImageIcon);
        }
    }

    /**
     * Called when an image loads successfully. It is safe to call when no icon is present.
     */
    protected void removeImageIcon() {
        if (addImageIcon != null) {
            container.removeView(addImageIcon);
            addImageIcon = null;
        }
    }

    /**
     * Records the image view's current width and height as the layer size. Before the view has
     * been laid out, Android reports both as 0.
     */
    @Override
    protected void beforeLayoutChange() {
        size = new Size(imageView.getWidth(), imageView.getHeight());
    }

    /**
     * After the base refresh, this loads the thumbnail from imagePath and records the size. The
     * load itself finishes later, on its own callback.
     */
    @Override
    public void refreshBackground() {
        super.refreshBackground();
        updateThumbnail();
        beforeLayoutChange();
    }

    /**
     * Unlike getSavedConfiguration, this also writes the bitmap as a full-quality PNG into the
     * editor's save directory before building the JSON. Any failure is logged, and null is
     * returned.
     */
    @Override
    protected JSONObject getConfiguration() {
        try {
            File file = new File(editor.getSaveDirectory(), getImagePath());
            // A missing or recycled bitmap is not written, but the JSON is still built and
            // returned.
            if (!(bitmap == null || bitmap.isRecycled())) {
                Utils.saveBitmap(file, bitmap, Bitmap.CompressFormat.PNG, 100);
            }
            return buildConfiguration();
        } catch (Exception e) {
            logMessage("Failed to toDraftJsonObject : " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false, leaving every field untouched, when the base class rejects the configuration.
     */
    @Override
    protected boolean parseConfiguration() throws JSONException {
        if (!super.parseConfiguration()) {
            return false;
        }
        // filePath is taken from the configuration only for other class names, or for instant
        // templates below. For those templates it is also always read, and the crop-resize is
        // turned off.
        if (!configuration.getString("className").equals("ImageLayer") && configuration.has("filePath")) {
            this.imagePath = configuration.getString("filePath");
        }
        if (configuration.optBoolean("isFromInstantTemplate", false)) {
            resizeAfterCrop = false;
            if (configuration.has("filePath")) {
                this.imagePath = configuration.getString("filePath");
            }
        }
        int filterBrightness = 0;
        int filterContrast = 0;
        int filterSaturation = 0;
        int filterHue = 0;
        // Missing keys count as 0. A key holding a value that is not an int stops the reading at
        // that key.
        try {
            filterBrightness = configuration.has("colorFilterBrightness") ? configuration.getInt("colorFilterBrightness") : 0;
            filterContrast = configuration.has("colorFilterContrast") ? configuration.getInt("colorFilterContrast") : 0;
            filterSaturation = configuration.has("colorFilterSaturation") ? configuration.getInt("colorFilterSaturation") : 0;
            if (configuration.has("colorFilterHue")) {
                filterHue = configuration.getInt("colorFilterHue");
            }
        } catch (Exception e) {
            // values read before the failing one are kept, the rest stay 0
        }
        // Always applied, even when all four values are 0, so the view's filter matches the values
        // stored in the fields.
        applyColorFilter(filterBrightness, filterContrast, filterSaturation, filterHue);
        if (configuration.has("imageOriginalSize")) {
            this.originalSize = Size.fromJson(configuration.getJSONObject("imageOriginalSize"));
        }
        return true;
    }

    @Override
    public void onLayerReady() {
    }

    @Override
    public View getContentView() {
        return getImageView();
    }

    /**
     * Builds the image view. FIT_XY stretches the bitmap to the view's bounds, so the layer's
     * width and height set the shape that is shown.
     */
    @Override
    protected void createContent() {
        this.imageView = new ImageView(this.context);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.imageView.setAdjustViewBounds(false);
        // The icon is added to the container before the image view, so the image view, added
        // later, is drawn above it.
        addImageIconIfEmpty();
        // The view starts at the shared default element size, and updateThumbnail compares against
        // it. The view is pinned to the top-left, inside an equal margin of shape padding on every
        // side.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(elementSize.width, elementSize.height);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.leftMargin = getShapePadding();
        layoutParams.topMargin = getShapePadding();
        layoutParams.rightMargin = getShapePadding();
        layoutParams.bottomMargin = getShapePadding();
        this.layoutParams = layoutParams;
        this.imageView.setLayoutParams(layoutParams);
        // When a bitmap was passed in, it is shown at once. Otherwise the view stays empty until
        // updateThumbnail loads one.
        if (this.bitmap != null) {
            this.imageView.setImageBitmap(this.bitmap);
        }
        this.container.addView(this.imageView);
    }

    /**
     * Grows or shrinks both sides by a small, stepped amount. Only a step above 1 grows and only
     * one below -1 shrinks; a step of -1, 0 or 1 calls setSize with the same size.
     */
    @Override
    protected void resizeBy(int step) {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        int newWidth = imageView.getWidth();
        int newHeight = imageView.getHeight();
        // one percent of each side, multiplied until a step changes the size by at least one pixel
        float heightStep = newHeight / 100.0f;
        int multiplier;
        // For a 50 px high view, heightStep is 0.5, so the loop stops at multiplier 2, because 2 *
        // 0.5 reaches 1. For a 150 px view, heightStep is 1.5, and the multiplier stays 1.
        if (heightStep * 1.0f < 1.0f) {
            for (multiplier = 1; multiplier * heightStep < 1.0f; multiplier++) {
            }
        } else {
            multiplier = 1;
        }
        // The width check can only raise the multiplier, so one multiplier serves both sides. This
        // keeps both sides moving by the same percentage of their own length.
        float widthStep = newWidth / 100.0f;
        if (multiplier * widthStep < 1.0f) {
            for (; multiplier * widthStep < 1.0f; multiplier++) {
            }
        }
        // Example: 150x100 with step 2 gives ceil(1.5) = 2 and ceil(1.0) = 1, so the new size is
        // 152x101.
        if (step > 1) {
            float factor = multiplier;
            newHeight = (int) (newHeight + Math.ceil(heightStep * factor));
            newWidth = (int) (newWidth + Math.ceil(widthStep * factor));
        } else if (step < -1) {
            float factor = multiplier;
            newHeight = (int) (newHeight - Math.ceil(heightStep * factor));
            newWidth = (int) (newWidth - Math.ceil(widthStep * factor));
        }
        // The minimum is in dp and is converted to pixels here. The size is refused only when the
        // step shrinks below the minimum, so a layer that is already smaller can still grow.
        if (newWidth < Utils.dpToPx(context, (float) this.getMinSize().getWidth()) && width > newWidth) {
            return;
        }
        if (newHeight < Utils.dpToPx(this.context, (float) this.getMinSize().getHeight()) && height > newHeight) {
            return;
        }
        // With canGoOutsideEditor, the editor bounds are ignored and any size above the minimum is
        // accepted.
        if (canGoOutsideEditor) {
            setSize(new Size(newWidth, newHeight));
            return;
        }
        // The space left runs from the layer's position to the editor's far edges, minus twice the
        // editor's left padding on each axis. A step that would go past it is dropped as a whole,
        // not clipped.
        Size available = new Size((editor.getEditorSize().getWidth() - (editor.getLeftPadding() * 2)) - this.getPosition().x, (editor.getEditorSize().getHeight() - (editor.getLeftPadding() * 2)) - this.getPosition().y);
        if (newWidth <= available.getWidth() && newHeight <= available.getHeight()) {
            setSize(new Size(newWidth, newHeight));
        }
    }

    /**
     * Used by the drag handles. It adds pixel deltas to the current size, raises each side to the
     * dp minimum and, unless canGoOutsideEditor, clips each side to the space left.
     */
    @Override
    protected void setDimensions(int deltaWidth, int deltaHeight) {
        int width = getSize().getWidth() + deltaWidth;
        int height = getSize().getHeight() + deltaHeight;
        // Example: at density 2, the 26 dp minimum is 52 px, so dragging a 60 px side by -20 gives
        // 40 px, which is raised to 52 px.
        if (width < Utils.dpToPx(this.context, (float) this.getMinSize().getWidth())) {
            width = Utils.dpToPx(this.context, (float) this.getMinSize().getWidth());
        }
        if (height < Utils.dpToPx(this.context, (float) this.getMinSize().getHeight())) {
            height = Utils.dpToPx(this.context, (float) this.getMinSize().getHeight());
        }
        Size size;
        if (canGoOutsideEditor) {
            size = new Size(width, height);
        } else {
            // Unlike resizeBy, this clips each side on its own, so a drag past the edge stops at
            // the edge instead of being ignored.
            Size available = new Size((editor.getEditorSize().getWidth() - (editor.getLeftPadding() * 2)) - this.getPosition().x, (editor.getEditorSize().getHeight() - (editor.getLeftPadding() * 2)) - this.getPosition().y);
            int clampedWidth = width > available.getWidth() ? available.getWidth() : width;
            int clampedHeight = height > available.getHeight() ? available.getHeight() : height;
            size = new Size(clampedWidth, clampedHeight);
        }
        setSize(size);
    }

    /**
     * The single place that stores all four values and rebuilds the view's color filter from them.
     * Callers pass the current values for the three they are not changing.
     */
    protected void applyColorFilter(int brightness, int contrast, int saturation, int hue) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
        getImageView().setColorFilter(ColorFilterFactory.createColorFilter(brightness, contrast, saturation, hue));
    }

    /**
     * Runs only with a chosen effect, a non-null input and the native library loaded. Otherwise
     * the view keeps its current image.
     */
    protected void applyPhotoFilter(Bitmap bitmap) {
        if (this.photoFilter != null && bitmap != null && ImageEffectFragment.loadNativeLibrary()) {
            // The effect works on a mutable ARGB_8888 copy. The result becomes the layer's bitmap,
            // and the input passed in is then recycled, so callers must not use it again.
            this.bitmap = this.photoFilter.apply(getActivity(), bitmap.copy(Bitmap.Config.ARGB_8888, true));
            this.imageView.setImageBitmap(this.bitmap);
            try {
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the path and its File together, so getImageFile does not return a File built from an
     * earlier path.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        this.imageFile = new File(this.imagePath);
    }

    /**
     * Reloads the shared cropped file in the background at the layer's icon size. A failure only
     * logs, and the previous bitmap stays shown.
     */
    public void updateThumbnailBasedOnCroppedImageFile(final boolean reapplyFilter) {
        new FileIconLoader(this.context, getCroppedFile(getActivity()), new FileIconLoader.IconCallback() {
            @Override
            public void onFailure() {
                logMessage("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + imagePath);
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                logMessage("updateThumbnailBasedOnCroppedImageFile : new bitmap : " + Size.fromBitmap(bitmap));
                ImageLayer.this.bitmap = bitmap;
                // When there is no effect or no reapply was asked for, the loaded bitmap is shown
                // as is. Otherwise the effect runs on it, which recycles the loaded bitmap and
                // keeps the filtered copy.
                if (photoFilter == null || !reapplyFilter) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    applyPhotoFilter(bitmap);
                }
                // Resizing comes after the bitmap is set, because updateSizeAfterCrop measures
                // this.bitmap.
                if (resizeAfterCrop) {
                    updateSizeAfterCrop();
                }
            }
        }, true, getIconSize()).loadInBackground(new String[0]);
    }

    /**
     * Base-class options are handled first. Of the ids here, change image asks the listener and
     * the others open a tool or a popup; any other id returns false.
     */
    @Override
    protected boolean handleOptionClick(View view) {
        if (super.handleOptionClick(view)) {
            return true;
        }
        switch (view.getId()) {
            case R.id.llLayerInlineCenteredButton_blurImage:
                showBlurOptionsPopup();
                return true;
            case R.id.llLayerInlineCenteredButton_changeImage:
                listener.onLayerEdited(this);
                return true;
            case R.id.llLayerInlineCenteredButton_cropImage:
                showCropOptionsPopup();
                return true;
            case R.id.llLayerInlineCenteredButton_eraseBackground:
                eraseBackground();
                return true;
            case R.id.llLayerInlineCenteredButton_showImageFilters:
                showImageFilters();
                return true;
            case R.id.llLayerInlineCenteredButton_showImageManualOptions:
                showImageOptionsPopup();
                return true;
            default:
                return false;
        }
    }

    /**
     * The size at which thumbnails and crop results are decoded. Subclasses can return another
     * size.
     */
    protected Size getIconSize() {
        return FileIconLoader.IconSizes.defaultSize;
    }

    /**
     * Fits the view to a newly loaded bitmap within the editor's maximum size, or within
     * Size.halved of it for ClipArtLayer. Only the layout params change here.
     */
    protected void setElementSizeBasedOnBitmap(Bitmap bitmap) {
        Size scaledSize;
        imageView.getWidth();
        imageView.getHeight();
        if (this instanceof ClipArtLayer) {
            scaledSize = FileIconLoader.getScaledSize(bitmap, Size.halved(getMaxSize()));
        } else {
            scaledSize = FileIconLoader.getScaledSize(bitmap, getMaxSize());
        }
        int width = scaledSize.getWidth();
        int height = scaledSize.getHeight();
        logMessage("editor size : " + editor.getEditorSize());
        logMessage("getMaxElementViewSizeInDp: " + getMaxSize());
        logMessage("setElementViewSizeBasedOnBitmap: " + width + ", " + height);
        layoutParams.width = width;
        layoutParams.height = height;
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Does nothing without a path. Otherwise it decodes the file in the background. A failure
     * clears the view's image but leaves the bitmap field unchanged.
     */
    protected void updateThumbnail() {
        if (!TextUtils.isEmpty(this.imagePath)) {
            logMessage("updateThumbnail in ImageLayer : " + imagePath);
            new FileIconLoader(context, getImageFile(), new FileIconLoader.OrientationIconCallback() {

                @Override
                public void onFailure() {
                    imageView.setImageBitmap(null);
                    logMessage("onFileIconLoadingError in ImageLayer : " + imagePath);
                }

                @Override
                public boolean shouldFixOrientation() {
                    // Orientation fixing is asked for only while the view is still at the shared
                    // default size, meaning it has not yet been fitted to an image.
                    if (imageView.getHeight() == elementSize.height && elementSize.getWidth() == imageView.getWidth()) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // A view that has already been fitted or resized keeps its size. Only a view
                    // still at the default is refitted to the loaded bitmap.
                    if (imageView.getHeight() == elementSize.height && elementSize.getWidth() == imageView.getWidth()) {
                        setElementSizeBasedOnBitmap(bitmap);
                    }
                    ImageLayer.this.bitmap = bitmap;
                    // The placeholder is removed only when a load succeeds, so an empty or failed
                    // layer keeps showing it.
                    removeImageIcon();
                    imageView.setImageBitmap(bitmap);
                }
            }, true, getIconSize()).loadInBackground(new String[0]);
        }
    }

    /**
     * Controls are built after the base controls, in order: the filter popup, then the crop popup,
     * then the blur popup content, then the change button, which goes into the base button panel.
     */
    @Override
    protected void initControls() {
        super.initControls();
        initFilterControls();
        initCropOptions();
        initBlurOptions();
        addChangeImageButton();
    }

    /**
     * Makes both duplicate buttons visible after the base class has created them.
     */
    @Override
    protected void addDuplicateInsidePopupButton() {
        super.addDuplicateInsidePopupButton();
        duplicateInsidePopupButton.setVisibility(View.VISIBLE);
        duplicateButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the two resize handles, then the choose-image button, which starts out hidden.
     */
    @Override
    protected void addHandles() {
        super.addHandles();
        addResizeHandles();
        addChooseImageButton();
    }

    /**
     * Shows the resize handles along with the base selection handles. hideSelectionHandles hides
     * them again.
     */
    @Override
    protected void showSelectionHandles() {
        super.showSelectionHandles();
        heightResizeButton.setVisibility(View.VISIBLE);
        widthResizeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the image path for a restored layer, then reads the same filter, template and size
     * fields as parseConfiguration. It returns false, with nothing changed, if the base class
     * rejects the state.
     */
    @Override
    protected boolean parseSavedInstanceState() throws JSONException {
        if (!super.parseSavedInstanceState()) {
            return false;
        }
        File file;
        if (savedConfiguration.has("filePath")) {
            imagePath = savedConfiguration.getString("filePath");
        }
        // In a custom build with an editable editor, the path is always rebuilt inside the
        // session's save location, without checking that the file exists there.
        if (FbbApplication.isCustomBuild()) {
            if (editor.isEditable()) {
                file = new File(editor.getSaveFile(editor.sessionId), getImagePath());
                imagePath = file.getAbsolutePath();
            }
        } else if (editor.isEditable()) {
            file = new File(editor.getSaveFile(editor.sessionId), getImagePath());
            if (file.exists()) {
                imagePath = file.getAbsolutePath();
            } else if (editor.getBaseId() != 0) {
                ExportedEditorImage exportedImage = ExportedImageManager.getInstance(getActivity()).getExportedImage(editor.getBaseId());
                if (exportedImage != null) {
                    file = exportedImage.getFile();
                    imagePath = file.getAbsolutePath();
                }
            }
        }
        // Instant-template layers keep their size after a crop here as well.
        if (savedConfiguration.optBoolean("isFromInstantTemplate", false)) {
            resizeAfterCrop = false;
        }
        int filterBrightness = 0;
        int filterContrast = 0;
        int filterSaturation = 0;
        int filterHue = 0;
        try {
            // Missing keys count as 0, as in parseConfiguration. Reading stops at the first value
            // that is not an int.
            filterBrightness = savedConfiguration.has("colorFilterBrightness") ? savedConfiguration.getInt("colorFilterBrightness") : 0;
            filterContrast = savedConfiguration.has("colorFilterContrast") ? savedConfiguration.getInt("colorFilterContrast") : 0;
            filterSaturation = savedConfiguration.has("colorFilterSaturation") ? savedConfiguration.getInt("colorFilterSaturation") : 0;
            if (savedConfiguration.has("colorFilterHue")) {
                filterHue = savedConfiguration.getInt("colorFilterHue");
            }
        } catch (Exception e) {
            // values read before the failing one are kept, the rest stay 0
        }
        applyColorFilter(filterBrightness, filterContrast, filterSaturation, filterHue);
        if (savedConfiguration.has("imageOriginalSize")) {
            originalSize = Size.fromJson(savedConfiguration.getJSONObject("imageOriginalSize"));
        }
        return true;
    }

    @Override
    protected void hideSelectionHandles() {
        super.hideSelectionHandles();
        heightResizeButton.setVisibility(View.GONE);
        widthResizeButton.setVisibility(View.GONE);
    }

    /**
     * Adds a tap target that is hidden at first. It opens the same change-image flow as the
     * button-panel button.
     */
    protected void addChooseImageButton() {
        this.chooseImageButton = (TextView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_choose_image_button, null, false);
        this.chooseImageButton.setVisibility(View.GONE);
        this.container.addView(this.chooseImageButton);
        this.chooseImageButton.setOnClickListener(new ChangeImageClickListener());
    }

    /**
     * Adds the image fields to the base JSON. effectOfImageType is written only when a photo
     * effect was confirmed.
     */
    @Override
    protected JSONObject buildConfiguration() throws JSONException {
        JSONObject configuration = super.buildConfiguration();
        configuration.put("filePath", this.imagePath);
        configuration.put("imageOriginalSize", this.originalSize);
        configuration.put("colorFilterBrightness", this.brightness);
        configuration.put("colorFilterContrast", this.contrast);
        configuration.put("colorFilterHue", this.hue);
        configuration.put("colorFilterSaturation", this.saturation);
        if (this.photoFilter != null) {
            configuration.put("effectOfImageType", this.photoFilter);
        }
        return configuration;
    }

    /**
     * Gives the same JSON as buildConfiguration. Unlike getConfiguration, it does not write the
     * bitmap to disk.
     */
    @Override
    protected JSONObject getSavedConfiguration() throws JSONException {
        return buildConfiguration();
    }

    /**
     * Requires imagePath to be set on first use. After that, the cached File is returned even if
     * imagePath is assigned directly.
     */
    public File getImageFile() {
        if (this.imageFile == null) {
            this.imageFile = new File(this.imagePath);
        }
        return this.imageFile;
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    /**
     * The minimum is 26x26 and is created once. Callers treat it as dp and convert it with dpToPx.
     */
    @Override
    protected Size getMinSize() {
        if (this.minSize == null) {
            this.minSize = new Size(26, 26);
        }
        return this.minSize;
    }

    /**
     * Recomputed on every call, so it follows the editor's current size. It is the editor size
     * minus twice the left padding on both axes.
     */
    @Override
    protected Size getMaxSize() {
        this.maxSize = new Size(editor.getEditorSize().getWidth() - (this.editor.getLeftPadding() * 2), editor.getEditorSize().getHeight() - (this.editor.getLeftPadding() * 2));
        return this.maxSize;
    }

    /**
     * Adds the width handle at the right edge and the height handle at the bottom edge, each
     * handleSize square.
     */
    protected void addResizeHandles() {
        this.widthResizeButton = (ImageView) this.editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);
        // The handle is added before its layout params are read, because views inflated without a
        // parent have none. The container's params are then cast and edited.
        this.container.addView(this.widthResizeButton);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.widthResizeButton.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        layoutParams.width = this.handleSize;
        layoutParams.height = this.handleSize;
        layoutParams.rightMargin = Utils.dpToPx(this.context, 0.0f);
        this.widthResizeButton.setLayoutParams(layoutParams);
        // Dragging this handle changes only the width. The height handle below changes only the
        // height.
        this.widthResizeButton.setOnTouchListener(new WidthResizeTouchListener());
        this.heightResizeButton = (ImageView) this.editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);
        this.container.addView(this.heightResizeButton);
        layoutParams = (FrameLayout.LayoutParams) this.heightResizeButton.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.width = this.handleSize;
        layoutParams.height = this.handleSize;
        layoutParams.bottomMargin = Utils.dpToPx(this.context, 0.0f);
        this.heightResizeButton.setLayoutParams(layoutParams);
        this.heightResizeButton.setOnTouchListener(new HeightResizeTouchListener());
    }

    /**
     * Opens the filter sliders popup. While it is showing, further calls only log.
     */
    protected void showImageOptionsPopup() {
        if (this.imageOptionsPopup == null) {
            Rect globalRect = getGlobalRect();
            View anchorView;
            int position;


            // Uses the same anchor choice as the crop popup, with a 180 dp threshold. The fallback
            // anchor is the manual-options button.
            if (FbbApplication.getDisplayMetrics().heightPixels - globalRect.bottom > Utils.dpToPx(getActivity(), 180.0f)) {
                anchorView = getImageView();
                position = Popup.BOTTOM;
            } else if (globalRect.top > Utils.dpToPx(getActivity(), 180.0f)) {
                anchorView = getImageView();
                position = Popup.TOP;
            } else {
                anchorView = editor.overlayPanel.findViewById(R.id.llLayerInlineCenteredButton_showImageManualOptions);
                position = Popup.BOTTOM;
            }
            // The show listener syncs the sliders to the stored values, and the dismiss listener
            // detaches the layout so it can be reused.
            this.imageOptionsPopup = new Popup(this.editor.activity).setContentView(this.imageOptionsLayout).setOverlayColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(anchorView).setPosition(position).setShowAnimation(200, 0.3f, 1.0f).setDismissAnimation(200, 1.0f, 0.0f).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnShowListener(new ImageOptionsShowListener()).setOnDismissListener(new ImageOptionsDismissListener()).setMargin(24, 24).setBackgroundColor(this.context.getResources().getColor(R.color.transparent)).show();
            return;
        }
        logMessage("Ignoring double click on show imageOptionsPopup popup ");
    }

    /**
     * Maps each value from -50..50 to progress 0..100. For example, brightness -20 becomes
     * progress 30. These programmatic changes update the labels but do not re-apply the filter.
     */
    protected void syncFilterSeekBars() {
        this.brightnessSeekBar.setProgress(this.brightness + 50);
        this.contrastSeekBar.setProgress(this.contrast + 50);
        this.saturationSeekBar.setProgress(this.saturation + 50);
        this.hueSeekBar.setProgress(this.hue + 50);
    }

    /**
     * Builds the four slider rows, top to bottom: brightness, contrast, saturation, hue. The seek
     * bar fields are set here.
     */
    protected void initFilterControls() {
        this.imageOptionsLayout = (LinearLayout) this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_options, null);
        addBrightnessOption();
        addContrastOption();
        addSaturationOption();
        addHueOption();
    }

    /**
     * Each slider row follows the same pattern: a label, a 0..100 seek bar centred at 50, a reset
     * button and minus and plus buttons.
     */
    protected void addBrightnessOption() {
        View optionView = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_brightness, null);
        TextView textView = (TextView) optionView.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            // The label's original text is stored as its tag before setValueLabel changes the
            // shown text.
            textView.setTag(textView.getText());
        }
        this.brightnessSeekBar = (SeekBar) optionView.findViewById(R.id.sbColorFilter);
        this.brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label always shows progress minus 50. Only a drag by the user applies the
                // filter, because the buttons and syncFilterSeekBars apply or restore values
                // themselves.
                ImageLayer.this.setValueLabel(textView, String.valueOf(progress - 50));
                if (fromUser) {
                    applyColorFilter(progress - 50, contrast, saturation, hue);
                    editor.showResetTutorial();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The popup background is dimmed while the slider is being dragged and restored
                // when it is released.
                dimBackground(imageOptionsPopup, optionView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimBackground(imageOptionsPopup, optionView);
            }
        });
        this.brightnessSeekBar.setMax(100);
        // This runs after the listener is attached, so the progress change updates the label only.
        // The popup resyncs the progress when it is shown.
        this.brightnessSeekBar.incrementProgressBy(2);
        optionView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new BrightnessResetListener());
        addSeekBarButtons(this.brightnessSeekBar, new BrightnessDecrementListener(), new BrightnessIncrementListener());
        this.imageOptionsLayout.addView(optionView);
    }

    /**
     * Steps brightness down by the seek bar's key increment, and does nothing at progress 0. It
     * applies the filter itself, because setProgress reports fromUser as false.
     */
    class BrightnessDecrementListener implements View.OnClickListener {
        BrightnessDecrementListener() {
        }

        @Override
        public void onClick(View view) {
            int progress = brightnessSeekBar.getProgress();
            if (progress != 0) {
                progress -= brightnessSeekBar.getKeyProgressIncrement();
                brightnessSeekBar.setProgress(progress);
                applyColorFilter(progress - 50, contrast, saturation, hue);
            }
        }
    }

    /**
     * Steps brightness up by the key increment, and does nothing at the maximum.
     */
    class BrightnessIncrementListener implements View.OnClickListener {
        BrightnessIncrementListener() {
        }

        @Override
        public void onClick(View view) {
            int progress = brightnessSeekBar.getProgress();
            if (progress != brightnessSeekBar.getMax()) {
                progress += brightnessSeekBar.getKeyProgressIncrement();
                brightnessSeekBar.setProgress(progress);
                applyColorFilter(progress - 50, contrast, saturation, hue);
            }
        }
    }

    /**
     * Resets brightness to 0 and sets the seek bar to its middle, 50, so the slider matches the
     * filter.
     */
    class BrightnessResetListener implements View.OnClickListener {
        BrightnessResetListener() {
        }

        @Override
        public void onClick(View view) {
            applyColorFilter(0, contrast, saturation, hue);
            brightnessSeekBar.setProgress(50);
        }
    }

    /**
     * Follows the brightness row, but for contrast. The step and reset listeners are inline here.
     */
    protected void addContrastOption() {
        final View optionView = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_contrast, null);
        TextView textView = (TextView) optionView.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            textView.setTag(textView.getText());
        }
        this.contrastSeekBar = (SeekBar) optionView.findViewById(R.id.sbColorFilter);
        this.contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ImageLayer.this.setValueLabel(textView, String.valueOf(progress - 50));
                if (fromUser) {
                    applyColorFilter(brightness, progress - 50, saturation, hue);
                    editor.showResetTutorial();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimBackground(imageOptionsPopup, optionView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimBackground(imageOptionsPopup, optionView);
            }
        });
        this.contrastSeekBar.setMax(100);
        this.contrastSeekBar.incrementProgressBy(2);
        optionView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorFilter(brightness, 0, saturation, hue);
                contrastSeekBar.setProgress(50);
            }
        });
        addSeekBarButtons(this.contrastSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = contrastSeekBar.getProgress();
                if (progress != 0) {
                    progress -= contrastSeekBar.getKeyProgressIncrement();
                    contrastSeekBar.setProgress(progress);
                    applyColorFilter(brightness, progress - 50, saturation, hue);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = contrastSeekBar.getProgress();
                if (progress != contrastSeekBar.getMax()) {
                    progress += contrastSeekBar.getKeyProgressIncrement();
                    contrastSeekBar.setProgress(progress);
                    applyColorFilter(brightness, progress - 50, saturation, hue);
                }
            }
        });
        this.imageOptionsLayout.addView(optionView);
    }

    /**
     * Follows the brightness row, but for saturation. Each listener passes the other three current
     * values unchanged.
     */
    protected void addSaturationOption() {
        final View optionView = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_saturation, null);
        TextView textView = (TextView) optionView.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            textView.setTag(textView.getText());
        }
        this.saturationSeekBar = (SeekBar) optionView.findViewById(R.id.sbColorFilter);
        this.saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ImageLayer.this.setValueLabel(textView, String.valueOf(progress - 50));
                if (fromUser) {
                    applyColorFilter(brightness, contrast, progress - 50, hue);
                    editor.showResetTutorial();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimBackground(imageOptionsPopup, optionView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimBackground(imageOptionsPopup, optionView);
            }
        });
        this.saturationSeekBar.setMax(100);
        this.saturationSeekBar.incrementProgressBy(2);
        optionView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorFilter(brightness, contrast, 0, hue);
                saturationSeekBar.setProgress(50);
            }
        });
        addSeekBarButtons(this.saturationSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = saturationSeekBar.getProgress();
                if (progress != 0) {
                    progress -= saturationSeekBar.getKeyProgressIncrement();
                    saturationSeekBar.setProgress(progress);
                    applyColorFilter(brightness, contrast, progress - 50, hue);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = saturationSeekBar.getProgress();
                if (progress != saturationSeekBar.getMax()) {
                    progress += saturationSeekBar.getKeyProgressIncrement();
                    saturationSeekBar.setProgress(progress);
                    applyColorFilter(brightness, contrast, progress - 50, hue);
                }
            }
        });
        this.imageOptionsLayout.addView(optionView);
    }

    /**
     * Follows the brightness row, but for hue, the fourth argument of applyColorFilter.
     */
    protected void addHueOption() {
        final View optionView = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_hue, null);
        TextView textView = (TextView) optionView.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            textView.setTag(textView.getText());
        }
        this.hueSeekBar = (SeekBar) optionView.findViewById(R.id.sbColorFilter);
        this.hueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ImageLayer.this.setValueLabel(textView, String.valueOf(progress - 50));
                if (fromUser) {
                    applyColorFilter(brightness, contrast, saturation, progress - 50);
                    editor.showResetTutorial();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimBackground(imageOptionsPopup, optionView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimBackground(imageOptionsPopup, optionView);
            }
        });
        this.hueSeekBar.setMax(100);
        this.hueSeekBar.incrementProgressBy(2);
        optionView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorFilter(brightness, contrast, saturation, 0);
                hueSeekBar.setProgress(50);
            }
        });
        addSeekBarButtons(this.hueSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = hueSeekBar.getProgress();
                if (progress != 0) {
                    progress -= hueSeekBar.getKeyProgressIncrement();
                    hueSeekBar.setProgress(progress);
                    applyColorFilter(brightness, contrast, saturation, progress - 50);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = hueSeekBar.getProgress();
                if (progress != hueSeekBar.getMax()) {
                    progress += hueSeekBar.getKeyProgressIncrement();
                    hueSeekBar.setProgress(progress);
                    applyColorFilter(brightness, contrast, saturation, progress - 50);
                }
            }
        });
        this.imageOptionsLayout.addView(optionView);
    }

    /**
     * Opens the blur choices, always anchored below the blur button. While the popup is showing,
     * further calls only log.
     */
    protected void showBlurOptionsPopup() {
        if (this.blurOptionsPopup == null) {
            this.blurOptionsPopup = new Popup(this.editor.activity).setContentView(this.blurOptionsLayout).setOverlayColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(editor.overlayPanel.findViewById(R.id.llLayerInlineCenteredButton_blurImage)).setPosition(Popup.BOTTOM).setShowAnimation(200, 0.3f, 1.0f).setDismissAnimation(200, 1.0f, 0.0f).setDismissOnTouchOutside(true).setDismissOnTouchInside(false).setOnShowListener(new Popup.OnShowListener() {

                @Override
                public void onShow() {
                    ImageLayer.this.onBlurOptionsPopupShown();
                }
            }).setOnDismissListener(new Popup.OnDismissListener() {

                // The blur layout is detached before the field is cleared, so the next popup can
                // add the same layout again.
                @Override
                public void onDismiss() {
                    ImageLayer.this.logMessage("showChangeBlurOptionsPopup : onDismissed");
                    ((ViewGroup) ImageLayer.this.blurOptionsLayout.getParent()).removeView(ImageLayer.this.blurOptionsLayout);
                    ImageLayer.this.blurOptionsPopup = null;
                }
            }).setMargin(24, 24).setBackgroundColor(this.context.getResources().getColor(R.color.transparent)).show();
            return;
        }
        logMessage("Ignoring double click on show blurOptionsPopup popup ");
    }

    /**
     * Used by the hidden choose-image button. It hands the layer to the listener, as the
     * change-image option does.
     */
    class ChangeImageClickListener implements View.OnClickListener {
        ChangeImageClickListener() {
        }

        @Override
        public void onClick(View view) {
            listener.onLayerEdited(ImageLayer.this);
        }
    }

    class ImageOptionsDismissListener implements Popup.OnDismissListener {
        ImageOptionsDismissListener() {
        }

        /**
         * Detaches the options layout so it can be shown again, then clears the field so the next
         * show call is not ignored.
         */
        @Override
        public void onDismiss() {
            ImageLayer.this.logMessage("showChangeImageOptionsPopup : onDismissed");
            ((ViewGroup) ImageLayer.this.imageOptionsLayout.getParent()).removeView(ImageLayer.this.imageOptionsLayout);
            ImageLayer.this.imageOptionsPopup = null;
        }
    }

    class ImageOptionsShowListener implements Popup.OnShowListener {
        ImageOptionsShowListener() {
        }

        /**
         * Brings the sliders to the stored values each time the popup opens, since the values may
         * have changed through JSON parsing or the buttons.
         */
        @Override
        public void onShow() {
            ImageLayer.this.syncFilterSeekBars();
        }
    }

    /**
     * Turns vertical drags on the bottom handle into height changes. It tracks the last raw Y
     * position between events.
     */
    class HeightResizeTouchListener implements View.OnTouchListener {
        private float lastY;

        HeightResizeTouchListener() {
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                // Returning true on ACTION_DOWN is what keeps the later move events coming to this
                // listener.
                case MotionEvent.ACTION_DOWN:
                    this.lastY = motionEvent.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    // On release, the editor moves its overlay to match the resized layer. A
                    // cancelled gesture falls to the default branch, and the overlay is not moved.
                    ImageLayer.this.editor.positionOverlay();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Raw coordinates are screen-based, so moving the handle while the layer grows
                    // does not distort the delta. For example, from 400 to 412 the height grows by
                    // 12 px, and 412 becomes the new reference.
                    ImageLayer.this.setDimensions(0, (int) (motionEvent.getRawY() - this.lastY));
                    this.lastY = motionEvent.getRawY();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Turns horizontal drags on the right handle into width changes, in the same way the height
     * listener handles vertical ones.
     */
    class WidthResizeTouchListener implements View.OnTouchListener {
        private float lastX;

        WidthResizeTouchListener() {
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                // Records where the drag starts. Each move then adds only the distance since the
                // previous event.
                case MotionEvent.ACTION_DOWN:
                    this.lastX = motionEvent.getRawX();
                    return true;
                case MotionEvent.ACTION_UP:
                    ImageLayer.this.editor.positionOverlay();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Passes a zero height delta, so only the width is clamped and changed.
                    ImageLayer.this.setDimensions((int) (motionEvent.getRawX() - this.lastX), 0);
                    this.lastX = motionEvent.getRawX();
                    return true;
                // Any other action returns false and leaves it to other handlers, with no resize
                // and no overlay update.
                default:
                    return false;
            }
        }
    }
}
