/*
 * Stand-in for android.support.v7.widget.GridLayoutManager (support library 25-27): places the
 * items in rows (or columns) of spanCount equal spans; a SpanSizeLookup lets an item take several
 * spans, and an item that does not fit in what is left of a row starts the next one.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class GridLayoutManager extends LinearLayoutManager {

    private int mSpanCount;
    private SpanSizeLookup mSpanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        mSpanCount = spanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
        if (mRecyclerView != null) {
            mRecyclerView.requestLayout();
        }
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
    void layoutItems(List<RecyclerView.ViewHolder> holders, int widthSpec, int heightSpec, int[] outSize) {
        boolean vertical = mOrientation == VERTICAL;
        int acrossSpec = vertical ? widthSpec : heightSpec;
        int acrossMode = View.MeasureSpec.getMode(acrossSpec);
        int acrossTotal = View.MeasureSpec.getSize(acrossSpec);
        if (acrossMode == View.MeasureSpec.UNSPECIFIED) {
            // No room given across: every span gets the size the widest item asks for.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int widest = 0;
            for (RecyclerView.ViewHolder holder : holders) {
                measureItem(holder.itemView, unspecified, unspecified);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                widest = Math.max(widest, vertical
                        ? holder.itemView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                        : holder.itemView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
            acrossTotal = widest * mSpanCount;
        }
        int cellMode = acrossMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        int[] edges = new int[mSpanCount + 1];
        for (int i = 0; i <= mSpanCount; i++) {
            edges[i] = acrossTotal * i / mSpanCount;
        }

        int along = 0;
        ArrayList<RecyclerView.ViewHolder> row = new ArrayList<>();
        ArrayList<Integer> rowSpans = new ArrayList<>();
        int spanIndex = 0;
        for (int position = 0; position < holders.size(); position++) {
            int spanSize = mSpanSizeLookup.getSpanSize(position);
            if (spanSize > mSpanCount || spanSize < 1) {
                throw new IllegalArgumentException("Item at position " + position + " requires "
                        + spanSize + " spans but GridLayoutManager has only " + mSpanCount + " spans.");
            }
            if (spanIndex + spanSize > mSpanCount) {
                along = placeRow(row, rowSpans, along, edges, cellMode, vertical);
                row.clear();
                rowSpans.clear();
                spanIndex = 0;
            }
            row.add(holders.get(position));
            rowSpans.add(spanIndex);
            rowSpans.add(spanSize);
            spanIndex += spanSize;
        }
        if (!row.isEmpty()) {
            along = placeRow(row, rowSpans, along, edges, cellMode, vertical);
        }
        if (mReverseLayout) {
            mirror(holders, along, vertical);
        }
        outSize[0] = vertical ? acrossTotal : along;
        outSize[1] = vertical ? along : acrossTotal;
    }

    /**
     * Measures one row's items in their cells and places them at the row's start; an item that
     * matches its parent along the scroll axis is stretched to the row's thickness. Returns where
     * the next row starts.
     */
    private int placeRow(List<RecyclerView.ViewHolder> row, List<Integer> spans, int start,
            int[] edges, int cellMode, boolean vertical) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int thickness = 0;
        for (int i = 0; i < row.size(); i++) {
            View child = row.get(i).itemView;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int from = spans.get(2 * i);
            int cell = View.MeasureSpec.makeMeasureSpec(edges[from + spans.get(2 * i + 1)] - edges[from], cellMode);
            if (vertical) {
                measureItem(child, cell, unspecified);
                thickness = Math.max(thickness, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            } else {
                measureItem(child, unspecified, cell);
                thickness = Math.max(thickness, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            }
        }
        for (int i = 0; i < row.size(); i++) {
            RecyclerView.ViewHolder holder = row.get(i);
            View child = holder.itemView;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int from = spans.get(2 * i);
            if (vertical) {
                if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    child.measure(View.MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(Math.max(0, thickness - lp.topMargin - lp.bottomMargin),
                                    View.MeasureSpec.EXACTLY));
                }
                int left = edges[from] + lp.leftMargin;
                int top = start + lp.topMargin;
                holder.mBounds.set(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else {
                if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    child.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, thickness - lp.leftMargin - lp.rightMargin),
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
                }
                int left = start + lp.leftMargin;
                int top = edges[from] + lp.topMargin;
                holder.mBounds.set(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
        return start + thickness;
    }

    /** Says how many spans the item at a position takes. */
    public static abstract class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
