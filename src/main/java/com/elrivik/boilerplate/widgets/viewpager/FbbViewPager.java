/*
 * Wraps ViewPager so that an IllegalArgumentException thrown while deciding whether to intercept a
 * touch is printed and treated as no interception. When given a ViewPagerAdapter, it links the
 * adapter back to this pager and adds a listener that drives the adapter's hooks on each page
 * selection.
 */
package com.elrivik.boilerplate.widgets.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elrivik.boilerplate.widgets.viewpager.adapter.ViewPagerAdapter;

public class FbbViewPager extends ViewPager {

	public FbbViewPager(Context context) {
		super(context);
		initialize();
	}

	public FbbViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public void initialize() {

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			return super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
		}
		return false;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof ViewPagerAdapter) {
			((ViewPagerAdapter) adapter).setViewPager(this);
			addOnPageChangeListener(new PageChangeListener());
		}
	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {

		int lastPosition = -1;

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (getAdapter() instanceof ViewPagerAdapter) {
				ViewPagerAdapter adapter = ((ViewPagerAdapter) getAdapter());
				// For position 3 this releases 1, pauses 2, resumes 3, prepares 4 and preloads 5;
				// positions outside the adapter, such as -1 at position 1, find no fragment and
				// are skipped.
				adapter.releaseFragment(position - 2);
				adapter.pauseFragment(position - 1);
				adapter.resumeFragment(position);
				adapter.prepareFragment(position + 1);
				adapter.preloadFragment(position + 2);
				// -1 marks that no page was selected yet, so the first selection stops nothing,
				// and reselecting the same page does not stop it.
				if (lastPosition != -1 && position!=lastPosition) {
					adapter.stopFragment(lastPosition);
				}
				
				lastPosition = position;
			}

		}
	}

}
