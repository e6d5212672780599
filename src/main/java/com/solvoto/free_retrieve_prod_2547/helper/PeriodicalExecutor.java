/*
 * Runs a task repeatedly on the main thread. A wrapper runs the task and then reposts itself after
 * the interval in milliseconds. startUpdates runs the first pass at once on the calling thread,
 * and stopUpdates removes the pending repost.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import android.os.Handler;
import android.os.Looper;

public class PeriodicalExecutor {

    private static final int DEFAULT_INTERVAL = 1000;

    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable;
    private int interval = DEFAULT_INTERVAL;

    public PeriodicalExecutor(final Runnable run, final int interval) {
        this.interval = interval;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                run.run();
                // PeriodicalExecutor.this.interval is read on each pass, so the delay comes from
                // the field, not a value captured when the object was built.
                handler.postDelayed(this, PeriodicalExecutor.this.interval);
            }
        };
    }

    public PeriodicalExecutor(final Runnable run) {
        this(run, DEFAULT_INTERVAL);
    }

    public synchronized void startUpdates() {
        // The first pass runs synchronously on the caller's thread; later passes run on the main
        // looper.
        this.runnable.run();
    }

    public synchronized void stopUpdates() {
        handler.removeCallbacks(this.runnable);
    }
}
