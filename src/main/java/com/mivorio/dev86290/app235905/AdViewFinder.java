/*
 * Looks up a view by its id within the tree under a given root.
 */
package com.mivorio.dev86290.app235905;

import android.view.View;

final class AdViewFinder {
    /**
     * The view with the given id at or under root, or null.
     */
    static View findView(View root, int id) {
        return root.findViewById(id);
    }
}
