/*
 * Wraps the given runnable in one that reposts itself through a main-looper handler, so every tick
 * runs on the main thread.
 */
package com.peldarex.laguanak;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable again every interval ms while running is set. The caller starts it by posting
 * runnable on handler and setting running, and stops it by removing the callbacks and clearing
 * running.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public boolean running;
    public int interval = 500;

    public Blinker(final Runnable r) {
        runnable = new Runnable() {
            @Override
            public void run() {
                r.run();
                // A tick already posted still runs once after running is cleared, but it posts no
                // further one.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
