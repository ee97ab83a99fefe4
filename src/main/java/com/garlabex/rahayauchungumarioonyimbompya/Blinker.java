package com.garlabex.rahayauchungumarioonyimbompya;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
final class Blinker
{
    /**
     * Half a second, so start() runs the task first 500 ms after it is called and then every 500
     * ms.
     */
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // The tick reposts itself, so the task keeps running until stop() removes the pending
            // post.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    Blinker(Runnable task)
    {
        this.task = task;
    }

    /**
     * Starts the runs, half a second from now; does nothing while already running. Call on the main thread.
     */
    void start()
    {
        // The flag keeps a second start from posting a second tick, which would double the rate.
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    /**
     * Stops the runs. Call on the main thread.
     */
    void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
