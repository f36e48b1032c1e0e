package com.dorvano.the.nature.healing;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
public class BlinkTimer {
    /**
     * The first tick comes one interval after start(), never at once.
     */
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Each run posts the next one, so ticks go on until stop() removes the pending
                // post.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Starting again restarts the interval, so repeated starts do not speed the ticks up.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
