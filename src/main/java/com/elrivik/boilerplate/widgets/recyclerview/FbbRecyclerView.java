/*
 * Keeps the layout manager passed to setLayoutManager in a field typed by its kind, so code using
 * this view can call grid, linear or staggered methods without casting. Setting a manager of one
 * kind leaves the other two fields unchanged, and a null manager updates none of them.
 */
package com.elrivik.boilerplate.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

public class FbbRecyclerView extends RecyclerView {

	protected GridLayoutManager gridManager;
	protected LinearLayoutManager linearManager;
	protected StaggeredGridLayoutManager staggeredManager;

	public FbbRecyclerView(Context context) {
		super(context);
	}

	public FbbRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FbbRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setLayoutManager(LayoutManager layout) {
		// The parent call comes first, so the view already uses the manager when the field is
		// stored.
		super.setLayoutManager(layout);
		// GridLayoutManager extends LinearLayoutManager, so it is checked first
		if (layout instanceof GridLayoutManager) {
			gridManager = (GridLayoutManager) layout;
		} else if (layout instanceof StaggeredGridLayoutManager) {
			staggeredManager = (StaggeredGridLayoutManager) layout;
		} else if (layout instanceof LinearLayoutManager) {
			linearManager = (LinearLayoutManager) layout;
		}
	}

}
