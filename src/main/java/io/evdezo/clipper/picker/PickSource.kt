/*
 * Immutable value describing a source to pick from, with optional JSON info.
 */
package io.evdezo.clipper.picker

import org.json.JSONObject

data class PickSource(
        val link: String,
        val live: Boolean,
        val liveStartEpoch: Long,
        val durationSec: Double,
        val info: JSONObject?,
    )
