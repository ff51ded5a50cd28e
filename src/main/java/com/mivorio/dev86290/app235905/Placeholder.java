package com.mivorio.dev86290.app235905;

public final class Placeholder {

    /**
     * Package-private so PlaceholderHolder can build the sole instance.
     */
    Placeholder() {
    }
}
