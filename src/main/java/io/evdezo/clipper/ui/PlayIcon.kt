/*
 * Draws a circle in the disc colour, as wide as the shorter side of the bounds, then lays the play
 * or pause icon, loaded once through Ph and tinted with the mark colour, over its centre. Alpha
 * and colour filter go to both the paint and the icon, so the two fade and filter together.
 */
package io.evdezo.clipper.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import io.evdezo.clipper.R

/**
 * A filled disc with a play or pause mark centred on it.
 */
class PlayIcon(c: Context, private val playing: Boolean = false, private val disc: Int = T.main,
               private val mark: Int = T.onMain) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The icon is fixed at construction, so switching between play and pause needs a new PlayIcon.
     */
    private val icon: Drawable = Ph.drawable(c, if (playing) R.drawable.ph_pause_fill else R.drawable.ph_play_fill, mark)
    override fun draw(canvas: Canvas) {
        val b = bounds
        // The disc fits the shorter side: 48×32 bounds give d = 32, a radius of 16 and an icon box
        // from cx−8 to cx+8.
        val d = minOf(b.width(), b.height()).toFloat()
        val cx = b.exactCenterX(); val cy = b.exactCenterY()
        paint.color = disc
        canvas.drawCircle(cx, cy, d / 2f, paint)
        // the mark spans half the disc's diameter
        val size = d * 0.25f
        icon.setBounds(Math.round(cx - size), Math.round(cy - size), Math.round(cx + size), Math.round(cy + size))
        icon.draw(canvas)
    }
    override fun setAlpha(a: Int) { paint.alpha = a; icon.alpha = a }
    override fun setColorFilter(f: ColorFilter?) { paint.colorFilter = f; icon.colorFilter = f }
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
