/*
 * Holds the state for rerunning a task every delayMillis (500 by default); RepeatRunnable reads
 * task, handler, repeater and the delay from here. With a null task, repeater stays null. The
 * Handler binds to the constructing thread's Looper.
 */
package com.mivorio.dev86290.app235905;

import android.os.Handler;

public final class DelayedRepeater {
    int delayMillis;
    Runnable repeater;
    boolean running;
    Handler handler;
    Runnable task;

    public DelayedRepeater(final Runnable task) {
        super();
        this.delayMillis = 500;
        this.repeater = null;
        this.task = null;
        if (task != null) {
            this.task = task;
            this.repeater = new RepeatRunnable(this);
        }
        this.handler = new Handler();
    }
}
