/*
 * Wraps a ThreadPoolExecutor. submit wraps each job in a Worker that is at once the Runnable, the
 * caller's Future and the job's JobContext. Cancelling only sets a flag and calls the job's cancel
 * listener, so a running job must poll isCancelled or register a listener to stop early, and a job
 * cancelled before it starts never runs. Either way the Worker records the result, wakes get and
 * waitDone, and then calls the FutureListener.
 */
package com.galdador.muse.util;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on a small pool of background threads. A job can watch its context for cancellation;
 * the listener of a submitted job hears when it is done, cancelled or not.
 */
public class ThreadPool {
    private static final String TAG = "Gallery/ThreadPool";
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 10; // seconds

    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();

        void setCancelListener(CancelListener listener);
    }

    public interface CancelListener {
        void onCancel();
    }

    private final Executor mExecutor;

    public ThreadPool() {
        // With an unbounded queue, the executor keeps to its 4 core threads and queues any further
        // jobs.
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private CancelListener mCancelListener;
        /**
         * Volatile so the job's thread sees a cancel made on another thread without taking the
         * lock.
         */
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            if (!mIsCancelled) {
                try {
                    // An exception is logged and the result stays null, so get returns null.
                    result = mJob.run(this);
                } catch (Throwable ex) {
                    Log.w(TAG, "Exception in running a job", ex);
                }
            }
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            // Called on the pool thread after the result is published and the lock is released.
            if (mListener != null) mListener.onFutureDone(this);
        }

        @Override
        public void cancel() {
            CancelListener listener;
            synchronized (this) {
                if (mIsCancelled) return;
                mIsCancelled = true;
                // The listener is read under the lock but called outside it, so onCancel can take
                // its own locks without holding this one.
                listener = mCancelListener;
            }
            if (listener != null) listener.onCancel();
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized void setCancelListener(CancelListener listener) {
            mCancelListener = listener;
            // A listener set after a cancel is called at once, so a late registration still hears
            // of it.
            if (mIsCancelled && listener != null) listener.onCancel();
        }

        @Override
        public synchronized T get() {
            waitDone();
            return mResult;
        }

        @Override
        public synchronized void waitDone() {
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // Interrupts are logged and the wait goes on, so get returns only after run
                    // has finished.
                    Log.w(TAG, "ignore exception", ex);
                }
            }
        }
    }
}
