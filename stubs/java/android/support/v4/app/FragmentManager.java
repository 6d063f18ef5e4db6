/*
 * Stand-in for the support library's android.support.v4.app.FragmentManager: keeps the fragments
 * of one FragmentActivity (or, as a child manager, of one parent fragment), runs the
 * FragmentTransactions committed to it (add, replace, remove, attach, detach), and moves every
 * fragment through its lifecycle in step with the host: a fragment added later catches up to the
 * host's state, a detached one keeps its instance but loses its view, a removed one is destroyed.
 * A fragment with a container id gets its view added to that container (looked up in the
 * activity, or in the parent fragment's view); one without (a DialogFragment) shows its view
 * itself.
 */
package android.support.v4.app;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {

    private final FragmentActivity mActivity;
    private final Fragment mParent;

    final ArrayList<Fragment> mAdded = new ArrayList<>();
    final ArrayList<Fragment> mActive = new ArrayList<>();
    private final ArrayList<Runnable> mPendingActions = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mCurState = Fragment.INITIALIZING;
    private boolean mExecuting;

    private final Runnable mExecCommit = new Runnable() {
        @Override
        public void run() {
            execPendingActions();
        }
    };

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
        mParent = null;
    }

    FragmentManager(Fragment parent) {
        mActivity = null;
        mParent = parent;
    }

    FragmentActivity getHost() {
        return mParent != null ? mParent.mHost : mActivity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (tag.equals(f.mTag)) {
                return f;
            }
        }
        for (int i = mActive.size() - 1; i >= 0; i--) {
            Fragment f = mActive.get(i);
            if (tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    // Transactions

    int commit(FragmentTransaction transaction) {
        // Unlike the support library, which throws IllegalStateException when commit() (but not
        // commitAllowingStateLoss()) is called after the activity has saved its instance state,
        // this stub queues every commit with no state-loss check.
        final FragmentTransaction committed = transaction;
        enqueueAction(new Runnable() {
            @Override
            public void run() {
                executeTransaction(committed);
            }
        });
        return -1;
    }

    void commitNow(FragmentTransaction transaction) {
        if (mExecuting) {
            throw new IllegalStateException("FragmentManager is already executing transactions");
        }
        mExecuting = true;
        try {
            executeTransaction(transaction);
        } finally {
            mExecuting = false;
        }
    }

    private void enqueueAction(Runnable action) {
        synchronized (mPendingActions) {
            mPendingActions.add(action);
            if (mPendingActions.size() == 1) {
                mHandler.post(mExecCommit);
            }
        }
    }

    void execPendingActions() {
        if (mExecuting) {
            throw new IllegalStateException("Recursive entry to executePendingTransactions");
        }
        while (true) {
            ArrayList<Runnable> actions;
            synchronized (mPendingActions) {
                if (mPendingActions.isEmpty()) {
                    break;
                }
                actions = new ArrayList<>(mPendingActions);
                mPendingActions.clear();
                mHandler.removeCallbacks(mExecCommit);
            }
            mExecuting = true;
            try {
                for (Runnable action : actions) {
                    action.run();
                }
            } finally {
                mExecuting = false;
            }
        }
    }

    private void executeTransaction(FragmentTransaction transaction) {
        for (FragmentTransaction.Op op : transaction.mOps) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    addFragment(f);
                    break;
                case FragmentTransaction.OP_REPLACE:
                    for (int i = mAdded.size() - 1; i >= 0; i--) {
                        Fragment old = mAdded.get(i);
                        if (old != f && old.mContainerId == f.mContainerId) {
                            removeFragment(old);
                        }
                    }
                    if (!mAdded.contains(f)) {
                        addFragment(f);
                    }
                    break;
                case FragmentTransaction.OP_REMOVE:
                    removeFragment(f);
                    break;
                case FragmentTransaction.OP_DETACH:
                    detachFragment(f);
                    break;
                case FragmentTransaction.OP_ATTACH:
                    attachFragment(f);
                    break;
            }
        }
    }

    private void addFragment(Fragment f) {
        if (mAdded.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        if (!mActive.contains(f)) {
            mActive.add(f);
        }
        f.mFragmentManager = this;
        if (!f.mDetached) {
            mAdded.add(f);
            f.mAdded = true;
        }
        moveToState(f, mCurState);
    }

    private void removeFragment(Fragment f) {
        if (!mActive.contains(f)) {
            return;
        }
        mAdded.remove(f);
        f.mAdded = false;
        moveToState(f, Fragment.INITIALIZING);
        mActive.remove(f);
        f.mFragmentManager = null;
        f.mContainerId = 0;
        f.mTag = null;
        f.mDetached = false;
    }

    private void detachFragment(Fragment f) {
        if (f.mDetached) {
            return;
        }
        f.mDetached = true;
        mAdded.remove(f);
        f.mAdded = false;
        moveToState(f, Math.min(mCurState, Fragment.CREATED));
    }

    private void attachFragment(Fragment f) {
        if (!f.mDetached) {
            return;
        }
        f.mDetached = false;
        if (!mAdded.contains(f)) {
            mAdded.add(f);
            f.mAdded = true;
        }
        moveToState(f, mCurState);
    }

    // Lifecycle

    /**
     * Moves this manager, and each of its fragments as far as it may go, to the given state.
     */
    void dispatchStateChange(int state) {
        if (state == Fragment.INITIALIZING && !mPendingActions.isEmpty() && !mExecuting) {
            execPendingActions();
        }
        mCurState = state;
        for (Fragment f : new ArrayList<>(mActive)) {
            moveToState(f, state);
        }
    }

    /**
     * In this stub every added fragment, and through it each of its child fragments, gets every
     * permission result that reaches the activity; the support library instead delivers a result
     * only to the fragment whose own requestPermissions call asked for it.
     */
    void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            f.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void moveToState(Fragment f, int newState) {
        if ((!f.mAdded || f.mDetached) && newState > Fragment.CREATED) {
            newState = Fragment.CREATED;
        }
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.performAttach(getHost());
                    f.performCreate();
                    break;
                case Fragment.CREATED:
                    createView(f);
                    f.performActivityCreated();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.performStart();
                    break;
                case Fragment.STARTED:
                    f.performResume();
                    break;
            }
        }
        while (f.mState > newState) {
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.performPause();
                    break;
                case Fragment.STARTED:
                    f.performStop();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.performDestroyView();
                    if (f.mView != null && f.mContainer != null) {
                        f.mContainer.removeView(f.mView);
                    }
                    f.mContainer = null;
                    f.mView = null;
                    break;
                case Fragment.CREATED:
                    f.performDestroy();
                    break;
            }
        }
    }

    private void createView(Fragment f) {
        ViewGroup container = null;
        if (f.mContainerId != 0) {
            View found;
            if (mParent != null) {
                found = mParent.mView == null ? null : mParent.mView.findViewById(f.mContainerId);
            } else {
                found = mActivity.findViewById(f.mContainerId);
            }
            if (!(found instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(f.mContainerId) + " for fragment " + f);
            }
            container = (ViewGroup) found;
        }
        f.mContainer = container;
        // The stub always passes null as the saved state to the inflater hook, onCreateView and
        // onViewCreated. The support library passes the fragment's saved state when the activity
        // is recreated, and this stub never keeps any.
        LayoutInflater inflater = f.onGetLayoutInflater(null);
        f.mView = f.onCreateView(inflater, container, null);
        if (f.mView != null) {
            if (container != null) {
                container.addView(f.mView);
            }
            f.onViewCreated(f.mView, null);
        }
    }
}
