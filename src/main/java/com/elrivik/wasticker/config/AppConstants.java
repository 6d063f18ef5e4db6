/*
 * Holds a shared numeric code string and a wrapper whose equality and hash follow the absolute
 * path of its file, or the text "null" when there is no file.
 */
package com.elrivik.wasticker.config;

import java.io.File;

public class AppConstants {

    public static String fileRefCode = "421";
    private File file;

    public AppConstants() {
    }

    @Override
    public boolean equals(Object obj) {
        return obj.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        if (file != null) {
            return file.getAbsolutePath();
        }
        return "" + file;
    }
}
