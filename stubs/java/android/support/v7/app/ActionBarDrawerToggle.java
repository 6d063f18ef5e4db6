/*
 * Stand-in for the support library's android.support.v7.app.ActionBarDrawerToggle: ties a
 * DrawerLayout's start drawer to a Toolbar's navigation button. While the drawer indicator is
 * enabled the button shows it (a plain three-bar icon drawn here) and opens or closes the drawer;
 * once disabled the button shows the setHomeAsUpIndicator drawable (the same plain icon until one
 * is set) and its clicks go to the setToolbarNavigationClickListener listener. As a DrawerListener
 * it keeps the button's content description ("open"/"close" strings given) in step with the
 * drawer.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final DrawerLayout mDrawerLayout;
    private final Toolbar mToolbar;
    private final int mOpenDrawerContentDescRes;
    private final int mCloseDrawerContentDescRes;
    private final Drawable mDrawerIndicator;
    private Drawable mHomeAsUpIndicator;
    private boolean mDrawerIndicatorEnabled = true;
    private View.OnClickListener mToolbarNavigationClickListener;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mDrawerLayout = drawerLayout;
        mToolbar = toolbar;
        mOpenDrawerContentDescRes = openDrawerContentDescRes;
        mCloseDrawerContentDescRes = closeDrawerContentDescRes;
        mDrawerIndicator = createIndicator(toolbar.getContext());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerIndicatorEnabled) {
                    toggle();
                } else if (mToolbarNavigationClickListener != null) {
                    mToolbarNavigationClickListener.onClick(v);
                }
            }
        });
    }

    /**
     * Puts the indicator the toggle currently uses on the toolbar, with the description that fits
     * the drawer's state.
     */
    public void syncState() {
        mToolbar.setNavigationIcon(currentIndicator());
        updateContentDescription(mDrawerLayout.isDrawerOpen(GravityCompat.START));
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        if (enable != mDrawerIndicatorEnabled) {
            mDrawerIndicatorEnabled = enable;
            mToolbar.setNavigationIcon(currentIndicator());
        }
    }

    public void setHomeAsUpIndicator(Drawable indicator) {
        mHomeAsUpIndicator = indicator;
        if (!mDrawerIndicatorEnabled) {
            mToolbar.setNavigationIcon(currentIndicator());
        }
    }

    public void setToolbarNavigationClickListener(View.OnClickListener onToolbarNavigationClickListener) {
        mToolbarNavigationClickListener = onToolbarNavigationClickListener;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        updateContentDescription(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        updateContentDescription(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private void toggle() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private Drawable currentIndicator() {
        if (mDrawerIndicatorEnabled || mHomeAsUpIndicator == null) {
            return mDrawerIndicator;
        }
        return mHomeAsUpIndicator;
    }

    private void updateContentDescription(boolean drawerOpen) {
        int res = drawerOpen ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes;
        if (res != 0) {
            mToolbar.setNavigationContentDescription(res);
        }
    }

    /**
     * Three bars in the theme's control colour on a 24dp square.
     */
    private static Drawable createIndicator(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(24 * density);
        int inset = Math.round(3 * density);
        int bar = Math.round(2 * density);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorControlNormal});
        int color = a.getColor(0, Color.DKGRAY);
        a.recycle();
        GradientDrawable[] bars = new GradientDrawable[3];
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new GradientDrawable();
            bars[i].setColor(color);
            bars[i].setSize(size - 2 * inset, bar);
        }
        LayerDrawable indicator = new LayerDrawable(bars);
        for (int i = 0; i < bars.length; i++) {
            int top = Math.round((6 + 5 * i) * density);
            indicator.setLayerInset(i, inset, top, inset, size - top - bar);
        }
        return indicator;
    }
}
