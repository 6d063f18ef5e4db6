/*
 * Keeps one FontManager per FontLanguage in a static map. Each instance loads its font list once
 * from that language's configuration JSON in assets. Callers look up fonts by id and keep a
 * recently used list. That list is stored in shared preferences as a JSON array of font ids under
 * a per-language key and turned back into CustomFont objects on read.
 */
package com.elrivik.image_editor.font;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import com.elrivik.boilerplate.util.Utils;

public class FontManager {
    Context context;
    FontLanguage language;
    ArrayList<CustomFont> fonts;
    /**
     * Created on the first getInstance call and never cleared, so each language's configuration is
     * parsed once while the class stays loaded.
     */
    static HashMap<FontLanguage,FontManager> instances;

    private FontManager(Context context, FontLanguage language) {
        this.context = context;
        this.language = language;
        initialize();
    }

    public static FontManager getInstance(Context context, FontLanguage language) {
        // Only the application context is stored, since the instances live on in a static map.
        context = context.getApplicationContext();
        if (instances == null)
            instances = new HashMap<>();
        if (!instances.containsKey(language)){
            instances.put(language, new FontManager(context, language));
        }
        return instances.get(language);
    }

    private void initialize() {
        loadFontConfiguration();
    }

    /**
     * Failures are only printed. If the file can't be read or parsed, fonts stays null; if a later
     * entry fails, fonts holds the entries parsed before it.
     */
    private void loadFontConfiguration() {
        try {
            Utils.logDebug("Getting font configuration : "+language.getConfigPath());
            JSONArray fontsConfigJson = new JSONArray(Utils.readAssetToString(context, language.getConfigPath()));

            fonts = new ArrayList<CustomFont>();
            for (int i = 0; i < fontsConfigJson.length(); i++) {
                fonts.add(CustomFont.fromJson(fontsConfigJson.getJSONObject(i), language));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public CustomFont findFontById(String fontId){
        for (CustomFont font : fonts){
            // Ids match case-insensitively and the first match wins. null means no configured font
            // has that id.
            if (font.getFontId().equalsIgnoreCase(fontId)){
                return font;
            }
        }
        return null;
    }

    public ArrayList<CustomFont> getFonts() {
        return fonts;
    }

    /**
     * Moves the font to the front, or inserts it there, then rewrites the whole list. For example,
     * stored ["a","b"] becomes ["b","a"] after marking b, and removal relies on CustomFont.equals
     * comparing ids.
     */
    public void markRecentlyUsed(CustomFont customFont){
        ArrayList<CustomFont> recentFonts = getRecentlyUsedFonts();
        if (recentFonts.indexOf(customFont) != -1){
            recentFonts.remove(customFont);
        }
        recentFonts.add(0,customFont);
        JSONArray fontsJsonArray = new JSONArray();
        int index = 0;
        for (CustomFont font : recentFonts){
            try {
                fontsJsonArray.put(index++, font.getFontId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The key becomes, for example, RECENTLY_USED_CUSTOM_FONTS_HINDI, the same key
        // getRecentlyUsedFonts reads.
        Utils.setStringPreference(context, "RECENTLY_USED_CUSTOM_FONTS_@language@".toString()
                .replace("@language@", language.toString()), fontsJsonArray.toString());
    }

    public ArrayList<CustomFont> getRecentlyUsedFonts(){
        ArrayList<CustomFont> recentlyUsedFonts = new ArrayList<>();
        String recentlyUsedJsonStr = Utils.getStringPreference(context, "RECENTLY_USED_CUSTOM_FONTS_@language@".toString()
                .replace("@language@", language.toString()), null);

        // With nothing stored yet, the list holds only the default font.
        if (TextUtils.isEmpty(recentlyUsedJsonStr)){
            recentlyUsedFonts.add(getDefaultFont());
            return recentlyUsedFonts;
        }
        try {
            JSONArray recentlyUsedJsonArray = new JSONArray(recentlyUsedJsonStr);

            for (int i = 0; i < recentlyUsedJsonArray.length(); i++) {
                // Stored ids that are no longer in the current configuration are skipped.
                CustomFont font = findFontById(recentlyUsedJsonArray.getString(i));
                if (font != null)
                    recentlyUsedFonts.add(font);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recentlyUsedFonts;
    }

    public CustomFont getDefaultFont() {
        // Returns the first configured font and throws if the configuration list is empty.
        return fonts.get(0);
    }
}
