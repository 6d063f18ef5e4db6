/*
 * Shows a full-screen dialog that previews PhotoFilter effects on a bitmap and reports the user's
 * choice. newInstance stores the bitmap and listener and loads the native library once per
 * process. onCreateView then shrinks the source to the medium size if needed, makes a smaller
 * thumbnail copy, fills a single-row grid with an "ORIGINAL" cell plus one cell per filter, and
 * shows the unfiltered image. Tapping a cell previews that filter; OK passes the chosen filter to
 * onEffectConfirmed, where null means the original. Back, cancel and the dialog's back key call
 * onCancelled, and all three then dismiss.
 */
package com.elrivik.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.icon.FileIconLoader.IconSizes;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.pattern.PhotoFilter;
import com.elrivik.wasticker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ImageEffectFragment extends BaseFragment {

    OnEffectSelectedListener listener;

    ImageView previewImage;
    Bitmap sourceBitmap;
    Bitmap previewBitmap;

    /**
     * Null stands for the original image; that is also the value confirmed if no cell is tapped.
     */
    PhotoFilter selectedEffect;

    List<PhotoFilter> effectTypes;

    GridView effectGrid;
    EffectTypeAdapter effectAdapter;
    LinearLayout previewContainer;

    /**
     * Static, so the library is loaded at most once per process across instances.
     */
    static boolean libraryLoaded = false;

    public static ImageEffectFragment newInstance(Bitmap originalBitmap, OnEffectSelectedListener listener) {
        ImageEffectFragment fragment = new ImageEffectFragment();
        fragment.listener = listener;

        fragment.sourceBitmap = originalBitmap;

        loadNativeLibrary();

        return fragment;
    }

    /**
     * The filter always gets a fresh mutable ARGB_8888 copy and sourceBitmap itself is never
     * passed in. Each tap therefore starts from the unfiltered source, not from the previous
     * preview.
     */
    private void setSelectedEffect(PhotoFilter effect) {
        selectedEffect = effect;
        logMessage("setSelectedEffectOfImageType : " + selectedEffect + " - " + sourceBitmap);

        if (selectedEffect == null) {
            previewImage.setImageBitmap(sourceBitmap);
        } else {
            previewImage.setImageBitmap(selectedEffect.apply(getActivity(), sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)));
        }
    }

    /**
     * A failed load is caught as an Error, since loadLibrary reports failure that way. It returns
     * false and leaves the flag unset, so the next call tries again; true means the library is
     * loaded now or was before.
     */
    public static boolean loadNativeLibrary() {
        try {
            if (!libraryLoaded) {
                System.loadLibrary("NativeImageProcessor");
                libraryLoaded = true;
            }
        } catch (Error error) {
            error.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public interface OnEffectSelectedListener {
        void onEffectConfirmed(PhotoFilter effect);

        void onCancelled();
    }

    private void cancelAndDismiss() {
        listener.onCancelled();
        dismiss();
    }

    /**
     * Needs previewBitmap, so it must run after setupViews. The grid gets one column per item,
     * giving one row exactly 80dp per cell wide. For example, 5 filters give 6 cells including
     * ORIGINAL, and a 480dp-wide grid.
     */
    private void setupGrid() {
        effectGrid = (GridView) rootView.findViewById(R.id.gvEffectOfImageTypes);

        effectTypes = Arrays.asList(PhotoFilter.values());

        effectAdapter = new EffectTypeAdapter(getActivity(), previewBitmap, effectTypes);
        effectGrid.setNumColumns(effectAdapter.getCount());
        effectGrid.setAdapter(effectAdapter);

        effectGrid.setOnItemClickListener(new EffectItemClickListener());

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) effectGrid.getLayoutParams();
        layoutParams.width = Utils.dpToPx(getActivity(), 80) * effectGrid.getCount();

        effectGrid.setLayoutParams(layoutParams);

        effectGrid.setColumnWidth(Utils.dpToPx(getActivity(), 80));
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_effect_of_image, container, false);
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createView(inflater, container);
        loadData();
        return rootView;
    }

    @Override
    protected void setupButtons() {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new BackClickListener());
        rootView.findViewById(R.id.llCancelButton).setOnClickListener(new CancelClickListener());
        rootView.findViewById(R.id.llOkButton).setOnClickListener(new OkClickListener());
    }

    @Override
    protected void setupViews() {
        previewContainer = (LinearLayout) rootView.findViewById(R.id.llEffectOfImageViewContainer);
        previewImage = (ImageView) rootView.findViewById(R.id.imgEffectOfImagePreview);

        // Shrinks the source if either side reaches the medium size, so full-size previews never
        // filter a larger bitmap.
        if (sourceBitmap.getWidth() >= IconSizes.mediumSize.getWidth() || sourceBitmap.getHeight() >= IconSizes.mediumSize.getHeight()) {
            logMessage("Image is more than High, resizing to GOOD " + Size.fromBitmap(sourceBitmap));

            sourceBitmap = FileIconLoader.resizeBitmapToPreferredSize(sourceBitmap, IconSizes.mediumSize);
        }

        // Built from the possibly shrunk source; the grid thumbnails are filtered from this
        // smaller copy.
        previewBitmap = FileIconLoader.resizeBitmapToPreferredSize(sourceBitmap, IconSizes.previewSize);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding the back key routes it through cancelAndDismiss, so the listener also hears
        // about that cancel.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                cancelAndDismiss();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to fill the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void loadData() {
        // setupViews resizes the bitmaps that setupGrid and setSelectedEffect use, so it must come
        // first.
        setupViews();
        setupButtons();
        setupGrid();
        setSelectedEffect(null);
    }

    class EffectItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With no listener, taps are ignored and the preview never changes.
            if (listener != null) {
                PhotoFilter value = (PhotoFilter) parent.getItemAtPosition(position);

                logMessage("effectOfImageType : selected : " + value);

                setSelectedEffect(value);
            }
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            cancelAndDismiss();
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            cancelAndDismiss();
        }
    }

    class OkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            listener.onEffectConfirmed(selectedEffect);
            dismiss();
        }
    }

    /**
     * Keeps each filter's cell in viewCache, keyed by the filter's string form, so a filter is
     * applied to the thumbnail only once however often the grid asks for it. The ORIGINAL cell is
     * not cached and convertView is never reused.
     */
    static class EffectTypeAdapter extends BaseAdapter {

        Context context;
        Bitmap bitmap;

        ArrayList<PhotoFilter> items = new ArrayList<>();
        /**
         * Holds cells for filters only. A filter is found here only after its cell has been built
         * once.
         */
        HashMap<String, View> viewCache = new HashMap<>();
        LayoutInflater inflater;

        public EffectTypeAdapter(Context context, Bitmap bitmap, List<PhotoFilter> items) {
            this.context = context;
            this.bitmap = bitmap;

            this.inflater = LayoutInflater.from(context);

            // the leading null entry stands for the original image without an effect
            this.items.add(null);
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
            // Every item reports id 0, so click handling goes by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PhotoFilter value = (PhotoFilter) getItem(position);

            if (value != null && viewCache.containsKey(value.toString())) {
                return viewCache.get(value.toString());
            }

            View view = inflater.inflate(R.layout.item_effect_of_image_type, null);

            TextView displayText = (TextView) view.findViewById(R.id.tvEffectOfImageDisplayName);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

            // The null entry shows the thumbnail as is under the label "ORIGINAL". Other cells
            // show a filtered mutable copy, so the shared thumbnail is never passed to apply.
            if (value == null) {
                imageView.setImageBitmap(bitmap);
                displayText.setText("ORIGINAL");
            } else {
                displayText.setText(value.getDisplayName());
                imageView.setImageBitmap(value.apply(context, bitmap.copy(Bitmap.Config.ARGB_8888, true)));

                viewCache.put(value.toString(), view);
            }

            return view;
        }
    }
}
