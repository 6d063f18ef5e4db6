package com.elrivik.boilerplate.base;

import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.boilerplate.util.Utils;

/**
 * Dialog fragment base for the pickers and image tools. A subclass inflates rootView in
 * createView() and runs its set-up from loadData(), calling setupViews() and the other hooks in
 * the order it needs; the base class does not call them itself.
 */
public abstract class BaseFragment extends DialogFragment {

	protected View rootView;

	protected abstract View createView(LayoutInflater inflater, ViewGroup container);

	protected abstract void loadData();

	protected abstract void setupViews();

	protected void onViewCreatedHook() {
	}

	protected void onDataReadyHook() {
	}

	protected void setupButtons() {
	}

	/**
	 * True once the fragment has left its activity or the activity is finishing; late callbacks
	 * (icon loads, downloads) check it before touching views.
	 */
	public boolean isActivityGone() {
		// !isAdded() also covers a fragment removed while its activity still lives.
		return getActivity() == null || getActivity().isFinishing() || !isAdded();
	}

	public void dismissFragment() {
		// Plain dismiss(): the transaction is committed without allowing state loss.
		dismiss();
	}

	public int getDialogTheme() {
		return getTheme();
	}

	public void logMessage(String message) {
		// The tag is the runtime subclass name, so each log line shows which dialog wrote it.
		Utils.logEvent(getClass().getSimpleName(), new String[] { message });
	}
}
