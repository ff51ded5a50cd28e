/*
 * Static entry points that screens call at each lifecycle step, plus a fallback-ad lookup for a
 * given layout. Each lifecycle method routes to one of three checks, which read each static ad
 * object into a local when it is set and do nothing further. attach runs the slot check, then
 * builds a new AdManager and passes it the layout, so that instance becomes the host of any
 * adapter chosen. All ad state lives in static fields, so every AdManager instance and every
 * screen shares the same adapters and fallback counter.
 */
package com.mivorio.dev86290.app235905;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager implements AdViewHandler {

    private static final boolean loggingEnabled = false;

    private static final boolean testMode = false;

    private static AdWrapper adWrapper;

    private static ConfigStore configStore;

    private static AdRequest adRequest;

    /**
     * Created lazily by loadFallbackAd and reused by later calls, since the field is static.
     */
    private static LeadBoltAdapter leadBoltAdapter;

    private static AdNetworkAdapter networkAdapter;

    private static AdNetworkState networkState;

    private static int bannerIndex = -1;
    private static int interstitialIndex = -1;
    private static int videoIndex = -1;
    private static int offerIndex = 0;
    private static int nativeIndex = -1;
    private static int iconIndex = -1;
    private static int splashIndex = -1;
    private static int popupIndex = -1;
    private static int exitIndex = -1;
    private static int leadIndex = -1;
    private static int wallIndex = -1;
    private static int boostIndex = -1;
    private static int pushIndex = -1;
    private static int listIndex = -1;

    private static boolean lastResultFlag = false;

    private static AdSlot adSlot;

    /**
     * Starts at 0 and rises by one at the start of each loadFallbackAd call with a non-null view,
     * and nothing resets it, so the first call scans from 1, the second from 2, and so on.
     */
    private static int fallbackIndex;

    /**
     * Evaluates to 7, because loggingEnabled is false and this becomes Math.max(0, 7).
     */
    private static final int maxFallbackIndex = Math.max(loggingEnabled ? 1 : 0, 7);

    static void checkAdSlots() {
        if (adSlot != null) {
            final AdSlot mSlot = adSlot;
        }
        if (configStore != null) {
            final ConfigStore mStore = configStore;
        }
        if (adRequest != null) {
            final AdRequest mRequest = adRequest;
        }
        if (leadBoltAdapter != null) {
            final LeadBoltAdapter mLeadBolt = leadBoltAdapter;
        }
        if (adWrapper != null) {
            final AdWrapper mWrapper = adWrapper;
        }
        if (networkAdapter != null) {
            final AdNetworkAdapter mAdapter = networkAdapter;
        }
        if (networkState != null) {
            final AdNetworkState mState = networkState;
        }
    }

    static void checkAdStates() {
        if (adSlot != null) {
            final AdSlot mSlot = adSlot;
        }
        if (configStore != null) {
            final ConfigStore mStore = configStore;
        }
        if (adRequest != null) {
            final AdRequest mRequest = adRequest;
        }
        if (leadBoltAdapter != null) {
            final LeadBoltAdapter mLeadBolt = leadBoltAdapter;
        }
        if (adWrapper != null) {
            final AdWrapper mWrapper = adWrapper;
        }
        if (networkAdapter != null) {
            final AdNetworkAdapter mAdapter = networkAdapter;
        }
        if (networkState != null) {
            final AdNetworkState mState = networkState;
        }
    }

    static void checkAdHandlers() {
        if (adSlot != null) {
            final AdSlot mSlot = adSlot;
        }
        if (configStore != null) {
            final ConfigStore mStore = configStore;
        }
        if (adRequest != null) {
            final AdRequest mRequest = adRequest;
        }
        if (leadBoltAdapter != null) {
            final LeadBoltAdapter mLeadBolt = leadBoltAdapter;
        }
        if (adWrapper != null) {
            final AdWrapper mWrapper = adWrapper;
        }
        if (networkAdapter != null) {
            final AdNetworkAdapter mAdapter = networkAdapter;
        }
        if (networkState != null) {
            final AdNetworkState mState = networkState;
        }
    }

    /**
     * Each screen's lifecycle runs through these; they look over the held ad objects, of which
     * this build configures none.
     */
    static void onCreate(Activity activity) {
        checkAdSlots();
    }

    static void attach(Activity activity, LinearLayout layout) {
        checkAdSlots();
        // The new instance serves as host for any adapter loadFallbackAd picks; a null layout
        // makes that call do nothing.
        new AdManager().loadFallbackAd(layout);
    }

    static void start() {
        checkAdHandlers();
    }

    static void onStart() {
        checkAdHandlers();
    }

    static void resume(Activity activity) {
        checkAdStates();
    }

    static void onResume(Activity activity) {
        checkAdStates();
    }

    static void pause() {
        checkAdStates();
    }

    static void suspend() {
        checkAdStates();
    }

    static void onPause() {
        checkAdStates();
    }

    static void pauseAdView() {
        checkAdStates();
    }

    static void stop() {
        checkAdHandlers();
    }

    static void onStop() {
        checkAdHandlers();
    }

    static void onBackPressed(Activity activity) {
        checkAdHandlers();
    }

    /**
     * Scans indices from fallbackIndex up to maxFallbackIndex for an adapter, marks the one found
     * as visible with this as its host, and then hands it the view found under the given root by
     * the adapter's layout id.
     */
    @Override
    public final void loadFallbackAd(View view) {
        if (view != null) {
            fallbackIndex += 1;
            SlideInBanner adAdapter = null;

            // Walk the remaining network indices; only LeadBolt can be chosen here.
            int checkIndex = fallbackIndex;
            while (checkIndex <= maxFallbackIndex) {
                // With loggingEnabled false this test holds at every index, so each pass only
                // advances checkIndex; a first call scans 1 through 7 and leaves adAdapter null,
                // and once fallbackIndex passes 7 the loop body does not run.
                if (!loggingEnabled || checkIndex != -1) {
                    checkIndex++;
                    continue;
                }
                if (leadBoltAdapter == null) {
                    leadBoltAdapter = new LeadBoltAdapter();
                }
                adAdapter = leadBoltAdapter;
                break;
            }

            if (adAdapter != null) {
                adAdapter.host = this;
                adAdapter.visible = true;
            }
            if (adAdapter != null) {
                // The adapter gets onViewInflated only when a view with its layout id exists under
                // the root.
                View adView = AdViewFinder.findView(view, adAdapter.getLayoutId());
                if (adView != null) {
                    adAdapter.onViewInflated(adView);
                }
            }
        }
    }
}
