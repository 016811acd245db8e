package com.calvetix.elisa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every {@link #INTERVAL_MS} ms between start() and stop(). The
 * screens use it to blink the elapsed time while paused.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    /**
     * A Handler on the main looper runs every tick on the main thread, whichever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Each tick posts the next one, so ticking goes on until stop() removes the pending
            // post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking at once. Calling it while already running does nothing, so the tick is never
     * posted twice.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        // Drops the pending tick; stop() before start() does nothing.
        handler.removeCallbacks(loop);
    }
}
