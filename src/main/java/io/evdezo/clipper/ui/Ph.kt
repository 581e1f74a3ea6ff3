package io.evdezo.clipper.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ReplacementSpan
import android.widget.ImageView
import io.evdezo.clipper.R

/**
 * Turns text glyphs into flat-icon drawables: [g] walks a display string once and swaps
 * each known glyph for a [Glyph] span.
 */
object Ph {

    /** Glyph → drawable mapping. Keys are tried in list order; the first one that matches
     *  at a given index wins. */
    private val GLYPHS: List<Pair<String, Int>> = listOf(
        "❚❚" to R.drawable.ph_pause_fill,
        "✓" to R.drawable.ph_check_bold,
        "✕" to R.drawable.ph_x_bold,
        "＋" to R.drawable.ph_plus_bold,
        "▶" to R.drawable.ph_play_fill,
        "◀" to R.drawable.ph_caret_left_bold,
        "↶" to R.drawable.ph_arrow_u_up_left_bold,
        "↷" to R.drawable.ph_arrow_u_up_right_bold,
        "✎" to R.drawable.ph_pencil_simple_bold,
        "ⓘ" to R.drawable.ph_info_bold,
        "↻" to R.drawable.ph_arrow_clockwise_bold,
        "▾" to R.drawable.ph_caret_down_bold,
        "▸" to R.drawable.ph_caret_right_bold,
        "›" to R.drawable.ph_caret_right_bold,
        "↗" to R.drawable.ph_arrow_up_right_bold,
        "←" to R.drawable.ph_arrow_left_bold,
        "⟵" to R.drawable.ph_arrow_left_bold,
        "⟶" to R.drawable.ph_arrow_right_bold,
        "⇅" to R.drawable.ph_arrows_down_up_bold,
        "♪" to R.drawable.ph_music_note_bold,
        "\uD83D\uDD12" to R.drawable.ph_lock_simple_bold,
        "\uD83D\uDD0E" to R.drawable.ph_magnifying_glass_bold,
        "\uD83D\uDD25" to R.drawable.ph_fire_bold,
        "◎" to R.drawable.ph_instagram_logo_bold,
        "◤" to R.drawable.ph_arrow_up_left_bold,
        "◥" to R.drawable.ph_arrow_up_right_bold,
        "◣" to R.drawable.ph_arrow_down_left_bold,
        "◢" to R.drawable.ph_arrow_down_right_bold,
    )

    /** Right-arrow glyph mapping; not part of the default [GLYPHS] set. */
    val ARROW: Pair<String, Int> = "→" to R.drawable.ph_arrow_right_bold

    /** Loads a mutated copy of [res], so tinting it never affects other users of the same
     *  resource; tinted with [color] when one is given. */
    fun drawable(c: Context, res: Int, color: Int? = null): Drawable =
        c.getDrawable(res)!!.mutate().apply { if (color != null) setTint(color) }

    /** A tinted icon ImageView for [res]. */
    fun view(c: Context, res: Int, color: Int): ImageView = ImageView(c).apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(color)
        scaleType = ImageView.ScaleType.FIT_CENTER
        // The icon takes pressed and selected states from its parent.
        isDuplicateParentStateEnabled = true
    }

    /**
     * Replaces every known glyph occurrence in [s] with a [Glyph] span drawing the
     * corresponding icon. [extra] mappings are checked before the [GLYPHS] defaults.
     * A null [s] returns "", an empty one is returned as is; unmatched text passes through.
     */
    fun g(c: Context, s: CharSequence?, vararg extra: Pair<String, Int>,
          scale: Float = 1.1f): CharSequence {
        // A null s yields "", while an empty s comes back as the same instance and is not copied.
        if (s.isNullOrEmpty()) return s ?: ""
        // Caller mappings go first, so at any index they override a default with the same or a
        // shorter key.
        val keys = if (extra.isEmpty()) GLYPHS else extra.toList() + GLYPHS
        var ssb: SpannableStringBuilder? = null
        var i = 0
        while (i < s.length) {
            val hit = keys.firstOrNull { s.startsWith(it.first, i) }
            if (hit == null) { i++; continue }
            // The builder is made only on the first match, so text with no known glyph is returned
            // as the same object, unwrapped.
            val out = ssb ?: SpannableStringBuilder(s).also { ssb = it }
            // Text that already holds a replacement span (for example, output of an earlier g
            // call) keeps that span, and i still moves past the key.
            val existing = out.getSpans(i, i + hit.first.length, ReplacementSpan::class.java)
            if (existing.isEmpty()) out.setSpan(Glyph(drawable(c, hit.second), scale), i, i + hit.first.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            i += hit.first.length
        }
        return ssb ?: s
    }

    /** A ReplacementSpan rendering an icon as a square Drawable sized from the text size,
     *  tinted to the span's paint color. */
    class Glyph(private val drawable: Drawable,
                private val scale: Float) : ReplacementSpan() {
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int,
                             fm: Paint.FontMetricsInt?): Int {
            // Filling fm with the paint's own metrics keeps the line height that of the text,
            // whatever the icon size.
            fm?.let { paint.getFontMetricsInt(it) }
            // With textSize 40 px and scale 1.1 the glyph is round(44.0) = 44 px wide.
            return Math.round(paint.textSize * scale) // span width = icon width
        }
        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                          top: Int, y: Int, bottom: Int, paint: Paint) {
            val s = Math.round(paint.textSize * scale)
            // Centre the icon vertically about 0.36 em above the baseline.
            val bx = Math.round(x)
            // With y = 100, textSize 40 and s = 44, by = round(100 - 14.4 - 22) = 64, so the icon
            // spans 64..108 and its centre sits 14 px above the baseline.
            val by = Math.round(y - paint.textSize * 0.36f - s / 2f)
            drawable.setBounds(bx, by, bx + s, by + s)
            // Tint is reapplied on every draw, so the icon follows colour changes of the
            // surrounding text.
            drawable.setTint(paint.color) // follow the span's paint color
            drawable.draw(canvas)
        }
    }
}
