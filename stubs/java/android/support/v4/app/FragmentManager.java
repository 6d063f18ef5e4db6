/*
 * Stand-in for the support library's android.support.v4.app.FragmentManager: keeps the fragments
 * of one FragmentActivity (or, as a child manager, of one parent fragment), runs the
 * FragmentTransactions committed to it (add, replace, remove, attach, detach) and its back stack,
 * and moves every fragment through its lifecycle in step with the host: a fragment added later
 * catches up to the host's state, a detached one keeps its instance but loses its view, a removed
 * one is destroyed (or, while a back stack entry holds it, only loses its view). A fragment with a
 * container id gets its view added to that container (looked up in the activity, or in the parent
 * fragment's view); one without (a DialogFragment) shows its view itself.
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
    private final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final ArrayList<Runnable> mPendingActions = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mCurState = Fragment.INITIALIZING;
    private boolean mExecuting;
    private int mNextBackStackId;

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

    /**
     * Undoes the last transaction put on the back stack, when the pending actions run.
     */
    public void popBackStack() {
        enqueueAction(new Runnable() {
            @Override
            public void run() {
                popBackStackState();
            }
        });
    }

    /**
     * Runs the pending actions, then pops the back stack at once; false if it was empty.
     */
    boolean popBackStackImmediate() {
        execPendingActions();
        mExecuting = true;
        try {
            return popBackStackState();
        } finally {
            mExecuting = false;
        }
    }

    // Transactions

    int commit(FragmentTransaction transaction) {
        final FragmentTransaction committed = transaction;
        enqueueAction(new Runnable() {
            @Override
            public void run() {
                executeTransaction(committed);
            }
        });
        return transaction.mAddToBackStack ? mNextBackStackId++ : -1;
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

    boolean execPendingActions() {
        if (mExecuting) {
            throw new IllegalStateException("Recursive entry to executePendingTransactions");
        }
        boolean didSomething = false;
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
            didSomething = true;
        }
        return didSomething;
    }

    private void executeTransaction(FragmentTransaction transaction) {
        if (transaction.mAddToBackStack) {
            transaction.bumpBackStackNesting(1);
        }
        for (FragmentTransaction.Op op : transaction.mOps) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    addFragment(f);
                    break;
                case FragmentTransaction.OP_REPLACE:
                    op.removed = new ArrayList<>();
                    for (int i = mAdded.size() - 1; i >= 0; i--) {
                        Fragment old = mAdded.get(i);
                        if (old != f && old.mContainerId == f.mContainerId) {
                            op.removed.add(old);
                            if (transaction.mAddToBackStack) {
                                old.mBackStackNesting++;
                            }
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
        if (transaction.mAddToBackStack) {
            mBackStack.add(transaction);
        }
    }

    private boolean popBackStackState() {
        if (mBackStack.isEmpty()) {
            return false;
        }
        FragmentTransaction transaction = mBackStack.remove(mBackStack.size() - 1);
        transaction.bumpBackStackNesting(-1);
        for (int i = transaction.mOps.size() - 1; i >= 0; i--) {
            FragmentTransaction.Op op = transaction.mOps.get(i);
            Fragment f = op.fragment;
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    removeFragment(f);
                    break;
                case FragmentTransaction.OP_REPLACE:
                    removeFragment(f);
                    for (int j = op.removed.size() - 1; j >= 0; j--) {
                        addFragment(op.removed.get(j));
                    }
                    break;
                case FragmentTransaction.OP_REMOVE:
                    addFragment(f);
                    break;
                case FragmentTransaction.OP_DETACH:
                    attachFragment(f);
                    break;
                case FragmentTransaction.OP_ATTACH:
                    detachFragment(f);
                    break;
            }
        }
        return true;
    }

    private void addFragment(Fragment f) {
        if (mAdded.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        if (!mActive.contains(f)) {
            mActive.add(f);
        }
        f.mFragmentManager = this;
        f.mParentFragment = mParent;
        f.mRemoving = false;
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
        boolean inactive = f.mBackStackNesting <= 0;
        mAdded.remove(f);
        f.mAdded = false;
        f.mRemoving = true;
        moveToState(f, inactive ? Fragment.INITIALIZING : Math.min(mCurState, Fragment.CREATED));
        if (inactive) {
            mActive.remove(f);
            f.mFragmentManager = null;
            f.mParentFragment = null;
            f.mContainerId = 0;
            f.mTag = null;
            f.mRemoving = false;
            f.mDetached = false;
        }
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
