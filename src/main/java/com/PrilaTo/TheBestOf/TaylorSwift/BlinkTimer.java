/*
 * The tick runs the task and reposts itself 500 ms later, so the task runs at once on start and
 * then on every interval until stop removes the pending tick.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start and stop. */
final class BlinkTimer {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Removing first keeps a second start from running two chains of ticks.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
