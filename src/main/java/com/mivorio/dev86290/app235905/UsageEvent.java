/*
 * Immutable pairing of a component and a weight, used as one entry of the history list that
 * RankingComparator.rank takes.
 */
package com.mivorio.dev86290.app235905;

import android.content.ComponentName;

/**
 * One use of a component in the history, with the weight it adds to its package's score.
 */
final class UsageEvent {

    final ComponentName component;

    final float weight;

    UsageEvent(ComponentName component, float weight) {
        this.component = component;
        this.weight = weight;
    }
}
