/*
 * Extends the AmbilWarna color picker dialog with a row of recently used color swatches and a
 * button that picks a color from an exported image of the editor canvas. show() lets the base
 * dialog build its views, then adds the row and, when the alpha flag is set, resizes the
 * saturation square, hue strip and alpha strip. Swatch taps and editor picks both dismiss the
 * dialog and hand the color to the same listener's onOk. The recent list is static, so all dialog
 * instances and all callers of addRecentColor share one list for the life of the process. Cursor
 * moves in the base dialog trigger a delayed refresh of the hex text from the preview view's
 * background.
 */
package com.elrivik.image_editor.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.fragments.ColorPickerDialog;
import com.elrivik.image_editor.layer.Layer;
import com.elrivik.image_editor.layer.LayerEditor;
import com.elrivik.wasticker.R;

import java.util.ArrayList;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaSquare;

public class RecentColorPickerDialog  extends AmbilWarnaDialog {
    //list trk colors for recent used colors
    private static ArrayList<Integer> recentColors = new ArrayList<>();

    /**
     * Supplies the selected layer and the exported canvas bitmap when picking from the editor; its
     * activity hosts both this dialog and the image picker.
     */
    protected LayerEditor editor;
    //alpha flag passed to the picker; also enables the size adjustments below
    protected boolean useSquareLayout;
    /**
     * Receives the color from the swatch and editor paths, with this dialog passed to onOk as the
     * source.
     */
    protected AmbilWarnaDialog.OnAmbilWarnaListener pickListener;
    //textview to update selected color hex code
    protected TextView selectedColorText = null;
    //view to show preview of selected color
    protected View newColorView = null;

    public RecentColorPickerDialog(LayerEditor editor, int color, boolean alpha, AmbilWarnaDialog.OnAmbilWarnaListener listener){
        super(editor.getActivity(), color, alpha, listener);
        this.editor = editor;
        this.useSquareLayout = alpha;
        this.pickListener = listener;
    }
    // moves the color to the front of the recent list, keeping at most 15
    public static void addRecentColor(int color){
        // The index form of remove is used because indexOf returns an int; passing the int color
        // itself would be read as an index. Example: adding green to [red, green, blue] gives
        // [green, red, blue], and a 16th distinct color drops the entry at the end.
        if (recentColors.contains(color))
            recentColors.remove(recentColors.indexOf(color));
        recentColors.add(0, color);
        if (recentColors.size() > 15)
            recentColors.remove(recentColors.size()-1);
    }

    @Override
    public void show() {
        // The base show() must run first, since getDialog() and its views are read straight after
        // it.
        super.show();
        // Any failure below, such as a missing view or a layout-params cast that does not match,
        // is only logged and the dialog stays shown.
        try{
            Context context = getDialog().getContext();
            showRecentColors();
            // resize the picker views only when the alpha flag is set
            if (!useSquareLayout)
                return;
            AmbilWarnaSquare hsvView = (AmbilWarnaSquare) getDialog().findViewById(R.id.ambilwarna_viewSatBri);
            RelativeLayout.LayoutParams hsvLp = (RelativeLayout.LayoutParams) hsvView.getLayoutParams();
            //screen width minus 140dp, clamped between 190dp and 230dp
            hsvLp.width = FbbApplication.getDisplayMetrics().widthPixels - Utils.dpToPx(context, 140.0F);
            // A 360dp-wide screen gives 220dp, which is kept; 320dp gives 180dp, raised to 190dp;
            // 411dp gives 271dp, cut to 230dp.
            if (hsvLp.width > Utils.dpToPx(context, 230.0F))
                hsvLp.width = Utils.dpToPx(context, 230.0F);
            else if (hsvLp.width < Utils.dpToPx(context, 190.0F)){
                // if anyway set value is less than 190, then set it to 190 which is minimum width we need
                hsvLp.width = Utils.dpToPx(context, 190.0F);
            }
            hsvView.setLayoutParams(hsvLp);
           
            View hueView = getDialog().findViewById(R.id.ambilwarna_viewHue);
            RelativeLayout.LayoutParams hueLp = (RelativeLayout.LayoutParams) hueView.getLayoutParams();
            hueLp.width = Utils.dpToPx(context, 30.0F);
            hueView.setLayoutParams(hueLp);
            
            ImageView alphaCheckered = getDialog().findViewById(R.id.ambilwarna_alphaCheckered);
            RelativeLayout.LayoutParams alphaCheckeredLp = (RelativeLayout.LayoutParams) alphaCheckered.getLayoutParams();
            alphaCheckeredLp.width = Utils.dpToPx(context, 30.0F);
            alphaCheckered.setLayoutParams(alphaCheckeredLp);
            // The checkered drawable is set as both the image and the background, fitted into the
            // 30dp width.
            alphaCheckered.setScaleType(ImageView.ScaleType.FIT_CENTER);
            alphaCheckered.setImageResource(R.drawable.bg_transparent);
            alphaCheckered.setBackgroundResource(R.drawable.bg_transparent);

        } catch (Exception e){
            Utils.logDebug("Error in AmbiWarna " + e);
            e.printStackTrace();
        }
    }
    public void log(String text){
        Utils.logEvent("AmbilWarnaV2", new String[]{text});
    }
    public void showRecentColors(){
        // The defaults go into the shared static list itself, so they stay and are later shifted
        // or pushed out by addRecentColor like any other color.
        if(recentColors.size() == 0){
            // default colors shown while there are no recent colors yet
            recentColors.add(Color.BLACK);
            recentColors.add(-2145902814);
            recentColors.add(-16481597);
            recentColors.add(-3667189);
        }
        // parent view to which the recent colors ui is added
        Context context = getDialog().getContext();
        RelativeLayout llParent = (RelativeLayout) getDialog().findViewById(R.id.ambilwarna_viewContainer);

        // for recent color ll
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int margin10 = Utils.dpToPx(context, 10.0F);
        int margin3 = Utils.dpToPx(context, 3.0F);
        lp.topMargin = margin10;
        lp.bottomMargin = margin10;
        lp.addRule(RelativeLayout.BELOW, R.id.ambilwarna_state);
        // inflating recent colors ll
        View rll = LayoutInflater.from(context).inflate(R.layout.partial_hsv_recently_selected_colors, null, false);
        // layout for recent colors
        LinearLayout llRecentColors = (LinearLayout) rll.findViewById(R.id.llRecentlySelectedColors);

        // One listener serves all swatches; it reads each color back from the view tag set below.
        SwatchClickListener swatchClickListener = new SwatchClickListener();
        // for each recent color inflate new view and bind to recent ll
        for(Integer rc : recentColors){
            log("adding color : " + rc);
            View vc = LayoutInflater.from(context).inflate(R.layout.partial_ll_recently_selected_color, null, false);
            // Views inflated with a null parent lose the layout params from their XML, so each
            // swatch gets explicit 50x35dp params with 3dp margins.
            LinearLayout.LayoutParams vclp = new LinearLayout.LayoutParams(Utils.dpToPx(context, 50.0F), Utils.dpToPx(context, 35.0F));
            vclp.setMargins(margin3, margin3, margin3, margin3);
            vc.setLayoutParams(vclp);
            vc.findViewById(R.id.vColor).setBackgroundColor(rc);
            vc.setTag(rc);
            vc.setOnClickListener(swatchClickListener);
            llRecentColors.addView(vc);
        }
        log("colors size : " + recentColors.size() + " , " + llRecentColors.getChildCount());
        View btnPickColorFromEditor = rll.findViewById(R.id.btnPickColorFromEditor);
        btnPickColorFromEditor.setOnClickListener(new PickFromEditorClickListener());

        llParent.addView(rll, lp);
    }

