/*
 * Shows a full-screen dialog with one tab per character category and a grid of the characters that
 * category's default font supports. Tapping a character sends the category and character to a
 * listener and closes the dialog. onCreateView inflates the layout and runs loadData, which builds
 * an empty character list, the tabs and the grid, then selects the tab for the starting category.
 * Each tab selection refills the one characters list that the dialog and its adapter share, then
 * swaps the adapter's font. Because the adapter holds that list by reference, the list has to be
 * cleared and refilled in place, never replaced.
 */
package com.elrivik.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.font.CustomFont;
import com.elrivik.image_editor.font.FontManager;
import com.elrivik.image_editor.layer.CharacterLayer;
import com.elrivik.wasticker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CharacterPickerDialog extends BaseFragment {
    CustomFont font;
    OnCharacterSelectedListener listener;
    TabLayout tabLayout;
    List<CharacterLayer.CharacterCategory> layerTypes;
    CharacterLayer.CharacterCategory layerType;
    List<Character> characters;
    Character selectedCharacter;
    CharacterAdapter characterAdapter;
    GridView gridView;

    /**
     * The listener, starting category and character to highlight are stored in fields, not
     * arguments. If layerType is null, indexOf in loadData returns -1 and the first tab is used.
     * If selectedCharacter is null, the highlight and the scroll are both skipped.
     */
    public static CharacterPickerDialog newInstance(CharacterLayer.CharacterCategory layerType, Character selectedCharacter, OnCharacterSelectedListener listener){
        CharacterPickerDialog dialog = new CharacterPickerDialog();
        dialog.listener = listener;
        dialog.layerType = layerType;
        dialog.selectedCharacter = selectedCharacter;
        return dialog;
    }

    /**
     * The characters list is still empty at this point because no tab has been selected yet. So
     * indexOf returns -1 and nothing scrolls here; the scroll that takes effect happens in
     * setLayerType.
     */
    private void setupGrid(){
        gridView = (GridView) rootView.findViewById(R.id.gvItems);
        characterAdapter = new CharacterAdapter(getActivity(), characters, selectedCharacter);
        gridView.setAdapter(characterAdapter);
        gridView.setOnItemClickListener(new CharacterClickListener());
        if (selectedCharacter != null){
            final int index = characters.indexOf(selectedCharacter);
            logMessage("smoothScrollToPosition index  : " + index + " , " + selectedCharacter);
            if (index != -1){
                gridView.smoothScrollToPosition(index);
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_character, container, false);
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createView sets rootView, and every findViewById in loadData depends on it, so this
        // order is required.
        createView(inflater, container);
        loadData();
        return rootView;
    }

    @Override
    protected void setupViews() {
        // This list is shared with CharacterAdapter; setLayerType clears and refills this same
        // instance.
        characters = new ArrayList<>();
    }

    /**
     * Called when a tab is selected. It gets the category's default font from FontManager and
     * boxes each supported char into the shared list, so indexOf can match selectedCharacter
     * through equals. It uses characterAdapter and gridView, so setupGrid must have run first.
     */
    public void setLayerType(CharacterLayer.CharacterCategory type){
        this.layerType = type;
        font = FontManager.getInstance(getActivity(), layerType.toFontLanguage()).getDefaultFont();
        characters.clear();
        for(char c : font.getSupportedCharacters()){
            characters.add(c);
        }
        characterAdapter.setFont(font);
        characterAdapter.notifyDataSetChanged();
        if (selectedCharacter != null){
            final int index = characters.indexOf(selectedCharacter);
            if (index != -1){
                gridView.smoothScrollToPosition(index);
            }
        }
    }

    protected void setupTabs(){
        tabLayout = (TabLayout) rootView.findViewById(R.id.tlSelectedCharacterLayerType);
        // Tabs follow the enum's declaration order, so entry i of layerTypes is tab i. loadData
        // relies on this when it picks a tab by index.
        layerTypes = Arrays.asList(CharacterLayer.CharacterCategory.values());
        int index = 0;
        for(CharacterLayer.CharacterCategory type : layerTypes){
            // the tab's tag holds its position in layerTypes
            tabLayout.addTab(tabLayout.newTab().setText(type.name()).setTag(index), false);
            index++;
        }
        // The tabs were added with selected set to false and the listener is attached only now, so
        // no category loads until loadData selects a tab itself.
        tabLayout.addOnTabSelectedListener(new LayerTabListener());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar. requestFeature has to run before the dialog gets its content, so
        // it is called at creation time.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Stretches the window to fill the screen once it exists. When the fragment is not
            // shown as a dialog, getDialog returns null and this step is skipped.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void loadData() {
        setupViews();
        setupTabs();
        setupGrid();

        // If layerType is the third enum constant, index 2 selects tab 2; if it is null or not
        // found, tab 0 is used. Calling select() fires LayerTabListener, which runs setLayerType
        // and fills the grid.
        final int index = layerTypes.indexOf(layerType);
        TabLayout.Tab tab = index != -1 ? tabLayout.getTabAt(index) : tabLayout.getTabAt(0);
        tab.select();
    }

    /**
     * A fresh TextView is inflated on every getView call, ignoring convertView. The cell equal to
     * selectedCharacter gets the selection overlay color.
     */
    static class CharacterAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context context;
        List<Character> characters;
        Character selectedCharacter;
        CustomFont font = null;

        public CharacterAdapter(Context context, List<Character> characters, Character selectedCharacter){
            this.context = context;
            this.characters = characters;
            this.selectedCharacter = selectedCharacter;
            inflater = LayoutInflater.from(context);
        }

        public void setFont(CustomFont font){
            this.font = font;
        }

        @Override
        public int getCount() {
            return characters.size();
        }

        @Override
        public Object getItem(int position) {
            return characters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Character item = (Character) getItem(position);
            TextView itemView = (TextView) inflater.inflate(R.layout.item_tv_select_meme, parent, false);
            // Concatenating with "" turns the Character into a one-character String.
            itemView.setText("" + item);
            // font stays null until setLayerType first runs; cells built before then use the
            // default typeface.
            if (font != null){
                itemView.setTypeface(font.getTypeface(context));
            }else{
                Utils.logDebug("CustomFont is null   -- " + font + "  -- " + selectedCharacter);

            }
            if (selectedCharacter != null){
                if (item.equals(selectedCharacter)){
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }
            }
            return itemView;
        }
    }

    class CharacterClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reports the category currently shown, which the last tab selection set, not
            // necessarily the one passed to newInstance.
            listener.onCharacterSelected(layerType, (Character) characterAdapter.getItem(position));
            dismiss();
        }
    }

    class LayerTabListener implements TabLayout.OnTabSelectedListener{

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Reads back the index stored in the tab's tag to find its category.
            setLayerType(layerTypes.get(((Integer)tab.getTag()).intValue()));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    public interface OnCharacterSelectedListener{
        public void onCharacterSelected(CharacterLayer.CharacterCategory layerType, Character character);
    }

}
