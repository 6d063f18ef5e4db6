/*
 * Hosts a layered sticker editor: the user adds text, image, character and clip-art layers, edits
 * or duplicates them, and exports the result, which goes back to the caller as an exported image
 * id. onCreate inflates the layout and runs initUi, whose steps find views and build the drawer,
 * toolbar, menu and text-edit fragment. LayerEditor is only built once the zoom view has had its
 * first layout, so layerManager stays null until then. Any starting configuration (draft, exported
 * template or saved state) is read into editorConfig in onCreate after initUi, which is still
 * before that layout callback runs. Every new layer goes through layerManager.addLayer and then
 * attachLayer, which animates the layer in and selects it.
 */
package com.elrivik.image_editor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.elrivik.boilerplate.base.BaseActivity;
import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.boilerplate.widgets.zoomablelayout.ZoomLayout;
import com.elrivik.image_editor.cache.ClipArtManager;
import com.elrivik.image_editor.cache.ExportedImageManager;
import com.elrivik.image_editor.font.CustomFont;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.font.FontManager;
import com.elrivik.image_editor.font.TextNormalizer;
import com.elrivik.image_editor.font.Transliterator;
import com.elrivik.image_editor.fragments.AddOrEditTextFragment;
import com.elrivik.image_editor.fragments.CharacterPickerDialog;
import com.elrivik.image_editor.layer.CharacterLayer;
import com.elrivik.image_editor.layer.ClipArtLayer;
import com.elrivik.image_editor.layer.ImageFormat;
import com.elrivik.image_editor.layer.ImageLayer;
import com.elrivik.image_editor.layer.Layer;
import com.elrivik.image_editor.layer.LayerEditor;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.image_editor.pattern.ClipArtCategory;
import com.elrivik.image_editor.pattern.ClipArtItem;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.overseas.OverseasSticker;
import com.elrivik.wasticker.overseas.StickerPack;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallback;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for editing the sticker and export it as image...
 */
public class EditorActivity extends BaseActivity implements Layer.LayerListener {

    /*
    Editor views...
     */
    FrameLayout textFragmentContainer, editorButtonPanel, editorWrapper;
    /**
     * Holds the floating per-layer buttons; it is handed to LayerEditor together with
     * editorButtonPanel once the zoom view has been laid out.
     */
    FrameLayout layerOverlayPanel;
    ZoomLayout zoomLayout;

    /*
    Layer editor holding all the layers...
     */
    LayerEditor layerManager;

    /*
    Main menu related variables...
     */
    FrameLayout mainMenuDrawer;
    /**
     * Found in initDrawer and needed by onSaveStateHook, onBackPressed and onCreate, so initDrawer
     * has to run before any of them.
     */
    DrawerLayout drawerLayout;
    Toolbar toolbar;
    /**
     * Built in onSaveStateHook with the drawer indicator turned off, so the toolbar shows the
     * custom menu drawable instead of the default hamburger.
     */
    ActionBarDrawerToggle drawerToggle;


    /*
    Work in progress fragments...
     */
    AddOrEditTextFragment.EditCallback textEditListener;
    /**
     * The single text editor fragment, reused for inserting new text (INSERT mode) and for
     * changing an existing TextLayer (UPDATE mode).
     */
    AddOrEditTextFragment textEditFragment;
    /**
     * Kept in a field so the crop callbacks can dismiss the same fragment instance they were
     * created with.
     */
    UCropFragment cropFragment;

    /**
     * Created empty in loadData; runPendingTasks posts each entry to the UI thread once
     * LayerEditor exists, unless the activity is finishing.
     */
    ArrayList<Runnable> pendingRunnables;

    /*
    Preference keys telling whether the dialog / tutorial is shown once, to not to show again and again...
     */
    String developerOptionsDialogShownKey = "IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY_3";
    /**
     * Written as true only when the add-layer showcase has been hidden; onCreate also reads it to
     * decide whether to open the main menu drawer on a fresh start.
     */
    String addLayerTutorialShownKey = "IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY_1";

    /**
     * Opens the text editor empty and without transliteration; the same path is reached from the
     * main menu and from LayerEditor's add-text callback.
     */
    private void onAddTextSelected() {
        openTextEditor(null, false);
    }

    /**
     * Stays null unless onCreate loaded a draft config, an exported-template config or saved
     * instance state. When it is non-null, LayerEditor gets portrait defaults and a null image
     * format, and the size, layout and format intent extras are ignored.
     */
    JSONObject editorConfig = null;

    /**
     * Only hides the container; the keyboard is hidden separately by the edit callback before this
     * runs.
     */
    private void hideTextFragment() {
        textFragmentContainer.setVisibility(View.GONE);
    }

    /**
     * runOnUiThread runs a runnable at once when already on the UI thread, which is the case here
     * because this is called from the layout callback.
     */
    private void runPendingTasks() {
        if (!isFinishing()) {
            for (Runnable runnable : pendingRunnables) {
                runOnUiThread(runnable);
            }
        }
    }

