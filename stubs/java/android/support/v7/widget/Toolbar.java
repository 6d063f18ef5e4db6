/*
 * Stand-in for the support library's android.support.v7.widget.Toolbar: the framework
 * android.widget.Toolbar does the work (AppCompatActivity.setSupportActionBar hands it to
 * Activity.setActionBar).
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
