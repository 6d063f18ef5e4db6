/*
 * Holds one font entry from a language's configuration JSON and loads its Typeface from the app
 * assets on first use. FontManager creates these with fromJson. toJson writes back only part of
 * the fields. Equality is by font id alone, and the recently used list depends on that.
 */
package com.elrivik.image_editor.font;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFont {
    String fontId;
    String fileName;
    String fontFamily;
    String fontSubFamily;

    int defaultFontSize;
    boolean unicodeSupported;
    boolean upperCaseOnly;

    Typeface typeface;
    FontLanguage language;

    /**
     * Characters the font can draw. fromJson fills these with ASCII letters and digits when the
     * entry lists none.
     */
    char[] supportedCharacters;

    public CustomFont(String fontId, String fileName, String fontFamily, String fontSubFamily,
                      int defaultFontSize, boolean unicodeSupported, boolean upperCaseOnly,
                      char[] supportedCharacters,
                      FontLanguage language) {
        this.fontId = fontId;
        this.fileName = fileName;
        this.fontFamily = fontFamily;
        this.fontSubFamily = fontSubFamily;
        this.defaultFontSize = defaultFontSize;
        this.unicodeSupported = unicodeSupported;
        this.upperCaseOnly = upperCaseOnly;
        this.supportedCharacters = supportedCharacters;
        this.language = language;
    }

    /**
     * The keys id, filename, fontFamily and fontSubFamily are required, and a missing one throws
     * JSONException. Defaults: size 30; unicode support is true for any language except HINDI,
     * where it needs isUnicodeSupported set to true; upper-case-only is false unless the key is
     * present, non-null and true.
     */
    public static CustomFont fromJson(JSONObject json, FontLanguage language) throws JSONException {
        return new CustomFont(json.getString("id"), json.getString("filename"),
                json.getString("fontFamily"), json.getString("fontSubFamily"),
                (json.has("defaultFontSize")) ? json.getInt("defaultFontSize"):30,
                (language != FontLanguage.HINDI ? true:((json.has("isUnicodeSupported")) && json.getBoolean("isUnicodeSupported"))),
                ((json.has("isUpperCaseOnly")) && (!json.isNull("isUpperCaseOnly")) && (json.getBoolean("isUpperCaseOnly"))),
                (json.has("supportedCharacters") ? json.getString("supportedCharacters"): "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789").toCharArray(),
                language);
    }

    /**
     * Loads from assets at fonts/<language lower-cased>/<fileName> and caches the result. If
     * loading throws, null is returned and the next call tries again.
     */
    public Typeface getTypeface(Context context) {
        if (typeface == null){
            try {
                typeface = Typeface.createFromAsset(context.getAssets(),
                        "fonts/"+language.toString().toLowerCase(Locale.ENGLISH)+"/" +
                                this.fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return typeface;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares fontId only, so entries with the same id are equal even when other fields
        // differ. markRecentlyUsed relies on this to find and move a font.
        return fontId.equals(((CustomFont)obj).getFontId());
    }

    /**
     * isUpperCaseOnly and supportedCharacters are not written, so fromJson on this output falls
     * back to their defaults. The language written here is not read by fromJson, which takes the
     * language as a parameter.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.fontId);
        json.put("filename", this.fileName);
        json.put("fontFamily", this.fontFamily);
        json.put("fontSubFamily", this.fontSubFamily);
        json.put("defaultFontSize", this.defaultFontSize);
        json.put("isUnicodeSupported", this.unicodeSupported);
        json.put("language", this.language.toString());
        return json;
    }


    @Override
    public String toString() {
        return " CustomFont :-> (" + this.fileName + ") " + this.fontFamily + " _ " +
                this.language + " || downloaded : ";
    }

    public String getFontId() {
        return fontId;
    }

    public boolean isUnicodeSupported() {
        return unicodeSupported;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public boolean isUpperCaseOnly() {
        return upperCaseOnly;
    }

    public FontLanguage getLanguage() {
        return language;
    }

    public char[] getSupportedCharacters() {
        return supportedCharacters;
    }

    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    /**
     * Multiplies the configured size by 2.5 and truncates: 30 gives 75 and 25 gives 62.
     */
    public int getScaledFontSize() {
        return (int)(defaultFontSize * 2.5);
    }
}
