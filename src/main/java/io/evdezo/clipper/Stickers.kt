/*
 * Builds a sticker catalog and renders each entry to a Bitmap on demand. all() lists entries as S
 * records, and name() and bitmap() resolve an id back to a label and an image. Ids starting with
 * "c:" are drawn in code from TEXTS or SHAPES through draw(), and any other id is read as a PNG
 * file under the "stickers" assets folder. Rendered bitmaps are memoized in a shared cache, so
 * each id is drawn at most once per process unless concurrent callers race. Most renderers share
 * one layering order: an ink shadow offset by 8–10 px, then the colour fill, then an ink outline.
 */
package io.evdezo.clipper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

// Sticker catalog: procedurally drawn game-term stamps (GG, W, L, EZ, CLUTCH, HEADSHOT, …)
// and shapes, plus PNG emoji bundled in the "stickers" assets folder.
object Stickers {

    /**
     * The id is either "c:" plus a catalog key or an asset file name including ".png". all() sets
     * the group to "Game", "Shapes" or "Emoji".
     */
    class S(val id: String, val name: String, val group: String)

    // ── text sticker catalog ────────────────────────────────────
    private enum class ShapeStyle { PILL, BURST, OUTLINE } // burst = starburst, outline = type over a stacked ink outline
    /**
     * text() uses ink as the text colour for PILL and BURST. OUTLINE draws its text in fill over
     * ink strokes instead. tilt (degrees) applies to PILL and OUTLINE only, because BURST is
     * always drawn at -4°.
     */
    private class TextSticker(
        val key: String, val text: String, val name: String,
        val st: ShapeStyle, val fill: Int,
        val ink: Int = INK,
        val tilt: Float = 0f
    )

    /**
     * These hex literals exceed Int range, so they are Long, and toInt() keeps the ARGB bits as a
     * signed Int colour.
     */
    private const val INK = 0xFF0E_0F11.toInt()
    private const val WHITE = 0xFFFF_FFFF.toInt()
    private const val LIME = 0xFFC6_FF3D.toInt()
    private const val RED = 0xFFFF_5A4A.toInt()
    private const val BLUE = 0xFF7A_D7FF.toInt()
    private const val PINK = 0xFFFF_7AD1.toInt()
    private const val ORANGE = 0xFFFF_B35C.toInt()
    private const val YELLOW = 0xFFFF_E14A.toInt()
    private const val PURPLE = 0xFFB1_8CFF.toInt()

    /**
     * List order sets the picker order. Lookups use find, so the first entry with a given key
     * wins.
     */
    private val TEXTS = listOf(
        TextSticker("gg", "GG", "GG", ShapeStyle.PILL, LIME, tilt = -4f),
        TextSticker("w", "W", "W", ShapeStyle.OUTLINE, LIME, tilt = -6f),
        TextSticker("l", "L", "L", ShapeStyle.OUTLINE, RED, tilt = 5f),
        TextSticker("ez", "EZ", "EZ", ShapeStyle.PILL, BLUE, tilt = 4f),
        TextSticker("ace", "ACE", "Ace", ShapeStyle.BURST, YELLOW),
        TextSticker("clutch", "CLUTCH", "Clutch", ShapeStyle.OUTLINE, LIME, tilt = -5f),
        TextSticker("headshot", "HEADSHOT", "Headshot", ShapeStyle.PILL, RED, WHITE, tilt = -3f),
        TextSticker("pog", "POG", "Pog", ShapeStyle.BURST, PINK),
        TextSticker("rage", "RAGE", "Rage", ShapeStyle.BURST, RED, WHITE),
        TextSticker("noway", "NO WAY", "No way", ShapeStyle.OUTLINE, WHITE, tilt = -4f),
        TextSticker("1v4", "1v4", "1v4", ShapeStyle.PILL, ORANGE, tilt = -3f),
        TextSticker("letsgo", "LET'S GO", "Let's go", ShapeStyle.OUTLINE, LIME, tilt = -4f),
        TextSticker("sheesh", "SHEESH", "Sheesh", ShapeStyle.OUTLINE, BLUE, tilt = 4f),
        TextSticker("bruh", "BRUH", "Bruh", ShapeStyle.PILL, WHITE, tilt = 3f),
        TextSticker("omg", "OMG", "OMG", ShapeStyle.BURST, YELLOW),
        TextSticker("what", "WHAT?!", "What?!", ShapeStyle.OUTLINE, YELLOW, tilt = 5f),
        TextSticker("noob", "NOOB", "Noob", ShapeStyle.PILL, PINK, tilt = -3f),
        TextSticker("skill", "SKILL ISSUE", "Skill issue", ShapeStyle.PILL, WHITE, RED, tilt = 2f),
        TextSticker("victory", "VICTORY", "Victory", ShapeStyle.BURST, LIME),
    )

