/*
 * Shows in a grid every font that FontManager returns for one language, each cell drawing sample
 * text in that font above its family name. A tap passes the font at that position to the
 * InbuiltFontSelectionListener. onCreateView inflates the layout, then setUp calls loadData, which
 * builds the adapter and grid. The adapter fetches the font list once when constructed. For each
 * font it chooses the unicode or ascii sample text and caches the finished cell under the font's
 * id.
 */
package com.elrivik.image_editor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.elrivik.boilerplate.base.BaseViewFragment;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.font.CustomFont;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.font.FontManager;
import com.elrivik.wasticker.R;

import java.util.ArrayList;
import java.util.HashMap;

public class InbuiltFontFragment extends BaseViewFragment {
    String asciiText;
    String unicodeText;
    GridView gridView;
    FontLanguage language;
    InbuiltFontSelectionListener listener;

    /**
     * Fields are filled directly. unicodeText must be non-null for any font that supports unicode
     * and is upper-case only, because getView calls toUpperCase on it.
     */
    public static InbuiltFontFragment newInstance(FontLanguage language,  String unicodeText, String asciiText, InbuiltFontSelectionListener listener){
        InbuiltFontFragment fragment = new InbuiltFontFragment();
        fragment.listener = listener;
        fragment.language = language;
        fragment.unicodeText = unicodeText;
        fragment.asciiText = asciiText;
        return fragment;
    }

    private void setupGrid(){
        gridView = (GridView) rootView.findViewById(R.id.gvInbuiltFonts);
        // The adapter is final so the click listener can look up the font at the tapped position.
        final InbuiltFontAdapter adapter = new InbuiltFontAdapter(getActivity(), unicodeText, asciiText, language);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onInbuiltFontSelected((CustomFont) adapter.getItem(position));
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_inbuilt_font, container, false);
        return rootView;
    }

    @Override
    protected void setUp() {
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createView(inflater, container);
        // setUp just runs loadData, so this call builds the grid the first time as well as
        // on a retry.
        setUp();
        return rootView;
    }

    @Override
    protected void loadData() {
        setupGrid();
    }

    public interface InbuiltFontSelectionListener{
        public void onInbuiltFontSelected(CustomFont font);
    }

    static class InbuiltFontAdapter extends BaseAdapter{
        LayoutInflater inflater;
        Context context;
        String asciiText;
        String unicodeText;
        FontLanguage language;
        ArrayList<CustomFont> fonts;
        /**
         * Each cell is built once per font id and returned again on every later getView, so
         * convertView is never used. Two fonts that share an id would share one cell.
         */
        HashMap<String, View> viewCache = new HashMap<>();


        public InbuiltFontAdapter(Context context, String unicodeText, String asciiText, FontLanguage language){
            this.context = context;
            this.unicodeText = unicodeText;
            this.asciiText = asciiText;
            this.language = language;
            inflater = LayoutInflater.from(context);
            // The font list is fetched once here; getCount and getItem both index into this list.
            fonts = FontManager.getInstance(context, language).getFonts();
        }

        @Override
        public int getCount() {
            return fonts.size();
        }

        @Override
        public Object getItem(int position) {
            return fonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CustomFont font = fonts.get(position);
            View view;
            if (viewCache.containsKey(font.getFontId())){
                view = viewCache.get(font.getFontId());
            }else{
                view = inflater.inflate(R.layout.item_tv_select_font_family, parent, false);
                TextView tv = (TextView) view.findViewById(R.id.tvDisplayText);
                TextView tvFontFamily = (TextView) view.findViewById(R.id.tvFontFamilyName);
                tvFontFamily.setText(font.getFontFamily());
                // The unicode badge is shown or hidden only for Hindi. For other languages it
                // keeps whatever visibility the layout sets.
                if (language == FontLanguage.HINDI){
                    View unicodeLogo = view.findViewById(R.id.imgUnicodeLogo);
                    unicodeLogo.setVisibility(font.isUnicodeSupported() ? View.VISIBLE : View.GONE);
                }
                final String text;
                // Fonts that support unicode preview unicodeText, upper-cased with
                // Utils.getLocale() when the font is upper-case only; for example "abc" becomes
                // "ABC". All other fonts preview asciiText.
                if (font.isUnicodeSupported()){
                    Utils.logDebug("Setting u value for "  + font.getFontFamily() + " - (" + unicodeText + ")");
                    text = font.isUpperCaseOnly() ? unicodeText.toUpperCase(Utils.getLocale()) : unicodeText;
                }else{
                    Utils.logDebug("Setting a value for "  + font.getFontFamily() + " - (" + asciiText + ")");
                    text = asciiText;
                }
                tv.setText(text);
                tv.setTypeface(font.getTypeface(context));
                // The cell is stored only after its text and typeface are set, so later calls for
                // this font id return it already filled.
                viewCache.put(font.getFontId(), view);
            }

            return view;
        }
    }
}
