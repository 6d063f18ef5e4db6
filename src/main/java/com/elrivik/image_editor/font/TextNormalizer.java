/*
 * Both methods return their argument unchanged, null included.
 */
package com.elrivik.image_editor.font;

public class TextNormalizer {

    public static String normalizeText(String text){
        return text;
    }

    public static String normalizeKey(String key){
        return key;
    }
}
