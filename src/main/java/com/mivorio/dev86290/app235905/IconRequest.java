/*
 * One queued icon lookup: the index to load and the callback to notify.
 */
package com.mivorio.dev86290.app235905;

final class IconRequest {

    public int iconIndex;

    public DrawableCallback callback;

    final IconLoader loader;

    IconRequest(IconLoader loader) {
        this.loader = loader;
    }
}
