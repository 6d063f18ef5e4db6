package com.elrivik.image_editor.font;

/**
 * Both methods return their input unchanged.
 */
public class TextNormalizer {

    public static String normalizeText(String str){
        return str;
    }

    public static String normalizeKey(String str){
        return str;
    }
}
