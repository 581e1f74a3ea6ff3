package io.evdezo.clipper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * LayoutEditor's framing view: the frame with the yellow main-content box and the pink streamer
 * box, as fractions of the frame. Dragging a box moves it, dragging its dot resizes it at the
 * panels' 9:8 shape; the passed rects change in place and onChange follows.
 */
class BoxView(ctx: Activity, private val frame: Bitmap, private val screen: RectF, private val cam: RectF,
              private val onChange: () -> Unit) : View(ctx) {
    private val d = ctx.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bp = Paint(Paint.FILTER_BITMAP_FLAG)
    private var active: RectF? = null
    private var resize = false
    private var lx = 0f
    private var ly = 0f

    override fun onMeasure(w: Int, h: Int) {
        val width = MeasureSpec.getSize(w)
        setMeasuredDimension(width, width * frame.height / frame.width)
    }

    override fun onDraw(c: Canvas) {
        c.drawBitmap(frame, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), bp)
        for ((r, col) in listOf(screen to 0xFFFFD400.toInt(), cam to ET.PINK)) {
            val v = RectF(r.left * width, r.top * height, r.right * width, r.bottom * height)
            paint.style = Paint.Style.FILL; paint.color = col and 0x30FFFFFF; c.drawRect(v, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f * d; paint.color = col; c.drawRect(v, paint)
            paint.style = Paint.Style.FILL; c.drawCircle(v.right, v.bottom, 8f * d, paint)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val fx = e.x / width; val fy = e.y / height
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // a dot first, then the cam (drawn on top), then the screen
                val dot = listOf(cam, screen).firstOrNull { hypot(e.x - it.right * width, e.y - it.bottom * height) < 24f * d }
                resize = dot != null
                active = dot ?: listOf(cam, screen).firstOrNull { it.contains(fx, fy) }
                lx = fx; ly = fy
                if (active == null) return false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val r = active ?: return false
                if (resize) {
                    val a = PANEL * frame.height / frame.width
                    val h = maxOf(fy - r.top, (fx - r.left) / a).coerceIn(0.08f, minOf(1f - r.top, (1f - r.left) / a))
                    r.right = r.left + h * a; r.bottom = r.top + h
                } else r.offset((fx - lx).coerceIn(-r.left, 1f - r.right), (fy - ly).coerceIn(-r.top, 1f - r.bottom))
                lx = fx; ly = fy
                invalidate(); onChange()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> active = null
        }
        return true
    }

    companion object {
        /** The result's panels are 270x240: 9:8 in pixels. */
        private const val PANEL = 9f / 8f

        /** A 9:8 box of height `size` (a fraction of the frame) centred on cx, cy, kept inside the frame. */
        fun box(frame: Bitmap, size: Float, cx: Float, cy: Float): RectF {
            var h = size; var w = h * PANEL * frame.height / frame.width
            if (w > 1f) { h /= w; w = 1f }
            val l = (cx - w / 2).coerceIn(0f, 1f - w); val t = (cy - h / 2).coerceIn(0f, 1f - h)
            return RectF(l, t, l + w, t + h)
        }

        /** The smallest 9:8 box around r. */
        fun fit(frame: Bitmap, r: RectF): RectF =
            box(frame, maxOf(r.height(), r.width() * frame.width / (PANEL * frame.height)).coerceAtMost(1f), r.centerX(), r.centerY())
    }
}
