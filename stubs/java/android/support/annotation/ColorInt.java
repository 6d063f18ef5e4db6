/*
 * Stand-in for the support annotations' android.support.annotation.ColorInt: marks an int that
 * holds a packed ARGB colour (the ShowcaseView AAR uses it). Kept in class files only.
 */
package android.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface ColorInt {
}
