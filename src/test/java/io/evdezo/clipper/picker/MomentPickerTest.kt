/*
 * Drives the moment picker end to end under Robolectric. Rig launches the signed-in app, loads a
 * link on the Create tab and opens the picker from the card. Each test then acts on the picker's
 * views and reads the card's time field once the sheet is finishing. One test uses a tapped
 * storyboard frame and the other closes without choosing.
 */
package io.evdezo.clipper.picker

import io.evdezo.clipper.HotMoment
import io.evdezo.clipper.picker.Rig.described
import io.evdezo.clipper.picker.Rig.one
import io.evdezo.clipper.picker.Rig.text
import io.evdezo.clipper.picker.Rig.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MomentPickerTest {
    private val vod = "https://www.youtube.com/watch?v=vodPast0001"

    @Test fun aTappedFrameIsUsedAndItsTimeFillsTheCard() {
        val a = Rig.main()
        val p = Rig.open(a, vod)
        assertTrue(p.texts().containsAll(listOf("PICK A MOMENT", "Yesterday's clutch compilation", "ENDED", "Drag the stream bar or pick a moment above")))
        val use = p.text("Use this moment")
        use.performClick()
        // Pressing Use this moment before any frame is tapped leaves the card's time field empty.
        assertEquals("", a.card.timeEdit.text.toString())

        val strip = p.one(FilmstripView.Strip::class.java)
        // Polls until the filmstrip's stats no longer start with first=-1, so the tap below lands
        // on a sheet that has frames.
        Rig.until("a storyboard sheet") { !p.one(FilmstripView::class.java).stats().startsWith("first=-1") }
        Rig.tap(strip, strip.side + strip.pitch * 1.5f)
        val at = strip.spt
        // After the tap, the pick starts at the strip's spt and runs 30 s past it.
        assertEquals(Picked(at, at + 30), p.one(PreviewTrim::class.java).picked())
        use.performClick()
        // The card gets the start floored to whole seconds, so an spt of 41.7 is shown as
        // fmtTime(digits(41)).
        assertEquals(a.card.fmtTime(HotMoment.digits(Math.floor(at).toInt())), a.card.timeEdit.text.toString())
        assertEquals(30.0, a.card.len, 0.0)
        Rig.until("the sheet to close") { p.isFinishing }
    }

    @Test fun closingGivesNoMoment() {
        val a = Rig.main()
        val p = Rig.open(a, vod)
        p.one(PreviewTrim::class.java).seekAndSelect(40.0)
        p.described("Close").performClick()
        Rig.until("the sheet to go") { p.isFinishing }
        assertEquals("", a.card.timeEdit.text.toString())
    }
}
