// Stands in for the Google Analytics SDK v3 exception reporter (shipped as "s"); it reports nothing and
// hands each uncaught exception on to the handler it replaced.
package com.google.analytics.tracking.android;

import android.content.Context;

public class s implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler original;

    public s(bn tracker, v serviceManager, Thread.UncaughtExceptionHandler original, Context context) {
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (original != null) {
            original.uncaughtException(thread, throwable);
        }
    }
}
