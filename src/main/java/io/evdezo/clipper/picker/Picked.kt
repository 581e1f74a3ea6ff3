/*
 * Immutable pair of start and end, compared by value.
 */
package io.evdezo.clipper.picker

data class Picked(
        val start: Double,
        val end: Double,
    )
