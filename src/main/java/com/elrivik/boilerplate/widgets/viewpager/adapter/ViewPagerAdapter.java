/*
 * Keeps a per-position array of BaseViewFragment objects registered through putFragment, and
 * offers named operations that each look up one position and call a single hook on the fragment
 * there. Positions outside the array or with no registered fragment are ignored, so callers such
 * as FbbViewPager can pass neighbours of the current page without range checks.
 */
package com.elrivik.boilerplate.widgets.viewpager.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elrivik.boilerplate.base.BaseViewFragment;
import com.elrivik.boilerplate.widgets.viewpager.FbbViewPager;

abstract public class ViewPagerAdapter extends FragmentPagerAdapter {

	FbbViewPager pager;

	/**
	 * Sized lazily to the adapter's count and reset to null by notifyDataSetChanged(), so it is
	 * rebuilt after the count changes.
	 */
	protected BaseViewFragment[] fragments = null;

	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * The index must lie in 0 to getCount() - 1, otherwise the array store throws; registrations
	 * are lost on notifyDataSetChanged and must be put again.
	 */
	public void putFragment(int index, BaseViewFragment fragment) {
		if (this.fragments == null) {
			this.fragments = new BaseViewFragment[getCount()];
		}
		this.fragments[index] = fragment;
	}

	public void setViewPager(FbbViewPager pager) {
		this.pager = pager;
	}

	@Override
	public void notifyDataSetChanged() {
		this.fragments = null;
		super.notifyDataSetChanged();
	}

	public void resumeFragment(int index) {
		BaseViewFragment fragment = getFragment(index);
		if (fragment != null) {
			fragment.onFirstVisibleHook();
		}
	}

	public void pauseFragment(int index) {
		BaseViewFragment fragment = getFragment(index);
		if (fragment != null) {
			fragment.onEnterHook();
		}
	}

	public void releaseFragment(int index) {
		BaseViewFragment fragment = getFragment(index);
		if (fragment != null) {
			fragment.onExitHook();
		}
	}

	public void prepareFragment(int index) {
		BaseViewFragment fragment = getFragment(index);
		if (fragment != null) {
			fragment.onHiddenHook();
		}
	}

	public void preloadFragment(int index) {
		BaseViewFragment fragment = getFragment(index);
		if (fragment != null) {
			fragment.onDetachedHook();
		}
	}
	
	/**
	 * Calls the same hook as prepareFragment, here on the page that was selected before.
	 */
	public void stopFragment(int index) {
		BaseViewFragment fragment = getFragment(index);
		if (fragment != null) {
			fragment.onHiddenHook();
		}
	}

	public BaseViewFragment getFragment(int index) {
		if (this.fragments == null) {
			this.fragments = new BaseViewFragment[getCount()];
		}
		// With a count of 4, indexes -1 and 4 both return null.
		if (index < this.fragments.length && index >= 0) {
			return this.fragments[index];
		} else {
			return null;
		}
	}

}