    /**
     * Each key here needs a matching branch in draw(). Otherwise draw() returns null and bitmap()
     * yields a blank image.
     */
    private val SHAPES: List<Pair<String, String>> = listOf(
        "arrow_r" to "Arrow right",
        "arrow_d" to "Arrow down",
        "ring_red" to "Red circle",
        "ring_lime" to "Lime circle",
        "crosshair" to "Crosshair",
        "x_red" to "Red X",
        "fire3" to "Fire x3",
        "crown" to "Crown",
        "bolt" to "Lightning",
    )

    // ── emoji assets ────────────────────────────────────────────
    private val PNG = mapOf(
        "n_clap" to "Clap", "n_cool" to "Cool", "n_fire2" to "Flame",
        "n_rofl" to "ROFL", "n_scream" to "Shook", "n_skull2" to "Dead", "n_sob" to "Teary",
        "f_clown_face" to "Clown", "f_exploding_head" to "Mind blown", "f_skull" to "Skull",
        "f_fire" to "Fire", "f_face_with_tears_of_joy" to "LOL",
    )

    /**
     * Output order is all Game entries, then Shapes, then the emoji PNGs sorted by file name. A
     * null from assets.list is treated as no emoji.
     */
    fun all(ctx: Context): List<S> {
        val out = ArrayList<S>()
        TEXTS.forEach { out.add(S("c:${it.key}", it.name, "Game")) }
        SHAPES.forEach { out.add(S("c:${it.first}", it.second, "Shapes")) }
        val png = (ctx.assets.list("stickers") ?: emptyArray())
            .filter { it.endsWith(".png") }.sorted()
        png.forEach { out.add(S(it, name(it), "Emoji")) }
        return out
    }

    /**
     * For "c:" ids it returns the catalog name. Otherwise it falls through and derives a label
     * from the asset file name.
     */
    fun name(id: String): String {
        if (id.startsWith("c:")) {
            val k = id.removePrefix("c:")
            TEXTS.find { it.key == k }?.let { return it.name }
            SHAPES.find { it.first == k }?.let { return it.second }
        }
        // The extension is stripped first, so "f_skull.png" matches the PNG map key "f_skull" and
        // gives "Skull".
        val k = id.substringBeforeLast('.')
        PNG[k]?.let { return it }
        // Unmapped names drop the text before the first underscore, turn underscores into spaces
        // and strip trailing digits. For example, "n_thumbs_up2.png" becomes "Thumbs up". Without
        // an underscore substringAfter returns the whole string, and "x_1.png" reduces to empty
        // and becomes "Sticker".
        val base = k.substringAfter('_')
        return base.replace('_', ' ').replace(Regex("\\d+$"), "")
            .trim().replaceFirstChar { it.uppercase() }.ifEmpty { "Sticker" }
    }

    /**
     * Entries are never removed, and every access is wrapped in synchronized(cache).
     */
    private val cache = HashMap<String, Bitmap>()

    /**
     * The lock is held only for the lookup and the store, and rendering runs outside it.
     * Concurrent first calls for one id can each draw, and the later store replaces the earlier
     * one.
     */
    fun bitmap(ctx: Context, id: String): Bitmap {
        synchronized(cache) { cache[id]?.let { return it } }
        // An unknown "c:" key, or an asset that fails to open or decode, falls back to an empty
        // transparent 300×300 bitmap. That fallback is cached like any other result.
        val b = (if (id.startsWith("c:")) draw(ctx, id.removePrefix("c:"))
        else {
            val decoded = try {
                ctx.assets.open("stickers/$id").use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) { null }
            // Decoded PNGs are scaled to exactly 300×300 whatever their aspect ratio.
            decoded?.let { Bitmap.createScaledBitmap(it, 300, 300, true) }
        }) ?: Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        synchronized(cache) { cache[id] = b }
        return b
    }

