/*
 * Sorts map entries by how many items each list holds, largest first.
 */
package io.evdezo.clipper

import java.util.Comparator

class GamesEntryComparator : Comparator<Map.Entry<*, List<Trending.Item>>> {
  override fun compare(a: Map.Entry<*, List<Trending.Item>>, b: Map.Entry<*, List<Trending.Item>>) = compareValues(b.value.size, a.value.size)
}
