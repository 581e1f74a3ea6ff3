package io.evdezo.clipper.ui

import android.animation.ArgbEvaluator
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.StateListAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.evdezo.clipper.R

// Motion: shared animations over plain Views. When the system animator
// duration scale is off, every call applies its end state immediately.
//
// Curves: enter = shared ease for items drifting in; decel for arrivals;
// accel for items leaving.

object Motion {
    val enter = PathInterpolator(0.4f, 0f, 0.2f, 1f)
    val decel = DecelerateInterpolator(1.6f)
    val accel = AccelerateInterpolator()
    private val argb = ArgbEvaluator()

    // Animator scale setting, re-read at most once per second so hot paths
    // don't hit Settings.Global per view.
    private var scaleOn = true
    private var scaleChecked = 0L
    private val KEY_COLOR = R.id.motion_color
    private val KEY_BG = R.id.motion_bg
    fun on(c: Context): Boolean {
        val t = System.currentTimeMillis()
        // scaleChecked starts at 0, so the first call always reads the setting. A failed read
        // counts as on.
        if (t - scaleChecked > 1_000) {
            scaleChecked = t
            // A scale of 0 turns animation off; a missing setting reads as 1.
            scaleOn = try { Settings.Global.getFloat(c.contentResolver,
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
                } catch (_: Exception) { true }
        }
        return scaleOn
    }

    private fun dp(v: View, x: Float) = x * v.resources.displayMetrics.density

    /**
     * Views that are not attached also get the end state at once.
     */
    private fun live(v: View) = v.isAttachedToWindow && on(v.context)

    // ── primitives ──

    // Pressed → `scale` and 0.9α; released → back to 1/1.
    // Caller owns tap semantics; we own motion.
    fun pressable(v: View, scale: Float = 0.96f) {
        if (!on(v.context)) { v.stateListAnimator = null; return }
        val sla = StateListAnimator()
        // Pressed alone is not enough; a disabled view matches only the empty set.
        sla.addState(intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled),
            pressableSet(v, scale, 0.9f, 90).apply { interpolator = decel })
        // The empty state set matches every state. It must come after the pressed entry, because
        // the first matching entry wins.
        sla.addState(IntArray(0), pressableSet(v, 1f, 1f, 140).apply { interpolator = enter })
        v.stateListAnimator = sla
    }
    private fun pressableSet(view: View, s: Float, a: Float, d: Long) =
        ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, s),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, s),
            PropertyValuesHolder.ofFloat(View.ALPHA, a)).setDuration(d)

    // dy: rise distance (dp); dur: duration. Skipped animations still
    // reset every property (cancelled props stay wherever the interrupted
    // animator left them).
    fun fadeIn(v: View, dy: Float = 8f, delay: Long = 0, dur: Long = 200) {
        // Cancelled before the live check so a running animator cannot overwrite the end state set
        // below.
        v.animate().cancel()
        if (!live(v)) { v.alpha = 1f; v.translationY = 0f; return }
        // dy is in dp. For example, 8 dp at density 2 starts 16 px low.
        v.alpha = 0f; v.translationY = dp(v, dy)
        v.animate().alpha(1f).translationY(0f)
            .setStartDelay(delay).setDuration(dur).setInterpolator(decel)
            .withLayer().start()
    }

    // Fades children in one after another starting at `from`; children past
    // `max` are shown at once.
    fun stagger(g: ViewGroup, max: Int = 6, gap: Long = 30, from: Int = 0) {
        for (i in from until g.childCount) {
            val v = g.getChildAt(i); val n = i - from
            // With gap 30, child n = 5 starts after 150 ms.
            if (n < max) fadeIn(v, 10f, n * gap)
            else { v.animate().cancel(); v.alpha = 1f; v.translationY = 0f }
        }
    }

    // Same, over an explicit list of views.
    fun stagger(views: List<View>, max: Int = 6, gap: Long = 30) {
        views.forEachIndexed { i, v ->
            if (i < max) fadeIn(v, 10f, i * gap)
            else { v.animate().cancel(); v.alpha = 1f; v.translationY = 0f }
        }
    }

    // Select pulse: brief scale up to `peak`, then back to 1/1.
    // Jumps any state list animation to its current state first.
    fun pop(v: View, peak: Float = 1.04f) {
        if (!live(v)) return
        v.stateListAnimator?.jumpToCurrentState()
        v.animate().cancel()
        // Reset so the pulse starts from 1 even after an interrupted pulse. The full pulse takes
        // 80 + 110 = 190 ms.
        v.scaleX = 1f; v.scaleY = 1f
        v.animate().scaleX(peak).scaleY(peak).setDuration(80)
            .setInterpolator(decel)
            .withEndAction { v.animate().scaleX(1f).scaleY(1f).setDuration(110)
                .setInterpolator(enter).start() }
            .start()
    }

    // Quick settle-scale 0.96→1 + alpha 0.5→1. Unlike fadeIn, does NOT
    // translate.
    fun popIn(v: View) {
        v.animate().cancel()
        if (!live(v)) { v.alpha = 1f; v.scaleX = 1f; v.scaleY = 1f; return }
        v.scaleX = 0.96f; v.scaleY = 0.96f; v.alpha = 0.5f
        v.animate().scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(200).setInterpolator(enter).withLayer().start()
    }

    // Cross-view switch: old fades out drifting left, new fades in from the
    // right by dx; the old view ends GONE.
    fun crossfade(old: View?, new: View, dx: Float = 0f) {
        old?.animate()?.cancel()
        new.animate().cancel()
        if (!live(new) || old === new) {
            if (old != null && old !== new) { old.visibility = View.GONE; old.alpha = 1f; old.translationX = 0f }
            new.visibility = View.VISIBLE; new.alpha = 1f; new.translationX = 0f; return
        }
        // An old view that is not VISIBLE is left untouched.
        if (old != null && old.visibility == View.VISIBLE) {
            old.animate().alpha(0f).translationX(-dp(old, dx) * 0.6f)
                .setDuration(120).setInterpolator(accel)
                .withEndAction { old.visibility = View.GONE; old.alpha = 1f; old.translationX = 0f }
                .start()
        }
        new.visibility = View.VISIBLE
        // Draws the incoming view above the outgoing one in the same parent.
        new.bringToFront()
        new.alpha = 0f; new.translationX = dp(new, dx)
        new.animate().alpha(1f).translationX(0f)
            .setDuration(190).setInterpolator(decel)
            .start()
    }

    // Text swap: brief alpha drop under the change.
    fun text(t: TextView, s: CharSequence) {
        // Compared as plain strings, so the same text with different spans is not applied.
        if (t.text.toString() == s.toString()) return
        t.text = s
        if (!live(t)) return
        t.animate().cancel()
        t.alpha = 0.3f
        t.animate().alpha(1f).setDuration(150).setInterpolator(decel).start()
    }

    // Text color change: cancel-then-launch. The running animator is kept in
    // a view tag so the next call can cancel it.
    fun textColor(t: TextView, to: Int) {
        // Read before cancelling, so an interrupted color animation continues from its current
        // mid-way color.
        val from = t.currentTextColor
        (t.getTag(KEY_COLOR) as? ValueAnimator)?.cancel()
        if (from == to || !live(t)) { t.setTextColor(to); return }
        val a = ValueAnimator.ofObject(argb, from, to).setDuration(150)
        a.addUpdateListener { t.setTextColor(it.animatedValue as Int) }
        t.setTag(KEY_COLOR, a); a.start()
    }

    // Background swap: crossfade between backgrounds and re-apply the view's
    // original padding — setting a background can change padding to the new
    // drawable's padding.
    fun background(v: View, to: Drawable) {
        val pl = v.paddingLeft; val pt = v.paddingTop
        val pr = v.paddingRight; val pb = v.paddingBottom
        // Read before the pending settle is dropped. Dropping it keeps an earlier call from later
        // replacing `to` with an older drawable.
        val from = v.background
        (v.getTag(KEY_BG) as? Runnable)?.let(v::removeCallbacks)
        if (from == null || !live(v)) { v.background = to; v.setPadding(pl, pt, pr, pb); return }
        // During an unfinished swap, layer 1 of the running TransitionDrawable is the last target,
        // so chained swaps fade from it instead of nesting transitions.
        val base = if (from is TransitionDrawable) from.getDrawable(1) else from
        // The copy is mutated so the crossfade's alpha changes stay off other users of the same
        // drawable state. A drawable without constant state is used as is.
        val layers = arrayOf(base.constantState?.newDrawable()?.mutate() ?: base, to)
        val td = TransitionDrawable(layers)
        td.isCrossFadeEnabled = true
        v.background = td
        v.setPadding(pl, pt, pr, pb)
        td.startTransition(150)
        // The transition takes 150 ms; the settle runs at 170 ms and replaces the
        // TransitionDrawable with `to` itself.
        val settle = Runnable { v.background = to; v.setPadding(pl, pt, pr, pb) }
        v.setTag(KEY_BG, settle)
        // Swap in the final drawable shortly after the transition ends.
        v.postDelayed(settle, 170)
    }

    fun rotate(v: View, deg: Float) {
        v.animate().cancel()
        if (!live(v)) { v.rotation = deg; return }
        v.animate().rotation(deg).setDuration(180).setInterpolator(enter).start()
    }

    // Layout changes: siblings move on add/remove, appearing items are not
    // animated; removed items fade out only when fadeOut is set. Returns the
    // transition, or null when animations are off.
    fun layout(g: ViewGroup, fadeOut: Boolean = false): LayoutTransition? {
        if (!on(g.context)) { g.layoutTransition = null; return null }
        val t = LayoutTransition().apply {
            setDuration(180)
            setInterpolator(LayoutTransition.CHANGE_APPEARING, enter)
            setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, enter)
            // Added views appear at once.
            setAnimator(LayoutTransition.APPEARING, null)
            if (fadeOut) { setDuration(LayoutTransition.DISAPPEARING, 120); setInterpolator(LayoutTransition.DISAPPEARING, accel) }
            else setAnimator(LayoutTransition.DISAPPEARING, null)
            // Zero delays make sibling moves and the fade-out run together rather than one after
            // another.
            setStartDelay(LayoutTransition.CHANGE_APPEARING, 0)
            setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)
            setStartDelay(LayoutTransition.DISAPPEARING, 0)
        }
        g.layoutTransition = t
        return t
    }

    // Sliding selection indicator behind a row of cells. The indicator is
    // sized to the selected cell and slides to it; the first selection places
    // it without animating, and every row layout change re-places it.
    class Seg(private val row: LinearLayout, private val indicator: View) {
        var index = -1; private set
        private var anim: ValueAnimator? = null

        init {
            row.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> place(false) }
        }

        /**
         * getChildAt returns null out of range. An index of -1 or one past the children places
         * nothing.
         */
        private fun target(): View? = row.getChildAt(index).takeIf { index in 0..<row.childCount }

        private fun place(animate: Boolean) {
            val t = target() ?: return
            val l = indicator.layoutParams
            // Setting layoutParams requests a layout, which fires the row's listener again. The
            // size check stops that from repeating. topMargin is only refreshed together with the
            // size.
            if (l.width != t.width || l.height != t.height) {
                l.width = t.width; l.height = t.height
                (l as? FrameLayout.LayoutParams)?.topMargin = row.top + t.top
                indicator.layoutParams = l
            }
            // In the wrapper's coordinates. For example, row.left 0 and a cell at left 240 px give
            // translationX 240.
            val x = (row.left + t.left).toFloat()
            anim?.cancel()
            // Width 0 means the indicator has not been laid out yet, so it is placed without a
            // slide.
            if (!animate || !live(indicator) || indicator.width == 0) { indicator.translationX = x; return }
            // Starts from the current translation, so a change mid-slide continues from where the
            // indicator is.
            anim = ValueAnimator.ofFloat(indicator.translationX, x).setDuration(200)
                .apply { interpolator = enter; addUpdateListener { indicator.translationX = it.animatedValue as Float }; start() }
        }

        fun select(i: Int) {
            // The first selection and reselecting the same index do not slide.
            val move = index >= 0 && i != index
            index = i
            place(move)
        }

        companion object {
            // Wraps the row in a FrameLayout that takes over its background,
            // with the indicator layered beneath the row.
            fun wrap(row: LinearLayout, indicator: View, selected: Int): Pair<FrameLayout, Seg> {
                // The indicator is added first, so it draws above the moved background and beneath
                // the row.
                val wrap = FrameLayout(row.context).apply { background = row.background }
                row.background = null
                wrap.addView(indicator, FrameLayout.LayoutParams(0, 0))
                wrap.addView(row, FrameLayout.LayoutParams(-1, -2))
                // Cells are still 0 wide before the first layout; the layout listener re-places
                // the indicator once the row is measured.
                return wrap to Seg(row, indicator).also { it.select(selected) }
            }
        }
    }
}
