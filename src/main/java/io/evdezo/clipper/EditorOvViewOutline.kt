/*
 * Gives the overlay view a rounded-rectangle outline filling its bounds, with corner radius
 * overlay.r clamped to zero or more.
 */
package io.evdezo.clipper

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

internal class EditorOvViewOutline(private val overlay: Editor.OvView) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, kotlin.math.max(0f, overlay.r))
    }
}
