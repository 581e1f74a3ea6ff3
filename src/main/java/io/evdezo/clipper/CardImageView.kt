/*
 * Sizes the image view from its available width only and ignores the height spec.
 */
package io.evdezo.clipper

import android.app.Activity
import android.view.View
import android.widget.ImageView

// Height follows the width at 16:9.
class CardImageView(a: Activity) : ImageView(a) {
  override fun onMeasure(w: Int, h: Int) {
    val width = View.MeasureSpec.getSize(w)
    // Integer math truncates, so a width of 1000 gives a height of 562.
    setMeasuredDimension(width, width * 9 / 16)
  }
}
