/*
 * Holds one PackageRanker, built with this owner, in a final field.
 */
package com.mivorio.dev86290.app235905;

/**
 * Owns the PackageRanker that callers rank their items with.
 */
final class RankingOwner {

    final RankingComparator ranker = new PackageRanker(this);
}
