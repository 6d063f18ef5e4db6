package com.elrivik.boilerplate.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder base: subclasses look up their views and wire them in these two hooks, usually from their
 * constructor.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

	public BaseViewHolder(View itemView) {
		// RecyclerView.ViewHolder rejects a null itemView with IllegalArgumentException.
		super(itemView);
	}

	protected abstract void bindData();

	protected abstract void clearData();
}
