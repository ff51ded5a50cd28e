/*
 * Callback that receives the outcome of resolving a URL, together with a URL to fall back to.
 */
package com.mivorio.dev86290.app235905;

public interface UrlListener {

    /**
     * Receives the resolved URL (null, empty or "unspecified" on failure) and the URL to fall back
     * to.
     */
    void onUrlResolved(String resolvedUrl, String fallbackUrl);
}
