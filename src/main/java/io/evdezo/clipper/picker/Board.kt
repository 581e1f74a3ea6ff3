package io.evdezo.clipper.picker

import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * One preview board: [count] frames laid out [cols]×[rows] per sheet, a tile of [tileW]×[tileH].
 * Sheets come from [urls] (storyboard images), or, when [hls] is set, one frame per sheet grabbed
 * with ffmpeg at [times] (or every [interval] s). [cost] weighs how dear a sheet is to fill.
 */
class Board(
    val id: String,
    val tileW: Int,
    val tileH: Int,
    val cols: Int,
    val rows: Int,
    val count: Int,
    val interval: Double,
    val urls: List<String>,
    val times: DoubleArray? = null,
    val hls: Hls? = null,
    val cost: Int = 1,
) {
    val perSheet get() = cols * rows
    val sheets get() = (count + perSheet - 1) / perSheet
    /** Seconds between two frames. */
    val step: Double get() = when {
        interval > 0 -> interval
        times != null && times.size > 1 -> (times.last() - times.first()) / (times.size - 1)
        else -> 1.0
    }
    /** Seconds one sheet covers. */
    val sheetSpan get() = step * perSheet
    /** Memory-cache key per sheet, minted by the storyboard. */
    val keys = arrayOfNulls<String>(sheets)

    /** Time of frame (or one-frame sheet) [i]. */
    fun time(i: Int): Double = times?.getOrNull(i) ?: (i * interval)

    /** The frame showing [t]: the last one at or before it, -1 before the first. */
    fun frameAt(t: Double): Int {
        if (count <= 0) return -1
        val ts = times ?: return if (t < 0) -1 else min(count - 1, (t / step).toInt())
        if (ts.isEmpty() || t < ts[0] - 0.001) return -1
        var lo = 0; var hi = min(count, ts.size) - 1
        while (lo < hi) { val m = (lo + hi + 1) ushr 1; if (ts[m] <= t + 0.001) lo = m else hi = m - 1 }
        return lo
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("tileW", tileW).put("tileH", tileH).put("cols", cols).put("rows", rows)
        .put("count", count).put("interval", interval).put("urls", JSONArray(urls)).put("cost", cost)
        .apply {
            times?.let { t -> put("times", JSONArray().also { a -> t.forEach { a.put(it) } }) }
            hls?.let { put("hls", it.toJson()) }
        }

    companion object {
        fun fromJson(o: JSONObject): Board {
            val u = o.getJSONArray("urls")
            return Board(o.getString("id"), o.getInt("tileW"), o.getInt("tileH"), o.getInt("cols"),
                o.getInt("rows"), o.getInt("count"), o.getDouble("interval"), List(u.length()) { u.getString(it) },
                o.optJSONArray("times")?.let { a -> DoubleArray(a.length()) { a.getDouble(it) } },
                o.optJSONObject("hls")?.let { Hls.fromJson(it) }, o.optInt("cost", 1))
        }
    }
}
