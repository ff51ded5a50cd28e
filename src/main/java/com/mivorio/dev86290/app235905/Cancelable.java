/*
 * A single-method contract for cancelling work, optionally interrupting it while running.
 */
package com.mivorio.dev86290.app235905;

public interface Cancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}
