/*
 * Applies a resolved stream URL to the service and schedules the next retry. A usable URL replaces
 * the current item's source when it differs and reports success. Otherwise a usable fallback URL
 * is applied instead, the retry count rises and the error delay is used. In both cases the service
 * state is reset, a retry is scheduled while the count is under the network-dependent limit, and
 * the lookup is marked done.
 */
package com.mivorio.dev86290.app235905;

final class ServiceUrlListener implements UrlListener {

    final AudioService service;

    ServiceUrlListener(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onUrlResolved(String resolvedUrl, String fallbackUrl) {
        long retryDelay;
        boolean fastNetwork = NetworkChecker.isFastNetwork(service);
        if (fastNetwork) {
            retryDelay = AudioService.RETRY_DELAY_FAST;
        } else {
            retryDelay = AudioService.RETRY_DELAY_SLOW;
        }
        // The success delay is raised to at least 10000, so a configured 5000 becomes 10000.
        if (retryDelay < 10000) {
            retryDelay = 10000;
        }
        // Null, empty and "unspecified" in any letter case all count as no URL, and the fallback
        // URL goes through the same test.
        if (resolvedUrl == null || "".equals(resolvedUrl) || "unspecified".equalsIgnoreCase(resolvedUrl)) {
            if (fallbackUrl != null && !"".equals(fallbackUrl) && !"unspecified".equalsIgnoreCase(fallbackUrl)) {
                if (service.currentItem == null || !fallbackUrl.equals(service.currentItem.getUri())) {
                    AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
                    builder.source = fallbackUrl;
                    service.currentItem = builder.build();
                    service.setPlayer(service.createPlayer());
                    service.refreshItem();
                }
            }
            service.retryCount += 1;
            if (fastNetwork) {
                retryDelay = AudioService.ERROR_DELAY_FAST;
            } else {
                retryDelay = AudioService.ERROR_DELAY_SLOW;
            }
            // The error delay is capped at 60000 rather than raised to a minimum, so 90000 becomes
            // 60000.
            if (retryDelay > 60000) {
                retryDelay = 60000;
            }
        } else {
            if (service.currentItem == null || !resolvedUrl.equals(service.currentItem.getUri())) {
                AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
                builder.source = resolvedUrl;
                service.currentItem = builder.build();
                service.setPlayer(service.createPlayer());
                service.refreshItem();
            }
            service.onUrlResolved();
        }
        service.resetState();
        int maxRetries = fastNetwork ? AudioService.MAX_RETRIES_FAST : AudioService.MAX_RETRIES_SLOW;
        if (service.retryCount < maxRetries) {
            service.scheduleRetry(service.currentItem.getUri(), retryDelay);
        }
        service.onUrlLookupDone();
    }
}
