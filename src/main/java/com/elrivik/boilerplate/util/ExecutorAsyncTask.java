package com.elrivik.boilerplate.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An AsyncTask that runs on the executor its subclass names, instead of the default serial one.
 */
public abstract class ExecutorAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * The shared executors the tasks choose from in getExecutor().
     */
    public static class ThreadPools {
        // Short tasks run side by side on the platform pool.
        public static final Executor taskExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
        // Longer work (downloads, file writes) runs one task at a time.
        public static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    }

    protected abstract Executor getExecutor();

    @SafeVarargs
    public final ExecutorAsyncTask<Params, Progress, Result> executeTask(Params... params) {
        // Must run on the UI thread; AsyncTask throws IllegalStateException when an instance is
        // started twice.
        executeOnExecutor(getExecutor(), params);
        return this;
    }

    public void cancelTask(boolean mayInterruptIfRunning) {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute.
        cancel(mayInterruptIfRunning);
    }
}
