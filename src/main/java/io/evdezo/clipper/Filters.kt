package io.evdezo.clipper

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import java.util.Locale

/**
 * Filter presets. Each is a 4×5 color matrix (Android's 20-float row-major layout),
 * built by composing primitives. The same matrix feeds the live preview
 * (ColorMatrixColorFilter) and the FFmpeg export graph (colorchannelmixer).
 */
object Filters {
    class F(val id: String, val name: String, val m: FloatArray) {
    }

    private val IDENTITY = floatArrayOf(1f,0f,0f,0f,0f, 0f,1f,0f,0f,0f, 0f,0f,1f,0f,0f, 0f,0f,0f,1f,0f)

    // Apply `a` first, then `b` (a∘b).
    fun then(a: FloatArray, b: FloatArray): FloatArray {
        val r = FloatArray(20)
        for (i in 0 until 4) for (j in 0 until 4) {
            // The 4×4 part of the result is b·a, so `a` acts on the pixel first.
            var s = 0f; for (k in 0 until 4) s += b[i*5 + k] * a[k*5 + j]
            r[i*5 + j] = s
        }
        for (i in 0 until 4) {   // translation
            var s = b[i*5 + 4]
            // The translation is b's linear part applied to a's offset, plus b's own offset.
            for (k in 0 until 4) s += b[i*5 + k] * a[k*5 + 4]
            r[i*5 + 4] = s
        }
        return r
    }
    /**
     * At least one matrix is required, because reduce throws on an empty list.
     */
    private fun chain(vararg ms: FloatArray): FloatArray = ms.reduce { acc, m -> then(acc, m) }

    private fun rgb(rr: Float, rg: Float, rb: Float, ro: Float, gr: Float, gg: Float, gb: Float, go: Float,
                    br: Float, bg: Float, bb: Float, bo: Float): FloatArray =
        floatArrayOf(rr,rg,rb,0f,ro, gr,gg,gb,0f,go, br,bg,bb,0f,bo, 0f,0f,0f,1f,0f)

    private fun sat(s: Float): FloatArray {                       // 0 = grayscale, 1 = identity
        // These weights sum to 1, so gray pixels are unchanged at any saturation.
        val (lr, lg, lb) = Triple(0.213f, 0.715f, 0.072f)
        return rgb(lr * (1 - s) + s, lg * (1 - s), lb * (1 - s), 0f,
                   lr * (1 - s), lg * (1 - s) + s, lb * (1 - s), 0f,
                   lr * (1 - s), lg * (1 - s), lb * (1 - s) + s, 0f)
    }
    private fun contrast(c: Float): FloatArray {                  // pivot at mid-gray
        // For c=1.08, o=-10.24, so an input of 128 maps to 128·1.08-10.24=128.
        val o = (1 - c) * 128f
        return rgb(c,0f,0f,o, 0f,c,0f,o, 0f,0f,c,o)
    }
    private fun gain(r: Float, g: Float, b: Float, ro: Float = 0f, go: Float = 0f, bo: Float = 0f): FloatArray =
        rgb(r,0f,0f,ro, 0f,g,0f,go, 0f,0f,b,bo)

    private val SEPIA = rgb(0.393f,0.769f,0.189f,0f, 0.349f,0.686f,0.168f,0f, 0.272f,0.534f,0.131f,0f)

    /**
     * t=0 yields identity and t=1 yields m. Values in between blend linearly.
     */
    private fun mix(m: FloatArray, t: Float): FloatArray =
        FloatArray(20) { IDENTITY[it] + (m[it] - IDENTITY[it]) * t }

    // Order and composition of the primitives matter.
    val ALL: List<F> = listOf(
        F("vivid", "Vivid", chain(sat(1.45f), contrast(1.08f))),
        F("warm", "Warm", gain(1.08f, 1.00f, 0.86f, 10f, 3f, -4f)),
        F("cool", "Cool", gain(0.90f, 1.00f, 1.10f, -6f, 3f, 12f)),
        F("bw", "B&W", chain(sat(0f), contrast(1.12f))),
        F("vintage", "Vintage", chain(mix(SEPIA, 0.6f), contrast(0.86f), gain(1f, 1f, 1f, 14f, 8f, -2f))),
        F("punch", "Punch", chain(contrast(1.30f), sat(1.2f))),
        F("fade", "Fade", chain(sat(0.80f), contrast(0.78f), gain(1f, 1f, 1f, 6f, 6f, 10f))),
        // Teal & orange grade: boosted red, lifted blue offset, then a slight saturation boost.
        F("cinematic", "Cinematic", chain(
            rgb(1.18f, -0.05f, -0.03f, -12f, -0.02f, 1.04f, 0f, -2f, -0.08f, 0f, 0.86f, 34f),
            sat(1.1f)))
    )

