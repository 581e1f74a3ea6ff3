/*
 * Orders moments by score, highest first, by swapping the compareValues arguments.
 */
package io.evdezo.clipper

import java.util.Comparator

class MomentScoreComparator : Comparator<Trending.Moment> {
  override fun compare(a: Trending.Moment, b: Trending.Moment) = compareValues(b.score, a.score)
}