    // ── renderers ───────────────────────────────────────────────
    private fun font(ctx: Context) = ET.bold(ctx)

    /**
     * Text stickers are checked first, so a TEXTS key would shadow a shape key with the same name.
     */
    private fun draw(ctx: Context, key: String): Bitmap? {
        TEXTS.find { it.key == key }?.let { return text(ctx, it) }
        return when (key) {
            "arrow_r" -> arrow(RED, 0f)
            "arrow_d" -> arrow(LIME, 90f)
            "ring_red" -> ring(RED)
            "ring_lime" -> ring(LIME)
            "crosshair" -> crosshair()
            "x_red" -> xMark()
            "fire3" -> fireCombo(ctx)
            "crown" -> icon(ctx, R.drawable.ph_crown_fill, YELLOW, -8f)
            "bolt" -> icon(ctx, R.drawable.ph_lightning_fill, YELLOW, 6f)
            else -> null
        }
    }

    /// Fresh bitmap large enough for a `w`×`h` area rotated by `tilt`, plus padding;
    /// `f` draws on the centered, rotated canvas.
    private fun canvasFor(w: Int, h: Int, tilt: Float, f: (Canvas) -> Unit): Bitmap {
        // The bitmap is the bounding box of the rotated w×h area plus 8 px. For example, w=200,
        // h=100, tilt=-4 gives cos≈0.9976 and sin≈0.0698, so bw=206+8=214 and bh=113+8=121.
        val r = Math.toRadians(kotlin.math.abs(tilt).toDouble())
        val bw = (w * kotlin.math.cos(r) + h * kotlin.math.sin(r)).toInt() + 8
        val bh = (w * kotlin.math.sin(r) + h * kotlin.math.cos(r)).toInt() + 8
        val out = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        // The translations centre the w×h drawing area in the bitmap and rotate it about its own
        // centre, so f can draw in plain 0..w, 0..h coordinates.
        c.translate(bw / 2f, bh / 2f); c.rotate(tilt); c.translate(-w / 2f, -h / 2f)
        f(c)
        return out
    }

