/*
 * Pairs screen and cam crop rects with which panel stacks on top.
 */
package io.evdezo.clipper

import android.graphics.RectF

class Manual(val screen: RectF, val cam: RectF, val camTop: Boolean)
