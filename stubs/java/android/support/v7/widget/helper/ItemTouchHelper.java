/*
 * Stand-in for android.support.v7.widget.helper.ItemTouchHelper (support library 25-27): drag to
 * reorder and swipe to dismiss for a RecyclerView. A dragged item follows the finger (within the
 * callback's drag directions); when it has passed another item, Callback.onMove is asked to move
 * it there. A swiped item follows the finger and, let go far or fast enough, slides out and
 * Callback.onSwiped is told.
 */
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ItemTouchHelper {

    private static final String TAG = "ItemTouchHelper";

    /**
     * Only absolute directions exist in this stub; the library also has START and END, which
     * follow the layout direction and are turned into LEFT or RIGHT before use.
     */
    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;

    static final int ACTION_STATE_IDLE = 0;
    static final int ACTION_STATE_SWIPE = 1;
    static final int ACTION_STATE_DRAG = 2;
    /** Each action state keeps its directions in its own byte of the movement flags. */
    static final int DIRECTION_FLAG_COUNT = 8;
    static final int DIRECTIONS_MASK = (1 << DIRECTION_FLAG_COUNT) - 1;

    /** Part of an item's size a drag must cover before another item is looked for. */
    private static final float MOVE_THRESHOLD = 0.5f;
    /** Part of an item's size a swipe must cover to dismiss it. */
    private static final float SWIPE_THRESHOLD = 0.5f;

    private final Callback mCallback;
    private RecyclerView mRecyclerView;
    private GestureDetector mGestureDetector;
    private VelocityTracker mVelocityTracker;
    private int mSlop;
    private float mMaxAutoScrollStep;
    private float mSwipeEscapeVelocity;

    private RecyclerView.ViewHolder mSelected;
    private int mActionState = ACTION_STATE_IDLE;
    private int mSelectedFlags;
    private float mSelectedStartX;
    private float mSelectedStartY;
    private int mScrollAtStartX;
    private int mScrollAtStartY;
    private float mSelectedElevation;
    private int mActivePointerId = -1;
    private float mInitialTouchX;
    private float mInitialTouchY;
    private float mDx;
    private float mDy;

    private final RecyclerView.OnItemTouchListener mOnItemTouchListener = new TouchListener();
    private final View.OnLayoutChangeListener mSelectedLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The adapter moved the dragged item: keep it under the finger from its new slot.
            if (mSelected != null && mSelected.itemView == v) {
                applyTranslation();
            }
        }
    };
    private final Runnable mAutoScroller = new Runnable() {
        @Override
        public void run() {
            if (mSelected != null && mActionState == ACTION_STATE_DRAG && scrollIfNecessary()) {
                moveIfNecessary(mSelected);
                mRecyclerView.postOnAnimation(this);
            }
        }
    };

    public ItemTouchHelper(Callback callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            select(null, ACTION_STATE_IDLE);
            mRecyclerView.removeOnItemTouchListener(mOnItemTouchListener);
            mRecyclerView.removeCallbacks(mAutoScroller);
            releaseVelocityTracker();
            mGestureDetector = null;
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            ViewConfiguration configuration = ViewConfiguration.get(recyclerView.getContext());
            mSlop = configuration.getScaledTouchSlop();
            float density = recyclerView.getResources().getDisplayMetrics().density;
            mMaxAutoScrollStep = 20 * density;
            mSwipeEscapeVelocity = 120 * density;
            recyclerView.addOnItemTouchListener(mOnItemTouchListener);
            mGestureDetector = new GestureDetector(recyclerView.getContext(), new LongPressListener());
        }
    }

    /**
     * Starts dragging the holder's item; call it while a finger is down (e.g. from a drag handle's
     * touch listener on ACTION_DOWN).
     */
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        if (!mCallback.hasDragFlag(mRecyclerView, viewHolder)) {
            Log.e(TAG, "Start drag has been called but dragging is not enabled");
            return;
        }
        if (viewHolder.itemView.getParent() != mRecyclerView) {
            Log.e(TAG, "Start drag has been called with a view holder which is not a child of "
                    + "the RecyclerView which is controlled by this ItemTouchHelper.");
            return;
        }
        obtainVelocityTracker();
        mDx = mDy = 0f;
        select(viewHolder, ACTION_STATE_DRAG);
    }

    private void obtainVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = VelocityTracker.obtain();
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /** Makes the holder the one being dragged or swiped (or none), settling the previous one. */
    private void select(RecyclerView.ViewHolder selected, int actionState) {
        if (selected == mSelected && actionState == mActionState) {
            return;
        }
        if (mSelected != null) {
            RecyclerView.ViewHolder previous = mSelected;
            int previousState = mActionState;
            previous.itemView.removeOnLayoutChangeListener(mSelectedLayoutListener);
            mRecyclerView.removeCallbacks(mAutoScroller);
            mSelected = null;
            if (previous.itemView.getParent() != null) {
                settle(previous, previousState);
            }
        }
        mActionState = selected != null ? actionState : ACTION_STATE_IDLE;
        if (selected != null) {
            int flags = mCallback.getMovementFlags(mRecyclerView, selected);
            mSelectedFlags = (flags >> (actionState * DIRECTION_FLAG_COUNT)) & DIRECTIONS_MASK;
            View view = selected.itemView;
            view.animate().cancel();
            mSelectedStartX = view.getLeft();
            mSelectedStartY = view.getTop();
            mScrollAtStartX = mRecyclerView.getScrollX();
            mScrollAtStartY = mRecyclerView.getScrollY();
            mSelected = selected;
            if (actionState == ACTION_STATE_DRAG) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // This stub lifts the dragged item by a fixed 8dp above its own elevation, while
                // the library lifts it to one more than the highest elevation among the
                // RecyclerView's other children.
                mSelectedElevation = view.getElevation();
                // Lifted above the other items, so it is drawn and found over them.
                view.setElevation(mSelectedElevation
                        + 8 * view.getResources().getDisplayMetrics().density);
            }
            view.addOnLayoutChangeListener(mSelectedLayoutListener);
        }
        if (mRecyclerView.getParent() != null) {
            mRecyclerView.getParent().requestDisallowInterceptTouchEvent(mSelected != null);
        }
        mRecyclerView.invalidate();
    }

    /** Brings a released item to rest: a dropped drag back into its slot, a swipe out or back. */
    private void settle(final RecyclerView.ViewHolder holder, int actionState) {
        final View view = holder.itemView;
        if (actionState == ACTION_STATE_SWIPE) {
            final int direction = swipeDirection(view);
            if (direction != 0) {
                float toX = direction == LEFT ? -mRecyclerView.getWidth()
                        : direction == RIGHT ? mRecyclerView.getWidth() : 0;
                float toY = direction == UP ? -mRecyclerView.getHeight()
                        : direction == DOWN ? mRecyclerView.getHeight() : 0;
                view.animate().translationX(toX).translationY(toY).setDuration(200)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onSwiped(holder, direction);
                            }
                        }).start();
                return;
            }
        } else {
            view.setElevation(mSelectedElevation);
        }
        view.animate().translationX(0f).translationY(0f).setDuration(200).start();
    }

    /** The direction a released swipe dismisses its item in, or 0 when it goes back. */
    private int swipeDirection(View view) {
        boolean horizontal = Math.abs(mDx) > Math.abs(mDy);
        float moved = horizontal ? mDx : mDy;
        if (moved == 0) {
            return 0;
        }
        int direction = horizontal ? (moved > 0 ? RIGHT : LEFT) : (moved > 0 ? DOWN : UP);
        if ((mSelectedFlags & direction) == 0) {
            return 0;
        }
        if (mVelocityTracker != null && mActivePointerId != -1) {
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocity = horizontal ? mVelocityTracker.getXVelocity(mActivePointerId)
                    : mVelocityTracker.getYVelocity(mActivePointerId);
            if (Math.abs(velocity) >= mSwipeEscapeVelocity && Math.signum(velocity) == Math.signum(moved)) {
                return direction;
            }
        }
        float size = horizontal ? view.getWidth() : view.getHeight();
        return Math.abs(moved) >= size * SWIPE_THRESHOLD ? direction : 0;
    }

    /** Keeps the selected item where the finger has taken it. */
    private void applyTranslation() {
        View view = mSelected.itemView;
        if (mActionState == ACTION_STATE_DRAG) {
            // Item views sit in the RecyclerView's content, so its scroll since the drag began counts.
            float x = mSelectedStartX + mDx + (mRecyclerView.getScrollX() - mScrollAtStartX);
            float y = mSelectedStartY + mDy + (mRecyclerView.getScrollY() - mScrollAtStartY);
            view.setTranslationX(x - view.getLeft());
            view.setTranslationY(y - view.getTop());
        } else {
            view.setTranslationX(mDx);
            view.setTranslationY(mDy);
        }
    }

    private void updateDxDy(MotionEvent event, int pointerIndex) {
        mDx = event.getX(pointerIndex) - mInitialTouchX;
        mDy = event.getY(pointerIndex) - mInitialTouchY;
        if ((mSelectedFlags & LEFT) == 0) {
            mDx = Math.max(0, mDx);
        }
        if ((mSelectedFlags & RIGHT) == 0) {
            mDx = Math.min(0, mDx);
        }
        if ((mSelectedFlags & UP) == 0) {
            mDy = Math.max(0, mDy);
        }
        if ((mSelectedFlags & DOWN) == 0) {
            mDy = Math.min(0, mDy);
        }
    }

    /**
     * When the dragged item has covered enough ground and passed the far edge of another item,
     * asks the callback to move it to that item's position.
     */
    private void moveIfNecessary(RecyclerView.ViewHolder holder) {
        if (mRecyclerView.isLayoutRequested() || mActionState != ACTION_STATE_DRAG) {
            return;
        }
        View view = holder.itemView;
        int left = (int) (view.getLeft() + view.getTranslationX());
        int top = (int) (view.getTop() + view.getTranslationY());
        if (Math.abs(top - view.getTop()) < view.getHeight() * MOVE_THRESHOLD
                && Math.abs(left - view.getLeft()) < view.getWidth() * MOVE_THRESHOLD) {
            return;
        }
        List<RecyclerView.ViewHolder> candidates = new ArrayList<>();
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View other = mRecyclerView.getChildAt(i);
            if (other == view || other.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (other.getRight() > left && other.getLeft() < right
                    && other.getBottom() > top && other.getTop() < bottom) {
                candidates.add(mRecyclerView.getChildViewHolder(other));
            }
        }
        RecyclerView.ViewHolder target = null;
        int best = 0;
        for (RecyclerView.ViewHolder candidate : candidates) {
            View other = candidate.itemView;
            int passed = 0;
            if (left > view.getLeft() && other.getRight() > view.getRight()) {
                passed = Math.max(passed, right - other.getRight());
            }
            if (left < view.getLeft() && other.getLeft() < view.getLeft()) {
                passed = Math.max(passed, other.getLeft() - left);
            }
            if (top > view.getTop() && other.getBottom() > view.getBottom()) {
                passed = Math.max(passed, bottom - other.getBottom());
            }
            if (top < view.getTop() && other.getTop() < view.getTop()) {
                passed = Math.max(passed, other.getTop() - top);
            }
            if (passed > best) {
                best = passed;
                target = candidate;
            }
        }
        if (target == null) {
            return;
        }
        int fromPosition = holder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) {
            return;
        }
        // The library's default onMoved does more than this stub's empty one: it lets a layout
        // manager that is a ViewDropHandler prepare for the drop, or scrolls to toPos when the
        // moved item sits at the list's edge, so that item stays in view.
        if (mCallback.onMove(mRecyclerView, holder, target)) {
            mCallback.onMoved(mRecyclerView, holder, fromPosition, target, toPosition,
                    left - mRecyclerView.getScrollX(), top - mRecyclerView.getScrollY());
        }
    }

    /** Scrolls the list a step when the dragged item is held past its edge; returns whether it moved. */
    private boolean scrollIfNecessary() {
        RecyclerView.LayoutManager layout = mRecyclerView.getLayoutManager();
        if (layout == null) {
            return false;
        }
        View view = mSelected.itemView;
        int scrollX = 0;
        int scrollY = 0;
        if (layout.canScrollHorizontally()) {
            float left = view.getLeft() + view.getTranslationX() - mRecyclerView.getScrollX();
            float overStart = mRecyclerView.getPaddingLeft() - left;
            float overEnd = left + view.getWidth() - (mRecyclerView.getWidth() - mRecyclerView.getPaddingRight());
            // Each auto-scroll step here is the overshoot capped at 20dp, with no ramp-up over
            // time, whereas the library eases the step in with how long the item has been held out
            // of bounds, through Callback.interpolateOutOfBoundsScroll.
            scrollX = overStart > 0 && mDx < 0 ? -step(overStart) : overEnd > 0 && mDx > 0 ? step(overEnd) : 0;
        }
        if (layout.canScrollVertically()) {
            float top = view.getTop() + view.getTranslationY() - mRecyclerView.getScrollY();
            float overStart = mRecyclerView.getPaddingTop() - top;
            float overEnd = top + view.getHeight() - (mRecyclerView.getHeight() - mRecyclerView.getPaddingBottom());
            scrollY = overStart > 0 && mDy < 0 ? -step(overStart) : overEnd > 0 && mDy > 0 ? step(overEnd) : 0;
        }
        if (scrollX == 0 && scrollY == 0) {
            return false;
        }
        int beforeX = mRecyclerView.getScrollX();
        int beforeY = mRecyclerView.getScrollY();
        mRecyclerView.scrollBy(scrollX, scrollY);
        if (beforeX == mRecyclerView.getScrollX() && beforeY == mRecyclerView.getScrollY()) {
            return false;
        }
        applyTranslation();
        return true;
    }

    private int step(float overshoot) {
        return (int) Math.max(1, Math.min(overshoot, mMaxAutoScrollStep));
    }

    /** Begins a swipe when the finger has moved past the slop in a swipe direction of the item under it. */
    private void checkSelectForSwipe(int action, MotionEvent event, int pointerIndex) {
        if (mSelected != null || action != MotionEvent.ACTION_MOVE
                || !mCallback.isItemViewSwipeEnabled()
                || mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
            return;
        }
        View child = mRecyclerView.findChildViewUnder(mInitialTouchX, mInitialTouchY);
        if (child == null) {
            return;
        }
        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(child);
        int swipeFlags = (mCallback.getMovementFlags(mRecyclerView, holder)
                >> (ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT)) & DIRECTIONS_MASK;
        if (swipeFlags == 0) {
            return;
        }
        float dx = event.getX(pointerIndex) - mInitialTouchX;
        float dy = event.getY(pointerIndex) - mInitialTouchY;
        if (Math.abs(dx) < mSlop && Math.abs(dy) < mSlop) {
            return;
        }
        // This stub starts a swipe along either axis the swipe flags allow, while the library
        // never starts one along an axis its layout manager can scroll, so a vertical list swipes
        // only sideways.
        if (Math.abs(dx) > Math.abs(dy)) {
            if ((dx < 0 && (swipeFlags & LEFT) == 0) || (dx > 0 && (swipeFlags & RIGHT) == 0)) {
                return;
            }
        } else if ((dy < 0 && (swipeFlags & UP) == 0) || (dy > 0 && (swipeFlags & DOWN) == 0)) {
            return;
        }
        mDx = mDy = 0f;
        mActivePointerId = event.getPointerId(pointerIndex);
        select(holder, ACTION_STATE_SWIPE);
    }

    private void followFinger(MotionEvent event, int pointerIndex) {
        updateDxDy(event, pointerIndex);
        applyTranslation();
        if (mActionState == ACTION_STATE_DRAG) {
            moveIfNecessary(mSelected);
            mRecyclerView.removeCallbacks(mAutoScroller);
            mAutoScroller.run();
        }
    }

    private class TouchListener implements RecyclerView.OnItemTouchListener {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mActivePointerId = event.getPointerId(0);
                mInitialTouchX = event.getX();
                mInitialTouchY = event.getY();
                obtainVelocityTracker();
            } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(event);
                }
                select(null, ACTION_STATE_IDLE);
                mActivePointerId = -1;
            } else if (mActivePointerId != -1) {
                int index = event.findPointerIndex(mActivePointerId);
                if (index >= 0) {
                    checkSelectForSwipe(action, event, index);
                    if (mSelected != null && action == MotionEvent.ACTION_MOVE) {
                        followFinger(event, index);
                    }
                }
            }
            if (mVelocityTracker != null && action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_CANCEL) {
                mVelocityTracker.addMovement(event);
            }
            return mSelected != null;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            if (mVelocityTracker != null) {
                mVelocityTracker.addMovement(event);
            }
            if (mActivePointerId == -1) {
                return;
            }
            int action = event.getActionMasked();
            int index = event.findPointerIndex(mActivePointerId);
            if (index >= 0) {
                checkSelectForSwipe(action, event, index);
            }
            if (mSelected == null) {
                return;
            }
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    if (index >= 0) {
                        followFinger(event, index);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    select(null, ACTION_STATE_IDLE);
                    mActivePointerId = -1;
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    int pointerIndex = event.getActionIndex();
                    if (event.getPointerId(pointerIndex) == mActivePointerId) {
                        // Another finger takes over where the item is now.
                        int newIndex = pointerIndex == 0 ? 1 : 0;
                        mActivePointerId = event.getPointerId(newIndex);
                        mInitialTouchX = event.getX(newIndex) - mDx;
                        mInitialTouchY = event.getY(newIndex) - mDy;
                    }
                    break;
                }
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            if (disallowIntercept) {
                select(null, ACTION_STATE_IDLE);
            }
        }
    }

    private class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mSelected != null || !mCallback.isLongPressDragEnabled()) {
                return;
            }
            View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child == null) {
                return;
            }
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(child);
            if (!mCallback.hasDragFlag(mRecyclerView, holder)) {
                return;
            }
            if (e.getPointerId(0) == mActivePointerId) {
                int index = e.findPointerIndex(mActivePointerId);
                mInitialTouchX = e.getX(index);
                mInitialTouchY = e.getY(index);
                mDx = mDy = 0f;
                select(holder, ACTION_STATE_DRAG);
            }
        }
    }

    /** Tells the helper what may move where, and hears of moves and swipes. */
    public abstract static class Callback {

        /**
         * Unlike the library's Callback, this one has no clearView, onSelectedChanged,
         * onChildDraw, getSwipeThreshold, getMoveThreshold or getSwipeEscapeVelocity, so these
         * behaviours cannot be overridden and the half-size thresholds and 120dp/s escape speed
         * are fixed.
         */
        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        /** Packs drag and swipe directions (UP, DOWN, LEFT, RIGHT) into movement flags. */
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return ((swipeFlags | dragFlags) << (ACTION_STATE_IDLE * DIRECTION_FLAG_COUNT))
                    | (swipeFlags << (ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT))
                    | (dragFlags << (ACTION_STATE_DRAG * DIRECTION_FLAG_COUNT));
        }

        /** Asked to move the dragged item to the target's position; true when it was moved. */
        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /**
         * Told after onMove returned true. The RecyclerView keeps its scroll offset across the move,
         * so there is nothing to re-anchor here.
         */
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                RecyclerView.ViewHolder target, int toPos, int x, int y) {
        }

        boolean hasDragFlag(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int flags = getMovementFlags(recyclerView, viewHolder);
            return ((flags >> (ACTION_STATE_DRAG * DIRECTION_FLAG_COUNT)) & DIRECTIONS_MASK) != 0;
        }
    }
}
