/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager (support library 25-27): places the
 * items one after another in a vertical or horizontal list, optionally in reverse order.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    int mOrientation;
    boolean mReverseLayout;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        setOrientation(orientation);
        mReverseLayout = reverseLayout;
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        if (orientation == mOrientation) {
            return;
        }
        mOrientation = orientation;
        if (mRecyclerView != null) {
            mRecyclerView.requestLayout();
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    /** The adapter position of the first item that shows at least in part, or NO_POSITION. */
    public int findFirstVisibleItemPosition() {
        return firstVisiblePosition();
    }

    /** The adapter position of the last item that shows at least in part, or NO_POSITION. */
    public int findLastVisibleItemPosition() {
        return lastVisiblePosition();
    }

    @Override
    boolean isReversed() {
        return mReverseLayout;
    }

    @Override
    void layoutItems(List<RecyclerView.ViewHolder> holders, int widthSpec, int heightSpec, int[] outSize) {
        boolean vertical = mOrientation == VERTICAL;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int along = 0;
        int across = 0;
        for (RecyclerView.ViewHolder holder : holders) {
            View child = holder.itemView;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical) {
                measureItem(child, widthSpec, unspecified);
                holder.mBounds.set(lp.leftMargin, along + lp.topMargin,
                        lp.leftMargin + child.getMeasuredWidth(),
                        along + lp.topMargin + child.getMeasuredHeight());
                along = holder.mBounds.bottom + lp.bottomMargin;
                across = Math.max(across, holder.mBounds.right + lp.rightMargin);
            } else {
                measureItem(child, unspecified, heightSpec);
                holder.mBounds.set(along + lp.leftMargin, lp.topMargin,
                        along + lp.leftMargin + child.getMeasuredWidth(),
                        lp.topMargin + child.getMeasuredHeight());
                along = holder.mBounds.right + lp.rightMargin;
                across = Math.max(across, holder.mBounds.bottom + lp.bottomMargin);
            }
        }
        if (mReverseLayout) {
            mirror(holders, along, vertical);
        }
        outSize[0] = vertical ? across : along;
        outSize[1] = vertical ? along : across;
    }

    /** Turns the placement round along the scroll axis, so the first item ends up at the far end. */
    static void mirror(List<RecyclerView.ViewHolder> holders, int length, boolean vertical) {
        for (RecyclerView.ViewHolder holder : holders) {
            Rect b = holder.mBounds;
            if (vertical) {
                b.set(b.left, length - b.bottom, b.right, length - b.top);
            } else {
                b.set(length - b.right, b.top, length - b.left, b.bottom);
            }
        }
    }
}
