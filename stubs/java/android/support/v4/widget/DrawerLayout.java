/*
 * Stand-in for the support library's android.support.v4.widget.DrawerLayout: a ViewGroup whose
 * child without a horizontal layout_gravity is the content (filling the layout) and whose children
 * with android:layout_gravity start/end (or left/right) are drawers, kept off-screen at that edge
 * until opened. openDrawer/closeDrawer slide a drawer in or out (an animation of the fraction of it
 * on screen), reporting to the DrawerListener: onDrawerStateChanged (settling, then idle),
 * onDrawerSlide with each fraction, and onDrawerOpened / onDrawerClosed at the end. The content is
 * dimmed under an open drawer, and a tap outside an open drawer closes it.
 */
package android.support.v4.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {

    public static final int STATE_IDLE = 0;
    /**
     * Only idle and settling exist here; the support library's DrawerLayout also has
     * STATE_DRAGGING (1), reported while the user drags a drawer, and this stub never enters it.
     */
    public static final int STATE_SETTLING = 2;

    private static final int MIN_DRAWER_MARGIN_DP = 64;
    private static final int SCRIM_COLOR = 0x99000000;
    private static final long SETTLE_DURATION = 250;

    private final int mMinDrawerMargin;
    private DrawerListener mListener;
    private int mDrawerState = STATE_IDLE;
    private boolean mClosingOnTouchUp;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMinDrawerMargin = (int) (MIN_DRAWER_MARGIN_DP * getResources().getDisplayMetrics().density + 0.5f);
        setWillNotDraw(false);
    }

    /**
     * Sets the one listener told of drawer motion, replacing the one set before.
     */
    public void setDrawerListener(DrawerListener listener) {
        mListener = listener;
    }

    public void openDrawer(int gravity) {
        openDrawer(requireDrawer(gravity));
    }

    public void openDrawer(View drawerView) {
        checkDrawerView(drawerView);
        settle(drawerView, 1f);
    }

    public void closeDrawer(int gravity) {
        closeDrawer(requireDrawer(gravity));
    }

    public void closeDrawer(View drawerView) {
        checkDrawerView(drawerView);
        settle(drawerView, 0f);
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (isDrawerView(child) && (lp.onScreen > 0f || lp.animator != null)) {
                settle(child, 0f);
            }
        }
    }

    /**
     * True once the drawer at this gravity has fully opened (and until it starts closing).
     */
    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    public boolean isDrawerOpen(View drawer) {
        checkDrawerView(drawer);
        return ((LayoutParams) drawer.getLayoutParams()).isOpen;
    }

    // Motion

    private void settle(final View drawer, final float target) {
        final LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        if (lp.animator != null) {
            lp.animator.cancel();
        }
        if (target == 0f) {
            lp.isOpen = false;
        }
        if (lp.onScreen == target) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(lp.onScreen, target);
        // The time here is 250 ms scaled by the distance still to go, so a move from half open
        // takes 125 ms. The support library instead times the settle through its ViewDragHelper.
        animator.setDuration((long) (SETTLE_DURATION * Math.abs(target - lp.onScreen)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setDrawerOffset(drawer, (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                lp.animator = null;
                setDrawerOffset(drawer, target);
                updateDrawerState();
                if (target == 1f && !lp.isOpen) {
                    lp.isOpen = true;
                    if (mListener != null) {
                        mListener.onDrawerOpened(drawer);
                    }
                } else if (target == 0f) {
                    if (mListener != null) {
                        mListener.onDrawerClosed(drawer);
                    }
                }
            }
        });
        lp.animator = animator;
        updateDrawerState();
        animator.start();
    }

    private void setDrawerOffset(View drawer, float onScreen) {
        LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        if (lp.onScreen == onScreen) {
            return;
        }
        lp.onScreen = onScreen;
        drawer.setVisibility(onScreen > 0f ? VISIBLE : INVISIBLE);
        int width = drawer.getWidth();
        int left = checkDrawerGravity(drawer, Gravity.LEFT)
                ? -width + (int) (width * onScreen) : getWidth() - (int) (width * onScreen);
        drawer.offsetLeftAndRight(left - drawer.getLeft());
        invalidate();
        if (mListener != null) {
            mListener.onDrawerSlide(drawer, onScreen);
        }
    }

    private void updateDrawerState() {
        int state = STATE_IDLE;
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
            if (params instanceof LayoutParams && ((LayoutParams) params).animator != null) {
                state = STATE_SETTLING;
            }
        }
        if (state != mDrawerState) {
            mDrawerState = state;
            if (mListener != null) {
                mListener.onDrawerStateChanged(state);
            }
        }
    }

    // Touch: a tap outside a visible drawer closes the drawers and does not reach the content.

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a tap outside a drawer is handled here. Unlike the support library, no edge swipe
        // opens a drawer and no drag moves one.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mClosingOnTouchUp = false;
            View drawer = findVisibleDrawer();
            if (drawer != null) {
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                if (x < drawer.getLeft() || x >= drawer.getRight() || y < drawer.getTop() || y >= drawer.getBottom()) {
                    mClosingOnTouchUp = true;
                }
            }
        }
        return mClosingOnTouchUp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                if (mClosingOnTouchUp) {
                    mClosingOnTouchUp = false;
                    closeDrawers();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mClosingOnTouchUp = false;
                break;
        }
        return true;
    }

    // Layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever their mode. Outside edit mode, the support library
        // throws IllegalArgumentException unless both specs are MeasureSpec.EXACTLY.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Children are not checked here. The support library throws when two drawers share an
            // edge, or when a child's layout_gravity is none of left, right or no gravity; this
            // stub treats any other child as content.
            if (isDrawerView(child)) {
                int drawerWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                        mMinDrawerMargin + lp.leftMargin + lp.rightMargin, lp.width);
                int drawerHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                        lp.topMargin + lp.bottomMargin, lp.height);
                child.measure(drawerWidthSpec, drawerHeightSpec);
            } else {
                child.measure(
                        MeasureSpec.makeMeasureSpec(widthSize - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (isDrawerView(child)) {
                int left = checkDrawerGravity(child, Gravity.LEFT)
                        ? -childWidth + (int) (childWidth * lp.onScreen) : width - (int) (childWidth * lp.onScreen);
                child.layout(left, lp.topMargin, left + childWidth, lp.topMargin + childHeight);
                child.setVisibility(lp.onScreen > 0f ? VISIBLE : INVISIBLE);
            } else {
                child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + childWidth, lp.topMargin + childHeight);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (!isDrawerView(child)) {
            float scrim = 0f;
            for (int i = 0; i < getChildCount(); i++) {
                View other = getChildAt(i);
                if (isDrawerView(other)) {
                    scrim = Math.max(scrim, ((LayoutParams) other.getLayoutParams()).onScreen);
                }
            }
            if (scrim > 0f) {
                int alpha = (int) (((SCRIM_COLOR >>> 24) & 0xff) * scrim);
                canvas.save();
                canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                canvas.drawColor((alpha << 24) | (SCRIM_COLOR & 0xffffff));
                canvas.restore();
            }
        }
        return result;
    }

    // Drawers

    private View findVisibleDrawer() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (isDrawerView(child) && ((LayoutParams) child.getLayoutParams()).onScreen > 0f) {
                return child;
            }
        }
        return null;
    }

    private View findDrawerWithGravity(int gravity) {
        int absHorizGravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && checkDrawerGravity(child, absHorizGravity)) {
                return child;
            }
        }
        return null;
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity "
                    + (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) == Gravity.LEFT ? "LEFT" : "RIGHT"));
        }
        return drawer;
    }

    private int getDrawerGravity(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean checkDrawerGravity(View child, int absGravity) {
        return (getDrawerGravity(child) & absGravity) == absGravity;
    }

    private boolean isDrawerView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (!(params instanceof LayoutParams)) {
            return false;
        }
        int horizontal = getDrawerGravity(child);
        return (horizontal & Gravity.LEFT) == Gravity.LEFT || (horizontal & Gravity.RIGHT) == Gravity.RIGHT;
    }

    private void checkDrawerView(View view) {
        if (view == null || view.getParent() != this || !isDrawerView(view)) {
            throw new IllegalArgumentException("View " + view + " is not a sliding drawer");
        }
    }

    // Layout params carrying android:layout_gravity

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        }
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        private static final int[] LAYOUT_ATTRS = {android.R.attr.layout_gravity};

        public int gravity = Gravity.NO_GRAVITY;
        float onScreen;
        boolean isOpen;
        ValueAnimator animator;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, LAYOUT_ATTRS);
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(LayoutParams source) {
            super(source);
            gravity = source.gravity;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }
}
