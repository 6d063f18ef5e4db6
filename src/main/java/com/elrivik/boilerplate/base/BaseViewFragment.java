package com.elrivik.boilerplate.base;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.boilerplate.util.Utils;

/**
 * Fragment base for pages and panels. A subclass inflates rootView in createView() and, from its
 * onCreateView(), calls setUp(), which is the set-up entry where it runs loadData() and the
 * other set-up hooks it needs. The *Hook() methods with public access are called by
 * ViewPagerAdapter when the pager's selection moves.
 */
public abstract class BaseViewFragment extends Fragment {

	protected View rootView;

	protected abstract View createView(LayoutInflater inflater, ViewGroup container);

	protected abstract void loadData();

	protected void setUp() {
	}

	protected void onPreUpdate() {
	}

	protected void onPostUpdate() {
	}

	protected void onRefreshHook() {
	}

	protected void onCleanupHook() {
	}

	protected void setupButtons() {
	}

	protected void findHeaderViews() {
	}

	/**
	 * True when the fragment has handled the Back press itself.
	 */
	public boolean handleBackPress() {
		// Default false leaves the press to the caller.
		return false;
	}

	public void onFirstVisibleHook() {
		// By default these pager hooks only log the call.
		logMessage("onFirstVisibleHook");
	}

	public void onEnterHook() {
		logMessage("onEnterHook");
	}

	public void onExitHook() {
		logMessage("onExitHook");
	}

	public void onHiddenHook() {
		logMessage("onHiddenHook");
	}

	public void onDetachedHook() {
		logMessage("onDetachedHook");
	}

	public void onVisibleHook() {
		logMessage("onVisibleHook");
	}

	public boolean isDetachedFromActivity() {
		// Unlike BaseFragment.isActivityGone(), a finishing activity still counts as attached
		// here.
		return getActivity() == null || !isAdded();
	}

	public BaseActivity getBaseActivity() {
		// Throws ClassCastException under an activity that is not a BaseActivity; null when
		// detached.
		return (BaseActivity) getActivity();
	}

	public void logMessage(String message) {
		Utils.logEvent(getClass().getSimpleName(), new String[] { message });
	}
}
