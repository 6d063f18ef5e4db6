package com.elrivik.boilerplate.base;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

import com.elrivik.boilerplate.util.Utils;

/**
 * Activity base of the app's screens. Subclasses build their screen in initUi(), which calls the
 * hooks below in the order the subclass needs; the base class does not call them itself.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * One dialog per activity: showProgress() while it is shown only changes its texts.
	 */
	protected ProgressDialog progressDialog;

	protected abstract void initUi();

	protected abstract void loadData();

	protected abstract void onSaveStateHook();

	protected void onPreLoad() {
	}

	protected void onRestoreHook() {
	}

	public void logMessage(String message) {
		Utils.logEvent(getClass().getSimpleName(), new String[] { message });
	}

	/**
	 * Returns without showing anything once the activity is finishing.
	 */
	public void showProgress(String title, String message) {
		if (isFinishing()) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			// Not cancelable, so Back cannot close it; only dismissProgress() takes it down.
			progressDialog.setCancelable(false);
		}
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		// A call while the dialog is shown only swaps its texts, so repeated calls never stack
		// dialogs.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * A no-op when showProgress() was never called; the dialog object is kept for reuse.
	 */
	public void dismissProgress() {
		if (progressDialog == null) {
			return;
		}
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			// The window may already be gone when the activity is being destroyed.
			e.printStackTrace();
		}
	}
}
