/*
 * Repeats a given task every 500 ms on the main thread between start and stop; the running flag
 * keeps repeat starts from queuing a second loop.
 */
package com.callador.kicaumania;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval until stopped; the screens flip their time
 * label with it while playback is paused. start() while running and stop() while stopped do
 * nothing.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop posts itself again after each tick, and the first tick comes one interval
            // after start, not at once.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the posted loop ends it; a call from the main thread leaves no tick to run
        // afterwards.
        handler.removeCallbacks(loop);
    }
}
