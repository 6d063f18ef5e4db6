/*
 * Stand-in for the support library's android.support.v7.app.AppCompatActivity: a FragmentActivity
 * whose support action bar is the framework one. setSupportActionBar hands the Toolbar to
 * Activity.setActionBar (the app theme has no window action bar); getSupportActionBar wraps
 * getActionBar(), or is null when there is none.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar mSupportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        mSupportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        if (mSupportActionBar == null) {
            mSupportActionBar = new ActionBar(actionBar);
        }
        return mSupportActionBar;
    }
}