    /**
     * Launch editor to pick color from bitmap
     */
    protected void launchPickFromEditor(){
        // The layer selected before the pick is remembered so it can be reselected once the bitmap
        // has been exported.
        final Layer selectedLayer = this.editor.getSelectedLayer();
        if (selectedLayer != null)
            this.editor.deselectLayer();
        // The export is posted to the calling thread's queue, so it runs after the current click
        // handling and deselectLayer have returned, with no layer selected.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The picker receives a half-scale export, and the earlier selection is
                    // restored right after it.
                    Bitmap bitmap = editor.exportScaled(0.5f);
                    if (selectedLayer != null)
                        editor.selectLayer(selectedLayer);
                    ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(bitmap, new EditorPickListener());
                    colorPickerDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
                    colorPickerDialog.show(editor.getActivity().getSupportFragmentManager(), "fragment_pick_color_from_image");
                } catch (Error e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            class EditorPickListener implements ColorPickerDialog.ColorPickListener{
                @Override
                public void onColorPicked(int color) {
                    // The picker closes on any result; every color, white (-1) too, reaches the
                    // listener.
                    getDialog().dismiss();
                    pickListener.onOk(RecentColorPickerDialog.this, color);
                }
            }
        });
    }

    /**
     * on click of recent colored view
     */
    class SwatchClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The Integer tag set in showRecentColors is unboxed into the color passed on.
            getDialog().dismiss();
            RecentColorPickerDialog.this.pickListener.onOk(RecentColorPickerDialog.this, (Integer) v.getTag());
        }
    }

    /**
     * on click listener to pick color from editor
     */
    class PickFromEditorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            launchPickFromEditor();
        }
    }

    @Override
    protected void moveCursor() {
        super.moveCursor();
        // Each base cursor move, here and in the target and alpha overrides below, schedules a
        // refresh of the hex text.
        updatePreviewColor();
    }

    @Override
    protected void moveTarget() {
        super.moveTarget();
        updatePreviewColor();
    }

    @Override
    protected void moveAlphaCursor() {
        super.moveAlphaCursor();
        updatePreviewColor();
    }

    protected void updatePreviewColor(){
        // Both views are looked up on the first call and cached in the fields for later calls.
        if (this.newColorView == null)
            this.newColorView = getDialog().findViewById(R.id.ambilwarna_newColor);
        if (this.selectedColorText == null)
            this.selectedColorText = getDialog().findViewById(R.id.tvSelectedColor);
        // The text is read 50 ms later from the preview view's background, not from the moved
        // cursor; each cursor move posts its own updater.
        new Handler().postDelayed(new PreviewColorUpdater(), 50);
    }
    class PreviewColorUpdater implements Runnable{
        @Override
        public void run() {
            try {
                // Only a ColorDrawable background holds a single color to format; any other
                // background, or none, leaves the text unchanged.
                if (newColorView.getBackground() == null || !(newColorView.getBackground() instanceof ColorDrawable) ){
                    return;
                }
                selectedColorText.setText(Utils.colorDrawableToString((ColorDrawable) newColorView.getBackground()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
