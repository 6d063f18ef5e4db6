/*
 * Stand-in for android.support.v7.widget.StaggeredGridLayoutManager (support library 25-27). The
 * app only tells it apart from the other layout managers (FbbRecyclerView.setLayoutManager) and
 * never makes one, so the type is all there is of it.
 */
package android.support.v7.widget;

public abstract class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {
}