    fun byId(id: String): F? = ALL.firstOrNull { it.id == id }
    fun name(id: String): String =
        byId(id)?.name ?: id.replace('_', ' ').replaceFirstChar { it.uppercase() }

    /** id + intensity ∈ [0,1] → blended matrix (identity at 0), null for an unknown id. */
    fun matrix(id: String, amt: Float): FloatArray? {
        val m = byId(id)?.m ?: return null
        return mix(m, amt.coerceIn(0f, 1f))
    }

    /** The composed matrix for every active filter layer at `t`, null if none. */
    fun at(layers: List<Layer>, t: Double): FloatArray? {
        var acc: FloatArray? = null
        for (l in layers) {
            // Windows are half-open, so a layer ending at t is not applied at t. Layers compose in
            // list order.
            if (!(l.kind == "filter" && t >= l.s && t < l.e)) continue
            val m = matrix(l.text, l.amt) ?: continue
            acc = if (acc == null) m else then(acc, m)
        }
        return acc
    }

    fun colorFilter(m: FloatArray): ColorMatrixColorFilter = ColorMatrixColorFilter(ColorMatrix(m))

    /**
     * Render-time FFmpeg graph for the filter layers: the trimmed range is split at every
     * layer boundary, and each sub-segment with an active matrix becomes an `rgba`
     * `colorchannelmixer` gated to its `[start,end)` window (the last one open-ended).
     * Offsets are scaled from 0..255 to 0..1. Returns the chain body `[`inp`]…[`out`]`,
     * or null when no filter overlaps the trimmed range.
     */
    fun graph(layers: List<Layer>, trimS: Double, len: Double, inp: String, out: String): String? {
        val active = layers.filter { l -> l.kind == "filter" && byId(l.text) != null && l.e > trimS && l.s < trimS + len }
        if (active.isEmpty()) return null
        // Boundaries include 0 and len and are clamped into the trimmed range, so sub-segments
        // tile [0,len] with no gaps.
        val bs = (active.flatMap { listOf(it.s - trimS, it.e - trimS) } + listOf(0.0, len))
            .map { it.coerceIn(0.0, len) }.distinct().sorted()
        // Locale.US keeps a '.' decimal separator, since a comma would break the filter graph
        // syntax.
        val f6: (Float) -> String = { String.format(java.util.Locale.US, "%.6f", it) }
        val f3: (Double) -> String = { String.format(java.util.Locale.US, "%.3f", it) }
        val parts = ArrayList<String>()
        for (i in 0 until bs.size - 1) {
            // Each sub-segment is sampled at its midpoint, mapped back to source time, so boundary
            // instants never pick the wrong layers. Pieces under 1 ms are dropped because their
            // three-decimal gate bounds could coincide.
            val a = bs[i]; val b = bs[i + 1]; if (b - a < 1e-3) continue; val mid = trimS + (a + b) / 2
            val m = at(active, mid) ?: continue       // composed matrix at this sub-segment
            // ColorMatrix offsets are on a 0..255 scale, but colorchannelmixer expects 0..1. For
            // example, an offset of 10 becomes 0.039216.
            val mix = listOf(
                "rr" to m[0], "rg" to m[1], "rb" to m[2], "ra" to m[4] / 255f,
                "gr" to m[5], "gg" to m[6], "gb" to m[7], "ga" to m[9] / 255f,
                "br" to m[10], "bg" to m[11], "bb" to m[12], "ba" to m[14] / 255f
            ).joinToString(":") { "${it.first}=${f6(it.second)}" }
            // The final window has no upper bound, so a frame at exactly the trimmed end still
            // gets filtered.
            val isLast = i == bs.size - 2
            val gate = "gte(t,${f3(a)})*" + (if (isLast) "1" else "lt(t,${f3(b)})")
            parts.add("colorchannelmixer=$mix:enable='$gate'")
        }
        // This is reached when every sub-segment was skipped.
        if (parts.isEmpty()) return null
        return "[$inp]format=rgba,${parts.joinToString(",")},format=yuv420p[$out]"
    }
}
