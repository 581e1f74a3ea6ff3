/*
 * Connects a SeekBar to one edit value. Touching the bar snapshots for undo, each user move
 * relabels and calls update with false, and release calls update with true, then saves and
 * refreshes the editor; programmatic changes are ignored.
 */
package io.evdezo.clipper

import android.widget.SeekBar
import android.widget.TextView

internal class EditorSliderListener(
    private val label: TextView,
    private val title: String,
    private val format: (Int) -> String,
    private val update: (Int, Boolean) -> Unit,
    private val editor: Editor,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
        if (fromUser) {
            label.text = "$title  ${format(value)}"
            update(value, false)
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar) {
        editor.p.snapshot()
    }

    override fun onStopTrackingTouch(bar: SeekBar) {
        update(bar.progress, true)
        editor.p.save()
        editor.refresh()
    }
}
