/*
 * Names the five layer shapes and maps each one to its drawable icon resource.
 */
package com.elrivik.image_editor.pattern;

import com.elrivik.wasticker.R;

public enum ShapeType {
    CIRCLE,
    ARC,
    DIAGONAL,
    POLYGON,
    STAR;

    /**
     * Matches the name case-insensitively and returns null for any unknown name, so callers must
     * handle null.
     */
    public static ShapeType fromName(String name){
        switch (name.toUpperCase()){
            case "CIRCLE" :
                return CIRCLE;
            case "ARC" :
                return ARC;
            case "DIAGONAL" :
                return DIAGONAL;
            case "POLYGON" :
                return POLYGON;
            case "STAR" :
                return STAR;
        }
        return null;
    }

    /**
     * Each of the five constants has a case here, so the trailing 0 is not reached.
     */
    public int getDrawableResId(){
        switch (this){
            case STAR : return R.drawable.ic_shape_of_layer_star;
            case ARC : return R.drawable.ic_shape_of_layer_arc;
            case CIRCLE : return R.drawable.ic_shape_of_layer_circle;
            case POLYGON : return R.drawable.ic_shape_of_layer_polygon;
            case DIAGONAL : return R.drawable.ic_shape_of_layer_diagonal;
        }
        return 0;
    }

    @Override
    public String toString() {
        // Enum names are already upper case, so this matches name().
        return name().toUpperCase();
    }
}
