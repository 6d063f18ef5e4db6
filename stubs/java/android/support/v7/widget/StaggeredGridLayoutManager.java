/*
 * Stand-in for android.support.v7.widget.StaggeredGridLayoutManager (support library 25-27):
 * spanCount lanes of equal width; each item goes to the end of the shortest lane.
 */
package android.support.v7.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int mSpanCount;
    private final int mOrientation;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation.");
        }
        mSpanCount = spanCount;
        mOrientation = orientation;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        if (mOrientation == HORIZONTAL) {
            return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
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

    @Override
    void layoutItems(List<RecyclerView.ViewHolder> holders, int widthSpec, int heightSpec, int[] outSize) {
        boolean vertical = mOrientation == VERTICAL;
        int acrossSpec = vertical ? widthSpec : heightSpec;
        int acrossTotal = View.MeasureSpec.getSize(acrossSpec);
        int laneMode = View.MeasureSpec.getMode(acrossSpec) == View.MeasureSpec.EXACTLY
                ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int[] laneEnds = new int[mSpanCount];
        for (RecyclerView.ViewHolder holder : holders) {
            int lane = 0;
            for (int i = 1; i < mSpanCount; i++) {
                if (laneEnds[i] < laneEnds[lane]) {
                    lane = i;
                }
            }
            int laneStart = acrossTotal * lane / mSpanCount;
            int laneSize = acrossTotal * (lane + 1) / mSpanCount - laneStart;
            int laneSpec = View.MeasureSpec.makeMeasureSpec(laneSize, laneMode);
            View child = holder.itemView;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical) {
                measureItem(child, laneSpec, unspecified);
                int left = laneStart + lp.leftMargin;
                int top = laneEnds[lane] + lp.topMargin;
                holder.mBounds.set(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                laneEnds[lane] = holder.mBounds.bottom + lp.bottomMargin;
            } else {
                measureItem(child, unspecified, laneSpec);
                int left = laneEnds[lane] + lp.leftMargin;
                int top = laneStart + lp.topMargin;
                holder.mBounds.set(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                laneEnds[lane] = holder.mBounds.right + lp.rightMargin;
            }
        }
        int along = 0;
        for (int end : laneEnds) {
            along = Math.max(along, end);
        }
        outSize[0] = vertical ? acrossTotal : along;
        outSize[1] = vertical ? along : acrossTotal;
    }
}
