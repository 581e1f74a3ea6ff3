/*
 * Measures children against an exact height derived from the offered width, so the card keeps its
 * proportions whatever height the parent allows.
 */
package io.evdezo.clipper.picker

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

/** Frame that pins itself to 16:9 (height = 9/16 of width). */
class MomentsCardFrame internal constructor(activity: Activity) : FrameLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // Integer math truncates: a width of 1000 gives a height of 562.
        val height = width * 9 / 16
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    }
}
