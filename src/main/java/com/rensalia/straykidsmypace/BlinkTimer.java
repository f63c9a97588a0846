/*
 * Repeats a caller's Runnable on the main looper: start() queues the loop once, each run of the
 * loop queues the next run before calling the tick, and stop() clears the flag and removes any
 * queued run.
 */
package com.rensalia.straykidsmypace;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped; the first tick comes after 500 ms.
 */
public final class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Guards start() only; stop() clears it, so a later start() queues the loop again.
     */
    private boolean running;

    // The next tick is queued before this one runs, so a tick that calls stop() ends the timer.
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, INTERVAL_MS);
            tick.run();
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Does nothing while already running. */
    public void start() {
        if (running) return;
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
