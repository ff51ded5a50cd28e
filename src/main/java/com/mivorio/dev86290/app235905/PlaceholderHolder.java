/*
 * Holds the single Placeholder instance, created when this class first loads.
 */
package com.mivorio.dev86290.app235905;

final class PlaceholderHolder {

    public static final Placeholder instance = new Placeholder();
}
