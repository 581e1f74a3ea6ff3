package io.evdezo.clipper.picker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.evdezo.clipper.ui.Haptic
import io.evdezo.clipper.ui.T
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Timeline strip for one window of the video.
 *
 *  • TRACK    — the window as a grey bar with frame thumbnails, and tick marks every
 *               30 s (every minute once the window spans over ten minutes).
 *  • SEGMENTS — the other clips, drawn as small marks above the track.
 *  • HANDLES  — drag either grip to resize the clip (5 s–3 min); drag inside the clip
 *               to move it. A time pill shows the edge being dragged.
 *  • TAP      — anywhere else seeks the preview there.
 *
 * The loaded range is drawn over the track, and everything past the known end of the
 * available range is hatched.
 */
class WindowStrip(c: Context) : View(c) {

    private val dp = resources.displayMetrics.density

    var onChange: ((s: Double, e: Double, commit: Boolean) -> Unit)? = null
    var onSeek: ((t: Double) -> Unit)? = null
    var locked = false

    var winS = 0.0; var winE = 300.0        // visible window
    private var startLbl = "0:00"; private var endLbl = "5:00"
    var selS = 0.0; var selE = 30.0         // current clip
    var pos = -1.0

    /** Loaded region (s); nothing is drawn while the start is negative. */
    var loadS = -1.0; var loadE = -1.0
    /** Known end of the available range; `MAX_VALUE` = unbounded. */
    var availE = Double.MAX_VALUE
    /** Other clips — marks above the track. */
    var clips: List<Pair<Double, Double>> = emptyList()
    var frames: WindowFrames? = null

    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.chip }
    private val loaded = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF55595F.toInt() }  // loaded range when no frames are drawn
    private val loadedLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCECEEE9.toInt() }
    private val other = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xAAECEEE9.toInt() }
    private val hatch = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x60FF5A4A; strokeWidth = 2 * dp }
    private val selFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33C6FF3D }
    private val dim = Paint().apply { color = 0xB00E0F11.toInt() }
    private val selLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.main; style = Paint.Style.STROKE; strokeWidth = 2 * dp }
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.main }
    private val grip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.onMain; strokeWidth = 1.5f * dp }
    private val head = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); strokeWidth = 2 * dp }
    private val tickP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x88ECEEE9.toInt(); strokeWidth = 1 * dp }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.muted; textSize = 10.5f * dp; typeface = T.mono(c) }
    private val pillTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.onMain; textSize = 11f * dp; typeface = T.monoBold(c); textAlign = Paint.Align.CENTER }
    private val bmpP = Paint(Paint.FILTER_BITMAP_FLAG)
    // Shimmer over the cells that have no frame yet.
    private val shimmer = Paint().apply { color = 0xFFFFFFFF.toInt() }
    private val rect = RectF(); private val src = Rect(); private val dst = RectF()
    private val clip = Path()

    private val hw = 14 * dp          // track insets leave room for the handles
    private var trackT = 0f; private var trackB = 0f

    init {
        isClickable = true
        contentDescription = "Window timeline: drag the handles to set the clip's start and end"
    }

    /** Sets the visible window (at least 1 s long) and the selection. */
    fun set(ws: Double, we: Double, s: Double, e: Double) {
        // A window of at least 1 s keeps the divisor in timeToX and xToTime non-zero.
        val we2 = maxOf(we, ws + 1)
        if (ws != winS || we2 != winE) {
            winS = ws; winE = we2
            startLbl = hms(ws); endLbl = hms(we2)
        }
        selS = s; selE = e
        invalidate()
    }

    /** Round to 0.5 s: handles land on a half-second grid. */
    private fun snap(t: Double): Double = Math.round(t * 2) / 2.0

    private fun hms(s: Double): String {
        // Truncates and clamps negatives to 0: 125 gives "2:05" and 3725 gives "1:02:05".
        val sec = s.toInt().coerceAtLeast(0)
        return if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, sec % 3600 / 60, sec % 60)
        else "%d:%02d".format(sec / 60, sec % 60)
    }

    private fun tenths(s: Double): String {
        val sc = max(0.0, s)
        // Tenths are truncated: 65.37 gives "1:05.3".
        return hms(sc) + ".%d".format(((sc - kotlin.math.floor(sc)) * 10).toInt())
    }

    // MARK: - geometry

    private fun timeToX(t: Double) = (hw + (t - winS) / (winE - winS) * (width - 2 * hw)).toFloat()
    private fun xToTime(x: Float) = winS + (x - hw) / (width - 2 * hw) * (winE - winS)

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        trackT = 4 * dp + 6 * dp
        trackB = h - 20 * dp - 6 * dp
        // The clip path depends on the width, so it is rebuilt on every size change.
        clip.reset()
        rect.set(hw, trackT, w - hw, trackB)
        clip.addRoundRect(rect, 6 * dp, 6 * dp, Path.Direction.CW)
    }

    override fun onDraw(cv: Canvas) {
        val segT = 4 * dp; val labelY = height - 20 * dp
        rect.set(hw, trackT, width - hw, trackB)
        cv.drawRoundRect(rect, 6 * dp, 6 * dp, bar)

        val selSx = timeToX(selS.coerceIn(winS, winE))
        val selEx = timeToX(selE.coerceIn(winS, winE))

        // Cells (UNDER the selection tint)
        var drewCells = false
        var shimmerLive = false
        frames?.let { fr ->
            cv.save(); cv.clipPath(clip)
            val cellW = (width - 2 * hw) / WindowFrames.N
            val cellH = trackB - trackT
            // Shimmer sweeps the cells still waiting for a frame (within the available
            // range), for at most 45 s after the frames were opened.
            val since = SystemClock.elapsedRealtime() - fr.openedAt
            if (fr.active() && since < 45_000) {
                for (j in 0 until WindowFrames.N) {
                    if (fr.bitmaps[j] != null || fr.times[j] > availE) continue
                    shimmerLive = true
                    // Sweep runs from -2 to 14 cells every 1.4 s, so the glow enters before cell 0
                    // and leaves after cell 11. At since = 700, sweep = 6.
                    val sweep = (since % 1400) / 1400f * 16f - 2f
                    val prox = abs(j - sweep)
                    // Glow fades linearly to zero two cells away: cell 6 gets alpha 48, cells 5
                    // and 7 get 33, others 18.
                    val glow = if (prox < 2f) (1f - prox / 2f) * 30f else 0f
                    shimmer.alpha = (18 + glow).toInt()
                    cv.drawRect(hw + j * cellW + 1f, trackT, hw + (j + 1) * cellW - 1f, trackB, shimmer)
                }
            }
            // Redraw keeps going only while some cell is still shimmering, so the animation stops
            // once frames arrive or after 45 s.
            if (shimmerLive) postInvalidateOnAnimation()
            for (j in 0 until WindowFrames.N) {
                val b = fr.bitmaps[j] ?: continue
                drewCells = true
                val bw = b.width; val bh = b.height
                val targetAR = cellW / cellH
                // Centre-crop to the cell's aspect ratio. With a 160x90 bitmap and a target ratio
                // of 0.5, srcW = 45 and the source spans x 57 to 102.
                if (bw.toFloat() / bh > targetAR) {
                    val srcW = (bh * targetAR).toInt()
                    src.set((bw - srcW) / 2, 0, (bw + srcW) / 2, bh)
                } else {
                    val srcH = (bw / targetAR).toInt()
                    src.set(0, (bh - srcH) / 2, bw, (bh + srcH) / 2)
                }
                // Each cell overlaps the next by half a pixel, so fractional cell edges leave no
                // gap.
                dst.set(hw + j * cellW, trackT, hw + (j + 1) * cellW + 0.5f, trackB)
                cv.drawBitmap(b, src, dst, bmpP)
            }
            // With frames shown, the area outside the selection is dimmed instead of tinting the
            // band (see the selFill draw below).
            if (drewCells) {
                if (selSx > hw) cv.drawRect(hw, trackT, selSx, trackB, dim)
                if (selEx < width - hw) cv.drawRect(selEx, trackT, width - hw, trackB, dim)
            }
            cv.restore()
        }

        // LOADED region — a fill over the track while no frames are drawn, otherwise a
        // thin line along the bottom of the track.
        if (loadE > loadS && loadS >= 0) {
            val ax = timeToX(loadS.coerceIn(winS, winE))
            val bx = timeToX(loadE.coerceIn(winS, winE))
            if (drewCells) cv.drawRect(ax, trackB - 3 * dp, bx, trackB, loadedLine)
            else { rect.set(ax, trackT, bx, trackB); cv.drawRect(rect, loaded) }
        }

        // Everything past the known end of the available range is hatched.
        if (availE < winE - 0.5) {
            val fx = timeToX(availE.coerceAtLeast(winS))
            cv.save(); cv.clipRect(fx, trackT, width - hw, trackB)
            // Lines start one diagonal width left of fx so the strokes also cover the clipped
            // area's left edge.
            var hx = fx - (labelY - segT)
            while (hx < width - hw) { cv.drawLine(hx, trackB, hx + (labelY - segT), trackT, hatch); hx += 8 * dp }
            cv.restore()
        }

        // Other clips as small marks above the track.
        for ((s0, e0) in clips) {
            if (e0 <= winS || s0 >= winE) continue
            rect.set(timeToX(s0.coerceIn(winS, winE)), segT, timeToX(e0.coerceIn(winS, winE)), segT + 4 * dp)
            cv.drawRoundRect(rect, 2 * dp, 2 * dp, other)
        }

        // Tick marks under the track: every 30 s, every minute once the window
        // spans over ten minutes.
        val step = if ((winE - winS) > 600) 60.0 else 30.0
        // The first tick is at the first multiple of step at or after winS. With winS = 45 and
        // step 30, that is 60.
        var t = ceil(winS / step) * step
        while (t < winE) { val x = timeToX(t); cv.drawLine(x, labelY, x, labelY + 4 * dp, tickP); t += step }

        // Selection band + border + handles
        rect.set(selSx, segT + 2 * dp, selEx, labelY)
        if (!drewCells) cv.drawRect(rect, selFill)
        cv.drawRect(rect, selLine)
        for ((cx, inset) in arrayOf(selSx to 1, selEx to 0)) {
            // The start handle sits outside the band to the left of selSx, and the end handle to
            // the right of selEx.
            val dx = if (inset == 1) -hw else 0f
            rect.set(cx + dx, segT + 2 * dp, cx + dx + hw, labelY)
            cv.drawRoundRect(rect, 4 * dp, 4 * dp, handle)
            val gx = rect.centerX(); val gy = (segT + labelY) / 2f
            cv.drawLine(gx - 2 * dp, gy - 8 * dp, gx - 2 * dp, gy + 8 * dp, grip)
            cv.drawLine(gx + 2 * dp, gy - 8 * dp, gx + 2 * dp, gy + 8 * dp, grip)
        }

        // The default pos of -1 keeps the playhead hidden.
        if (winS <= pos && pos <= winE) {
            val px = timeToX(pos)
            cv.drawLine(px, 0f, px, labelY + 2 * dp, head)
        }

        // Labels — time pill while dragging, start/end otherwise
        val ty = height - 5 * dp
        if (mode != 0) {
            // In move mode the pill follows the start handle. It is clamped so it stays within the
            // view.
            val capX = if (mode == 2) selEx + hw / 2 else selSx - hw / 2
            val tw = pillTxt.measureText(dragLbl)
            val half = tw / 2 + 6 * dp
            val px = capX.coerceIn(half, width - half)
            rect.set(px - half, labelY + 1 * dp, px + half, height.toFloat())
            cv.drawRoundRect(rect, 8 * dp, 8 * dp, handle)
            cv.drawText(dragLbl, px, ty, pillTxt)
        } else {
            txt.textAlign = Paint.Align.LEFT; cv.drawText(startLbl, hw, ty, txt)
            txt.textAlign = Paint.Align.RIGHT; cv.drawText(endLbl, width - hw, ty, txt)
        }
    }

    // MARK: - gestures: 0 = none, 1 = start handle, 2 = end handle, 3 = move selection

    private var mode = 0
    private var downT = 0.0; private var downS = 0.0; private var downE = 0.0
    private var dragLbl = ""

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // While locked, touches are consumed and ignored.
        if (locked) return true
        val sx = timeToX(selS); val ex = timeToX(selE)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mode = when {
                    // The start handle is tested first, but only on the left half of the
                    // selection, so when the handles are close the right half goes to the end
                    // handle.
                    abs(e.x - (sx - hw / 2)) < 22 * dp && e.x < (sx + ex) / 2 -> 1
                    abs(e.x - (ex + hw / 2)) < 22 * dp -> 2
                    e.x > sx && e.x < ex -> 3
                    else -> 0
                }
                downT = xToTime(e.x); downS = selS; downE = selE
                // Only drags claim the gesture from the parent; a plain tap can still be
                // intercepted.
                if (mode != 0) parent?.requestDisallowInterceptTouchEvent(true)
                if (mode != 0) {
                    dragLbl = tenths(if (mode == 2) selE else selS)
                    invalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> if (mode != 0 && apply(e.x)) { onChange?.invoke(selS, selE, false); invalidate() }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // ACTION_CANCEL never seeks; during a drag it still commits the last position.
                if (mode == 0 && e.actionMasked == MotionEvent.ACTION_UP)
                    // A tap outside the handles seeks the preview — never past the
                    // known end of the available range, unless that lies before the window.
                    onSeek?.invoke(xToTime(e.x).coerceIn(winS, minOf(winE, availE).coerceAtLeast(winS)))
                else if (mode != 0) { apply(e.x); onChange?.invoke(selS, selE, true) }
                mode = 0; invalidate()
            }
        }
        return true
    }

    /** Apply the drag; true only when the selection actually moved. A handle keeps the
     *  clip between 5 s and 3 min; a move keeps the clip's length and stops at the
     *  window start and the known end of the available range. */
    private fun apply(x: Float): Boolean {
        val t = xToTime(x)
        val ceil = minOf(winE, availE)      // nothing lands beyond the known end
        val s0 = selS; val e0 = selE
        when (mode) {
            // The start stays 5 s to 180 s before the end and never before the window start; the
            // value is snapped after clamping.
            1 -> { selS = snap(t.coerceIn(max(winS, selE - 180), selE - 5)) }
            // The end stays 5 s to 180 s after the start and never past the window end or the
            // known end of the available range, unless that end lies within 5 s of the start. It
            // is snapped before clamping, so the snap can't carry it past the known end.
            2 -> { selE = snap(t).coerceAtMost(min(ceil, selS + 180)).coerceAtLeast(selS + 5) }
            3 -> {
                val d = downE - downS
                // Clamping the upper bound to winS keeps the range from inverting, which coerceIn
                // rejects; a clip longer than the space before ceil is pinned to the window start
                // and keeps its length d.
                selS = snap((downS + t - downT).coerceIn(winS, (ceil - d).coerceAtLeast(winS)))
                selE = selS + d
            }
        }
        // Snapping makes this true once per half-second step, so the haptic tick marks each step
        // rather than each pixel.
        val changed = selS != s0 || selE != e0
        if (changed) {
            dragLbl = tenths(if (mode == 2) selE else selS)
            Haptic.tick(this)
        }
        return changed
    }
}
