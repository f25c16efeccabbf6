package com.beldanix.songs.lasthits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval milliseconds on the main thread while running is set. The owner
 * starts it by posting task and setting running, and stops it by removing task.
 */
public class BlinkTimer {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable task;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}
