/*
 * Breaks ties left by the wrapped comparator by audio codec, putting objects whose acodec starts
 * with mp4a ahead of the rest.
 */
package io.evdezo.clipper.picker

import kotlin.comparisons.compareValues

import org.json.JSONObject

class MomentsCardMp4aFirstComparator internal constructor(private val base: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        var result = base.compare(a, b)
        if (result == 0) {
            // Arguments are swapped, so the mp4a side, which scores 1, sorts first in ascending
            // order.
            result = compareValues(
                if (b.optString("acodec").startsWith("mp4a")) 1 else 0,
                if (a.optString("acodec").startsWith("mp4a")) 1 else 0,
            )
        }
        return result
    }
}
