/*
 * Reformats the card's time field after each edit. It keeps only the digits, passes them to
 * card.fmtTime and adds a minus for live sources. It then writes the result back with the cursor
 * at the end, hides the error, and asks the card to refresh its note and UI. The lock flag stops
 * the watcher's own setText from re-entering. The last field holds the previous formatted text,
 * used to spot deletions.
 */
package io.evdezo.clipper.picker

import android.text.Editable
import android.text.TextWatcher
import android.view.View

/**
 * Keeps the time field formatted while the user types digits; a deletion that only
 * removed a separator also drops the last digit.
 */
class MomentsCardInputWatcher internal constructor(private val card: MomentsCard) : TextWatcher {
    private var lock = false
    private var last = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(e: Editable?) {
        if (lock) return

        val previousText = last
        var digits = card.timeEdit.text.toString().filter { d -> d.isDigit() }
        if (card.timeEdit.text.length < previousText.length && digits == previousText.filter { d -> d.isDigit() }) {
            digits = digits.dropLast(1)
        }
        // A deletion that leaves only zeros clears the field entirely.
        if (card.timeEdit.text.length < previousText.length && digits.all { d -> d == '0' }) {
            digits = ""
        }

        var result = card.fmtTime(digits)

        if (result.isNotEmpty() && card.live) {
            result = "−$result"
        }

        last = result
        if (card.timeEdit.text.toString() != result) {
            // setText fires this watcher again at once, so the lock must be set first.
            lock = true
            card.timeEdit.setText(result)
            card.timeEdit.setSelection(result.length)
            lock = false
        }

        card.err.visibility = View.GONE
        card.inputNote()
        card.loadUi()
    }
}
