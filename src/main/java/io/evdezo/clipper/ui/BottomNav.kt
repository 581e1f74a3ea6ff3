package io.evdezo.clipper.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.evdezo.clipper.R

/**
 * Floating pill bottom nav with a single sliding lime pill that glides
 * between the tabs, and icons that fill when active.
 */
class BottomNav(c: Context, names: List<String>, private val onPick: (Int) -> Unit) : FrameLayout(c) {

    /**
     * Pixels per dp; every size below is given in dp and scaled through px().
     */
    private val density = resources.displayMetrics.density
    private val icons = mutableListOf<Icon>()
    private val labels = mutableListOf<TextView>()
    private val contents = mutableListOf<LinearLayout>()
    val items = mutableListOf<FrameLayout>()
    private val row = LinearLayout(c)
    private val pillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LIME }
    private val pill = RectF()
    /**
     * -1 means the pill has not been placed yet. onDraw draws nothing while right <= left, and
     * select() slides only once this is >= 0.
     */
    private var pillLeft = -1f
    private var pillRight = -1f
    private var anim: ValueAnimator? = null
    /**
     * True between select() queuing a slide and that slide starting. It keeps snap() from jumping
     * the pill to the new tab during the relayout in between.
     */
    private var pending = false
    /**
     * Stays -1 until the first select(). The layout listeners skip snap() while it is negative.
     */
    var index = -1
        private set

    init {
        // FrameLayout skips onDraw by default, and the pill is painted there.
        setWillNotDraw(false)
        clipChildren = false
        background = GradientDrawable().apply {
            // Larger than half of any realistic height, so both ends render fully round.
            cornerRadius = 999f
            setColor(0xFF1C1E22.toInt())
            setStroke(px(1f), T.lineStrong)
        }
        elevation = 14 * density
        outlineSpotShadowColor = 0xFF000000.toInt()
        outlineAmbientShadowColor = 0xFF000000.toInt()
        setPadding(px(4f), px(4f), px(4f), px(4f))

        names.forEachIndexed { i, label ->
            val cell = FrameLayout(c).apply {
                contentDescription = label
                isClickable = true
                setOnClickListener {
                    // Haptic only on a real change; every tap is still reported.
                    if (i != index) Haptic.click(this)
                    // Re-taps on the current tab are reported too, so the caller must handle a
                    // repeat pick.
                    onPick(i)
                }
            }
            val content = LinearLayout(c).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(px(16f), 0, px(18f), 0)
            }
            val icon = Icon(c, i)
            icons.add(icon)
            content.addView(icon, LinearLayout.LayoutParams(px(22f), px(22f)))
            val tv = TextView(c).apply {
                text = label
                textSize = 13.5f
                typeface = T.heading(c)
                setTextColor(DARK)
                setPadding(px(7f), 0, 0, 0)
                maxLines = 1
                visibility = GONE
                // Drop the font's extra padding so the label centers like the icon.
                includeFontPadding = false
            }
            labels.add(tv)
            content.addView(tv, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            contents.add(content)
            cell.addView(content, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            items.add(cell)
            // Equal weights split the row evenly until select() gives one cell wrap-content width.
            row.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            Motion.pressable(cell)
        }
        addView(row, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Re-anchor the pill to the active tab whenever the row or any
        // tab's content is laid out again.
        row.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> if (index >= 0) snap() }
        contents.forEach { t ->
            t.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> if (index >= 0) snap() }
        }
    }

    private fun px(v: Float) = (v * density).toInt()

    /**
     * Where [i] should sit: the horizontal span of the item's content
     * (icon + label), measured live.
     */
    private fun target(i: Int): Pair<Float, Float> {
        val item = items[i]
        val content = contents[i]
        // Sums offsets from this view's left edge: the row sits at paddingLeft, the cell at
        // item.left inside the row, and the content at content.left inside the cell. For example,
        // 8 + 100 + 20 gives 128 px.
        val cl = paddingLeft + item.left + content.left
        return cl.toFloat() to (cl + content.width).toFloat()
    }

    /** Pin the pill to the active tab with no animation. */
    private fun snap() {
        // While a slide is queued or running, the animator owns the pill. A layout pass here would
        // otherwise snap it to the end mid-slide.
        if (pending || anim?.isRunning == true) return
        val (l, r) = target(index)
        if (r <= l) return // not laid out yet; a layout change will re-anchor
        // Invalidate only on a real change so repeated layout callbacks don't cause redundant
        // redraws.
        if (l != pillLeft || r != pillRight) {
            pillLeft = l; pillRight = r
            invalidate()
        }
    }

    override fun onDraw(cv: Canvas) {
        super.onDraw(cv)
        if (pillRight > pillLeft) {
            pill.set(pillLeft, paddingTop.toFloat(), pillRight, (height - paddingBottom).toFloat())
            // A radius of half the height turns the rect into a stadium.
            cv.drawRoundRect(pill, pill.height() / 2f, pill.height() / 2f, pillP)
        }
    }

    /**
     * Marks tab [i] active: filled icon, visible label, and a wrap-content cell while the others
     * share the rest. The pill slides from the previous tab or snaps on the first call.
     */
    fun select(i: Int) {
        val prev = index
        index = i
        icons.forEachIndexed { idx, ic -> ic.on = idx == i }
        // The active cell sizes to icon plus label. The others keep weight 1 and split the
        // remaining width.
        items.forEachIndexed { idx, item ->
            val lp = item.layoutParams as LinearLayout.LayoutParams
            if (idx == i) {
                lp.width = LinearLayout.LayoutParams.WRAP_CONTENT; lp.weight = 0f
            } else {
                lp.width = 0; lp.weight = 1f
            }
        }
        labels.forEachIndexed { idx, tv ->
            if (idx == i) {
                tv.visibility = VISIBLE
                // Only on a genuine switch — fade the label in as the pill slides.
                if (prev >= 0 && prev != i) {
                    tv.alpha = 0f
                    tv.animate().alpha(1f).setStartDelay(60L).setDuration(160L).start()
                }
            } else {
                // Kill any fade still in flight before hiding.
                tv.animate().cancel()
                tv.visibility = GONE
            }
        }

        // One frame after that relayout: the pill still sits over the old
        // tab — slide it from there. Otherwise just snap.
        if (prev >= 0 && pillLeft >= 0f && prev != i) {
            // Capture the old span now, because the relayout below moves every target.
            val sl = pillLeft; val sr = pillRight
            pending = true
            post {
                pending = false
                slideFrom(sl, sr)
            }
        } else {
            post { snap() }
        }
        // Layout params were changed in place, so a new layout pass must be requested.
        requestLayout()
    }

    private fun slideFrom(sl: Float, sr: Float) {
        // Cancel any slide still running so two animators never write the pill at once.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            // Quick slide with a soft settle.
            duration = 220L
            interpolator = Motion.enter
            addUpdateListener {
                val f = it.animatedValue as Float
                // The target is re-read every frame so the pill ends on the final span even if
                // widths settle mid-slide.
                val (tl, tr) = target(index)
                pillLeft = sl + (tl - sl) * f
                pillRight = sr + (tr - sr) * f
                invalidate()
            }
            start()
        }
    }

    private class Icon(c: Context, kind: Int) : ImageView(c) {
        private val res = listOf(
            R.drawable.ph_plus_square_bold to R.drawable.ph_plus_square_fill,
            R.drawable.ph_film_strip_bold to R.drawable.ph_film_strip_fill,
            R.drawable.ph_trend_up_bold to R.drawable.ph_trend_up_fill,
        )[kind.coerceIn(0, 2)]

        var on = false
            set(v) {
                field = v
                setImageResource(if (v) res.second else res.first)
                imageTintList = ColorStateList.valueOf(if (v) DARK else MUTED)
            }

        init {
            scaleType = ScaleType.FIT_CENTER
            // The "= false" initializer bypasses the setter, so it is assigned again here to load
            // the outline image and muted tint.
            on = false
        }
    }

    companion object {
        const val HEIGHT_DP = 64f
        private const val LIME = 0xFFC6FF3D.toInt()
        private const val DARK = 0xFF0E0F11.toInt()
        private const val MUTED = 0xFF969B92.toInt()
    }
}
