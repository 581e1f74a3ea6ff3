package io.evdezo.clipper.picker

import kotlin.comparisons.compareValues

import org.json.JSONObject

class MomentsCardDubLastComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // The arguments are swapped, so ascending order puts objects for which isDub is
        // false first.
        return compareValues(if (!MomentsCard.isDub(b)) 1 else 0, if (!MomentsCard.isDub(a)) 1 else 0)
    }
}
