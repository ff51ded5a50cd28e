package com.mivorio.dev86290.app235905;

/**
 * Held by AdManager for an ad network; no network is configured in this build, so it stays empty.
 */
final class AdNetworkState {
}
