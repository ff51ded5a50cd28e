package com.mivorio.dev86290.app235905;

public final class Placeholder {

    private Placeholder() {
    }

    /**
     * Package-private so PlaceholderHolder can build the sole instance while the no-arg
     * constructor stays private.
     */
    Placeholder(byte unused) {
        this();
    }
}
