/*
 * show builds a bar holding the message and an optional action, pins it to the bottom of the
 * activity's content frame and fades it in when Motion allows. It then schedules its own
 * dismissal. The cur field is shared across calls, so a later call can find and remove the earlier
 * bar.
 */
package io.evdezo.clipper.ui

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A transient snackbar with an optional action, floating above the bottom nav. Only one
 * lives at a time; showing a new one removes the previous.
 */
object Snack {
    /**
     * The bar most recently shown; only that bar's own dismiss clears it.
     */
    private var cur: View? = null

    fun show(a: Activity, msg: String, action: String? = null, ms: Long = 4000,
             onAction: (() -> Unit)? = null) {
        // If the activity has no content view, nothing is shown and cur is left unchanged.
        val root = a.findViewById<ViewGroup>(android.R.id.content) ?: return
        (cur?.parent as? ViewGroup)?.removeView(cur)
        val d = a.resources.displayMetrics.density
        fun px(v: Float) = (v * d).toInt()
        val bar = LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = T.rect(a, T.chip, T.lineStrong, 12f)
            elevation = 8 * d
            setPadding(px(16f), px(4f), px(6f), px(4f))
            minimumHeight = px(48f)
        }
        bar.addView(TextView(a).apply {
            text = msg; textSize = 14f; setTextColor(T.ink); typeface = T.body(a)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // The timer and the action tap can both call dismiss; this flag turns the second call into
        // a no-op.
        var dismissed = false
        fun dismiss() {
            if (dismissed) return
            dismissed = true
            if (Motion.on(a)) bar.animate().alpha(0f).translationY(px(16f).toFloat()).setDuration(160L)
                .withEndAction { root.removeView(bar) }.start()
            else root.removeView(bar)
            // The identity check stops an older bar's delayed dismiss from clearing a newer bar.
            if (cur === bar) cur = null
        }
        if (action != null)
            bar.addView(TextView(a).apply {
                text = action; textSize = 14f; setTextColor(T.main); typeface = T.heading(a)
                letterSpacing = 0.06f
                setPadding(px(14f), px(10f), px(12f), px(10f))
                contentDescription = action
                setOnClickListener { onAction?.invoke(); dismiss() }
                Motion.pressable(this)
            })
        // Width matches the parent (-1); height wraps the content (-2).
        root.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
            // sit above the system bottom inset and any visible bottom nav
            setMargins(px(16f), 0, px(16f), px(16f) + bottomInset(root) + navHeight(root))
        })
        cur = bar
        if (Motion.on(a)) { bar.alpha = 0f; bar.translationY = px(16f).toFloat()
            bar.animate().alpha(1f).translationY(0f).setDuration(180L)
                .setInterpolator(Motion.decel).start() }
        // The timer starts at show time, so with the default of 4000 ms the bar goes after four
        // seconds unless the action is tapped first.
        bar.postDelayed({ dismiss() }, ms)
    }

    /**
     * Searches depth-first and returns the largest visible BottomNav height minus its bottom
     * padding, or 0 when none is shown.
     */
    private fun navHeight(v: View): Int = when {
        v is BottomNav -> if (v.isShown) v.height - v.paddingBottom else 0
        v is ViewGroup -> (0 until v.childCount).maxOfOrNull { navHeight(v.getChildAt(it)) } ?: 0
        else -> 0
    }

    /**
     * Falls back to 0 when the root has no window insets, for example before it is attached.
     */
    private fun bottomInset(v: View) = v.rootWindowInsets?.let { T.insetBottom(it) } ?: 0
}
