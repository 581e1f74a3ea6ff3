package io.evdezo.clipper.ui

import android.graphics.Rect
import android.graphics.drawable.GradientDrawable

/** Dialog background that reports a fixed inset on every side as its padding. */
internal class DialogFaceDrawable(private val inset: Int) : GradientDrawable() {
    /**
     * Returning true reports that padding exists. The inset replaces GradientDrawable's own
     * padding on all four sides.
     */
    override fun getPadding(r: Rect): Boolean { r.set(inset, inset, inset, inset); return true }
}
