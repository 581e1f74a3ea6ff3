/*
 * Holds an HLS segment timeline: the rendition URL, each segment's start in seconds and its URI
 * line. load fetches and parses the playlist, toJson and fromJson round-trip the same three
 * fields, and seg maps a time to a segment index.
 */
package io.evdezo.clipper.picker

import org.json.JSONArray
import org.json.JSONObject

class Hls(val base: String, val starts: DoubleArray, val names: List<String>) {
    /**
     * Per-segment durations are not kept, so the last segment is taken as 10 seconds long.
     */
    val end: Double get() = if (starts.isEmpty()) 0.0 else starts.last() + 10.0

    // Binary search for the last segment whose start is at or before t.
    fun seg(t: Double): Int {
        var lo = 0; var hi = starts.size - 1
        // The upper midpoint guarantees progress. For starts [0,10,20], t=15 gives 1, and t below
        // 0 gives 0; an empty array also returns 0.
        while (lo < hi) { val m = (lo + hi + 1) ushr 1; if (starts[m] <= t) lo = m else hi = m - 1 }
        return lo
    }

    // Base URL + segment map only.
    fun toJson(): JSONObject = JSONObject()
        .put("base", base)
        .put("starts", JSONArray().also { a -> starts.forEach { a.put(it) } })
        .put("names", JSONArray(names))

    companion object {
        fun fromJson(o: JSONObject): Hls {
            val base = o.getString("base")
            val s = o.getJSONArray("starts")
            val starts = DoubleArray(s.length()) { s.getDouble(it) }
            val n = o.getJSONArray("names")
            return Hls(base, starts, List(n.length()) { n.getString(it) })
        }

        fun load(base: String, rendition: String = "160p30"): Hls? {
            // Any fetch failure yields null.
            val body = try { Storyboard.get("$base/$rendition/index-dvr.m3u8") } catch (e: Exception) { return null }
            val s = ArrayList<Double>(); val n = ArrayList<String>()
            var t = 0.0; var d = 0.0
            for (raw in body.lineSequence()) {
                val l = raw.trim()
                when {
                    // The duration applies to the next URI line and falls back to 10.0 when
                    // unparsable.
                    l.startsWith("#EXTINF:") -> d = l.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 10.0
                    // Each start is the sum of the earlier durations, so durations 10, 10, 4 give
                    // starts 0, 10, 20.
                    l.isNotEmpty() && !l.startsWith("#") -> { s.add(t); n.add(l); t += d }
                }
            }
            return if (n.isEmpty()) null else Hls("$base/$rendition", s.toDoubleArray(), n)
        }
    }
}