    private fun text(ctx: Context, t: TextSticker): Bitmap {
        // Shorter text gets larger type. "GG" is drawn at 190, "CLUTCH" (6 chars) at 140 and
        // "SKILL ISSUE" at 112.
        val size = when {
            t.text.length <= 2 -> 190f
            t.text.length <= 6 -> 140f
            else -> 112f
        }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; typeface = font(ctx); textSkewX = -0.12f
            textAlign = Paint.Align.CENTER
        }
        val textW = p.measureText(t.text)
        val fm = p.fontMetrics
        // The ascent is negative, so negating it gives a positive height, which is then scaled by
        // 0.72. Adding capH/2 to a centre y places the baseline so the letters sit roughly centred
        // vertically.
        val capH = -fm.ascent * 0.72f
        val sh = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK }
        // Paint(p) copies the size, typeface, skew and centre alignment, so the ink stroke lines
        // up exactly with the fill text.
        val stroke = Paint(p).apply {
            style = Paint.Style.STROKE; strokeWidth = size * 0.13f
            strokeJoin = Paint.Join.ROUND; color = INK
        }
        return when (t.st) {
            ShapeStyle.PILL -> {
                val padX = size * 0.4f
                val w = (textW + padX * 2).toInt()
                val h = (size * 0.62f + capH).toInt()
                // The extra 14 px leaves room for the 4 px inset and the 10 px shadow offset. For
                // example, the shadow's right edge is w+10, which is inside w+14.
                canvasFor(w + 14, h + 14, t.tilt) { c ->
                    val rect = RectF(4f, 4f, w.toFloat(), h.toFloat())
                    // The shadow is the same rounded rect shifted 10 px down and right, drawn
                    // before the fill so the fill covers its overlap. The corner radius is 0.32×h.
                    c.drawRoundRect(RectF(rect.left + 10, rect.top + 10, rect.right + 10, rect.bottom + 10),
                        h * .32f, h * .32f, sh)
                    c.drawRoundRect(rect, h * .32f, h * .32f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = t.fill })
                    c.drawRoundRect(rect, h * .32f, h * .32f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.STROKE; strokeWidth = 8f; color = INK
                    })
                    p.color = t.ink
                    c.drawText(t.text, rect.centerX(), rect.centerY() + capH / 2, p)
                }
            }
            ShapeStyle.OUTLINE -> {
                val pad = size * .5f
                val w = (textW + pad).toInt(); val h = (capH + pad).toInt()
                canvasFor(w, h, t.tilt) { c ->
                    val x = w / 2f; val y = h / 2f + capH / 2
                    // Four ink-stroked copies stepped 2.5 px diagonally (2.5 to 10 px) build the
                    // stacked outline. The stroke at the origin and the fill are then drawn on
                    // top.
                    for (i in 1..4) c.drawText(t.text, x + i * 2.5f, y + i * 2.5f, stroke)
                    c.drawText(t.text, x, y, stroke)
                    p.color = t.fill
                    c.drawText(t.text, x, y, p)
                }
            }
            ShapeStyle.BURST -> {
                val w = (textW + size * 1.3f).toInt()
                // The height is at least 0.62×width, which keeps the starburst from flattening for
                // long words.
                val h = maxOf((capH + size * 1.2f).toInt(), (w * .62f).toInt())
                // The tilt is fixed at -4°, so t.tilt has no effect here.
                canvasFor(w, h, -4f) { c ->
                    // starburst
                    val path = Path()
                    val cx = w / 2f; val cy = h / 2f
                    val rays = 16
                    // Each of the 32 vertices is π/16 apart. Even vertices sit on the full ellipse
                    // and odd ones at 0.74 of it, giving 16 points. The radii (cx-8, cy-8) keep
                    // the tips 8 px inside the area.
                    for (i in 0 until rays * 2) {
                        val a = Math.PI * i / rays
                        val r0 = if (i % 2 == 0) 1f else .74f
                        val rx = cx + (cx - 8) * r0 * kotlin.math.cos(a).toFloat()
                        val ry = cy + (cy - 8) * r0 * kotlin.math.sin(a).toFloat()
                        if (i == 0) path.moveTo(rx, ry) else path.lineTo(rx, ry)
                    }
                    path.close()
                    // The shadow path is offset 8 px inside save/restore, so the fill and outline
                    // that follow are drawn unshifted.
                    c.save(); c.translate(8f, 8f)
                    c.drawPath(path, sh)
                    c.restore()
                    c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = t.fill })
                    c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.STROKE; strokeWidth = 7f; strokeJoin = Paint.Join.ROUND; color = INK
                    })
                    c.drawText(t.text, cx, cy + capH / 2, stroke)
                    // Stickers with the default INK text colour get white text on the burst
                    // instead, while any other ink colour is kept.
                    p.color = if (t.ink == INK) WHITE else t.ink
                    c.drawText(t.text, cx, cy + capH / 2, p)
                }
            }
        }
    }

    /**
     * The arrow path is laid out in a 320×200 design box, and the bitmap adds 12 px to each side
     * of that box.
     */
    private fun arrow(fill: Int, deg: Float): Bitmap {
        val path = Path().apply {
            moveTo(20f, 70f); lineTo(190f, 70f); lineTo(190f, 20f)
            lineTo(300f, 100f); lineTo(190f, 180f); lineTo(190f, 130f)
            lineTo(20f, 130f); close()
        }
        // Any non-zero angle swaps the bitmap's width and height, which fits only the 90° call in
        // draw().
        val (bw, bh) = if (deg == 0f) 332 to 212 else 212 to 332
        val out = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        // This centres the 320×200 design box in the bitmap and rotates it about that centre.
        c.translate(bw / 2f, bh / 2f); c.rotate(deg); c.translate(-320 / 2f, -200 / 2f)
        c.save(); c.translate(8f, 8f)
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK })
        c.restore()
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill })
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 8f; strokeJoin = Paint.Join.ROUND; color = INK
        })
        return out
    }

    /// Hand-drawn-look circle in `col` over a dark translucent underlay.
    private fun ring(col: Int): Bitmap {
        val out = Bitmap.createBitmap(340, 300, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        }
        // two overlapping arcs sketch the loop; draw each twice (dark under + color)
        listOf(26f to 0x66000000.toInt(), 16f to col).forEach { (w, color) ->
            p.strokeWidth = w; p.color = color
            // Each arc's rotation sits inside its own save/restore, so the -8° and 5° rotations
            // never accumulate across arcs or passes.
            c.save(); c.rotate(-8f, 170f, 150f)
            c.drawArc(RectF(30f, 40f, 310f, 262f), 200f, 330f, false, p) // the ring
            // the overlapping second stroke
            c.restore(); c.save(); c.rotate(5f, 170f, 150f)
            c.drawArc(RectF(40f, 34f, 300f, 268f), 150f, 120f, false, p)
            c.restore()
        }
        return out
    }

    private fun crosshair(): Bitmap {
        val out = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        }
        // The ink pass at 22 px is drawn first, and the red pass at 11 px over it leaves a 5.5 px
        // ink border on each side. The ticks stop 50 px from the centre, leaving a gap around the
        // dot.
        listOf(22f to INK, 11f to RED).forEach { (w, color) ->
            p.strokeWidth = w; p.color = color
            c.drawCircle(150f, 150f, 100f, p)
            listOf(
                floatArrayOf(150f, 18f, 150f, 100f), floatArrayOf(150f, 200f, 150f, 282f),
                floatArrayOf(18f, 150f, 100f, 150f), floatArrayOf(200f, 150f, 282f, 150f),
            ).forEach { l -> c.drawLine(l[0], l[1], l[2], l[3], p) }
        }
        // The centre dot uses the same layering, with red radius 9 inside ink radius 14.
        c.drawCircle(150f, 150f, 14f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK })
        c.drawCircle(150f, 150f, 9f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = RED })
        return out
    }

    private fun xMark(): Bitmap {
        val out = Bitmap.createBitmap(280, 280, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        }
        // The passes are an ink shadow offset 8 px, an ink stroke at the origin, then a 44 px red
        // stroke. The red sits inside the 64 px ink with a 10 px border each side.
        listOf(Triple(64f, INK, 8f), Triple(64f, INK, 0f), Triple(44f, RED, 0f)).forEach { (w, color, off) ->
            p.strokeWidth = w; p.color = color
            c.drawLine(50f + off, 50f + off, 230f + off, 230f + off, p)
            c.drawLine(230f + off, 50f + off, 50f + off, 230f + off, p)
        }
        return out
    }

    private fun icon(ctx: Context, res: Int, col: Int, tilt: Float): Bitmap {
        return canvasFor(280, 280, tilt) { c ->
            val d = ctx.getDrawable(res)!!.mutate()
            // outline in ink, then fill
            d.setTint(INK)
            // mutate() keeps the tint changes off the drawable's shared state. The ink copy is
            // drawn at ±6 px horizontally and vertically to form an outline, plus once at (10,10)
            // as a shadow. The coloured copy is then drawn at the base bounds.
            listOf(-6 to 0, 6 to 0, 0 to -6, 0 to 6, 10 to 10).forEach { (dx, dy) ->
                d.setBounds(10 + dx, 10 + dy, 270 + dx, 270 + dy); d.draw(c)
            }
            d.setTint(col); d.setBounds(10, 10, 270, 270); d.draw(c)
        }
    }

    /// "x3" combo sticker — flame icon + text.
    private fun fireCombo(ctx: Context): Bitmap {
        // The flame comes from icon(), whose canvasFor padding makes the bitmap slightly larger
        // than 280. It is then scaled into a 220×220 rect.
        val flame = icon(ctx, R.drawable.ph_fire_fill, ORANGE, 0f)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 150f; typeface = font(ctx); textSkewX = -0.12f
        }
        // The width covers the flame area, the measured "x3" width and a 30 px margin.
        val w = (220 + p.measureText("x3") + 30).toInt()
        return canvasFor(w, 240, -5f) { c ->
            c.drawBitmap(flame, null, RectF(0f, 10f, 220f, 230f), null)
            val stroke = Paint(p).apply {
                style = Paint.Style.STROKE; strokeWidth = 20f; strokeJoin = Paint.Join.ROUND; color = INK
            }
            // The text starts at x=210, overlapping the flame by 10 px. The 20 px ink stroke is
            // drawn before the yellow fill so the fill covers its inner half.
            c.drawText("x3", 210f, 185f, stroke)
            p.color = YELLOW
            c.drawText("x3", 210f, 185f, p)
        }
    }
}
