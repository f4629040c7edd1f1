package com.bratevik.model;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a callback on the main thread after a delay, or repeatedly at a fixed rate. Each timer owns
 * its own single-thread executor.
 */
public class SBTimer {

    private static Handler sMainHandler;

    private Callbacks mCallbacks;
    private ScheduledExecutorService mService;
    private ScheduledFuture<?> mServiceHandle;

    //region // Static Methods
    public static void setMainHandler(Handler mainHandler) {
        sMainHandler = mainHandler;
    }
    //endregion

    //region // Life Cycle
    public SBTimer(long delay, TimeUnit unit, Callbacks callbacks) {
        super();

        mCallbacks = callbacks;
        mService = Executors.newSingleThreadScheduledExecutor();
        // The delay keeps its unit, so 500 ms runs after 500 ms. The executor is shut down at
        // once: the scheduled run still happens, and the thread ends after it.
        mServiceHandle = mService.schedule(new Runnable() {
            public void run() {
                SBTimer.this.fire();
            }
        }, delay, unit);
        mService.shutdown();
    }

    public SBTimer(long initialDelay, long period, TimeUnit unit, Callbacks callbacks) {
        super();

        mCallbacks = callbacks;
        mService = Executors.newSingleThreadScheduledExecutor();
        // The delay and the period keep their unit, so a period under one second stays as given.
        mServiceHandle = mService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                SBTimer.this.fire();
            }
        }, initialDelay, period, unit);
    }

    @SuppressWarnings("unused")
    public void cancel() {
        mServiceHandle.cancel(false);
        // Ends the executor's thread, which a pending or repeating run would keep alive.
        mService.shutdownNow();
        // Clearing the handle makes fire skip callbacks that were already posted but have not yet
        // run.
        mServiceHandle = null;
        mService = null;
    }
    //endregion

    //region // Helper Methods
    private void fire() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mServiceHandle != null)
                //noinspection ConstantConditions
                mCallbacks.onTimerFired(this);
        }
        else {
            // The executor thread is not the main thread, so this is the usual path, and it
            // requires setMainHandler to have been called.
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mServiceHandle != null)
                        //noinspection ConstantConditions
                        mCallbacks.onTimerFired(SBTimer.this);
                }
            });
        }
    }
    //endregion

    //region // Interface
    public interface Callbacks {
        void onTimerFired(SBTimer timer);
    }
    //endregion
}
