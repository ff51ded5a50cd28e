/*
 * Pairs a ResolveInfo with a mutable score that starts at 0, so sorting a list orders it by score.
 */
package com.mivorio.dev86290.app235905;

import android.content.pm.ResolveInfo;

/**
 * An item to rank: what it resolves to and its score; the highest score sorts first.
 */
final class PackageScore implements Comparable<PackageScore> {

    final ResolveInfo resolveInfo;

    float score;

    PackageScore(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    @Override
    public int compareTo(PackageScore other) {
        // The arguments are reversed, so scores 0.2 and 0.9 sort with 0.9 first.
        return Float.compare(other.score, this.score);
    }
}
