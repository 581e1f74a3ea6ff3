package io.evdezo.clipper.picker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import io.evdezo.clipper.ui.T
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * Trim strip: a touch selection picker.
 *
 * It renders the full window as one fixed-scale strip, draws the live cursor so
 * you can aim by looking, and selection handles you drag directly. Times are
 * snapped to 0.5s.
 */
class TrimStrip(c: Context) : View(c) {

    var onChange: ((Double, Double, Boolean) -> Unit)? = null  // s, e, final
    var onSeek: ((Double) -> Unit)? = null   // a tap outside the selection jumps the cursor
    private val dp = resources.displayMetrics.density

    var winS = 0.0
    var winE = 60.0
    var selS = 0.0
    var selE = 30.0
    var pos = -1.0

    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.chip }
    private val selFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33C6FF3D }
    private val selLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = T.main; style = Paint.Style.STROKE; strokeWidth = 2f * dp
    }
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.main }
    private val grip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.onMain; strokeWidth = 1.5f * dp }
    private val head = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); strokeWidth = 2f * dp }
    private val tickP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.lineStrong; strokeWidth = 1f * dp }
    private val r = RectF()

    private val hw = 14 * dp  // handle width

    init {
        isClickable = true
        contentDescription = "Trim: drag the handles to set start and end"
    }

    fun set(ws: Double, we: Double, s: Double, e: Double) {
        // Forcing the window to span at least 1s keeps winE - winS nonzero, so x() and t() never
        // divide by zero.
        winS = ws; winE = max(we, ws + 1); selS = s; selE = e
        invalidate()
    }

    /**
     * Times map into [hw, width - hw] so each handle fits outside its edge; with dp = 1, width 300
     * and window 0..60, t = 30 gives 14 + 0.5 * 272 = 150.
     */
    private fun x(t: Double) = (hw + ((t - winS) / (winE - winS)) * (width - 2 * hw)).toFloat()
    private fun t(x: Float): Double = winS + ((x - hw) / (width - 2 * hw)) * (winE - winS)
    /**
     * Rounds to the nearest half second, e.g. 12.3 becomes 12.5.
     */
    private fun snap(s: Double) = Math.round(s * 2) / 2.0

    override fun onDraw(cv: Canvas) {
        val top = 8 * dp; val bot = height - 8 * dp
        r.set(hw, top + 6 * dp, width - hw, bot - 6 * dp)
        cv.drawRoundRect(r, 8 * dp, 8 * dp, bar)

        // minor ticks every 10s
        var t = ceil(winS / 10.0) * 10.0
        while (t < winE) {
            val xx = x(t); cv.drawLine(xx, bot - 14 * dp, xx, bot - 6 * dp, tickP)
            t += 10.0
        }

        // selection fill + frame
        val xs = x(selS.coerceIn(winS, winE)); val xe = x(selE.coerceIn(winS, winE))
        r.set(xs, top, xe, bot)
        cv.drawRect(r, selFill); cv.drawRect(r, selLine)
        for ((_, start) in listOf(xs to true, xe to false)) {
            val hx = if (start) xs else xe
            r.set(if (start) hx - hw else hx, top, if (start) hx else hx + hw, bot)
            cv.drawRoundRect(r, 4 * dp, 4 * dp, handle)
            val cx = r.centerX()
            cv.drawLine(cx - 2 * dp, height / 2f - 8 * dp, cx - 2 * dp, height / 2f + 8 * dp, grip)
            cv.drawLine(cx + 2 * dp, height / 2f - 8 * dp, cx + 2 * dp, height / 2f + 8 * dp, grip)
        }

        // the live cursor - where you are right now
        if (pos in winS..winE) {
            val px = x(pos)
            cv.drawLine(px, 2 * dp, px, height - 2 * dp, head)
        }
    }

    private var mode = 0          // 0 none, 1 left handle, 2 right handle, 3 move selection
    private var downT = 0.0
    private var downS = 0.0
    private var downE = 0.0

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val xs = x(selS); val xe = x(selE)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over a drag that began here.
                parent?.requestDisallowInterceptTouchEvent(true)
                // handle hit areas are centred on the middle of each handle
                mode = when {
                    // Hit centres sit mid-handle (the start handle is drawn left of xs). Requiring
                    // the left half of the selection lets the end handle win when both overlap.
                    abs(e.x - (xs - hw / 2)) < 22 * dp && e.x < (xs + xe) / 2 -> 1
                    abs(e.x - (hw / 2 + xe)) < 22 * dp -> 2
                    e.x > xs && e.x < xe -> 3
                    else -> 0
                }
                downT = t(e.x); downS = selS; downE = selE
            }
            MotionEvent.ACTION_MOVE -> if (mode != 0) {
                apply(e.x)
                onChange?.invoke(selS, selE, false)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A cancel never seeks; only a real tap outside the handles and selection does.
                if (mode == 0 && e.actionMasked == MotionEvent.ACTION_UP) {
                    // tap outside the selection = jump the cursor there (unsnapped)
                    onSeek?.invoke(t(e.x).coerceIn(winS, winE))
                } else if (mode != 0) {
                    apply(e.x); onChange?.invoke(selS, selE, true)
                }
                mode = 0; invalidate()
            }
        }
        // Consuming every event keeps the later MOVE and UP events coming after DOWN.
        return true
    }

    private fun apply(xx: Float) {
        val tt = t(xx)
        when (mode) {
            // Start is clamped so the selection stays 5 to 180 seconds long and inside the window.
            // Where the room is under 5 s, the window's edge wins.
            1 -> selS = snap(tt.coerceAtMost(selE - 5).coerceAtLeast(max(winS, selE - 180)))
            2 -> selE = snap(tt.coerceAtLeast(selS + 5).coerceAtMost(min(winE, selS + 180)))
            3 -> {
                val len = downE - downS
                // The move follows the finger's offset from the press, not its absolute time, and
                // keeps the length fixed. Only the start is snapped, so the end is the snapped
                // start plus the original length. A selection longer than the window starts at
                // the window's start.
                val ns = (downS + tt - downT).coerceAtMost(winE - len).coerceAtLeast(winS)
                selS = snap(ns); selE = selS + len
            }
        }
    }
}
