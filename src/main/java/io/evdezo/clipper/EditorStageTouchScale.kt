/*
 * Pinch-resizes the layer being dragged on the editor stage; the gesture is accepted only while
 * touch.drag holds a layer.
 */
package io.evdezo.clipper

import android.view.ScaleGestureDetector
import kotlin.ranges.coerceIn

internal class EditorStageTouchScale(private val touch: Editor.StageTouch, private val editor: Editor) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val layer = touch.drag

        if (layer != null) {

            // touch.changed limits undo to one snapshot per gesture rather than one per scale
            // event.
            if (!touch.changed) {
                editor.p.snapshot()
                touch.changed = true
            }

            // Multiplicative and clamped: 3.5 × 1.2 = 4.2 is held at 4.0.
            layer.scale = (layer.scale * detector.scaleFactor).coerceIn(0.25f, 4.0f)
            editor.frame()
        }

        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        touch.scaling = true
        return touch.drag != null
    }
}
