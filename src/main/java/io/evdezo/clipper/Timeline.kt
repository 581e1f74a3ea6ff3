/*
 * Draws a horizontally scrolling editing timeline and turns touches on it into edits of the
 * editor's project. pack() rebuilds one block per caption chunk and per supported layer, gives
 * each block a lane inside its kind's section, and stacks the sections below the time ruler.
 * onMeasure and onDraw both call pack() first, so size and drawing always follow the current
 * project. onTouchEvent chooses a drag mode on ACTION_DOWN, changes project times directly on
 * ACTION_MOVE, and ends or cancels the editor's drag on ACTION_UP. The frozen map connects touch
 * and packing, keeping every block in its lane until the gesture ends.
 */
package io.evdezo.clipper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import java.util.Random
import kotlin.math.abs

/**
 * The view's width grows with the project duration; ed supplies the project p, the selection, the
 * playhead position and the drag begin/end/cancel calls.
 */
class Timeline(ctx: Context, private val ed: Editor) : View(ctx) {

    /**
     * pack() walks Kind.values() in declaration order, so this order is the top-to-bottom section
     * order; VIDEO and MUSIC never get items, so each keeps exactly one lane.
     */
    enum class Kind(val label: String) { CAPTIONS("Captions"), TEXT("Text"), STICKER("Sticker"), OVERLAY("Overlay"), FILTER("Filter"), VIDEO("Video"), MUSIC("Music") }
    /** Called when the lane count of any section changes */
    var onRows: (() -> Unit)? = null
    /** frames of the video, drawn along the video lane */
    var thumbs: List<Bitmap> = emptyList(); set(v) { field = v; invalidate() }

    /**
     * Scale values are in dp multiplied by density; at density 2, pad is 36 px and one second is
     * 112 px, so t = 1.5 maps to x = 36 + 168 = 204.
     */
    private val density = resources.displayMetrics.density
    private val pxPerSec = 56f * density
    private val pad = 18f * density
    /** time → x */
    fun x(t: Double): Float = (pad + t * pxPerSec).toFloat()
    /**
     * Inverse of x(); a touch left of pad gives a negative time, which callers clamp where it
     * matters.
     */
    private fun xToTime(px: Float): Double = ((px - pad) / pxPerSec).toDouble()
    /** fixed geometry */
    val rulerH = 22f * density
    /**
     * One lane step is laneH + gap (39 dp); rowTop, rowAt and the lane backgrounds all use that
     * step.
     */
    val laneH = 34f * density
    val gap = 5f * density

    /** a block = layer | caption chunk, with its kind resolved */
    class Item(val kind: Kind, val layer: Layer?, val chunk: List<Captions.W>?, val s: Double, val e: Double) {
        /**
         * Set by pack(); it indexes lanes within the item's own section, not across the whole
         * view.
         */
        var row = 0
    }
    /**
     * top is the y of the section's first lane; rows is at least 1, even when the section is
     * empty.
     */
    class Section(val kind: Kind, val rows: Int, val top: Float)

