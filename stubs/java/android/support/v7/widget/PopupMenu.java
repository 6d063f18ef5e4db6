/*
 * Stand-in for the support library's android.support.v7.widget.PopupMenu: the framework
 * android.widget.PopupMenu does the work (getMenu, getMenuInflater, setOnMenuItemClickListener
 * with its OnMenuItemClickListener, show).
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }
}
