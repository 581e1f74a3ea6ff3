/*
 * Breaks ties left by the wrapped comparator by ascending audio bitrate, so lower bitrates sort
 * first.
 */
package io.evdezo.clipper.picker

import kotlin.comparisons.compareValues

import org.json.JSONObject

class MomentsCardAbrComparator internal constructor(private val base: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        var result = base.compare(a, b)
        if (result == 0) {
            // Uses tbr when abr is missing, and 0.0 when both are.
            result = compareValues(a.optDouble("abr", a.optDouble("tbr", 0.0)), b.optDouble("abr", b.optDouble("tbr", 0.0)))
        }
        return result
    }
}
