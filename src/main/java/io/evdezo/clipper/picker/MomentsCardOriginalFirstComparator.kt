/*
 * Breaks ties left by the wrapped comparator so that objects whose format_note contains
 * "original", in any letter case, come before the others.
 */
package io.evdezo.clipper.picker

import kotlin.comparisons.compareValues

import org.json.JSONObject

class MomentsCardOriginalFirstComparator internal constructor(private val base: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        var result = base.compare(a, b)
        if (result == 0) {
            // Arguments are swapped, so the side that scores 1 sorts first.
            result = compareValues(
                if (b.optString("format_note").contains("original", ignoreCase = true)) 1 else 0,
                if (a.optString("format_note").contains("original", ignoreCase = true)) 1 else 0,
            )
        }
        return result
    }
}
