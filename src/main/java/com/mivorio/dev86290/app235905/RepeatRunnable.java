/*
 * Runs the owner's task, then reposts the owner's repeater after delayMillis. The loop continues
 * while task is non-null and stops at the next run once task is null.
 */
package com.mivorio.dev86290.app235905;

final class RepeatRunnable implements Runnable {
    final DelayedRepeater owner;

    RepeatRunnable(final DelayedRepeater owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.task != null) {
            this.owner.task.run();
            this.owner.handler.postDelayed(this.owner.repeater, this.owner.delayMillis);
        }
    }
}