    /**
     * Rebuilt on every pack(), so Item objects never outlive a layout pass.
     */
    private var items: List<Item> = emptyList()
    var sections: List<Section> = emptyList(); private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f * density; typeface = ET.bold(ctx); color = ET.DARK }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f * density; color = ET.DARK }

    /**
     * Non-null only from the ACTION_DOWN that starts a block drag until that gesture is cancelled
     * or released; pack() then reuses each block's old row instead of repacking.
     */
    private var frozen: Map<Any, Int>? = null
    /**
     * Layers key by their own object, caption chunks by their first word's place in the words,
     * which a drag's shifted copies keep.
     */
    private fun key(i: Item): Any = i.layer ?: ed.p.words.indexOf(i.chunk!!.first())

    /**
     * Row assignment for each kind goes through items in time order, so dragging one block does
     * not reshuffle the others unless frozen is null.
     */
    fun pack() {
        val p = ed.p
        val all = mutableListOf<Item>()
        // A chunk's span runs from its first word's start to its last word's end; with captions
        // off the section is empty and shows only its hint.
        if (p.capsOn) Captions.chunks(p.words).forEach { all += Item(Kind.CAPTIONS, null, it, it.first().s, it.last().e) }
        // Layers with a kind string outside these four produce no block.
        p.layers.forEach { l -> val k = when (l.kind) { "text" -> Kind.TEXT; "sticker" -> Kind.STICKER; "overlay" -> Kind.OVERLAY; "filter" -> Kind.FILTER; else -> null } ?: return@forEach
            all += Item(k, l, null, l.s, l.e) }
        // greedy lanes per kind, in time order — never reorder to "fit"
        // while dragging, frozen rows keep every block in the slot it had;
        // anything not frozen is packed normally
        for (k in Kind.values()) {
            // Index is the lane, value is the latest end time placed in it; -1.0 marks an empty
            // lane.
            val rows = mutableListOf<Double>() // lane end times
            // Sorted by start, then by layer id (0 for captions), so blocks with equal starts get
            // lanes in a fixed order.
            all.filter { it.kind == k }.sortedWith(compareBy({ it.s }, { it.layer?.id ?: 0 })).forEach { item ->
                val pinned = frozen?.get(key(item))
                // Picks the first lane that is free by the block's start, with 1 ms slack: a lane
                // ending at 2.0 takes a block starting at 2.0, but a block starting at 1.9 needs a
                // new lane. A pinned row is used even if it overlaps.
                val r = pinned ?: rows.indexOfFirst { it <= item.s + 0.001 }.let { if (it < 0) rows.size else it }
                // A pinned row can lie beyond the lanes built so far, so the gaps are filled with
                // empty lanes.
                while (rows.size <= r) rows.add(-1.0)
                // maxOf keeps the lane end from moving backwards when a pinned block ends earlier
                // than something already in that lane.
                rows[r] = maxOf(rows[r], item.e); item.row = r
            }
        }
        items = all
        var y = rulerH + gap
        // Lane count is highest used row + 1, at least 1; rows 0 and 2 in use give 3 lanes.
        val s = Kind.values().map { k -> val r = maxOf(1, (items.filter { it.kind == k }.maxOfOrNull { it.row } ?: -1) + 1)
            Section(k, r, y).also { y += r * (laneH + gap) } }
        // Only row counts are compared; section tops follow from them.
        val changed = s.map { it.rows } != sections.map { it.rows }
        sections = s
        // pack() also runs inside onMeasure, where asking for another layout pass is skipped.
        if (changed) { onRows?.invoke(); if (!isInLayout) requestLayout() }
    }

    /** total height: ruler + every lane + a small margin */
    fun totalH(): Float = (sections.lastOrNull()?.let { it.top + it.rows * (laneH + gap) } ?: (rulerH + gap)) + 4f * density
    /**
     * Needs pack() to have run, because sec() looks the section up in sections.
     */
    private fun rowTop(k: Kind, r: Int) = sec(k).top + r * (laneH + gap)
    /**
     * first() throws if no section of that kind exists, which happens only before the first
     * pack().
     */
    fun sec(k: Kind): Section = sections.first { it.kind == k }

    override fun onMeasure(w: Int, h: Int) {
        pack() // pack first so the height matches the current rows
        // Width is the padding on both sides plus duration × pxPerSec; height comes from the lanes
        // pack() just counted.
        setMeasuredDimension((pad * 2 + ed.p.duration * pxPerSec).toInt(), totalH().toInt())
    }

    /**
     * Paints one rounded block across one lane, inset 3 dp top and bottom. The shared paint,
     * stroke and txt objects are changed here and reset afterwards.
     */
    private fun block(c: Canvas, l: Float, top: Float, r: Float, fill: Int, label: String, sel: Boolean = false, thumb: Bitmap? = null) {
        // At least 6 dp wide, so a zero-length block stays visible and can still be hit.
        val rr = RectF(l, top + 3f * density, maxOf(r, l + 6f * density), top + laneH - 3f * density)
        paint.color = fill; c.drawRoundRect(rr, 5f * density, 5f * density, paint)
        // Selection is shown by a thicker ink outline; the colour goes back to DARK afterwards
        // because stroke is shared with other drawing.
        stroke.strokeWidth = if (sel) 2.5f * density else 1.5f * density
        stroke.color = if (sel) ET.INK else ET.DARK
        c.drawRoundRect(rr, 5f * density, 5f * density, stroke); stroke.color = ET.DARK
        // selected blocks wear dark drag handles — you can READ that one edge
        // pulls, the rest of the block moves
        if (sel) {
            paint.color = ET.DARK
            listOf(rr.left + 3f * density, rr.right - 3f * density).forEach { x ->
                c.drawRoundRect(RectF(x - 1.5f * density, rr.top + 7f * density, x + 1.5f * density, rr.bottom - 7f * density),
                    density, density, paint)
            }
        }
        // The clip stops long labels and thumbnails from spilling past the block.
        c.save(); c.clipRect(rr)
        var tx = rr.left + 7f * density
        // blocks with a thumbnail show it as a small rounded frame before the label
        if (thumb != null) {
            val th = rr.height() - 8f * density
            // Width follows the bitmap's aspect ratio, clamped to 0.56–1.8 × the height; with th =
            // 26 a 100×50 bitmap wants 52 and gets 46.8. The coerce avoids dividing by zero.
            val tw = (thumb.width * th / thumb.height.coerceAtLeast(1)).coerceIn(th * .56f, th * 1.8f)
            val tr = RectF(rr.left + 6f * density, rr.top + 4f * density, rr.left + 6f * density + tw, rr.top + 4f * density + th)
            // thumbPath is reused across draws instead of allocating a Path per block.
            c.save(); thumbPath.reset(); thumbPath.addRoundRect(tr, 3f * density, 3f * density, Path.Direction.CW)
            c.clipPath(thumbPath); c.drawBitmap(thumb, null, tr, thumbPaint); c.restore()
            tx = tr.right + 5f * density
        }
        // Label starts after the thumbnail when there is one; the restore pairs with the clip save
        // above.
        c.drawText(label, tx, rr.centerY() + 4f * density, txt); c.restore()
    }
    private val thumbPath = Path()
    private val thumbPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private fun hint(c: Canvas, k: Kind, s: String) {
        // Muted text goes in the first lane of a section, then txt returns to DARK for the next
        // user.
        txt.color = ET.MUTED; c.drawText(s, pad, rowTop(k, 0) + laneH / 2 + 4f * density, txt); txt.color = ET.DARK
    }

    fun labelOf(i: Item) = when (i.kind) {
        // Caption label is the chunk's displayed words, uppercased; for filters an amt of 0.75
        // shows as "75%".
        Kind.CAPTIONS -> i.chunk!!.map { ed.p.shown(it.w) }.joinToString(" ").uppercase()
        Kind.TEXT -> i.layer!!.text
        Kind.STICKER -> Stickers.name(i.layer!!.text)
        Kind.FILTER -> "${Filters.name(i.layer!!.text)} · ${(i.layer.amt * 100).toInt()}%"
        Kind.OVERLAY -> Overlays.name(i.layer!!)
        else -> ""
    }
    /** block fill per kind */
    private fun colorOf(k: Kind) = when (k) {
        // VIDEO and MUSIC fall into the else branch, but neither ever has an item.
        Kind.CAPTIONS -> ET.MAIN; Kind.TEXT -> ET.LAV
        Kind.STICKER -> ET.PINK; Kind.OVERLAY -> ET.TEAL
        Kind.FILTER -> ET.VIOLET; else -> ET.PEACH
    }

    override fun onDraw(c: Canvas) {
        // Repacking here lets rows follow a dragged block without waiting for a layout pass.
        pack() // keeps the rows current while a block is dragged
        val p = ed.p
        // time ruler — a tick every second, a label every two
        txt.color = ET.MUTED
        // One tick per whole second up to the duration; even seconds get a taller 8 dp tick and a
        // label.
        for (s in 0..p.duration.toInt()) {
            paint.color = ET.INK; c.drawRect(x(s.toDouble()) - .75f * density, rulerH - (if (s % 2 == 0) 8 else 4) * density, x(s.toDouble()) + .75f * density, rulerH, paint)
            if (s % 2 == 0) c.drawText("${s}s", x(s.toDouble()) + 3f * density, 12f * density, txt)
        }
        txt.color = ET.DARK
        // lane backgrounds
        paint.color = 0x0DFFFFFF
        // The nearly transparent white fill marks every lane, even empty ones.
        for (s in sections) for (r in 0 until s.rows)
            c.drawRect(0f, s.top + r * (laneH + gap) + 2f * density, width.toFloat(), s.top + r * (laneH + gap) + laneH - 2f * density, paint)

        // blocks
        for (it in items) {
            // Matched by identity, so only the editor's selected layer object is highlighted.
            val sel = it.layer != null && it.layer === ed.selected
            // Reads the layer's live start and end, which touch handling changes in place.
            block(c, x(it.layer?.s ?: it.s), rowTop(it.kind, it.row), x(it.layer?.e ?: it.e), colorOf(it.kind), labelOf(it), sel,
                if (it.kind == Kind.OVERLAY) ed.ovThumb(it.layer!!) else null)
        }
        if (!p.capsOn) hint(c, Kind.CAPTIONS, "captions off")
        if (items.none { it.kind == Kind.TEXT }) hint(c, Kind.TEXT, "tap Text to add words")
        if (items.none { it.kind == Kind.STICKER }) hint(c, Kind.STICKER, "tap Sticker to add one")
        if (items.none { it.kind == Kind.OVERLAY }) hint(c, Kind.OVERLAY, "tap Overlay to add a photo, GIF or video")
        if (items.none { it.kind == Kind.FILTER }) hint(c, Kind.FILTER, "tap Filter to add a look")

        // video lane — thumbnail strip
        val vT = rowTop(Kind.VIDEO, 0)
        // The strip covers the whole video, not just the trimmed range.
        val vR = RectF(x(0.0), vT + 2f * density, x(p.duration), vT + laneH - 2f * density)
        paint.color = 0xFF26292D.toInt(); c.drawRect(vR, paint)
        // Cells are 9:16 portrait frames of the lane's inner height.
        val cellW = (laneH - 4f * density) * 9f / 16f
        if (thumbs.isNotEmpty()) {
            var x = vR.left
            while (x < vR.right) {
                // The frame is chosen by the cell's time fraction; with 10 thumbs and 20 s, a cell
                // at t = 5 uses index 2. It is clamped to the list bounds.
                val t = (thumbs.size * (xToTime(x) / p.duration)).toInt().coerceAtLeast(0)
                thumbs[minOf(thumbs.lastIndex, t)].let {
                    // Clipping cuts the last cell at the strip's right edge.
                    c.save(); c.clipRect(x, vR.top, minOf(vR.right, x + cellW), vR.bottom)
                    c.drawBitmap(it, null, RectF(x, vR.top, x + cellW, vR.bottom), null); c.restore()
                }
                x += cellW
            }
        } else { // no thumbnails yet: placeholder cells
            paint.color = 0xFF1E2125.toInt(); var x = vR.left
            // Same cell grid as the thumbnails, drawn as dark boxes inset by 1 dp.
            while (x < vR.right) { c.drawRect(x + density, vR.top + density, minOf(vR.right, x + cellW - density), vR.bottom - density, paint); x += cellW }
        }
        // trim veil + flag handles — outside the trim the video is darkened
        paint.color = 0xB00E0F11.toInt()
        // Video outside trimS..trimE is covered with a dark veil.
        c.drawRect(vR.left, vR.top, x(p.trimS), vR.bottom, paint)
        c.drawRect(x(p.trimE), vR.top, vR.right, vR.bottom, paint)
        val tr = RectF(x(p.trimS), vR.top, x(p.trimE), vR.bottom)
        stroke.strokeWidth = 2f * density; stroke.color = ET.MAIN; c.drawRect(tr, stroke); stroke.color = ET.DARK
        paint.color = ET.MAIN
        for (x in listOf(tr.left, tr.right)) {
            // Each handle is 14 dp wide and centred on a trim edge; touch uses a wider 16 dp
            // radius.
            val r = RectF(x - 7f * density, vT, x + 7f * density, vT + laneH)
            c.drawRoundRect(r, 3f * density, 3f * density, paint)
            stroke.strokeWidth = 2f * density; c.drawRoundRect(r, 3f * density, 3f * density, stroke)
            // little grip lines so it reads as a pull handle
            paint.color = ET.INK; c.drawRect(x - 1f * density, vT + 12f * density, x + 1f * density, vT + laneH - 12f * density, paint); paint.color = ET.MAIN
        }

        // music row
        val mT = rowTop(Kind.MUSIC, 0)
        if (p.music != null) {
            // The music block always spans exactly the trimmed range.
            val mr = RectF(x(p.trimS), mT + 3f * density, x(p.trimE), mT + laneH - 3f * density)
            paint.color = ET.PEACH; c.drawRoundRect(mr, 5f * density, 5f * density, paint)
            stroke.strokeWidth = 2f * density; c.drawRoundRect(mr, 5f * density, 5f * density, stroke)
            // waveform — synthesised but STABLE (seeded), and it ducks where talk is
            val talk = p.talk()
            // Seeding with the name's hash gives the same bar heights on every frame for the same
            // song.
            val rnd = Random(p.musicName.hashCode().toLong())
            var x = mr.left + 4f * density
            while (x < mr.right - 4f * density) {
                // A bar is ducked when ducking is on and its time falls inside any talk interval.
                val t = xToTime(x); val ducked = p.duck && talk.any { t >= it.first && t <= it.second }
                // Height is 25–90% of the inner height, ×0.4 when ducked, × volume clamped to
                // 0.2–1.5; a 0.5 roll at volume 1 gives 57.5%.
                val bh = (rnd.nextFloat() * 0.65f + 0.25f) * (mr.height() - 8f * density) * (if (ducked) 0.4f else 1f) * p.musicVol.coerceIn(0.2f, 1.5f)
                paint.color = if (ducked) 0xFFC9A27E.toInt() else 0xFF7A4A1E.toInt()
                c.drawRect(x, mr.centerY() - bh / 2, x + 2f * density, mr.centerY() + bh / 2, paint)
                // One 2 dp bar every 4 dp.
                x += 4f * density
            }
            c.save(); c.clipRect(mr); c.drawText(p.musicName + (if (p.duck) " · lowers while talking" else ""), mr.left + 5f * density, mr.top + 12f * density, txt); c.restore()
        } else hint(c, Kind.MUSIC, "tap Music to add a song")

        // playhead — full height; knob in the ruler
        val hx = x(ed.pos)
        // Drawn last so it stays above every lane.
        paint.color = ET.MAIN; c.drawRect(hx - 1.5f * density, 0f, hx + 1.5f * density, height.toFloat(), paint)
        paint.color = ET.MAIN; c.drawCircle(hx, rulerH - 4f * density, 5f * density, paint)
        stroke.strokeWidth = 2f * density; c.drawCircle(hx, rulerH - 4f * density, 5f * density, stroke)
    }

    // ── touch ─────────────────────────────────────────────────────────────
    private enum class Mode { NONE, SCRUB, TRIM_S, TRIM_E, LAYER_MOVE, LAYER_START, LAYER_END, CHUNK, MUSIC }
    /**
     * Set on ACTION_DOWN; it decides how every later MOVE and UP of the gesture is read.
     */
    private var mode = Mode.NONE
    private var layer: Layer? = null
    /**
     * Values taken at touch-down, so each MOVE applies the full offset from the start rather than
     * adding up steps.
     */
    private var layerStart = 0.0; private var layerEnd = 0.0; private var off0 = 0.0
    /**
     * chunk holds indices into p.words; chunkOrig holds the words as they were at touch-down.
     */
    private var chunk = listOf<Int>(); private var chunkOrig = listOf<Captions.W>()
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var moved = false

    /**
     * Each lane's hit band reaches half a gap above and below, so a touch in a gap goes to the
     * nearer lane.
     */
    private fun rowAt(y: Float): Pair<Kind, Int>? {
        for (s in sections) for (r in 0 until s.rows) {
            val t = s.top + r * (laneH + gap)
            if (y >= t - gap / 2 && y < t + laneH + gap / 2) return s.kind to r
        }
        return null
    }

    /**
     * Returning false from ACTION_DOWN, or from a MOVE that turns out vertical, hands the gesture
     * back to scrolling parents.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val p = ed.p
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = e.x; touchDownY = e.y; moved = false; mode = Mode.NONE; layer = null
                val t = xToTime(e.x); val hit = rowAt(e.y)
                when {
                    // Ruler touches scrub before any lane test.
                    e.y < rulerH + gap -> mode = Mode.SCRUB
                    // The start handle is tested before the end handle, so it wins when the two
                    // handles overlap.
                    hit?.first == Kind.VIDEO && abs(e.x - x(p.trimS)) < 16f * density -> mode = Mode.TRIM_S
                    hit?.first == Kind.VIDEO && abs(e.x - x(p.trimE)) < 16f * density -> mode = Mode.TRIM_E
                    hit?.first == Kind.MUSIC && p.music != null && e.x >= x(p.trimS) && e.x <= x(p.trimE) -> mode = Mode.MUSIC
                    hit?.first == Kind.CAPTIONS -> {
                        // Chunk hits get 0.05 s slack on both sides.
                        items.firstOrNull { it.kind == Kind.CAPTIONS && it.row == hit.second && t >= it.s - .05 && t <= it.e + .05 }?.let {
                            // Words are found by identity; any word no longer in the list is
                            // dropped from the drag.
                            chunk = it.chunk!!.mapNotNull { w -> p.words.indexOfFirst { ww -> ww === w }.takeIf { it >= 0 } }
                            chunkOrig = chunk.map { i -> p.words[i] }; mode = Mode.CHUNK
                        }
                    }
                    // Layer hits extend 8 dp before and 10 dp past a block.
                    hit != null -> {
                        // the topmost (last-drawn) item under the finger wins
                        items.lastOrNull { it.layer != null && it.kind == hit.first && it.row == hit.second && e.x >= x(it.layer.s) - 8f * density && e.x <= x(it.layer.e) + 10f * density }?.let { item ->
                            val l = item.layer!!
                            val span = x(l.e) - x(l.s)
                            // The edge zone is at most a third of the block, so short blocks still
                            // have a middle that moves.
                            val edge = minOf(14f * density, span / 3)
                            // near or past an edge trims that edge, anywhere else moves the block
                            mode = when {
                                // End is tested first, so on a tiny block both edge zones overlap
                                // and the end wins.
                                abs(e.x - x(l.e)) < edge || e.x > x(l.e) -> Mode.LAYER_END
                                abs(e.x - x(l.s)) < edge || e.x < x(l.s) -> Mode.LAYER_START
                                else -> Mode.LAYER_MOVE
                            }
                            // Selecting on touch-down highlights the block before any movement.
                            layer = l; layerStart = l.s; layerEnd = l.e; off0 = l.off; ed.select(l)
                        }
                    }
                }
                // No mode means nothing was hit, so the touch is not consumed.
                if (mode == Mode.NONE) return false
                // Stops parents from taking the gesture while scrubbing, trimming or dragging.
                parent?.requestDisallowInterceptTouchEvent(true)
                when (mode) {
                    Mode.SCRUB -> ed.seek(t.coerceIn(0.0, p.duration))
                    Mode.MUSIC -> {} // decided on UP
                    else -> { frozen = items.associate { key(it) to it.row }; ed.beginDrag() } // hold the slots; the NEXT pack() uses them
                }
                // For block drags, the lanes were frozen and the editor's drag was started just
                // above.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // an obviously-vertical scroll never steals a block nudge
                if (!moved && mode != Mode.SCRUB && abs(e.y - touchDownY) > 10f * density && abs(e.y - touchDownY) > abs(e.x - touchDownX) * 1.5f) {
                    // Music taps never started a drag, so there is nothing to cancel.
                    if (mode != Mode.MUSIC) { frozen = null; ed.cancelDrag() }
                    mode = Mode.NONE; parent?.requestDisallowInterceptTouchEvent(false); return false
                }
                // A 4 dp horizontal slop separates a tap from a drag.
                if (abs(e.x - touchDownX) > 4f * density) moved = true
                if (!moved && mode != Mode.SCRUB) return true
                // dt is measured from the touch-down point, not from the previous MOVE.
                val dt = xToTime(e.x) - xToTime(touchDownX)
                val t = xToTime(e.x).coerceIn(0.0, p.duration)
                when (mode) {
                    Mode.SCRUB -> ed.seek(t)
                    // Trim keeps at least 1 s: with trimE at 8, trimS stays within 0..7.
                    Mode.TRIM_S -> { p.trimS = t.coerceIn(0.0, p.trimE - 1.0); ed.seek(p.trimS) }
                    // Seeks just before the out-point so the preview shows the last kept frame.
                    Mode.TRIM_E -> { p.trimE = t.coerceIn(p.trimS + 1.0, p.duration); ed.seek(p.trimE - .05) }
                    Mode.LAYER_MOVE -> layer?.let { l ->
                        val d = dt.coerceIn(-layerStart, p.duration - layerEnd)
                        l.s = layerStart + d; l.e = layerEnd + d
                    }
                    Mode.LAYER_START -> layer?.let { l ->
                        val vid = Overlays.isVideo(l)
                        // an overlay video can be pulled EARLIER into the part it
                        // has already given up (everything before the clip's
                        // current in-point) — then it can't go before 0 either. A layer
                        // shorter than that keeps its start at that floor.
                        l.s = (layerStart + dt).coerceAtMost(l.e - .3).coerceAtLeast(if (vid) maxOf(0.0, layerStart - off0) else 0.0)
                        // The in-point moves with the start; off0 1.0 and a start moved from 3 to
                        // 2.5 give off 0.5, never below 0.
                        if (vid) l.off = maxOf(off0 + (l.s - layerStart), 0.0); ed.seek(l.s)
                    }
                    // End keeps at least 0.3 s after the start.
                    Mode.LAYER_END -> layer?.let { l ->
                        // an overlay video can't grow past the end of its own clip; a layer
                        // starting in the last .3 s ends at the video's end
                        l.e = (layerEnd + dt).coerceAtLeast(l.s + .3).coerceAtMost(
                            if (Overlays.isVideo(l)) maxOf(l.s + .3, minOf(p.duration, l.s + l.mdur - l.off)) else p.duration) }
                    Mode.CHUNK -> { // move the whole caption group together
                        if (chunkOrig.isNotEmpty()) {
                            // The shift is clamped so the whole chunk stays within 0..duration.
                            val d = dt.coerceIn(-chunkOrig.first().s, p.duration - chunkOrig.last().e)
                            // Each word is replaced by a shifted copy of its touch-down version;
                            // indices past the list end are skipped.
                            chunk.forEachIndexed { i, ix -> if (ix < p.words.size) p.words[ix] = chunkOrig[i].copy(s = chunkOrig[i].s + d, e = chunkOrig[i].e + d) }
                        }
                    }
                    else -> {}
                }
                // Music needs no redraw until the finger lifts.
                if (mode != Mode.MUSIC) ed.refresh()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only a clean UP without movement counts as a music tap; CANCEL does nothing.
                if (mode == Mode.MUSIC) { if (!moved && e.actionMasked == MotionEvent.ACTION_UP) ed.musicTapped() }
                else if (mode != Mode.SCRUB && mode != Mode.NONE) {
                    // Unfreezing lets the next pack() place blocks normally again.
                    frozen = null // the new layout sticks
                    // A real drag is committed; a tap undoes any drag state.
                    if (moved) ed.endDrag() else {
                        // a TAP: drop the drag and put the playhead inside the block
                        ed.cancelDrag()
                        // A tapped chunk moves the playhead to its first word.
                        if (mode == Mode.CHUNK) chunkOrig.firstOrNull()?.let { ed.seek(it.s) }
                        else layer?.let { l ->
                            if (ed.pos < l.s || ed.pos > l.e) ed.seek(l.s) else ed.refresh()
                        }
                    }
                }
                // Every gesture ends with the mode reset, so a stray later MOVE does nothing.
                mode = Mode.NONE; return true
            }
        }
        // Other actions, such as extra pointers, are consumed without effect.
        return true
    }
}
