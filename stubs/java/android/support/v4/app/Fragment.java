/*
 * Stand-in for the support library's android.support.v4.app.Fragment: a piece of UI with its own
 * lifecycle, hosted by a FragmentActivity. Its FragmentManager moves it through the states below
 * (attach, create, view, activity created, start, resume and back down) in step with the activity
 * or, for a child fragment, with its parent fragment; the on...() callbacks are the overridable
 * hooks. Fragments held by this one live in getChildFragmentManager().
 */
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;

    // Set while the fragment belongs to a FragmentManager.
    FragmentActivity mHost;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    int mContainerId;
    String mTag;
    boolean mAdded;
    boolean mDetached;

    ViewGroup mContainer;
    View mView;

    Bundle mArguments;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return mHost;
    }

    public final Resources getResources() {
        return requireHost().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * The FragmentManager this fragment is added to, or null.
     */
    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    /**
     * The FragmentManager for fragments placed inside this one; its fragments follow this one's
     * state.
     */
    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(this);
            mChildFragmentManager.dispatchStateChange(mState);
        }
        return mChildFragmentManager;
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final boolean isAdded() {
        return mHost != null && mAdded;
    }

    public View getView() {
        return mView;
    }

    /**
     * FragmentPagerAdapter marks its current page with this and setUserVisibleHint. Hooks for a
     * fragment to follow its page: no fragment here has options menu items to show or hide.
     */
    public void setMenuVisibility(boolean menuVisible) {
    }

    /**
     * Stores nothing in this stub; the support library keeps the hint, which getUserVisibleHint
     * returns.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    /**
     * The inflater handed to onCreateView; the host activity's by default.
     */
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return requireHost().getLayoutInflater();
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    /**
     * Never called in this stub: FragmentActivity passes no activity results on, while the support
     * library routes each result to the fragment that asked.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called with every permission result that reaches the host activity; a fragment tells its own
     * requests apart by their request code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    private FragmentActivity requireHost() {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return mHost;
    }

    // Steps run by the FragmentManager; each one moves the state and hands on to the children.

    void performAttach(FragmentActivity host) {
        mHost = host;
        onAttach(host);
    }

    /**
     * No check that an override calls super here, unlike the support library, which throws
     * SuperNotCalledException.
     */
    void performCreate() {
        onCreate(null);
        mState = CREATED;
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchStateChange(CREATED);
        }
    }

    void performActivityCreated() {
        onActivityCreated(null);
        mState = ACTIVITY_CREATED;
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchStateChange(ACTIVITY_CREATED);
        }
    }

    void performStart() {
        onStart();
        mState = STARTED;
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchStateChange(STARTED);
        }
    }

    void performResume() {
        onResume();
        mState = RESUMED;
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchStateChange(RESUMED);
        }
    }

    void performPause() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchStateChange(STARTED);
        }
        mState = STARTED;
        onPause();
    }

    void performStop() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchStateChange(ACTIVITY_CREATED);
        }
        mState = ACTIVITY_CREATED;
        onStop();
    }

    void performDestroyView() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchStateChange(CREATED);
        }
        mState = CREATED;
        onDestroyView();
    }

    void performDestroy() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchStateChange(INITIALIZING);
        }
        mState = INITIALIZING;
        onDestroy();
        onDetach();
        mHost = null;
        mChildFragmentManager = null;
    }

    void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
