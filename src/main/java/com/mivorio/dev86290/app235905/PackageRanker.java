/*
 * Ranks package entries by how often and how recently their packages appear in a usage history.
 * rank zeroes every score, maps items by package name, then walks the history from its last entry
 * back. Each matching event adds its weight times a factor that starts at 1 and shrinks by 5%
 * after each match; unmatched events leave the factor as it is. The list is then sorted by
 * PackageScore's natural order.
 */
package com.mivorio.dev86290.app235905;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PackageRanker
  implements RankingComparator
{
  final RankingOwner owner;
  private final Map packageWeights;
  
  PackageRanker(RankingOwner owner)
  {
    this.owner = owner;
    this.packageWeights = new HashMap();
  }
  
  @Override
  public void rank(List items, List history)
  {
    this.packageWeights.clear();
    int i = 0;
    int n = items.size();
    for (; i != n; i++) {
      ((PackageScore)items.get(i)).score = 0.0F;
    }
    i = 0;
    n = items.size();
    while (i != n)
    {
      PackageScore item = (PackageScore)items.get(i);
      // With two items for the same package, the later one replaces the earlier in the map, so
      // only the later one is scored.
      this.packageWeights.put(item.resolveInfo.activityInfo.packageName, item);
      i++;
    }
    float recencyWeight = 1.0F;
    for (i = history.size() - 1; i >= 0; i--)
    {
      UsageEvent event = (UsageEvent)history.get(i);
      PackageScore item = (PackageScore)this.packageWeights.get(event.component.getPackageName());
      if (item != null)
      {
        // Example: three matching events of weight 1 at the end of the history add 1 + 0.95 +
        // 0.9025 = 2.8525.
        item.score += event.weight * recencyWeight;
        recencyWeight = 0.95F * recencyWeight;
      }
    }
    Collections.sort(items);
  }
}
