/*
 * Shows a grid of the recently used fonts for one FontLanguage, taken from FontManager when the
 * adapter is built. Each cell shows the font family name and a sample drawn in that font.
 * Unicode-capable fonts render the unicode sample, uppercased for upper-case-only fonts, and all
 * other fonts render the latin sample. Hindi unicode fonts also show a logo. Tapping a cell passes
 * its CustomFont to the OnFontSelectedListener given to newInstance.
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

public class RecentFontsFragment extends BaseViewFragment {

    public interface OnFontSelectedListener {
        void onFontSelected(CustomFont font);
    }

    OnFontSelectedListener fontSelectListener;
    GridView fontGrid;
    FontLanguage language;

    String latinText;
    String unicodeText;

    /**
     * Values go into fields, not arguments, and they must be set before onCreateView builds the
     * grid, since the adapter reads them there.
     */
    public static RecentFontsFragment newInstance(FontLanguage language, String unicode, String latin, OnFontSelectedListener listener) {
        RecentFontsFragment fragment = new RecentFontsFragment();
        fragment.fontSelectListener = listener;
        fragment.language = language;
        fragment.unicodeText = unicode;
        fragment.latinText = latin;
        return fragment;
    }

    private void setupFontGrid() {
        fontGrid = (GridView) rootView.findViewById(R.id.gvRecentlyUsedFonts);
        final FontFamilyAdapter adapter = new FontFamilyAdapter(getActivity(), unicodeText, latinText, language);
        fontGrid.setAdapter(adapter);
        fontGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item at the tapped position is cast back to CustomFont, because
                // getItem returns entries of the fonts list.
                fontSelectListener.onFontSelected((CustomFont) adapter.getItem(position));
            }
        });
    }

    static class FontFamilyAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        ArrayList<CustomFont> fonts;
        // Inflated item views, kept per font id and reused on later calls
        HashMap<String, View> viewCache = new HashMap<>();
        FontLanguage language;

        String latinText;
        String unicodeText;

        public FontFamilyAdapter(Context context, String unicode, String latin, FontLanguage language) {
            this.context = context;
            this.unicodeText = unicode;
            this.latinText = latin;
            this.language = language;
            this.inflater = LayoutInflater.from(context);
            // The font list is fetched once here, so fonts used after the adapter is built do not
            // appear until a new adapter is made.
            this.fonts = FontManager.getInstance(context, language).getRecentlyUsedFonts();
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
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CustomFont font = fonts.get(position);
            // Views are keyed by font id. A font already seen returns its stored view with
            // convertView ignored, so each font's cell is inflated and styled only once.
            if (viewCache.containsKey(font.getFontId())) {
                return viewCache.get(font.getFontId());
            }

            convertView = inflater.inflate(R.layout.item_tv_select_font_family, parent, false);
            TextView textView = (TextView) convertView.findViewById(R.id.tvDisplayText);

            TextView tvFontName = ((TextView) convertView.findViewById(R.id.tvFontFamilyName));
            tvFontName.setText(font.getFontFamily());
            // The unicode logo is shown only when both conditions hold; otherwise the layout's own
            // visibility is left as is.
            if (language == FontLanguage.HINDI && font.isUnicodeSupported()) {
                convertView.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
            }
            String textToDraw = "";
            // The sample is chosen per font. For a unicode font with upper-case-only set,
            // unicodeText is uppercased using Utils.getLocale, and every other font shows
            // latinText unchanged.
            if (font.isUnicodeSupported()) {
                Utils.logDebug("Setting u value for " + font.getFontFamily() + " - (" + unicodeText + ")");
                textToDraw = unicodeText;
                if (font.isUpperCaseOnly()) {
                    textToDraw = textToDraw.toUpperCase(Utils.getLocale());
                }
            } else {
                Utils.logDebug("Setting a value for " + font.getFontFamily() + " - (" + latinText + ")");
                textToDraw = latinText;
            }

            textView.setText(textToDraw);

            textView.setTypeface(font.getTypeface(context));
            // The finished view is stored under the font id so that the check at the top of
            // getView returns it next time.
            viewCache.put(font.getFontId(), convertView);
            return convertView;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_recently_used_font, container, false);
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createView(inflater, container);
        // Building the grid goes through setUp, which calls loadData, which calls
        // setupFontGrid.
        setUp();
        return rootView;
    }

    @Override
    protected void setUp() {
        loadData();
    }

    @Override
    protected void loadData() {
        setupFontGrid();
    }

}
