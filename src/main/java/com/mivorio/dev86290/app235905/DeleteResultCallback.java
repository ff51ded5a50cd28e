/*
 * Receives the outcome of a background file delete.
 */
package com.mivorio.dev86290.app235905;

public interface DeleteResultCallback {

    /**
     * Called on the main thread with true when the file was deleted.
     */
    void onDeleteResult(boolean result);
}
