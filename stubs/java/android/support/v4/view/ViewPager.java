/*
 * Stand-in for android.support.v4.view.ViewPager (support library 25-27): shows a PagerAdapter's
 * pages side by side, one page wide each, scrolled to the current one. Pages within the offscreen
 * page limit around the current page are instantiated, the others destroyed. A horizontal swipe
 * drags the pages and settles on a page; OnPageChangeListeners hear of scrolling, selection and
 * scroll state.
 */
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ViewPager extends ViewGroup {

    private static final String TAG = "ViewPager";

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int DEFAULT_OFFSCREEN_PAGES = 1;
    private static final int MAX_SETTLE_DURATION = 600; // ms
    private static final int MIN_DISTANCE_FOR_FLING = 25; // dips
    private static final int MIN_FLING_VELOCITY = 400; // dips per second

    /** A page the adapter instantiated: its key object and position. */
    private static class ItemInfo {
        Object object;
        int position;
    }

    private static final Comparator<ItemInfo> BY_POSITION = new Comparator<ItemInfo>() {
        @Override
        public int compare(ItemInfo a, ItemInfo b) {
            return a.position - b.position;
        }
    };

    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = DEFAULT_OFFSCREEN_PAGES;
    private final ArrayList<OnPageChangeListener> mOnPageChangeListeners = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    };

    private int mScrollState = SCROLL_STATE_IDLE;
    private boolean mFirstLayout = true;
    private boolean mInLayout;
    private Scroller mScroller;
    private final Runnable mSettleStep = new Runnable() {
        @Override
        public void run() {
            stepSettle();
        }
    };

    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int mFlingDistance;
    private VelocityTracker mVelocityTracker;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private int mActivePointerId = -1;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionX;
    private float mLastMotionY;

    public ViewPager(Context context) {
        super(context);
        initViewPager();
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewPager();
    }

    private void initViewPager() {
        Context context = getContext();
        // The library's ViewPager settles with its own quintic ease-out curve, 1 - (1 - t)^5. This
        // stub uses a DecelerateInterpolator, so settles slow down differently.
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
    }

    // ---------------------------------------------------------------- adapter and pages

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            removeAllViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            boolean wasFirstLayout = mFirstLayout;
            mFirstLayout = true;
            if (!wasFirstLayout) {
                populate();
            }
            requestLayout();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    /** How many pages on each side of the current one are kept instantiated (at least 1). */
    public void setOffscreenPageLimit(int limit) {
        if (limit < DEFAULT_OFFSCREEN_PAGES) {
            Log.w(TAG, "Requested offscreen page limit " + limit + " too small; defaulting to "
                    + DEFAULT_OFFSCREEN_PAGES);
            limit = DEFAULT_OFFSCREEN_PAGES;
        }
        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            populate();
        }
    }

    /**
     * Unlike the library, there is no setCurrentItem(int, boolean) overload for choosing the
     * smooth scroll. The current item is not kept in saved instance state either, so a recreated
     * pager starts again at item 0.
     */
    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, !mFirstLayout, false, 0);
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /**
     * The library's deprecated setOnPageChangeListener has no counterpart here. Only listeners
     * added to this list hear of scrolling, selection and state.
     */
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListeners.remove(listener);
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        if (!always && mCurItem == item && !mItems.isEmpty()) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean dispatchSelected = mCurItem != item;
        if (mFirstLayout) {
            // Not laid out yet: the first layout populates and scrolls to the item.
            mCurItem = item;
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
            requestLayout();
        } else {
            populate(item);
            scrollToItem(item, smoothScroll, velocity, dispatchSelected);
        }
    }

    private void populate() {
        populate(mCurItem);
    }

    /**
     * Makes the pages within the offscreen limit around the item exist and destroys the others;
     * waits until the pager is attached to a window.
     */
    private void populate(int newCurrentItem) {
        mCurItem = newCurrentItem;
        if (mAdapter == null || getWindowToken() == null) {
            return;
        }
        // The library throws IllegalStateException when the adapter's count changed without
        // notifyDataSetChanged. This stub makes no such check and simply uses the new count.
        int count = mAdapter.getCount();
        int start = Math.max(0, mCurItem - mOffscreenPageLimit);
        int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < start || ii.position > end) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        if (mCurItem >= start && mCurItem <= end) {
            addItemIfMissing(mCurItem);
            for (int offset = 1; offset <= mOffscreenPageLimit; offset++) {
                if (mCurItem - offset >= start) {
                    addItemIfMissing(mCurItem - offset);
                }
                if (mCurItem + offset <= end) {
                    addItemIfMissing(mCurItem + offset);
                }
            }
        }
        Collections.sort(mItems, BY_POSITION);
        ItemInfo current = infoForPosition(mCurItem);
        mAdapter.setPrimaryItem(this, mCurItem, current != null ? current.object : null);
        mAdapter.finishUpdate(this);
    }

    private void addItemIfMissing(int position) {
        if (infoForPosition(position) == null) {
            ItemInfo ii = new ItemInfo();
            ii.position = position;
            ii.object = mAdapter.instantiateItem(this, position);
            mItems.add(ii);
        }
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    /** The adapter changed: pages move to their new positions or go, then the window is refilled. */
    private void dataSetChanged() {
        int count = mAdapter.getCount();
        int newCurItem = mCurItem;
        boolean updating = false;
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            int newPosition = mAdapter.getItemPosition(ii.object);
            if (newPosition == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPosition == PagerAdapter.POSITION_NONE) {
                it.remove();
                if (!updating) {
                    mAdapter.startUpdate(this);
                    updating = true;
                }
                mAdapter.destroyItem(this, ii.position, ii.object);
                continue;
            }
            if (ii.position == mCurItem) {
                newCurItem = newPosition;
            }
            ii.position = newPosition;
        }
        if (updating) {
            mAdapter.finishUpdate(this);
        }
        Collections.sort(mItems, BY_POSITION);
        if (count == 0) {
            mCurItem = 0;
            populate();
        } else {
            setCurrentItemInternal(Math.min(newCurItem, count - 1), false, true, 0);
        }
        requestLayout();
    }

    // ---------------------------------------------------------------- measure and layout

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mInLayout) {
            // A page added while populating from onMeasure is measured with the others there.
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        if (mInLayout) {
            removeViewInLayout(view);
        } else {
            super.removeView(view);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mSettleStep);
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        super.onDetachedFromWindow();
    }

    private int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        mInLayout = true;
        populate();
        mInLayout = false;
        int pageWidth = Math.max(0, getClientWidth());
        int pageHeight = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        int widthSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageWidth = getClientWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (child.getVisibility() == GONE || ii == null) {
                continue;
            }
            // Pages sit exactly one client width apart. The library also adds the page margin and
            // scales each page by the adapter's getPageWidth, and this stub supports neither.
            int left = getPaddingLeft() + pageWidth * ii.position;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        if (mFirstLayout) {
            scrollToItem(mCurItem, false, 0, false);
        } else if (mScrollState == SCROLL_STATE_IDLE && getScrollX() != pageWidth * mCurItem) {
            // The size changed: stay on the current page.
            scrollTo(pageWidth * mCurItem, 0);
            pageScrolled(getScrollX());
        }
        mFirstLayout = false;
    }

    // ---------------------------------------------------------------- scrolling

    private void scrollToItem(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
        int destX = getClientWidth() * item;
        if (smoothScroll) {
            smoothScrollTo(destX, velocity);
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
        } else {
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
            stopSettling();
            setScrollState(SCROLL_STATE_IDLE);
            scrollTo(destX, 0);
            pageScrolled(destX);
        }
    }

    private void smoothScrollTo(int x, int velocity) {
        int startX = getScrollX();
        int dx = x - startX;
        stopSettling();
        if (dx == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            populate();
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        int width = Math.max(1, getClientWidth());
        int duration;
        velocity = Math.abs(velocity);
        // The library times settles differently. With a velocity it takes four times the distance
        // over the velocity, with the distance eased by a sine curve. Without one it takes (pages
        // moved + 1) × 100 ms, and it sets no 50 ms floor.
        if (velocity > 0) {
            // Twice the time the released finger would take to cover the distance: it slows down.
            duration = (int) (2000f * Math.abs(dx) / velocity);
        } else {
            duration = 100 + 200 * Math.abs(dx) / width;
        }
        duration = Math.max(50, Math.min(duration, MAX_SETTLE_DURATION));
        mScroller.startScroll(startX, 0, dx, 0, duration);
        postOnAnimation(mSettleStep);
    }

    private void stepSettle() {
        boolean running = mScroller.computeScrollOffset();
        int x = mScroller.getCurrX();
        if (x != getScrollX()) {
            scrollTo(x, 0);
            pageScrolled(x);
        }
        if (running && !mScroller.isFinished()) {
            postOnAnimation(mSettleStep);
        } else {
            setScrollState(SCROLL_STATE_IDLE);
            populate();
        }
    }

    /** Stops a settle where it is. */
    private void stopSettling() {
        removeCallbacks(mSettleStep);
        mScroller.forceFinished(true);
    }

    private void setScrollState(int newState) {
        if (mScrollState == newState) {
            return;
        }
        mScrollState = newState;
        for (OnPageChangeListener listener : new ArrayList<>(mOnPageChangeListeners)) {
            listener.onPageScrollStateChanged(newState);
        }
    }

    private void pageScrolled(int xpos) {
        int width = getClientWidth();
        if (mAdapter == null || width <= 0) {
            return;
        }
        int position = xpos / width;
        int offsetPixels = xpos - position * width;
        float offset = (float) offsetPixels / width;
        for (OnPageChangeListener listener : new ArrayList<>(mOnPageChangeListeners)) {
            listener.onPageScrolled(position, offset, offsetPixels);
        }
    }

    private void dispatchOnPageSelected(int position) {
        for (OnPageChangeListener listener : new ArrayList<>(mOnPageChangeListeners)) {
            listener.onPageSelected(position);
        }
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The library also pages with the arrow and tab keys through dispatchKeyEvent. This stub
        // reacts to touch only.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            resetTouch();
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                float dx = x - mLastMotionX;
                float xDiff = Math.abs(dx);
                float yDiff = Math.abs(y - mInitialMotionY);
                if (dx != 0 && canScroll(this, false, (int) dx, (int) x, (int) y)) {
                    // Something on the page scrolls that way: the gesture is its.
                    mLastMotionX = x;
                    mLastMotionY = y;
                    mIsUnableToDrag = true;
                    return false;
                }
                if (xDiff > mTouchSlop && xDiff * 0.5f > yDiff) {
                    startDrag();
                    mLastMotionX = dx > 0 ? mInitialMotionX + mTouchSlop : mInitialMotionX - mTouchSlop;
                    mLastMotionY = y;
                } else if (yDiff > mTouchSlop) {
                    mIsUnableToDrag = true;
                }
                if (mIsBeingDragged) {
                    performDrag(x);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = mInitialMotionX = ev.getX();
                mLastMotionY = mInitialMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                mIsUnableToDrag = false;
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    // A touch during a settle catches the pages where they are.
                    stopSettling();
                    startDrag();
                } else {
                    mIsBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopSettling();
                mLastMotionX = mInitialMotionX = ev.getX();
                mLastMotionY = mInitialMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index);
                if (!mIsBeingDragged) {
                    float y = ev.getY(index);
                    float xDiff = Math.abs(x - mLastMotionX);
                    float yDiff = Math.abs(y - mLastMotionY);
                    if (xDiff > mTouchSlop && xDiff > yDiff) {
                        startDrag();
                        mLastMotionX = x - mInitialMotionX > 0 ? mInitialMotionX + mTouchSlop
                                : mInitialMotionX - mTouchSlop;
                        mLastMotionY = y;
                    }
                }
                if (mIsBeingDragged) {
                    performDrag(x);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity(mActivePointerId);
                    int width = getClientWidth();
                    int scrollX = getScrollX();
                    int currentPage = width > 0 ? scrollX / width : mCurItem;
                    float pageOffset = width > 0 ? (float) (scrollX - currentPage * width) / width : 0f;
                    int index = ev.findPointerIndex(mActivePointerId);
                    float x = index >= 0 ? ev.getX(index) : mLastMotionX;
                    int totalDelta = (int) (x - mInitialMotionX);
                    int nextPage = determineTargetPage(currentPage, pageOffset, velocity, totalDelta);
                    setCurrentItemInternal(nextPage, true, true, velocity);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    scrollToItem(mCurItem, true, 0, false);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = ev.getActionIndex();
                mLastMotionX = ev.getX(index);
                mActivePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                int index = ev.findPointerIndex(mActivePointerId);
                if (index >= 0) {
                    mLastMotionX = ev.getX(index);
                }
                break;
            }
        }
        return true;
    }

    private void startDrag() {
        mIsBeingDragged = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    /** Moves the pages with the finger, no further than the first and last page. */
    private void performDrag(float x) {
        // At the first or last page the library shows an edge glow as the finger pulls on. This
        // stub draws none and just stops the pages there.
        float deltaX = mLastMotionX - x;
        mLastMotionX = x;
        float scrollX = getScrollX() + deltaX;
        int lastPageX = getClientWidth() * Math.max(0, mAdapter.getCount() - 1);
        scrollX = Math.max(0, Math.min(scrollX, lastPageX));
        // The fraction the int scroll position drops is kept for the next move.
        mLastMotionX += scrollX - (int) scrollX;
        scrollTo((int) scrollX, getScrollY());
        pageScrolled((int) scrollX);
    }

    /**
     * The page a released drag settles on: a fast, long enough fling goes on in its direction,
     * otherwise the page that shows more.
     */
    private int determineTargetPage(int currentPage, float pageOffset, int velocity, int deltaX) {
        int target;
        if (Math.abs(deltaX) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
            target = velocity > 0 ? currentPage : currentPage + 1;
        } else {
            // The library has no fixed half. It changes page only once the drag passes 60% of the
            // way, adding 0.4 or 0.6 before truncating, and it clamps to the instantiated pages.
            // For example, with current item 2 released at page 2 offset 0.55, the library stays
            // on 2, while this stub goes to 3.
            target = pageOffset >= 0.5f ? currentPage + 1 : currentPage;
        }
        return Math.max(0, Math.min(target, mAdapter.getCount() - 1));
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = ev.getActionIndex();
        if (ev.getPointerId(pointerIndex) == mActivePointerId) {
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = ev.getX(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    private void resetTouch() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        mActivePointerId = -1;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /** Whether a view under (x, y) inside v can scroll horizontally against dx. */
    private boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(),
                                y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollHorizontally(-dx);
    }

    // ---------------------------------------------------------------- listeners

    /** Hears of page scrolling, selection and scroll state. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /** An OnPageChangeListener whose methods do nothing; override the ones needed. */
    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
