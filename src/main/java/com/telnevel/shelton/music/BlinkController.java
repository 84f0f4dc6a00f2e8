/*
 * Repeats a toggle on a main-thread style Handler. Each run re-posts itself after intervalMillis
 * for as long as running is true.
 */
package com.telnevel.shelton.music;

import android.os.Handler;

/**
 * Runs a toggle every intervalMillis while running is set. The caller posts runnable once and
 * sets running; stop() ends the chain.
 */
public class BlinkController {
    /**
     * Handler() binds to the constructing thread's Looper, so the controller must be built on a
     * thread that has one.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable runnable;

    public BlinkController(final Runnable toggle) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Clearing running alone ends the chain at the next tick. stop() also removes the
                // pending post so no tick runs at all.
                if (running) {
                    toggle.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
