/*
 * Runs doInBackground on a background executor and hands its result, or the exception it threw, to
 * onResult and the callback on the main thread. execute submits the task, run records the worker
 * thread and a running state, and cancel reads those volatile fields to decide whether to
 * interrupt before posting onCancelled. A task cancelled before run starts gets only
 * onCancelledBeforeRun, but deliverResult ignores the cancelled flag, so a task cancelled mid-run
 * still posts its result.
 */
package com.jrummyapps.bootanimations.tasks;

import android.os.Looper;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.util.BackgroundExecutor;

public abstract class BackgroundTask<Result> implements Runnable {

    /**
     * state stays 0 until run starts, so cancel never interrupts a task that has not begun or has
     * already finished.
     */
    private static final int STATE_RUNNING = 2;
    private static final int STATE_COMPLETED = 1;

    TaskCallback<Result> callback;
    private volatile boolean cancelled;
    private volatile int state;
    private volatile Thread worker;

    public BackgroundTask<Result> setCallback(TaskCallback<Result> callback) {
        this.callback = callback;
        return this;
    }

    public abstract Result doInBackground();

    public void onResult(Result result) {
    }

    public final void cancel(final boolean mayInterruptIfRunning) {
        cancelled = true;

        boolean wasInterrupted = false;

        // The interrupt targets the worker while doInBackground runs, and is skipped when the
        // worker is the main thread.
        if (mayInterruptIfRunning && state == STATE_RUNNING
                && worker != Looper.getMainLooper().getThread()) {
            worker.interrupt();
            wasInterrupted = true;
        }

        final boolean interrupted = wasInterrupted;
        AppContext.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                onCancelled(interrupted);
            }
        });
    }

    public final void cancelAndInterrupt() {
        cancel(true);
    }

    @SuppressWarnings("UnusedParameters")
    public void onCancelled(boolean wasInterrupted) {

    }

    public void onCancelledBeforeRun() {

    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void execute() {
        BackgroundExecutor.runInBackground(this);
    }

    @Override
    public void run() {

        // A task cancelled before it starts runs no doInBackground and delivers no result.
        if (cancelled) {
            onCancelledBeforeRun();
            return;
        }

        cancelled = false;
        worker = Thread.currentThread();
        state = STATE_RUNNING;
        Result data = null;
        Exception e = null;

        try {
            data = doInBackground();
        } catch (Exception exception) {
            if (callback != null) {
                e = exception;
            } else {
                throw exception;
            }
        }

        state = STATE_COMPLETED;
        deliverResult(data, e);
    }

    private void deliverResult(final Result data, final Exception e) {
        AppContext.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // onResult runs before the callback and receives null when doInBackground threw.
                onResult(data);
                if (callback != null) {
                    callback.onComplete(data, e);
                }
            }
        });
    }
}
