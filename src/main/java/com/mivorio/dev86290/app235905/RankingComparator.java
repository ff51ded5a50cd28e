/*
 * Contract for ranking: an implementation reorders the given items in place and returns nothing.
 */
package com.mivorio.dev86290.app235905;

import java.util.List;

/**
 * Orders a list of PackageScore items in place by a list of UsageEvent history, oldest first.
 */
interface RankingComparator {

    void rank(List items, List history);
}
