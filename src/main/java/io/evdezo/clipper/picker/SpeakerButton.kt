/*
 * Draws a pill-shaped mute toggle. The set method stores the unmuted state, updates the spoken
 * description and invalidates the view, and onDraw paints from that state. With sound on, it fills
 * with the theme color and shows the filled speaker icon. With sound off, it uses a fixed ARGB
 * fill, a one-dp outline and the crossed speaker.
 */
package io.evdezo.clipper.picker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

import io.evdezo.clipper.R
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T

/** Round preview mute button. */
internal class SpeakerButton(context: Context) : View(context) {
    private val density = context.resources.displayMetrics.density
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val off: Drawable = Ph.drawable(context, R.drawable.ph_speaker_x_bold, T.ink)
    private val high: Drawable = Ph.drawable(context, R.drawable.ph_speaker_high_fill, T.onMain)
    private val rect = RectF()
    /**
     * Starts in the muted look until set is called.
     */
    private var on = false

    fun set(muted: Boolean) {
        on = !muted
        contentDescription = if (muted) "Sound off — tap to turn on" else "Sound on — tap to mute"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        backgroundPaint.color = if (on) T.main else 0xE617191C.toInt()
        rect.set(0f, 0f, width, height)
        // A radius of half the height rounds the ends; the icon is also centered vertically on
        // this value.
        val radius = height / 2f
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint)
        if (!on) {
            strokePaint.color = T.lineStrong
            strokePaint.strokeWidth = density
            // Inset by half the stroke width so the outline stays inside the view.
            rect.inset(density / 2f, density / 2f)
            canvas.drawRoundRect(rect, radius, radius, strokePaint)
        }
        val icon = if (on) high else off
        // The icon is a square 18 dp across; at density 2 that is 36 px, centered on (cx, radius).
        val half = 9f * density
        val cx = width / 2f
        icon.setBounds(Math.round(cx - half), Math.round(radius - half), Math.round(cx + half), Math.round(radius + half))
        icon.draw(canvas)
    }
}
