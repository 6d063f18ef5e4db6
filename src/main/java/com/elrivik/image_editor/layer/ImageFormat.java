/*
 * Lists the output formats the editor offers, giving each an aspect ratio that it applies to a
 * LayerEditor and a display label. fromName turns a stored constant name back into a format and
 * returns null for names it does not know, where valueOf would throw. toString returns labels, not
 * names, so its output cannot be passed back to fromName.
 */
package com.elrivik.image_editor.layer;

public enum ImageFormat {
    BASIC_IMAGE_SQUARE, BASIC_IMAGE_PORTRAIT, BASIC_IMAGE_LANDSCAPE,
    FACEBOOK_PROFILE_PICTURE, FACEBOOK_COVER_IMAGE,
    FACEBOOK_POST_SQUARE, FACEBOOK_POST_PORTRAIT, FACEBOOK_POST_LANDSCAPE;

    /**
     * Matching is exact and case-sensitive; a null name throws NullPointerException from the
     * string switch.
     */
    public static ImageFormat fromName(String name) {
        switch (name) {
            case "BASIC_IMAGE_SQUARE":
                return BASIC_IMAGE_SQUARE;
            case "BASIC_IMAGE_PORTRAIT":
                return BASIC_IMAGE_PORTRAIT;
            case "BASIC_IMAGE_LANDSCAPE":
                return BASIC_IMAGE_LANDSCAPE;
            case "FACEBOOK_PROFILE_PICTURE":
                return FACEBOOK_PROFILE_PICTURE;
            case "FACEBOOK_COVER_IMAGE":
                return FACEBOOK_COVER_IMAGE;
            case "FACEBOOK_POST_SQUARE":
                return FACEBOOK_POST_SQUARE;
            case "FACEBOOK_POST_PORTRAIT":
                return FACEBOOK_POST_PORTRAIT;
            case "FACEBOOK_POST_LANDSCAPE":
                return FACEBOOK_POST_LANDSCAPE;
            default:
                return null;
        }
    }

    public void applyAspectRatio(LayerEditor editor) {
        String ratio;
        switch (this) {
            case BASIC_IMAGE_SQUARE:
            case FACEBOOK_PROFILE_PICTURE:
            case FACEBOOK_POST_SQUARE:
                // Ratios are width:height strings, so "3:4" is taller than wide and "4:3" wider
                // than tall.
                ratio = "1:1";
                break;
            case BASIC_IMAGE_PORTRAIT:
            case FACEBOOK_POST_PORTRAIT:
                ratio = "3:4";
                break;
            case BASIC_IMAGE_LANDSCAPE:
            case FACEBOOK_COVER_IMAGE:
            case FACEBOOK_POST_LANDSCAPE:
                ratio = "4:3";
                break;
            // Every constant has a ratio above; this branch is not reached.
            default:
                return;
        }
        editor.setAspectRatio(ratio);
    }

    @Override
    public String toString() {
        // Labels for the post formats carry a "Post - " prefix, so no two constants share a label.
        switch (this) {
            case BASIC_IMAGE_SQUARE:
                return "Square";
            case BASIC_IMAGE_PORTRAIT:
                return "Portrait";
            case BASIC_IMAGE_LANDSCAPE:
                return "Landscape";
            case FACEBOOK_PROFILE_PICTURE:
                return "Profile Picture";
            case FACEBOOK_COVER_IMAGE:
                return "Cover Image";
            case FACEBOOK_POST_SQUARE:
                return "Post - Square";
            case FACEBOOK_POST_PORTRAIT:
                return "Post - Portrait";
            case FACEBOOK_POST_LANDSCAPE:
                return "Post - Landscape";
            default:
                return "";
        }
    }
}
