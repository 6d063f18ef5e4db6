package com.elrivik.boilerplate.widgets.viewpager.adapter;

import android.support.v4.app.k;
import android.support.v4.app.o;

import com.elrivik.boilerplate.base.BaseViewFragment;
import com.elrivik.boilerplate.widgets.viewpager.FbbViewPager;

abstract public class ViewPagerAdapter extends o {

	FbbViewPager pager;

	/**
	 * Sized lazily to the adapter's count and reset to null by c(), so it is rebuilt after the
	 * count changes.
	 */
	protected BaseViewFragment[] fragments = null;

	public ViewPagerAdapter(k fm) {
		super(fm);
	}

	public void putFragment(int index, BaseViewFragment fragment) {
		if (this.fragments == null) {
			this.fragments = new BaseViewFragment[a()];
		}
		// An index outside the array's length throws.
		this.fragments[index] = fragment;
	}

	public void setViewPager(FbbViewPager pager) {
		this.pager = pager;
	}

	@Override
	public void c() {
		// The cache is dropped before the superclass call so the next lookup allocates an array of
		// the new size.
		this.fragments = null;
		super.c();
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
	
	public void stopFragment(int index) {
		BaseViewFragment fragment = getFragment(index);
		if (fragment != null) {
			fragment.onVisibleHook();
		}
	}

	public BaseViewFragment getFragment(int index) {
		if (this.fragments == null) {
			this.fragments = new BaseViewFragment[a()];
		}
		// Negative or too-large indexes return null instead of throwing.
		if (index < this.fragments.length && index >= 0) {
			return this.fragments[index];
		} else {
			return null;
		}
	}

}
