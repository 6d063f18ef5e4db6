/*
 * Shows a full-screen dialog with a transparent background and two pages of fonts for one
 * language: recently used fonts and built-in fonts, each previewing the given unicode and ascii
 * sample text. The dialog is the listener for both pages. A pick from either page records the font
 * with FontManager.markRecentlyUsed, passes it to the caller's FontSelectionListener and closes
 * the dialog. Back press calls onDismissed instead. onCreateView inflates the layout, then
 * loadData connects the ViewPager to its adapter and the TabLayout.
 */
package com.elrivik.image_editor.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.base.BaseViewFragment;
import com.elrivik.boilerplate.widgets.viewpager.adapter.ViewPagerAdapter;
import com.elrivik.image_editor.font.CustomFont;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.font.FontManager;
import com.elrivik.wasticker.R;

public class FontFamilyDialog extends BaseFragment implements InbuiltFontFragment.InbuiltFontSelectionListener, RecentFontsFragment.OnFontSelectedListener{
    FontLanguage language;
    FontSelectionListener listener;
    String asciiText;
    String unicodeText;
    ViewPager viewPager;
    FontPagerAdapter pagerAdapter;

    /**
     * The pager adapter creates these page fragments on first request and keeps them here, so
     * repeated getItem calls return the same instance.
     */
    InbuiltFontFragment inbuiltFragment = null;
    RecentFontsFragment recentFragment = null;

    TabLayout tabLayout;


    public static FontFamilyDialog newInstance(FontLanguage language, String unicodeText, String asciiText, FontSelectionListener listener){
        FontFamilyDialog dialog = new FontFamilyDialog();
        dialog.listener = listener;
        dialog.language = language;
        dialog.unicodeText = unicodeText;
        dialog.asciiText = asciiText;
        return dialog;
    }

    /**
     * Tells the listener before closing. It is reached only from the back-press override in
     * onCreateDialog.
     */
    private void finishSelection(){
        listener.onDismissed();
        dismiss();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_font_family, container, false);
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

    }

    @Override
    protected void onDataReadyHook() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.tlMain);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        pagerAdapter = new FontPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 5 is more than the two pages, so once both pages are created they stay alive
        // while swiping between them.
        viewPager.setOffscreenPageLimit(5);
        // setupWithViewPager builds the tabs from the adapter's getPageTitle, so it must run after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onInbuiltFontSelected(CustomFont font) {
        logMessage("onInbuiltFontSelected : " + font);
        // For this dialog's language, FontManager records the chosen font as recently used before
        // the caller is notified; onFontSelected below does the same steps for picks from the
        // Recent page.
        FontManager.getInstance(getActivity(), language).markRecentlyUsed(font);
        listener.onFontSelected(font);
        dismiss();
    }

    @Override
    public void onFontSelected(CustomFont font) {
        logMessage("onRecentlyUsedFontSelected : " + font);
        FontManager.getInstance(getActivity(), language).markRecentlyUsed(font);
        listener.onFontSelected(font);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Dialog is built here rather than taken from super so that onBackPressed can be
        // overridden; it uses the fragment's own theme.
        Dialog dialog = new Dialog(getActivity(), getTheme())
            {
                // back press notifies the listener before the dialog closes
                @Override
                public void onBackPressed()
                {
                    finishSelection();
                }
            };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the inflated layout's own background is
        // drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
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
        onDataReadyHook();
    }

    public interface FontSelectionListener {
        public void onFontSelected(CustomFont font);
        public void onDismissed();
    }

    public class FontPagerAdapter extends ViewPagerAdapter {
        public FontPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is fixed at two; createFragment and getPageTitle handle only
            // positions 0 and 1.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        /**
         * Position 0 is the Recent page and position 1 the In-built page, and both get this dialog
         * as their listener. Any other position returns null, which getCount never allows.
         */
        public BaseViewFragment createFragment(int position) {
            switch (position) {
                case 0:
                    if (recentFragment == null) {
                        recentFragment = RecentFontsFragment.newInstance(language, unicodeText, asciiText, FontFamilyDialog.this);
                    }
                    return recentFragment;
                case 1:
                    if (inbuiltFragment == null) {
                        inbuiltFragment = InbuiltFontFragment.newInstance(language, unicodeText, asciiText, FontFamilyDialog.this);
                    }
                    return inbuiltFragment;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Recent";
                case 1:
                    return "In-built";
                default:
                    return "To Be Implemented";
            }
        }
    }

    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener{
        @Override
        public void onPageSelected(int position) {
            logMessage(" vp page changed :  " + position);
        }
    }

}