    /**
     * Registers a one-shot layout listener on the zoom view, because LayerEditor needs the view's
     * real pixel size, which is zero until the first layout pass. editorWrapper must already be
     * set, so loadData has to run before this method.
     */
    private void initLayerViews() {
        /*
        Initialize views required by layer manager...
         */
        zoomLayout = (ZoomLayout) findViewById(R.id.zlEditor);
        editorButtonPanel = (FrameLayout) findViewById(R.id.flEditorButtonPanel);
        layerOverlayPanel = (FrameLayout) findViewById(R.id.llEditorLayerFloatingOverlayButtonPanel);
        /*
        Get callback for initializing layers...
         */
        zoomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so later layout passes (rotation of the keyboard, resizing) do not
                // build a second LayerEditor and replace the first.
                zoomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (!isFinishing()) {

                    // Width and height are read here, after layout, so the editor is sized to the
                    // space the zoom view actually got.
                    Size layerEditorSize = new Size(zoomLayout.getWidth(), zoomLayout.getHeight());

                    LayerEditor.SizeType defaultType = LayerEditor.SizeType.PORTRAIT;
                    LayerEditor.LayoutType defaultLayoutType = LayerEditor.LayoutType.P;

                    ImageFormat destImageFormat = null;

                    // With a loaded config the same portrait defaults are used and destImageFormat
                    // stays null, so the layer set comes entirely from the config.
                    if (editorConfig != null) {
                        /*
                        Config specified earlier...
                         */
                        defaultType = LayerEditor.SizeType.PORTRAIT;
                        defaultLayoutType = LayerEditor.LayoutType.P;

                    } else {

                        // Size type, layout type and image format are passed as their name strings
                        // under each class's own name as the key; newIntent writes the ImageFormat
                        // one.
                        if (getIntent().hasExtra(LayerEditor.SizeType.class.getName())) {
                            defaultType = LayerEditor.SizeType.fromName(getIntent().getStringExtra(LayerEditor.SizeType.class.getName()));
                        }

                        if (getIntent().hasExtra(LayerEditor.LayoutType.class.getName())) {
                            defaultLayoutType = LayerEditor.LayoutType.fromName(getIntent().getStringExtra(LayerEditor.LayoutType.class.getName()));
                        }

                        if (getIntent().hasExtra(ImageFormat.class.getName())) {
                            destImageFormat = ImageFormat.fromName(getIntent().getStringExtra(ImageFormat.class.getName()));
                        }

                    }

                    // Pack id used when the intent carries none; every newIntent variant writes
                    // the real pack id under StickerPack's class name.
                    int stickerPackIdToUse = 1000;

                    // Zero when no template sticker was given; newIntentWithTemplate puts the
                    // sticker id under OverseasSticker's class name.
                    long stickerToUseAsTemplateId = 0;

                    if (getIntent().hasExtra(StickerPack.class.getName())) {
                        stickerPackIdToUse = getIntent().getIntExtra(StickerPack.class.getName(), stickerPackIdToUse);
                    }

                    if (getIntent().hasExtra(OverseasSticker.class.getName())) {
                        stickerToUseAsTemplateId = getIntent().getLongExtra(OverseasSticker.class.getName(), stickerToUseAsTemplateId);
                    }

                    // A custom size needs a base image: its path becomes the label and its
                    // thumbnail the background. If the thumbnail cannot be loaded (null), the
                    // editor falls back to portrait instead of opening without a background.
                    if (defaultType == LayerEditor.SizeType.CUSTOM) {

                        String resizedImageFilePath = getIntent().getStringExtra("BASE_IMAGE_FILE_PATH");

                        // Label and background are written onto the value returned by fromName
                        // itself, not onto a copy.
                        defaultType.label = resizedImageFilePath;

                        defaultType.backgroundBitmap = FileIconLoader.getFileIcon(getApplicationContext(), new File(resizedImageFilePath), true, FileIconLoader.IconSizes.defaultSize);

                        if (defaultType.backgroundBitmap == null) {
                            defaultType = LayerEditor.SizeType.PORTRAIT;
                        }

                    }

                    // From here on layerManager is non-null; every click handler and callback
                    // below that touches it relies on this having run.
                    layerManager = new LayerEditor(EditorActivity.this, zoomLayout, editorConfig, defaultType, defaultLayoutType, destImageFormat, stickerPackIdToUse, stickerToUseAsTemplateId, editorButtonPanel, layerOverlayPanel, layerEditorSize, new LayerManagerCallbacks());

                    if (getIntent() != null) {

                        // A clip-art category id above zero opens the clip-art picker on that
                        // category; the default of -1 skips it.
                        if (getIntent().hasExtra(ClipArtCategory.class.getName())) {
                            long clipArtId = getIntent().getLongExtra(ClipArtCategory.class.getName(), -1);
                            if (clipArtId > 0) {
                                ClipArtCategory clipArtCategory = ClipArtManager.getInstance(getApplicationContext()).getClipArtById(clipArtId);
                                openClipArtPicker(clipArtCategory);
                            }
                        }

                        // Text passed in for prefill opens the insert editor with it, and the
                        // second extra chooses between trimming it and transliterating it.
                        if (getIntent().hasExtra("TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT")) {
                            String textContentFromProcessText = getIntent().getStringExtra("TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT");
                            openTextEditor(textContentFromProcessText, getIntent().getBooleanExtra("TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE", false));
                        }

                        // The image is added only when the path is non-empty and the file exists,
                        // and only after 1500 ms so the freshly built editor has settled before
                        // the first layer arrives.
                        if (getIntent().hasExtra("IMAGE_LAYER_TO_ADD_FILE_PATH")) {
                            final String imagePath = getIntent().getStringExtra("IMAGE_LAYER_TO_ADD_FILE_PATH");
                            if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        addImageLayer(imagePath);
                                    }
                                }, 1500);
                            }

                        }

                    }

                    // Runs last, so queued tasks see the fully built editor and any layers
                    // requested by the intent.
                    runPendingTasks();

                }
            }

            // These route the layer editor's add and export requests to the same handlers the main
            // menu uses.
            class LayerManagerCallbacks implements LayerEditor.AddLayerListener {

                @Override
                public void onAddText() {
                    onAddTextSelected();
                }

                @Override
                public void onAddImage() {
                    onAddImageSelected();
                }

                @Override
                public void onAddEmoticon() {
                    onAddCharacterSelected();
                }

                @Override
                public void onAddClipArt() {
                    onAddClipArtSelected();
                }

                @Override
                public void onExport() {
                    exportEditorImage(false);
                }
            }
        });

        // Tapping the empty area around the canvas or the button panel clears the current
        // selection; when nothing is selected the tap does nothing.
        editorWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(layerManager.getSelectedLayer()!=null){
                    layerManager.deselectLayer();
                }
            }
        });
        editorButtonPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(layerManager.getSelectedLayer()!=null){
                    layerManager.deselectLayer();
                }
            }
        });
    }

    /*
    Sticker make tutorial...
     */
    private void showAddLayerTutorial() {

        // The tutorial appears until the preference has been written once; the preference is
        // written when the showcase is hidden, not when it is shown.
        if (!Utils.getBooleanPreference(this, addLayerTutorialShownKey, false)) {

            // The field stays set while a showcase is visible, so a second call cannot stack
            // another one on top.
            if (addLayerShowcase == null) {

                View addImageButton = findViewById(R.id.llAddNewLayer);

                // If the add-layer button is not in the current layout, no tutorial is built and
                // the preference stays false, so it is tried again on the next fresh start.
                if (addImageButton != null) {
                    addLayerShowcase = new ShowcaseView.Builder(this)
                            .setTarget(new ViewTarget(addImageButton))
                            .withMaterialShowcase()
                            .setContentTitle(getResources().getString(R.string.useAddLayerButtonTutorialTitle))
                            .setContentText(getResources().getString(R.string.useAddLayerButtonTutorialDescription))
                            .setStyle(R.style.CustomShowcaseTheme)
                            .setShowcaseEventListener(new OnShowcaseEventListener() {

                                @Override
                                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                                }

                                @Override
                                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                    logMessage("onShowcaseViewHide");
                                }

                                @Override
                                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                                    // Recording the flag and clearing the field only on hide, then
                                    // chaining straight into the export tutorial, makes the two
                                    // showcases appear one after the other.
                                    Utils.setBooleanPreference(getApplicationContext(), addLayerTutorialShownKey, true);
                                    logMessage("onShowcaseViewDidHide");
                                    addLayerShowcase = null;

                                    showExportTutorial();
                                }

                                @Override
                                public void onShowcaseViewShow(ShowcaseView showcaseView) {
                                    logMessage("onShowcaseViewShow");
                                }
                            })
                            .build();

                    // The showcase's dismiss button is 120 by 40 dp, placed by both rules at the
                    // vertical centre against the right edge, with 20 dp on every side.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToPx(this, 120), Utils.dpToPx(this, 40));
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    int margin = Utils.dpToPx(this, 20);
                    params.setMargins(margin, margin, margin, margin);

                    addLayerShowcase.setButtonPosition(params);
                    addLayerShowcase.forceTextPosition(1);

                }

            }

        }

    }

    private ShowcaseView addLayerShowcase;

    /*
    Sticker make tutorial...
     */
    private void showExportTutorial() {

        // Not gated by a preference; the only caller in this class is the add-layer tutorial's
        // hide callback, so it shows once with that tutorial.
        if (exportShowcase == null) {
            exportShowcase = new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(R.id.llExportToDisk, this))
                    .withMaterialShowcase()
                    .setContentTitle(getResources().getString(R.string.useEditorButtonsTutorialTitle))
                    .setContentText(getResources().getString(R.string.useEditorButtonsTutorialDescription))
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }

                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            logMessage("onShowcaseViewHide");
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            logMessage("onShowcaseViewDidHide");
                            // Cleared so a later call can build a fresh showcase.
                            exportShowcase = null;
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            logMessage("onShowcaseViewShow");
                        }
                    })
                    .build();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToPx(this, 120), Utils.dpToPx(this, 40));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int margin = Utils.dpToPx(this, 20);
            params.setMargins(margin, margin, margin, margin);

            exportShowcase.setButtonPosition(params);
            exportShowcase.forceTextPosition(1);
        }

    }

    private ShowcaseView exportShowcase;

    /**
     * Starts a blank editor: the output format is stored by name and the pack id as an int, both
     * read back in the layout callback. NO_ANIMATION pairs with the zero transition used when the
     * editor finishes.
     */
    public static Intent newIntent(Context context, ImageFormat outputImageType, StickerPack stickerPack) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(ImageFormat.class.getName(), outputImageType.name());
        intent.putExtra(StickerPack.class.getName(), stickerPack.getId());
        return intent;
    }


    /**
     * Stores the sticker id twice: under OverseasSticker's class name for LayerEditor, and under
     * the template key that onCreate uses to load the sticker's config.dat from the my-works
     * directory. No ImageFormat is written, so the format comes from the config.
     */
    public static Intent newIntentWithTemplate(Context context, ImageFormat outputImageType, StickerPack stickerPack, OverseasSticker overseasSticker) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(StickerPack.class.getName(), stickerPack.getId());
        intent.putExtra(OverseasSticker.class.getName(), overseasSticker.getId());
        intent.putExtra("EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE", overseasSticker.getId());
        return intent;
    }

    /**
     * Like newIntent, plus a file path that the layout callback turns into an image layer 1500 ms
     * after the editor is built, if the file exists.
     */
    public static Intent newIntentWithImage(Context context, ImageFormat outputImageType, String filePath, StickerPack stickerPack) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(ImageFormat.class.getName(), outputImageType.name());
        intent.putExtra(StickerPack.class.getName(), stickerPack.getId());
        intent.putExtra("IMAGE_LAYER_TO_ADD_FILE_PATH", filePath);
        return intent;
    }

    /**
     * The character is turned into a one-character string and drawn in black at size 120;
     * attachLayer then animates it in and selects it.
     */
    private void addCharacterLayer(CharacterLayer.CharacterCategory characterCategory, Character character) {
        logMessage("addCharacterLayer Temp : " + character);
        CharacterLayer l = new CharacterLayer(layerManager, "" + character, Color.BLACK, 120, characterCategory, this);
        layerManager.addLayer(l);
        attachLayer(l);
    }

    /**
     * Crops a newly chosen image into an existing image layer; an empty path does nothing. The
     * output always goes to the file from ImageLayer.getCroppedFile as PNG, and the layer is
     * updated only after a successful crop whose result file loads as a thumbnail.
     */
    private void cropImageLayer(final ImageLayer imageLayer, final String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            final File croppedFile = ImageLayer.getCroppedFile(getApplicationContext());

            Uri sourceUri = Uri.fromFile(new File(imagePath));
            Uri destUri = Uri.fromFile(croppedFile);

            UCrop.Options uCropOptions = new UCrop.Options();

            uCropOptions.setCompressionFormat(Bitmap.CompressFormat.PNG);
            uCropOptions.setAllowedGestures(1, 0, 1);

            // Index into the aspect ratio options below, picked to be closest to the layer's shape
            int defaultAspectRatioIndex;

            // The float cast avoids integer division. For example 300x200 gives 1.5, which is
            // landscape and at most 1.5, so index 3 (4:3). 400x400 gives 1.0, which is inside
            // 0.85–1.15, so index 0 (1:1). 200x400 gives 0.5, at most 0.66, so index 1 (2:3).
            // 300x400 gives 0.75, so index 2 (3:4). A zero height with positive width gives
            // infinity and lands on index 4 (16:9).
            Size size = imageLayer.getSize();

            float aspectratio = (float) size.width / size.height;

            if (aspectratio >= 0.85 && aspectratio <= 1.15) {
                defaultAspectRatioIndex = 0;
            } else if (size.width > size.height) {
                if (aspectratio <= 1.5) {
                    defaultAspectRatioIndex = 3;
                } else {
                    defaultAspectRatioIndex = 4;
                }
            } else {

                if (aspectratio <= 0.66) {
                    defaultAspectRatioIndex = 1;
                } else {
                    defaultAspectRatioIndex = 2;
                }

            }

            logMessage("defaultAspectRatioIndex : " + defaultAspectRatioIndex + " || for : " + aspectratio);

            // The index passed first must match this order: 0 is 1:1, 1 is 2:3, 2 is 3:4, 3 is
            // 4:3, 4 is 16:9.
            uCropOptions.setAspectRatioOptions(defaultAspectRatioIndex, new AspectRatio("1:1", 1, 1),
                    new AspectRatio("2:3", 2, 3),
                    new AspectRatio("3:4", 3, 4),
                    new AspectRatio("4:3", 4, 3),
                    new AspectRatio("16:9", 16, 9));

            // Start cropping
            cropFragment = UCropFragment.newInstance(UCrop.of(sourceUri, destUri).withOptions(uCropOptions).getFragment().getArguments(), new UCropFragmentCallback() {
                        @Override
                        public void onCropFinish(UCropFragment.UCropResult uCropResult) {

                            // On error the fragment is just dismissed; the layer and its image
                            // path stay unchanged.
                            if (uCropResult.mResultCode == UCrop.RESULT_ERROR) {
                                logMessage("onCropFinish Error : " + uCropResult);
                                cropFragment.dismiss();
                            } else {
                                logMessage("onCropFinish Success : " + uCropResult);
                                cropFragment.dismiss();

                                logMessage("updateImageLayer with bitmap : " + imagePath);

                                // Loading the cropped file in the background confirms it is a
                                // readable image before the layer is touched; the empty string
                                // array is the loader's argument list.
                                new FileIconLoader(getApplicationContext(), croppedFile, new ThumbnailLoadCallback(), true, FileIconLoader.IconSizes.defaultSize).loadInBackground(new String[0]);
                            }
                        }

                        @Override
                        public void onCropCancelled() {
                            logMessage("onCroppingCancelled : ");
                            cropFragment.dismiss();
                        }

                        class ThumbnailLoadCallback implements FileIconLoader.IconCallback {

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                logMessage("updateThumbnailBasedOnCroppedImageFile for update mode : new bitmap : " + Size.fromBitmap(bitmap));
                                // The layer keeps the chosen source path and rebuilds its
                                // thumbnail from the cropped file itself; the bitmap delivered
                                // here is only logged.
                                imageLayer.setImagePath(imagePath);
                                imageLayer.updateThumbnailBasedOnCroppedImageFile(true);
                            }

                            @Override
                            public void onFailure() {
                                logMessage("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + croppedFile);
                            }
                        }
                    }
            );


            cropFragment.show(getSupportFragmentManager(), "fragment_u_crop");

        }
    }

    /**
     * Animates the layer in and then, 50 ms later, passes it to onLayerSelected. That method
     * toggles selection, so a layer that is already selected at that moment ends up deselected.
     * Animation and selection errors are caught and printed, so a failure never stops the layer
     * from being added.
     */
    private void reinsertLayer(final Layer l, final Runnable onReInsertComplete) {
        try {
            l.animateIn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    onLayerSelected(l);
                    // The completion runnable runs only after the selection step; attachLayer
                    // passes null, so nothing runs then.
                    if (onReInsertComplete != null) {
                        runOnUiThread(onReInsertComplete);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);
    }

    /**
     * The fragment receives the layer in UPDATE mode and reports through textEditListener:
     * onTextUpdated refreshes the layer and onTextDeleted removes it.
     */
    private void openTextLayerEditor(final TextLayer textLayer) {
        textFragmentContainer.setVisibility(View.VISIBLE);
        textEditFragment.beginEditing(AddOrEditTextFragment.EditMode.UPDATE, textLayer, textEditListener);

        textEditFragment.showKeyboard();
    }

    private void addClipArtLayer(ClipArtItem clipArtItem) {
        logMessage("addClipArtLayer : " + clipArtItem);
        ClipArtLayer clipArtLayer = new ClipArtLayer(layerManager, clipArtItem, this);
        layerManager.addLayer(clipArtLayer);
        attachLayer(clipArtLayer);
    }

    /**
     * Only a non-null export produces RESULT_OK with the image id; exit without saving passes null
     * and gets RESULT_CANCELED. The zero transition matches the NO_ANIMATION flag set when the
     * activity was launched.
     */
    private void finishWithResult(ExportedEditorImage exportedImage) {
        if (exportedImage != null) {
            Intent data = new Intent();
            data.putExtra("EXPORTED_EDITOR_IMAGE_ID", exportedImage.getId());
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * English and Hindi default fonts are cached in TextLayer's static fields, so they are fetched
     * once and shared by every later text layer, even in later editor instances. Any other
     * language asks FontManager each time.
     */
    private void addTextLayer(final String text, FontLanguage fontLanguage) {

        logMessage("addTextLayer : " + text + ", " + fontLanguage);

        final CustomFont customFont;

        if (fontLanguage == FontLanguage.ENGLISH) {
            if (TextLayer.fontFamily == null) {
                TextLayer.fontFamily = FontManager.getInstance(EditorActivity.this, FontLanguage.ENGLISH).getDefaultFont();
            }
            customFont = TextLayer.fontFamily;
        } else if (fontLanguage == FontLanguage.HINDI) {
            if (TextLayer.hindiFontFamily == null) {
                TextLayer.hindiFontFamily = FontManager.getInstance(EditorActivity.this, FontLanguage.HINDI).getDefaultFont();
            }
            customFont = TextLayer.hindiFontFamily;
        } else {
            customFont = FontManager.getInstance(EditorActivity.this, fontLanguage).getDefaultFont();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The layer starts at the font's scaled size, with the same text passed for both
                // text arguments.
                final TextLayer textLayer = new TextLayer(layerManager, text, text, TextLayer.defaultTextColor, customFont.getScaledFontSize(), customFont, EditorActivity.this);
                layerManager.addLayer(textLayer);
                attachLayer(textLayer);

                // After 500 ms the text view has been measured, so the layer box is grown around
                // it. On a 2x screen 140 dp is 280 px: a 200 px wide text becomes 280; a 400 px
                // text in a 1080 px editor becomes 460 (60 px added); a 1050 px text stays 1050
                // because adding 60 would not fit. Height works the same way, with a 100 dp
                // minimum.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Size textLayerSize = new Size(textLayer.getContentView().getWidth(), textLayer.getContentView().getHeight());
                            if (textLayerSize != null) {
                                int newWidth;
                                if (textLayerSize.width < Utils.dpToPx(getApplicationContext(), 140)) {
                                    newWidth = Utils.dpToPx(getApplicationContext(), 140);
                                } else {
                                    if (textLayerSize.width + 60 < layerManager.getEditorSize().width) {
                                        newWidth = textLayerSize.width + 60;
                                    } else {
                                        newWidth = textLayerSize.width;
                                    }
                                }
                                int newHeight;
                                if (textLayerSize.height < Utils.dpToPx(getApplicationContext(), 100)) {
                                    newHeight = Utils.dpToPx(getApplicationContext(), 100);
                                } else {
                                    if (textLayerSize.height + 60 < layerManager.getEditorSize().height) {
                                        newHeight = textLayerSize.height + 60;
                                    } else {
                                        newHeight = textLayerSize.height;
                                    }
                                }

                                logMessage("Updating to new size : " + newWidth + " , " + newHeight);
                                textLayer.setSize(new Size(newWidth, newHeight));
                                // The overlay buttons follow the layer's bounds, so they are
                                // repositioned after the size change.
                                layerManager.positionOverlay();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, 500);
            }
        });

    }

    /**
     * Opens the shared fragment in INSERT mode with no layer; the new text comes back through
     * onTextInserted and becomes a layer in addTextLayer.
     */
    private void openTextEditor(String textContentFromProcessText, boolean shallTransliterate) {

        textFragmentContainer.setVisibility(View.VISIBLE);
        textEditFragment.beginEditing(AddOrEditTextFragment.EditMode.INSERT, null, textEditListener);

        textEditFragment.showKeyboard();

        // Prefill happens only for non-empty text. With transliteration, a space is appended;
        // without it, the text is trimmed. The cursor is then put at the end.
        if (!TextUtils.isEmpty(textContentFromProcessText)) {

            if (shallTransliterate) {
                textContentFromProcessText += " ";
            } else {
                textContentFromProcessText = textContentFromProcessText.trim();
            }

            logMessage("shallTransliterate : " + shallTransliterate);

            logMessage("textContentFromProcessText : " + textContentFromProcessText);

            textEditFragment.textContent.setText(textContentFromProcessText);

            try {
                textEditFragment.textContent.setSelection(textContentFromProcessText.length());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (shallTransliterate) {

                final String textCopy = textContentFromProcessText;

                // After 500 ms the cursor is set to the end again and the transliterator runs for
                // the default language, so it acts on the text already placed in the field.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            textEditFragment.textContent.setSelection(textCopy.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Transliterator.getInstance(EditorActivity.this).transliterateIfRequired(FontLanguage.getDefault());
                    }
                }, 500);

            }

        }


    }

    /**
     * The config must contain title and message; a missing one throws JSONException out to the
     * caller. primaryButtonText is optional and defaults to "Update". Web addresses in the message
     * become clickable through Linkify together with LinkMovementMethod.
     */
    private void showUpdateDialog(final JSONObject appConfig) throws JSONException {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(appConfig.getString("title"));

        TextView dialogMessage = new TextView(this);
        dialogMessage.setTextSize(14);
        dialogMessage.setPadding(Utils.dpToPx(this, 30), Utils.dpToPx(this, 10), Utils.dpToPx(this, 30), 10);
        dialogMessage.setTextColor(getResources().getColor(R.color.primary_text));

        SpannableString s = new SpannableString(appConfig.getString("message"));
        Linkify.addLinks(s, Linkify.WEB_URLS);

        dialogMessage.setText(s);
        dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
        dialogMessage.setLinksClickable(true);

        builder.setView(dialogMessage);
        builder.setCancelable(true);

        String primaryButtonText = "Update";

        if (appConfig.has("primaryButtonText")) {
            primaryButtonText = appConfig.getString("primaryButtonText");
        }

        builder.setPositiveButton(primaryButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // With a linkToOpen entry the link is opened, and any failure falls back to the
                // store listing; without one, the store listing opens directly.
                if (appConfig.has("linkToOpen")) {
                    try {
                        Utils.openUrl(EditorActivity.this, appConfig.getString("linkToOpen"));
                    } catch (Exception e) {
                        Utils.openPlayStoreListing(EditorActivity.this, "com.elrivik.wasticker");
                        e.printStackTrace();
                    }
                } else {
                    Utils.openPlayStoreListing(EditorActivity.this, "com.elrivik.wasticker");
                }
            }
        });

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        android.app.Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a progress dialog and exports the current layers asynchronously. On success the editor
     * leaves with the new image id; on error it stays open and shows the message as a toast.
     */
    private void exportEditorImage(boolean shallShowPreview) {
        showProgress("Creating Image", "Please wait...");
        ExportedImageManager.getInstance(this).exportImageAsync(layerManager, new ExportedImageManager.ExportCallback() {

            @Override
            public void onExported(final ExportedEditorImage exportedEditorImage) {

                logMessage("onEditorInstanceExportSuccessful : " + exportedEditorImage);

                // If the activity is already finishing, only the progress dialog is closed and the
                // result is not saved or returned.
                if (isFinishing()) {
                    dismissProgress();
                } else {

                    // Work in progress is cleared before saving. A failure while saving the
                    // editable copy is printed and the export is still returned.
                    layerManager.setWorkInProgress(false, exportedEditorImage);

                    try {
                        // Save working...
                        layerManager.saveAsEditable(exportedEditorImage);
                        logMessage("saved as editable template of my work @ " + layerManager.getSaveDirectory());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dismissProgress();
                    finishWithResult(exportedEditorImage);
                }

            }

            @Override
            public void onExportError(String message) {
                dismissProgress();
                if (!isFinishing()) {
                    Utils.showShortToast(getApplicationContext(), message);
                }
            }

        });
    }

    /**
     * The path is passed straight to the layer; the layout callback checks the file exists before
     * calling this, but the picker path does not add such a check here.
     */
    private void addImageLayer(String imagePath) {
        logMessage("addImageLayer : " + imagePath);
        ImageLayer l = new ImageLayer(layerManager, imagePath, this);
        layerManager.addLayer(l);
        attachLayer(l);
    }

    /**
     * Shared by every add path and by duplication, so each new layer gets the same
     * animate-then-select treatment.
     */
    private void attachLayer(final Layer l) {
        reinsertLayer(l, null);
    }

    /**
     * Creates the single text-edit fragment and its callback object. commit() schedules the
     * transaction rather than running it at once, so the fragment's views appear on a later pass.
     * textEditListener is created here and handed to the fragment on every beginEditing call.
     */
    private void initTextEditFragment() {
        textFragmentContainer = (FrameLayout) findViewById(R.id.flAddOrEditTextFragmentContainer);
        AddOrEditTextFragment addOrEditTextFragment = AddOrEditTextFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.flAddOrEditTextFragmentContainer, addOrEditTextFragment);
        transaction.commit();
        textEditFragment = addOrEditTextFragment;

        textEditListener = new AddOrEditTextFragment.EditCallback() {
            @Override
            public void onEditCancelled() {
                logMessage("onAddOrEditTextFragmentCancelled");
            }

            @Override
            public void onTextUpdated(final TextLayer l) {
                logMessage("onAddOrEditTextFragmentUpdated");
                try {
                    // The refresh is posted to the UI thread so it works from whatever thread the
                    // fragment reports on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            l.refreshBackground();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTextInserted(final String text, final FontLanguage fontLanguage) {
                addTextLayer(text, fontLanguage);
            }

            @Override
            public void onEditFinished() {
                logMessage("onAddOrEditTextFragmentAlways");
                try {
                    // Hides the keyboard before the container, for both finished and cancelled
                    // edits that reach this callback.
                    runOnUiThread(new TextEditRefreshRunnable());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTextDeleted(TextLayer l) {
                logMessage("onAddOrEditTextFragmentDeleted");
                // Removed from the manager first and then from its view container, the same order
                // used by confirmDeleteLayer.
                layerManager.removeLayer(l);
                l.clearContainer();
            }

            class TextEditRefreshRunnable implements Runnable {

                @Override
                public void run() {
                    textEditFragment.hideKeyboard();
                    hideTextFragment();
                }
            }
        };
    }

    private void onAddImageSelected() {
        openImagePicker(null);
    }

    private void onAddClipArtSelected() {
        openClipArtPicker(null);
    }

    private void onAddCharacterSelected() {
        openCharacterPicker();
    }

    /**
     * The picker opens on the MEME category, and the chosen character becomes a new layer through
     * addCharacterLayer.
     */
    private void openCharacterPicker() {

        CharacterPickerDialog selectCharacterFragment = CharacterPickerDialog.newInstance(CharacterLayer.CharacterCategory.MEME, null, new CharacterPickerDialog.OnCharacterSelectedListener() {
            @Override
            public void onCharacterSelected(CharacterLayer.CharacterCategory characterCategory, Character character) {
                addCharacterLayer(characterCategory, character);
            }
        });

        selectCharacterFragment.show(getSupportFragmentManager(), "fragment_select_character");

    }

    /**
     * Order matters: loadData sets editorWrapper and the pending list used later; initDrawer must
     * come before onSaveStateHook, which builds the toggle on drawerLayout; initMenu sets
     * mainMenuDrawer used in onCreate; onPreLoad creates the text fragment; and initLayerViews
     * needs editorWrapper.
     */
    @Override
    protected void initUi() {
        loadData();
        initDrawer();
        onSaveStateHook();
        initMenu();
        onPreLoad();
        initLayerViews();
    }

    /**
     * Used for both adding and replacing: with a null layer the chosen image becomes a new layer,
     * and with an existing ImageLayer it goes through the cropper into that layer. The dialog
     * cannot be dismissed by tapping outside and uses the full app theme.
     */
    protected void openImagePicker(final ImageLayer layerToUpdate) {

        SelectImageFragment selectImageFragment = SelectImageFragment.newInstance(new SelectImageFragment.ImageSelectCallback() {

            @Override
            public void onClosed() {
                logMessage("onImageCancelled");
            }

            @Override
            public void onImageChosen(String chosenImage) {

                if (layerToUpdate == null) {
                    addImageLayer(chosenImage);
                } else {
                    cropImageLayer(layerToUpdate, chosenImage);
                }

            }

        });

        selectImageFragment.setCancelable(false);
        selectImageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        selectImageFragment.show(getSupportFragmentManager(), "fragment_select_image");
    }

    /**
     * Toggles: selecting the layer that is already selected deselects it, and any other layer
     * becomes the new selection.
     */
    @Override
    public void onLayerSelected(Layer layer) {
        if(layerManager.getSelectedLayer()!=null&&layerManager.getSelectedLayer().equals(layer)){
            layerManager.deselectLayer();
        }else {
            layerManager.selectLayer(layer);
        }
    }

    /**
     * The category is passed through as given; it is null when opened from the menu, and a
     * specific category when the intent named one.
     */
    protected void openClipArtPicker(final ClipArtCategory clipArtCategory) {

        SelectClipArtFragment selectClipArtFragment = SelectClipArtFragment.newInstance(clipArtCategory, new SelectClipArtFragment.OnClipArtSelectedListener() {


            @Override
            public void onClose() {
                logMessage("onClipArtCancelled");
            }

            @Override
            public void onItemSelected(ClipArtCategory category, ClipArtItem clipArt) {
                addClipArtLayer(clipArt);
            }
        });

        selectClipArtFragment.setCancelable(false);
        selectClipArtFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        selectClipArtFragment.show(getSupportFragmentManager(), "fragment_select_clip_art");

    }

    /**
     * Runs first in initUi; pendingRunnables must exist before the layout callback calls
     * runPendingTasks.
     */
    @Override
    protected void loadData() {
        editorWrapper = (FrameLayout) findViewById(R.id.flEditorWrapper);
        pendingRunnables = new ArrayList<Runnable>();
    }

    /**
     * Dispatches by layer type in this order, so a layer that matches an earlier type never
     * reaches a later branch. Only text layers and image layers open an editor.
     */
    @Override
    public void onLayerEdited(Layer layer) {
        logMessage("onDoubleTap : " + layer);
        if (layer instanceof CharacterLayer) {
            // Character layers have no editor
        } else if (layer instanceof TextLayer) {
            openTextLayerEditor((TextLayer) layer);
        } else if (layer instanceof ClipArtLayer) {
            // Clip art layers have no editor
        } else if (layer instanceof ImageLayer) {
            openImagePicker((ImageLayer) layer);
        }
    }

    @Override
    protected void onPreLoad() {
        initTextEditFragment();
    }

    @Override
    public void onLayerDeleted(Layer layer) {
        logMessage("onDeleteButtonClicked : " + layer);
        // Deletion always goes through the confirmation dialog, so nothing is removed on the first
        // tap.
        confirmDeleteLayer(layer);
    }

    @Override
    public void onLayerDuplicated(Layer layer) {
        logMessage("onDuplicateButtonClicked : " + layer);
        // A null clone means nothing is added; any exception while cloning is shown as a toast and
        // the original layer is left untouched.
        try {
            Layer cloneLayer = layerManager.cloneLayer(layer);
            if (cloneLayer != null) {
                layerManager.addLayer(cloneLayer);
                attachLayer(cloneLayer);
            }
        } catch (Exception e) {
            Utils.showShortToast(getApplicationContext(), "Failed to duplicate layer");
            e.printStackTrace();
        }
    }

    /**
     * On confirm the layer is deselected first if it is the selected one, then removed from the
     * manager and its container cleared; Cancel does nothing.
     */
    protected void confirmDeleteLayer(final Layer layer) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Delete " + layer.getLayerName() + "?");
        builder.setMessage("Do you want to delete selected layer?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(layerManager.getSelectedLayer().equals(layer)){
                    layerManager.deselectLayer();
                }
                layerManager.removeLayer(layer);
                layer.clearContainer();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();


    }

    /**
     * Sets the toolbar as the action bar and wires a drawer toggle to it. Its navigation icon
     * opens or closes the start drawer on each tap. It depends on drawerLayout already existing
     * from initDrawer.
     */
    @Override
    protected void onSaveStateHook() {
        toolbar = (Toolbar) findViewById(R.id.tMain);

        setSupportActionBar(toolbar);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // setDrawerListener holds a single listener, so this toggle takes the place of the
        // listener registered in initDrawer.
        drawerLayout.setDrawerListener(drawerToggle);

        drawerToggle.setDrawerIndicatorEnabled(false);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.menu_xml, getApplicationContext().getTheme());

        drawerToggle.setHomeAsUpIndicator(drawable);

        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });

        // syncState applies the toggle's indicator state to the toolbar now that the icon and
        // listener are set.
        drawerToggle.syncState();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Editor");
    }

    /**
     * Back goes through a chain and stops at the first step that handles it: the open menu drawer
     * closes, then the text fragment, then the layer editor get a chance. The empty branches mean
     * the press was consumed. Only when nothing handles it is exit confirmation asked.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(mainMenuDrawer)) {
            drawerLayout.closeDrawers();
        } else if (textEditFragment != null && textEditFragment.handleBackPress()) {
        } else if (layerManager != null && layerManager.consumeBackPress()) {
        } else {
            confirmExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initUi runs right after the layout is set, so the config loading below still happens
        // before the zoom view's first layout builds LayerEditor.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        initUi();

        /*
        Check if the image into editing via draft template...
         */
        if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra("DRAFT_TEMPLATE_ID_TO_USE")) {

            // A draft is read from the drafts directory under a folder named by its id, from
            // config.dat. Keys are normalised before parsing, and isFromDraftTemplate is added. A
            // parse failure is printed and editorConfig stays as it was.
            String stickerItemDirectoryPath = new File(FileSystem.getDraftWorksDirectory(), getIntent().getLongExtra("DRAFT_TEMPLATE_ID_TO_USE", 0) + "").getAbsolutePath();

            String stickerItemConfigFilePath = new File(stickerItemDirectoryPath, "config.dat").getAbsolutePath();

            String stickerItemConfig = Utils.readFileToString(new File(stickerItemConfigFilePath));

            try {
                logMessage("DRAFT_TEMPLATE_ID_TO_USE : " + getIntent().getLongExtra("DRAFT_TEMPLATE_ID_TO_USE", 0));
                editorConfig = new JSONObject(TextNormalizer.normalizeKey(stickerItemConfig));
                editorConfig.put("isFromDraftTemplate", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        /*
        Check if the image into editing via template...
         */
        if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra("EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE")) {

            // An exported template comes from the my-works directory the same way, flagged
            // isFromExportedEditorImageTemplate and tagged with its sticker id. If both extras are
            // present, this config overwrites the draft one.
            String stickerItemDirectoryPath = new File(FileSystem.getMyWorksDirectory(), getIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE", 0) + "").getAbsolutePath();

            String stickerItemConfigFilePath = new File(stickerItemDirectoryPath, "config.dat").getAbsolutePath();

            String stickerItemConfig = Utils.readFileToString(new File(stickerItemConfigFilePath));

            try {
                logMessage("EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE : " + getIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE", 0));
                editorConfig = new JSONObject(TextNormalizer.normalizeKey(stickerItemConfig));
                editorConfig.put("isFromExportedEditorImageTemplate", true);
                editorConfig.put("stickerItemId", getIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE", 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        // On recreation the config is taken from the bundle's editorConfiguration string instead,
        // and both extras above are skipped because they require a null bundle.
        if (savedInstanceState != null && savedInstanceState.containsKey("editorConfiguration")) {
            try {
                editorConfig = new JSONObject(savedInstanceState.getString("editorConfiguration"));
            } catch (JSONException e) {
                logMessage("Error in get json object of editorSavedInstance ");
                e.printStackTrace();
            }
        }

        // Only on a fresh start: the menu drawer opens when the tutorial has already been seen and
        // no prefill text was passed, and the add-layer tutorial is tried 700 ms later.
        if (savedInstanceState == null) {

            if (Utils.getBooleanPreference(this, addLayerTutorialShownKey, false) && getIntent() != null && !getIntent().hasExtra("TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT")) {
                drawerLayout.openDrawer(mainMenuDrawer);
            }

            new Handler().postDelayed(new DelayedTutorialRunnable(), 700);
        }

        // Called on every create, including recreation; the method itself decides whether anything
        // is shown.
        showDeveloperOptionsDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * super is not called, so only what LayerEditor.saveState writes goes into the bundle; before
     * the first layout, layerManager is null and nothing is saved.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        if (layerManager != null) {
            layerManager.saveState(savedInstanceState);
        }
    }

    /**
     * Only the slide callback moves the canvas: editorWrapper shifts right by half of a 100 dp
     * offset times the slide fraction, so a fully open drawer moves it 50 dp. Closing resets it to
     * 0. Opening the drawer shows the update dialog when an app config exists.
     */
    protected void initDrawer() {
        final int drawerOffset =  Utils.dpToPx(this,100);
        drawerLayout = (DrawerLayout) findViewById(R.id.dlMain);

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                logMessage("onDrawerOpened : ");
                if(FbbApplication.getAppConfig()!=null){
                 try {
                     // Exceptions are caught here, including the JSONException raised when the
                     // config lacks a title or message.
                     showUpdateDialog(FbbApplication.getAppConfig());
                 }catch(Exception e){
                     e.printStackTrace();
                 }
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                editorWrapper.setTranslationX(drawerOffset*slideOffset*0.5f);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                editorWrapper.setTranslationX(0);
            }
        });
    }

    protected void initMenu() {
        bindMenuClickListeners();
    }

    /**
     * Closes the drawer before acting, so the chosen picker or editor opens over the canvas rather
     * than behind the menu.
     */
    class MainMenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            drawerLayout.closeDrawer(mainMenuDrawer);
            switch (view.getId()) {
                case R.id.llAddText:
                    onAddTextSelected();
                    break;
                case R.id.llAddImage:
                    onAddImageSelected();
                    break;
                case R.id.llAddCharacter:
                    onAddCharacterSelected();
                    break;
                case R.id.llAddClipArt:
                    onAddClipArtSelected();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Also sets mainMenuDrawer, which onCreate and onBackPressed use; it therefore has to run
     * before them through initMenu.
     */
    protected void bindMenuClickListeners() {
        MainMenuClickListener mainMenuClickListener = new MainMenuClickListener();
        mainMenuDrawer = (FrameLayout) findViewById(R.id.flEditorMainMenuToolbarDrawer);
        mainMenuDrawer.findViewById(R.id.llAddText).setOnClickListener(mainMenuClickListener);
        mainMenuDrawer.findViewById(R.id.llAddImage).setOnClickListener(mainMenuClickListener);
        mainMenuDrawer.findViewById(R.id.llAddCharacter).setOnClickListener(mainMenuClickListener);
        mainMenuDrawer.findViewById(R.id.llAddClipArt).setOnClickListener(mainMenuClickListener);
    }

    /**
     * Clears work in progress with no exported image, then leaves with RESULT_CANCELED.
     * layerManager is used directly here, so it needs the layout callback to have run.
     */
    class ExitConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            layerManager.setWorkInProgress(false, null);
            finishWithResult(null);
        }
    }

    /**
     * Checks isFinishing because the 700 ms delay may outlast the activity.
     */
    class DelayedTutorialRunnable implements Runnable {

        @Override
        public void run() {
            if (!isFinishing()) {
                showAddLayerTutorial();
            }
        }
    }

    class CancelListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    /**
     * Positive leaves through ExitConfirmListener, discarding unsaved work; Cancel does nothing.
     */
    protected void confirmExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Exit without saving...");
        builder.setMessage("Are you sure ?");

        builder.setPositiveButton("Exit", new ExitConfirmListener());

        builder.setNegativeButton("Cancel", new CancelListener());

        builder.show();
    }

    /**
     * Shown only when the "always finish activities" developer setting is on and the dialog has
     * never been shown. The preference is written before showing, so choosing Ignore or dismissing
     * still keeps it from appearing again.
     */
    protected void showDeveloperOptionsDialog() {

        if (Utils.isAlwaysFinishActivitiesEnabled(this) && !Utils.getBooleanPreference(this, developerOptionsDialogShownKey, false)) {


            Utils.setBooleanPreference(getApplicationContext(), developerOptionsDialogShownKey, true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Turn Off Don't Keep Activities ...");
            builder.setMessage("It is recommended to turn off Don't keep activities checkbox in developer options for the smooth functioning of this app.Would you like to turn off this setting? \n\n ps :- You may need to scroll down to the bottom to see the checkbox.");
            builder.setPositiveButton("Go To Settings", new GoToSettingsListener());
            builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }

    }

    class GoToSettingsListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only opens the developer settings screen; the setting itself is left for the user to
            // change.
            Utils.openDeveloperSettings(getApplicationContext());
        }
    }
}
