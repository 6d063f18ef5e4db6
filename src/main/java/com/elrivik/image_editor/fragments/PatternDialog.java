/*
 * Shows a full-screen dialog for choosing a pattern. A spinner lists the QuoteCategory groups from
 * PatternManager and a grid shows the patterns of the chosen category. loadData gets the manager,
 * builds the spinner and then the grid, selects the starting category, and asks PatternManager for
 * the latest patterns. Choosing a category refills the grid's shared patterns list in place.
 * Tapping a pattern that has an original image file reports it to the listener and closes the
 * dialog. Both adapters read lists held by the dialog and are refreshed with notifyDataSetChanged.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.cache.PatternManager;
import com.elrivik.image_editor.pattern.PatternItem;
import com.elrivik.image_editor.pattern.QuoteCategory;
import com.elrivik.wasticker.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PatternDialog extends BaseFragment {
    PatternItem selectedPattern;
    QuoteCategory selectedCategory;
    GridView gridView;
    PatternAdapter patternAdapter;
    PatternSelectionListener listener;
    PatternManager patternManager;
    ArrayList<PatternItem> patterns;
    ArrayList<QuoteCategory> categories;
    ArrayAdapter<QuoteCategory> categoryAdapter;
    Spinner categorySpinner;

    /**
     * The starting category is the passed pattern's group. A null pattern leaves it null, and
     * loadData then falls back to the first category.
     */
    public static PatternDialog newInstance(PatternItem selectedPattern, PatternSelectionListener listener){
        PatternDialog dialog = new PatternDialog();
        dialog.listener = listener;
        dialog.selectedPattern = selectedPattern;
        if (selectedPattern != null){
            dialog.selectedCategory = selectedPattern.getGroup();
        }
        return dialog;
    }

    /**
     * The patterns list created here is handed to the adapter by reference; showCategory refills
     * this same instance.
     */
    private void setupGrid(){
        gridView = (GridView) rootView.findViewById(R.id.gvItems);
        patterns = new ArrayList<>();
        patternAdapter = new PatternAdapter(getActivity(), selectedPattern, patterns);
        gridView.setAdapter(patternAdapter);
        gridView.setOnItemClickListener(new PatternClickListener());
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_pattern, container, false);
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createView(inflater, container);
        loadData();
        return rootView;
    }

    @Override
    protected void setupViews() {
        patternManager = PatternManager.getInstance(getActivity());
    }

    /**
     * Called from CategorySelectedListener. It relies on setupGrid having already created patterns
     * and patternAdapter. It copies the category's items into the shared list, replacing what was
     * there.
     */
    public void showCategory(QuoteCategory category){
        this.selectedCategory = category;
        patterns.clear();
        patterns.addAll(category.getPatternItems());
        patternAdapter.notifyDataSetChanged();
    }

    protected void setupSpinner(){
        categorySpinner = (Spinner) rootView.findViewById(R.id.spSelectedPatternCategory);
        // The categories list from getPatterns is used by reference: the spinner adapter, its view
        // overrides, indexOf in loadData and the selection listener all read this one list.
        categories = patternManager.getPatterns();
        // The resource id is 0 because both getView and getDropDownView are overridden and inflate
        // item_pattern_category themselves.
        categoryAdapter = new ArrayAdapter<QuoteCategory>(getActivity(), 0 , categories) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final QuoteCategory category = categories.get(position);
                final View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_pattern_category, parent, false);
                // Open drop-down rows show the name with the item count, for example "Name ( 12
                // )", while the closed spinner in getView shows only the name.
                final String name = category.getName() + " ( " + category.getItemCount() + " )";
                ((TextView) itemView.findViewById(R.id.textView)).setText(name);

                // showCategory updates selectedCategory, so the highlighted drop-down row follows
                // the latest choice.
                if (selectedCategory != null){
                    if (selectedCategory.equals(category)){
                        itemView.setBackgroundColor(getActivity().getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                    }
                }
                return itemView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final QuoteCategory category = categories.get(position);
                final View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_pattern_category, parent, false);
                final String name = category.getName();
                ((TextView) itemView.findViewById(R.id.textView)).setText(name);
                return itemView;
            }
        };
        categorySpinner.setOnItemSelectedListener(new CategorySelectedListener());
        categorySpinner.setAdapter(categoryAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void loadData() {
        setupViews();
        setupSpinner();
        setupGrid();
        // With a null or unknown selectedCategory, indexOf gives -1 and the first category is
        // chosen if one exists. If the list is empty, nothing is selected and the grid stays
        // empty.
        final int index = categories.indexOf(selectedCategory);
        logMessage("patternCategories index : " + index);
        if (index != -1){
            categorySpinner.setSelection(index);
        }else if (categories.size() > 0){
            categorySpinner.setSelection(0);
        }
        loadPatterns(false);
    }

    protected void loadPatterns(boolean forceUpdate){
        // The category count is taken before the request. When the callback's result has the same
        // size, the spinner is not refreshed, even if the categories themselves differ.
        final int oldCount = patternManager.getPatterns().size();
        patternManager.getLatestPatterns(forceUpdate, new PatternManager.PatternsListener() {
            @Override
            public void onPatternsLoaded(ArrayList<QuoteCategory> result) {
                logMessage("onGetAllWatermarkItemsSuccessful (" + result + ") : " + result + " : " + result.size());
                if (result.size() != oldCount){
                    categoryAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    static class PatternAdapter extends BaseAdapter {
        Context context;
        ArrayList<PatternItem> patterns;
        LayoutInflater inflater;
        PatternItem selectedPattern;
        /**
         * Maps each pattern id to its built cell, so the image for a pattern is requested only
         * once.
         */
        HashMap<Long, View> viewCache = new HashMap<>();

        public PatternAdapter(Context context, PatternItem selectedPattern, ArrayList<PatternItem> patterns){
            this.context = context;
            this.patterns = patterns;
            this.selectedPattern = selectedPattern;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return patterns.size();
        }

        @Override
        public Object getItem(int position) {
            return patterns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PatternItem patternItem = (PatternItem) getItem(position);
            Utils.logDebug("getView patternItem : " + patternItem);
            View view;
            if (viewCache.containsKey(patternItem.getPatternId())){
                view = viewCache.get(patternItem.getPatternId());
            }else{
                view = inflater.inflate(R.layout.item_fl_select_pattern, parent, false);
                final View itemRoot = view;
                // The image loads through a callback, which sets the bitmap only if the pattern's
                // id is in viewCache at that moment. On failure the cell keeps no image.
                patternItem.loadOriginalImage(context, new FileIconLoader.IconCallback() {
                    @Override
                    public void onSuccess(Bitmap image) {
                        if (viewCache.containsKey(patternItem.getPatternId())){
                            ((ImageView)itemRoot.findViewById(R.id.imageView)).setImageBitmap(image);
                        }else{
                            Utils.logDebug("onFileIconLoadingComplete  patternItem view not in cache : " + patternItem);
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });
                viewCache.put(patternItem.getPatternId(), view);
            }
            // Pattern ids are compared to highlight the chosen pattern. Because cells are cached,
            // the color stays on that cell for later calls too.
            if (selectedPattern != null){
                if (patternItem.getPatternId() == selectedPattern.getPatternId()){
                    view.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }
            }
            return view;
        }
    }

    class PatternClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PatternItem patternItem = (PatternItem) patternAdapter.getItem(position);
            // Taps on a missing pattern or on one with no original image file are ignored, and the
            // dialog stays open.
            if (patternItem != null && patternItem.hasOriginalImageFile()){
                listener.onPatternSelected(patternItem);
                dismiss();
            }
        }
    }

    class CategorySelectedListener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Runs both for user picks and for the setSelection call in loadData, and replaces the
            // grid's contents with the chosen category's patterns.
            showCategory(categories.get(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public interface PatternSelectionListener{
        public void onPatternSelected(PatternItem patternItem);
    }

}
