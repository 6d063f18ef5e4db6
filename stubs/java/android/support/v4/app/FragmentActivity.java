/*
 * Stand-in for the support library's android.support.v4.app.FragmentActivity: a framework
 * Activity that owns a support FragmentManager (getSupportFragmentManager) and drives its fragments'
 * lifecycle from its own: created in onCreate, views and onActivityCreated plus started in onStart,
 * resumed after onResume, then paused, stopped and destroyed with it. Permission results are
 * handed on to every added fragment.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {

    final FragmentManager mFragments = new FragmentManager(this);
    private boolean mCreated;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragments.dispatchStateChange(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Transactions committed in onCreate run now, so their fragments start with the activity.
        mFragments.execPendingActions();
        if (!mCreated) {
            mCreated = true;
            mFragments.dispatchStateChange(Fragment.ACTIVITY_CREATED);
        }
        mFragments.dispatchStateChange(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatchStateChange(Fragment.RESUMED);
        mFragments.execPendingActions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchStateChange(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatchStateChange(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatchStateChange(Fragment.INITIALIZING);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every added fragment, and its children, gets the result with the code unchanged; the
        // support library hands it only to the fragment that asked, with its own code.
        mFragments.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
