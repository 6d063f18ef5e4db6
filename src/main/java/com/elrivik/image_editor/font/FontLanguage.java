/*
 * Lists ten script languages followed by nine category entries, which font and transliteration
 * assets are grouped by. Maps each entry to its asset paths, display names and codes. Parsing,
 * toString and asset folders all use the upper-case enum name, lower-cased in the English locale
 * for paths.
 */
package com.elrivik.image_editor.font;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum FontLanguage {
    ENGLISH,
    HINDI,
    GUJARATI,
    MALAYALAM,
    TAMIL,
    TELUGU,
    KANNADA,
    BENGALI,
    ARABIC,
    RUSSIAN,

    ANIMAL,
    ARROW,
    BUBBLE,
    EMOTICON,
    GENERAL,
    HUMAN,
    MEME,
    SIGN,
    VALENTINE
    ;

    /**
     * Looks up the enum name case-insensitively. An unknown name returns GUJARATI, not the ENGLISH
     * that getDefault gives.
     */
    public static FontLanguage fromName(String name) {
        switch (name.toUpperCase(Locale.ENGLISH)) {
            case "GUJARATI" : return GUJARATI;
            case "ENGLISH" : return ENGLISH;
            case "HINDI" : return HINDI;
            case "MALAYALAM" : return MALAYALAM;
            case "TAMIL" : return TAMIL;
            case "TELUGU" : return TELUGU;
            case "KANNADA" : return KANNADA;
            case "BENGALI" : return BENGALI;
            case "ARABIC" : return ARABIC;
            case "RUSSIAN" : return RUSSIAN;

            case "ANIMAL" : return ANIMAL;
            case "ARROW" : return ARROW;
            case "BUBBLE" : return BUBBLE;
            case "EMOTICON" : return EMOTICON;
            case "GENERAL" : return GENERAL;
            case "HUMAN" : return HUMAN;
            case "MEME" : return MEME;
            case "SIGN" : return SIGN;
            case "VALENTINE" : return VALENTINE;
        }
        return GUJARATI;
    }

    public static FontLanguage getDefault() {
        return ENGLISH;
    }

    /**
     * Builds a new list on each call, holding the ten language entries in this order and none of
     * the category entries.
     */
    public static List<FontLanguage> getSupportedLanguages(){
        ArrayList<FontLanguage> languages = new ArrayList<>();
        languages.add(ENGLISH);
        languages.add(ARABIC);
        languages.add(BENGALI);
        languages.add(HINDI);
        languages.add(GUJARATI);
        languages.add(KANNADA);
        languages.add(MALAYALAM);
        languages.add(RUSSIAN);
        languages.add(TAMIL);
        languages.add(TELUGU);
        return languages;
    }

    /**
     * ENGLISH and every category entry return "English".
     */
    public String getTransliterationCode() {
        switch (this) {
            case ENGLISH : return "English";
            case HINDI : return "hi-t-i0-und";
            case TAMIL : return "ta-t-i0-und";
            case TELUGU : return "te-t-i0-und";
            case KANNADA : return "kn-t-i0-und";
            case MALAYALAM : return "ml-t-i0-und";
            case BENGALI : return "bn-t-i0-und";
            case GUJARATI : return "gu-t-i0-und";
            case RUSSIAN : return "ru-t-i0-und";
            case ARABIC : return "ar-t-i0-und";
        }
        return "English";
    }

    /**
     * The context is not used; names are fixed strings, and category entries fall back to
     * "English".
     */
    public String getLocalizedName(Context context) {
        switch (this) {
            case ENGLISH : return "English";
            case HINDI : return "हिंदी";
            case TAMIL : return "தமிழ்";
            case TELUGU : return "తెలుగు";
            case KANNADA : return "ಕನ್ನಡ";
            case MALAYALAM : return "മലയാളം";
            case BENGALI : return "বাঙালি";
            case GUJARATI : return "ગુજરાતી";
            case RUSSIAN : return "русский";
            case ARABIC : return "عربى";
        }
        return "English";
    }

    /**
     * For example, HINDI gives fonts/hindi/configuration.json, the file FontManager reads its font
     * list from.
     */
    public String getConfigPath() {
        return "fonts/"+this.toString().toLowerCase(Locale.ENGLISH)+"/configuration.json";
    }

    /**
     * For example, TAMIL gives transliteration/tamil/words.json.
     */
    public String getWordsPath() {
        return "transliteration/"+this.toString().toLowerCase(Locale.ENGLISH)+"/words.json";
    }

    /**
     * HINDI has its own key; every other entry returns its enum name.
     */
    public String getFontKey() {
        switch (this) {
            case HINDI : return "fganh"; 
        } 
        return this.name();
    }

    /**
     * Unlike getLocalizedName, ENGLISH and the category entries return their enum name, such as
     * "ENGLISH", rather than "English".
     */
    public String getNativeName() {
        switch (this) {
            case HINDI : return "हिंदी"; 
            case TAMIL : return "தமிழ்";
            case TELUGU : return "తెలుగు";
            case KANNADA : return "ಕನ್ನಡ";
            case MALAYALAM : return "മലയാളം";
            case BENGALI : return "বাঙালি";
            case GUJARATI : return "ગુજરાતી";
            case RUSSIAN : return "русский";
            case ARABIC : return "عربى";
        }
        return this.name();
    }

    @Override
    public String toString() {
        // Enum names are already upper case, so this matches name(). fromName, preference keys and
        // asset paths depend on this form.
        return this.name().toUpperCase();
    }
}
