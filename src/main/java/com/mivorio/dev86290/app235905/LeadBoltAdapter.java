/*
 * Ties both canShow and the inflated view's visibility to the inherited visible flag, and names
 * the layout and stub the banner inflates from.
 */
package com.mivorio.dev86290.app235905;

import android.view.View;

/**
 * The LeadBolt banner slot. It shows only once AdManager has chosen it (visible); its layout is
 * an empty frame, since this build carries no ad network SDK to fill it.
 */
final class LeadBoltAdapter extends SlideInBanner {

    @Override
    protected boolean canShow() {
        return visible;
    }

    @Override
    protected boolean onViewInflated(final View view) {
        // GONE rather than INVISIBLE, so a hidden slot takes no space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.leadbolt_banner;
    }

    @Override
    protected int getStubId() {
        return R.id.leadbolt_banner_stub;
    }
}
