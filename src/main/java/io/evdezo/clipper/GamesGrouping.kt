/*
 * A Kotlin Grouping that keys each trending item by its game field.
 */
package io.evdezo.clipper

class GamesGrouping(private val src: Iterable<Trending.Item>) : kotlin.collections.Grouping<Trending.Item, Any> {
  override fun sourceIterator() = src.iterator()
  override fun keyOf(e: Trending.Item) = e.game
}
